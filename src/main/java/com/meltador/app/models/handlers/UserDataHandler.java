/*
 * Keeps User objects in the user table with the same insert, replace, delete, update and query
 * flow as the other table handlers, except that delete and update bind the id as a ? argument. On
 * top of that it returns the first stored user, fetches users by a comma-separated id list, and
 * rewrites the photo column. Every getAll closes its cursor, and rawQuery hands its cursor to the
 * caller.
 */
package com.meltador.app.models.handlers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltador.app.models.User;
import com.meltador.app.sqlite.CustomSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class UserDataHandler extends AbstractDataSource<User> {

    public static final String TABLE_NAME = "user";

    /**
     * Column Name
     */

    public static final String COLUMN_ID = "id";

    private CustomSQLiteHelper mDbHelper;

    public UserDataHandler(CustomSQLiteHelper _dbHelper, SQLiteDatabase database) {

        super(database);
        mDbHelper = _dbHelper;

    }

    public void truncateTable() {
        mDbHelper.truncateTable(mDatabase, TABLE_NAME);
        // The helper drops the table; onCreate makes it again, empty.
        mDbHelper.onCreate(mDatabase);
    }

    /**
     * Returns 0 for a null object. Otherwise it returns the row id of the insert, or -1 on
     * failure.
     */
    @Override
    public long insert(User mObject) {

        long insertID = 0;

        if (mObject != null) {
            insertID = mDatabase.insert(TABLE_NAME, null, mObject.generateContentValuesFromObject());
        }

        return insertID;
    }

    /**
     * Replaces a conflicting row on a unique or primary key. The outcome is ignored, so the method
     * returns 0 every time and throws on a null object.
     */
    @Override
    public long insertORreplace(User mObject) {

        mDatabase.insertWithOnConflict(TABLE_NAME, null, mObject.generateContentValuesFromObject(),
                SQLiteDatabase.CONFLICT_REPLACE);

        return 0;
    }

    /**
     * The id is bound as a string argument, so id 9 runs id = ? with the value "9". The result is
     * true when at least one row was deleted.
     */
    @Override
    public boolean delete(User mObject) {

        boolean isOK = false;
        if (mObject != null) {

            int result = mDatabase.delete(TABLE_NAME, COLUMN_ID + " = ?",
                    new String[]{String.valueOf(mObject.getId())});
            isOK = result != 0;

        }

        return isOK;
    }

    /**
     * The clause and values pass through unchanged, and the count is dropped. A null condition
     * deletes all users.
     */
    public void delete(String condition, String[] values) {
        mDatabase.delete(TABLE_NAME, condition, values);
    }

    /**
     * The id is bound through a placeholder, as in delete. The result is false for null, or when
     * no row has that id.
     */
    @Override
    public boolean update(User mObject) {

        boolean isOK = false;
        if (mObject != null) {

            int result = mDatabase.update(TABLE_NAME, mObject.generateContentValuesFromObject(),
                    COLUMN_ID + " = ?", new String[]{String.valueOf(mObject.getId())});
            isOK = result != 0;
        }
        return isOK;
    }

    /**
     * An empty table yields an empty list, because moveToFirst returns false.
     */
    @Override
    public List<User> getAll() {


        Cursor cursor = mDatabase.query(TABLE_NAME, null, null, null, null,
                null, null);

        List<User> dataList = new ArrayList<User>();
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
    public List<User> getAll(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        Cursor cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, groupBy, having, orderBy);

        List<User> dataList = new ArrayList<User>();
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
        // The caller receives the open cursor and must close it.
        return mDatabase.rawQuery(query, null);
    }

    /**
     * Returns null only for a null cursor. Otherwise it builds a User from the current row.
     */
    public User generateObjectFromCursor(Cursor cursor) {

        return (cursor == null) ? null : new User(cursor);
    }

    /**
     * Loads the whole table and returns its first row, or null when the table is empty. Which row
     * comes first is not fixed by any ORDER BY.
     */
    public User getUserInfo() {

        List<User> usersList = getAll();

        return (usersList.size() > 0) ? usersList.get(0) : null;
    }

    /**
     * The text is placed inside the IN list as given, so "3,7" builds id IN (3,7) with no bound
     * arguments. An empty string leaves the IN list empty.
     */
    public List<User> getUsersListByUserIds(String userids) {

        return getAll(COLUMN_ID + " IN (" + userids + ")", null, null, null, null);
    }

    /**
     * The null WHERE clause means every row in the table gets the new photo value, not only one
     * user.
     */
    public void updateUserPhoto(String photourl) {

        ContentValues values = new ContentValues();
        values.put("photo", photourl);

        mDatabase.update(TABLE_NAME, values, null, null);
    }
}
