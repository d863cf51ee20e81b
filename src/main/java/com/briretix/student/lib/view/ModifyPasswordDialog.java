/*
 * Wraps confirmDialog for the password result. The constructor swaps cancel and ok into the
 * parent's argument order and turns off cancelling, and setListener maps the two buttons to sure
 * and cancel.
 */
package com.briretix.student.lib.view;

import android.content.Context;

/**
 * 修改密码结果的提示框, 只能用按钮关闭。
 */
public class ModifyPasswordDialog extends confirmDialog {

    public interface DialogListener {
        void sure(String pwd);

        void cancel();
    }

    public ModifyPasswordDialog(Context context, String title, String content, String cancel, String ok) {
        super(context, title, content, ok, cancel);
        setCancelable(false);
    }

    public void setListener(final DialogListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onOk(confirmDialog dialog) {
                // sure always receives an empty string, because this dialog reads no password.
                listener.sure("");
            }

            @Override
            public void onCancel(confirmDialog dialog) {
                listener.cancel();
            }
        });
    }
}
