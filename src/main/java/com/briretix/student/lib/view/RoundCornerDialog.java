/*
 * A themed dialog built from the dialog_round_corner layout, with three text lines and ok and
 * cancel buttons that both go to onClick. Callers set the lines, can hide cancel with
 * dismissCnacleBt, and can pass a DialogClickListener. Without a listener, either button just
 * dismisses the dialog. With one, the dialog stays open and the listener must close it.
 */
package com.briretix.student.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briretix.student.lib.R;

/**
 * 圆角提示框: 三行文字(第三行没有时不显示)，确定和取消。
 */
public class RoundCornerDialog extends Dialog implements View.OnClickListener {
    private DialogClickListener listener;

    public interface DialogClickListener {
        void clickOk();

        void clickCancle();
    }

    public RoundCornerDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_round_corner);
        findViewById(R.id.dialog_ok).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    public void dismissCnacleBt() {
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
    }

    public void setFirstLine(String text) {
        ((TextView) findViewById(R.id.first_line)).setText(text);
    }

    public void setSecondLine(String text) {
        ((TextView) findViewById(R.id.second_line)).setText(text);
    }

    /**
     * Setting the third line also makes it visible, so that line shows only after this is called.
     */
    public void setThirdLine(String text) {
        TextView third = findViewById(R.id.third_line);
        third.setText(text);
        third.setVisibility(View.VISIBLE);
    }

    public void setListener(DialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            dismiss();
        } else if (v.getId() == R.id.dialog_ok) {
            listener.clickOk();
        } else {
            listener.clickCancle();
        }
    }
}
