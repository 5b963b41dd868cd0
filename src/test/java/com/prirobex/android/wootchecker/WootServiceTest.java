package com.prirobex.android.wootchecker;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;
import standin.DealsApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WootServiceTest {
    private DealsApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = new DealsApiStandIn();
        AndroidHost.useDealsApi(api.baseUrl());
        AndroidHost.start();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Stored deals that changed the given hours ago, so the service does not check on start. */
    private static void storeDeals(int hoursAgo) {
        ContentValues values = new ContentValues();
        values.put("ITEM_NAME", "Stored");
        values.put("LAST_CHANGE", System.currentTimeMillis() - hoursAgo * 3600 * 1000L);
        AndroidHost.app().getContentResolver().update(WootProvider.CONTENT_URI, values, null, null);
    }

    private static boolean mainItemBecomes(String name) {
        return AndroidHost.idleUntil(() -> name.equals(DealCheckTest.row(0).getAsString("ITEM_NAME")), 10000);
    }

    @Test
    public void startCommandOneChecksNow() throws Exception {
        storeDeals(1);
        AndroidHost.app().startService(new Intent(AndroidHost.app(), WootService.class).putExtra("COMMAND", WootService.CHECK_NOW));
        AndroidHost.runStartedServices();
        assertTrue(mainItemBecomes("Stovetop Espresso Maker"));
    }

    @Test
    public void getLatestChecksOnlyWhenTheStoredDealsAreStale() throws Exception {
        storeDeals(1);
        IWootService service = IWootService.Stub.asInterface(AndroidHost.wootService().onBind(new Intent(IWootService.class.getName())));
        service.getLatest(0);
        Thread.sleep(500);
        assertEquals("Stored", DealCheckTest.row(0).getAsString("ITEM_NAME"));
        assertEquals(false, mainItemBecomes("Stovetop Espresso Maker"));

        AndroidHost.start();
        storeDeals(25);
        service = IWootService.Stub.asInterface(AndroidHost.wootService().onBind(new Intent(IWootService.class.getName())));
        service.getLatest(0);
        assertTrue(mainItemBecomes("Stovetop Espresso Maker"));
    }
}
