/*
 * Holds one user's profile, built from a server JSON object, from a row of the local user table,
 * or empty. Only the JSON constructor fills the category and gallery lists and the list-only
 * fields: distance, connected time, message and message check. The Cursor constructor and
 * generateContentValuesFromObject skip those, so a user read back from the table has empty lists
 * and default list fields. The helpers turn raw values into display values: age from the birthday,
 * whole miles from the distance, a date from the connected time, and the activities two users
 * share.
 */
package com.meltador.app.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meltador.app.R;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.utils.ConversionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server sends it (JSON keys uID, uName, ...) and as the local user table stores it.
 * Users in lists also carry their distance from the caller and, for mates, the connected time and
 * the last message.
 */
public class User implements Serializable {

	/**
	 * These are the defaults the JSON constructor falls back on; for example, gender stays 1
	 * unless the server sends uGender.
	 */
	private String id = "";
	private String name = "";
	private String firstName = "";
	private String lastName = "";
	private int gender = 1;
	private String birthday = "";
	private String photo = "";
	private String device = "";
	private double lat = 0;
	private double lng = 0;
	private String category = "";
	private String registeredTime = "";
	private String contactMail = "";
	private String tag = "";
	private String about = "";
	private int categoryCount = 0;

	/**
	 * Filled by the JSON constructor or the setters. generateContentValuesFromObject stores only
	 * the gallery list's size.
	 */
	private List<Category> categoryList = new ArrayList<Category>();
	private List<Gallery> galleryList = new ArrayList<Gallery>();

	/**
	 * The distance from the caller, as the server sends it in lists. It is not kept in the user
	 * table.
	 */
	private double distance = 0;
	private String connectedTime = "";
	private String message = "";
	private int messageCheck = 0;

	public User() {

	}

	/**
	 * Keys absent or null keep the defaults above.
	 */
	public User(JSONObject obj) {

		setId(obj.optString("uID", id));
		setName(string(obj, "uName", name));
		setFirstName(string(obj, "uFirstName", firstName));
		setLastName(string(obj, "uLastName", lastName));
		setGender(obj.optInt("uGender", gender));
		setBirthday(string(obj, "uBirthday", birthday));
		setPhoto(string(obj, "uPhoto", photo));
		setDevice(string(obj, "uDevice", device));
		setLat(obj.optDouble("uLat", lat));
		// Longitude is read from the key uLog.
		setLng(obj.optDouble("uLog", lng));
		setCategory(string(obj, "uCategory", category));
		setRegisteredTime(string(obj, "uRegisteredTime", registeredTime));
		setContactMail(string(obj, "uContactMail", contactMail));
		setTag(string(obj, "uTag", tag));
		setAbout(string(obj, "uAbout", about));
		setCategoryCount(obj.optInt("uCategoryCount", categoryCount));
		// A missing or unparseable value falls back to the default 0.
		setDistance(obj.optDouble("uDistance", distance));
		setConnectedTime(string(obj, "connected_time", connectedTime));
		setMessage(string(obj, "message", message));
		setMessageCheck(obj.optInt("message_check", messageCheck));

		JSONArray categories = obj.optJSONArray("categories");
		// A missing categories key, or one that is not an array, leaves the list empty. Entries
		// that are not objects are skipped.
		for (int i = 0; categories != null && i < categories.length(); i++) {
			JSONObject objCategory = categories.optJSONObject(i);
			if (objCategory != null) {
				// A missing id becomes 0 and a missing name becomes an empty string.
				categoryList.add(new Category(objCategory.optInt("id"), objCategory.optString("name")));
			}
		}

		JSONArray gallery = obj.optJSONArray("gallery");
		for (int i = 0; gallery != null && i < gallery.length(); i++) {
			JSONObject objGallery = gallery.optJSONObject(i);
			if (objGallery != null) {
				galleryList.add(new Gallery(objGallery));
			}
		}
	}

	/**
	 * Reads only the table's profile columns. Categories, gallery, distance, connected time,
	 * message and message check keep their defaults.
	 */
	public User(Cursor cursor) {

		setId(cursor.getString(cursor.getColumnIndex("id")));
		setName(cursor.getString(cursor.getColumnIndex("name")));
		setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
		setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
		setGender(cursor.getInt(cursor.getColumnIndex("gender")));
		setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
		setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
		setDevice(cursor.getString(cursor.getColumnIndex("device")));
		setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
		setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
		setCategory(cursor.getString(cursor.getColumnIndex("category")));
		setRegisteredTime(cursor.getString(cursor.getColumnIndex("registered_time")));
		setContactMail(cursor.getString(cursor.getColumnIndex("contact_mail")));
		setTag(cursor.getString(cursor.getColumnIndex("tag")));
		setAbout(cursor.getString(cursor.getColumnIndex("about")));
		setCategoryCount(cursor.getInt(cursor.getColumnIndex("category_count")));
	}

	private static String string(JSONObject obj, String key, String defValue) {
		// isNull is true both for an absent key and for a JSON null, so both keep the default. Any
		// other value is turned into text, e.g. 25 becomes "25".
		return obj.isNull(key) ? defValue : obj.optString(key, defValue);
	}

	/**
	 * Keys match the user table's columns; gallery_count is the size of the gallery list.
	 */
	public ContentValues generateContentValuesFromObject() {

		ContentValues values = new ContentValues();

		values.put("id", getId());
		values.put("name", getName());
		values.put("first_name", getFirstName());
		values.put("last_name", getLastName());
		values.put("gender", getGender());
		values.put("birthday", getBirthday());
		values.put("photo", getPhoto());
		values.put("device", getDevice());
		values.put("lat", getLat());
		values.put("lng", getLng());
		values.put("category", getCategory());
		values.put("registered_time", getRegisteredTime());
		values.put("contact_mail", getContactMail());
		values.put("tag", getTag());
		values.put("about", getAbout());
		values.put("category_count", getCategoryCount());
		values.put("gallery_count", getGalleryList().size());

		return values;
	}

	/**
	 * A non-object element ends the loop; users read before it are still returned.
	 */
	public static ArrayList<User> buildFromJSONArray(JSONArray jsonArray) {

		ArrayList<User> dataList = new ArrayList<User>();

		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				dataList.add(new User(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * Whole years since the birthday (yyyy-MM-dd); 0 when the birthday is unknown.
	 */
	public int getAge() {

		Date date = ConversionUtils.convertStringToDate(getBirthday(), GlobalConstant.USER_BIRTHDAY_FORMAT, false);
		if (date == null) {
			return 0;
		}
		Calendar birth = Calendar.getInstance();
		birth.setTime(date);
		Calendar now = Calendar.getInstance();

		// The year difference, less one if this year's birthday hasn't come yet. Born on month 8,
		// day 20 of some year and checked on month 5 of the year 34 later gives 34 - 1 = 33; from
		// month 8, day 20 on it stays 34.
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * The distance from the caller in whole miles; empty for the caller's own profile.
	 */
	public String getDistanceString(Context context, boolean own) {

		if (own) {
			return "";
		}
		// Rounded to the nearest whole mile, e.g. 2.5 becomes 3 and 2.4 becomes 2.
		return context.getString(R.string.x_miles_away, (int) Math.round(getDistance()));
	}

	/**
	 * The UTC connected time shown as a local date; empty when the server gave none.
	 */
	public String getConnectedTimeString(Context context) {

		Date date = ConversionUtils.convertStringToDate(getConnectedTime(), ConversionUtils.SERVER_DATETIME_FORMAT, true);
		if (date == null) {
			return "";
		}
		// Formatted as MM-dd-yyyy, e.g. month 3, day 7 reads as 03-07 followed by the year.
		return context.getString(R.string.connected_at, ConversionUtils.convertDateToString(date, "MM-dd-yyyy", false));
	}

	public boolean hasCategory(Category category) {

		// Matches by id only, so a category with the same id but another name still counts.
		for (Category mine : getCategoryList()) {
			if (mine.getId() == category.getId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The other user's categories that this user has too.
	 */
	public List<Category> getSharedActivities(User other) {

		// Keeps the order of the other user's list. If that list holds an id twice, it is added
		// twice.
		List<Category> shared = new ArrayList<Category>();
		for (Category category : other.getCategoryList()) {
			if (hasCategory(category)) {
				shared.add(category);
			}
		}
		return shared;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getRegisteredTime() {
		return registeredTime;
	}

	public void setRegisteredTime(String registeredTime) {
		this.registeredTime = registeredTime;
	}

	public String getContactMail() {
		return contactMail;
	}

	public void setContactMail(String contactMail) {
		this.contactMail = contactMail;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public int getCategoryCount() {
		return categoryCount;
	}

	public void setCategoryCount(int categoryCount) {
		this.categoryCount = categoryCount;
	}

	/**
	 * Returns the list held by this user, so adding to it changes this user.
	 */
	public List<Category> getCategoryList() {
		return categoryList;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show up here.
	 */
	public void setCategoryList(List<Category> categoryList) {
		this.categoryList = categoryList;
	}

	public List<Gallery> getGalleryList() {
		return galleryList;
	}

	/**
	 * Keeps the caller's list itself. generateContentValuesFromObject then reads its current size
	 * for gallery_count.
	 */
	public void setGalleryList(List<Gallery> galleryList) {
		this.galleryList = galleryList;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getConnectedTime() {
		return connectedTime;
	}

	public void setConnectedTime(String connectedTime) {
		this.connectedTime = connectedTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getMessageCheck() {
		return messageCheck;
	}

	public void setMessageCheck(int messageCheck) {
		this.messageCheck = messageCheck;
	}
}
