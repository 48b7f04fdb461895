package com.meltador.app.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * One activity (sport) a user can share. Ids are those of GlobalConstant.getCategoryData; the
 * checked flag only serves the selection screen and is not stored.
 */
public class Category implements Serializable {

	private int id = 0;
	private String name = "";
	private boolean checked = false;

	public Category(int id, String name) {
		setId(id);
		setName(name);
	}

	public Category(Cursor cursor) {

		setId(cursor.getInt(cursor.getColumnIndex("id")));
		setName(cursor.getString(cursor.getColumnIndex("name")));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Keys match the category table's columns, which the Cursor constructor reads back.
	 */
	public ContentValues generateContentValuesFromObject() {

		ContentValues values = new ContentValues();

		values.put("id", getId());
		values.put("name", getName());

		return values;
	}
}
