/*
 * Holds the fields of one chat message, filled either through setters or from a JSON object whose
 * keys match the field names, except message_from. Keys that are absent or null leave the
 * defaults, which are empty strings, zero and false. buildFromJSONArray turns a JSON array into a
 * list of messages, one per element. getMessageTime converts the stored server time string into
 * display text through ConversionUtils.
 */
package com.meltador.app.models;

import com.meltador.app.utils.ConversionUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

	private String uID = "";
	private String touID = "";
	private boolean rFlag = false;
	private String mText = "";
	private String mTime = "";
	private int mID = 0;
	private boolean messageFrom = false;
	
	public ChatMessage() {
		
	}

	/**
	 * Keys are read in the order written, so an exception stops at the failing key: fields read
	 * before it keep their values and later ones keep their defaults. An example is a non-numeric
	 * mID, which getInt cannot convert. rFlag and message_from arrive as integers and become true
	 * only above zero, so 2 gives true while 0 or -1 give false.
	 */
	public ChatMessage(JSONObject objMessage) {

		try {

			if (objMessage.has("uID") && !objMessage.isNull("uID")) {
				setUID(objMessage.getString("uID"));
			}
			
			if (objMessage.has("touID") && !objMessage.isNull("touID")) {
				setTouID(objMessage.getString("touID"));
			}
			
			if (objMessage.has("rFlag") && !objMessage.isNull("rFlag")) {
				setrFlag(objMessage.getInt("rFlag") > 0);
			}
			
			if (objMessage.has("mText") && !objMessage.isNull("mText")) {
				setmText(objMessage.getString("mText"));
			}
			
			if (objMessage.has("mTime") && !objMessage.isNull("mTime")) {
				setmTime(objMessage.getString("mTime"));
			}

			if (objMessage.has("mID") && !objMessage.isNull("mID")) {
				setmID(objMessage.getInt("mID"));
			}

			if (objMessage.has("message_from") && !objMessage.isNull("message_from")) {
				setMessageFrom(objMessage.getInt("message_from") > 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getUID() {
		return uID;
	}

	public void setUID(String uID) {
		this.uID = uID;
	}

	public String getTouID() {
		return touID;
	}

	public void setTouID(String touID) {
		this.touID = touID;
	}

	public boolean isrFlag() {
		return rFlag;
	}

	public void setrFlag(boolean rFlag) {
		this.rFlag = rFlag;
	}

	public String getmText() {
		return mText;
	}

	public void setmText(String mText) {
		this.mText = mText;
	}

	public String getmTime() {
		return mTime;
	}

	public void setmTime(String mTime) {
		this.mTime = mTime;
	}

	public int getmID() {
		return mID;
	}

	public void setmID(int mID) {
		this.mID = mID;
	}
	
	public boolean isMessageFrom() {
		return messageFrom;
	}

	public void setMessageFrom(boolean messageFrom) {
		this.messageFrom = messageFrom;
	}

	/**
	 * Elements are added in array order. A JSONException, such as an element that is not an
	 * object, is printed, and the list built up to that point is returned, so the result can be
	 * partial.
	 */
	public static ArrayList<ChatMessage> buildFromJSONArray(JSONArray jsonArray) {

		ArrayList<ChatMessage> dataList = new ArrayList<ChatMessage>();

		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				dataList.add(new ChatMessage(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * Parses mTime with the server date-time format and writes the parsed date back out in the
	 * chat message time format.
	 */
	public String getMessageTime() {

		String time = "";

		try {

			time = ConversionUtils.convertDateToString(ConversionUtils.convertStringToDate(getmTime(),
					ConversionUtils.SERVER_DATETIME_FORMAT, true), ConversionUtils.CHAT_MESSAGE_TIME_FORMAT, false);

		} catch (Exception e) {
			// an unparsable time yields an empty string
		}

		return time;
	}
}
