/*
 * The entry screen: it shows its layout and asks UpdateService to check for a new version each
 * time it is created.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * The launcher: starts the update check.
 */
public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UpdateService.startCheck(this);
    }
}
