/*
 * Lets the user choose whether sync may use any network or only Wi-Fi, keeping the choice as the
 * string "true" or "false" under SP_KEY_SYNC_ALL_NET through CommonUtils. onCreate reads the
 * stored value, and clicks on the two rows call updateSyncChoice, which shows the matching check
 * mark and saves the value.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.CommonUtils;

public class SyncSetupActivity extends BaseActivity implements View.OnClickListener {
    private View wifiCheck, allNetCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_setup);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("同步设置");
        findViewById(R.id.sync_on_all).setOnClickListener(this);
        findViewById(R.id.sync_on_wifi).setOnClickListener(this);
        this.wifiCheck = findViewById(R.id.check_wifi);
        this.allNetCheck = findViewById(R.id.check_all_net);
        String syncAllNet = CommonUtils.getSpString(this, "SP_KEY_SYNC_ALL_NET");
        // Boolean.parseBoolean returns false for anything but "true" (ignoring case), including a
        // missing value, so Wi-Fi only is the default, and the value is written back on every
        // launch.
        updateSyncChoice(Boolean.parseBoolean(syncAllNet));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_on_wifi:
                updateSyncChoice(false);
                break;
            case R.id.sync_on_all:
                updateSyncChoice(true);
                break;
        }
    }

    private void updateSyncChoice(boolean syncAllNet) {
        if (syncAllNet) {
            allNetCheck.setVisibility(View.VISIBLE);
            wifiCheck.setVisibility(View.GONE);
        } else {
            allNetCheck.setVisibility(View.GONE);
            wifiCheck.setVisibility(View.VISIBLE);
        }
        CommonUtils.setSpString(this, "SP_KEY_SYNC_ALL_NET", String.valueOf(syncAllNet));
    }
}
