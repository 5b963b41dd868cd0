/*
 * Tests start WootService in several ways against the rule's deals API and watch row 0 of the
 * provider, through DealCheckTest.row, for the fetched item name. storeDeals marks every row
 * "Stored" with a last change some hours back: 1 hour counts as fresh, so starting the service
 * does not fetch, and 25 hours makes getLatest fetch. start sends the command and debug id and
 * then runs the started services.
 */
package com.prirobex.android.wootchecker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AndroidHost;
import standin.WithDealsApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WootServiceTest {
    @Rule
    public final WithDealsApi host = new WithDealsApi();

    /** Stored deals that changed the given hours ago, so the service does not check on start. */
    private static void storeDeals(int hoursAgo) {
        ContentValues values = new ContentValues();
        values.put("ITEM_NAME", "Stored");
        values.put("LAST_CHANGE", System.currentTimeMillis() - hoursAgo * 3600 * 1000L);
        // A null selection updates every row.
        AndroidHost.app().getContentResolver().update(WootProvider.CONTENT_URI, values, null, null);
    }

    private static boolean mainItemBecomes(String name, long millis) {
        // Polls until row 0's name equals the given one or the time runs out.
        return AndroidHost.idleUntil(() -> name.equals(DealCheckTest.row(0).getAsString("ITEM_NAME")), millis);
    }

    private static void start(int command, int debugWootId) throws Exception {
        AndroidHost.app().startService(new Intent(AndroidHost.app(), WootService.class)
                .putExtra("COMMAND", command).putExtra(WootService.DEBUG_WOOT_ID, debugWootId));
        AndroidHost.runStartedServices();
    }

    @Test
    public void startCommandOneChecksNow() throws Exception {
        storeDeals(1);
        start(WootService.CHECK_NOW, 0);
        assertTrue(mainItemBecomes("Stovetop Espresso Maker", 10000));
    }

    @Test
    public void startCommandFourForcesTheSitesNotification() throws Exception {
        storeDeals(1);
        // Debug id 2 makes notification 2 show the stored row's title, "Stored", without a fetch.
        start(WootService.DEBUG_NOTIFICATION, 2);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Stored", shadowOf(manager).getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void anUnboundServiceStopsThirtySecondsAfterACheckUnlessAWootOffRunsWithoutPush() throws Exception {
        storeDeals(1);
        // Started, never bound.
        WootService service = Robolectric.buildService(WootService.class,
                new Intent().putExtra("COMMAND", WootService.CHECK_NOW)).create().startCommand(0, 1).get();
        // Waits until the check has released its lock and row 7 reports a woot-off.
        assertTrue(AndroidHost.idleUntil(() -> !WootRunnerUtil.isLocked() && DealCheckTest.row(7).getAsInteger("WOOT_OFF") == 1, 10000));
        // Idles 31 s, one second past the 30 s stop delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The Sport! woot-off keeps it running while push is off.
        assertFalse(shadowOf(service).isStoppedBySelf());

        AndroidHost.prefs()
                .edit().putBoolean("pushEnabled", true).commit();
        // After push is turned on, doStopper schedules the stop check again, and this time it
        // stops the service.
        WootService.doStopper();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void getLatestChecksOnlyWhenTheStoredDealsAreStale() throws Exception {
        storeDeals(1);
        IWootService service = IWootService.Stub.asInterface(AndroidHost.wootService().onBind(new Intent(IWootService.class.getName())));
        service.getLatest(0);
        // The half-second pause gives a check time to start if getLatest had begun one; the stored
        // name must remain.
        Thread.sleep(500);
        assertEquals("Stored", DealCheckTest.row(0).getAsString("ITEM_NAME"));
        assertFalse(mainItemBecomes("Stovetop Espresso Maker", 2000));

        AndroidHost.start();
        // Deals 25 hours old count as stale, so the next getLatest fetches.
        storeDeals(25);
        service = IWootService.Stub.asInterface(AndroidHost.wootService().onBind(new Intent(IWootService.class.getName())));
        service.getLatest(0);
        assertTrue(mainItemBecomes("Stovetop Espresso Maker", 10000));
    }
}
