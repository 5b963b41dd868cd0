/*
 * Posts grouped notifications for the items whose ids are passed to addNotification. Each call
 * adds the id to a comma-separated list kept in the app preferences and reads every listed id's
 * row from WootProvider into a WootResult list. It then posts a group summary through
 * showSummaryNotification and a per-item child through showStackedNotification. Both use builders
 * kept on the singleton, so settings carry over between calls. DismissHandler is the summary's
 * delete intent and clears the list, so the next call starts over with one id.
 * createNotificationChannel is a separate static step that builds a channel's lights and sound
 * from the same preferences.
 */
package com.prirobex.android.wootchecker;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talnora.woot.DotWoot;
import com.talnora.woot.WootResult;
import com.talnora.woot.WootResultList;
import com.talnora.woot.WootUtil;
import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class Notifizer {

    /**
     * Started by the delete intent attached to the summary notification, so it runs when the user
     * dismisses that summary.
     */
    public static class DismissHandler extends IntentService {

        public DismissHandler() {
            // TAG also names the service's worker thread.
            super(TAG);
        }

        @Override
        protected void onHandleIntent(final Intent intent) {
            cleanUpNotifications(getBaseContext());
        }

        public static void cleanUpNotifications(final Context context) {
            // Uses the same preferences file that addNotification writes the id list into.
            final SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
            // With the key gone, the next addNotification takes its null branch and stores only
            // its own id.
            editor.remove(NOTIFIED_WOOTS_LIST_KEY);

            editor.apply();
            Log.d(TAG, "Notifications Dismissed");
        }
    }

    private final static String TAG = "Notifizer";
    public static final String NOTIFICATION_DAILY_CHANNEL_ID = "WOOT_NOTIFICATION_DAILY";
    public static final String NOTIFICATION_WOOTOFF_CHANNEL_ID = "WOOT_NOTIFICATION_WOOTOFF";
    private static final CharSequence NOTIFICATION_DAILY_CHANNEL_NAME = "WootWatcher Daily Sales";
    private static final CharSequence NOTIFICATION_WOOTOFF_CHANNEL_NAME = "WootWatcher Woot-Off Sales";
    /**
     * Ids are stored joined by this separator, for example "3,5".
     */
    private static final String SEPARATOR = ",";
    private static final String NOTIFIED_WOOTS_LIST_KEY = "notified_woots_list_key";

    /**
     * The projection order must match the WootField ids, because the cursor is read by column
     * index.
     */
    private static final String[] COLUMNS = {
        "AMOUNT",
        "BUY_URL",
        "IMAGE_URL",
        "ITEM_NAME",
        "SOLD_OUT",
        "WOOT_OFF",
        "PRODUCT"};

    /**
     * One shared instance keeps the two builders alive across calls, which is what lets their
     * settings persist.
     */
    private static Notifizer instance;

    public static Notifizer getInstance() {
        if (instance == null) {
            instance = new Notifizer();
        }
        return instance;
    }

    /**
     * Builders are reused across calls: each call sets its own channel id, and other fields set
     * earlier persist unless overwritten.
     */
    private NotificationCompat.Builder summaryBuild;
    private NotificationCompat.Builder notifBuild;

    /**
     * Each id is the column's index in COLUMNS and is passed straight to cursor getters.
     */
    private enum WootField {

        Amount(0),
        BuyUrl(1),
        ImageUrl(2),
        ItemName(3),
        SoldOut(4),
        WootOff(5),
        Product(6);

        public final int id;

        WootField(final int id) {
            this.id = id;
        }
    }

    private Notifizer() {

    }

    /**
     * Synchronized because each call changes the shared builders and performs a read-modify-write
     * on the stored id list.
     */
    public synchronized void addNotification(final Context ctx, final int wootId, final boolean wootOff) {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        String notifChannelID = NOTIFICATION_DAILY_CHANNEL_ID;

        if (wootOff) {
            notifChannelID = NOTIFICATION_WOOTOFF_CHANNEL_ID;
        }
        // Builders are created once, with the channel of the first call; setOnlyAlertOnce keeps an
        // update to a notification already showing from alerting again.
        if (summaryBuild == null) {
            summaryBuild = new NotificationCompat.Builder(ctx, notifChannelID);
            summaryBuild.setGroup("WootGroupKey");
            summaryBuild.setOnlyAlertOnce(true);
        }
        if (notifBuild == null) {
            notifBuild = new NotificationCompat.Builder(ctx, notifChannelID);
            notifBuild.setGroup("WootGroupKey");
            notifBuild.setOnlyAlertOnce(true);
        }
        // Set on every call because the builders are reused; otherwise a daily sale would stay on
        // the channel left by an earlier woot-off call.
        summaryBuild.setChannelId(notifChannelID);
        notifBuild.setChannelId(notifChannelID);

        final SharedPreferences sPref = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        //Why is this here?
        final String prefCheckWoot = "prefCheckWootIndex".concat(String.valueOf(wootId));
        final WootPageOrderManager pom = new WootPageOrderManager(ctx);

        // Continues only when the preference "prefCheckWootIndex" plus the id is not false (a
        // missing key counts as true) and pom.idToPos(wootId) is at least 0; otherwise nothing is
        // stored or posted.
        if (sPref.getBoolean(prefCheckWoot, true) && pom.idToPos(wootId) > -1) {
            String notifiedWoots = sPref.getString(NOTIFIED_WOOTS_LIST_KEY, null);

            final ArrayList<Integer> allNotifiedWoots = new ArrayList<>();

            // No stored list yet, for example right after a dismissal, so the list starts with
            // this id alone.
            if (notifiedWoots == null) {
                allNotifiedWoots.add(wootId);
                notifiedWoots = String.valueOf(wootId);

            } else {
                Log.v(TAG, "notifiedWoots: " + notifiedWoots);
                final String[] storedIds = notifiedWoots.split(SEPARATOR);

                for (final String storedId : storedIds) {
                    // A non-numeric entry makes parseInt throw NumberFormatException, which leaves
                    // this method uncaught.
                    final int notifiedId = Integer.parseInt(storedId);
                    // Leaving out the current id here and appending it after the loop moves a
                    // repeated id to the end instead of listing it twice.
                    if (notifiedId != wootId) {
                        allNotifiedWoots.add(notifiedId);
                    }
                }
                allNotifiedWoots.add(wootId);

                // The list above holds each id once with wootId last, and is stored as it stands;
                // "3,5" plus 3 stores and lists 5, 3.
                notifiedWoots = TextUtils.join(SEPARATOR, allNotifiedWoots);
            }

            // The updated list is saved before the rows are read, so it is kept even if the
            // queries below find nothing.
            sPref.edit().putString(NOTIFIED_WOOTS_LIST_KEY, notifiedWoots).apply();

            final ContentResolver cr = ctx.getContentResolver();

            final WootResultList wrl = new WootResultList();
            WootResult currentWoot = null;

            // Runs one provider query per listed id, on CONTENT_URI with the id appended as a path
            // segment.
            for (final Integer type : allNotifiedWoots) {
                Cursor cur = cr.query(
                    Uri.withAppendedPath(WootProvider.CONTENT_URI, String.valueOf(type)),
                    COLUMNS,
                    null, null, null);

                // An id missing from dotWoots gives null, so its row is skipped and only a
                // Crashlytics log line records the failure.
                final DotWoot dw = WootUtil.dotWoots.get(type);
                if (cur != null && cur.moveToFirst() && dw != null) {
                    final WootResult wr = new WootResult();
                    wr.setAmount(cur.getString(WootField.Amount.id));

                    // The BUY_URL column fills both the item URL and the buy URL.
                    wr.setItemUrl(cur.getString(WootField.BuyUrl.id));
                    wr.setBuyUrl(wr.getItemUrl());
                    wr.setItemName(cur.getString(WootField.ItemName.id));
                    // Only a stored 1 counts as a woot-off; any other value is treated as a daily
                    // sale.
                    wr.setWootOff(cur.getInt(WootField.WootOff.id) == 1);
                    wr.setType(type);

                    Log.v(TAG, "Created WootResult type " + type);

                    wrl.add(wr);

                    // currentWoot is the result for the id that triggered this call; if its row
                    // was skipped it stays null, the stacked call then fails inside its try, and
                    // the exception is only recorded.
                    if (type.intValue() == wootId) {
                        currentWoot = wr;
                    }

                } else {
                    // we don't have a woot? something went wrong?
                    crashlytics.log("Notification ID Failure");
                }
                // Closed on both branches, so a cursor whose row was skipped is closed too.
                if (cur != null) {
                    cur.close();
                }
            }
            // The summary is posted before the child.
            showSummaryNotification(ctx, wrl);
            showStackedNotification(ctx, sPref, currentWoot);
        }
    }

    /**
     * Static and independent of the builders; on versions before API 26 it does nothing, and the
     * builders' own light and sound settings apply instead.
     */
    public static void createNotificationChannel(final NotificationManagerCompat notificationManager,
                                                 final Context ctx,
                                                 final boolean wootOff) {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        CharSequence channelName = NOTIFICATION_WOOTOFF_CHANNEL_NAME;
        String channelId = NOTIFICATION_WOOTOFF_CHANNEL_ID;

        final SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        if (!wootOff) {
            channelName = NOTIFICATION_DAILY_CHANNEL_NAME;
            channelId = NOTIFICATION_DAILY_CHANNEL_ID;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                android.app.NotificationManager.IMPORTANCE_DEFAULT);

            String lightColor = null;

            if (wootOff) {
                // Both light preferences default to "YELLOW".
                lightColor = sp.getString("wootOffLightColorPref", "YELLOW");
            } else {
                lightColor = sp.getString("dailyLightColorPref", "YELLOW");
            }

            // "NONE" turns lights off; any other value is looked up by reflection as a field name
            // in android.graphics.Color, so "RED" yields Color.RED, while an unknown name throws
            // NoSuchFieldException, is recorded, and YELLOW is kept.
            if ("NONE".equals(lightColor)) {
                channel.enableLights(false);
            } else {

                int lightColorValue = Color.YELLOW;

                try {
                    // For a static field the object argument to getInt is ignored.
                    lightColorValue = Color.class.getDeclaredField(lightColor).getInt(Color.class);
                } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException ex) {
                    ex.printStackTrace();
                    crashlytics.recordException(ex);
                }

                channel.enableLights(true);
                channel.setLightColor(lightColorValue);
            }

            final boolean muteNotifRings = sp.getBoolean("mutePref", false);

            final Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Uri ringtoneUri;
            String ringtonePrefName;

            if (muteNotifRings) {
                ringtonePrefName = "";
            } else {
                if (wootOff) {
                    ringtonePrefName = sp.getString("wootOffRingtonePref", "");
                } else {
                    ringtonePrefName = sp.getString("dailyRingtonePref", "");
                }
            }

            // A non-empty preference is parsed as a ringtone URI; an empty one falls back to the
            // system default notification sound.
            if (!ringtonePrefName.equals("")) {
                ringtoneUri = Uri.parse(ringtonePrefName);
            } else {
                ringtoneUri = defaultRingtone;
            }

            // IMPORTANCE_DEFAULT, as given to the constructor, is the lowest importance that plays
            // the sound set below.
            channel.setImportance(android.app.NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(
                ringtoneUri,
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());

            // Creating a channel whose id already exists updates only its name and description, so
            // sound and lights stay as they were first set.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Walks the results and re-posts the summary for each enabled entry, overwriting the same
     * builder and notification id each pass; the last enabled entry's light, sound and vibration
     * settings win, while the headline follows the precedence rule below.
     */
    private void showSummaryNotification(final Context ctx, final WootResultList wrl) {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);

        boolean isWootOffNotif = false;

        // If any result is a woot-off, the woot-off ringtone and vibration preferences apply to
        // the whole summary.
        for (final WootResult wr : wrl) {
            if (wr.isWootOff()) {
                isWootOffNotif = true;
                break;
            }
        }

        WootResult notifWootResult = null;

        String stackedNotif = null;

        final SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        PendingIntent contentPI = null;

        try {
            for (final WootResult wr : wrl) {
                Log.v(TAG, "Processing WootResult type: " + wr.getItemUrl());
                final int type = WootUtil.resolve(wr.getType()).type;

                //Why is this here?
                final String prefCheckWoot = "prefCheckWootIndex".concat(String.valueOf(type));
                final WootPageOrderManager pom = new WootPageOrderManager(ctx);

                if (sp.getBoolean(prefCheckWoot, true) && pom.idToPos(type) > -1) {
                    // Daily entries require dailyWootEnabledPref and woot-off entries require
                    // wootOffEnabledPref, and both default to true.
                    if ((!wr.isWootOff() && sp.getBoolean("dailyWootEnabledPref", true)) ||
                        (wr.isWootOff() && sp.getBoolean("wootOffEnabledPref", true))) {
                        if (wr.isWootOff()) {
                            isWootOffNotif = true;
                        }

                        final Intent cti = new Intent(ctx, CustomTabsActivity.class);
                        cti.putExtra("WOOTINDEX", type);
                        cti.setData(Uri.parse("ww://".concat(String.valueOf(type))));

                        final PendingIntent itemPI = PendingIntent.getActivity(ctx, 0, cti, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                        // the main woot takes precedence as the summary's headline
                        if (notifWootResult == null || wr.getType().equals(WootResult.TYPE_MAIN) || !notifWootResult.getType().equals(WootResult.TYPE_MAIN)) {
                            contentPI = itemPI;
                            notifWootResult = wr;
                        }

                        if (stackedNotif == null) {
                            stackedNotif = wr.getItemName();
                        } else {
                            // Enabled item names are joined with newlines to form the expanded
                            // text.
                            stackedNotif += "\n" + wr.getItemName();
                        }

                        String lightColor = null;

                        if (wr.isWootOff()) {
                            lightColor = sp.getString("wootOffLightColorPref", "YELLOW");
                        } else {
                            lightColor = sp.getString("dailyLightColorPref", "YELLOW");
                        }

                        if (lightColor.equals("NONE")) {
                            summaryBuild.setLights(0, 0, 0);
                        } else {
                            int lightColorValue = Color.YELLOW;
                            try {
                                lightColorValue = Color.class.getDeclaredField(lightColor).getInt(Color.class);
                            } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException ex) {
                                ex.printStackTrace();
                                crashlytics.recordException(ex);
                            }

                            // Flashes 500 ms on and 500 ms off.
                            summaryBuild.setLights(lightColorValue, 500, 500);
                        }

                        final boolean muteNotifRings = sp.getBoolean("mutePref", false);
                        String ringtonePrefName;

                        if (muteNotifRings) {
                            ringtonePrefName = "";
                        } else {
                            if (isWootOffNotif) {
                                ringtonePrefName = sp.getString("wootOffRingtonePref", "");
                            } else {
                                ringtonePrefName = sp.getString("dailyRingtonePref", "");
                            }
                        }

                        Log.d(TAG, "RingtonePref: ".concat(ringtonePrefName));

                        summaryBuild.setSound(Uri.parse(ringtonePrefName));

                        boolean vibratePref;

                        if (isWootOffNotif) {
                            vibratePref = sp.getBoolean("wootOffVibratePref", true);
                        } else {
                            vibratePref = sp.getBoolean("dailyWootVibratePref", true);
                        }

                        // Vibration needs both the vibrate preference and mute off; setDefaults(0)
                        // and setVibrate(null) clear what an earlier call set on this reused
                        // builder.
                        if (vibratePref && !muteNotifRings) {
                            summaryBuild.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                        } else {
                            summaryBuild.setDefaults(0);
                            summaryBuild.setVibrate(null);
                        }

                        Log.d(TAG, "Showing Summary Notification");
                        summaryBuild.setSmallIcon(R.drawable.ww_notif_icon_48);
                        // The count comes from all listed results, not only the enabled ones; with
                        // three results the summary shows number 3 and "3 Woots".
                        if (wrl.size() == 1) {
                            summaryBuild.setContentTitle(notifWootResult.getItemName())
                                .setContentText(notifWootResult.getAmount() + " @ " + WootUtil.resolve(notifWootResult.getType()).name);
                        } else {
                            summaryBuild.setContentTitle(notifWootResult.getItemName())
                                .setContentText(stackedNotif)
                                .setNumber(wrl.size())
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(stackedNotif))
                                .setContentInfo(wrl.size() + " Woots");
                        }

                        final Intent deleteIntent = new Intent(ctx, DismissHandler.class);
                        final PendingIntent deletePI = PendingIntent.getService(
                            ctx, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE);

                        // The fixed id R.string.new_woot_item makes each post replace the previous
                        // summary instead of adding another.
                        notificationManager.notify(
                            R.string.new_woot_item,
                            summaryBuild
                                .setContentIntent(contentPI)
                                .setGroupSummary(true)
                                .setDeleteIntent(deletePI)
                                .build());
                    } else {
                        Log.d(TAG, "Not sending Notification because it's disabled.");
                    }
                } else {
                    Log.d(TAG, "Not sending Notification because this dot-woot is turned off.");
                }
            }
        } catch (final Exception ex) {
            Log.e(TAG, "Summary Notification Failure", ex);
            crashlytics.recordException(ex);
        }
    }

    /**
     * Posts the child for a single result under notification id type, so a repeated id replaces
     * its own child rather than stacking a duplicate.
     */
    private void showStackedNotification(final Context ctx, final SharedPreferences sp, final WootResult wr) {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        try {
            final int type = WootUtil.resolve(wr.getType()).type;

            //Why is this here?
            final String prefCheckWoot = "prefCheckWootIndex".concat(String.valueOf(type));
            final WootPageOrderManager pom = new WootPageOrderManager(ctx);

            if (sp.getBoolean(prefCheckWoot, true) && pom.idToPos(type) > -1) {

                if ((!wr.isWootOff() && sp.getBoolean("dailyWootEnabledPref", true)) ||
                    (wr.isWootOff() && sp.getBoolean("wootOffEnabledPref", true))) {
                    Log.d(TAG, "Showing Stacked Notification");
                    notifBuild.setSmallIcon(R.drawable.ww_notif_icon_48);

                    final Intent cti = new Intent(ctx, CustomTabsActivity.class);
                    cti.putExtra("WOOTINDEX", type);
                    cti.setData(Uri.parse("ww://".concat(String.valueOf(type))));

                    final PendingIntent stackPI = PendingIntent.getActivity(
                        ctx, 0, cti, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    String stackElem = wr.getItemName();
                    Log.d(TAG, "Stackable item: " + stackElem);

                    // dotWoots.get(type) is dereferenced directly; a missing entry throws
                    // NullPointerException, which the catch below records.
                    notifBuild.setContentTitle(stackElem)
                        .setContentText(wr.getAmount() + " @ " + WootUtil.dotWoots.get(type).name)
                        .setContentIntent(stackPI);

                    final boolean persistentSetting = sp.getBoolean("persistentNotificationsPref", false);

                    // GROUP_ALERT_ALL lets this child alert on its own; GROUP_ALERT_SUMMARY leaves
                    // alerting to the summary, so the child posts silently.
                    if (persistentSetting) {
                        notifBuild.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL);
                    } else {
                        notifBuild.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                    }

                    notificationManager.notify(type, notifBuild.build());
                } else {
                    Log.d(TAG, "Not sending Notification because it's disabled.");
                }
            } else {
                Log.d(TAG, "Not sending Notification because this dot-woot is turned off.");
            }
        } catch (final Exception ex) {
            crashlytics.recordException(ex);
        }
    }
}
