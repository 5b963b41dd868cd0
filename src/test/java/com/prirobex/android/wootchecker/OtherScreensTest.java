/*
 * Robolectric tests drive the app's secondary screens against the deals API that the WithDealsApi
 * rule provides. They cover the list opened from tab 4, the page-order editor whose saved order
 * reshapes the main screen's tabs, the deal detail web view and the privacy policy page. Each test
 * builds its activities with Robolectric, waits for background loading with AndroidHost.idleUntil,
 * and reads started intents with AndroidHost.nextStartedActivity. The touch helper feeds synthetic
 * gestures to a laid-out list, so the list handles drag, swipe and tap as it would a finger.
 */
package com.prirobex.android.wootchecker;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidHost;
import standin.AppStart;
import standin.WithDealsApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * The rule supplies the deals API for each test; host.api.baseUrl() below builds image
     * addresses that point at it.
     */
    @Rule
    public final WithDealsApi host = new WithDealsApi();

    @Test
    public void moreButtonListsTheSitesFeedAndATapOpensTheWrappedLink() throws Exception {
        CustomTabsActivity main = AndroidHost.launch(new Intent());
        main.switchToTab(4);
        // Tab 4's title stays empty until its deal has loaded, so waiting up to 15 s for text
        // ensures the fragment has content before its button is clicked.
        assertTrue(AndroidHost.idleUntil(() -> !AppStart.text(main, 4, R.id.titleDisplay).isEmpty(), 15000));
        // Drains an activity already started during launch, so the next call returns only the one
        // the button click starts.
        AndroidHost.nextStartedActivity();
        main.getSupportFragmentManager().findFragmentByTag("f4").getView().findViewById(R.id.moreStuffButton).performClick();
        Intent more = AndroidHost.nextStartedActivity();
        assertEquals(PlusListActivity.class.getName(), more.getComponent().getClassName());

        // Replays the captured intent into a real PlusListActivity, so the extras the button set
        // decide what the list loads.
        PlusListActivity plus = Robolectric.buildActivity(PlusListActivity.class, more).setup().get();
        ListView list = plus.findViewById(android.R.id.list);
        // The adapter is filled in the background; the test expects exactly two rows once loading
        // finishes.
        assertTrue(AndroidHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
        assertEquals("WootPlus Home!", plus.getActionBar().getTitle().toString());
        // getView builds the second row on demand; its first line joins the price and the item
        // name with a newline.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("$21.99\nBath Towel Set", ((TextView) row.findViewById(R.id.firstLine)).getText().toString());

        // The click starts a VIEW intent whose data wraps the item address URL-encoded in a url
        // parameter, so ':' becomes %3A and each '/' becomes %2F.
        row.performClick();
        Intent open = AndroidHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=https%3A%2F%2Fwww.woot.com%2Foffers%2Fhome-towels",
                open.getData().toString());
    }

    /**
     * The helper sends one event at horizontal x and at the vertical middle of the row-th visible
     * child, and recycles it after dispatch. Rows are counted among child views, so the list must
     * be measured and laid out first.
     */
    private static void touch(ListView list, int action, float x, int row) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pageOrderDragRemoveAndTickAreSavedAndTheTabsFollow() throws Exception {
        // The main screen is built and set up before the editor opens, then paused and stopped, so
        // that resuming it later shows how it reacts to the changed order.
        ActivityController<CustomTabsActivity> main = Robolectric.buildActivity(CustomTabsActivity.class, new Intent());
        AndroidHost.wootService();
        main.setup();

        ActivityController<PageOrderActivity> order = Robolectric.buildActivity(PageOrderActivity.class).setup();
        main.pause().stop();
        ListView list = order.get().findViewById(android.R.id.list);
        // An exact 720 x 1280 measure and layout creates the row views and their positions;
        // without it getChildAt returns nothing to touch.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);

        // Drag Woot! (row 0) onto Clearance! (row 2).
        touch(list, MotionEvent.ACTION_DOWN, 100, 0);
        touch(list, MotionEvent.ACTION_MOVE, 100, 1);
        // In TouchListView, a DOWN on a row followed by a MOVE lets the list take the gesture, and
        // an UP over a different row calls drop(from, to).
        touch(list, MotionEvent.ACTION_UP, 100, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Re-layout after the posted work runs, so the child indices match the new row order
        // before the next gesture.
        list.layout(0, 0, 720, 1280);
        // Swipe Shirt! (now row 0) away to the right.
        touch(list, MotionEvent.ACTION_DOWN, 50, 0);
        touch(list, MotionEvent.ACTION_MOVE, 300, 0);
        // The UP is 600 - 50 = 550 px right of the DOWN, more than half of 720 (360), so the list
        // removes the row instead of dropping it.
        touch(list, MotionEvent.ACTION_UP, 600, 0);
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 720, 1280);
        // Untick Grocery! (now row 2).
        ((CheckBox) list.getChildAt(2).findViewById(R.id.checkbox)).performClick();

        // Pausing the editor stores the order; the saved value has seven entries, matching the
        // seven tabs the restarted screen shows below.
        order.pause();
        assertEquals("2,0,6,7,8,9,10", AndroidHost.prefs()
                .getString("pageOrderPref", null));

        // Back on the main screen, the changed order restarts it with the new tabs.
        shadowOf(AndroidHost.app()).clearNextStartedActivities();
        // Once the order has changed, resuming the main screen finishes it and starts it again.
        main.start().resume();
        assertTrue(main.get().isFinishing());
        Intent restart = AndroidHost.nextStartedActivity();
        assertEquals(CustomTabsActivity.class.getName(), restart.getComponent().getClassName());
        CustomTabsActivity fresh = Robolectric.buildActivity(CustomTabsActivity.class, restart).setup().get();
        TabLayout tabs = fresh.findViewById(android.R.id.tabhost);
        assertEquals(7, tabs.getTabCount());
        assertEquals("Clearance!", tabs.getTabAt(0).getText().toString());
        assertEquals("Woot!", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void detailShowsTheLinkedImageConditionAndDescription() throws Exception {
        // Row 6 is overwritten with an image, a buy address, a condition and a description holding
        // a javascript link before the detail for index 6 opens.
        ContentValues values = new ContentValues();
        values.put("IMAGE_URL", host.api.baseUrl() + "images/home-knives-1.png");
        values.put("BUY_URL", "https://www.woot.com/offers/home-knives");
        values.put("ITEM_CONDITION", "New");
        values.put("DESCRIPTION", "<a href=\"javascript:lightboxImage('big.jpg');\">zoom</a>");
        AndroidHost.app().getContentResolver().update(Uri.withAppendedPath(WootProvider.CONTENT_URI, "6"), values, null, null);

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("WOOTINDEX", 6)).setup().get();
        assertTrue(detail.getActionBar().isShowing());
        WebView web = detail.findViewById(R.id.webview);
        // The page is loaded after background work, so the test waits until the web view has
        // received data.
        assertTrue(AndroidHost.idleUntil(() -> shadowOf(web).getLastLoadData() != null, 10000));
        String html = Uri.decode(shadowOf(web).getLastLoadData().data);
        // The image is wrapped in a link to the click-wrapped buy address.
        assertTrue(html, html.contains("<a href=\"http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=https%3A%2F%2Fwww.woot.com%2Foffers%2Fhome-knives\" >"
                + "<img src=\"" + host.api.baseUrl() + "images/home-knives-1.png\" /></a>"));
        assertTrue(html.contains("Condition: New"));
        // The javascript lightbox link in the description comes out as a plain link to its image.
        assertTrue(html.contains("<a href=\"big.jpg\">zoom</a>"));
    }

    @Test
    public void privacyPolicyShowsItsPage() {
        PrivacyPolicy policy = Robolectric.setupActivity(PrivacyPolicy.class);
        assertTrue(policy.getActionBar().isShowing());
        WebView web = policy.findViewById(R.id.privacy_policy_webview);
        // The policy text is the string resource loaded unchanged as web view data.
        assertEquals(policy.getString(R.string.privacy_policy), shadowOf(web).getLastLoadData().data);
    }
}
