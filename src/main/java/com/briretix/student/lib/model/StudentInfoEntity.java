/*
 * Holds the user record from a login reply as nested objects: obj carries name, org_id, school and
 * mobile, and myOrg nests the organisation's service_phone and shortName. The package-private
 * fields with underscore names mirror the reply's keys, so they must keep those exact names to be
 * filled. School and mobile have setters so that an edited value can be written back into the held
 * object.
 */
package com.briretix.student.lib.model;

/**
 * 登录返回的用户信息，由Gson从保存的登录结果解析。
 */
public class StudentInfoEntity {
    Obj obj;

    public Obj getObj() {
        return obj;
    }

    public static class Obj {
        String name;
        int org_id;
        String school;
        String mobile;
        MyOrg myOrg;

        public String getName() {
            return name;
        }

        public int getOrg_id() {
            return org_id;
        }

        public MyOrg getMyOrg() {
            return myOrg;
        }

        public String getSchool() {
            return school;
        }

        public void setSchool(String school) {
            this.school = school;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
    }

    public static class MyOrg {
        String service_phone;
        String shortName;

        public String getService_phone() {
            return service_phone;
        }

        public String getShortName() {
            return shortName;
        }
    }
}
