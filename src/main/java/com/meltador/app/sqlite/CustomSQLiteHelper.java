/*
 * Keeps the app's local SQLite database, named MeltaDor at version 4, with three tables: user,
 * category and gallery. Android calls onCreate on first open and onUpgrade when an older version
 * is opened. The upgrade path drops all three tables and rebuilds them, so no rows survive a
 * version change.
 */
package com.meltador.app.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CustomSQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes existing installs run onUpgrade on the next open, which deletes
     * every stored row.
     */
    private static final int DATABASE_VERSION   = 4;
    private static final String DATABASE_NAME   = "MeltaDor";

    public CustomSQLiteHelper(Context context ) {
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        // Create user table
        String   CREATE_USERINFO_TABLE  = "CREATE TABLE IF NOT EXISTS user ( "
                + "id TEXT PRIMARY KEY, "
                + "name TEXT NOT NULL DEFAULT '', "
                + "first_name TEXT NOT NULL DEFAULT '', "
                + "last_name TEXT NOT NULL DEFAULT '', "
                + "gender INTEGER NOT NULL DEFAULT 1, "
                + "birthday TEXT NOT NULL DEFAULT '', "
                + "photo TEXT NOT NULL DEFAULT '', "
                + "device TEXT NOT NULL DEFAULT '', "
                + "lat DOUBLE NOT NULL DEFAULT 0, "
                + "lng DOUBLE NOT NULL DEFAULT 0, "
                + "category TEXT NOT NULL DEFAULT '', "
                + "registered_time TEXT NOT NULL DEFAULT '', "
                + "contact_mail TEXT NOT NULL DEFAULT '', "
                + "tag TEXT NOT NULL DEFAULT '', "
                + "about TEXT NOT NULL DEFAULT '', "
                + "category_count INTEGER NOT NULL DEFAULT 0,"
                + "gallery_count INTEGER NOT NULL DEFAULT 0)";

        // IF NOT EXISTS lets truncateAllTables call onCreate again without failing if a table is
        // still there.
        db.execSQL( CREATE_USERINFO_TABLE );

        // create category table.
        String CREATE_CATEGORYINFO_TABLE = "CREATE TABLE IF NOT EXISTS category ( "
                + "id INTEGER PRIMARY KEY, "
                + "name TEXT NOT NULL DEFAULT '')";
        db.execSQL( CREATE_CATEGORYINFO_TABLE );

        // create gallery table.
        String CREATE_GALLERYINFO_TABLE = "CREATE TABLE IF NOT EXISTS gallery ( "
                + "id INTEGER PRIMARY KEY, "
                + "url TEXT NOT NULL DEFAULT '')";
        db.execSQL( CREATE_GALLERYINFO_TABLE );
    }

    /**
     * The oldVersion and newVersion values are ignored, so every upgrade, for example from 3 to 4,
     * rebuilds the schema from scratch rather than migrating it.
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        // Drop all tables and recreate them
        truncateAllTables( db );
    }

    public void truncateTable( SQLiteDatabase db, String tableName ) {
        // This drops the whole table rather than deleting its rows, so the table stops existing
        // until onCreate runs again.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    public void truncateAllTables( SQLiteDatabase db ) {
        truncateTable( db, "user" );
        truncateTable( db, "category" );
        truncateTable( db, "gallery" );

        // Recreating the tables here is required, because after the drops above any query against
        // user, category or gallery would fail.
        onCreate(db);
    }
}
