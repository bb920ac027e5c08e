/*
 * Robolectric tests that drive MainScreen along its user paths. They cover restoring the saved tab
 * and timer id from shared preferences, the drawer's timer list with selection on close and delete
 * on long press, and interval rows and buttons that launch the editor or the countdown with
 * request codes and parcelled extras. Also covered are the free limit and unlock purchase, the
 * menu actions, the ad row with row striping, and FullInterval's sorting, parceling and length
 * checks. Each test calls start() to build and settle the activity, then reads results back
 * through the static database helper and AppSettings that MainScreen exposes.
 */
package quadalio.com.timersplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.quadalio.timersplus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import quadalio.com.timersplus.broadcast.BillingHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The database singleton outlives a test, so every row a test adds it removes again. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule public final FreshDatabase freshDatabase = new FreshDatabase();


    private ActivityController<MainScreen> main;
    private MainScreen screen;

    private MainScreen start() {
        // setup() runs create, start, postCreate, resume and visible; idling afterwards lets
        // queued loads finish before the test reads the views.
        main = Robolectric.buildActivity(MainScreen.class).setup();
        idle();
        // Both the controller and the activity are kept, so later steps can pause and resume this
        // same instance.
        return screen = main.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IntervalDatabaseHelper db() {
        return MainScreen.getDatabaseHelper();
    }

    private static SharedPreferences prefs() {
        // Tests write and read settings through this file name, so it must be the file MainScreen
        // uses, or the values would never reach it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivityPrefs_v14", 0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private TableLayout table() {
        return screen.findViewById(R.id.SingleIntervalTableID);
    }

    private FullInterval loaded() {
        // Looks up the timer whose id AppSettings currently holds; the result is null when no row
        // has that id.
        return db().getFullInterval(MainScreen.AppSettings.fullIntervalIndex, MainScreen.getDatabase());
    }

    private View drawerRow(int position) {
        ListView list = screen.findViewById(R.id.nav_view_ListViewID);
        // Passing no recycled view makes the adapter build a new row for that position, ready to
        // be clicked.
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens and closes the drawer, which is when the countdown tab reloads. */
    private void toggleDrawer() {
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // Passing false skips the animations, so open and close happen at once, and idle then runs
        // whatever the close queued.
        drawer.openDrawer(Gravity.START, false);
        drawer.closeDrawer(Gravity.START, false);
        idle();
    }

    /**
     * The latest dialog is cast to the support-library AlertDialog, whose getButton takes a
     * DialogInterface constant such as BUTTON_POSITIVE.
     */
    private static void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the click's handlers finish before the test checks their effects.
        idle();
    }

    private static int addTimer(String title) {
        FullInterval timer = new FullInterval();
        timer.setTitle(title);
        // A nonzero length is set, because the length checks reject an all-zero time, as the last
        // test shows.
        timer.submitTotalTime(new int[]{0, 1, 0});
        // Returns the new row's id so the test can load or delete it later.
        return db().insertFullInterval(timer, MainScreen.getDatabase());
    }

    private static int backgroundOf(View row) {
        Drawable background = row.getBackground();
        // Backgrounds are compared by the drawable resource they came from, not by Drawable
        // instance.
        return shadowOf(background).getCreatedFromResId();
    }

    @Test
    public void startRestoresTheSavedTabAndShowsNoIntervalForAnUnknownId() {
        // Tab 1 and an id with no row are saved before start, and commit writes them at once, so
        // start must restore both.
        prefs().edit().putInt("pref_tab_index", 1).putInt("pref_full_interval_index", 9999).commit();
        start();

        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Stopwatch", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Saved Stopwatches", text(R.id.navViewHeaderID));
        // An unknown id loads nothing: the placeholder title, an empty table and a disabled edit
        // button.
        assertEquals("No interval loaded", text(R.id.CountdownTimerIntervalTitleID));
        assertEquals(0, table().getChildCount());
        assertFalse(screen.findViewById(R.id.floatingActionButtonEdit).isEnabled());

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Moving the pager back to tab 0 must switch the drawer header and save the new tab index.
        idle();
        assertEquals("Saved Timers", text(R.id.navViewHeaderID));
        assertEquals(0, prefs().getInt("pref_tab_index", -1));
    }

    @Test
    public void drawerListsTimersSelectsOnCloseAndDeletesTheLoadedOne() {
        start();
        List<FullInterval> timers = db().getAllFullIntervals(MainScreen.getDatabase());
        // Picks a timer other than the loaded one, index 1 if the first row is loaded and 0
        // otherwise, so that selecting it visibly changes the screen.
        int other = timers.get(0).getFullIntervalId() == MainScreen.AppSettings.fullIntervalIndex ? 1 : 0;
        FullInterval pick = timers.get(other);

        View row = drawerRow(other);
        assertEquals(pick.getTitle(), ((TextView) row.findViewById(R.id.drawer_itemTitleID)).getText().toString());
        // The row shows the total time in the packed format that TimeUtils produces.
        assertEquals(TimeUtils.formatPacked(pick.getTotalTime()), ((TextView) row.findViewById(R.id.drawer_itemStartTimeID)).getText().toString());
        assertEquals("Intervals:", ((TextView) row.findViewById(R.id.drawer_itemNumIntervalsTextID)).getText().toString());
        assertEquals(String.valueOf(pick.getIntervals().size()), ((TextView) row.findViewById(R.id.drawer_itemNumIntervalsNumID)).getText().toString());

        // Clicking only selects the row; the timer loads when the drawer closes, hence the toggle.
        row.performClick();
        toggleDrawer();
        assertEquals(pick.getTitle(), text(R.id.CountdownTimerIntervalTitleID));
        // With ads on, the table holds the header, the ad row, one row per interval and the ADD
        // row, so a timer with 2 intervals gives 5 children.
        assertEquals(pick.getIntervals().size() + 3, table().getChildCount());

        int temp = addTimer("Temp timer");
        // The temporary timer becomes the loaded one by setting the static index directly, and the
        // drawer toggle then loads it.
        MainScreen.AppSettings.fullIntervalIndex = temp;
        toggleDrawer();
        assertEquals("Temp timer", text(R.id.CountdownTimerIntervalTitleID));
        // The drawer list is rebuilt for the countdown tab so that it includes the new timer,
        // which the test expects as the last entry.
        screen.refreshDrawer(screen.getString(R.string.countdown_fragment_title));
        ListView list = screen.findViewById(R.id.nav_view_ListViewID);
        drawerRow(list.getAdapter().getCount() - 1).performLongClick();
        // Confirming the dialog removes the timer from the database and from the drawer list,
        // which drops back to its starting count.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertNull(db().getFullInterval(temp, MainScreen.getDatabase()));
        assertEquals(timers.size(), list.getAdapter().getCount());
        toggleDrawer();
        // With the loaded timer deleted, the next close of the drawer has nothing to load.
        assertEquals("No interval loaded", text(R.id.CountdownTimerIntervalTitleID));
    }

    @Test
    public void intervalRowsOpenTheEditorReloadOnOkAndLongPressDeletes() {
        start();
        ShadowActivity shadow = shadowOf(screen);
        // Child 2 is the first interval row, after the header at 0 and the ad row at 1.
        View first = table().getChildAt(2);
        first.performClick();
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        // The mask compares only the low 16 bits, so any higher bits added to the request code do
        // not affect the check against 54.
        assertEquals(54, edit.requestCode & 0xffff);
        assertEquals(MainScreen.EditMode.EDIT_SINGLE, edit.intent.getSerializableExtra(screen.getString(R.string.EditOrNewIntervalIDForBundle)));
        SingleInterval passed = edit.intent.getParcelableExtra(screen.getString(R.string.singleIntervalClassParcelID));
        // The row's tag holds its SingleInterval, and the editor must receive that same interval.
        assertEquals(((SingleInterval) first.getTag()).getSingleIntervalId(), passed.getSingleIntervalId());
        shadow.receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        // An OK result rebuilds the table, so index 2 now holds a new view.
        assertNotSame(first, table().getChildAt(2));

        main.pause().resume();
        // The last child is the ADD row; clicking it opens the editor for a new interval with
        // request code 53.
        table().getChildAt(table().getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
        assertEquals(53, add.requestCode);
        assertEquals(MainScreen.EditMode.NEW_SINGLE, add.intent.getSerializableExtra(screen.getString(R.string.EditOrNewIntervalIDForBundle)));
        SingleInterval fresh = add.intent.getParcelableExtra(screen.getString(R.string.singleIntervalClassParcelID));
        // The new interval handed to the editor is already tied to the loaded timer through its
        // parent id.
        assertEquals((int) MainScreen.AppSettings.fullIntervalIndex, fresh.getParentId());
        shadow.receiveResult(add.intent, Activity.RESULT_OK, new Intent());
        idle();
        // After the add the scroll view has moved down, which shows only once idle runs the queued
        // scroll.
        assertTrue(screen.findViewById(R.id.ScrollViewID).getScrollY() > 0);

        SingleInterval extra = new SingleInterval(MainScreen.AppSettings.fullIntervalIndex);
        extra.setIntervalFromArray(new int[]{0, 0, 1});
        db().addSingleInterval(extra, MainScreen.getDatabase());
        // The extra interval is inserted straight into the database, and onReset rebuilds the
        // table to include it.
        screen.onReset();
        int rows = table().getChildCount();
        // Intervals sort longest first, so the one-unit interval just added sits at rows - 2,
        // directly above the ADD row.
        table().getChildAt(rows - 2).performLongClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(rows - 1, table().getChildCount());
        // No interval left on the loaded timer may carry the deleted interval's id.
        for (SingleInterval si : loaded().getIntervals()) {
            assertTrue(si.getSingleIntervalId() != extra.getSingleIntervalId());
        }
    }

    @Test
    public void newEditAndStartOpenTheirScreensWithTheLoadedTimer() {
        start();
        ShadowActivity shadow = shadowOf(screen);
        // The click handlers are called directly, so no view is passed.
        screen.OnClickNewFullInterval(null);
        ShadowActivity.IntentForResult created = shadow.getNextStartedActivityForResult();
        assertEquals(EditIntervalActivity.class.getName(), created.intent.getComponent().getClassName());
        // 51 is the new-timer code, and the editor returns the created timer's id under
        // EditIntResultFullIntervalID.
        assertEquals(51, created.requestCode);
        assertEquals(MainScreen.EditMode.NEW_FULL, created.intent.getSerializableExtra(screen.getString(R.string.EditOrNewIntervalIDForBundle)));
        FullInterval target = db().getAllFullIntervals(MainScreen.getDatabase()).get(2);
        // The third seeded timer is returned as the created one, so the screen must load it and
        // save its id.
        shadow.receiveResult(created.intent, Activity.RESULT_OK,
                new Intent().putExtra(screen.getString(R.string.EditIntResultFullIntervalID), target.getFullIntervalId()));
        assertEquals(target.getTitle(), text(R.id.CountdownTimerIntervalTitleID));
        assertEquals(target.getFullIntervalId(), prefs().getInt("pref_full_interval_index", -1));

        main.pause().resume();
        screen.OnClickEditFullInterval(null);
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(52, edit.requestCode);
        FullInterval passed = edit.intent.getParcelableExtra(screen.getString(R.string.fullIntervalClassParcelID));
        assertEquals(target.getFullIntervalId(), passed.getFullIntervalId());
        // The header view is kept so the test can see that an OK edit result rebuilt the table.
        View header = table().getChildAt(0);
        shadow.receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        assertNotSame(header, table().getChildAt(0));

        screen.OnClickStartCountdown(null);
        // Starting the countdown hands the loaded timer to CountdownTimerScreen as a parcel.
        Intent countdown = shadow.getNextStartedActivity();
        assertEquals(CountdownTimerScreen.class.getName(), countdown.getComponent().getClassName());
        FullInterval running = countdown.getParcelableExtra(screen.getString(R.string.CountdownTimerPassFullIntervalToScreenID));
        assertEquals(target.getTitle(), running.getTitle());
        // Clearing the list of started activities makes the next null check see only what follows.
        shadow.clearNextStartedActivities();

        MainScreen.AppSettings.fullIntervalIndex = -1;
        // With index -1 the reload finds no timer, so starting must show a toast and launch
        // nothing.
        screen.loadFullInterval(false);
        screen.OnClickStartCountdown(null);
        assertNull(shadow.getNextStartedActivity());
        assertEquals("Need to create a new Countdown Timer or load a saved one!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeLimitAsksToUnlockAndTheUnpaidPurchaseKeepsIt() {
        start();
        List<Integer> timers = new ArrayList<>();
        List<Integer> stopwatches = new ArrayList<>();
        try {
            // Rows are added until four timers and four stopwatches exist, a count the test
            // expects to be past the free limit.
            while (db().countFullIntervals(MainScreen.getDatabase()) < 4) {
                timers.add(addTimer("Extra"));
            }
            while (db().countStopwatches(MainScreen.getDatabase()) < 4) {
                Stopwatch stopwatch = new Stopwatch();
                stopwatch.setTitle("Extra");
                stopwatches.add(db().insertStopwatch(stopwatch, MainScreen.getDatabase()));
            }
            screen.OnClickNewFullInterval(null);
            // A dialog offering the unlock appears instead of the editor.
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(ask.isShowing());
            assertNull(shadowOf(screen).getNextStartedActivity());
            // The positive answer starts a purchase that is never answered, so the unlock flag and
            // preference must stay unset.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(MainScreen.AppSettings.inAppUnlocked);
            assertFalse(prefs().contains("pref_in_app_unlock"));

            // Saving a stopwatch at the limit raises a new dialog of its own and starts nothing.
            screen.OnClickSaveStopwatch(null);
            assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
            assertNull(shadowOf(screen).getNextStartedActivity());
        } finally {
            // The finally block deletes the added rows even when an assertion fails, so later
            // tests see only the seeded rows.
            for (int id : timers) db().deleteFullInterval(id, MainScreen.getDatabase());
            for (int id : stopwatches) db().deleteStopwatch(id, MainScreen.getDatabase());
        }
    }

    @Test
    public void anOwnedUnlockIsPersistedAndDropsAdsAndLimit() {
        // The product is marked as owned before start, so the billing check at start sees it as
        // bought.
        BillingHelper.setOwnedForTest("remove_ads_unlimited_timers", true);
        List<Integer> timers = new ArrayList<>();
        try {
            start();
            assertTrue(MainScreen.AppSettings.inAppUnlocked);
            assertTrue(prefs().getBoolean("pref_in_app_unlock", false));
            // The resource default is false, so the true flag must come from the owned purchase.
            assertFalse(screen.getResources().getBoolean(R.bool.InAppUnlockDefault));

            screen.onReset();
            FullInterval timer = loaded();
            // Without ads there is no ad row, only the header, the intervals and ADD, so two more
            // than the interval count.
            assertEquals(timer.getIntervals().size() + 2, table().getChildCount());
            for (int i = 0; i < table().getChildCount(); i++) {
                assertFalse(((ViewGroup) table().getChildAt(i)).getChildAt(0) instanceof AdView);
            }

            while (db().countFullIntervals(MainScreen.getDatabase()) < 4) {
                timers.add(addTimer("Extra"));
            }
            screen.OnClickNewFullInterval(null);
            // At the count that raised the dialog before, the unlocked app goes straight to the
            // editor.
            assertEquals(51, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        } finally {
            // The owned flag is static, so it is reset in finally before it can reach later tests.
            BillingHelper.setOwnedForTest("remove_ads_unlimited_timers", false);
            for (int id : timers) db().deleteFullInterval(id, MainScreen.getDatabase());
        }
    }

    @Test
    public void menuOpensSettingsHelpRateAndPurchase() {
        start();
        ShadowActivity shadow = shadowOf(screen);
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity_v14.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadow.clickMenuItem(R.id.action_rate_app);
        // With no resolver set up, the first rate intent uses the market link.
        assertEquals("market://details?id=com.quadalio.timersplus", shadow.getNextStartedActivity().getDataString());

        // No market app: only the web address resolves.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quadalio.timersplus"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, an intent that nothing resolves cannot start, so the market
        // link fails and rating falls back to the registered web address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadow.clickMenuItem(R.id.action_rate_app);
        assertEquals(web.getDataString(), shadow.getNextStartedActivity().getDataString());

        // Remove ads goes straight to the purchase, which holds billing until it is answered.
        shadow.clickMenuItem(R.id.action_remove_ads);
        // No confirmation dialog appears, because the purchase starts at once.
        assertNull(ShadowDialog.getLatestDialog());
        // onAlarm arrives while that purchase is still pending, and the test expects an error
        // logged under RxBroadcastIABErr.
        screen.onAlarm();
        assertFalse(ShadowLog.getLogsForTag("RxBroadcastIABErr").isEmpty());
    }

    @Test
    public void oneAdRowUnderTheHeaderAndRowsAlternateOnceItLoads() {
        start();
        FullInterval timer = loaded();
        // onReset rebuilds the table, so the counts and texts below come from a fresh build.
        screen.onReset();
        TableRow header = (TableRow) table().getChildAt(0);
        // The header shows the packed total time in column 0 and the timer's name in column 1.
        assertEquals(TimeUtils.formatPacked(timer.getTotalTime()), ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals(timer.getName(), ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals(timer.getIntervals().size() + 3, table().getChildCount());
        AdView ad = (AdView) ((TableRow) table().getChildAt(1)).getChildAt(0);
        // Before the ad loads, its row stays gone and shares the first interval row's background,
        // so a hidden row does not break the striping.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(backgroundOf(table().getChildAt(1)), backgroundOf(table().getChildAt(2)));

        // Idling lets the ad load; once it shows, rows alternate by index: even rows get
        // scrollable_ripple and odd rows get odd_scrollable_ripple.
        idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
        for (int i = 0; i < table().getChildCount(); i++) {
            assertEquals(i % 2 == 0 ? R.drawable.scrollable_ripple : R.drawable.odd_scrollable_ripple, backgroundOf(table().getChildAt(i)));
        }
        // Row 2 now holds the first interval, whose name is in column 1.
        assertEquals(timer.getIntervals().get(0).getName(), ((TextView) ((TableRow) table().getChildAt(2)).getChildAt(1)).getText().toString());
    }

    @Test
    public void fullIntervalParcelsSortsItsMarksAndChecksItsLength() {
        start();
        FullInterval timer = loaded();
        // Non-default ringtone, duration, color and notification values make any field lost in the
        // parcel round trip detectable.
        timer.setRingtone(3, "content://tone");
        timer.setDuration(2);
        timer.setBgColor(4);
        timer.setNotificationIndex(5);
        SingleInterval low = new SingleInterval(timer.getFullIntervalId());
        low.setIntervalFromArray(new int[]{0, 0, 1});
        timer.addInterval(low);
        SingleInterval high = new SingleInterval(timer.getFullIntervalId());
        high.setIntervalFromArray(new int[]{0, 5, 59});
        timer.addInterval(high);
        List<SingleInterval> marks = timer.getIntervals();
        // Intervals stay sorted longest first whatever the order of adding, so high lands first
        // and low lands last.
        for (int i = 1; i < marks.size(); i++) {
            assertTrue(marks.get(i - 1).getInterval() >= marks.get(i).getInterval());
        }
        assertSame(high, marks.get(0));
        assertSame(low, marks.get(marks.size() - 1));

        Parcel parcel = Parcel.obtain();
        timer.writeToParcel(parcel, 0);
        // The read position is rewound to 0, or createFromParcel would start reading after the
        // written data.
        parcel.setDataPosition(0);
        FullInterval copy = FullInterval.CREATOR.createFromParcel(parcel);
        assertEquals(timer.getFullIntervalId(), copy.getFullIntervalId());
        assertEquals(timer.getTitle(), copy.getTitle());
        assertEquals(timer.getName(), copy.getName());
        assertEquals(timer.getTotalTime(), copy.getTotalTime());
        assertEquals(3, copy.getRingtoneIndex());
        assertEquals("content://tone", copy.getRingtoneUri());
        assertEquals(2, copy.getDuration());
        assertEquals(4, copy.getBgColor());
        assertEquals(5, copy.getNotificationIndex());
        assertEquals(marks.size(), copy.getIntervals().size());
        assertEquals(high.getInterval(), copy.getIntervals().get(0).getInterval());

        timer.setBgColor(MainScreen.colorMaxIndex + 1);
        // An index past colorMaxIndex is ignored, and the color stays 4.
        assertEquals(4, timer.getBgColor());

        // The length must stay above the longest saved interval and above 0.
        int longest = db().getMaxSingleTime(timer.getFullIntervalId(), MainScreen.getDatabase());
        // splitDigits breaks the longest saved interval into three parts, so test lengths can be
        // built around it.
        int[] hms = timer.splitDigits(longest);
        int before = timer.getTotalTime();
        // A length equal to the longest interval is refused, as is zero through either submit
        // method, and the total stays unchanged.
        assertFalse(timer.submitFullTotalTime(hms));
        assertFalse(timer.submitFullTotalTime(new int[]{0, 0, 0}));
        assertFalse(timer.submitTotalTime(new int[]{0, 0, 0}));
        assertEquals(before, timer.getTotalTime());
        // One more in the last part makes the length exceed the longest interval, so it is
        // accepted and stored in TimeUtils' encoding.
        assertTrue(timer.submitFullTotalTime(new int[]{hms[0], hms[1], hms[2] + 1}));
        assertEquals(TimeUtils.encodeTime(new int[]{hms[0], hms[1], hms[2] + 1}), timer.getTotalTime());
    }
}
