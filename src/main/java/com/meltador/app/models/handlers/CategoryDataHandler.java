/*
 * Stores and loads Category objects in the category table through the database held by the base
 * class. Objects become rows through generateContentValuesFromObject, and rows become objects
 * through the Category cursor constructor. Delete and update for a single object match on the id
 * column, putting the id straight into the WHERE text. Each getAll walks every returned row into a
 * new list and closes its cursor, while rawQuery leaves closing to its caller.
 */
package com.meltador.app.models.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltador.app.models.Category;
import com.meltador.app.sqlite.CustomSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class CategoryDataHandler extends AbstractDataSource<Category> {

    public static final String TABLE_NAME = "category";

    /**
     * Column Name
     */

    public static final String COLUMN_ID = "id";

    /**
     * Used only by truncateTable, which needs the helper's table operations.
     */
    private CustomSQLiteHelper mDbHelper;

    public CategoryDataHandler(CustomSQLiteHelper _dbHelper, SQLiteDatabase database) {

        super(database);
        mDbHelper = _dbHelper;

    }

    public void truncateTable() {
        mDbHelper.truncateTable(mDatabase, TABLE_NAME);
        // The helper drops the table; onCreate makes it again, empty.
        mDbHelper.onCreate(mDatabase);
    }

    /**
     * Returns 0 for a null object. Otherwise it returns the row id from SQLiteDatabase.insert,
     * which is -1 when the insert fails.
     */
    @Override
    public long insert(Category mObject) {

        long insertID = 0;

        if (mObject != null) {
            insertID = mDatabase.insert(TABLE_NAME, null, mObject.generateContentValuesFromObject());
        }

        return insertID;
    }

    /**
     * A row that conflicts on a unique or primary key is replaced. The result of
     * insertWithOnConflict is discarded, so this returns 0 on every call and throws on a null
     * object.
     */
    @Override
    public long insertORreplace(Category mObject) {

        mDatabase.insertWithOnConflict(TABLE_NAME, null, mObject.generateContentValuesFromObject(),
                SQLiteDatabase.CONFLICT_REPLACE);

        return 0;
    }

    /**
     * For a Category with id 5, the clause is id = 5. The result is true only if at least one row
     * was removed.
     */
    @Override
    public boolean delete(Category mObject) {

        boolean isOK = false;
        if (mObject != null) {

            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = " + mObject.getId(), null);
            isOK = result != 0;

        }

        return isOK;
    }

    /**
     * Passes the caller's clause and arguments straight through and drops the count. A null
     * condition removes every row.
     */
    public void delete(String condition, String[] values) {
        mDatabase.delete(TABLE_NAME, condition, values);
    }

    /**
     * Overwrites the matching row with every field of the object. The result is false for null, or
     * when no row has that id.
     */
    @Override
    public boolean update(Category mObject) {

        boolean isOK = false;
        if (mObject != null) {

            int result = mDatabase.update(TABLE_NAME, mObject.generateContentValuesFromObject(),
                    COLUMN_ID + " = " + mObject.getId(), null);
            isOK = result != 0;
        }
        return isOK;
    }

    /**
     * moveToFirst is false for an empty result, so an empty table gives an empty list rather than
     * null.
     */
    @Override
    public List<Category> getAll() {


        Cursor cursor = mDatabase.query(TABLE_NAME, null, null, null, null,
                null, null);

        List<Category> dataList = new ArrayList<Category>();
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
    public List<Category> getAll(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        Cursor cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, groupBy, having, orderBy);

        List<Category> dataList = new ArrayList<Category>();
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
        // Unlike getAll, this returns the cursor open, so the caller must close it.
        return mDatabase.rawQuery(query, null);
    }

    /**
     * Returns null only for a null cursor. Otherwise it builds a Category from the row the cursor
     * is on.
     */
    public Category generateObjectFromCursor(Cursor cursor) {

        return (cursor == null) ? null : new Category(cursor);
    }

}
