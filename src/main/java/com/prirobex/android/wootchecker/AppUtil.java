/*
 * Reports whether an active network exists and is connected, caching the ConnectivityManager in a
 * static field on first use.
 */
package com.prirobex.android.wootchecker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AppUtil {

    private static ConnectivityManager conMan;

    private AppUtil () {}

    public static boolean networkIsGood(Context context) {
        // The context is used only on the first call; later calls reuse the cached service
        // whatever context they pass.
        if (conMan == null) {
            conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
		NetworkInfo network = conMan.getActiveNetworkInfo();
		return network != null && network.isConnected();
    }
}
