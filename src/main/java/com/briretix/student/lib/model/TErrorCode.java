/*
 * Login error codes with the fixed values 1001, 1002 and 1003; getValue returns the number to
 * compare against a reply.
 */
package com.briretix.student.lib.model;

/**
 * 登录服务返回的错误码(服务器替身 stubs/SchoolServer.java 用同样的值)。
 */
public enum TErrorCode {
    TUSERSERVICE_NO_SUCH_USER(1001),
    TUSERSERVICE_ORG_MISMATCH(1002),
    TUSERSERVICE_USER_EXPIRED(1003);

    private final int value;

    TErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
