/*
 * Registration screen: it sends the trimmed mobile number and an MD5 hash of the password to the
 * register API. On code 0 it finishes the host activity with the mobile number as its result; any
 * other outcome shows a failure toast.
 */
package com.briretix.student.lib.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briretix.student.lib.R;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.util.BriretixProp;
import com.briretix.util.MD5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明:用手机号和密码注册，成功后把手机号(mobile)返回给登录页。
 */
public class regFragment extends BaseFragment {
    EditText et_mobile;
    EditText et_pwd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reg, container, false);
        et_mobile = view.findViewById(R.id.et_mobile);
        et_pwd = view.findViewById(R.id.et_reg_pwd);
        view.findViewById(R.id.bt_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mobile number is trimmed; the password is sent as typed, so spaces are
                // part of it.
                register(et_mobile.getText().toString().trim(), et_pwd.getText().toString());
            }
        });
        return view;
    }

    private void register(final String mobile, String pwd) {
        // Captured now so the callback still has this activity after the fragment is detached,
        // when getActivity() would return null.
        final Activity activity = getActivity();
        // The parameters follow the callback as name/value pairs: mobile, passwd (the MD5 of the
        // password) and oem.
        DataService.getService().request(BriretixProp.getThrift_server() + "api/register", new DataService.CallBack() {
            @Override
            public void onSuccess(Object data) {
                try {
                    // A reply without code yields -1 and counts as failure; unparseable JSON is
                    // logged and also falls through to onFail.
                    if (new JSONObject((String) data).optInt("code", -1) == 0) {
                        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("mobile", mobile));
                        activity.finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached for any non-zero code or parse error; the reply text is passed along,
                // but onFail ignores it.
                onFail((String) data);
            }

            @Override
            public void onFail(String msg) {
                // Posted with runOnUiThread so the toast shows on the UI thread whichever thread
                // runs the callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShort(activity, R.string.reg_fail);
                    }
                });
            }
        }, "mobile", mobile, "passwd", MD5.getMD5(pwd), "oem", BriretixProp.getOem());
    }

    @Override
    public String getName() {
        return "注册";
    }
}
