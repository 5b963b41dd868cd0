/*
 * Turns each broadcast it receives into an immediate job schedule through WootRunnerUtil. A
 * boot-completed broadcast does so only when the startOnBootPref setting is on.
 */
package com.prirobex.android.wootchecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	static final String TAG = "WOOTSERVICE";
	
	private final static int NOTHING = 0;
	private final static int BOOT = 2;
	private final static int WOOT = 3;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Received an alarm!  Woot!");

		// Reads the package-named preference file, the same one GCMIntentService writes; the boot
		// setting counts as true when unset.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		boolean startOnBoot = prefs.getBoolean("startOnBootPref", true);

		int action = NOTHING;

		String intentAction = intent.getAction();

		// A null action or any action other than boot-completed counts as a regular alarm, so
		// NOTHING is left chosen only for a boot with the setting off.
		if (intentAction == null || !intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
			action = WOOT;
		} else {
			Log.d(TAG, "Alarm Action: ACTION_BOOT_COMPLETED");
			if(startOnBoot) {
				action = BOOT;
			}
		}
		
		switch (action ) {
			case BOOT:
			case WOOT:
				WootRunnerUtil.scheduleJob(context, 0);
				break;
			default:
				Log.d(TAG, "Alarm Received, but no action taken.");
		}
	}
}
