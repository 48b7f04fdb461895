package com.meltador.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.meltador.app.models.Category;
import com.meltador.app.models.User;
import com.meltador.app.models.handlers.CategoryDataHandler;
import com.meltador.app.models.handlers.UserDataHandler;
import com.meltador.app.preferences.AppPreference;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The User rules the deck and the profiles rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static User born(LocalDate birthday) {
        User user = new User();
        user.setBirthday(birthday == null ? "" : birthday.toString());
        return user;
    }

    @Test
    public void ageCountsOnlyBirthdaysAlreadyPassed() {
        LocalDate today = LocalDate.now();
        assertEquals(30, born(today.minusYears(30)).getAge());
        assertEquals(29, born(today.minusYears(30).plusDays(1)).getAge());
        assertEquals(0, born(null).getAge());
    }

    @Test
    public void distanceIsRoundedMilesAndEmptyForOwnProfile() {
        User user = new User();
        user.setDistance(6.5);
        assertEquals("7 miles away", user.getDistanceString(app, false));
        assertEquals("", user.getDistanceString(app, true));
    }

    @Test
    public void rowsRoundTripThroughTheDataHandlers() {
        MeltaDorApp meltaDor = MeltaDorApp.getInstance();
        UserDataHandler users = new UserDataHandler(meltaDor.getDbHelper(), meltaDor.getDatabase());
        CategoryDataHandler categories = new CategoryDataHandler(meltaDor.getDbHelper(), meltaDor.getDatabase());
        User user = new User();
        user.setId("u1");
        user.setFirstName("Ann");
        user.setGender(0);
        user.setBirthday("1990-05-01");
        user.setAbout("Hi");
        user.setLat(40.5);
        users.insert(user);
        categories.insert(new Category(15, "Golf"));
        categories.insert(new Category(6, "Running"));

        User stored = meltaDor.getCurrentUser(true);
        assertEquals("Ann", stored.getFirstName());
        assertEquals(0, stored.getGender());
        assertEquals("1990-05-01", stored.getBirthday());
        assertEquals(40.5, stored.getLat(), 0);
        assertEquals("Running", stored.getCategoryList().get(0).getName());
        assertEquals(true, stored.hasCategory(new Category(15, "")));

        stored.setAbout("Changed");
        users.update(stored);
        users.updateUserPhoto("http://localhost/p.jpg");
        assertEquals("Changed", meltaDor.getCurrentUser(true).getAbout());
        assertEquals("http://localhost/p.jpg", meltaDor.getCurrentUser(true).getPhoto());
    }

    @Test
    public void preferencesDefaults() {
        assertEquals("", AppPreference.getUserId(app));
        assertEquals("", AppPreference.getGCMRegId(app));
        assertEquals(0.0, Double.valueOf(AppPreference.getLatitude(app)), 0);
        assertEquals(false, AppPreference.getTCAgreed(app));
        assertEquals(0, AppPreference.getBadgeCount(app));
        assertEquals(2, AppPreference.getShowMeFlag(app));
        assertEquals(18, AppPreference.getShowMeAgeMin(app));
        assertEquals(60, AppPreference.getShowMeAgeMax(app));
        assertEquals(false, AppPreference.isFilterChanged(app));
    }

    @Test
    public void sharedActivitiesAreTheOthersThatIHave() {
        User me = new User();
        me.setCategoryList(Arrays.asList(new Category(6, "Running"), new Category(11, "Yoga")));
        User other = new User();
        other.setCategoryList(Arrays.asList(new Category(15, "Golf"), new Category(11, "Yoga")));
        assertEquals(1, me.getSharedActivities(other).size());
        assertEquals("Yoga", me.getSharedActivities(other).get(0).getName());
        assertEquals(0, me.getSharedActivities(new User()).size());
    }
}
