/*
 * Builds a short toast without showing it, so callers must call show(). Its view is the toast_my
 * layout inflated as a TextView, holding the text on a background taken from the InfoType's color
 * resource. Error is the only type.
 */
package com.briretix.student.lib.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.student.lib.R;

/**
 * 带类型底色的Toast。
 */
public class MyToast {

    public enum InfoType {
        Error(R.color.toast_error);

        final int color;

        InfoType(int color) {
            this.color = color;
        }
    }

    public static Toast makeText(Context context, String text, InfoType type) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.toast_my, null);
        view.setText(text);
        view.setBackgroundColor(context.getResources().getColor(type.color));
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        return toast;
    }
}
