package com.meltador.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.meltador.app.models.Category;
import com.meltador.app.models.User;
import com.meltador.app.models.handlers.CategoryDataHandler;
import com.meltador.app.models.handlers.UserDataHandler;
import com.meltador.app.preferences.AppPreference;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Looper, wait and local-session helpers shared by the tests. */
final class TestSupport {

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, as loopj answers on it from another thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        fail("condition not reached");
    }

    /** A GPS fix taken now. */
    static Location place(double latitude, double longitude) {
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setTime(System.currentTimeMillis());
        return place;
    }

    static LocationManager locationManager() {
        return (LocationManager) MeltaDorApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Gives the device a last known GPS place. */
    static void setPlace(double latitude, double longitude) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, place(latitude, longitude));
    }

    /** Stores a signed-in user (with Running) as the app's handlers do after signup. */
    static User storeUser(String id) {
        User user = new User();
        user.setId(id);
        user.setFirstName("Ann");
        user.setBirthday("1990-05-01");
        MeltaDorApp app = MeltaDorApp.getInstance();
        new UserDataHandler(app.getDbHelper(), app.getDatabase()).insert(user);
        new CategoryDataHandler(app.getDbHelper(), app.getDatabase()).insert(new Category(6, "Running"));
        AppPreference.setUserId(app, id);
        return user;
    }
}
