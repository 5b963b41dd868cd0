/*
 * Tests drive the settings activity. They click preferences by key in the fragment shown in
 * R.id.settings_container and check nested screen titles, Up and Back navigation, the intents for
 * channel settings and other screens, and the logging of a changed value. Each click or back press
 * is followed by idling the main looper, because fragment changes and dialogs run as posted tasks.
 */
package com.prirobex.android.wootchecker;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<Preferences> controller;
    private Preferences settings;

    @Before
    public void setUp() {
        AndroidHost.start();
        controller = Robolectric.buildActivity(Preferences.class).setup();
        settings = controller.get();
    }

    /**
     * The lookup searches only the fragment shown now, so a key is found only on the current
     * screen; this makes find a check of which screen is showing.
     */
    private Preference find(String key) {
        Fragment screen = settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        Preference preference = ((PreferenceFragmentCompat) screen).findPreference(key);
        assertNotNull(key, preference);
        return preference;
    }

    private void open(String key) {
        find(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the Up arrow in the screen's bar. */
    private void up() {
        AndroidHost.inActionBar(settings, ImageButton.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutShowsTheWelcomeTextAndVersion() {
        open("customPref");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The dialog's custom content sits in the appcompat custom container, and its first child
        // holds the text.
        ViewGroup custom = about.findViewById(androidx.appcompat.R.id.custom);
        String text = ((TextView) custom.getChildAt(0)).getText().toString();
        assertTrue(text, text.startsWith("Welcome to WootWatcher!"));
        assertTrue(text, text.endsWith("Version 4.54"));
    }

    @Test
    public void nestedScreensOpenWithTheirTitlesAndBackReturns() {
        open("notificationsScreen");
        assertEquals("Notifications", settings.getTitle().toString());
        find("dailyWootEnabledPref");

        open("perSiteScreen");
        assertEquals("Sites", settings.getTitle().toString());
        find("prefCheckWootIndex10");

        // Up leaves Sites for Notifications, where WootOffPrefScreen is found; Back then returns
        // to the root, titled set_preferences.
        up();
        find("WootOffPrefScreen");
        settings.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.set_preferences), settings.getTitle().toString());
        find("customPref");

        // At the root, Up falls through to the declared parent, the main screen.
        assertEquals(CustomTabsActivity.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void notificationScreensOpenTheChannelSettings() {
        open("notificationsScreen");
        // This entry starts the system's channel settings for the daily channel, named by the
        // channel id extra.
        open("Daily Woot Notification Prefs");
        Intent channel = AndroidHost.nextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("WOOT_NOTIFICATION_DAILY", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        open("WootOffPrefScreen");
        assertEquals("WOOT_NOTIFICATION_WOOTOFF", AndroidHost.nextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void screensReachPageOrderDebugAndPrivacyPolicy() {
        open("userInterfaceScreen");
        open("pageOrderScreen");
        assertEquals(PageOrderActivity.class.getName(), AndroidHost.nextStartedActivity().getComponent().getClassName());
        // Back returns from the user interface screen to the root, where experimentalScreen is
        // found.
        settings.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        open("experimentalScreen");
        find("wootApiUrlPref");
        open("debugScreen");
        assertEquals(DebugActivity.class.getName(), AndroidHost.nextStartedActivity().getComponent().getClassName());
        settings.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        open("privacyPolicyPref");
        assertEquals(PrivacyPolicy.class.getName(), AndroidHost.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachChangedSettingIsLogged() {
        open("userInterfaceScreen");
        // Clicking the switch sets the value true, and the change listener logs a line for its
        // key.
        open("mutePref");
        assertTrue(AndroidHost.prefs().getBoolean("mutePref", false));
        assertTrue(ShadowLog.getLogsForTag(PrefChangeAnalyticsListener.TAG).stream()
                .anyMatch(log -> log.msg.equals("PrefChange for mutePref")));
    }
}
