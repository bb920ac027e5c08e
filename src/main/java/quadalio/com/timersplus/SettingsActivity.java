/*
 * Presents the app's preferences, stored in the SettingsActivityPrefs file, and keeps dependent
 * preferences in step with the switches they depend on. While resumed it listens for changes.
 * Turning vibrate on disables the ringtone choice, turning voice off disables the three voice
 * preferences, and any other change rewrites the summaries. onResume applies the same rules to the
 * stored values and refreshes the summaries, because changes made while paused are not heard. The
 * summaries spell out seconds and cap the volume at its maximum.
 */
package quadalio.com.timersplus;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import com.quadalio.timersplus.R;

import java.util.Map;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    private ListPreference preNotificationTimesPref;
    private EditTextPreference preNotificationTextPref;
    private ListPreference durationPref;
    private ListPreference colorPref;
    private EditTextPreference volumePref;
    private RingtonePreference ringtonePref;
    private CheckBoxPreference voiceOnStartPref;
    /**
     * Keys looked up once in onCreate, which onResume uses to read the stored flags.
     */
    private String vibrateKey;
    private String voiceUseKey;

    /**
     * Rejects the whole inserted text if any character is neither a letter nor whitespace;
     * returning an empty string drops the input and returning null keeps it. Typing "Go" is kept,
     * while pasting "Go2" is dropped entirely.
     */
    private InputFilter lettersOnlyFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetter(source.charAt(i)) &&
                        !Character.isWhitespace(source.charAt(i))) { // Accept only letters and whitespace.
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            Map<String, ?> values = sharedPreferences.getAll();

            if (key.equals(getString(R.string.VibrateCheckBoxKey)))
            {
                // The stored value is unboxed as a boolean; a missing or non-boolean value throws,
                // and the catch below logs it.
                if ((boolean)values.get(key))
                    ringtonePref.setEnabled(false);
                else
                    ringtonePref.setEnabled(true);
            } else if (key.equals(getString(R.string.GlobalPrefUseVoiceKey))) {
                if ((boolean)values.get(key)) {
                    preNotificationTextPref.setEnabled(true);
                    voiceOnStartPref.setEnabled(true);
                    preNotificationTimesPref.setEnabled(true);
                    preNotificationTextPref.setEnabled(true);
                } else {
                    preNotificationTimesPref.setEnabled(false);
                    preNotificationTextPref.setEnabled(false);
                    voiceOnStartPref.setEnabled(false);
                }
            } else {
                // Only keys other than the two switches refresh the summaries; the vibrate and
                // voice keys change enabled states only.
                updateSummaries();
            }
        } catch (Exception e) {
            Log.e("onSharedPrefChangeErr", "Exception thrown: " + e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before addPreferencesFromResource so the inflated preferences read and write
        // this named file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("SettingsActivityPrefs");
        addPreferencesFromResource(R.xml.preferences);

        Preference versionPref = findPreference(getResources().getString(R.string.VersionPrefScreenKey));
        versionPref.setSummary("1.10");

        vibrateKey = getString(R.string.VibrateCheckBoxKey);
        voiceUseKey = getString(R.string.GlobalPrefUseVoiceKey);
        ringtonePref = (RingtonePreference)findPreference(getString(R.string.DefaultRingtoneURIKey));
        preNotificationTimesPref = (ListPreference)findPreference(getString(R.string.VoicePreNotificationTimesDefaultKey));
        preNotificationTextPref = (EditTextPreference)findPreference(getString(R.string.VoicePreNotificationTextKey));
        // Combines the letters-only filter with a length cap parsed from a string resource.
        preNotificationTextPref.getEditText().setFilters(new InputFilter[]{lettersOnlyFilter, new InputFilter.LengthFilter(Integer.parseInt(getString(R.string.MaxLengthForStartIntervalText)))});
        voiceOnStartPref = (CheckBoxPreference)findPreference(getString(R.string.UseVoiceOnIntervalStartKey));
        durationPref = (ListPreference)findPreference(getString(R.string.RingtoneDurationDefaultKey));
        colorPref = (ListPreference)findPreference(getString(R.string.ColorSettingsKey));
        volumePref = (EditTextPreference)findPreference(getString(R.string.VolumeLevelKey));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listening starts here and stops in onPause, so changes get a reaction only while this
        // screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        try {
            // Absent keys count as vibrate off and voice on.
            if (getPreferenceScreen().getSharedPreferences().getBoolean(vibrateKey, false))
                ringtonePref.setEnabled(false);
            else
                ringtonePref.setEnabled(true);

            if (getPreferenceScreen().getSharedPreferences().getBoolean(voiceUseKey, true)) {
                voiceOnStartPref.setEnabled(true);
                preNotificationTimesPref.setEnabled(true);
                preNotificationTextPref.setEnabled(true);
            } else {
                preNotificationTimesPref.setEnabled(false);
                preNotificationTextPref.setEnabled(false);
                voiceOnStartPref.setEnabled(false);
            }

            updateSummaries();
        } catch (Exception e) {
            Log.e("onResumeSettingsError", "Exception thrown is: " + e.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void updateSummaries() {
        try {
            // Turns an entry such as "10 sec" into "10 Seconds", while "1 sec" becomes "1 Seconds"
            // and then "1 Second". The space in "1 " keeps "10 ..." plural.
            String preNotifSummary = preNotificationTimesPref.getEntry().toString();
            preNotifSummary = preNotifSummary.replace("sec", "Seconds");
            if (preNotifSummary.startsWith("1 ")) {
                preNotificationTimesPref.setSummary(preNotifSummary.replace("Seconds", "Second"));
            } else {
                preNotificationTimesPref.setSummary(preNotifSummary);
            }

            String durationSummary = durationPref.getEntry().toString();
            durationSummary = durationSummary.replace("sec", "Seconds");
            if (durationSummary.startsWith("1 ")) {
                durationPref.setSummary(durationSummary.replace("Seconds", "Second"));
            } else {
                durationPref.setSummary(durationSummary);
            }

            colorPref.setSummary(colorPref.getEntry());

            int volLevel = 0;
            // Volume text that does not parse falls back to the default resource value, which is
            // also written back to the preference.
            try {
                volLevel = Integer.parseInt(volumePref.getText());
            } catch (Exception e) {
                volLevel = Integer.parseInt(getString(R.string.DefaultVolumeLevelValue));
                volumePref.setText(Integer.toString(volLevel));
            }
            // Values above 100 show and store the maximum resource value instead, so 150 is
            // replaced by that maximum followed by a percent sign.
            if (volLevel > 100) {
                volumePref.setSummary(getString(R.string.MaxVolumeLevelValue) + "%");
                volumePref.setText(getString(R.string.MaxVolumeLevelValue));
            } else {
                volumePref.setSummary(Integer.toString(volLevel) + "%");
            }
        } catch (Exception e) {
            // ListPreference.getEntry returns null when the stored value matches no entry, and the
            // resulting exception lands here, skipping the remaining summaries.
            Log.e("UpdateSummaryFail", " Exception is: " + e.toString());
        }
    }
}
