package com.meltador.app;

import static org.junit.Assert.assertEquals;

import com.meltador.app.models.User;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The age rule the deck and the profiles rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserRulesTest {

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
}
