/*
 * Drives the tabbed main screen under Robolectric while the deals API rule is in place. The tests
 * launch the screen, read its TabLayout and action-bar menu, and check the intents it starts and
 * the dialogs and fragments it adds. Where a test asserts on an intent started by a tap, it first
 * calls AndroidHost.nextStartedActivity to take off what the launch itself started. Preferences
 * are read and written through AndroidHost.prefs, the same store the screen consults for mute and
 * page order.
 */
package com.prirobex.android.wootchecker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageButton;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.tabs.TabLayout;
import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;
import com.prirobex.android.wootchecker.customtabs.TabIndicator;
import com.talnora.woot.DotWoot;
import com.talnora.woot.WootUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AndroidHost;
import standin.AppStart;
import standin.WithDealsApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsActivityTest {
    @Rule
    public final WithDealsApi host = new WithDealsApi();

    /**
     * Returns the label of the selected tab. With no selection, getSelectedTabPosition gives -1,
     * getTabAt then returns null, and the call throws.
     */
    private static String selectedTab(CustomTabsActivity activity) {
        TabLayout tabs = activity.findViewById(android.R.id.tabhost);
        return tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString();
    }

    @Test
    public void launchShowsOneColouredTabPerEnabledSiteInPageOrder() throws Exception {
        CustomTabsActivity activity = AndroidHost.launch(new Intent());
        TabLayout tabs = activity.findViewById(android.R.id.tabhost);
        // The default page order resource is a comma-separated list of indexes into
        // WootUtil.dotWoots, and the tab count must equal its length. For a list beginning "3,0",
        // tab 0 must show site 3's name and colour, and tab 1 must show site 0's.
        String[] order = activity.getString(R.string.default_page_order).split(",");

        assertEquals(order.length, tabs.getTabCount());
        for (int i = 0; i < order.length; i++) {
            DotWoot site = WootUtil.dotWoots.get(Integer.parseInt(order[i]));
            assertEquals(site.name, tabs.getTabAt(i).getText().toString());
            // Each tab's custom view has a plain ColorDrawable background; the cast fails if a
            // tab's background is any other kind of drawable.
            assertEquals(site.color, ((ColorDrawable) tabs.getTabAt(i).getCustomView().getBackground()).getColor());
        }
        // The indicator strip draws when created in code as well as from the layout.
        TabIndicator inCode = new TabIndicator(activity);
        // Laying the indicator out at 200 by 8 gives it a size before drawing, matching the bitmap
        // the canvas wraps.
        inCode.layout(0, 0, 200, 8);
        inCode.draw(new Canvas(Bitmap.createBitmap(200, 8, Bitmap.Config.ARGB_8888)));
    }

    /** Taps the mute item of the bar's real menu, as the overflow does. */
    private static void tapMute(CustomTabsActivity activity) {
        // Goes through the menu shown in the action bar, the same Menu that assertMuteShows reads,
        // so the toggle and the check look at one object.
        AndroidHost.inActionBar(activity, ActionMenuView.class).getMenu().performIdentifierAction(R.id.menu_mute, 0);
    }

    private static void assertMuteShows(int title, int icon, CustomTabsActivity activity) {
        MenuItem mute = AndroidHost.inActionBar(activity, ActionMenuView.class).getMenu().findItem(R.id.menu_mute);
        assertEquals(activity.getString(title), mute.getTitle().toString());
        // The icon is compared by the drawable resource it was loaded from, which Robolectric's
        // shadow records.
        assertEquals(icon, shadowOf(mute.getIcon()).getCreatedFromResId());
    }

    @Test
    public void menuOpensSettingsTogglesMuteGoesHomeAndWritesToTheDeveloper() throws Exception {
        AndroidHost.wootService();
        ActivityController<CustomTabsActivity> controller = Robolectric.buildActivity(CustomTabsActivity.class, new Intent()).setup();
        CustomTabsActivity activity = controller.get();
        // Takes off whatever setup started, so the next call returns the activity the Settings
        // item starts.
        AndroidHost.nextStartedActivity();

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(Preferences.class.getName(), AndroidHost.nextStartedActivity().getComponent().getClassName());

        // While unmuted, the item offers to mute and shows the sad icon. Each tap flips the stored
        // mutePref and swaps the title and icon.
        assertMuteShows(R.string.menu_mute_title_orig, R.drawable.sad, activity);
        tapMute(activity);
        assertTrue(AndroidHost.prefs().getBoolean("mutePref", false));
        assertMuteShows(R.string.menu_mute_title_unmute, R.drawable.happy, activity);
        tapMute(activity);
        assertMuteShows(R.string.menu_mute_title_orig, R.drawable.sad, activity);

        // Back from Settings, where the mute switch was turned on.
        controller.pause().stop();
        // The preference is written while the activity is stopped, so the assertion after resume
        // shows that the menu follows the stored value on return.
        AndroidHost.prefs().edit().putBoolean("mutePref", true).commit();
        controller.restart().start().resume();
        assertMuteShows(R.string.menu_mute_title_unmute, R.drawable.happy, activity);

        // The bar's Home/Up button goes to the first tab.
        activity.switchToTab(3);
        // The ImageButton in the bar is the Home/Up button; it is clicked from tab 3 so the move
        // to the first tab can be seen.
        AndroidHost.inActionBar(activity, ImageButton.class).performClick();
        assertEquals("Woot!", selectedTab(activity));

        // With no mail app the developer's address is shown instead.
        shadowOf(AndroidHost.app()).checkActivities(true);
        // With checkActivities(true), the shadow refuses to start intents that no activity
        // resolves, so the mail intent fails and an alert dialog is shown instead.
        shadowOf(activity).clickMenuItem(R.id.menu_contact_devel);
        assertEquals("Unable To Send Email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With the check switched off again, the start goes through and is recorded as a VIEW
        // intent whose mailto URI carries a subject.
        shadowOf(AndroidHost.app()).checkActivities(false);
        shadowOf(activity).clickMenuItem(R.id.menu_contact_devel);
        Intent mail = AndroidHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:feedback@app.example?subject="));
    }

    @Test
    public void shareSendsTheCurrentTabsDealWithAWrappedLink() throws Exception {
        CustomTabsActivity activity = AndroidHost.launch(new Intent());
        activity.switchToTab(1);
        // Sharing needs tab 1's deal to be loaded; the wait allows up to 15 seconds for its title
        // to appear.
        assertTrue(AndroidHost.idleUntil(() -> AppStart.text(activity, 1, R.id.titleDisplay).equals("Robot Picnic Tee"), 15000));
        AndroidHost.nextStartedActivity();

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // Share starts a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = AndroidHost.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected text is a prefix, then the title, then the price, then a click link whose
        // url parameter is the offer URL, percent-encoded.
        assertEquals("On Woot Now: Robot Picnic Tee - $12.00 - http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url="
                + "https%3A%2F%2Fwww.woot.com%2Foffers%2Fshirt-robot", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theWelcomeShowsOnTheFirstVisitOnly() throws Exception {
        CustomTabsActivity first = AndroidHost.launch(new Intent());
        // Idling the main looper runs the pending transaction that adds the welcome dialog
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("WootWelcomDialog"));

        // The second activity, started in the same test, finds the first visit already counted, so
        // no welcome is added.
        CustomTabsActivity second = Robolectric.buildActivity(CustomTabsActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("WootWelcomDialog"));
    }

    @Test
    public void withoutNetworkTheErrorDialogShows() throws Exception {
        // Clearing the active network before launch makes the screen see no connection from the
        // start.
        shadowOf(AndroidHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        CustomTabsActivity activity = AndroidHost.launch(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("WootErrorDialog"));
    }

    @Test
    public void wootIndexSelectsThatSitesTabAndTheTabSurvivesRecreation() {
        AndroidHost.wootService();
        ActivityController<CustomTabsActivity> controller = Robolectric.buildActivity(CustomTabsActivity.class,
                new Intent().putExtra("WOOTINDEX", 7)).setup();
        // The WOOTINDEX extra decides which tab is selected at launch.
        assertEquals("Sport!", selectedTab(controller.get()));

        // A new intent delivered to the running activity also switches tabs, once the looper has
        // run.
        controller.newIntent(new Intent().putExtra("WOOTINDEX", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Grocery!", selectedTab(controller.get()));


        // A tab picked by hand is kept when the screen is recreated.
        controller = Robolectric.buildActivity(CustomTabsActivity.class, new Intent()).setup();
        controller.get().switchToTab(4);
        // After recreate, the hand-picked tab must still be selected, and isFinishing confirms the
        // activity was rebuilt rather than closed.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home!", selectedTab(controller.get()));
        assertFalse(controller.get().isFinishing());
    }
}
