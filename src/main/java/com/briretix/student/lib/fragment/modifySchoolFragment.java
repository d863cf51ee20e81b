/*
 * Edits the school name in the teacher's stored profile. The field is prefilled from the stored
 * login info, and save sends the trimmed, non-empty text with type 2. The result arrives as an
 * "updata_user_info" or "updata_user_info_fail" broadcast. Success shows a toast and writes the
 * broadcast's value back into the stored login info as Gson JSON; failure only shows a toast. The
 * receiver registered in onCreateView is unregistered in onDestroyView.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.briretix.student.lib.R;
import com.briretix.student.lib.model.TeacherInfoEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;

import org.apache.log4j.Logger;

public class modifySchoolFragment extends BaseFragment implements View.OnClickListener {
    View view;
    EditText school;

    BroadcastReceiver receiver;

    Context mContext;

    Logger logger = Logger.getLogger(modifySchoolFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_modify_school, container, false);
        mContext = getActivity();
        school = view.findViewById(R.id.tv_school);
        // Reads the stored teacher login info, so the field opens with the school as it was last
        // saved.
        school.setText(appLike.getTeaLoginInfo().getObj().getSchool());
        view.findViewById(R.id.save).setOnClickListener(this);
        initBroadCast();
        return view;
    }

    /***
     * 注册广播
     */
    private void initBroadCast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("updata_user_info".equals(action)) {
                    int modifyType = intent.getIntExtra("modifyType", -1);
                    String modifyInfo = intent.getStringExtra("modifyInfo");
                    // Stores the modifyInfo extra from the broadcast, not the current field text.
                    // A missing modifyType becomes -1 and is ignored by saveInfo.
                    ToastUtil.showShort(mContext, getString(R.string.update_succ));
                    saveInfo(modifyType, modifyInfo);
                } else if ("updata_user_info_fail".equals(action)) {
                    ToastUtil.showShort(mContext, getString(R.string.update_err));
                }
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("updata_user_info");
        mFilter.addAction("updata_user_info_fail");

        // Only senders holding the named permission are delivered. With a null handler, onReceive
        // runs on the main thread.
        mContext.registerReceiver(receiver, mFilter, "com.briretix.P_lmsjy", null);
    }

    /**
     * Only type 2 is handled. It replaces the school in the stored teacher info and saves the
     * whole object back as JSON.
     */
    public void saveInfo(int type, String value) {
        switch (type) {
            case 2:
                TeacherInfoEntity mTeacherInfoEntity = appLike.getTeaLoginInfo();
                mTeacherInfoEntity.getObj().setSchool(value);
                appLike.saveLoginInfo(new Gson().toJson(mTeacherInfoEntity));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                String school_temp = school.getText().toString().trim();
                // Whitespace-only input trims to length 0 and gets the input_school_null toast
                // instead of a request.
                if (school_temp.length() != 0) {
                    DataService.getService().updataUserInfo(appLike.getToken(), school_temp, 2);
                } else {
                    ToastUtil.showShort(mContext, getString(R.string.input_school_null));
                }
                break;
        }
    }

    @Override
    public String getName() {
        return "修改学校";
    }

    /**
     * Unregisters the receiver registered in initBroadCast so no broadcast reaches this fragment
     * after its view is destroyed.
     */
    public void onDestroyView() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        super.onDestroyView();
    }
}
