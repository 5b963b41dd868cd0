/*
 * Shows the privacy policy string resource as HTML inside a WebView, loading the markup directly
 * as UTF-8 data rather than fetching a page.
 */
package com.prirobex.android.wootchecker;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PrivacyPolicy extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        String s = getString(R.string.privacy_policy);
        WebView web = findViewById(R.id.privacy_policy_webview);
        web.loadData(s, "text/html; charset=UTF-8", "UTF-8");
    }
}
