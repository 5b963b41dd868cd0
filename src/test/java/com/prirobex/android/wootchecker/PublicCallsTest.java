/*
 * Tests call the app's public helpers directly, with no deals API: the error dialog, the check for
 * an app that can open an address, the ad-block check and the TimeoutThread watchdog.
 * AndroidHost.start() runs before each test so every test starts from a fresh app host.
 */
package com.prirobex.android.wootchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.talnora.woot.TimeoutThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    @Test
    public void errorAlertDialogShowsItsTitleAndLinkifiedText() {
        Activity activity = Robolectric.setupActivity(DebugActivity.class);
        AlertDialog dialog = ErrorAlertDialog.create(activity);
        dialog.show();
        assertEquals(activity.getString(R.string.error_dialog_title), shadowOf(dialog).getTitle().toString());
        // The dialog's view is a TextView whose linkified text carries URLSpans; the first span
        // holds the support mail link.
        TextView text = (TextView) shadowOf(dialog).getView();
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("mailto:support@app.example", links[0].getURL());
    }

    @Test
    public void aWebAddressIsAvailableOnlyWhenAnAppOpensIt() {
        String page = "https://www.woot.com/";
        // At first nothing resolves ACTION_VIEW for the page, so the check is false.
        assertFalse(GeneralUtils.isUriAvailable(AndroidHost.app(), page));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers a handler for exactly that VIEW intent; the package manager now resolves it,
        // so the check turns true.
        shadowOf(AndroidHost.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        assertTrue(GeneralUtils.isUriAvailable(AndroidHost.app(), page));
    }

    @Test
    public void adBlockCheckOffTheMainThreadSeesNoBlockerWhenTheAffiliateHostDoesNotResolveToALocalAddress() throws Exception {
        boolean[] present = {true};
        // The array lets the lambda write a result. It starts true, so false proves the call
        // returned false on the other thread.
        Thread thread = new Thread(() -> present[0] = AdBlockDetector.isAdBlockerPresent());
        thread.start();
        thread.join();
        assertFalse(present[0]);
    }

    @Test
    public void timeoutThreadInterruptsItsParentAfterFifteenSecondsWithoutAReset() throws Exception {
        TimeoutThread watchdog = new TimeoutThread(Thread.currentThread());
        long start = System.nanoTime();
        watchdog.start();
        try {
            // Fifty resets at 100 ms intervals hold the watchdog off for about 5 s. The 30 s sleep
            // then outlasts its 15 s timeout, so the expected interrupt lands at about 20 s,
            // checked within 19 to 27 whole seconds.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                watchdog.reset();
            }
            Thread.sleep(30000);
            fail("not interrupted");
        } catch (InterruptedException e) {
            long seconds = (System.nanoTime() - start) / 1000000000L;
            assertTrue("interrupted after " + seconds + " s", seconds >= 19 && seconds <= 27);
        }
    }
}
