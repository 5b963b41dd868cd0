/*
 * Hosts the app's settings as a stack of preference fragments inside one activity container.
 * MainPrefFrag is placed first. A preference that names a fragment class, or a notification entry
 * on releases before Android O, is opened through onPreferenceStartFragment, which swaps the
 * container, pushes a back-stack entry named by the preference title and sets that title. A
 * back-stack listener and the saved instance state keep the activity title matched to the screen
 * shown. Between onStart and onStop a PrefChangeAnalyticsListener is registered on the same
 * preferences file that WootDBHelper edits.
 */
package com.prirobex.android.wootchecker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Receives the fragment-start requests of the hosted PreferenceFragmentCompat screens through the
 * callback interface it implements.
 */
public class Preferences extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Bundle key under which the current title survives activity recreation.
     */
    private static final String TITLE_TAG = "settingsActivityTitle";
    private static final String TAG = "WOOTPREFS";

    /**
     * Created once per activity instance in onCreate, so onStart and onStop register and
     * unregister the same object. The field also keeps it strongly reachable, since
     * SharedPreferences does not hold its listeners strongly.
     */
    PrefChangeAnalyticsListener listener;

    /**
     * Up first closes a nested settings screen. Only with an empty back stack does it fall through
     * to the default up handling.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().popBackStackImmediate())
            return true;
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, because the shown fragments never set the title themselves and
        // the back-stack listener fires only on later changes.
        outState.putCharSequence(TITLE_TAG, getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_root);
        listener = new PrefChangeAnalyticsListener();
        final FragmentManager fm = getSupportFragmentManager();

        // On recreation the fragment manager restores the existing fragments itself, so adding
        // MainPrefFrag again would put a second copy in the container.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(R.id.settings_container, new MainPrefFrag())
                    .commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
        }
        // Registered on every creation, recreation included, because the listener belongs to this
        // activity instance.
        fm.addOnBackStackChangedListener(
                () -> {
                    // Nested screens overwrote the title: back at the root the root title is put
                    // back, else the title of the screen now on top, under which it was stacked.
                    if (fm.getBackStackEntryCount() == 0) {
                        setTitle(R.string.set_preferences);
                    } else {
                        setTitle(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        // The name must match the one in onStart, or the unregister call misses the registered
        // listener.
        SharedPreferences prefs = getSharedPreferences(getBaseContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        // Registering here and unregistering in onStop means changes are reported only while the
        // activity is started.
        SharedPreferences prefs = getSharedPreferences(getBaseContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // The caller is never read, so NotificationsPrefFrag can pass null. The preference's
        // extras become the new fragment's arguments.
        Bundle args = pref.getExtras();
        FragmentManager fm = getSupportFragmentManager();
        // pref.getFragment() must name a Fragment class reachable through this class loader. The
        // factory creates it by name, so a wrong name fails here at run time.
        Fragment fragment = fm.getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        // Added to the back stack under its title, so up and back return to the previous screen.
        fm.beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(String.valueOf(pref.getTitle()))
                .commit();
        // The title is also the back-stack entry name, which the listener in onCreate reads back.
        // For example, if a screen titled Notifications is stacked under the root, popping a
        // deeper screen restores the title Notifications.
        setTitle(pref.getTitle());
        // Returning true tells the preference library the navigation has been handled.
        return true;
    }

    /**
     * Each static fragment of this kind only inflates one preference XML. As static nested classes
     * with no-argument constructors, they can be instantiated by name in
     * onPreferenceStartFragment.
     */
    public static class PerSiteNotificationPref extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_per_site_notification);
        }
    }

    public static class ExperimentalPrefFrag extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_experimental);
        }
    }

    public static class LegacyNotificationWootOffPrefFrag extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_legacy_notifications_wootoff);
        }
    }

    public static class LegacyNotificationDailyPrefFrag extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_legacy_notifications_daily);
        }
    }

    public static class NotificationsPrefFrag extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_notifications);
        }

        /**
         * Two keys are intercepted. Every other click goes to the base class, which starts a named
         * fragment through the activity callback.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            boolean retVal = true;
            switch (preference.getKey()) {
                case "Daily Woot Notification Prefs":
                    // From Android O notifications are set per channel, so the system's channel
                    // settings screen for the daily channel replaces the in-app screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, preference.getContext().getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, Notifizer.NOTIFICATION_DAILY_CHANNEL_ID);
                        startActivity(intent);
                    } else {
                        // Earlier releases get the legacy in-app screen: the target fragment is
                        // set on the preference at click time and the activity is asked directly
                        // to show it. The null check covers a fragment no longer attached.
                        preference.setFragment(LegacyNotificationDailyPrefFrag.class.getName());
                        Preferences activity = (Preferences) getActivity();
                        if (activity != null)
                            activity.onPreferenceStartFragment(null, preference);
                    }
                    break;
                case "WootOffPrefScreen":
                    // The woot-off entry uses the same split, with its own channel id and legacy
                    // fragment.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, preference.getContext().getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, Notifizer.NOTIFICATION_WOOTOFF_CHANNEL_ID);
                        startActivity(intent);
                    } else {
                        preference.setFragment(LegacyNotificationWootOffPrefFrag.class.getName());
                        Preferences activity = (Preferences) getActivity();
                        if (activity != null)
                            activity.onPreferenceStartFragment(null, preference);
                    }
                    break;
                default:
                    retVal = super.onPreferenceTreeClick(preference);
            }
            // Both intercepted keys return true whichever branch ran, so the base class never also
            // handles them.
            return retVal;
        }
    }

    public static class UIPrefFrag extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_user_interface);
        }
    }

    public static class MainPrefFrag extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
            // Inflation must come first. A null result leaves the screen without this click
            // handler.
            Preference button = findPreference("customPref");

            if (button != null) {
                button.setOnPreferenceClickListener(preference -> {
                    Context context = getContext();
                    // Without a context, as for a detached fragment, the click is reported as
                    // unhandled by returning false.
                    if (context != null) {
                        String text = getText(R.string.welcome_message).toString();
                        // The dialog text is the welcome message followed by the installed version
                        // name from the package info.
                        text = text.concat("\n\nVersion ").concat(WootDBHelper.getStringVersion(context));
                        TextView messageView = new TextView(getContext());
                        messageView.setText(fromHtml(text));
                        // Makes links in the HTML message respond to taps. setPadding takes raw
                        // pixels, so the margin does not scale with screen density.
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());
                        messageView.setClickable(true);
                        messageView.setPadding(50, 50, 50, 50);

                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setView(messageView)
                                .create();
                        dialog.show();
                        return true;
                    } else
                        return false;
                });
            }
        }

        /**
         * fromHtml(String, int) exists only from Android N. Older releases use the one-argument
         * form, whose deprecation warning the annotation silences.
         */
        @SuppressWarnings("deprecation")
        private static Spanned fromHtml(String html) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(html);
        }
    }
}
