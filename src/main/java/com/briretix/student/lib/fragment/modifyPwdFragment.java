/*
 * Changes the login password after local checks against the stored MD5 digest. Save disables
 * itself and runs the checks in a fixed order; the first one that fails shows an error dialog
 * whose confirm button re-enables save. Only when every check passes is the MD5 of the new
 * password sent with type 5. The reply arrives as an "updata_user_info" or "updata_user_info_fail"
 * broadcast. Success stores the digest, sets the last-login org id to -1, and shows a dialog that
 * finishes the activity on confirm; failure shows an error dialog and re-enables save. Each
 * password field strips spaces and characters from U+4E00 to U+9FFF as the user types.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.view.ModifyPasswordDialog;
import com.briretix.util.MD5;

import org.apache.log4j.Logger;

public class modifyPwdFragment extends BaseFragment implements View.OnClickListener {
    View view;
    ImageView back;
    EditText et_origin;
    EditText et_new;
    EditText et_confirm;
    TextView tv_save;

    BroadcastReceiver receiver;
    /**
     * Holds only the latest dialog. The shared listener dismisses this field, so it must refer to
     * the dialog that listener was attached to.
     */
    ModifyPasswordDialog dialog;
    Context mContext;

    Logger logger = Logger.getLogger(modifyPwdFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_modify_pwd, container, false);
        mContext = getActivity();
        et_origin = view.findViewById(R.id.et_originpwd);
        addListener(et_origin);
        et_new = view.findViewById(R.id.et_newpwd);
        addListener(et_new);
        et_confirm = view.findViewById(R.id.et_confirmpwd);
        addListener(et_confirm);
        tv_save = view.findViewById(R.id.tv_save);
        back = view.findViewById(R.id.iv_back);
        back.setOnClickListener(this);
        tv_save.setOnClickListener(this);

        initBroadCast();
        // Shared by every error dialog. Confirming dismisses the current dialog and re-enables
        // save, which onClick had disabled.
        listener = new ModifyPasswordDialog.DialogListener() {

            @Override
            public void sure(String pwd) {
                dialog.dismiss();
                tv_save.setClickable(true);
            }

            @Override
            public void cancel() {

            }
        };
        return view;
    }

    private void initBroadCast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("updata_user_info".equals(action)) {
                    // If the extra is missing, -1 is used, so saveInfo stores nothing.
                    int modifyType = intent.getIntExtra("modifyType", -1);
                    String modifyInfo = intent.getStringExtra("modifyInfo");
                    dialog = new ModifyPasswordDialog(mContext, getStringContent(R.string.tip), getStringContent(R.string.pwd_updte_succeed), "", getStringContent(R.string.ok));
                    dialog.show();
                    dialog.setListener(new ModifyPasswordDialog.DialogListener() {
                        @Override
                        public void sure(String pwd) {
                            getActivity().finish();
                        }

                        @Override
                        public void cancel() {

                        }
                    });

                    // Runs straight after the dialog is shown, so the new digest is saved even if
                    // the user never confirms.
                    saveInfo(modifyType, modifyInfo);
                } else if ("updata_user_info_fail".equals(action)) {
                    // Save is re-enabled here at once, and not only when the error dialog is
                    // confirmed.
                    tv_save.setClickable(true);
                    dialog = new ModifyPasswordDialog(mContext, getStringContent(R.string.error_tip), getStringContent(R.string.pwd_update_failed), "", getStringContent(R.string.ok));
                    dialog.show();
                    dialog.setListener(listener);
                }
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("updata_user_info");
        mFilter.addAction("updata_user_info_fail");

        mContext.registerReceiver(receiver, mFilter, "com.briretix.P_lmsjy", null);
    }

    /**
     * Only type 5 is handled. It stores the broadcast's modifyInfo as the password digest and sets
     * the last-login org id to -1.
     */
    public void saveInfo(int type, String value) {
        switch (type) {
            case 5:
                appLike.setPwdMd5(value);
                appLike.setLastLoginOrgid(-1);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                getActivity().finish();
                break;
            case R.id.tv_save:
                // Disabled first so a second tap cannot send again while a check dialog or the
                // server reply is pending. Each error branch depends on listener.sure to turn it
                // back on.
                tv_save.setClickable(false);
                // Not trimmed, because addListener has already removed spaces from each field.
                String originPwd = et_origin.getText().toString();
                String newPwd = et_new.getText().toString();
                String confirmPwd = et_confirm.getText().toString();
                String MD5originPwd = appLike.getPwdMd5();
                // The checks run in this order: the digest matches the stored one, the new
                // password has at least 6 characters, it differs from the old one, its digest is
                // not the fixed value, and it matches the confirmation. For example, a 5-character
                // new password fails the length check even if the confirmation also differs.
                if (!MD5originPwd.equals(MD5.getMD5(originPwd))) {
                    dialog = new ModifyPasswordDialog(mContext, getStringContent(R.string.error_tip), getStringContent(R.string.originpwd_wrong), "", getStringContent(R.string.ok));
                    dialog.show();
                    dialog.setListener(listener);
                } else if (newPwd.length() < 6) {
                    dialog = new ModifyPasswordDialog(mContext, getStringContent(R.string.error_tip), getStringContent(R.string.newpwd_length), "", getStringContent(R.string.ok));
                    dialog.show();
                    dialog.setListener(listener);
                } else if (newPwd.equals(originPwd)) {
                    dialog = new ModifyPasswordDialog(mContext, getStringContent(R.string.error_tip), getStringContent(R.string.newpwd_equals_originpwd), "", getStringContent(R.string.ok));
                    dialog.show();
                    dialog.setListener(listener);
                } else if (MD5.getMD5(newPwd).equals("21218cca77804d2ba1922c33e0151105")) {
                    dialog = new ModifyPasswordDialog(mContext, getStringContent(R.string.error_tip), getStringContent(R.string.newpwd_equals_default), "", getStringContent(R.string.ok));
                    dialog.show();
                    dialog.setListener(listener);
                } else if (!newPwd.equals(confirmPwd)) {
                    dialog = new ModifyPasswordDialog(mContext, getStringContent(R.string.error_tip), getStringContent(R.string.newpwd_not_equals_confirmpwd), "", getStringContent(R.string.ok));
                    dialog.show();
                    dialog.setListener(listener);
                } else
                    DataService.getService().updataUserInfo(appLike.getToken(), MD5.getMD5(newPwd), 5);
                break;
            default:
                break;
        }
    }

    @Override
    public String getName() {
        return "修改密码";
    }

    public void onDestroyView() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        super.onDestroyView();
    }

    private String getStringContent(int resId) {
        return mContext.getResources().getString(resId);
    }

    /**
     * Removes each space and each character from U+4E00 to U+9FFF. Deleting from the Editable
     * inside afterTextChanged calls the watcher again on the shortened text.
     */
    private void addListener(EditText et) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    for (int i = 0; i < s.length(); i++) {
                        char ch = s.charAt(i);
                        if (ch >= '\u4E00' && ch <= '\u9FFF') { //如果是汉字
                            s.delete(i, i + 1);
                        } else if (ch == ' ') {
                            s.delete(i, i + 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Assigned in onCreateView before any click or broadcast can pass it to a dialog.
     */
    ModifyPasswordDialog.DialogListener listener;
}
