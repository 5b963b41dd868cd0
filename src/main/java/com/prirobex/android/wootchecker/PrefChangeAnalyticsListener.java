/*
 * Logs the key of every changed shared preference at info level, without reading its new value.
 */
package com.prirobex.android.wootchecker;

import android.content.SharedPreferences;
import android.util.Log;

public class PrefChangeAnalyticsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = "PrefChangeAnalyticsL";

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i(TAG, "PrefChange for " + key);
    }
}
