/*
 * Holds fixed app-wide values, builds the catalogue of activity categories, and builds the paths
 * for temporary image files. getCategoryData rebuilds four named lists on every call and numbers
 * the categories with one running ID, so IDs are unique across groups. getCategoryById depends on
 * that numbering: it joins the lists in the same order and indexes the result by ID. The path
 * helpers are nested, and each one adds its own name to the result of the helper above it.
 */
package com.meltador.app.globals;

import android.os.Environment;

import com.meltador.app.models.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Global constants.
 */
public class GlobalConstant {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public final static String API_FLAG_SUCCESS = "1";
	public final static String API_FLAG_NODATA = "2";	
	public static final int DEVICE_TYPE = 2;
	public static final int USER_PHOTO_TYPE_PROFILE = 1;
	public static final int USER_PHOTO_TYPE_GALLERY = 2;
	public static final int USER_GALLERY_MAX_COUNT = 5;
	public static final String USER_BIRTHDAY_FORMAT = "yyyy-MM-dd";
	
	public static final String URL_ABOUT_US = "http://about.example/aboutus.html";
	
	/**
	 * The keys are FITNESS, SPORTS, OUTDOOR and WATER SPORTS. Each call returns a new HashMap with
	 * new lists, so a caller can change it without affecting later calls. IDs run 0–11 for
	 * fitness, 12–24 for sports, 25–33 for outdoor and 34–42 for water sports.
	 */
	public static HashMap<String, List<Category>> getCategoryData() {
		
		HashMap<String, List<Category>> mapCategoryList = new HashMap<String, List<Category>>();

		int ID = 0;

		List<Category> listFitness = new ArrayList<Category>();
		String[] arrFitness = new String[] { "Barre", "CrossFit", "Cycling", "Fitness Classes",
				"Orange Theory", "Pilates", "Running", "Spin", "Swimming",
				"Walking", "Weightlifting", "Yoga" };

		// Fitness IDs use j alone because ID is still 0 at this point.
		for (int j = 0; j < arrFitness.length; j++) {			
			listFitness.add(new Category(j, arrFitness[j]));
		}

		mapCategoryList.put("FITNESS", listFitness);
		// Moves the running ID past this group: it becomes 12 after fitness, so Baseball gets ID
		// 12.
		ID += arrFitness.length;

		List<Category> listSports = new ArrayList<Category>();
		String[] arrSports = new String[] { "Baseball", "Basketball", "Cricket", "Golf",
				"Hockey", "Martial Arts", "Racket/hand Ball", "Rec Sports",
				"Rugby", "Soccer", "Softball", "Tennis", "Volleyball" };

		for (int j = 0; j < arrSports.length; j++) {
			listSports.add(new Category(ID + j ,arrSports[j]));
		}

		mapCategoryList.put("SPORTS", listSports);
		ID += arrSports.length;

		List<Category> listOutDoor = new ArrayList<Category>();
		String[] arrOutDoor = new String[] { "Backpacking", "Camping", "Equestrian",
				"Fishing", "Hiking", "Hunting", "Motocross", "Mountain Bike",
				"Rock Climbing" };

		for (int j = 0; j < arrOutDoor.length; j++) {
			listOutDoor.add(new Category(ID + j, arrOutDoor[j]));
		}

		mapCategoryList.put("OUTDOOR", listOutDoor);
		ID += arrOutDoor.length;

		List<Category> listWaterSports = new ArrayList<Category>();
		String[] arrWaterSports = new String[] { "Boating", "Kayaking",
				"Kite/Wind Surfing", "River Rafting", "Sailing", "Scuba/Snorkel",
				"Ski/Wakeboard", "Stand-up Paddleboard", "Surfing" };

		for (int j = 0; j < arrWaterSports.length; j++) {
			listWaterSports.add(new Category(ID + j, arrWaterSports[j]));			
		}

		mapCategoryList.put("WATER SPORTS", listWaterSports);
		
		return mapCategoryList;
	}
	
	/**
	 * The list index matches the ID only because the lists are appended in the same order in which
	 * getCategoryData assigned IDs, so reordering either side breaks the lookup. Each call
	 * rebuilds the whole catalogue. An ID outside 0–42, such as 43, throws
	 * IndexOutOfBoundsException.
	 */
	public static final Category getCategoryById(int nID) {
		HashMap<String, List<Category>> mapCategoryList = getCategoryData();
		
		List<Category> listAll = new ArrayList<Category>();
		listAll.addAll(mapCategoryList.get("FITNESS"));
		listAll.addAll(mapCategoryList.get("SPORTS"));
		listAll.addAll(mapCategoryList.get("OUTDOOR"));
		listAll.addAll(mapCategoryList.get("WATER SPORTS"));
		
		return listAll.get(nID);
	}
	
	/**
	 * All paths sit under the hidden ".Meltador" folder on external storage. For example, the
	 * camera file is "<storage>/.Meltador/temp/camera_temp.jpg". Names are fixed, so repeated calls
	 * return the same path.
	 */
	public static String getHomeDirPath() {

		// This is the root of public external storage. Only the path is returned and no directory
		// is created.
		File extStore = Environment.getExternalStorageDirectory();
		return String.format("%s/%s", extStore.getPath(), ".Meltador");
	}

	public static String getTempDirpath() {

		return String.format("%s/%s", GlobalConstant.getHomeDirPath(), "temp");
	}

	public static String getCameraTempFilePath() {

		return String.format("%s/%s", GlobalConstant.getTempDirpath(), "camera_temp.jpg");
	}

	public static String getCropTempFilePath() {

		return String.format("%s/%s", GlobalConstant.getTempDirpath(), "crop_temp.jpg");
	}
	
	public static String getLargeImageTempFilePath() {
		
		return String.format("%s/%s", GlobalConstant.getTempDirpath(), "temp_large_image.jpg");
	}
}
