/*
 * Checks MainScreen's first start on a database that the FreshDatabase rule renews for each test:
 * two tabs, the seeded rows (three timers and one stopwatch), and the first timer loaded and
 * shown. A second test plants a clashing table in the database file so the helper's first creation
 * fails. It then checks that the failure left the version at 0 and that, once the clash is
 * removed, the same helper creates and seeds the schema.
 */
package quadalio.com.timersplus;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quadalio.timersplus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {
    @Rule public final FreshDatabase freshDatabase = new FreshDatabase();


    @Test
    public void startsWithSampleTimersTabsAndTheFirstTimersTable() {
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Countdown", tabs.getTabAt(0).getText().toString());
        assertEquals("Stopwatch", tabs.getTabAt(1).getText().toString());

        IntervalDatabaseHelper db = MainScreen.getDatabaseHelper();
        assertEquals(3, db.countFullIntervals(MainScreen.getDatabase()));
        assertEquals(1, db.countStopwatches(MainScreen.getDatabase()));

        FullInterval first = db.getAllFullIntervals(MainScreen.getDatabase()).get(0);
        // The loaded timer id lives in the static AppSettings, and it must equal the id of the
        // first row the helper returns.
        assertEquals(first.getFullIntervalId(), (int) MainScreen.AppSettings.fullIntervalIndex);
        TextView title = screen.findViewById(R.id.CountdownTimerIntervalTitleID);
        assertEquals(first.getTitle(), title.getText().toString());
        TableLayout table = screen.findViewById(R.id.SingleIntervalTableID);
        // header, one row per interval and the ADD row (the ad row comes on top of these)
        assertTrue(table.getChildCount() >= first.getIntervals().size() + 2);
    }

    @Test
    public void aFailedFirstCreationKeepsNothingAndTheNextOpenCreatesAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // The file is opened outside the helper so a table can exist before the helper ever
        // creates its schema.
        SQLiteDatabase file = app.openOrCreateDatabase("CountdownTimer.db", 0, null);
        file.execSQL("CREATE TABLE single_lap(id INTEGER)"); // the fourth table can't be made
        file.close();
        IntervalDatabaseHelper helper = IntervalDatabaseHelper.getInstance(app);
        try {
            helper.getWritableDatabase();
            fail("the failed creation was taken as done");
        } catch (SQLiteException expected) {
        }

        file = app.openOrCreateDatabase("CountdownTimer.db", 0, null);
        // Version 0 shows that the failed creation was not marked as done, so the next open must
        // run creation again.
        assertEquals(0, file.getVersion());
        file.execSQL("DROP TABLE single_lap");
        file.close();
        // The same helper instance is reused; with the blocking table dropped, its next open
        // creates everything and seeds the three sample timers.
        assertEquals(3, helper.countFullIntervals(helper.getWritableDatabase()));
    }
}
