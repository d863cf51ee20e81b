/*
 * Asks the user to remove an older app: the button opens the system uninstall screen for the
 * package named by BriretixProp.getOld_app().
 */
package com.briretix.student.lib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.briretix.student.lib.R;
import com.briretix.util.BriretixProp;

/**
 * 说明:还装着旧版app时，请用户卸载它。
 */
public class removeOJActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_old);
        findViewById(R.id.bt_uninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DELETE with a package: URI is the system uninstall request; this page
                // then finishes so that going back does not return here.
                startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + BriretixProp.getOld_app())));
                finish();
            }
        });
    }

    @Override
    public String getName() {
        return "卸载旧版";
    }
}
