/*
 * Fills two text views from its arguments: the username as given, and the email placed into the
 * forget_by_email string.
 */
package com.briretix.student.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.student.lib.R;

/**
 * 说明:只绑定了邮箱的账号找回密码，显示账号和邮箱。
 */
public class forgetPwdFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The caller must set arguments carrying the username and user_email keys.
        View view = inflater.inflate(R.layout.fragment_forget_pwd, container, false);
        ((TextView) view.findViewById(R.id.tv_username)).setText(getArguments().getString("username"));
        ((TextView) view.findViewById(R.id.tv_email)).setText(getString(R.string.forget_by_email, getArguments().getString("user_email")));
        return view;
    }

    @Override
    public String getName() {
        return "邮箱找回密码";
    }
}
