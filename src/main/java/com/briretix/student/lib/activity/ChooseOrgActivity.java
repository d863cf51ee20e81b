/*
 * Lists organisations passed in the orgInfo extra as a JSON array and returns the org_id of the
 * tapped one to the caller as an activity result.
 */
package com.briretix.student.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.briretix.student.lib.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * 说明:账号属于多个机构时选择登录的机构，返回选中机构的id(select_org)。
 */
public class ChooseOrgActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_org);
        try {
            // orgInfo must be a JSON array of objects; if it does not parse, the exception is
            // logged and the list stays empty.
            final JSONArray orgs = new JSONArray(getIntent().getStringExtra("orgInfo"));
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < orgs.length(); i++) {
                // Names are added in array order, so a list position is also the array index used
                // in the click handler; a missing name shows as an empty row.
                names.add(orgs.getJSONObject(i).optString("name"));
            }
            ListView list = findViewById(R.id.org_list);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // optInt gives 0 when the chosen entry has no org_id.
                    setResult(RESULT_OK, new Intent().putExtra("select_org", orgs.optJSONObject(position).optInt("org_id")));
                    finish();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "选择机构";
    }
}
