/*
 * Base for the activities: each gets the Application instance and itself as context, and must
 * supply a display name.
 */
package com.briretix.student.lib.activity;

import android.app.Activity;
import android.content.Context;

import com.briretix.student.lib.AppLike;

public abstract class BaseActivity extends Activity {
    protected AppLike appLike = AppLike.getAppLike();
    protected Context mContext = this;

    public abstract String getName();
}
