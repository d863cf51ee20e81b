/*
 * Resolves the three texts from resources; the empty cancel text makes confirmDialog hide its
 * cancel button.
 */
package com.briretix.student.lib.view;

import android.content.Context;

/**
 * 只有一个按钮的提示框，点击后关闭。
 */
public class alertDialog extends confirmDialog {

    public alertDialog(Context context, int title, int content, int ok) {
        super(context, context.getString(title), context.getString(content), context.getString(ok), "");
    }
}
