package com.meltador.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.meltador.app.models.Category;
import com.meltador.app.models.User;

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
