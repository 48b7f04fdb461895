package com.meltador.app.models.handlers;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Base for per-table handlers. Subclasses pass the five getAll arguments to SQLiteDatabase.query
 * in the same order.
 */
public abstract class AbstractDataSource<T> {

    /**
     * Shared by every query in a subclass; this class neither opens nor closes it.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Datasource constructor with SQLite db
     */
    public AbstractDataSource(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Add an object to the table
     *
     * @param mObject
     */
    public abstract long insert(T mObject);

    /**
     * Add or replace instance of Object to the table
     *
     * @param mObject
     */
    public abstract long insertORreplace(T mObject);

    /**
     * Delete object passed as parameter
     *
     * @param mObject
     * @return boolean
     */
    public abstract boolean delete(T mObject);

    /**
     * Update calling object in DB
     *
     * @param mObject
     * @return boolean
     */
    public abstract boolean update(T mObject);

    /**
     * Return all rows of the table
     *
     * @return List<Object>
     */
    public abstract List<T> getAll();

    /**
     * Return rows of the table where criteria success
     *
     * @param selection     the conditions to select rows, formatted as an SQL WHERE clause
     * @param selectionArgs values for the placeholders in the selection
     * @param groupBy       how to group the rows, formatted as an SQL GROUP BY clause
     * @param having        which row groups to include, formatted as an SQL HAVING clause
     * @param orderBy       how to order the rows, formatted as an SQL ORDER BY clause
     * @return List<Object>
     */
    public abstract List<T> getAll(
            String selection, String[] selectionArgs, String groupBy, String having, String orderBy);
}
