package quadalio.com.timersplus;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
        assertEquals(first.getFullIntervalId(), (int) MainScreen.AppSettings.fullIntervalIndex);
        TextView title = screen.findViewById(R.id.CountdownTimerIntervalTitleID);
        assertEquals(first.getTitle2(), title.getText().toString());
        TableLayout table = screen.findViewById(R.id.SingleIntervalTableID);
        // header, one row per interval and the ADD row (the ad row comes on top of these)
        assertTrue(table.getChildCount() >= first.getIntervals().size() + 2);
    }
}
