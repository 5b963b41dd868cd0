package com.prirobex.android.wootchecker;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * Logs the key of every changed preference.
 */
public class PrefChangeAnalyticsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = "PrefChangeAnalyticsL";

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Map<String,?> keys = sharedPreferences.getAll();

        // contains is false when the key was removed. Then only the log line runs.
        if(sharedPreferences.contains(key)) {
            Object val = keys.get(key);

            if (val != null) {
                if (val instanceof String) {
                    String stringVal = (String) val;

                } else {
                    val.toString();
                }
            }
        }

        Log.i(TAG, "PrefChange for " + key);
    }
}
