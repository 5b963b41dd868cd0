/*
 * Checks the deals content provider and the upgrade paths of its SQLite database under
 * Robolectric. Each upgrade test writes an old-format WootDB file directly with oldDatabase, then
 * calls AndroidHost.start again so the provider opens that file and upgrades it. Results are then
 * read back only through the ContentResolver. setUp starts the app before every test, so
 * providerServesTheSiteRowsAndTheVisitCount sees a freshly created database.
 */
package com.prirobex.android.wootchecker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        AndroidHost.start();
        app = AndroidHost.app();
        resolver = app.getContentResolver();
    }

    /**
     * Counts the rows at a URI; try-with-resources closes the cursor once the count is read.
     */
    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Reads VISIT from the first row of the visit table; if that table has no row, moveToFirst
     * fails and getInt throws.
     */
    private int visits() {
        try (Cursor c = resolver.query(WootProvider.VISIT_URI, null, null, null, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("VISIT"));
        }
    }

    /** Leaves a database of the given older version, with sites 0-8 and a visit count of 7. */
    private void oldDatabase(int version) {
        // Deleting first removes the database that setUp created, so the file opened next starts
        // empty.
        app.deleteDatabase("WootDB");
        File path = app.getDatabasePath("WootDB");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Only _ID and ITEM_NAME are filled in below; every other column of each row starts null.
        old.execSQL("CREATE TABLE dotWootLatest ( _ID INTEGER PRIMARY KEY, ITEM_NAME TEXT, DESCRIPTION TEXT, AMOUNT NUMERIC, WOOT_OFF INTEGER, SOLD_OUT INTEGER, SOLD_OUT_PERCENT NUMERIC, IMAGE_URL TEXT, BUY_URL TEXT, ITEM_URL TEXT, LAST_CHANGE INTEGER, ITEM_CONDITION TEXT, COMMENTS_URL TEXT, TEASER TEXT, PRODUCT TEXT, SHIPPING TEXT, SUBTITLE TEXT, ALTIMAGEURLS TEXT)");
        for (int i = 0; i <= 8; i++) {
            old.execSQL("INSERT INTO dotWootLatest (_ID, ITEM_NAME) VALUES (?, 'kept')", new Object[]{i});
        }
        old.execSQL("CREATE TABLE VISIT ( _ID INTEGER, VISIT INTEGER)");
        old.execSQL("INSERT INTO VISIT (_ID, VISIT) VALUES (0, 7)");
        // setVersion writes the user_version that SQLiteOpenHelper compares with the app's version
        // to decide whether to upgrade.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void upgradeFromBelowVersion10RebuildsTheDatabaseAsAFreshOne() {
        oldDatabase(5);

        AndroidHost.start();

        // Nothing survives from below version 10: there are twelve site rows, the visit count is 0
        // instead of 7, the current version is set, and row 8's "kept" name is gone.
        assertEquals(12, count(WootProvider.CONTENT_URI));
        assertEquals(0, visits());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("WootDB").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(WootDBHelper.getVersion(app), db.getVersion());
        }
        try (Cursor c = resolver.query(Uri.withAppendedPath(WootProvider.CONTENT_URI, "8"), new String[]{"ITEM_NAME"}, null, null, null)) {
            c.moveToFirst();
            assertNull(c.getString(0));
        }
    }

    @Test
    public void upgradeFromAnOlderVersionAddsTheNewSitesAndPrependsThemToACustomisedPageOrder() {
        oldDatabase(100);
        // The page order is saved before the upgrade so the upgrade has a custom order to rewrite.
        AndroidHost.prefs().edit().putString("pageOrderPref", "6,0,1").commit();

        // The updated app starts: its provider opens the old database.
        AndroidHost.start();

        assertEquals(12, count(WootProvider.CONTENT_URI));
        // Sites 9, 10 and 11 were not among the old rows 0 to 8. They are put in front of the
        // saved "6,0,1" in descending order, giving "11,10,9,6,0,1".
        assertEquals("11,10,9,6,0,1", AndroidHost.prefs().getString("pageOrderPref", null));
        assertEquals(0, visits());
        try (Cursor c = resolver.query(Uri.withAppendedPath(WootProvider.CONTENT_URI, "8"), new String[]{"ITEM_NAME", "BUY_URL"}, null, null, null)) {
            c.moveToFirst();
            // On this path old rows survive: row 8 keeps its name, and its BUY_URL, null before
            // the upgrade, now reads "x".
            assertEquals("kept", c.getString(0));
            assertEquals("x", c.getString(1));
        }
    }

    @Test
    public void aFailedColumnStepLeavesNoTransactionOpenSoOtherThreadsReachTheDatabase() throws Exception {
        // Version 84 with sites 0-7 that already has ALTIMAGEURLS, so the step adding it fails.
        oldDatabase(84);
        // This handle is closed before AndroidHost.start, so only the provider holds the file when
        // the upgrade runs.
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("WootDB").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            old.execSQL("DELETE FROM dotWootLatest WHERE _ID = 8");
        }

        AndroidHost.start();

        // The query runs on a new thread. If the failed step had left a transaction open, the
        // query would block and the ten-second get would time out.
        FutureTask<Integer> fromAnotherThread = new FutureTask<>(() -> count(WootProvider.CONTENT_URI));
        new Thread(fromAnotherThread).start();
        // The count is taken on this thread too and compared with the other thread's result.
        assertEquals(count(WootProvider.CONTENT_URI), (int) fromAnotherThread.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void providerServesTheSiteRowsAndTheVisitCount() {
        // A fresh database: one row per site, ids 0 to 11, and no visit yet.
        assertEquals(12, count(WootProvider.CONTENT_URI));
        assertEquals(0, visits());
        Uri five = Uri.withAppendedPath(WootProvider.CONTENT_URI, "5");
        // A single-row URI returns one row, and the provider reports it with the item MIME type.
        assertEquals(1, count(five));
        assertEquals("vnd.android.cursor.item/vnd.prirobex.woot", resolver.getType(five));

        ContentValues values = new ContentValues();
        values.put("ITEM_NAME", "Lamp");
        // An update by id URI changes exactly one row, and the selection query then finds that row
        // under _ID 5.
        assertEquals(1, resolver.update(five, values, null, null));
        try (Cursor c = resolver.query(WootProvider.CONTENT_URI, new String[]{"_ID", "ITEM_NAME"}, "ITEM_NAME = ?", new String[]{"Lamp"}, null)) {
            c.moveToFirst();
            assertEquals(5, c.getInt(0));
        }

        values.put("_ID", 12);
        // Reusing values with _ID 12 inserts a thirteenth row, and insert returns its id URI.
        // Deleting that URI brings the count back to twelve.
        assertEquals(Uri.withAppendedPath(WootProvider.CONTENT_URI, "12"), resolver.insert(WootProvider.CONTENT_URI, values));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(WootProvider.CONTENT_URI, "12"), null, null));
        assertEquals(12, count(WootProvider.CONTENT_URI));

        ContentValues visit = new ContentValues();
        visit.put("VISIT", 3);
        // The visit count is set through update. After delete the count reads 0 again, and
        // visits() still finds a row.
        resolver.update(WootProvider.VISIT_URI, visit, null, null);
        assertEquals(3, visits());
        resolver.delete(WootProvider.VISIT_URI, null, null);
        assertEquals(0, visits());
    }
}
