/*
 * A dialog with no title, built from the dialog_score_rule layout, that lists up to four rule
 * lines; its ok button only dismisses it. set fills each line and hides any line whose text is
 * empty, so only filled rules take up room.
 */
package com.briretix.student.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.briretix.student.lib.R;

/**
 * 积分规则: 显示不为空的规则行。
 */
public class ScoreRuleDialog extends Dialog {

    public ScoreRuleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_score_rule);
        findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void set(String s1, String s2, String s3, String s4) {
        setLine(R.id.rule1, s1);
        setLine(R.id.rule2, s2);
        setLine(R.id.rule3, s3);
        setLine(R.id.rule4, s4);
    }

    private void setLine(int id, String text) {
        TextView line = findViewById(id);
        line.setText(text);
        // text must not be null. An empty string gives GONE rather than INVISIBLE, so the lines
        // below move up.
        line.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
