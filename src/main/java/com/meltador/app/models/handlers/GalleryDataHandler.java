/*
 * Keeps Gallery objects in the gallery table through the database from the base class. Writes use
 * Gallery.generateContentValuesFromObject and reads use the Gallery cursor constructor, whose id
 * and url keys line up. Delete and update for one object find the row by concatenating its id into
 * the clause. Both getAll methods copy all returned rows into a new list and close the cursor,
 * whereas rawQuery leaves the cursor open.
 */
package com.meltador.app.models.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltador.app.models.Gallery;
import com.meltador.app.sqlite.CustomSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class GalleryDataHandler extends AbstractDataSource<Gallery> {

    public static final String TABLE_NAME = "gallery";

    /**
     * Column Name
     */

    public static final String COLUMN_ID = "id";

    /**
     * Only truncateTable uses this, for the helper's table operations.
     */
    private CustomSQLiteHelper mDbHelper;

    public GalleryDataHandler(CustomSQLiteHelper _dbHelper, SQLiteDatabase database) {

        super(database);
        mDbHelper = _dbHelper;

    }

    public void truncateTable() {
        mDbHelper.truncateTable(mDatabase, TABLE_NAME);
        // The helper drops the table; onCreate makes it again, empty.
        mDbHelper.onCreate(mDatabase);
    }

    /**
     * A null object is skipped and gives 0. Otherwise the result is the new row id, or -1 if
     * SQLite rejects the row.
     */
    @Override
    public long insert(Gallery mObject) {

        long insertID = 0;

        if (mObject != null) {
            insertID = mDatabase.insert(TABLE_NAME, null, mObject.generateContentValuesFromObject());
        }

        return insertID;
    }

    /**
     * Any row that conflicts on a unique or primary key is replaced. The database result is
     * ignored, so 0 is returned every time, and a null object throws.
     */
    @Override
    public long insertORreplace(Gallery mObject) {

        mDatabase.insertWithOnConflict(TABLE_NAME, null, mObject.generateContentValuesFromObject(),
                SQLiteDatabase.CONFLICT_REPLACE);

        return 0;
    }

    /**
     * For a Gallery with id 12, the clause becomes id = 12. The result is true when a row was
     * deleted, and false for null or no match.
     */
    @Override
    public boolean delete(Gallery mObject) {

        boolean isOK = false;
        if (mObject != null) {

            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = " + mObject.getId(), null);
            isOK = result != 0;

        }

        return isOK;
    }

    /**
     * The caller's clause and values go to SQLite unchanged, and the count is discarded. A null
     * condition clears the table.
     */
    public void delete(String condition, String[] values) {
        mDatabase.delete(TABLE_NAME, condition, values);
    }

    /**
     * All fields of the object replace those of the row with the same id. The result is false for
     * null or when no row matched.
     */
    @Override
    public boolean update(Gallery mObject) {

        boolean isOK = false;
        if (mObject != null) {

            int result = mDatabase.update(TABLE_NAME, mObject.generateContentValuesFromObject(),
                    COLUMN_ID + " = " + mObject.getId(), null);
            isOK = result != 0;
        }
        return isOK;
    }

    /**
     * An empty table makes moveToFirst false, so the result is an empty list, never null.
     */
    @Override
    public List<Gallery> getAll() {


        Cursor cursor = mDatabase.query(TABLE_NAME, null, null, null, null,
                null, null);

        List<Gallery> dataList = new ArrayList<Gallery>();
        if (cursor != null && cursor.moveToFirst()) {

            while (!cursor.isAfterLast()) {
                dataList.add(generateObjectFromCursor(cursor));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        return dataList;
    }

    @Override
    public List<Gallery> getAll(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        Cursor cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, groupBy, having, orderBy);

        List<Gallery> dataList = new ArrayList<Gallery>();
        if (cursor != null && cursor.moveToFirst()) {

            while (!cursor.isAfterLast()) {
                dataList.add(generateObjectFromCursor(cursor));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return dataList;
    }

    /*  Method to execute a Raw Query  */
    public Cursor rawQuery(String query) {
        // The cursor comes back open, and the caller is responsible for closing it.
        return mDatabase.rawQuery(query, null);
    }

    /**
     * Yields null only when the cursor is null. Otherwise it wraps the cursor's current row in a
     * Gallery.
     */
    public Gallery generateObjectFromCursor(Cursor cursor) {

        return (cursor == null) ? null : new Gallery(cursor);
    }

}
