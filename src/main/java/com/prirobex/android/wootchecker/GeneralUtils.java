package com.prirobex.android.wootchecker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class GeneralUtils {

	/** Converts density-independent pixels to whole pixels for this context's screen. */
	public static int dip2px(Context context, float dip) {
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isUriAvailable(Context context, String uri) {
		return isIntentSupported(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	public static boolean isIntentSupported(Context context, Intent intent) {
		// True only when the package manager resolves the intent to an activity.
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}
}
