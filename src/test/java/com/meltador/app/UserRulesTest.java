/*
 * Checks that User.getAge counts whole years against today's date, and that the user, category and
 * gallery tables are empty after truncation and take new rows. Both tests reach the database
 * through the data handlers on the app instance's helper and database.
 */
package com.meltador.app;

import static org.junit.Assert.assertEquals;

import com.meltador.app.models.Gallery;
import com.meltador.app.models.User;
import com.meltador.app.models.handlers.CategoryDataHandler;
import com.meltador.app.models.handlers.GalleryDataHandler;
import com.meltador.app.models.handlers.UserDataHandler;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The age rule the deck and the profiles rest on, and the local tables they are stored in. */
@RunWith(RobolectricTestRunner.class)
public class UserRulesTest {

    private static User born(LocalDate birthday) {
        User user = new User();
        // A missing birthday is stored as an empty string, which the age test expects to give 0.
        user.setBirthday(birthday == null ? "" : birthday.toString());
        return user;
    }

    @Test
    public void ageCountsOnlyBirthdaysAlreadyPassed() {
        LocalDate today = LocalDate.now();
        // Born exactly 30 years ago today gives 30; one day later the 30th birthday is still
        // tomorrow, so 29.
        assertEquals(30, born(today.minusYears(30)).getAge());
        assertEquals(29, born(today.minusYears(30).plusDays(1)).getAge());
        assertEquals(0, born(null).getAge());
    }

    @Test
    public void truncatedTablesTakeNewRows() {
        MeltaDorApp app = MeltaDorApp.getInstance();
        UserDataHandler users = new UserDataHandler(app.getDbHelper(), app.getDatabase());
        CategoryDataHandler categories = new CategoryDataHandler(app.getDbHelper(), app.getDatabase());
        GalleryDataHandler galleries = new GalleryDataHandler(app.getDbHelper(), app.getDatabase());
        // storeUser adds one user row and one Running category row before the tables are cleared.
        TestSupport.storeUser("u1");
        users.truncateTable();
        categories.truncateTable();
        galleries.truncateTable();
        // The gallery table is checked only after the new insert below.
        assertEquals(0, users.getAll().size() + categories.getAll().size());

        TestSupport.storeUser("u2");
        Gallery photo = new Gallery();
        photo.setId(3);
        photo.setUrl("http://localhost/p3.jpg");
        galleries.insert(photo);
        // Since the truncation, storeUser has run only once, so the single user is u2 and there is
        // one category row.
        assertEquals("u2", users.getUserInfo().getId());
        assertEquals(1, categories.getAll().size());
        assertEquals(1, galleries.getAll().size());
    }
}
