/*
 * Robolectric tests that drive MainScreen and SettingsActivity_v14 through a real menu hand-off:
 * fromMenu sets up the main screen, clicks a menu item and returns the recorded intent,
 * openSettings pauses the main screen and builds the settings activity from that intent, and
 * backToMain pauses settings and resumes the main screen. Preferences are changed through their
 * Preference objects, summaries are checked on the spot, and the static MainScreen.AppSettings
 * fields are checked after the main screen resumes. The controllers live in fields, so fromMenu
 * must run before openSettings, pref and backToMain.
 */
package quadalio.com.timersplus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadalio.timersplus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule public final FreshDatabase freshDatabase = new FreshDatabase();


    /**
     * Controllers are kept rather than only the activities so each test can step both lifecycles
     * in the order the app would see them.
     */
    private ActivityController<MainScreen> main;
    private ActivityController<SettingsActivity_v14> settings;

    /** Starts MainScreen, picks a menu item and returns the intent it started. */
    private Intent fromMenu(int item, Class<?> expected) {
        // setup runs create, start and resume; the idle then drains posted main-looper work so the
        // menu exists before it is clicked.
        main = Robolectric.buildActivity(MainScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main.get()).clickMenuItem(item);
        // The click only records the start request; the assertion fails early if the item opened
        // some other activity.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void openSettings() {
        openSettings(fromMenu(R.id.action_settings, SettingsActivity_v14.class));
    }

    private void openSettings(Intent intent) {
        // The main screen is paused first so that its later resume in backToMain is a real resume.
        main.pause();
        settings = Robolectric.buildActivity(SettingsActivity_v14.class, intent).setup();
    }

    private void backToMain() {
        settings.pause();
        // The tests read AppSettings only after this resume and the idle that follows, which is
        // when the main screen's values are found updated.
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast is unchecked, so a wrong preference type only fails where the result is assigned;
     * an unknown key gives null.
     */
    private <T extends Preference> T pref(int key) {
        SettingsActivity_v14 s = settings.get();
        return (T) s.findPreference(s.getString(key));
    }

    /**
     * Main-screen labels are the default-ringtone string, " - ", then the value, e.g.
     * label("Green") gives that string followed by " - Green".
     */
    private String label(String value) {
        return main.get().getString(R.string.countdownTimerDefaultRingtone) + " - " + value;
    }

    /**
     * A list of the static settings, so one assertEquals compares every field before and after a
     * screen visit.
     */
    private static List<Object> appSettings() {
        return Arrays.<Object>asList(MainScreen.AppSettings.vibrateEnabled, MainScreen.AppSettings.ringtoneDuration,
                MainScreen.AppSettings.ringtoneDurationLabel, MainScreen.AppSettings.colorLabel,
                MainScreen.AppSettings.voiceEnabled, MainScreen.AppSettings.voiceOnStart,
                MainScreen.AppSettings.voicePreNotifyTimes, MainScreen.AppSettings.voiceText,
                MainScreen.AppSettings.volume, MainScreen.AppSettings.keepScreenOn);
    }

    @Test
    public void settingsShowChosenValuesAndMainScreenLabelsAndNewTimersFollowThem() {
        openSettings();
        ListPreference duration = pref(R.string.RingtoneDurationDefaultKey);
        duration.setValue("1");
        // Summaries use the singular for one: "1" becomes "1 Second", while "10" becomes "10
        // Seconds".
        assertEquals("1 Second", duration.getSummary().toString());
        ListPreference voiceTimes = pref(R.string.VoicePreNotificationTimesDefaultKey);
        voiceTimes.setValue("10");
        assertEquals("10 Seconds", voiceTimes.getSummary().toString());
        ListPreference color = pref(R.string.ColorSettingsKey);
        color.setValue("Green");
        assertEquals("Green", color.getSummary().toString());
        EditTextPreference volume = pref(R.string.VolumeLevelKey);
        volume.setText("55");
        assertEquals("55%", volume.getSummary().toString());
        ((EditTextPreference) pref(R.string.VoicePreNotificationTextKey)).setText(" go");
        ((SwitchPreference) pref(R.string.GlobalPrefUseVoiceKey)).setChecked(false);
        ((SwitchPreference) pref(R.string.VibrateCheckBoxKey)).setChecked(true);
        // The stored value is inverted so the assertion proves a change whichever value the switch
        // started with.
        boolean keepScreenOn = !MainScreen.AppSettings.keepScreenOn;
        ((SwitchPreference) pref(R.string.GlobalPrefKeepScreenOnKey)).setChecked(keepScreenOn);

        backToMain();
        assertTrue(MainScreen.AppSettings.vibrateEnabled);
        // With vibrate on, the ringtone title becomes the labelled vibrate string instead of a
        // ringtone name.
        assertEquals(label(main.get().getString(R.string.countdownTimerVibrateRingtone)), MainScreen.AppSettings.ringtoneTitle);
        assertEquals(label("1 Second"), MainScreen.AppSettings.ringtoneDurationLabel);
        assertEquals(label("10 Seconds"), MainScreen.AppSettings.voicePreNotifyLabel);
        assertEquals(label("Green"), MainScreen.AppSettings.colorLabel);
        assertEquals(55, (int) MainScreen.AppSettings.volume);
        assertEquals(" go", MainScreen.AppSettings.voiceText);
        assertFalse(MainScreen.AppSettings.voiceEnabled);
        assertEquals(keepScreenOn, MainScreen.AppSettings.keepScreenOn);
        // the default colour label draws the chosen colour
        assertEquals(main.get().getColor(R.color.GreenSolid), MainScreen.createColorCircle(
                main.get().getString(R.string.countdownTimerDefaultRingtone), main.get()).getColor().getDefaultColor());

        // a new timer's settings start at Default, which now means these values
        FullInterval fresh = new FullInterval();
        // A new interval's default duration resolves through the settings just saved, so it reads
        // as 1.
        assertEquals(1, (int) TimeUtils.getDurationValue(fresh.getDuration(), main.get()));
        assertEquals(label("10 Seconds"), fresh.getSecondsLabel(fresh.getNotificationIndex(), main.get()));
    }

    @Test
    public void mainScreenDefaultsEqualTheSettingsScreenDefaults() {
        Intent intent = fromMenu(R.id.action_settings, SettingsActivity_v14.class);
        // The snapshot is taken before the settings screen first stores its defaults; equality
        // afterwards means both screens agree on them.
        List<Object> before = appSettings();
        openSettings(intent);
        // opening the screen stores its defaults; every list default is one of its values
        for (int key : new int[] {R.string.RingtoneDurationDefaultKey, R.string.VoicePreNotificationTimesDefaultKey, R.string.ColorSettingsKey}) {
            // getEntry is null when the stored value is not among the list's entry values.
            assertNotNull(((ListPreference) pref(key)).getEntry());
        }
        SharedPreferences stored = settings.get().getPreferenceScreen().getSharedPreferences();
        // Checks that opening the screen wrote the voice switch's default into shared preferences.
        assertTrue(stored.contains(settings.get().getString(R.string.GlobalPrefUseVoiceKey)));
        backToMain();
        assertEquals(before, appSettings());
    }

    @Test
    public void volumeIsPutBackToDefaultWhenNotANumberAndToMaximumAbove100() {
        openSettings();
        EditTextPreference volume = pref(R.string.VolumeLevelKey);
        String defaultVolume = settings.get().getString(R.string.DefaultVolumeLevelValue);
        volume.setText("loud");
        // "loud" is not a number, so the stored text is replaced by the default resource value and
        // the summary follows it.
        assertEquals(defaultVolume, volume.getText());
        assertEquals(defaultVolume + "%", volume.getSummary().toString());
        volume.setText("150");
        // 150 exceeds the maximum and is stored as "100".
        assertEquals("100", volume.getText());
        assertEquals("100%", volume.getSummary().toString());
        backToMain();
        assertEquals(100, (int) MainScreen.AppSettings.volume);
    }

    @Test
    public void vibrateDisablesRingtoneAndVoiceOffDisablesVoiceSettingsAlsoAfterResume() {
        openSettings();
        Preference ringtone = pref(R.string.DefaultRingtoneURIKey);
        Preference[] voice = {pref(R.string.VoicePreNotificationTimesDefaultKey),
                pref(R.string.VoicePreNotificationTextKey), pref(R.string.UseVoiceOnIntervalStartKey)};
        SwitchPreference vibrate = pref(R.string.VibrateCheckBoxKey);
        SwitchPreference useVoice = pref(R.string.GlobalPrefUseVoiceKey);
        assertTrue(ringtone.isEnabled());
        vibrate.setChecked(true);
        assertFalse(ringtone.isEnabled());
        vibrate.setChecked(false);
        assertTrue(ringtone.isEnabled());
        for (Preference p : voice) assertTrue(p.isEnabled());
        useVoice.setChecked(false);
        for (Preference p : voice) assertFalse(p.isEnabled());
        useVoice.setChecked(true);
        for (Preference p : voice) assertTrue(p.isEnabled());

        // changes made while paused are not heard; onResume rebuilds the states
        settings.pause();
        // Writing straight to shared preferences while paused bypasses the preferences, so the
        // enabled states are not updated until resume.
        useVoice.getSharedPreferences().edit().putBoolean(useVoice.getKey(), false)
                .putBoolean(vibrate.getKey(), true).commit();
        assertTrue(ringtone.isEnabled());
        settings.resume();
        // After resume, vibrate on disables the ringtone and voice off disables all three voice
        // preferences.
        assertFalse(ringtone.isEnabled());
        for (Preference p : voice) assertFalse(p.isEnabled());
    }

    @Test
    public void helpShowsScrollingHelpText() {
        Intent intent = fromMenu(R.id.action_help, HelpActivity.class);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The help layout is a ScrollView as the content view's first child, holding the text view
        // as its first child.
        ScrollView scroll = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text.contains("Timers") && text.contains("Stopwatch"));
    }
}
