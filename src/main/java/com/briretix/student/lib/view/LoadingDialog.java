/*
 * A dialog with no title and the dialog_loading layout, whose message comes from a string
 * resource; cancelable decides whether back can close it.
 */
package com.briretix.student.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.briretix.student.lib.R;

/**
 * 加载中: 转圈和一行文字。
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int msgRes, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.loading_msg)).setText(msgRes);
        setCancelable(cancelable);
    }
}
