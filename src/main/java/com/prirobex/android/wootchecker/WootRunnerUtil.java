/*
 * Runs the periodic deal check and decides when the next one happens. doWootCheck is the entry
 * point. It reloads cached results from the content provider if needed, takes a wake lock and arms
 * a contingency job. It then runs DailyWootCheckerV3 on a background thread, whose callbacks write
 * each result back through WootProvider and report to the caller's Handler. Each path through the
 * check ends by calling setAlarm, which schedules the next JobScheduler job, and releaseLock;
 * failures of the request also go through reportConnectionError's growing retry delays. All state
 * lives in one lazily created singleton: the result list, check and change times, retry count and
 * wake lock.
 */
package com.prirobex.android.wootchecker;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.talnora.woot.DotWoot;
import com.talnora.woot.ResultHandler;
import com.talnora.woot.WootChecker;
import com.talnora.woot.WootResult;
import com.talnora.woot.WootResultList;
import com.talnora.woot.WootUtil;
import com.talnora.woot.apiv3.DailyWootCheckerV3;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Static facade over a private singleton; the constructor and getInstance are private, so every
 * static method reaches the shared fields through getInstance().
 */
public class WootRunnerUtil {

    private final static String TAG = "WOOTRUNNERUTIL";

    /**
     * Number of delayed re-checks reportConnectionError schedules before it sends GIVING_UP; the
     * delays are 60, 120, 180, 240 and 300 seconds, 900 seconds in total.
     */
    private final static int MAX_RETRIES = 5;
    /**
     * A doWootCheck arriving less than 25 seconds after the previous one, measured on the
     * elapsedRealtime clock, only re-reports cached results and makes no request.
     */
    private final static long CHECK_SKIP_THRESHOLD_MS = 25 * 1000;

    // Handler Messages
    public static final class Msg {
        /**
         * What codes for messages sent to the Handler passed into doWootCheck; for REPORT_MSG,
         * arg1 carries the list index of the reported result.
         */
        public static final int REPORT_MSG = 1;
        public static final int CHECK_WOOT = 2;
        public static final int SET_ALARM = 5;
        public static final int PUSHER_CONNECTION_LOST = 4;
        public static final int ERROR_MSG = 6;
        public static final int STOP_ME = 7;
        public static final int DEBUG_FORCE_NOTIFICATION_MSG = 8;
        public static final int GIVING_UP = 9;
    }

    /**
     * Time of the last started or finished check on the elapsedRealtime clock; 0 means no check
     * has run in this process, which disables the 25-second skip.
     */
    private long mLastWootCheckTime = 0;
    /**
     * Wall-clock time of the last detected offer change; 0 means not yet known, in which case
     * setAlarm reads it from the LAST_CHANGE column (getWootResultListFromDB fills it whenever a
     * newer value appears).
     */
    private long mLastWootChangeTime = 0;

    /**
     * Partial wake lock taken at the start of a check; set back to null by releaseLock.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Consecutive failed checks; reset to 0 by a successful check, by any stored result, and after
     * giving up.
     */
    private int mRetryCount = 0;
    private static WootRunnerUtil myInstance = null;
    /**
     * Worker threads started by doWootCheck; threadDisruptor interrupts the live ones and removes
     * finished ones, so entries only leave the vector on a later call.
     */
    private static final Vector<Thread> checkThreads = new Vector<Thread>();
    /**
     * Cached results, indexed by the same position used as the provider row _ID and as REPORT_MSG
     * arg1; null until first loaded.
     */
    private WootResultList mWootResultList;


    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    private static WootRunnerUtil getInstance()
    {
        if(myInstance == null)
        {
            myInstance = new WootRunnerUtil();
        }
        return myInstance;
    }

    private WootRunnerUtil()
    {
    }

    /**
     * Returns the elapsedRealtime-based time of the last check, or 0 if none has run.
     */
    public static long getLastWootCheck()
    {
        return getInstance().mLastWootCheckTime;
    }

    /**
     * Returns the wall-clock time of the last detected change, or 0 if it is unknown.
     */
    public static long getLastWootChange()
    {
        return getInstance().mLastWootChangeTime;
    }

    /**
     * Interrupts every check thread still alive, so a new check does not run alongside an older
     * one; threads already finished are removed instead. An interrupted thread stays in the vector
     * until a later call finds it dead. Interrupting only sets the thread's flag, so whether an
     * in-flight request stops depends on the checker code.
     */
    public static synchronized void threadDisruptor()
    {
        int disrupted = 0;
        try
        {
            Log.d(TAG, "About to interrupt any other pending check threads.");
            Iterator<Thread> iterator = checkThreads.iterator();
            while (iterator.hasNext()) {
                Thread t = iterator.next();
                try {
                    if (t.isAlive()) {
                        Log.d(TAG, "Interrupting a thread");
                        t.interrupt();
                        disrupted++;
                        Log.d(TAG, "Interrupted a thread");
                    } else {
                        // Removing through the iterator keeps the ongoing iteration valid.
                        iterator.remove();
                        Log.d(TAG, "Removed a thread");
                    }
                } catch (NoSuchElementException ignored) {
                }
            }
            Log.d(TAG, "Threads Interrupted:" + disrupted);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Couldn't interrupt existing threads.", e);
        }
    }

    /**
     * Starts one check cycle. The success step is posted back through new Handler(), which binds
     * to the calling thread's Looper. mHandler receives a REPORT_MSG for each reported result, and
     * ERROR_MSG plus retry CHECK_WOOT or GIVING_UP on failure.
     */
    public static synchronized void doWootCheck(final Context context, final Handler mHandler)
    {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        WootRunnerUtil me = getInstance();
        // Drops any pending retry so it cannot fire on top of this check.
        mHandler.removeMessages(Msg.CHECK_WOOT);

        // The return value is ignored because the loader also stores the list in the singleton.
        if(me.mWootResultList == null)
        {
            getWootResultListFromDB(context);
        }

        // Opens the app's default preference file by its standard name.
        String dName = context.getPackageName() + "_preferences";
        SharedPreferences settings = context.getSharedPreferences(dName, Context.MODE_PRIVATE);

        try
        {
            // don't check too close together
            if (me.mLastWootCheckTime != 0 && SystemClock.elapsedRealtime() - me.mLastWootCheckTime < CHECK_SKIP_THRESHOLD_MS)
            {
                Log.w(TAG, "Last check was too recent. Skipping.");
                // Re-sends REPORT_MSG for every index so listeners still refresh from the cache;
                // with 3 entries, arg1 is 0, 1 and 2.
                for (int i = 0; i < WootUtil.dotWoots.size(); i++) {
                    Message msg = new Message();
                    msg.what = Msg.REPORT_MSG;
                    msg.arg1 = i;
                    mHandler.sendMessage(msg);
                }
                return;
            }

            // Stamped before the network work, so a second call within 25 seconds skips even while
            // this check is still running.
            me.mLastWootCheckTime = SystemClock.elapsedRealtime();
            // Woot-off state comes from the cached list; a null list counts as a regular day.
            boolean wootOff = me.mWootResultList != null && me.mWootResultList.isWootOff();

            // Holds a wake lock and arms the contingency job only when the kind of check now due
            // is enabled: dailyWootEnabledPref on normal days, wootOffEnabledPref during a
            // woot-off, both defaulting to true.
            if (wootOff == false && settings.getBoolean("dailyWootEnabledPref", true) ||
                    wootOff == true && settings.getBoolean("wootOffEnabledPref", true))
            {
                WootRunnerUtil.getLock(context);
                // Job 3 reruns the check after a minute unless updateWootValues cancels it when a
                // result arrives.
                setContingencyAlarm(context);
            }

            if(AppUtil.networkIsGood(context.getApplicationContext())) {
                // Created on the calling thread, so the success block below runs there rather than
                // on the worker.
                final Handler handler = new Handler();
                // Earlier workers are interrupted before the new one is added to the list.
                threadDisruptor();
                Thread thread = new Thread(() ->
                {
                    try {
                        // Called by the checker for each result; a result whose type WootUtil
                        // cannot resolve is dropped with no message.
                        ResultHandler updateHandler = new ResultHandler() {
                            @Override
                            public void run(WootResult result) {
                                DotWoot dotWoot = WootUtil.resolve(result.getType());
                                WootRunnerUtil me = WootRunnerUtil.getInstance();

                                if (dotWoot != null) {
                                    // Only populated offers are cached and persisted; other
                                    // resolved results still produce a REPORT_MSG.
                                    if (result.isOfferPopulated()) {
                                        me.mWootResultList.set(dotWoot.type, result);

                                        // Column names must match those getWootResultListFromDB
                                        // reads back; LAST_CHANGE is added later in
                                        // updateWootValues, and only when the buy URL differs.
                                        ContentValues values = new ContentValues();
                                        values.put("ITEM_NAME", result.getItemName());
                                        values.put("DESCRIPTION", result.getDescription());
                                        values.put("AMOUNT", result.getAmount());
                                        values.put("WOOT_OFF", result.isWootOff() ? 1 : 0);
                                        values.put("SOLD_OUT", result.isSoldOut() ? 1 : 0);
                                        values.put("SOLD_OUT_PERCENT", result.getSoldOutPercentage());
                                        values.put("IMAGE_URL", result.getImageUrl());
                                        values.put("BUY_URL", result.getBuyUrl());
                                        values.put("COMMENTS_URL", result.getCommentsUrl());
                                        values.put("ITEM_URL", result.getItemUrl());
                                        values.put("ITEM_CONDITION", result.getItemCondition());
                                        values.put("TEASER", result.getTeaser());
                                        values.put("PRODUCT", result.getProduct());
                                        values.put("SHIPPING", result.getShipping());
                                        values.put("SUBTITLE", result.getSubtitle());
                                        values.put("ALTIMAGEURLS", result.getAltImageUrls());

                                        updateWootValues(context, dotWoot.type, values);
                                        Log.d(TAG, "Got full result: " + result.getType());
                                    } else {
                                        Log.d(TAG, "Got non-offer result: " + result.getType());
                                    }

                                    Message msg = new Message();
                                    msg.what = Msg.REPORT_MSG;
                                    // arg1 is the resolved type, the same index used for the list
                                    // entry and the provider row.
                                    msg.arg1 = dotWoot.type;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        };

                        // Placeholder for new-item callbacks; it only logs.
                        ResultHandler newItemHandler = new ResultHandler() {
                            @Override
                            public void run(WootResult result) {
                                Log.d(TAG, "Null NewItem Handler");
                            }
                        };

                        // Logs each endpoint request to Firebase Analytics as woot_endpoint_hit,
                        // with method, item_category when present, and cache_header.
                        WootChecker.AnalyticsCallback analyticsCallback = new WootChecker.AnalyticsCallback() {
                            @Override
                            public void reportCheckAttempt(String checkMethod, String itemCategory, String cacheStatus) {
                                Bundle params = new Bundle();
                                params.putString("method", checkMethod);
                                if (itemCategory != null) {
                                    params.putString("item_category", itemCategory);
                                }
                                params.putString("cache_header", cacheStatus);
                                FirebaseAnalytics.getInstance(context).logEvent("woot_endpoint_hit", params);
                            }
                        };

                        boolean always_recheck_items_for_new_content = true;
                        // The checker is given the cached list, the same object the update
                        // callback writes into.
                        DailyWootCheckerV3 wootV3 = new DailyWootCheckerV3(updateHandler, newItemHandler, me.mWootResultList);
                        // The wootApiUrlPref preference overrides the endpoint, falling back to
                        // the checker's own default URL.
                        wootV3.setCheckUrl(settings.getString("wootApiUrlPref", wootV3.getCheckUrl()));
                        try {
                            wootV3.check(analyticsCallback, always_recheck_items_for_new_content);
                            // Success path, run on the caller's Looper thread. It re-stamps the
                            // check time so the 25-second window counts from the end, clears
                            // retries and schedules the next job. It then drops the wake lock and
                            // asks WootService to stop.
                            handler.post(() ->
                            {
                                try {
                                    getInstance().mLastWootCheckTime = SystemClock.elapsedRealtime();
                                    getInstance().mRetryCount = 0;
                                    setAlarm(context);
                                    releaseLock();
                                    WootService.doStopper();
                                } catch (Exception e) {
                                    crashlytics.recordException(e);
                                    Log.e(TAG, "ERROR in Thread Post! ", e);
                                }
                            });
                        } catch (Exception e) {
                            // Failure path: it still schedules the next job and releases the lock
                            // before queueing a retry through mHandler; these calls run on the
                            // worker thread.
                            setAlarm(context);
                            releaseLock();
                            reportConnectionError(mHandler);
                            Log.e(TAG, "ERROR in main checker! ", e);
                        }

                    } catch (Exception e) {
                        setAlarm(context);
                        releaseLock();
                        reportConnectionError(mHandler);
                        crashlytics.recordException(e);
                        Log.e(TAG, "ERROR in setting up checker! ", e);
                    }
                });
                // Tracked so a later doWootCheck can interrupt it.
                checkThreads.add(thread);
                thread.start();
            } else {
                // No network, so no request is made; setAlarm then schedules the next try five
                // minutes out.
                releaseLock();
                setAlarm(context);
            }
        }
        catch (Exception e)
        {
            // A failure before the worker starts still releases the lock and schedules the next
            // job.
            releaseLock();
            crashlytics.recordException(e);
            setAlarm(context);
            Log.e(TAG, "ERROR in doWootCheck! ", e);
        }
    }


    /**
     * Schedules job 1 for the next check, timed on America/Chicago midnight. Normally the next
     * check is at 00:01 tomorrow there. In the first 15 minutes after today's 00:01, if no change
     * has been seen since then, it polls every 3 minutes. With no network it retries in 5. Nothing
     * is scheduled when dailyWootEnabledPref is off and no enabled woot-off is running. Exceptions
     * are recorded to Crashlytics and not rethrown.
     */
    public static void setAlarm(Context context)
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        String dName = context.getPackageName() + "_preferences";
        SharedPreferences settings = context.getSharedPreferences(dName, Context.MODE_PRIVATE);
        try {
            WootRunnerUtil me = getInstance();
            TimeZone centralTimeZone = TimeZone.getTimeZone("America/Chicago");
            boolean wootOff = me.mWootResultList.isWootOff();
            long nextTime;

            // Change time unknown: take the largest LAST_CHANGE across provider rows, ignoring the
            // row whose _ID is 5.
            if (me.mLastWootChangeTime == 0) {
                // fetch change time from DB
                String[] projection = new String[]{"_ID",
                        "LAST_CHANGE"};
                String selection = "";
                String[] selectionArgs = new String[]{};
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(WootProvider.CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.isBeforeFirst()) {
                    // A fresh cursor sits before the first row, so moveToNext visits every row in
                    // turn.
                    while (cursor.moveToNext()) {
                        if (cursor.getLong(1) > me.mLastWootChangeTime && cursor.getLong(0) != 5) {
                            me.mLastWootChangeTime = cursor.getLong(1);
                        }
                    }
                }
                if (cursor != null) cursor.close();
            }

            // All three calendars use Chicago time, so the midnight computed below is midnight
            // there whatever the device's zone.
            Calendar nextWoot = new GregorianCalendar(centralTimeZone);
            Calendar checkWoot = new GregorianCalendar(centralTimeZone);
            Calendar nowTime = new GregorianCalendar(centralTimeZone);

            // Start from tomorrow and today at the current time; the time of day is reset below.
            long nextWootLong = nowTime.getTimeInMillis() + (24 * 3600 * 1000);
            long checkWootLong = nowTime.getTimeInMillis();

            nextWoot.setTimeInMillis(nextWootLong);
            checkWoot.setTimeInMillis(checkWootLong);

            // set to 12:00am
            nextWoot.set(Calendar.HOUR_OF_DAY, 0);
            nextWoot.set(Calendar.MINUTE, 0);
            nextWoot.set(Calendar.SECOND, 0);
            checkWoot.set(Calendar.HOUR_OF_DAY, 0);
            checkWoot.set(Calendar.MINUTE, 0);
            checkWoot.set(Calendar.SECOND, 0);

            // add one minute
            nextWoot.add(Calendar.MINUTE, 1);
            // checkWoot is now today's 00:01 and nextWoot tomorrow's 00:01.
            checkWoot.add(Calendar.MINUTE, 1);

            // if we're less than a minute away from the next woot time, just skip to tomorrow
            if (nextWoot.getTimeInMillis() - nowTime.getTimeInMillis() < 60 * 1000) {
                // Both calendars move forward one day together, keeping them exactly one day
                // apart.
                nextWoot.add(Calendar.DAY_OF_YEAR, 1);
                checkWoot.add(Calendar.DAY_OF_YEAR, 1);
            }

            if (settings.getBoolean("dailyWootEnabledPref", true) ||
                    wootOff == true && settings.getBoolean("wootOffEnabledPref", true)) {
                // Both operands are wall-clock milliseconds, so this is how long ago the offer
                // last changed.
                long diffToLastChange = nowTime.getTimeInMillis() - me.mLastWootChangeTime;
                long diffToLastCheck = nowTime.getTimeInMillis() - me.mLastWootCheckTime;
                // Time since today's 00:01; it is negative before 00:01.
                long diffToLastWoot = nowTime.getTimeInMillis() - checkWoot.getTimeInMillis();
                Log.d(TAG, "diffToLastChange:" + diffToLastChange);
                Log.d(TAG, "diffToLastCheck:" + diffToLastCheck);
                Log.d(TAG, "diffToLastWoot:" + diffToLastWoot);

                if(AppUtil.networkIsGood(context.getApplicationContext()) == false) {
                    nextTime = nowTime.getTimeInMillis() + (5 * 60 * 1000);
                } else {
                    // The first test holds when the last change is more than a second older than
                    // today's 00:01, meaning today's offer has not been seen yet. Example: at
                    // 00:05 with the last change at 23:00 the day before, diffToLastWoot is 4
                    // minutes and diffToLastChange 65 minutes, so the next check is at 00:08. At
                    // 00:20, diffToLastWoot is 19 minutes, so the next check is tomorrow's 00:01.
                    if (diffToLastChange > diffToLastWoot + 1000 && diffToLastWoot < 15 * 60 * 1000) {
                        Log.d(TAG, "Long time since change. Check in 180 secs");
                        nextTime = nowTime.getTimeInMillis() + (3 * 60 * 1000);
                    } else {
                        Log.d(TAG, "Check at Next Woot");
                        nextTime = nextWoot.getTimeInMillis();
                    }
                }
                // Formatted only for the log line below.
                String timeStr = DateFormat.format("MM/dd/yy hh:mm:ssaa", nextTime).toString();

                // Turns the absolute time into a delay for job 1.
                scheduleJobAt(context, nextTime);
                Log.d(TAG, "Setting Alarm to: " + timeStr);

            }
        }
        catch(Exception e)
        {
            crashlytics.recordException(e);
        }
    }

    /**
     * Rebuilds the cached list from the provider. One blank WootResult is created per
     * WootUtil.dotWoots entry, then each row overwrites the entry at index _ID, so every _ID must
     * be a valid index for get. Rows are marked populated; entries with no row stay blank. Also
     * raises mLastWootChangeTime to the largest LAST_CHANGE seen and stores the list in the
     * singleton, replacing any previous one.
     */
    static WootResultList getWootResultListFromDB(final Context context)
    {
        ContentResolver contentResolver = context.getContentResolver();
        WootResultList list = new WootResultList();
        WootRunnerUtil me = getInstance();

        // prefill array with blank WootResults
        int i;
        // Prefilling lets rows arrive in any order and keeps list positions aligned with _ID.
        for (i = 0; i < WootUtil.dotWoots.size(); i++) {
            list.add(new WootResult());
        }

        String[] projection = new String[]{
                "_ID",
                "ITEM_NAME",
                "DESCRIPTION",
                "AMOUNT",
                "WOOT_OFF",
                "SOLD_OUT",
                "SOLD_OUT_PERCENT",
                "IMAGE_URL",
                "BUY_URL",
                "ITEM_URL",
                "ITEM_CONDITION",
                "COMMENTS_URL",
                "TEASER",
                "PRODUCT",
                "SHIPPING",
                "SUBTITLE",
                "ALTIMAGEURLS",
                "LAST_CHANGE"
        };
        String selection = "";
        String[] selectionArgs = new String[]{};
        Cursor cursor = contentResolver.query(WootProvider.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.isBeforeFirst())
        {
            while (cursor.moveToNext())
            {
                WootResult result = list.get(cursor.getInt(0));
                result.setItemName(cursor.getString(1));
                result.setDescription(cursor.getString(2));
                result.setAmount(cursor.getString(3));
                // Flags are stored as integers; only 1 reads as true.
                result.setWootOff((cursor.getInt(4) == 1));
                result.setSoldOut((cursor.getInt(5) == 1));
                result.setSoldOutPercentage(cursor.getFloat(6));
                result.setImageUrl(cursor.getString(7));
                result.setBuyUrl(cursor.getString(8));
                result.setItemUrl(cursor.getString(9));
                result.setItemCondition(cursor.getString(10));
                result.setCommentsUrl(cursor.getString(11));
                result.setTeaser(cursor.getString(12));
                result.setProduct(cursor.getString(13));
                result.setShipping(cursor.getString(14));
                result.setSubtitle(cursor.getString(15));
                result.setAltImageUrls(cursor.getString(16));
                result.setOfferPopulated(true);

                // Column 17 is LAST_CHANGE, the last entry of the projection.
                long lastChange = cursor.getLong(17);
                if (me.mLastWootChangeTime == 0 || me.mLastWootChangeTime < lastChange)
                {
                    me.mLastWootChangeTime = lastChange;
                }

            }
        }
        if (cursor != null) cursor.close();

        me.mWootResultList = list;
        return list;
    }

    /**
     * Persists one result from the checker thread. The offer counts as changed when its new buy
     * URL is non-null and differs from the BUY_URL stored in row id. A change writes every column
     * plus a fresh LAST_CHANGE and raises a notification. Otherwise only SOLD_OUT and
     * SOLD_OUT_PERCENT are written, so the stored details and change time stay as they were.
     */
    private static void updateWootValues(Context context, int id, ContentValues values)
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        WootRunnerUtil me = getInstance();
        // id is the index the update callback has just stored this result into.
        WootResult woot = me.mWootResultList.get(id);
        String buyUrl = values.getAsString("BUY_URL");
        boolean wootChanged = false;

        String[] projection = new String[]{
                "BUY_URL",
        };

        ContentResolver contentResolver = context.getContentResolver();
        Uri saveUri = Uri.withAppendedPath(WootProvider.CONTENT_URI, String.valueOf(id));
        // If the row is missing, the cached result keeps whatever lastBuyUrl it already had.
        Cursor cursor = contentResolver.query(saveUri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst())
        {
            woot.setLastBuyUrl(cursor.getString(0));
        }
        if (cursor != null) cursor.close();

        // Example: a stored URL ending in /a and a new one ending in /b count as a change; a null
        // new URL never does.
        wootChanged = buyUrl != null && !buyUrl.equals(woot.getLastBuyUrl());

        if (wootChanged)
        {
            values.put("LAST_CHANGE", System.currentTimeMillis());

        }

        // A change time of 0 or 1 counts as never set, so the first stored result also stamps it.
        if (wootChanged || me.mLastWootChangeTime <= 1)
        {
            me.mLastWootChangeTime = System.currentTimeMillis();
        }

        // Any stored result counts as successful contact: retries reset and the one-minute
        // contingency job is dropped.
        getInstance().mRetryCount = 0;
        cancelContingencyAlarm(context);

        int saveCount = 0;
        if (wootChanged)
        {
            saveCount = context.getContentResolver().update(saveUri, values, null, null);
        }
        else
        {
            // Unchanged offer: only the sold-out fields are written, leaving LAST_CHANGE untouched
            // so setAlarm still sees when the offer really changed.
            ContentValues changeValues = new ContentValues();
            changeValues.put("SOLD_OUT", values.getAsInteger("SOLD_OUT"));
            changeValues.put("SOLD_OUT_PERCENT", values.getAsFloat("SOLD_OUT_PERCENT"));
            saveCount = context.getContentResolver().update(saveUri, changeValues, null, null);
        }

        if (wootChanged)
        {
            // Runs after the row is written; WOOT_OFF was put as 1 or 0 by the update callback.
            showNotification(context, id, values.getAsInteger("WOOT_OFF") == 1);
        }

        // Exactly one row should match the id URI; any other count is recorded to Crashlytics,
        // while the result stays in the cached list.
        if (saveCount != 1)
        {
            Exception ex = new Exception("Tried to update database, but no rows got updated. The database must be hosed.");
            ex.printStackTrace();
            crashlytics.recordException(ex);
        }
    }

    /**
     * Hands the notification for index id, with its woot-off flag, to Notifizer.
     */
    private static void showNotification(Context context, int id, boolean isWOOTOff)
    {
        Notifizer.getInstance().addNotification(context, id, isWOOTOff);
    }

    /**
     * Acquires a partial wake lock only when none is held. It is not reference counted, so one
     * release frees it however many times getLock ran. It times out after 5 minutes if releaseLock
     * is never reached.
     */
    public static synchronized void getLock(Context context)
    {
        PowerManager.WakeLock myWakeLock = getInstance().mWakeLock;
        if (myWakeLock == null || !myWakeLock.isHeld())
        {
            Log.i(TAG, "Creating wakeLock");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            myWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WootWatcher:WakeLock");
            myWakeLock.setReferenceCounted(false);
            myWakeLock.acquire(5 * 60 * 1000L /*5 minutes*/);

            getInstance().mWakeLock = myWakeLock;
        }
    }

    /**
     * Releases the lock and clears the field only while the lock is held; a lock that already
     * timed out is left in the field.
     */
    public static synchronized void releaseLock()
    {
        PowerManager.WakeLock myWakeLock = getInstance().mWakeLock;

        if (myWakeLock != null && myWakeLock.isHeld())
        {
            Log.i(TAG, "Releasing wakeLock");
            myWakeLock.release();
            getInstance().mWakeLock = null;
        }
    }

    /**
     * True only while the stored lock is actually held, so a timed-out lock reports false.
     */
    public static synchronized boolean isLocked()
    {
        PowerManager.WakeLock myWakeLock = getInstance().mWakeLock;
        if (myWakeLock != null)
        {
            return myWakeLock.isHeld();
        }
        return false;
    }

    /**
     * Reports the failure, then schedules a retry CHECK_WOOT after (count + 1) minutes or gives
     * up. Counts 0 to 4 give delays of 60, 120, 180, 240 and 300 seconds. On the sixth consecutive
     * failure the count is 5, so GIVING_UP is sent and the count resets, and a later failure
     * starts again at 60 seconds.
     */
    private static void reportConnectionError(Handler mHandler)
    {
        Message msg = new Message();
        msg.what = Msg.ERROR_MSG;
        mHandler.sendMessage(msg);

        if (getInstance().mRetryCount < MAX_RETRIES)
        {
            // Keeps at most one retry pending.
            mHandler.removeMessages(Msg.CHECK_WOOT);
            int time = (getInstance().mRetryCount + 1) * 60;
            mHandler.sendEmptyMessageDelayed(Msg.CHECK_WOOT, time*1000);
            Log.d(TAG, "Connection error occurred. Trying again in " + time + " seconds.");
            getInstance().mRetryCount++;
        }
        else
        {
            Log.d(TAG, "Giving up -- last successful check was more than 5 min ago, ");
            mHandler.sendEmptyMessage(Msg.GIVING_UP);
            getInstance().mRetryCount = 0;
        }
    }

    /**
     * Converts an absolute wall-clock time to whole seconds from now, truncating; 179,999 ms ahead
     * becomes 179 seconds.
     */
    public static void scheduleJobAt(final Context context, long millis)
    {
        long delta = millis - System.currentTimeMillis();
        scheduleJob(context, (int)(delta / 1000));
    }

    public static void scheduleJob(final Context context, int seconds)
    {
        // Job id 1 is reused, so each call replaces the one-shot check scheduled before it.
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context, WootJobService.class));
        builder.setMinimumLatency(seconds * 1000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        Log.d(TAG, "Scheduling job for " + seconds + " seconds from meow.");

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    public static void schedulePeriodicJob(final Context context, long periodMillis)
    {
        // Uses id 2, separate from one-shot job 1 and contingency job 3, so all three can be
        // pending together.
        JobInfo.Builder builder = new JobInfo.Builder(2, new ComponentName(context, WootJobService.class));
        builder.setPeriodic(periodMillis);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        Log.d(TAG, "Scheduling periodic job for " + periodMillis + " millisecond period.");

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    private static void setContingencyAlarm(Context context)
    {
        // Id 3 with a one-minute minimum delay; scheduling again replaces the pending one, and
        // cancelContingencyAlarm removes it once a result is stored.
        JobInfo.Builder builder = new JobInfo.Builder(3, new ComponentName(context, WootJobService.class));
        builder.setMinimumLatency(60000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    private static void cancelContingencyAlarm(Context context)
    {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels by the id used in setContingencyAlarm.
        jobScheduler.cancel(3);
        Log.v(TAG, "Canceled contingency job.");
    }
}
