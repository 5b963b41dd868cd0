/*
 * Decides once per process whether DNS lookups look filtered. A host is resolved into cjAddress,
 * and a control host is resolved only when that lookup fails or lands on a link-local, loopback or
 * site-local address, so a blocked name can be told apart from a broken network. The answer is
 * cached in two static fields after the first run off the main thread. DetailActivity uses it to
 * choose between a plain buy link and a wrapped one.
 */
package com.prirobex.android.wootchecker;

import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AdBlockDetector {
	final static String TAG = "WOOTADBLOCKDETECTOR";
	/**
	 * Last computed answer, meaningful only once isAdBlockTestCached is true; nothing here resets
	 * either field, so the first real answer lasts for the process.
	 */
	private static boolean cachedAdBlockTest = false;
	private static boolean isAdBlockTestCached = false;

	/**
	 * Blocking call that may do up to two DNS lookups, so only a worker-thread caller gets a real
	 * answer.
	 */
	public static boolean isAdBlockerPresent() {
		if (isAdBlockTestCached) {
			return cachedAdBlockTest;
		}

		if(Looper.myLooper() == Looper.getMainLooper()){
			// Network lookups can't run on the main thread; answer "no" without caching.
			Log.w(TAG, "Skipping adblock check because we're on the main thread and should already have gotten an answer before. Except we didn't. Oh well.");
			return false;
		}

		boolean potentialAdBlockerPresent = false;
		boolean cjAddressLooksNormal = true;
		InetAddress cjAddress = null;
		InetAddress controlAddress = null;

		try {
			cjAddress = InetAddress.getByName("www.anrdoezrs.net");
		} catch (UnknownHostException e) {
			// Do nothing :)
		}

		if(cjAddress == null){
			Log.d(TAG, "CJ IP did not resolve -- Unknown Host -- Treating this as non-detection for now.");
			Log.d(TAG, "Nothing nefarious going on here. Click \"About\" in the settings to find out why ad blockers matter even when there are no ads. Or email me at support@app.example if you have any questions.");
			cjAddressLooksNormal = false;
		} else if (cjAddress.isLinkLocalAddress() || cjAddress.isLoopbackAddress() || cjAddress.isSiteLocalAddress()){
			Log.d(TAG, "CJ IP is a local or loopback address: " + cjAddress.getHostAddress());
			cjAddressLooksNormal = false;
		}

		if(! cjAddressLooksNormal){
			try {
				controlAddress = InetAddress.getByName("control.example");
			} catch (UnknownHostException e){
				// Do nothing :)
			}

			if(controlAddress == null || controlAddress.isLinkLocalAddress() || controlAddress.isLoopbackAddress() || controlAddress.isSiteLocalAddress()) {
				Log.d(TAG, "Funny business detected. Funny lookin' control IP, too.");
				potentialAdBlockerPresent = false;
			} else {
				Log.d(TAG, "Weirdness with CJ IP, but control IP is fine. Ad Blocker detected.");
				Log.d(TAG, "Preparing to detonate phone in 3... 2... 1...");
				Log.d(TAG, "Just Kidding.");
				potentialAdBlockerPresent = true;
			}

			Log.d(TAG, "Nothing nefarious going on here. Click \"About\" in the settings to find out why ad blockers matter even when there are no ads. Or email me at support@app.example if you have any questions.");
		}

		// Cached only here, after real lookups, so the uncached main-thread false never sticks.
		cachedAdBlockTest = potentialAdBlockerPresent;
		isAdBlockTestCached = true;

		return potentialAdBlockerPresent;
	}

}
