/*
 * Reads a title and a URL from its intent, as put there by CommonUtils.startWebActivity. It shows
 * the title in its toolbar with a back arrow and loads the page in a WebView.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.lormevio.accounting.R;

/**
 * Shows a web page, such as the user protocol, under its title.
 */
public class WebActivity extends BaseActivity {
    public static final String EXTRA_TITLE = "PARAM_TITLE";
    public static final String EXTRA_URL = "PARAM_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        ((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
