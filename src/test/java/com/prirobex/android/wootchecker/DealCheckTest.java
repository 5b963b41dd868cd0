/*
 * Runs real deal checks against the served deals API and verifies what they store and show. That
 * covers the provider row kept per site, the title and price on each tab, the refresh button, the
 * scheduled job, and the callbacks of DailyWootCheckerV3 when it is used directly. row reads one
 * provider row into ContentValues and is shared with NotificationsTest. Results arrive
 * asynchronously, so assertions poll with AndroidHost.idleUntil up to fifteen seconds.
 */
package com.prirobex.android.wootchecker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;

import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;
import com.talnora.woot.ResultHandler;
import com.talnora.woot.WootChecker;
import com.talnora.woot.WootResult;
import com.talnora.woot.WootResultList;
import com.talnora.woot.apiv3.DailyWootCheckerV3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import standin.AndroidHost;
import standin.AppStart;
import standin.WithDealsApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DealCheckTest {
    @Rule
    public final WithDealsApi host = new WithDealsApi();

    /**
     * Package-private so that other tests in this package read rows the same way. An id with no
     * row leaves the cursor empty, and the copy then throws.
     */
    static ContentValues row(int id) {
        Uri uri = Uri.withAppendedPath(WootProvider.CONTENT_URI, String.valueOf(id));
        try (Cursor c = AndroidHost.app().getContentResolver().query(uri, null, null, null, null)) {
            ContentValues values = new ContentValues();
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    private static boolean titleShows(CustomTabsActivity activity, int tab, String title) {
        // Polls the title on the given tab's fragment until it matches or 15 seconds pass.
        return AndroidHost.idleUntil(() -> title.equals(AppStart.text(activity, tab, R.id.titleDisplay)), 15000);
    }

    @Test
    public void firstStartChecksStoresEachSiteAndTheTabShowsItsDeal() throws Exception {
        CustomTabsActivity activity = AndroidHost.launch(new android.content.Intent());

        assertTrue(titleShows(activity, 0, "Stovetop Espresso Maker"));
        assertEquals("$24.99", AppStart.text(activity, 0, R.id.amountDisplay));
        ContentValues main = row(0);
        assertEquals("https://www.woot.com/offers/main-espresso", main.getAsString("BUY_URL"));
        assertTrue(main.getAsLong("LAST_CHANGE") > 1);
        // Alternate image URLs are stored in full, built on the served API's base URL.
        assertEquals(host.api.baseUrl() + "images/main-espresso-2.png", main.getAsString("ALTIMAGEURLS"));
        assertEquals("Standard OR Express", main.getAsString("SHIPPING"));
        assertEquals(1, (int) row(2).getAsInteger("SOLD_OUT"));
        assertEquals(1, (int) row(7).getAsInteger("WOOT_OFF"));
        // SOLD_OUT_PERCENT is stored as a fraction, compared here within 0.001.
        assertEquals(0.6f, row(7).getAsFloat("SOLD_OUT_PERCENT"), 0.001f);
        // A mobile-only item and an ended one are passed over for the site's other current item.
        assertEquals("27-inch Monitor", row(8).getAsString("ITEM_NAME"));
        assertEquals("Expanding Garden Hose", row(10).getAsString("ITEM_NAME"));
    }

    @Test
    public void refreshButtonChecksAgainAndShowsTheSitesNewItem() throws Exception {
        CustomTabsActivity activity = AndroidHost.launch(new android.content.Intent());
        assertTrue(titleShows(activity, 0, "Stovetop Espresso Maker"));
        // The check holds its wake lock until it has finished and stamped its time.
        assertTrue(AndroidHost.idleUntil(() -> !WootRunnerUtil.isLocked(), 15000));
        // Read only after the lock is released, so this is the timestamp written by the first
        // check.
        long firstChange = row(0).getAsLong("LAST_CHANGE");

        // Changes the main site's featured offer on the served API before the next check.
        host.api.feature("main-lamp");
        // Checks closer together than 25 seconds are skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The first tab's fragment carries the tag f0; clicking its refresh button starts the new
        // check.
        activity.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.refreshButton).performClick();

        assertTrue(titleShows(activity, 0, "Adjustable Desk Lamp"));
        assertEquals("$17.50", AppStart.text(activity, 0, R.id.amountDisplay));
        assertTrue(row(0).getAsLong("LAST_CHANGE") > firstChange);
        // The other sites keep the items from the first check.
        assertEquals("Robot Picnic Tee", row(1).getAsString("ITEM_NAME"));
    }

    @Test
    public void aCheckThatFetchesNoOffersStillReportsEachNewItem() throws Exception {
        List<WootResult> reported = new ArrayList<>();
        // WootChecker takes the handler for every result first and the one for new items second.
        DailyWootCheckerV3 checker = new DailyWootCheckerV3(null, new ResultHandler() {
            @Override
            public void run(WootResult result) {
                reported.add(result);
            }
        });
        // Points the checker at the served API.
        checker.setCheckUrl(host.api.baseUrl());

        WootResultList results = checker.check(new WootChecker.AnalyticsCallback() {
            @Override
            public void reportCheckAttempt(String category, String action, String label) {
            }
        }, false);

        // Null entries in the returned list are dropped, so reported must equal the non-null
        // results in the same order.
        results.removeIf(Objects::isNull);
        assertEquals(results, reported);
    }

    @Test
    public void scheduledJobRunsTheCheckAndFinishes() {
        // A delay of 0 makes the job due at once.
        WootRunnerUtil.scheduleJob(AndroidHost.app(), 0);
        List<WootJobService> jobs = AndroidHost.runScheduledJobs();

        // scheduleJob queues exactly one job.
        assertEquals(1, jobs.size());
        // The shadow marks the job finished only once the service calls jobFinished, which comes
        // after the asynchronous check.
        assertTrue(AndroidHost.idleUntil(() -> shadowOf(jobs.get(0)).getIsJobFinished(), 15000));
        assertEquals("Stovetop Espresso Maker", row(0).getAsString("ITEM_NAME"));
    }
}
