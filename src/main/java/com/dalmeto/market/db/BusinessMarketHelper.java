/*
 * Creates and upgrades the local SQLite store for the market: one category table keyed by category
 * ID and one fodders table of content rows, indexed by type ID. SQLiteOpenHelper calls onCreate
 * the first time the database is opened, and calls onUpgrade when DATABASE_VERSION is raised.
 * Upgrading drops both tables and rebuilds them, so all cached rows are lost.
 */
package com.dalmeto.market.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BusinessMarketHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "business_market.db";

    private static final int DATABASE_VERSION = 1;

    public BusinessMarketHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Category ID is the primary key, so each category can have at most one row. The data1 to
        // data3 columns are created but not written by the shown code.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + BusinessMarketColumns.TABLE_CATEGORY + "("
                + BusinessMarketColumns.CATEGORY_ID + " TEXT PRIMARY KEY, "+  

                BusinessMarketColumns.TIMEOUT + " INTEGER," +

                BusinessMarketColumns.TOTAL_COUNT + " INTEGER, " +
                
                "data1 TEXT, data2 TEXT, data3 TEXT" + ")");
        // Fodder rows get an autoincrement _id and are grouped by type_id; many rows can share one
        // type ID.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + BusinessMarketColumns.TABLE_FODDERS + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+              
              
                BusinessMarketColumns.TYPE_ID + " TEXT, " +
                
                BusinessMarketColumns.CONTENT_ID + " TEXT, " +
                
                BusinessMarketColumns.CONTENT_NAME + " TEXT, " +
                
                BusinessMarketColumns.ICON_URL + " TEXT, " +
                
                BusinessMarketColumns.DOWN_TIMES + " TEXT, " +
                
                BusinessMarketColumns.SUBCATEGORY + " TEXT, " +
                
                "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT" + ")");
        // This statement has no IF NOT EXISTS, so it only succeeds when the index is absent. That
        // holds on first creation, and after onUpgrade, because dropping a table in SQLite also
        // drops its indexes.
        db.execSQL("create index typeid on " + BusinessMarketColumns.TABLE_FODDERS + "("+BusinessMarketColumns.TYPE_ID+")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops and the rebuild run in one transaction, so the schema change is applied as a
        // unit.
        db.beginTransaction();
        db.execSQL("DROP TABLE IF EXISTS " + BusinessMarketColumns.TABLE_CATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + BusinessMarketColumns.TABLE_FODDERS);
        onCreate(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
