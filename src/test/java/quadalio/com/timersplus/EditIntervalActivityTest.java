/*
 * Covers EditIntervalActivity as opened from MainScreen with request codes 51 to 54: new timer,
 * edit timer, new interval and edit interval. openEditor takes the intent MainScreen started for a
 * result, pauses MainScreen and builds the editor from it. Times are typed on the keypad popup,
 * and press() clicks buttons found by their text. Done either shows a toast and stays open, or
 * finishes with RESULT_OK. backToMain delivers that result the way the system would, so
 * MainScreen's reaction can be checked.
 */
package quadalio.com.timersplus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quadalio.timersplus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditIntervalActivityTest {

    /**
     * Indexed by digit value, so DIGITS[c - '0'] is the key for that character.
     */
    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private ActivityController<MainScreen> main;
    private ShadowActivity.IntentForResult started;
    private EditIntervalActivity editor;

    @Rule public final FreshDatabase freshDatabase = new FreshDatabase();

    @Before
    public void startMainScreen() throws Exception {
        main = Robolectric.buildActivity(MainScreen.class).setup();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FullInterval loaded() {
        // Read from the database on every call, so it reflects what the editor saved.
        return MainScreen.getDatabaseHelper().getFullInterval(MainScreen.AppSettings.fullIntervalIndex, MainScreen.getDatabase());
    }

    /** Opens the editor with the intent MainScreen (or its countdown tab) just started. */
    private void openEditor(int requestCode) {
        started = shadowOf(main.get()).getNextStartedActivityForResult();
        // The mask keeps the low 16 bits, where the request code sits; when a fragment started the
        // editor, the upper bits carry the fragment's index.
        assertEquals(requestCode, started.requestCode & 0xffff);
        // Pausing MainScreen here mirrors the system, and backToMain resumes it after the result.
        main.pause();
        editor = Robolectric.buildActivity(EditIntervalActivity.class, started.intent).setup().get();
    }

    /** Hands the editor's result back to MainScreen as the system does. */
    private void backToMain() {
        // receiveResult invokes MainScreen's onActivityResult with the editor's code and intent.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        main.resume();
        idle();
    }

    private View row(boolean addRow, int index) {
        TableLayout table = main.get().findViewById(R.id.SingleIntervalTableID);
        for (int i = 0; i < table.getChildCount(); i++) {
            Object tag = table.getChildAt(i).getTag();
            // A row tagged with a SingleInterval whose id is 0 is an add row. index counts down
            // over matching rows only, so row(false, 1) skips the first saved row and returns the
            // second.
            if (tag instanceof SingleInterval && (((SingleInterval) tag).getSingleIntervalId() == 0) == addRow && index-- == 0) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError("no such row");
    }

    private PopupWindow keypad() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void keys(String digits) {
        for (char c : digits.toCharArray()) {
            keypad().getContentView().findViewById(DIGITS[c - '0']).performClick();
        }
    }

    private void key(int id) {
        keypad().getContentView().findViewById(id).performClick();
    }

    /** Types hhmmss through the keypad, starting at the hours box, and closes it. */
    private void typeTime(int[] hms) {
        editor.findViewById(R.id.numberButtonHours).performClick();
        // Six digit presses, hours first: {0, 12, 30} becomes "001230".
        keys(String.format("%02d%02d%02d", hms[0], hms[1], hms[2]));
        key(R.id.buttonClosePopupID);
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private void press(String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, and the first match is
        // clicked, so the label must identify a single button.
        editor.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private void assertRefused(int toast) {
        press("Done");
        assertEquals(editor.getString(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    private void assertSaved() {
        press("Done");
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    private AlertDialog openBox(int id) {
        editor.findViewById(id).performClick();
        idle();
        // Clicking a setting box opens IntervalEditDialog, whose AlertDialog is the latest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // Fires the single-choice listener, which sets selected and calls onSettingSelected.
        list.performItemClick(null, position, position);
        idle();
    }

    private void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void newTimerRefusesZeroThenInsertsAndMainScreenLoadsIt() {
        main.get().OnClickNewFullInterval(null);
        openEditor(51);
        ((EditText) editor.findViewById(R.id.editTextTitleEntryID)).setText("Tea");
        ((EditText) editor.findViewById(R.id.editTextNameEntryID)).setText("Steep");
        // No time has been typed yet, so Done is refused with the zero message.
        assertRefused(R.string.ToastStringEqualsZeroErr);

        typeTime(new int[]{0, 12, 30});
        assertSaved();
        // The new row's id comes back in the result. The default of -1 would make the lookup fail.
        int id = shadowOf(editor).getResultIntent().getIntExtra(editor.getString(R.string.EditIntResultFullIntervalID), -1);
        FullInterval saved = MainScreen.getDatabaseHelper().getFullInterval(id, MainScreen.getDatabase());
        assertEquals("Tea", saved.getTitle());
        assertEquals("Steep", saved.getName());
        assertEquals(1230, saved.getTotalTime());

        backToMain();
        // MainScreen makes the new timer the current one once it receives the result.
        assertEquals(id, (int) MainScreen.AppSettings.fullIntervalIndex);
        assertEquals("Tea", ((TextView) main.get().findViewById(R.id.CountdownTimerIntervalTitleID)).getText().toString());
    }

    @Test
    public void editTimerMustOutlastEveryIntervalThenUpdatesTheRow() {
        int id = loaded().getFullIntervalId();
        main.get().OnClickEditFullInterval(null);
        openEditor(52);
        assertEquals(loaded().getTitle(), text(R.id.editTextTitleEntryID));

        typeTime(new int[]{0, 0, 1});
        // 0:00:01 is not longer than the timer's longest interval. The refusal leaves the stored
        // length as it was.
        assertRefused(R.string.ToastStringGreaterThanSingleOrZero);
        assertEquals(loaded().getTotalTime(), MainScreen.getDatabaseHelper().getFullInterval(id, MainScreen.getDatabase()).getTotalTime());

        typeTime(new int[]{1, 30, 0});
        assertSaved();
        // 1:30:00 is stored packed as 13000.
        assertEquals(13000, MainScreen.getDatabaseHelper().getFullInterval(id, MainScreen.getDatabase()).getTotalTime());
    }

    @Test
    public void newIntervalIsCheckedAgainstTheTimerAndItsIntervalsThenInserted() {
        FullInterval timer = loaded();
        // splitDigits turns the packed length back into {h, m, s} so it can be retyped.
        int[] full = timer.splitDigits(timer.getTotalTime());
        int[] other = timer.splitDigits(timer.getIntervals().get(0).getInterval());
        row(true, 0).performClick();
        openEditor(53);
        // The title row is hidden when an interval is edited.
        assertEquals(View.GONE, editor.findViewById(R.id.topRowFullIntervalID).getVisibility());
        ((EditText) editor.findViewById(R.id.editTextNameEntryID)).setText("Stretch");

        assertRefused(R.string.ToastStringEqualsZeroErr);
        typeTime(full);
        assertRefused(R.string.ToastStringEqualsFullIntervalErr);
        typeTime(other);
        assertRefused(R.string.ToastStringEqualsAnotherIntervalErr);
        // One more hour than the timer's length gives a time longer than the whole.
        typeTime(new int[]{full[0] + 1, full[1], full[2]});
        assertRefused(R.string.ToastStringGreaterThanFullIntervalErr);

        typeTime(new int[]{0, 0, 7});
        // 0:00:07 packs to 7, which is what the loop below looks for.
        assertSaved();
        backToMain();
        boolean found = false;
        for (SingleInterval si : loaded().getIntervals()) {
            found |= si.getInterval() == 7 && si.getName().equals("Stretch");
        }
        assertTrue(found);
    }

    @Test
    public void editIntervalKeepsItsOwnLengthRefusesAnothersAndUpdates() {
        SingleInterval second = loaded().getIntervals().get(1);
        // Another interval's time, used to trigger the duplicate refusal.
        int[] first = second.splitDigits(loaded().getIntervals().get(0).getInterval());
        row(false, 1).performClick();
        openEditor(54);
        ((EditText) editor.findViewById(R.id.editTextNameEntryID)).setText("Renamed");

        typeTime(first);
        assertRefused(R.string.ToastStringEqualsAnotherIntervalErr);
        // The interval's own length passes, because only other intervals count as duplicates.
        typeTime(second.splitDigits(second.getInterval()));
        assertSaved();
        SingleInterval updated = loaded().getIntervals().get(1);
        // Same id afterwards: the row was updated in place, not inserted again.
        assertEquals(second.getSingleIntervalId(), updated.getSingleIntervalId());
        assertEquals("Renamed", updated.getName());
    }

    @Test
    public void cancelAndBackLeaveWithoutSavingBackFirstClosingTheKeypad() {
        FullInterval before = loaded();
        main.get().OnClickEditFullInterval(null);
        openEditor(52);
        ((EditText) editor.findViewById(R.id.editTextTitleEntryID)).setText("Changed");
        typeTime(new int[]{2, 0, 0});
        press("Cancel");
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(before.getTitle(), loaded().getTitle());
        assertEquals(before.getTotalTime(), loaded().getTotalTime());

        // A second editor built from the same intent tests the Back key.
        editor = Robolectric.buildActivity(EditIntervalActivity.class, started.intent).setup().get();
        editor.findViewById(R.id.numberButtonMins).performClick();
        assertTrue(keypad().isShowing());
        // The first Back only closes the open keypad; the second leaves without saving.
        editor.onBackPressed();
        assertFalse(keypad().isShowing());
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void keypadFillsCarriesClampsClearsMovesOnAndCloses() {
        main.get().OnClickNewFullInterval(null);
        openEditor(51);
        editor.findViewById(R.id.numberButtonMins).performClick();
        keys("75"); // minutes past 59 carry into empty hours
        assertEquals("01:15:00", text(R.id.numberButtonHours) + ":" + text(R.id.numberButtonMins) + ":" + text(R.id.numberButtonSec));
        keys("90"); // seconds past 59 are clamped once hours or minutes are set
        assertEquals("59", text(R.id.numberButtonSec));
        key(R.id.buttonBackSpace); // the selection moved on to the hours
        key(R.id.buttonBackArrow);
        key(R.id.buttonBackArrow);
        keys("90");
        assertEquals("00:15:59", text(R.id.numberButtonHours) + ":" + text(R.id.numberButtonMins) + ":" + text(R.id.numberButtonSec));
        key(R.id.buttonBackArrow);
        key(R.id.buttonBackSpace);
        key(R.id.buttonBackArrow);
        keys("90"); // with hours and minutes empty, seconds carry into minutes
        assertEquals("00:01:30", text(R.id.numberButtonHours) + ":" + text(R.id.numberButtonMins) + ":" + text(R.id.numberButtonSec));
        key(R.id.buttonClosePopupID);
        assertFalse(keypad().isShowing());
    }

    @Test
    public void settingBoxesShowTheChoiceStoreItOnOkAndKeepItOnCancel() {
        main.get().OnClickEditFullInterval(null);
        openEditor(52);
        FullInterval timer = EditIntervalActivity.getFullInterval();

        AlertDialog colours = openBox(R.id.ColorBgSpinnerID);
        // The list opens with the timer's stored colour checked.
        assertEquals(timer.getBgColor(), colours.getListView().getCheckedItemPosition());
        pick(colours, 4);
        button(colours, DialogInterface.BUTTON_POSITIVE);
        // Position 4 is labelled Red, and the box also gains a left drawable.
        assertEquals("Red", text(R.id.ColorBgSpinnerID));
        assertNotNull(((TextView) editor.findViewById(R.id.ColorBgSpinnerID)).getCompoundDrawables()[0]);

        String duration = text(R.id.RingtoneDurationID);
        AlertDialog durations = openBox(R.id.RingtoneDurationID);
        pick(durations, 1);
        // Cancel after a tap keeps the earlier text on the box.
        button(durations, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(duration, text(R.id.RingtoneDurationID));
        AlertDialog again = openBox(R.id.RingtoneDurationID); // the pending flag was cleared
        assertNotSame(durations, again);
        pick(again, 1); // None: no ringtone to choose
        // Back on the dialog goes through onCancel and reports a cancel as well.
        again.onBackPressed();
        idle();
        assertEquals(duration, text(R.id.RingtoneDurationID));
        durations = again;
        again = openBox(R.id.RingtoneDurationID);
        assertNotSame(durations, again);
        pick(again, 1);
        button(again, DialogInterface.BUTTON_POSITIVE);
        // Confirming the None duration disables the ringtone box and shows the zero-duration text.
        assertFalse(editor.findViewById(R.id.RingtoneDropdownID).isEnabled());
        assertEquals(editor.getString(R.string.RingtoneDurationZeroString), text(R.id.RingtoneDropdownID));

        assertSaved();
        FullInterval saved = loaded();
        assertEquals(4, saved.getBgColor());
        assertEquals(1, saved.getDuration());
        assertEquals("", new CustomSpinnerDialog(editor).getText().toString()); // made in code: no setting
    }

    @Test
    public void aRecreatedEditorKeepsTheTypedTimeWhenTheProcessDiedMeanwhile() {
        main.get().OnClickEditFullInterval(null);
        openEditor(52);
        typeTime(new int[]{1, 2, 3});
        Bundle state = new Bundle();
        // The state is saved the way the system saves it before killing the process.
        editor.onSaveInstanceState(state);
        // a new process holds no digits: as for a new timer, they start at 00:00:00
        Robolectric.buildActivity(EditIntervalActivity.class, new Intent(editor, EditIntervalActivity.class)
                .putExtra(editor.getString(R.string.fullIntervalClassParcelID), new FullInterval())
                .putExtra(editor.getString(R.string.EditOrNewIntervalIDForBundle), MainScreen.EditMode.NEW_FULL)).create();

        // Only the saved Bundle can bring back 01:02:03 here, since the editor created just before
        // holds an empty timer.
        editor = Robolectric.buildActivity(EditIntervalActivity.class, started.intent).setup(state).get();
        assertEquals("01:02:03", text(R.id.numberButtonHours) + ":" + text(R.id.numberButtonMins) + ":" + text(R.id.numberButtonSec));
    }

    @Test
    public void ringtoneBoxPreviewsVibrateThroughTheServiceAndStoresIt() {
        main.get().OnClickNewFullInterval(null);
        openEditor(51);
        assertTrue(editor.findViewById(R.id.RingtoneDropdownID).isEnabled());
        AlertDialog ringtones = openBox(R.id.RingtoneDropdownID);
        // Position 2 is Vibrate, the third fixed entry IntervalEditDialog puts first.
        assertEquals(editor.getString(R.string.countdownTimerVibrateRingtone), ringtones.getListView().getAdapter().getItem(2).toString());
        pick(ringtones, 2);
        // A tap previews the tone by starting a service, before OK is pressed.
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(editor.getString(R.string.countdownTimerVibrateRingtone), preview.getStringExtra("ringtone_uri"));
        button(ringtones, DialogInterface.BUTTON_POSITIVE);
        assertEquals(editor.getString(R.string.countdownTimerVibrateRingtone), text(R.id.RingtoneDropdownID));
        assertEquals(2, EditIntervalActivity.getFullInterval().getRingtoneIndex());

        ServiceController<EditIntervalActivity.RingtonePlayingService> service =
                Robolectric.buildService(EditIntervalActivity.RingtonePlayingService.class, preview).create().startCommand(0, 1);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        service.destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void voicePreNotifyBoxShowsTheSecondsLabel() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivityPrefs_v14", Context.MODE_PRIVATE).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.GlobalPrefUseVoiceKey), true).commit();
        // Pausing and resuming lets MainScreen see the voice preference before the editor opens.
        main.pause().resume();
        main.get().OnClickNewFullInterval(null);
        openEditor(51);
        AlertDialog times = openBox(R.id.VoicePreNotifSpinnerID);
        pick(times, 3);
        button(times, DialogInterface.BUTTON_POSITIVE);
        assertEquals("4 Seconds", text(R.id.VoicePreNotifSpinnerID));
        // Position 3 maps to 4 seconds, matching the label shown on the box.
        assertEquals(4, TimeUtils.getVoiceNotificationTime(3, editor).intValue());
    }
}
