/*
 * Holds app-wide state for a student/teacher client: the Application singleton, a preferences file
 * opened on first use for login and org settings, and the login reply kept in memory. On start it
 * fetches OEM settings from the server, saves them and broadcasts refresh actions. Other screens
 * read these values back through the getters. Login code is expected to call setUserInfo,
 * saveLoginInfo and setRole. The nested EyeProtect and NineClockRemind helpers use the static
 * instance, so they work only after onCreate has run.
 */
package com.briretix.student.lib;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.briretix.student.lib.activity.fragmentContainer;
import com.briretix.student.lib.fragment.webFragment;
import com.briretix.student.lib.model.StudentInfoEntity;
import com.briretix.student.lib.model.TeacherInfoEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.util.BriretixProp;
import com.briretix.util.Version;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class AppLike extends Application {
    /**
     * Role value, stored under the role key, that marks a teacher; any other value, including the
     * default 0, makes isTeacher return false.
     */
    public static final int ROLE_TEACHER = 1;

    /**
     * Set in onCreate; static helpers and nested classes reach the Application through it, so it
     * is null if used before the Application is created.
     */
    private static AppLike appLike;
    //体验课邀请码
    public static String expericent_code = "";
    public static String writetoken;

    private SharedPreferences shared;
    private boolean isPad;
    private JSONObject userInfo;

    /**
     * Returns null until onCreate has run.
     */
    public static AppLike getAppLike() {
        return appLike;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the network request so the callbacks and any static helper can already
        // use the instance.
        appLike = this;
        getOemSetting();
    }

    public SharedPreferences getShared() {
        // Opened on first use and then cached; every getter and setter below goes through here, so
        // they all share the one appLike preferences file.
        if (shared == null) {
            shared = getSharedPreferences("appLike", MODE_PRIVATE);
        }
        return shared;
    }

    /**
     * 获取OEM设置(机构id, 图片地址前缀, 是否显示登录名前缀, 远程登录, 是否允许注册)，保存后通知登录页刷新
     */
    private void getOemSetting() {
        // The request is asynchronous; on failure nothing is written, so the last saved values, or
        // the getters' defaults, stay in effect.
        DataService.getService().request(BriretixProp.getOem_server() + "api/oemSetting?oem=" + BriretixProp.getOem(), new DataService.CallBack() {
            @Override
            public void onSuccess(Object data) {
                try {
                    // A reply without obj throws JSONException, which is only logged, so nothing
                    // is saved or broadcast.
                    JSONObject obj = new JSONObject((String) data).getJSONObject("obj");
                    // Missing fields fall back to defaults: empty strings, -1 for showPreName and
                    // true for registerAble.
                    getShared().edit().putString("orgId", obj.optString("orgId"))
                            .putString("imgUrlPre", obj.optString("imgUrlPre"))
                            .putInt("showPreName", obj.optInt("showPreName", -1))
                            .putString("remoteLogin", obj.optString("remoteLogin"))
                            .putBoolean("registerAble", obj.optBoolean("registerAble", true)).apply();
                    // Broadcast after apply(), which updates the in-memory preferences at once, so
                    // receivers that read the getters see the new values.
                    for (String action : new String[]{"img_url_update", "show_pre_name", "action refresh remote login", "action refresh registerAble"}) {
                        sendBroadcast(new Intent(action));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String msg) {
            }
        });
    }

    /**
     * 检查新版本，服务器上有新版本时提示
     */
    public static void checkUpgrade() {
        DataService.getService().request(BriretixProp.getThrift_server() + "api/version", new DataService.CallBack() {
            @Override
            public void onSuccess(Object data) {
                try {
                    // The server version is compared by string equality, so any difference, newer
                    // or not, triggers the toast; for example 2.1.0 against 2.1 counts as
                    // different.
                    final String newest = new JSONObject((String) data).getJSONObject("obj").getString("version");
                    if (!newest.equals(Version.getVersion(appLike))) {
                        // Posted to a main-looper Handler so the toast is shown on the main
                        // thread, whichever thread delivers the callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShort(appLike, appLike.getString(R.string.new_version, newest));
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String msg) {
            }
        });
    }

    /**
     * 用webFragment打开页面(直播课堂)
     */
    public void startUpime(Context context, String url) {
        // Starts a fragmentContainer that hosts webFragment with no title bar and the given url.
        fragmentContainer.build(context).putExtra("no_title_bar", true)
                .putExtra("fragment_content_class", webFragment.class)
                .putExtra(webFragment.EXTRA_URL, url).start();
    }

    public String getLiveclassUrl() {
        // Built from the OEM server prefix and the OEM code: a prefix S and oem 7 give S +
        // static/liveclass/?oem=7.
        return BriretixProp.getOem_server() + "static/liveclass/?oem=" + BriretixProp.getOem();
    }

    /**
     * Kept only in memory; after a process restart getToken returns an empty string and
     * getUserOrgId returns -1 until this is called again.
     */
    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    public String getToken() {
        // Reads obj.token from the stored login reply, or an empty string when no reply is set.
        return userInfo == null ? "" : userInfo.optJSONObject("obj").optString("token");
    }

    public int getUserOrgId() {
        // Reads obj.org_id, or -1 when no reply is set or the field is missing.
        return userInfo == null ? -1 : userInfo.optJSONObject("obj").optInt("org_id", -1);
    }

    public void saveLoginInfo(String loginInfo) {
        // Stores the raw login reply JSON; both typed readers below parse this same string.
        put("loginInfo", loginInfo);
    }

    public StudentInfoEntity getStuLoginInfo() {
        // Gson returns null when nothing was saved; the same JSON is read as a student or a
        // teacher entity depending on which method is called.
        return new Gson().fromJson(getShared().getString("loginInfo", null), StudentInfoEntity.class);
    }

    public TeacherInfoEntity getTeaLoginInfo() {
        return new Gson().fromJson(getShared().getString("loginInfo", null), TeacherInfoEntity.class);
    }

    public void setIsPad(boolean isPad) {
        this.isPad = isPad;
    }

    public boolean isPad() {
        return isPad;
    }

    /**
     * True only when the stored role equals ROLE_TEACHER.
     */
    public boolean isTeacher() {
        return getRole() == ROLE_TEACHER;
    }

    public int getRole() {
        return getShared().getInt("role", 0);
    }

    public void setRole(int role) {
        put("role", role);
    }

    public String getLoginName() {
        return getShared().getString("loginName", "");
    }

    public void setLoginName(String loginName) {
        put("loginName", loginName);
    }

    public String getPwdMd5() {
        return getShared().getString("pwdMd5", "");
    }

    public void setPwdMd5(String pwdMd5) {
        put("pwdMd5", pwdMd5);
    }

    /** OEM的机构id */
    public String getOrgId() {
        // Filled by getOemSetting, so it stays empty until the first successful fetch.
        return getShared().getString("orgId", "");
    }

    public String getImgUrlPre() {
        return getShared().getString("imgUrlPre", "");
    }

    public String getRemoteLogin() {
        return getShared().getString("remoteLogin", "");
    }

    public boolean getRegisterAble() {
        // Defaults to true, so registration is allowed until the server stores false.
        return getShared().getBoolean("registerAble", true);
    }

    public int getLastLoginOrgid() {
        // -1 when no org has been recorded.
        return getShared().getInt("lastLoginOrgid", -1);
    }

    public void setLastLoginOrgid(int orgId) {
        put("lastLoginOrgid", orgId);
    }

    public String getNickName() {
        return getShared().getString("nickName", "");
    }

    public void setNickName(String nickName) {
        put("nickName", nickName);
    }

    public String getDeviceUUID() {
        return getShared().getString("deviceUUID", "");
    }

    public void setDeviceUUID(String deviceUUID) {
        put("deviceUUID", deviceUUID);
    }

    public boolean acceptPrivacy() {
        // False until setAcceptPrivacy stores true.
        return getShared().getBoolean("acceptPrivacy", false);
    }

    public void setAcceptPrivacy() {
        put("acceptPrivacy", true);
    }

    public boolean getTeaching() {
        return getShared().getBoolean("teaching", false);
    }

    public void setTeaching(boolean teaching) {
        put("teaching", teaching);
    }

    public void saveCataId(long cataId) {
        // Written directly because the put helpers have no long overload.
        getShared().edit().putLong("cataId", cataId).apply();
    }

    /** 机构设置原文 */
    public void setOs(String orgSetting) {
        put("orgSetting", orgSetting);
    }

    /**
     * Each setter from here on stores one organisation setting under a key spelled like the setter
     * name without "set", through the put helpers.
     */
    public void setUploadMode(String uploadMode) {
        put("uploadMode", uploadMode);
    }

    public void setPayProvider(String payProvider) {
        put("payProvider", payProvider);
    }

    public void setDisableTeacherCreateClass(boolean value) {
        put("disableTeacherCreateClass", value);
    }

    public void setDisableQa(boolean value) {
        put("disableQa", value);
    }

    public void setDisableWkT(boolean value) {
        put("disableWkT", value);
    }

    public void setDisableWk(boolean value) {
        put("disableWk", value);
    }

    public void setDisableMall(boolean value) {
        put("disableMall", value);
    }

    public void setShowSS(boolean value) {
        put("showSS", value);
    }

    public void setShowPhone(boolean value) {
        put("showPhone", value);
    }

    public void setShowPhoneT(boolean value) {
        put("showPhoneT", value);
    }

    public void setShowZY(boolean value) {
        put("showZY", value);
    }

    public void setShowZYJ(boolean value) {
        put("showZYJ", value);
    }

    public void setShowZW(boolean value) {
        put("showZW", value);
    }

    public void setDisableLiveclass(boolean value) {
        put("disableLiveclass", value);
    }

    public void setDisableRecordS(boolean value) {
        put("disableRecordS", value);
    }

    public void setDisableRecordT(boolean value) {
        put("disableRecordT", value);
    }

    public void setEnableZyVideo(boolean value) {
        put("enableZyVideo", value);
    }

    public void setEnableStudentEditName(boolean value) {
        put("enableStudentEditName", value);
    }

    public void setEnableClassIconTag(boolean value) {
        put("enableClassIconTag", value);
    }

    public void setSupportCast(boolean value) {
        put("supportCast", value);
    }

    public void setSupportZyPigaiOcr(boolean value) {
        put("supportZyPigaiOcr", value);
    }

    /**
     * The put overloads use apply(), which updates memory at once and writes to disk in the
     * background, so a read that follows sees the value before it reaches disk.
     */
    private void put(String key, String value) {
        getShared().edit().putString(key, value).apply();
    }

    private void put(String key, int value) {
        getShared().edit().putInt(key, value).apply();
    }

    private void put(String key, boolean value) {
        getShared().edit().putBoolean(key, value).apply();
    }

    /**
     * 护眼提醒: 学生登录后，从登录时间起隔一段时间提醒一次；教师登录时取消
     */
    public static class EyeProtect {
        /**
         * 40 minutes in milliseconds: 40 × 60 × 1000 = 2,400,000.
         */
        public static final long INTERVAL = 40 * 60 * 1000L;
        /**
         * Must be set before updateAlertTime, which adds INTERVAL to it.
         */
        public static Date startDate;

        public static void updateAlertTime() {
            // RTC_WAKEUP fires at wall-clock time even while the device sleeps, and setting with
            // an equal PendingIntent replaces any earlier alarm, so only one reminder is pending;
            // for example, a startDate of 10:00 schedules 10:40.
            alarmManager().set(AlarmManager.RTC_WAKEUP, startDate.getTime() + INTERVAL, alert());
        }

        public static void closeAlertTime() {
            // Works because alert() builds an equal PendingIntent (same request code 0 and same
            // component), which AlarmManager matches.
            alarmManager().cancel(alert());
        }

        private static AlarmManager alarmManager() {
            return (AlarmManager) appLike.getSystemService(Context.ALARM_SERVICE);
        }

        private static PendingIntent alert() {
            // An explicit intent to AlertReceiver; FLAG_IMMUTABLE satisfies the mutability flag
            // that recent Android versions require.
            return PendingIntent.getBroadcast(appLike, 0, new Intent(appLike, AlertReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        }

        public static class AlertReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only shows a toast and schedules nothing, so the one-shot alarm fires once per
                // updateAlertTime call.
                ToastUtil.showShort(context, R.string.eye_protect_tip);
            }
        }
    }

    /**
     * 九点数据重置: 换了账号登录时清除前一个账号的数据，并记录服务器时间
     */
    public static class NineClockRemind {

        private static SharedPreferences prefs() {
            // A separate nineClock preferences file, so clearData leaves the appLike settings
            // untouched.
            return appLike.getSharedPreferences("nineClock", MODE_PRIVATE);
        }

        public static String getLoginName() {
            return prefs().getString("loginName", "");
        }

        public static void saveLoginName(String loginName) {
            prefs().edit().putString("loginName", loginName).apply();
        }

        public static void clearData() {
            // getLoginName() is read before apply(), and an Editor applies clear() before its
            // puts, so every key is removed except loginName, which keeps its old value.
            prefs().edit().clear().putString("loginName", getLoginName()).apply();
        }

        public static void getServerTime() {
            // Stores obj as a long under serverTime; a failed request or a reply without a numeric
            // obj leaves the previous value.
            DataService.getService().request(BriretixProp.getThrift_server() + "api/serverTime", new DataService.CallBack() {
                @Override
                public void onSuccess(Object data) {
                    try {
                        prefs().edit().putLong("serverTime", new JSONObject((String) data).getLong("obj")).apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(String msg) {
                }
            });
        }
    }
}
