package com.prirobex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class GeneralUtil {

	public static boolean isUriAvailable(Context context, String uri) {
		return isIntentSupported(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	public static boolean isIntentSupported(Context context, Intent intent) {
		// True only when the package manager resolves the intent to a service.
		return context.getPackageManager().resolveService(intent, 0) != null;
	}
}
