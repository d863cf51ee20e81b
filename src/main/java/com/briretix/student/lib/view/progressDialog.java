/*
 * A factory that returns a new LoadingDialog with the given message resource and cancel setting,
 * without showing it.
 */
package com.briretix.student.lib.view;

import android.content.Context;

public class progressDialog {

    public static LoadingDialog getMyDialog(Context context, int msgRes, boolean cancelable) {
        return new LoadingDialog(context, msgRes, cancelable);
    }
}
