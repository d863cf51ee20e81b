/*
 * Shows the privacy policy layout; tapping agree stores acceptance, broadcasts
 * accept_privacy_policy and closes the page.
 */
package com.briretix.student.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.briretix.student.lib.R;

/**
 * 说明:第一次进入主页前的隐私政策，同意后记下并通知登录页继续。
 */
public class AcceptPrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_privacy);
        findViewById(R.id.bt_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the broadcast so a receiver that checks acceptPrivacy() already
                // sees true.
                appLike.setAcceptPrivacy();
                sendBroadcast(new Intent("accept_privacy_policy"));
                finish();
            }
        });
    }

    @Override
    public String getName() {
        return "隐私政策";
    }
}
