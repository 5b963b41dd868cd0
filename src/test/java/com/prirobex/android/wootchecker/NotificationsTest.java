/*
 * Runs a scheduled deal check against the served API and inspects the results through
 * Robolectric's notification manager shadow: the per-site notifications, the group summary, and
 * the daily and woot-off channels Notifizer creates. Site notifications are looked up by site
 * index, and the summary by the new-item string resource id. Preferences written before check()
 * shape the channels, decide which sites are included, and decide what alerts. Later tests follow
 * the summary's delete intent, the service's clearNotification, a tap on a site's notification and
 * the debug screen.
 */
package com.prirobex.android.wootchecker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;
import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.AndroidHost;
import standin.WithDealsApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * The summary notification is posted under this string resource id.
     */
    private static final int SUMMARY = R.string.new_woot_item;
    @Rule
    public final WithDealsApi host = new WithDealsApi();
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Context app = AndroidHost.app();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        prefs = AndroidHost.prefs();
    }


    /** A scheduled check, with the service (and so its channels) created as at an earlier start. */
    private void check() {
        AndroidHost.wootService();
        WootRunnerUtil.scheduleJob(AndroidHost.app(), 0);
        AndroidHost.runScheduledJobs();
        // The wait ends when the lock is released and site 10's row holds its new item, which is
        // the last item checked for.
        assertTrue(AndroidHost.idleUntil(() -> !WootRunnerUtil.isLocked()
                && "Expanding Garden Hose".equals(DealCheckTest.row(10).getAsString("ITEM_NAME")), 15000));
    }

    private static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        // An extra may be missing for a key; null is then passed through instead of throwing.
        return value == null ? null : value.toString();
    }

    @Test
    public void changedDealsPostASummaryAndOneNotificationPerSite() {
        check();

        // Id 0 is the first site's notification.
        Notification main = notifications.getNotification(0);
        assertEquals("Stovetop Espresso Maker", text(main, Notification.EXTRA_TITLE));
        assertEquals("$24.99 @ Woot!", text(main, Notification.EXTRA_TEXT));
        assertEquals(Notifizer.NOTIFICATION_DAILY_CHANNEL_ID, main.getChannelId());
        assertEquals(Notifizer.NOTIFICATION_WOOTOFF_CHANNEL_ID, notifications.getNotification(7).getChannelId());
        assertEquals("Two-Person Tent", text(notifications.getNotification(7), Notification.EXTRA_TITLE));

        Notification summary = notifications.getNotification(SUMMARY);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // The summary's number counts the sites notified, nine in this check.
        assertEquals(9, summary.number);
        // The big text lists the item titles separated by newlines.
        assertTrue(text(summary, Notification.EXTRA_BIG_TEXT).contains("Robot Picnic Tee\nBluetooth Shower Speaker"));
        // By default: a yellow light, a channel that plays its sound, and only the summary alerts.
        assertEquals(Color.YELLOW, manager.getNotificationChannel(Notifizer.NOTIFICATION_DAILY_CHANNEL_ID).getLightColor());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(Notifizer.NOTIFICATION_DAILY_CHANNEL_ID).getImportance());
        assertEquals(Notification.GROUP_ALERT_SUMMARY, main.getGroupAlertBehavior());
    }

    @Test
    public void lightRingtoneMuteAndPersistenceFollowTheSettings() {
        // All settings are committed before check(), because the channels are built from them.
        prefs.edit().putString("dailyLightColorPref", "RED").putString("wootOffLightColorPref", "NONE")
                .putString("dailyRingtonePref", "content://media/internal/audio/media/7")
                .putString("wootOffRingtonePref", "content://media/internal/audio/media/8")
                .putBoolean("mutePref", true).putBoolean("persistentNotificationsPref", true).commit();
        check();
        NotificationChannel daily = manager.getNotificationChannel(Notifizer.NOTIFICATION_DAILY_CHANNEL_ID);
        assertEquals(Color.RED, daily.getLightColor());
        // Muted, the chosen ringtones give way to the default sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), daily.getSound());
        NotificationChannel wootOff = manager.getNotificationChannel(Notifizer.NOTIFICATION_WOOTOFF_CHANNEL_ID);
        // A light colour of NONE turns the woot-off channel's light off altogether.
        assertFalse(wootOff.shouldShowLights());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), wootOff.getSound());
        // With these settings each site's notification alerts, not only the summary.
        assertEquals(Notification.GROUP_ALERT_ALL, notifications.getNotification(1).getGroupAlertBehavior());
    }

    @Test
    public void aSiteTurnedOffOrLeftOutOfThePageOrderPostsNothing() {
        DealCheckTest.row(0); // the database exists before the order is customised
        // Site 0 is switched off, and sites 4, 5, 10 and 11 are left out of the order. So ids 0
        // and 10 stay empty while site 1 still posts.
        prefs.edit().putBoolean("prefCheckWootIndex0", false).putString("pageOrderPref", "0,1,2,3,6,7,8,9").commit();
        check();
        assertNull(notifications.getNotification(0));
        assertNull(notifications.getNotification(10));
        assertEquals("Robot Picnic Tee", text(notifications.getNotification(1), Notification.EXTRA_TITLE));
    }

    @Test
    public void withDailyDealsTurnedOffOnlyTheWootOffIsAnnounced() {
        // With daily deals off, site 1 posts nothing, and the summary takes its title from site
        // 7's woot-off item.
        prefs.edit().putBoolean("dailyWootEnabledPref", false).commit();
        check();
        assertNull(notifications.getNotification(1));
        assertEquals("Two-Person Tent", text(notifications.getNotification(7), Notification.EXTRA_TITLE));
        assertEquals("Two-Person Tent", text(notifications.getNotification(SUMMARY), Notification.EXTRA_TITLE));
    }

    @Test
    public void dismissingTheSummaryForgetsTheNotifiedSitesAndClearNotificationCancelsAll() throws Exception {
        check();
        // The check leaves the list of notified sites in preferences.
        assertTrue(prefs.contains("notified_woots_list_key"));

        // Sending the summary's delete intent starts a service, and runStartedServices runs it so
        // the list is removed.
        notifications.getNotification(SUMMARY).deleteIntent.send();
        AndroidHost.runStartedServices();
        assertTrue(!prefs.contains("notified_woots_list_key"));

        // With the list cleared, one new notification gives the summary that site's title.
        Notifizer.getInstance().addNotification(AndroidHost.app(), 1, false);
        assertEquals("Robot Picnic Tee", text(notifications.getNotification(SUMMARY), Notification.EXTRA_TITLE));
        // Sites notified again before a dismissal count once each in the summary.
        Notifizer.getInstance().addNotification(AndroidHost.app(), 3, false);
        Notifizer.getInstance().addNotification(AndroidHost.app(), 1, false);
        Notifizer.getInstance().addNotification(AndroidHost.app(), 3, false);
        // Across the four calls the sites go 1, 3, 1, 3. The repeats add nothing, leaving sites 1
        // and 3 and a number of 2.
        assertEquals(2, notifications.getNotification(SUMMARY).number);
        // The AIDL interface is taken from the service's binder as a client would take it;
        // clearNotification then cancels every notification and drops the list.
        IWootService.Stub.asInterface(AndroidHost.wootService().onBind(new Intent(IWootService.class.getName()))).clearNotification();
        assertEquals(0, notifications.size());
        assertTrue(!prefs.contains("notified_woots_list_key"));
    }

    @Test
    public void tappingASitesNotificationOpensItsTab() throws Exception {
        check();
        // The intent saved in site 6's PendingIntent is launched directly, as a tap would launch
        // it.
        Intent tap = shadowOf(notifications.getNotification(6).contentIntent).getSavedIntent();
        CustomTabsActivity activity = AndroidHost.launch(tap);
        TabLayout tabs = activity.findViewById(android.R.id.tabhost);
        assertEquals("Home!", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    @Test
    public void debugScreenForcesTheChosenSitesNotification() {
        check();
        // Everything is cancelled first, so the assertion sees only the forced notification.
        manager.cancelAll();
        DebugActivity debug = Robolectric.setupActivity(DebugActivity.class);
        assertTrue(debug.getActionBar().isShowing());
        ((Spinner) debug.findViewById(R.id.wootTypeSpinner)).setSelection(3);
        ((Button) debug.findViewById(R.id.forceNotificationButton)).performClick();
        // Selecting spinner position 3 and forcing posts a notification under id 3 with that
        // site's item.
        assertEquals("Mixed Nuts, 3 lb", text(notifications.getNotification(3), Notification.EXTRA_TITLE));
    }
}
