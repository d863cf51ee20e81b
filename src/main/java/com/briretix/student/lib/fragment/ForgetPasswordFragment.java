/*
 * Takes an account name and, if it is not blank, passes it to DataService.getMobile; an empty
 * entry shows an alert instead.
 */
package com.briretix.student.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briretix.student.lib.R;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.view.alertDialog;

/**
 * 说明:忘记密码，输入账号后查询账号绑定的手机和邮箱，结果由登录页处理。
 */
public class ForgetPasswordFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_password, container, false);
        final EditText account = view.findViewById(R.id.et_account);
        view.findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so an entry of only spaces counts as empty and shows the alert.
                String loginName = account.getText().toString().trim();
                if (loginName.isEmpty()) {
                    new alertDialog(getActivity(), R.string.dialog_default_title, R.string.dialog_content_input_user, R.string.ok).show();
                } else {
                    DataService.getService().getMobile(loginName);
                }
            }
        });
        return view;
    }

    @Override
    public String getName() {
        return "忘记密码";
    }
}
