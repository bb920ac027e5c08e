/*
 * Robolectric tests for the stopwatch tab of MainScreen and the StopwatchService it starts. Each
 * test opens page 1 of the pager; startStop clicks the Start/Stop button and passes any
 * start-service intent to one ServiceController, because Robolectric only records starts, so
 * without this the service would never run. Time moves with idleFor on the main looper, which the
 * instrumented package also uses as its clock, and the helpers read view text, visible lap rows,
 * the notification with id 1574 and the drawer list. The tests cover start and stop, laps and
 * clear, saving to the database, loading and deleting from the drawer, and notification actions.
 */
package quadalio.com.timersplus;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quadalio.timersplus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's classes are instrumented so the service's System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "quadalio.com.timersplus")
public class StopwatchFragmentTest {
    @Rule public final FreshDatabase freshDatabase = new FreshDatabase();


    /**
     * Set in the Before method and read by every helper.
     */
    private MainScreen screen;
    /**
     * Null until the first start intent is seen; then reused so every command reaches the same
     * service instance.
     */
    private ServiceController<StopwatchService> service;

    @Before
    public void openStopwatchTab() {
        // isRunning is static, so it is reset before each test in case an earlier test left it
        // set.
        StopwatchFragment.isRunning = false;
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        idle();
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(long ms) {
        // Advances the looper clock by ms and runs every task due within that span, which is how
        // the displayed time ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks Start/Stop (its android:onClick); a start command it sends goes to the (one) service. */
    private void startStop() {
        screen.findViewById(R.id.stopwatchStartButtonID).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            assertEquals(StopwatchService.class.getName(), started.getComponent().getClassName());
            // The service is created only once; later commands go to that same instance, so it
            // keeps its running state.
            if (service == null) {
                service = Robolectric.buildService(StopwatchService.class, started).create();
            }
            // Delivers the click's intent as a start command with flags 0 and start id 1.
            service.withIntent(started).startCommand(0, 1);
        }
        idle();
    }

    private void lapClear() {
        screen.findViewById(R.id.stopwatchLapButtonID).performClick();
        idle();
    }

    /** "m:ss.hh" in hundredths of a second. */
    private static int hundredths(String time) {
        // Splits on ':' or '.', e.g. "1:47.45" gives 1, 47 and 45, so (1*60+47)*100+45 = 10745.
        String[] parts = time.split("[:.]");
        return (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 100 + Integer.parseInt(parts[2]);
    }

    private static int hundredths(StopwatchLap lap) {
        // getElapsed is taken as seconds and getLapTime as hundredths, e.g. 2 and 50 give 250.
        return lap.getElapsed() * 100 + lap.getLapTime();
    }

    /** Save with the given title typed into the dialog; returns the dialog's message. */
    private String save(String title) {
        ((ViewGroup) screen.findViewById(R.id.stopwatchSaveButtonLinLayoutID)).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(R.id.customDialogMessageID)).getText().toString();
        // A null title leaves the dialog's text as it is, which keeps the current title and so
        // updates the saved stopwatch.
        if (title != null) {
            ((EditText) dialog.findViewById(R.id.customDialogEditTextID)).setText(title);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    /** Shown lap rows of the table as {number, length, total} (the ad row left out). */
    private List<String[]> laps() {
        TableLayout table = screen.findViewById(R.id.stopwatchTableID);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Only visible rows with six cells count as lap rows; cells 1, 2 and 4 hold number,
            // length and total.
            if (row.getChildCount() == 6 && row.getVisibility() == View.VISIBLE) {
                rows.add(new String[]{((TextView) row.getChildAt(1)).getText().toString(),
                        ((TextView) row.getChildAt(2)).getText().toString(), ((TextView) row.getChildAt(4)).getText().toString()});
            }
        }
        return rows;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // 1574 is the id the service posts under; the result is null if nothing was posted.
        return shadowOf(manager).getNotification(1574);
    }

    private int drawerCount() {
        return ((ListView) screen.findViewById(R.id.nav_view_ListViewID)).getAdapter().getCount();
    }

    @Test
    public void startRunsTheServiceAndStopFreezesTheTime() {
        startStop();
        // The service must have gone to the foreground with the same id that notification() reads.
        assertEquals(1574, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Stop", text(R.id.stopwatchStartButtonID));
        assertEquals("Lap", text(R.id.stopwatchLapButtonID));
        assertFalse(shown(R.id.stopwatchSaveButtonLinLayoutID));

        run(2500);
        assertEquals("0:02.50", text(R.id.stopwatchMainTimeID));
        // After 2500 ms the screen shows hundredths but the notification title only whole seconds,
        // "0:02".
        assertEquals("0:02", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stop", notification().actions[0].title.toString());

        startStop();
        run(1000);
        // While stopped, the extra 1000 ms leaves the display at 0:02.50.
        assertEquals("0:02.50", text(R.id.stopwatchMainTimeID));
        assertEquals("Start", text(R.id.stopwatchStartButtonID));
        assertEquals("Clear", text(R.id.stopwatchLapButtonID));
        assertTrue(shown(R.id.stopwatchSaveButtonLinLayoutID));
        assertEquals("Start", notification().actions[0].title.toString());

        // Start again continues from the frozen time
        startStop();
        run(500);
        // Restarting adds to the frozen time: 2.50 + 0.50 = 3.00 seconds.
        assertEquals("0:03.00", text(R.id.stopwatchMainTimeID));
    }

    @Test
    public void lapRecordsRowsAndClearStopsAndZeroes() {
        startStop();
        run(1200);
        lapClear();
        run(700);
        String atSecondLap = text(R.id.stopwatchMainTimeID);
        lapClear();
        run(300);
        assertTrue(shown(R.id.stopwatchTableHeaderID));
        // (Robolectric's clock moves a little while views change, so lap 2 is checked by its sums)
        List<String[]> rows = laps();
        // Two finished laps plus the running third lap.
        assertEquals(3, rows.size());
        assertArrayEquals(new String[]{"1", "0:01.20", "0:01.20"}, rows.get(0));
        assertEquals("2", rows.get(1)[0]);
        assertEquals(atSecondLap, rows.get(1)[2]);
        // A lap's length is its total minus the previous lap's total.
        assertEquals(hundredths(rows.get(1)[2]) - hundredths(rows.get(0)[2]), hundredths(rows.get(1)[1]));
        // the running lap is the time since the last lap's end
        assertEquals("3", rows.get(2)[0]);
        assertEquals(hundredths(text(R.id.stopwatchMainTimeID)) - hundredths(rows.get(1)[2]), hundredths(rows.get(2)[1]));
        // The running lap has no total yet, so its total cell is empty.
        assertEquals("", rows.get(2)[2]);

        startStop();
        lapClear();
        // Clear after Stop is what stops the service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(StopwatchService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(StopwatchFragment.isRunning);
        assertEquals("0:00.00", text(R.id.stopwatchMainTimeID));
        assertEquals(0, laps().size());
        assertFalse(shown(R.id.stopwatchTableHeaderID));
        assertFalse(shown(R.id.stopwatchSaveButtonLinLayoutID));
    }

    @Test
    public void saveInsertsThenUpdatesThenCopiesUnderANewTitle() {
        IntervalDatabaseHelper db = MainScreen.getDatabaseHelper();
        // Counted first because the database may already hold stopwatches, such as the drawer's
        // sample.
        int before = db.countStopwatches(MainScreen.getDatabase());
        startStop();
        run(1000);
        lapClear();
        run(500);
        startStop();

        // A stopwatch that has never been saved asks for a title; a saved one reports "already
        // saved".
        assertEquals("Enter a title for this stopwatch.", save("Run A"));
        assertEquals("Run A", text(R.id.stopwatchMainTitleID));
        assertEquals(before + 1, db.countStopwatches(MainScreen.getDatabase()));
        assertEquals(before + 1, drawerCount());
        Stopwatch saved = db.getStopwatch(MainScreen.drawerSelection, MainScreen.getDatabase(), null);
        assertEquals("Run A", saved.getTitle());
        int total = hundredths(text(R.id.stopwatchMainTimeID));
        // The saved total in seconds and hundredths must equal the shown time.
        assertEquals(total, saved.getTotalSeconds() * 100 + saved.getTotalHundredths());
        // the running lap is saved as the last lap, ending at the total
        assertEquals(2, saved.getLapTimes().size());
        // The running lap is stored too, and its end equals the total.
        assertEquals(total, hundredths(saved.getLapTimes().get(1)));

        startStop();
        run(300);
        startStop();
        assertTrue(save(null).startsWith("Run A is already saved"));
        // Saving under the same title updates that row instead of adding a new one.
        assertEquals(before + 1, db.countStopwatches(MainScreen.getDatabase()));
        saved = db.getStopwatch(saved.getStopwatchId(), MainScreen.getDatabase(), null);
        total = hundredths(text(R.id.stopwatchMainTimeID));
        assertEquals(total, saved.getTotalSeconds() * 100 + saved.getTotalHundredths());
        // only the new lap is added to the saved ones
        assertEquals(3, saved.getLapTimes().size());
        assertEquals(total, hundredths(saved.getLapTimes().get(2)));

        // A new title inserts a copy with all three laps and leaves "Run A" unchanged.
        save("Run B");
        assertEquals(before + 2, db.countStopwatches(MainScreen.getDatabase()));
        assertEquals(before + 2, drawerCount());
        Stopwatch copy = db.getStopwatch(MainScreen.drawerSelection, MainScreen.getDatabase(), null);
        assertEquals("Run B", copy.getTitle());
        assertEquals(3, copy.getLapTimes().size());
        assertEquals("Run A", db.getStopwatch(saved.getStopwatchId(), MainScreen.getDatabase(), null).getTitle());
    }

    /** Picks the drawer's first stopwatch (the sample one) and closes the drawer. */
    private Stopwatch pickSample() {
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so no extra looper time is needed.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        ListView list = screen.findViewById(R.id.nav_view_ListViewID);
        Stopwatch sample = (Stopwatch) list.getAdapter().getItem(0);
        // A fresh item view is built and clicked so the list's own click handling loads the
        // stopwatch.
        list.getAdapter().getView(0, null, list).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        return sample;
    }

    @Test
    public void drawerLoadsAStopwatchStartContinuesAndLongPressDeletes() {
        Stopwatch sample = pickSample();
        assertEquals(sample.getTitle(), text(R.id.stopwatchMainTitleID));
        // The sample loads as 11:04.82 with six laps, the last ending at that total.
        assertEquals("11:04.82", text(R.id.stopwatchMainTimeID));
        List<String[]> laps = laps();
        assertEquals(6, laps.size());
        assertArrayEquals(new String[]{"6", "1:47.45", "11:04.82"}, laps.get(5));
        for (int i = 0; i < 6; i++) {
            assertEquals(i, sample.getLapTimes().get(i).getSortingIndex()); // each loaded lap keeps its place
        }

        startStop();
        run(1000);
        // One more second on the sample: 11:04.82 + 1.00 = 11:05.82, and lap 7 starts at 0:01.00
        // with no total.
        assertEquals("11:05.82", text(R.id.stopwatchMainTimeID));
        assertArrayEquals(new String[]{"7", "0:01.00", ""}, laps().get(6));

        ListView list = screen.findViewById(R.id.nav_view_ListViewID);
        list.getAdapter().getView(0, null, list).performLongClick();
        idle();
        // Deleting is refused with a toast and no dialog while the stopwatch is running.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Cannot delete"));
        assertNull(ShadowDialog.getLatestDialog());

        startStop();
        lapClear();
        int count = drawerCount();
        list.getAdapter().getView(0, null, list).performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(MainScreen.getDatabaseHelper().getStopwatch(sample.getStopwatchId(), MainScreen.getDatabase(), null));
        assertEquals(count - 1, drawerCount());
    }

    @Test
    public void notificationActionPausesAndResumesAndCountdownTabStops() throws Exception {
        startStop();
        run(1000);
        // The first notification action toggles the stopwatch; here it pauses it.
        notification().actions[0].actionIntent.send();
        idle();
        run(1000);
        // The paused time stays at 0:01.00 over the extra second, and both the button and the
        // action read "Start".
        assertEquals("0:01.00", text(R.id.stopwatchMainTimeID));
        assertEquals("Start", text(R.id.stopwatchStartButtonID));
        assertEquals("Start", notification().actions[0].title.toString());

        notification().actions[0].actionIntent.send();
        idle();
        run(500);
        // Resuming through the action continues from 1.00, so 500 ms later it shows 1.50.
        assertEquals("0:01.50", text(R.id.stopwatchMainTimeID));
        assertEquals("Stop", text(R.id.stopwatchStartButtonID));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Switching to page 0 while running stops the service and clears isRunning.
        idle();
        assertFalse(StopwatchFragment.isRunning);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(StopwatchService.class.getName(), stopped.getComponent().getClassName());
    }
}
