/*
 * Loads briretix.properties from the classpath on the first lookup and answers later keys from it,
 * with an empty string for any absent key. A server address is looked up as the environment prefix
 * plus a suffix, for example p!.thrift_server. The prefix is read from shared preferences on every
 * call, so a switch takes effect at once.
 */
package com.briretix.util;

import com.briretix.student.lib.AppLike;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 说明:读取随程序发布的配置文件 briretix.properties，服务器地址按环境(p! d! t! u! b! y!)区分。
 */
public class BriretixProp {
    private static Properties prop;

    private static String get(String key) {
        if (prop == null) {
            Properties p = new Properties();
            try (InputStream in = BriretixProp.class.getResourceAsStream("/briretix.properties")) {
                p.load(in);
            } catch (IOException e) {
                // An unreadable file is a fatal error: the IOException is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            prop = p;
        }
        return prop.getProperty(key, "");
    }

    /** 登录页输入的环境切换标记，没有时为线上环境 p! */
    public static String getServer_env() {
        return AppLike.getAppLike().getShared().getString("login_switch_env", "p!");
    }

    public static String getOem() {
        return get("oem");
    }

    public static String getApp_ver() {
        return get("app_ver");
    }

    public static String getOld_app() {
        return get("old_app");
    }

    public static String getOem_server() {
        return get(getServer_env() + ".oem_server");
    }

    public static String getThrift_server() {
        return get(getServer_env() + ".thrift_server");
    }
}
