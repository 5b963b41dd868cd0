/*
 * Tests check when WootRunnerUtil schedules check job 1. expectedSeconds recomputes the polling
 * rule in Chicago time, so each assertion allows 3 s of drift. A loopback server that hangs up on
 * every request drives the retry test, and boot and alarm broadcasts drive the receiver test. Each
 * test reads job 1's minimum latency in whole seconds.
 */
package com.prirobex.android.wootchecker;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    /**
     * The schedule is anchored at 00:01 in this zone.
     */
    private static final ZoneId CHICAGO = ZoneId.of("America/Chicago");
    private Context app;
    private JobScheduler scheduler;

    @Before
    public void setUp() {
        AndroidHost.start();
        app = AndroidHost.app();
        scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private long secondsToJob1() {
        JobInfo job = scheduler.getPendingJob(1);
        assertNotNull(job);
        return job.getMinLatencyMillis() / 1000;
    }

    /**
     * As the app promises: every 3 minutes from 00:01 Chicago for 15 minutes while nothing changed
     * since then, else at 00:01 tomorrow.
     */
    private static long expectedSeconds(long lastChange) {
        ZonedDateTime now = ZonedDateTime.now(CHICAGO);
        // sinceMark is negative before 00:01. The 180 s case needs the last change to lie more
        // than 1 s before the mark and the time to be within 15 min after it; at 00:07 with
        // lastChange 1, sinceMark is 6 min, so the result is 180. At 00:20 the result is the wait
        // until tomorrow's 00:01, 85,260 s.
        long sinceMark = Duration.between(now.toLocalDate().atTime(0, 1).atZone(CHICAGO), now).toMillis();
        long sinceChange = now.toInstant().toEpochMilli() - lastChange;
        if (sinceChange > sinceMark + 1000 && sinceMark < 15 * 60 * 1000) {
            return 180;
        }
        return Duration.between(now, now.toLocalDate().plusDays(1).atTime(0, 1).atZone(CHICAGO)).getSeconds();
    }

    @Test
    public void withoutChangeSinceMidnightItPollsInTheFirstQuarterHourElseWaitsForTomorrow() {
        // A new database says the last change was long ago.
        WootRunnerUtil.getWootResultListFromDB(app);
        WootRunnerUtil.setAlarm(app);
        // A change at epoch millisecond 1 lies long before today's mark, the same as a fresh
        // database.
        assertEquals(expectedSeconds(1), secondsToJob1(), 3);
    }

    @Test
    public void afterAChangeTheNextCheckIsAtOneMinutePastMidnightInChicago() {
        long change = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("LAST_CHANGE", change);
        // With LAST_CHANGE at the current time, sinceChange is near 0, so outside the minute
        // before 00:01 the expected wait runs to tomorrow's 00:01.
        app.getContentResolver().update(Uri.withAppendedPath(WootProvider.CONTENT_URI, "3"), values, null, null);
        WootRunnerUtil.getWootResultListFromDB(app);
        WootRunnerUtil.setAlarm(app);
        assertEquals(expectedSeconds(change), secondsToJob1(), 3);
    }

    @Test
    public void withoutNetworkTheNextCheckIsInFiveMinutes() {
        // A null active network means no connectivity, which the schedule answers with a 300 s
        // wait.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WootRunnerUtil.getWootResultListFromDB(app);
        WootRunnerUtil.setAlarm(app);
        assertEquals(300, secondsToJob1(), 3);
    }

    @Test
    public void failedChecksRetryAfterOneToFiveMinutesThenTheJobGivesUp() throws IOException {
        // A server that hangs up on every request.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        AtomicInteger requests = new AtomicInteger();
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                // Each connection is counted and closed at once, so every check fails.
                try (Socket socket = server.accept()) {
                    requests.incrementAndGet();
                } catch (IOException e) {
                    // accept throws once the socket is closed at the end of the test, and the
                    // thread exits.
                    return;
                }
            }
        });
        thread.start();
        AndroidHost.useDealsApi("http://localhost:" + server.getLocalPort() + "/");
        WootRunnerUtil.scheduleJob(app, 0);
        WootJobService job = AndroidHost.runScheduledJobs().get(0);

        // Retry delays grow by a minute each time. For minutes = 3, idling 178 s shows no request,
        // and 3 s more, 181 s in total, brings the retry.
        for (int minutes = 1; minutes <= 5; minutes++) {
            int seen = waitForRetry(requests);
            // A check that got no result leaves its contingency job in place.
            assertNotNull(scheduler.getPendingJob(3));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(minutes * 60 - 2));
            // Gives background threads time to send a request if a retry fired early.
            sleep();
            assertEquals("no retry before " + minutes + " min", seen, requests.get());
            assertFalse(shadowOf(job).getIsJobFinished());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(AndroidHost.idleUntil(() -> requests.get() > seen, 10000));
        }
        // After the fifth retry fails, the job finishes and asks to be rescheduled.
        assertTrue(AndroidHost.idleUntil(() -> shadowOf(job).getIsJobFinished(), 10000));
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        server.close();
    }

    /** Waits until the failed check has queued its retry; returns the requests seen so far. */
    private static int waitForRetry(AtomicInteger requests) {
        // A queued retry shows up as a positive time for the main looper's next scheduled task.
        assertTrue(AndroidHost.idleUntil(() -> requests.get() > 0
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0, 10000));
        return requests.get();
    }

    private static void sleep() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void bootSchedulesACheckOnlyWithStartOnBootAndAnyOtherAlarmAlways() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, secondsToJob1());

        // Cancels every job, so the null below reflects only the second boot broadcast.
        scheduler.cancelAll();
        AndroidHost.prefs().edit().putBoolean("startOnBootPref", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scheduler.getPendingJob(1));

        // A broadcast sent straight to AlarmReceiver schedules job 1 whatever the boot preference
        // says.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, secondsToJob1());
    }
}
