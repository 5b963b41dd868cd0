/*
 * Owns the SQLite database WootDB. onCreate builds a base schema and then applies every upgrade
 * step in order; onUpgrade applies only the steps newer than the stored version, then resets
 * VISIT. Each step wraps its SQL in its own transaction, nested in the one SQLiteOpenHelper opens.
 * Column-adding steps record failures and carry on, while row-inserting steps record and rethrow.
 * Each row-inserting step adds the next dotWootLatest _ID and flags every row, and the last three
 * also put that id at the front of the page-order preference and rebuild WootPageOrderManager's
 * cache.
 */
package com.prirobex.android.wootchecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WootDBHelper extends SQLiteOpenHelper {

    /**
     * onCreate runs these in order inside one transaction, creating dotWootLatest with rows _ID 0
     * to 4 and a one-column VISIT table holding a single 0. Later steps add rows 5 to 11, so a new
     * database ends with twelve rows, and upgradeTo32 replaces VISIT with a two-column form.
     */
    private static final String[] CREATE_SQL = new String[]{
            "CREATE TABLE dotWootLatest ( _ID INTEGER PRIMARY KEY, ITEM_NAME TEXT, DESCRIPTION TEXT, AMOUNT NUMERIC, WOOT_OFF INTEGER, SOLD_OUT INTEGER, SOLD_OUT_PERCENT NUMERIC, IMAGE_URL TEXT, BUY_URL TEXT, ITEM_URL TEXT,  LAST_CHANGE INTEGER);",
            "INSERT INTO dotWootLatest (_ID) values (0);",
            "INSERT INTO dotWootLatest (_ID) values (1);",
            "INSERT INTO dotWootLatest (_ID) values (2);",
            "INSERT INTO dotWootLatest (_ID) values (3);",
            "INSERT INTO dotWootLatest (_ID) values (4);",
            "CREATE TABLE VISIT ( VISIT INTEGER)",
            "INSERT INTO VISIT (VISIT) values (0)"
    };
    /**
     * Serves both as the database file name and as the log tag.
     */
    private static final String dbName = "WootDB";
    /**
     * Kept for the preference migrations in upgradeTo113, upgradeTo115 and upgradeTo117.
     */
    private final Context myContext;

    /**
     * Returns the installed versionCode, or 0 when the package lookup fails; the failure is only
     * printed.
     */
    public static int getVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int versionCode = 0;
        try {
            versionCode = pm.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Does the same lookup for versionName and gives "Unknown" when the package cannot be found.
     * The welcome dialogs append this value to their text.
     */
    public static String getStringVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "Unknown";
        try {
            versionName = pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * The caller's version decides the path: SQLiteOpenHelper calls onCreate when the database
     * does not exist and onUpgrade when the stored version is lower.
     */
    public WootDBHelper(Context context, int version) {
        super(context, dbName, null, version);
        myContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(dbName, "WootDBHelper.onCreate() starting");
        // The base schema has no try/catch, so a failing statement throws out of onCreate before
        // any upgrade step runs.
        db.beginTransaction();
        for (String sql : CREATE_SQL) {
            db.execSQL(sql);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // Bring the freshly created tables up to the current schema by running every upgrade step.
        upgrade10to11(db);
        // Order matters: each insert step adds the _ID after those already present, and a repeated
        // _ID violates the primary key and rethrows out of onCreate.
        upgradeTo32(db);
        upgradeTo36(db);
        upgradeTo48(db);
        upgradeTo64(db);
        upgradeTo67(db);
        upgradeTo72(db);
        upgradeTo80(db);
        upgradeTo82(db);
        upgradeTo85(db);
        upgradeTo86(db);
        // With no page order stored, these last three steps read back the default, leave it
        // without a prefix and write it back as it is.
        upgradeTo113(db);
        upgradeTo115(db);
        upgradeTo117(db);

        Log.v(dbName, "WootDBHelper.onCreate() finished");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Worked example: from version 70 neither top branch matches, so the checks run
        // upgradeTo72, 80, 82, 85, 86, 113, 115 and 117, then resetVisitFlag.
        Log.w(dbName, "Upgrading database from version " + oldVersion + " to " + newVersion);
        // Below 10 the stored data is discarded and rebuilt by onCreate, and the range checks and
        // resetVisitFlag are skipped.
        if (oldVersion < 10) {
            Log.w(dbName, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS dotWootLatest");
            db.execSQL("DROP TABLE IF EXISTS VISIT");
            db.setTransactionSuccessful();
            db.endTransaction();
            // onCreate has already run each step below once and left VISIT at 0.
            this.onCreate(db);
            return;
        } else if (oldVersion == 10) {
            upgrade10to11(db);
        }
        // Each check stands alone, so every step whose target is above oldVersion runs, in
        // ascending order.
        if (oldVersion < 32)
            upgradeTo32(db);
        if (oldVersion < 36)
            upgradeTo36(db);
        if (oldVersion < 48)
            upgradeTo48(db);
        if (oldVersion < 64)
            upgradeTo64(db);
        if (oldVersion < 67)
            upgradeTo67(db);
        if (oldVersion < 72)
            upgradeTo72(db);
        if (oldVersion < 80)
            upgradeTo80(db);
        if (oldVersion < 82)
            upgradeTo82(db);
        if (oldVersion < 85)
            upgradeTo85(db);
        if (oldVersion < 86)
            upgradeTo86(db);
        if (oldVersion < 113)
            upgradeTo113(db);
        if (oldVersion < 115)
            upgradeTo115(db);
        if (oldVersion < 117)
            upgradeTo117(db);
        // Runs after every upgrade from version 10 on and zeroes VISIT in all rows.
        resetVisitFlag(db);
    }

    /**
     * Clears VISIT for every row in its own transaction; an SQLException is recorded to
     * Crashlytics rather than thrown.
     */
    private void resetVisitFlag(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("UPDATE VISIT SET VISIT=0");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Recreates the survey table from scratch, dropping any earlier one, and seeds it with one
     * row. Errors are recorded, not thrown.
     */
    private void upgrade10to11(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS survey;");
            db.execSQL("CREATE TABLE survey(" +
                    "RACE \tTEXT, " +
                    "ALIGNMENT TEXT, " +
                    "IQ\t\tTEXT, " +
                    "WOOT_TYPE TEXT, " +
                    "FEAT_PUSH INTEGER, " +
                    "FEAT_CUST INTEGER, " +
                    "FEAT_HAPPYHR INTEGER, " +
                    "FEAT_UGLY INTEGER, " +
                    "FEAT_INFO INTEGER, " +
                    "FEAT_OTHER INTEGER, " +
                    "FEAT_OTHER_TEXT TEXT, " +
                    "FEAT_FAVORITE TEXT, " +
                    "PUSH_OPTION TEXT, " +
                    "HAS_CRASHED TEXT," +
                    "COMMENTS TEXT, " +
                    "EMAIL TEXT); ");
            db.execSQL("INSERT INTO survey (RACE) values ('');");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces VISIT with a form that adds an _ID column, seeded as row 0 with VISIT 0. Anything
     * stored in the earlier VISIT table is lost.
     */
    private void upgradeTo32(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS VISIT;");
            db.execSQL("CREATE TABLE VISIT ( _ID INTEGER, VISIT INTEGER)");
            db.execSQL("INSERT INTO VISIT (_ID, VISIT) values (0,0)");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
        } finally {
            db.endTransaction();
        }
    }

    private void upgradeTo36(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            // Column-adding steps record a failure, such as the column already existing, and let
            // the later steps run; the failed step still makes SQLiteOpenHelper roll the whole
            // upgrade back and keep the stored version.
            db.execSQL("ALTER TABLE dotWootLatest ADD ITEM_CONDITION TEXT");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets LAST_CHANGE to 1 and overwrites BUY_URL in every dotWootLatest row; it adds no rows.
     */
    private void upgradeTo48(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("UPDATE dotWootLatest SET LAST_CHANGE=1, BUY_URL='x'");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * First of the row-adding steps: the new _ID is inserted before the update so the flags cover
     * it too. Unlike the column steps, an SQLException is rethrown after recording, so it
     * propagates out of onCreate or onUpgrade.
     */
    private void upgradeTo64(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("INSERT INTO dotWootLatest (_ID) values (5)");
            db.execSQL("UPDATE dotWootLatest SET LAST_CHANGE=1, BUY_URL='x'");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
            throw (e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds COMMENTS_URL, handling errors the same way as upgradeTo36.
     */
    private void upgradeTo67(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("ALTER TABLE dotWootLatest ADD COMMENTS_URL TEXT");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds _ID 6 with the same insert-then-flag and rethrow pattern as upgradeTo64.
     */
    private void upgradeTo72(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("INSERT INTO dotWootLatest (_ID) values (6)");
            db.execSQL("UPDATE dotWootLatest SET LAST_CHANGE=1, BUY_URL='x'");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
            throw (e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The four ALTERs share one try block, so a failing ALTER skips the ones after it in this
     * step.
     */
    private void upgradeTo80(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("ALTER TABLE dotWootLatest ADD TEASER TEXT");
            db.execSQL("ALTER TABLE dotWootLatest ADD PRODUCT TEXT");
            db.execSQL("ALTER TABLE dotWootLatest ADD SHIPPING TEXT");
            db.execSQL("ALTER TABLE dotWootLatest ADD SUBTITLE TEXT");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds _ID 7, following the pattern of upgradeTo64.
     */
    private void upgradeTo82(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("INSERT INTO dotWootLatest (_ID) values (7)");
            db.execSQL("UPDATE dotWootLatest SET LAST_CHANGE=1, BUY_URL='x'");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
            throw (e);
        } finally {
            db.endTransaction();
        }
    }

    private void upgradeTo85(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("ALTER TABLE dotWootLatest ADD ALTIMAGEURLS TEXT");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds _ID 8, following the pattern of upgradeTo64.
     */
    private void upgradeTo86(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("INSERT INTO dotWootLatest (_ID) values (8)");
            db.execSQL("UPDATE dotWootLatest SET LAST_CHANGE=1, BUY_URL='x'");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
            throw (e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * After adding row 9, migrates pageOrderPref: a customized order gets the new page id in
     * front, while the default stays unchanged. Example: a stored "3,1,2" becomes "9,3,1,2".
     */
    private void upgradeTo113(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("INSERT INTO dotWootLatest (_ID) values (9)");
            db.execSQL("UPDATE dotWootLatest SET LAST_CHANGE=1, BUY_URL='x'");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
            throw (e);
        } finally {
            db.endTransaction();
        }

        // manual migrate page order pref
        SharedPreferences prefs = myContext.getSharedPreferences(myContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Uses the same preferences file as the settings screens.
        String def = myContext.getString(R.string.default_page_order);
        String pageOrder = prefs.getString("pageOrderPref", def);
        // The comparison is on the exact string, so a stored order that differs from the default
        // only in spacing counts as customized.
        if (!def.equals(pageOrder)) {
            pageOrder = "9," + pageOrder;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pageOrderPref", pageOrder);
        // apply writes to disk in the background but updates the in-memory values at once, so the
        // cache rebuilt below already sees the new order.
        editor.apply();
        WootPageOrderManager manager = new WootPageOrderManager(myContext);
        manager.populatePageOrderCache(prefs);
    }

    /**
     * Does what upgradeTo113 does, with id 10. Run one after the other from an older version, the
     * example order goes from "3,1,2" to "9,3,1,2" to "10,9,3,1,2".
     */
    private void upgradeTo115(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("INSERT INTO dotWootLatest (_ID) values (10)");
            db.execSQL("UPDATE dotWootLatest SET LAST_CHANGE=1, BUY_URL='x'");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
            throw (e);
        } finally {
            db.endTransaction();
        }

        // manual migrate page order pref
        SharedPreferences prefs = myContext.getSharedPreferences(myContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String def = myContext.getString(R.string.default_page_order);
        String pageOrder = prefs.getString("pageOrderPref", def);
        if (!def.equals(pageOrder)) {
            pageOrder = "10," + pageOrder;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pageOrderPref", pageOrder);
        editor.apply();
        WootPageOrderManager manager = new WootPageOrderManager(myContext);
        manager.populatePageOrderCache(prefs);
    }

    /**
     * Follows the same pattern with id 11, which completes the example chain as "11,10,9,3,1,2"
     * and leaves rows 9 to 11 present.
     */
    private void upgradeTo117(SQLiteDatabase db) {
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        try {
            db.beginTransaction();
            db.execSQL("INSERT INTO dotWootLatest (_ID) values (11)");
            db.execSQL("UPDATE dotWootLatest SET LAST_CHANGE=1, BUY_URL='x'");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            crash.recordException(e);
            throw (e);
        } finally {
            db.endTransaction();
        }

        // manual migrate page order pref
        SharedPreferences prefs = myContext.getSharedPreferences(myContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String def = myContext.getString(R.string.default_page_order);
        String pageOrder = prefs.getString("pageOrderPref", def);
        if (!def.equals(pageOrder)) {
            pageOrder = "11," + pageOrder;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pageOrderPref", pageOrder);
        editor.apply();
        WootPageOrderManager manager = new WootPageOrderManager(myContext);
        manager.populatePageOrderCache(prefs);
    }
}
