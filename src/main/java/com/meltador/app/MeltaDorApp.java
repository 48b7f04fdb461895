/*
 * Holds process-wide state for the app. On creation it starts crash reporting, configures the
 * shared image loader, opens one writable SQLite database and builds a location helper. A static
 * reference to the running instance lets code without a Context reach these objects through
 * getInstance, which returns null until onCreate has run. getCurrentUser assembles the signed-in
 * user from three local tables using the shared helper and database, and caches it until
 * removeUserSession clears it or a caller forces a refetch. The analytics tracker is built only on
 * first request.
 */
package com.meltador.app;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.meltador.app.models.User;
import com.meltador.app.models.handlers.CategoryDataHandler;
import com.meltador.app.models.handlers.GalleryDataHandler;
import com.meltador.app.models.handlers.UserDataHandler;
import com.meltador.app.sqlite.CustomSQLiteHelper;
import com.meltador.app.utils.MyLocation;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.fabric.sdk.android.Fabric;

@SuppressWarnings("deprecation")
public class MeltaDorApp extends Application
{
    private static final String TAG = "MeltaDorApp";

    private static MeltaDorApp instance = null; // must be static object to let non-activity class access
    private DisplayImageOptions displayProfileOptions;
    private User user = null;

    private CustomSQLiteHelper mDbHelper;
    private SQLiteDatabase mDatabase;
    private MyLocation mLocation;
    private Tracker mTracker;

    @Override
    public void onCreate()
    {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Set inside onCreate, so getInstance gives null to any caller that runs before the
        // application object is created.
        instance = this;

        initImageLoader(getApplicationContext());

        displayProfileOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.img_profile_default)
                .build();

        mDbHelper = new CustomSQLiteHelper(getApplicationContext());
        // The database is opened once here and kept open; every data handler built in
        // getCurrentUser, and any caller of getDatabase, shares this same connection.
        mDatabase = mDbHelper.getWritableDatabase();

        mLocation = new MyLocation(getApplicationContext());
    }

    /**
     * ImageLoader is a process-wide singleton, so this configuration applies to every later image
     * load in the app. With LIFO ordering, the most recently requested image is fetched first.
     */
    public static void initImageLoader(Context context)
    {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);
    }

    public DisplayImageOptions getDisplayProfileOptions()
    {
        return displayProfileOptions;
    }

    public static MeltaDorApp getInstance()
    {
        return instance;
    }

    public User getCurrentUser(boolean forceFetch)
    {
        // Rebuilds the user when nothing is cached or forceFetch is true; otherwise the cached
        // object is returned, so local table changes are not seen until a forced fetch or
        // removeUserSession.
        if (this.user == null || forceFetch)
        {
             /* Setup user's personal info */
            UserDataHandler userDataHandler = new UserDataHandler(mDbHelper, mDatabase);
            this.user = userDataHandler.getUserInfo();

            /* Setup user's personal categories */
            CategoryDataHandler categoryDataHandler = new CategoryDataHandler(mDbHelper, mDatabase);
            this.user.setCategoryList(categoryDataHandler.getAll(null, null, null, null, "id asc"));

            /* Setup user's personal photos */
            GalleryDataHandler galleryDataHandler = new GalleryDataHandler(mDbHelper, mDatabase);
            this.user.setGalleryList(galleryDataHandler.getAll(null, null, null, null, "id asc"));

        }

        return this.user;
    }

    public void removeUserSession()
    {
        this.user = null;
    }

    public CustomSQLiteHelper getDbHelper()
    {
        return mDbHelper;
    }

    public SQLiteDatabase getDatabase()
    {
        return mDatabase;
    }

    public MyLocation getMyLocation()
    {
        return mLocation;
    }

    /**
     * Synchronized so two first calls cannot each create a tracker; after the first call the
     * cached one is returned.
     */
    synchronized public Tracker getDefaultTracker()
    {
        if (mTracker == null)
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            analytics.getLogger().setLogLevel(0);

            mTracker = analytics.newTracker(R.xml.app_tracker);
        }

        return mTracker;
    }
}
