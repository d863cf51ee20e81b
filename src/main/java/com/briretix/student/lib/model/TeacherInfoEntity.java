package com.briretix.student.lib.model;

/**
 * 教师的登录信息，与学生的字段相同。
 */
public class TeacherInfoEntity extends StudentInfoEntity {
}
