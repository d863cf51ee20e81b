/*
 * Lets the user change their bound mobile number through a captcha, SMS-code and bind exchange
 * with the server, whose results come back as broadcasts. A captcha image is fetched on every
 * resume and on each tap of the image. Asking for an SMS code needs an 11-character phone number
 * and a non-empty captcha. A result of 0 in the "get_random_code" reply locks the send button for
 * a 60-second countdown. Save sends the phone number and the SMS code, and the "code" field of the
 * "bind_phone" reply picks the toast; on 0 the new number is written into the stored teacher login
 * info and the activity finishes. The receiver registered in onCreateView is unregistered, and the
 * timer cancelled, in onDestroyView.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.briretix.student.lib.R;
import com.briretix.student.lib.model.TeacherInfoEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.util.BriretixProp;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class modifyPhoneFragment extends BaseFragment implements View.OnClickListener{
    View view;
    EditText phoneEt;
    TextView saveTv;
    EditText securityCodeEt;
    EditText securityImageEt;
    TextView securityCodetv;
    ImageView securityImageIv; //校验码
    Logger logger = Logger.getLogger(modifyPhoneFragment.class);

    /**
     * Created in initBroadCast and kept so that onDestroyView unregisters the same instance.
     */
    BroadcastReceiver receiver;
    Context mContext;

    public static final int WRONG_SMS_CODE = 2; // 错误的短信随机码
    public static final int MOBILE_ALREADY_EXISTS = 6; // 手机号码已经被用过




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_modify_phone, container, false);
        // Set before initView and initBroadCast, because both updateSaveColor and registerReceiver
        // read it.
        mContext = getActivity();
        initView(view);
        initBroadCast();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new captcha image is requested each time the fragment comes back to the foreground,
        // not only on first creation.
        getBitmap();
    }

    private void initView(View view){
        ImageView backImage = view.findViewById(R.id.back_image);
        phoneEt = view.findViewById(R.id.phone_et);
        saveTv = view.findViewById(R.id.save);
        securityImageEt = view.findViewById(R.id.security_image_code_et);
        securityImageIv = view.findViewById(R.id.security_image_iv);
        securityCodetv = view.findViewById(R.id.security_code_tv);
        securityCodeEt = view.findViewById(R.id.security_code_et);


        backImage.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        securityImageIv.setOnClickListener(this);
        securityCodetv.setOnClickListener(this);

        // Added only after all three fields are looked up, since every text change calls
        // updateSaveColor, which reads each of them.
        addTextWatcher();
    }

    /***
     * 注册广播
     */
    private void initBroadCast() {
        // Each DataService call here reports its outcome by broadcast rather than by return value.
        // Success actions carry a JSON string extra for the parse methods, and fail actions only
        // show a toast.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("get_random_code".equals(action)) {
                    String randomCode = intent.getStringExtra("randomCode");
                    parseSecurityCode(randomCode);
                } else if ("bind_phone".equals(action)) {
                    String bindPhone=intent.getStringExtra("bindPhone");
                    parseBindPhone(bindPhone);
                }
                else if("get_random_code_fail".equals(action)) {
                    ToastUtil.showShort(mContext,R.string.security_code_error);
                }
                else if ("bind_phone_fail".equals(action)) {
                    ToastUtil.showShort(mContext,R.string.modify_phone_fail);
                }
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("get_random_code");
        mFilter.addAction("bind_phone");
        mFilter.addAction("get_random_code_fail");
        mFilter.addAction("bind_phone_fail");

        // Only senders holding the named permission are delivered. The null handler makes
        // onReceive run on the main thread, which lets the parse methods touch views directly.
        mContext.registerReceiver(receiver, mFilter, "com.briretix.P_lmsjy", null);
    }

    /**
     * Only type 3 is handled and other types do nothing. It reads the stored teacher login info,
     * replaces its mobile, and saves the whole object back as Gson JSON.
     */
    public void saveInfo(int type, String value) {
        switch (type) {
            case 3:
                TeacherInfoEntity mTeacherInfoEntity = appLike.getTeaLoginInfo();
                mTeacherInfoEntity.getObj().setMobile(value);
                appLike.saveLoginInfo(new Gson().toJson(mTeacherInfoEntity));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_image:
                getActivity().finish();
                break;
            case R.id.save:
                bindPhone(phoneEt.getText().toString().trim());
                break;
            case R.id.security_code_tv:
                String phoneString = phoneEt.getText().toString().trim();
                // Only the length is checked, not the digits. For example, "1380013800" has 10
                // characters and gets the please_input_right_phone toast.
                if (!TextUtils.isEmpty(phoneString) && phoneString.length()==11) {
                    if (TextUtils.isEmpty(securityImageEt.getText().toString().trim())){
                        ToastUtil.showShort(mContext,R.string.please_input_image_code);
                        return;
                    }
                    // The captcha text goes with the request, and the organisation short name is
                    // read from the student login info. The reply arrives later as a
                    // "get_random_code" or "get_random_code_fail" broadcast.
                    DataService.getService().getRandomCode(appLike.getToken(), phoneString, appLike.getStuLoginInfo().getObj().getMyOrg().getShortName(),securityImageEt.getText().toString().trim());
                }else{
                    ToastUtil.showShort(mContext,R.string.please_input_right_phone);
                }
                break;
            case R.id.security_image_iv:
                getBitmap();
                break;
        }
    }

    /**
     * No local checks run here. The save label's colour is only a hint, so this can send empty
     * fields, and the server's code decides the outcome.
     */
    private void bindPhone(String phone){
        DataService.getService().bindPhone(appLike.getToken(),phone,securityCodeEt.getText().toString().trim());
    }

    public void getBitmap() {
        // Math.random() is appended so that each request URL is different. The callback's result
        // is posted to the image view so setImageBitmap runs on its UI thread. onFail leaves the
        // previous image in place.
        DataService.getService().getImageCode(BriretixProp.getThrift_server() + "briretix/servlet/randomCode?" + Math.random(), new DataService.CallBack() {
            @Override
            public void onSuccess(Object data) {
                final Bitmap bitmap = (Bitmap) data;
                securityImageIv.post(new Runnable() {
                    @Override
                    public void run() {
                        securityImageIv.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onFail(String msg) {

            }
        });
    }

    /**
     * Runs for 60000 ms with a tick every 1000 ms, and integer division truncates the label. For
     * example, 45500 ms left shows "45s". onFinish restores the label and makes it clickable
     * again.
     */
    private CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            securityCodetv.setText((millisUntilFinished / 1000) + "s");
        }

        @Override
        public void onFinish() {
            securityCodetv.setText(R.string.get_security_code);
            securityCodetv.setClickable(true);
        }
    };

    @Override
    public String getName() {
        return "修改电话";
    }

    private void parseSecurityCode(String randomCodeJsonString) {
        try {
            final JSONObject randomCodeJsonObject = new JSONObject(randomCodeJsonString);
            // A missing "result" field defaults to -1 and takes the error toast. Malformed JSON
            // only prints a stack trace and shows nothing.
            int result = randomCodeJsonObject.optInt("result", -1);
            if (result == 0) {
                // The button is disabled before the countdown starts; only onFinish re-enables it.
                securityCodetv.setClickable(false);
                timer.start();
            } else {
                ToastUtil.showShort(mContext,R.string.security_code_error);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseBindPhone(String remarkJsonString){
        try {
            final JSONObject remarkJsonObject = new JSONObject(remarkJsonString);
            // Unlike the SMS-code reply, this reply is read from "code". Then 0 is success, 6
            // means the number is taken, 2 means a wrong SMS code, and anything else, including -1
            // for a missing field, is a general failure.
            int result = remarkJsonObject.optInt("code", -1);
           if(result==0){
               // Stores whatever phoneEt holds when the reply arrives, not a copy of what was
               // sent.
               saveInfo(3,phoneEt.getText().toString().trim());
               ToastUtil.showShort(mContext,R.string.modify_phone_succ);
               getActivity().finish();
           }else if(MOBILE_ALREADY_EXISTS==result){
               ToastUtil.showShort(mContext,R.string.modify_phone_fail_repeat);
           }else if(WRONG_SMS_CODE==result){
               ToastUtil.showShort(mContext,R.string.wrong_sms_code);
           }else{
               ToastUtil.showShort(mContext,R.string.modify_phone_fail);
           }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void addTextWatcher() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveColor();
            }
        };
        securityCodeEt.addTextChangedListener(watcher);
        phoneEt.addTextChangedListener(watcher);
        securityImageEt.addTextChangedListener(watcher);
    }

    /**
     * Changes only the label colour, never its clickability. It uses the highlight colour when all
     * three fields are non-blank after trimming, and grey otherwise.
     */
    private void updateSaveColor(){
        if (!TextUtils.isEmpty(securityCodeEt.getText().toString().trim())
                && !TextUtils.isEmpty(phoneEt.getText().toString().trim())
                && !TextUtils.isEmpty(securityImageEt.getText().toString().trim())){
            saveTv.setTextColor(mContext.getResources().getColor(R.color.qa_unanswer));
        }else{
            saveTv.setTextColor(mContext.getResources().getColor(R.color.deep_grey));

        }
    }

    /**
     * Cancelling the timer stops later ticks from writing to securityCodetv once the view is gone.
     */
    public void onDestroyView() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        timer.cancel();
        super.onDestroyView();
    }
}
