/*
 * Holds the id and URL of a gallery photo. It can be built empty, from a database row with id and
 * url columns, or from JSON with the keys gID and uPhoto. generateContentValuesFromObject turns it
 * back into a row.
 */
package com.meltador.app.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

public class Gallery implements Serializable {

	private int id = 0;
	private String url = "";

	public Gallery() {

	}

	/**
	 * The cursor must already sit on a row that has both an id column and a url column.
	 */
	public Gallery(Cursor cursor) {
		
		setId(cursor.getInt(cursor.getColumnIndex("id")));
		setUrl(cursor.getString(cursor.getColumnIndex("url")));
	}

	public Gallery(JSONObject objGallery) {

		try {

			if (objGallery.has("gID")) {
				setId(objGallery.getInt("gID"));
			}

			if (objGallery.has("uPhoto"))
				setUrl(objGallery.getString("uPhoto"));
		} catch (Exception e) {
			// malformed values keep the defaults
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The keys match the columns read by the Cursor constructor, so a stored object reads back
	 * with the same id and url.
	 */
	public ContentValues generateContentValuesFromObject() {

		ContentValues values = new ContentValues();

		values.put("id", getId());
		values.put("url", getUrl());

		return values;
	}
}
