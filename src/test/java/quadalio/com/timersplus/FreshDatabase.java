/*
 * A JUnit rule that, before and after every test, reaches IntervalDatabaseHelper's private static
 * sInstance field by reflection, closes any helper it holds and sets the field to null, so no test
 * inherits another's open helper.
 */
package quadalio.com.timersplus;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * Each test is a fresh app start: the database helper is a process-wide singleton, so the one an
 * earlier test left behind is closed and dropped before and after every test.
 */
public class FreshDatabase extends ExternalResource {
    @Override
    protected void before() throws Exception {
        drop();
    }

    @Override
    protected void after() {
        try {
            drop();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so a failed reflective drop is rethrown
            // unchecked and still fails the test.
            throw new IllegalStateException(e);
        }
    }

    private static void drop() throws Exception {
        Field helper = IntervalDatabaseHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((IntervalDatabaseHelper) helper.get(null)).close();
        }
        helper.set(null, null);
    }
}
