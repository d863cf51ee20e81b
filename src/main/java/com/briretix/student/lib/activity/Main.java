/*
 * Home screen after login: it shows the student's name, opens account pages through
 * fragmentContainer and shows at most one login tip dialog, chosen by an extra. It also checks for
 * a new version unless the caller says the check already ran.
 */
package com.briretix.student.lib.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briretix.student.lib.AppLike;
import com.briretix.student.lib.R;
import com.briretix.student.lib.view.alertDialog;

/**
 * 说明:登录后的主页，显示登录的用户，打开账号的各个页面。
 */
public class Main extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user line set next needs student login info saved earlier by saveLoginInfo, since
        // the name is read from its obj.
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.tv_user)).setText(getString(R.string.main_user, appLike.getStuLoginInfo().getObj().getName()));
        for (int id : new int[]{R.id.bt_modify_pwd, R.id.bt_modify_phone, R.id.bt_modify_school, R.id.bt_credit_record}) {
            findViewById(id).setOnClickListener(this);
        }

        // -1 when the extra is absent; that matches no tip, so no dialog is shown, and at most one
        // of the three tips can appear.
        int tip = getIntent().getIntExtra("showDialogTip", -1);
        if (tip == Login.DIALOG_TURN_FORMAL) {
            new alertDialog(this, R.string.tip, R.string.tip_turn_formal, R.string.ok).show();
        } else if (tip == Login.DIALOG_ACCOUNT_FULL) {
            new alertDialog(this, R.string.tip, R.string.tip_account_full, R.string.ok).show();
        } else if (tip == Login.DIALOG_ACCOUNT_FULL_TOP) {
            new alertDialog(this, R.string.tip, R.string.tip_account_full_top, R.string.ok).show();
        }

        // Skipped only when checkUpgraded is true; an absent extra means the check runs.
        if (!getIntent().getBooleanExtra("checkUpgraded", false)) {
            AppLike.checkUpgrade();
        }
    }

    @Override
    public void onClick(View v) {
        // Each button picks a fragment and either hides the title bar or sets a title; an unknown
        // id returns before start, so no empty page opens.
        fragmentContainer page = fragmentContainer.build(this);
        switch (v.getId()) {
            case R.id.bt_modify_pwd:
                page.putExtra(fragmentContainer.EXTRA_CONTENT, fragmentContainer.FRAGMENT_MODIFY_PWD)
                        .putExtra(fragmentContainer.EXTRA_NO_TITLE_BAR, true);
                break;
            case R.id.bt_modify_phone:
                page.putExtra(fragmentContainer.EXTRA_CONTENT, fragmentContainer.FRAGMENT_MODIFY_PHONE)
                        .putExtra(fragmentContainer.EXTRA_NO_TITLE_BAR, true);
                break;
            case R.id.bt_modify_school:
                page.putExtra(fragmentContainer.EXTRA_CONTENT, fragmentContainer.FRAGMENT_MODIFY_SCHOOL)
                        .putExtra(fragmentContainer.EXTRA_TITLE, getString(R.string.modify_school));
                break;
            case R.id.bt_credit_record:
                page.putExtra(fragmentContainer.EXTRA_CONTENT, fragmentContainer.FRAGMENT_USER_SCORERECORD)
                        .putExtra(fragmentContainer.EXTRA_TITLE, getString(R.string.credit_record));
                break;
            default:
                return;
        }
        page.start();
    }

    @Override
    public String getName() {
        return "主页";
    }
}
