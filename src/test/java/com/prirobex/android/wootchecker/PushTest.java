/*
 * Tests cover the messaging service and the legacy push service. A push schedules check job 1 to
 * run at once, a new token is registered with a local server and stored, and an empty token clears
 * the registered flag. Setup starts the host, starts that server at the address the app reads from
 * its resources, and creates the service, which the tests then call directly.
 */
package com.prirobex.android.wootchecker;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;
import standin.PushServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PushServerStandIn server;
    private SharedPreferences prefs;
    private WootFirebaseMessagingService messaging;

    @Before
    public void setUp() throws Exception {
        AndroidHost.start();
        Context app = AndroidHost.app();
        // The server listens at the address in R.string.c2dm_app_server_url, so the service's
        // register and unregister calls reach it.
        server = PushServerStandIn.start(app.getString(R.string.c2dm_app_server_url));
        server.trustIt();
        prefs = AndroidHost.prefs();
        messaging = Robolectric.buildService(WootFirebaseMessagingService.class).create().get();
    }

    private static JobScheduler jobs() {
        return (JobScheduler) AndroidHost.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void aPushMessageSchedulesACheckNow() {
        Bundle data = new Bundle();
        data.putString("from", "000000000000");
        messaging.onMessageReceived(new RemoteMessage(data));
        assertNotNull(jobs().getPendingJob(1));
        // A minimum latency of 0 lets the scheduler run the check at once.
        assertEquals(0, jobs().getPendingJob(1).getMinLatencyMillis());
    }

    @Test
    public void aNewTokenIsRegisteredAndStoredAndUnregisterSendsTheStoredId() {
        messaging.onNewToken("token-1");
        assertTrue(server.registered().contains("token-1"));
        assertTrue(prefs.getBoolean("gcmregistered", false));
        assertEquals("token-1", prefs.getString("c2dmRegId", null));
        assertTrue(prefs.getBoolean("c2dmFixed", false));

        // Unregistering with a null id uses the id stored in prefs, then clears the registered
        // flag and removes that id.
        WootFirebaseMessagingService.registerToWWServer(AndroidHost.app(), null, true);
        assertFalse(server.registered().contains("token-1"));
        assertFalse(prefs.getBoolean("gcmregistered", true));
        assertFalse(prefs.contains("c2dmRegId"));
    }

    @Test
    public void aRefusedRegistrationClearsTheRegisteredFlag() {
        // The flag is set to true first, so reading false afterwards proves the empty token
        // cleared it.
        prefs.edit().putBoolean("gcmregistered", true).commit();
        messaging.onNewToken("");
        assertFalse(prefs.getBoolean("gcmregistered", true));
        assertTrue(server.registered().isEmpty());
    }

    @Test
    public void aLegacyPushTurnsPushOnAndSchedulesACheck() throws Exception {
        AndroidHost.app().startService(new Intent(AndroidHost.app(), GCMIntentService.class));
        AndroidHost.runStartedServices();
        assertTrue(prefs.getBoolean("pushEnabled", false));
        assertNotNull(jobs().getPendingJob(1));
    }
}
