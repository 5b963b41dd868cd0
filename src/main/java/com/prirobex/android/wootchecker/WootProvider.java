/*
 * Serves SQLite data through a ContentProvider: the latest items in the dotWootLatest table,
 * reached by /woot and /woot/<id>, and a VISIT table reached by /visit. A UriMatcher maps each URI
 * to a table, and an id URI adds an "_id = <id>" condition ahead of any caller selection. Each
 * matched delete and update, and each successful insert on /woot, notifies observers of the URI.
 * Queries register the returned cursor for those notifications. onCreate opens the one writable
 * database that all other methods use.
 */
package com.prirobex.android.wootchecker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class WootProvider extends ContentProvider {

    public static final String PROVIDER_NAME = "com.prirobex.android.wootchecker.wootprovider";
    /**
     * Base URI for the item table; appending a row id addresses a single item.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/woot");
    /**
     * URI for the VISIT table, which is read and changed through query, insert, update and delete
     * alike.
     */
    public static final Uri VISIT_URI = Uri.parse("content://" + PROVIDER_NAME + "/visit");

    private static final String CONTENT_TYPE =
            "vnd.android.cursor.item/vnd.prirobex.woot";

    /**
     * Column names that callers use in projections and ContentValues for the item table.
     */
    public static final String _ID = "_id";
    public static final String COL_PRODUCT = "PRODUCT";
    public static final String COL_TEASER = "TEASER";
    public static final String COL_IMAGE_URL = "IMAGE_URL";
    public static final String COL_ALTIMAGEURLS = "ALTIMAGEURLS";
    public static final String COL_ITEM_NAME = "ITEM_NAME";
    public static final String COL_ITEM_CONDITION = "ITEM_CONDITION";
    public static final String COL_DESCRIPTION = "DESCRIPTION";
    public static final String COL_SHIPPING = "SHIPPING";
    public static final String COL_LAST_CHANGE = "LAST_CHANGE";
    public static final String COL_COMMENTS_URL = "COMMENTS_URL";
    public static final String COL_AMOUNT = "AMOUNT";
    public static final String COL_ITEM_URL = "ITEM_URL";
    public static final String COL_BUY_URL = "BUY_URL";
    public static final String COL_WOOT_OFF = "WOOT_OFF";
    public static final String COL_SUBTITLE = "SUBTITLE";
    public static final String COL_SOLD_OUT = "SOLD_OUT";
    public static final String COL_SOLD_OUT_PERCENT = "SOLD_OUT_PERCENT";

    // Numeric codes for the matched Uri kinds
    private static final int WOOTS = 1;
    /**
     * Matched for "woot/#", where "#" accepts only a numeric segment.
     */
    private static final int WOOT_ID = 2;
    private static final int VISIT = 3;

    static final private UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "woot", WOOTS);
        uriMatcher.addURI(PROVIDER_NAME, "woot/#", WOOT_ID);
        uriMatcher.addURI(PROVIDER_NAME, "visit", VISIT);
    }

    private static final String WOOT_TABLE = "dotWootLatest";
    private static final String VISIT_TABLE = "VISIT";

    private SQLiteDatabase db;

    @Override
    public int delete(Uri uri, String selection,
                      String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)){
            case WOOTS:
                count = db.delete(WOOT_TABLE, selection, selectionArgs);
                break;
            case WOOT_ID:
                String id = uri.getPathSegments().get(1);
                count = db.delete(WOOT_TABLE, _ID +  " = " + id +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case VISIT:
                // Delete on VISIT removes no rows; instead it sets the column named VISIT to 0 in
                // the matching rows, and count is the number updated.
                ContentValues contentValues = new ContentValues();
                contentValues.put(VISIT_TABLE, 0);
                count = db.update(VISIT_TABLE, contentValues, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri);
        }
        // Observers are notified for every matched delete, even when no rows were affected.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)){
            case WOOT_ID:
                return CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        long row;

        switch (uriMatcher.match(uri)) {
            case WOOTS:
                // SQLiteDatabase.insert returns -1 on failure, so a non-positive row id ends in an
                // SQLException instead of a URI.
                row = db.insert(WOOT_TABLE, "", values);
                // If record is added successfully
                if(row > 0) {
                    // A new row with id 7 yields the URI CONTENT_URI/7, and observers of that item
                    // URI are notified.
                    Uri _uri = ContentUris.withAppendedId(CONTENT_URI, row);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            case VISIT:
                // Insert on VISIT adds no row: it updates every existing VISIT row with the given
                // values, sends no notification, and returns VISIT_URI even when nothing changed.
                db.update(VISIT_TABLE, values, null, null);
                return VISIT_URI;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public synchronized boolean onCreate() {
        Context context = getContext();
        // The schema version comes from WootDBHelper.getVersion, so the helper decides whether to
        // create or upgrade before the first use.
        WootDBHelper dbHelper = new WootDBHelper(context, WootDBHelper.getVersion(context));
        /**
         * Create a write able database which will trigger its
         * creation if it doesn't already exist.
         */
        db = dbHelper.getWritableDatabase();
        // Returning false tells the platform the provider could not start.
        return (db != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case WOOTS:
                sqLiteQueryBuilder.setTables(WOOT_TABLE);
                break;
            case WOOT_ID:
                // Same id extraction as in delete; the id condition is ANDed with any selection
                // passed to query.
                sqLiteQueryBuilder.appendWhere( _ID + " = " + uri.getPathSegments().get(1));
                sqLiteQueryBuilder.setTables(WOOT_TABLE);
                break;
            case VISIT:
                sqLiteQueryBuilder.setTables(VISIT_TABLE);
                break;
            default:
                break;
        }
        // With no sort order given, rows come back in ascending _id order.
        if (sortOrder == null || sortOrder.equals("")){
            sortOrder = _ID;
        }

        Cursor c = sqLiteQueryBuilder.query(
                db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        // Registering the URI lets this cursor see the notifyChange calls made by insert, update
        // and delete on the same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;

        switch (uriMatcher.match(uri)){
            case WOOTS:
                count = db.update(WOOT_TABLE, values,
                        selection, selectionArgs);
                break;
            case WOOT_ID:
                // As in delete, the id from the path is combined with the caller's selection,
                // which is wrapped in parentheses so its OR terms stay inside the id match.
                count = db.update(WOOT_TABLE, values,
                        _ID + " = " + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection + ')' : ""), selectionArgs);
                break;
            case VISIT:
                count = db.update(VISIT_TABLE, values,
                        selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri );
        }

        // Observers are notified for every matched update, whatever the row count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
