/*
 * Shows one deal as a small HTML page in a WebView. A background thread reads the image,
 * description, buy link and condition for the WOOTINDEX extra from WootProvider, builds the
 * markup, and hands it to the UI thread to load. The buy link is wrapped by the matching DotWoot
 * template unless AdBlockDetector reports a blocker. fixImageLinks rewrites lightbox script links
 * in the description into plain links. Any failure on the worker is recorded to Crashlytics and
 * not shown to the user.
 */
package com.prirobex.android.wootchecker;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.talnora.woot.DotWoot;
import com.talnora.woot.WootUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailActivity extends Activity {
	protected static final String TAG = "WOOTDETAIL";

	WebView webview;
	private static final String UTF8 = "UTF-8";
	private String escapedHtml;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail);
		webview = findViewById(R.id.webview);
		asyncInit();
	}

	private void asyncInit() {
		// Created on the main thread during onCreate, so work posted to it runs where the WebView
		// may be touched.
		final Handler handler = new Handler();
		final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		try {
			new Thread(
				() -> {
					try {
						ContentResolver contentResolver = getContentResolver();

						Bundle extras = getIntent().getExtras();
						if (extras == null) {
							throw new Exception("No Woot Index!");
						}

						int index = extras.getInt("WOOTINDEX", -1);

						String[] projection = new String[]{"IMAGE_URL", "DESCRIPTION", "BUY_URL", "ITEM_CONDITION"};
						// The projection order fixes the column indexes used below: 0 image, 1
						// description, 2 buy URL, 3 condition.
						Cursor cursor = contentResolver.query(Uri.withAppendedPath(WootProvider.CONTENT_URI, String.valueOf(index)), projection, null, null, null);

						StringBuilder html = new StringBuilder();
						//noinspection StringBufferReplaceableByString
						html.append("<html>");
						html.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>");
						html.append("<body>");

						boolean adBlockerPresent = AdBlockDetector.isAdBlockerPresent();
						String buyUrl = "";

                            /* If an ad blocker is present, just give the user the straight
                            up URL.  Otherwise, we're going to wrap the URL to support other
                            woot sites as well.
                             */
						if (cursor != null && cursor.moveToFirst()) {
							if (adBlockerPresent) {
								buyUrl = cursor.getString(2);
							} else {
								DotWoot dw = WootUtil.dotWoots.get(index);
								// The URL-encoded item link replaces the LINKURL placeholder in
								// the template of the DotWoot at the same index.
								buyUrl = dw.wrapUrl.replace("LINKURL", URLEncoder.encode(cursor.getString(2), UTF8));
							}

							html.append("<a href=\"").append(buyUrl).append("\" >");
							html.append("<img src=\"").append(cursor.getString(0)).append("\" />");
							html.append("</a>");
							html.append("<br />");
							html.append("Condition: ").append(cursor.getString(3));
							html.append("<br />");
							html.append(fixImageLinks(cursor.getString(1)));

							// Turns literal backslash-n and backslash-t pairs in the stored text
							// into real newline and tab characters.
							escapedHtml = html.toString().replace("\\n","\n");
							escapedHtml = escapedHtml.replace("\\t", "\t");

							// loadData treats non-base64 data as URL-encoded, so encoding here
							// keeps characters such as # and % in the markup intact.
							escapedHtml = Uri.encode(escapedHtml);

							runOnUiThread(
								() -> {
									webview.getSettings().setJavaScriptEnabled(false);
									webview.loadData(escapedHtml, "text/html", UTF8);
								}
							);
						}

						if (cursor != null) {
							cursor.close();
						}

						// Zoom is enabled whether or not a row was found.
						handler.post(
							() -> {
								try {
									webview.getSettings().setBuiltInZoomControls(true);
								} catch (Exception ignored) { }
							}
						);
					} catch (Exception e) {
						crashlytics.recordException(e);
					}
				}
			).start();
		} catch (Exception e) {
			crashlytics.recordException(e);
		}
	}

	/**
	 * Rewrites each href="javascript:lightboxImage('x');" into href="x" and leaves all other text
	 * unchanged. Example: href="javascript:lightboxImage('a.jpg');" becomes href="a.jpg". The lazy
	 * group stops at the first '); followed by a closing quote.
	 */
	public static String fixImageLinks(String html) {
		Pattern pattern = Pattern.compile("href=\"javascript:lightboxImage\\('(.*?)'\\);\"");
		Matcher matcher = pattern.matcher(html);

		StringBuffer stringBuffer = new StringBuffer();
		while (matcher.find()) {
			// Each match's preceding text plus its replacement go into a fresh buffer and are
			// copied over; appendTail then adds whatever follows the last match.
			StringBuffer tempBuffer = new StringBuffer();
			matcher.appendReplacement(tempBuffer, "href=\"$1\"");
			stringBuffer.append(tempBuffer.toString());
		}

		matcher.appendTail(stringBuffer);

		return stringBuffer.toString();
	}
}
