/*
 * dp2px rounds to the nearest pixel, so 10dp at density 1.5 gives 15; getUUID returns a new random
 * UUID string.
 */
package com.briretix.student.lib.util;

import android.content.Context;

import java.util.UUID;

public class Res {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
