/*
 * The base two-button dialog: the constructor fills the title, content and button texts of the
 * dialog_confirm layout, and both buttons send their clicks to onClick. With no listener set, a
 * click just dismisses the dialog. Once setOnClickListener has been called, the dialog stays open
 * and onOk or onCancel decides what happens, receiving the dialog so it can dismiss itself.
 * alertDialog and ModifyPasswordDialog reuse this routing.
 */
package com.briretix.student.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.briretix.student.lib.R;

/**
 * 标题、内容、确定和取消(文字为空时不显示)的对话框。
 */
public class confirmDialog extends Dialog implements View.OnClickListener {
    private OnClickListener listener;

    public interface OnClickListener {
        void onOk(confirmDialog dialog);

        void onCancel(confirmDialog dialog);
    }

    public confirmDialog(Context context, String title, String content, String ok, String cancel) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
        TextView okTv = findViewById(R.id.dialog_ok);
        okTv.setText(ok);
        okTv.setOnClickListener(this);
        TextView cancelTv = findViewById(R.id.dialog_cancel);
        cancelTv.setText(cancel);
        // TextUtils.isEmpty treats null and "" alike, so either one hides cancel; ok is always
        // shown.
        cancelTv.setVisibility(TextUtils.isEmpty(cancel) ? View.GONE : View.VISIBLE);
        cancelTv.setOnClickListener(this);
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            dismiss();
        } else if (v.getId() == R.id.dialog_ok) {
            listener.onOk(this);
        } else {
            listener.onCancel(this);
        }
    }
}
