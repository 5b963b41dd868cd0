/*
 * On each incoming push message, marks push as enabled in the shared preference file and schedules
 * an immediate job. This is the same call AlarmReceiver makes.
 */
package com.prirobex.android.wootchecker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class GCMIntentService extends IntentService {

	public final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// IntentService uses this string only as the name of its worker thread.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.d(TAG, "Got GCM Message!");

		Context c = getBaseContext();
		SharedPreferences prefs = c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		boolean pushEnabled = prefs.getBoolean("pushEnabled", false);

		// The preference is written only when not already true; apply() saves it in the
		// background.
		if(! pushEnabled){
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("pushEnabled", true);
			prefsEditor.apply();
		}

		WootRunnerUtil.scheduleJob(c, 0);
	}
}
