/*
 * Runs a service that sends most of its work through one main-thread handler: onCreate, start
 * commands and binder calls post message codes, and WootHandler.handleMessage turns them into
 * checks, alarm setup, forced notifications, callback broadcasts and stop decisions. Remote
 * clients bind with the IWootService action, register callbacks keyed by a dotWoot index, and
 * receive REPORT_MSG or ERROR_MSG broadcasts through mCallbacks. The static bound flag and handler
 * are shared between instance code and the static doStopper, and onBind, onRebind and the STOP_ME
 * case touch bound under a lock on TAG. Unbinding schedules a delayed STOP_ME, and stopMe then
 * stops the service unless a Woot-Off applies or the wakelock is held.
 */
package com.prirobex.android.wootchecker;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.prirobex.android.wootchecker.WootRunnerUtil.Msg;
import com.talnora.woot.WootResult;
import com.talnora.woot.WootUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Started or bound service whose work all runs through one handler on the main thread.
 * Start-command codes are not handler message codes: COMMAND 1 becomes CHECK_WOOT and COMMAND 4
 * becomes DEBUG_FORCE_NOTIFICATION_MSG.
 */
public class WootService extends Service {
    
    /**
     * Values of the "COMMAND" int extra read in handleStart; a missing extra reads as 0 and
     * matches neither, so nothing is queued.
     */
    public static final int CHECK_NOW = 1; 
    public static final int DEBUG_NOTIFICATION = 4;
    private static final String TAG = "WOOTSERVICE";
    /**
     * Extra key for the dotWoot index used with DEBUG_NOTIFICATION; it defaults to 0 when absent.
     */
    public static final String DEBUG_WOOT_ID = "DEBUG_WOOT_ID";

    /**
     * Static so the static doStopper can read it. The STOP_ME case checks it again when the delayed
     * stop fires.
     */
    private static boolean bound = false;
    /**
     * onBind and onRebind raise it and onUnbind lowers it; at 0 or below it is reset to 0 and
     * bound is cleared.
     */
    private int bindcount = 0;

    /**
     * Static so doStopper can reach it; each onCreate replaces it, and until the first onCreate it
     * is null, which doStopper treats as "not running".
     */
    private static WootHandler mHandler;
    
    NotificationManagerCompat mNM;
    
    /**
     * Holds the "<package>_preferences" file, read for "wootOffEnabledPref" and "pushEnabled";
     * handleStart reloads it on every start command.
     */
    public SharedPreferences settings;

    ContentResolver cr;
    /**
     * Loaded once in onCreate; getLatest indexes it by dotWoot and stopMe scans all of it.
     */
    List<WootResult> resultList;
    
    /**
     * Each callback's cookie is the dotWoot it registered for; -1 makes it receive reports for
     * every index.
     */
    final RemoteCallbackList<IWootServiceCallback> mCallbacks = new RemoteCallbackList<IWootServiceCallback>();

    /**
     * Holds the service only weakly and runs on the main looper, so every message is handled one
     * at a time on the main thread.
     */
    static class WootHandler extends Handler {
        private final WeakReference<WootService> thisRef;
        
        WootHandler(WootService s) {
            super(Looper.getMainLooper());
            thisRef = new WeakReference<WootService>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception in handling is recorded here instead of thrown; if the weak reference
            // has been cleared, s is null and the first dereference lands in that catch.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            try {
                WootService s = thisRef.get();

                // arg1 only means something for REPORT_MSG and DEBUG_FORCE_NOTIFICATION_MSG, where
                // it is the dotWoot index.
                Log.v(TAG, "mHandler received message #" + msg.what + " With Arg1: " + msg.arg1);

                switch (msg.what) {
                    case Msg.CHECK_WOOT:
                        WootRunnerUtil.doWootCheck(s.getBaseContext(), mHandler);
                        return;
                    // Accepted and ignored, so it does not fall through to the default case.
                    case Msg.PUSHER_CONNECTION_LOST: {
                        break;
                    }
                    case Msg.DEBUG_FORCE_NOTIFICATION_MSG: {
                        s.showForcedNotification(msg.arg1);
                        break;
                    }
                    case Msg.STOP_ME: {
                        // Drops any other queued STOP_ME so a single stop decision is made per
                        // delay.
                        mHandler.removeMessages(Msg.STOP_ME);
                        // Same lock that onBind and onRebind take when setting bound, so a bind
                        // cannot change it in the middle of this check.
                        synchronized (TAG) {
                            if (bound) {
                                Log.d(TAG, "Stop Message received. Bound. Not Stopping.");
                                return;
                            }
                            Log.d(TAG, "Stop Message received. Not Bound. Stopping.");
                            // stopMe may still decline to stop, for a Woot-Off or a held wakelock.
                            s.stopMe();
                        }
                        break;
                    }
                    case Msg.SET_ALARM: {
                        WootRunnerUtil.setAlarm(s.getBaseContext());
                        break;
                    }
                    case Msg.REPORT_MSG: {
                        int dotWoot = msg.arg1;
                        
                        Bundle result = new Bundle();
                        result.putInt("DOTWOOT", dotWoot);
                        
                        // Broadcast list of callbacks
                        final int N = s.mCallbacks.beginBroadcast();
                        for (int i=0; i<N; i++) {
                            try {
                                IWootServiceCallback c = s.mCallbacks.getBroadcastItem(i);
                                // Cookie filter: a callback registered with 2 gets REPORT_MSG only
                                // when arg1 is 2, while one registered with -1 gets every index.
                                int mc = (Integer)s.mCallbacks.getBroadcastCookie(i);
                                if (mc != -1 && mc != dotWoot) {
                                    continue;
                                }
                                // The bundle carries only the DOTWOOT index; receivers have to
                                // fetch the item data some other way.
                                c.valueChanged(result);
                            } catch (RemoteException e) {
                                // The RemoteCallbackList will take care of removing
                                // the dead object for us.
                                e.printStackTrace();
                                crashlytics.recordException(e);
                            }
                        }
                        // Must pair with beginBroadcast; a RemoteException from one callback is
                        // caught per item, so the loop still reaches this call.
                        s.mCallbacks.finishBroadcast();
                        return;
                    } // case REPORT_MSG
                    // Unlike REPORT_MSG, every registered callback is told, whatever its cookie.
                    case Msg.ERROR_MSG: {
                        // Broadcast list of callbacks
                        final int N = s.mCallbacks.beginBroadcast();
                        for (int i=0; i<N; i++) {
                            try {
                                s.mCallbacks.getBroadcastItem(i).errorMessage();
                            } catch (RemoteException e) {
                                // The RemoteCallbackList will take care of removing
                                // the dead object for us.
                                e.printStackTrace();
                                crashlytics.recordException(e);
                            }
                        }
                        s.mCallbacks.finishBroadcast();
                        return;
                    } // case ERROR_MSG
                    default:
                        // Unknown codes go to the base Handler, whose handleMessage does nothing.
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        } // handlemessage
    } // handler
    
    @Override
    public void onCreate() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            Log.d(TAG, "Starting WootWatcher Service");

            mNM = NotificationManagerCompat.from(this);

            // Two channels are created, differing only in the boolean argument.
            Notifizer.createNotificationChannel(mNM, this, false);
            Notifizer.createNotificationChannel(mNM, this, true);

            // Replaces the static handler, so doStopper and the binder post to this instance from
            // now on.
            mHandler = new WootHandler(this);
            // Same file name the platform uses for an app's default shared preferences.
            settings = getBaseContext().getSharedPreferences(getBaseContext().getPackageName()+"_preferences", MODE_PRIVATE);
            cr = getContentResolver();
            resultList = WootRunnerUtil.getWootResultListFromDB(getBaseContext());
            
            // If the list is empty, this throws; the catch records it and SET_ALARM below is never
            // sent.
            WootResult wr = resultList.get(0);
            if (wr.getItemName() == null) {
                // No stored items yet, so force a refresh.
                Log.d(TAG, "FIRST ITEM IS NULL");
                // The check runs later on the handler, not inside onCreate.
                mHandler.sendEmptyMessage(Msg.CHECK_WOOT);

            }
            // Queued after any CHECK_WOOT above, so the alarm is set after the first check is
            // posted.
            mHandler.sendEmptyMessage(Msg.SET_ALARM);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
        System.err.println("Ending Service Oncreate");
    } // oncreate
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.v(TAG, "Called onStartCommand");
        handleStart(intent);
        // If the process is killed after a start, the system restarts the service and re-delivers
        // the last intent, so its COMMAND runs again.
        return START_REDELIVER_INTENT;
    }

        /**
         * Only queues messages; a null intent or missing extras leaves cmd at 0 and queues
         * nothing.
         */
        void handleStart(Intent intent) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            try {
                settings = getBaseContext().getSharedPreferences(getBaseContext().getPackageName() + "_preferences", MODE_PRIVATE);

                int cmd = 0;

                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        cmd = extras.getInt("COMMAND", 0);
                    }
                }

                switch (cmd) {
                    case CHECK_NOW: {
                        mHandler.sendEmptyMessage(Msg.CHECK_WOOT);
                        break;
                    }
                    case DEBUG_NOTIFICATION: {
                        // intent is non-null here because a non-zero cmd can only come from its
                        // extras.
                        int dotWootId = intent.getIntExtra(DEBUG_WOOT_ID, 0);
                        // The index travels as arg1, which the DEBUG_FORCE_NOTIFICATION_MSG case
                        // passes to showForcedNotification.
                        mHandler.sendMessage(Message.obtain(mHandler, Msg.DEBUG_FORCE_NOTIFICATION_MSG, dotWootId, 0));
                        break;
                    }
                }

            } catch (Exception e) {
                crashlytics.recordException(e);
            }
    }

    @Override
    public void onDestroy() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            // Passing true also removes the foreground notification, if one was shown.
            stopForeground(true);
            // Unregisters all callbacks and stops the list from accepting new ones.
            mCallbacks.kill();
            // Only pending reports are dropped; other queued codes such as CHECK_WOOT or STOP_ME
            // stay in the queue.
            mHandler.removeMessages(Msg.REPORT_MSG);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            // Taken so a STOP_ME running at the same moment sees either the old or the new bound
            // value.
            synchronized (TAG) {
                bound = true;
                bindcount++;
                Log.d(TAG, "Binding");
            }
            // Only hand out the binder for the IWootService action.
            if (IWootService.class.getName().equals(intent.getAction())) {
                // The bind is counted even when another action gets null below.
                return mBinder;
            }
            return null;
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
        return null;
    } // onbind

    @Override
    public boolean onUnbind(Intent intent) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            // After two binds and two unbinds the count returns to 0, so bound becomes false and
            // doStopper can schedule a stop.
            bindcount--;
            if (bindcount <= 0) {
                bound = false;
                bindcount = 0;
            }

            WootService.doStopper();

        } catch (Exception e) {
            crashlytics.recordException(e);
        }
        // Returning true makes the system call onRebind when clients bind again later, which is
        // why onRebind also raises the count.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        synchronized (TAG) {
            bound = true;
            bindcount++;
            Log.d(TAG, "reBinding");
        }
    } // onrebind
    
    /**
     * Calls arrive on binder threads; checks and reports are posted to mHandler so they run on the
     * main thread, while callback registration goes straight to RemoteCallbackList.
     */
    private final IWootService.Stub mBinder = new IWootService.Stub() {
        public void registerCallback(IWootServiceCallback cb, int dotWoot) {
            Log.d(TAG, "registerCallback(" + dotWoot + ")");
            // The cookie becomes the dotWoot filter used by the handler's REPORT_MSG.
            if (cb != null) mCallbacks.register(cb, dotWoot); // only register if cb isnt null
        }

        public void unregisterCallback(IWootServiceCallback cb) {
            Log.d(TAG, "unregisterCallback()");
            if (cb != null) mCallbacks.unregister(cb);
        }

        public void checkNow() {
            // Removing first collapses repeated requests into a single queued check.
            mHandler.removeMessages(Msg.CHECK_WOOT);
            mHandler.sendEmptyMessage(Msg.CHECK_WOOT);
        }

        public void getLatest(int dotWoot) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            try {
                Log.d(TAG, "getLatest(" + dotWoot + ")");

                // A negative index notifies callbacks for every dotWoot, then uses index 0 for the
                // Woot-Off test below. REPORT_MSG is the handler's broadcast, not a check.
                if (dotWoot < 0) {
                    for (int i = 0; (i < WootUtil.dotWoots.size()); i++) {
                        Message msg = new Message();
                        msg.what = Msg.REPORT_MSG;
                        msg.arg1 = i;
                        mHandler.sendMessage(msg);
                    }
                    dotWoot = 0;
                } else {
                    Message msg = new Message();
                    msg.what = Msg.REPORT_MSG;
                    msg.arg1 = dotWoot;
                    mHandler.sendMessage(msg);
                }

                // Both differences are in milliseconds since the last recorded change and check.
                long diffToLastChange = System.currentTimeMillis() - WootRunnerUtil.getLastWootChange();
                long diffToLastCheck = System.currentTimeMillis() - WootRunnerUtil.getLastWootCheck();

                // Stale means over 86,400,000 ms since the last change, or over 7,200,000 ms while
                // item dotWoot is a Woot-Off with the pref on; e.g. a change 3 hours ago on a
                // Woot-Off item counts, 10 hours ago without one does not.
                if ((diffToLastChange > (60 * 60 * 24 * 1000)) // 24 hours
                        ||
                        (diffToLastChange > (60 * 60 * 2 * 1000) && // 2 hours &&
                                resultList.get(dotWoot).isWootOff() &&
                                settings.getBoolean("wootOffEnabledPref", true)
                        )
                ) {
                    // A further guard of 900,000 ms (15 minutes) since the last check keeps
                    // repeated getLatest calls from forcing checks back to back.
                    if (diffToLastCheck > (60 * 15 * 1000)) {
                        Log.w(TAG, "Items appear to be stale. DiffInHours: " +
                                (diffToLastChange / 60.0f / 60 / 1000) + " LastChangeTime: " + WootRunnerUtil.getLastWootChange() +
                                " Checking now.");
                        checkNow();
                    }
                }

                return;
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        public void clearNotification() {
            cancelNotification();
        }
    };

    /**
     * Backs the DEBUG_NOTIFICATION command, passing false to addNotification.
     */
    private void showForcedNotification(int dotWoot) {
        Notifizer.getInstance().addNotification(this, dotWoot, false);
    }

    private void cancelNotification() {
        // Cancels every notification this app has posted, then lets the dismiss handler clean up
        // its own records.
        mNM.cancelAll();

        Notifizer.DismissHandler.cleanUpNotifications(this);
    }

        /**
         * Stop the service unless
         * any item is a Woot-Off AND the Woot-Off pref is on AND push is off,
         * or the wakelock is held.
         */
        private void stopMe() {

            boolean wootOff = false;

            // Null entries are skipped; one Woot-Off item is enough.
            for (WootResult wr : resultList) {
                if (wr != null && wr.isWootOff()) {
                    wootOff = true;
                    break;
                }
            }

            if (wootOff && settings.getBoolean("wootOffEnabledPref", true) && !settings.getBoolean("pushEnabled", false)) {
                // User wants to see Woot-Off prices
                Log.v(TAG, "Not stopping because of Woot-Off.");
            } else {
                // When the wakelock is held, the service stays up and nothing reschedules STOP_ME
                // here; a later unbind calls doStopper again.
                boolean locked = WootRunnerUtil.isLocked();

                if (locked) {
                    Log.d(TAG, "Not stopping because wakelock is held, so we're probably in the middle of a woot check.");
                    return;
                }

                Log.i(TAG, "Stopping Woot Service");
                // stopSelf leads to onDestroy, which kills the callback list.
                stopSelf();
            }
        }

        /**
         * Schedules STOP_ME in 30,000 ms. Each call restarts the delay, and a bind that arrives
         * within the window keeps the service running.
         */
        public static void doStopper() {
            // Reads the static flag without the TAG lock; the STOP_ME case checks it again under
            // the lock.
            if (!bound) {
                if (mHandler != null) {
                    mHandler.removeMessages(Msg.STOP_ME);
                    // Removing the old message first means a new call always starts a fresh 30,000
                    // ms wait.
                    mHandler.sendEmptyMessageDelayed(Msg.STOP_ME, 30000);
                    Log.d(TAG, "Stopping Service in 30 seconds.");
                } else {
                    Log.w(TAG, "Service probably not running. Ignoring Stop Command.");
                }
            } else {
                Log.i(TAG, "not stopping. Still bound.");
            }
        }
}
