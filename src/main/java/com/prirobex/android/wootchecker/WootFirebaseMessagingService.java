/*
 * Receives push messages and push tokens, and keeps the app server's registration in step with
 * them. A push message only schedules a check job through WootRunnerUtil; its payload is never
 * read. A new token goes to registerToWWServer, which POSTs a form-encoded REGISTER or UNREGISTER
 * request to the server URL held in resources. It records the outcome in the package's
 * "_preferences" file under GCM_REGISTERED, "c2dmRegId" and "c2dmFixed".
 */
package com.prirobex.android.wootchecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class WootFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Preference key for the flag that says whether the server last accepted a registration from
	 * this device.
	 */
	public static final String GCM_REGISTERED = "gcmregistered";
	private static final String TAG = "WootFirebaseMessagingSv";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.i(TAG, "FCM Message Received");
		// The delay argument of 0 asks for the check job without waiting for a later poll.
		WootRunnerUtil.scheduleJob(this, 0);
	}

	@Override
	public void onNewToken(String token) {
		Log.i(TAG, "FCM Token Received");
		registerToWWServer(this, token, false);
	}

	public static void registerToWWServer(final Context c, String regId, boolean unregister) {
		Log.i(TAG, "Registering FCM ID to WW Server");

		// This is the same preferences file that WootPageOrderManager reads, so the keys here
		// share one namespace with the app's settings.
		final SharedPreferences prefs = c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// Make the connection to app server

		URL serverUrl = null;
		String urlStr = c.getString(R.string.c2dm_app_server_url);

		StringBuilder sb = new StringBuilder();

		// Unregistering ignores regId and sends the id saved by the last successful registration,
		// or an empty value if none was saved.
		if (unregister) {
			sb.append("ACTION=UNREGISTER");
			sb.append("&REGISTRATION_ID=");
			sb.append(prefs.getString("c2dmRegId", ""));
		} else {
			sb.append("ACTION=REGISTER");
			sb.append("&GCM=TRUE");
			sb.append("&REGISTRATION_ID=");
			sb.append(regId);
		}

		try {
			serverUrl = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// A malformed URL leaves serverUrl null, so nothing is sent and no preference is touched.
		if (serverUrl != null) {
			try {
				HttpsURLConnection conn = (HttpsURLConnection) serverUrl.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.connect();

				// Send request
				OutputStream wr = conn.getOutputStream();
				wr.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				wr.flush();
				wr.close();

				// Check result
				int responseCode = conn.getResponseCode();

				// Success needs both HTTP 200 and a first body line of exactly "OK"; any other
				// text, or an empty body, counts as failure.
				if (responseCode == 200) {
					// App server accepted registration

					InputStream is = conn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String responseText = br.readLine();
					br.close();

					if (responseText != null && responseText.equals("OK")) {
						if (unregister) {
							Log.d(TAG, "Successfully unregistered for Push Messaging");

							editor.putBoolean(GCM_REGISTERED, false);
							editor.remove("c2dmRegId");
						} else {
							Log.d(TAG, "Successfully registered for Push Messaging");

							// The token is stored only after the server confirms it, so a later
							// unregister sends the id the server actually holds.
							editor.putBoolean(GCM_REGISTERED, true);
							editor.putString("c2dmRegId", regId);
							editor.putBoolean("c2dmFixed", true);
						}
					} else {
						if (responseText != null) {
							if (unregister) {
								Log.d(TAG, "Unable to finish unregistration.");
								Log.e(TAG, "Response was 200, but text was \"" + responseText + "\"");
							} else {
								Log.d(TAG, "Unable to finish registration.");
								Log.e(TAG, "Response was 200, but text was \"" + responseText + "\"");
								// A failed registration clears GCM_REGISTERED, but a failed
								// unregistration leaves the stored state as it was.
								editor.putBoolean(GCM_REGISTERED, false);
							}
						} else {
							if (unregister) {
								Log.d(TAG, "Unable to finish unregistration.");
								Log.e(TAG, "Response was 200, but text was null");
							} else {
								Log.d(TAG, "Unable to finish registration.");
								Log.e(TAG, "Response was 200, but text was null");
								editor.putBoolean(GCM_REGISTERED, false);
							}
						}
					}
				} else {
					// App server did not accept registration

					if (unregister) {
						Log.d(TAG, "Unable to finish unregistration.");
						Log.e(TAG, "Response code was " + responseCode);
					} else {
						Log.d(TAG, "Unable to finish registration.");
						Log.e(TAG, "Response code was " + responseCode);
						editor.putBoolean(GCM_REGISTERED, false);
					}
				}

				// The editor is applied only when no IOException occurs, so a network error
				// discards every preference change.
				editor.apply();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
