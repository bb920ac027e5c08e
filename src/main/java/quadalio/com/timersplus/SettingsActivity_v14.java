/*
 * Shows the app's preferences from R.xml.preferences, stored in the SettingsActivityPrefs_v14
 * file, and keeps dependent entries in step with two switches: vibrate disables the ringtone
 * picker and turning voice off disables the voice entries. onCreate looks up and caches each
 * Preference. onResume registers the change listener and applies the current state, and onPause
 * unregisters it. Other changes refresh the summaries so list, color and volume entries show their
 * chosen values.
 */
package quadalio.com.timersplus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import com.quadalio.timersplus.R;

import java.util.Map;

public class SettingsActivity_v14 extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private String voiceUseKey;
	private String vibrateKey;
	private ListPreference colorPreference;
	private RingtonePreference ringtonePreference;
	private ListPreference ringtoneDurationPreference;
	private ListPreference voiceTimesPreference;
	private SwitchPreference useVoicePreference;
	private EditTextPreference voiceTextPreference;
	private EditTextPreference volumePreference;

	// filter so the voice text EditText only accepts letters and whitespace
	private InputFilter lettersOnlyFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (!Character.isLetter(source.charAt(i))
						&& !Character.isWhitespace(source.charAt(i))) {
					// Returning an empty string drops the whole inserted chunk when any character
					// is neither a letter nor whitespace, so pasting ab1 inserts nothing; null
					// keeps the input as typed.
					return "";
				}
			}
			return null;
		}
	};
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
		try {
			Map<String, ?> allOfIt = sharedPref.getAll(); 

			if (key.equals(getString(R.string.VibrateCheckBoxKey))) {
				// The value is read from getAll and cast, so a missing or non-boolean value throws
				// and is only logged by the catch below.
				boolean isVibrate = (boolean) allOfIt.get(key);

				if (isVibrate == true) {
					ringtonePreference.setEnabled(false);
				}
				else {
					ringtonePreference.setEnabled(true);
				}
			}
			else if (key.equals(getString(R.string.GlobalPrefUseVoiceKey))) {
				boolean useVoiceForNotif = (boolean) allOfIt.get(key);

				if(useVoiceForNotif == true){
					voiceTextPreference.setEnabled(true);
					useVoicePreference.setEnabled(true);
					voiceTimesPreference.setEnabled(true);
					voiceTextPreference.setEnabled(true);
				}else{
					voiceTimesPreference.setEnabled(false);
					voiceTextPreference.setEnabled(false);
					useVoicePreference.setEnabled(false); 
				}
			}
			else {
				// Every key other than the two switches, including the ringtone, ends here and
				// refreshes all summaries at once.
				updateSummaries();
			}
		}
		catch (Exception ex) {
			Log.e("onSharedPrefChangeErr", "Exception thrown: " + ex.toString());
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Naming the file before addPreferencesFromResource makes the inflated preferences read
		// and write that file instead of the default one.
		getPreferenceManager().setSharedPreferencesName("SettingsActivityPrefs_v14");
		addPreferencesFromResource(R.xml.preferences);

		// set the version summary in code
		Preference version = findPreference(getResources().getString(R.string.VersionPrefScreenKey));
		version.setSummary("1.10");

		vibrateKey = getString(R.string.VibrateCheckBoxKey);
		voiceUseKey = getString(R.string.GlobalPrefUseVoiceKey);
		ringtonePreference = (RingtonePreference) findPreference(getString(R.string.DefaultRingtoneURIKey));
		voiceTimesPreference = (ListPreference) findPreference(getString(R.string.VoicePreNotificationTimesDefaultKey));	
		voiceTextPreference = (EditTextPreference) findPreference(getString(R.string.VoicePreNotificationTextKey));

		// do not allow full range of characters, and limit the length
		voiceTextPreference.getEditText().setFilters(
				new InputFilter[] { lettersOnlyFilter,
						new InputFilter.LengthFilter(Integer.parseInt(getString(R.string.MaxLengthForStartIntervalText))) });
		useVoicePreference = (SwitchPreference) findPreference(getString(R.string.UseVoiceOnIntervalStartKey));
		ringtoneDurationPreference = (ListPreference) findPreference(getString(R.string.RingtoneDurationDefaultKey));
		colorPreference = (ListPreference) findPreference(getString(R.string.ColorSettingsKey));
		volumePreference = (EditTextPreference) findPreference(getString(R.string.VolumeLevelKey)); 	
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener whenever a key changes
		SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();
		// Changes are only tracked while the screen is visible, so this method applies the enabled
		// states itself from the stored values.
		sharedPref.registerOnSharedPreferenceChangeListener(this);

		try {
			boolean isVibrate = sharedPref.getBoolean(vibrateKey, false);
			
			if (isVibrate == true) {
				ringtonePreference.setEnabled(false);
			}
			else {
				ringtonePreference.setEnabled(true);
			}
			
			// Voice defaults to on when the key is unset, while vibrate defaults to off.
			boolean useVoice = sharedPref.getBoolean(voiceUseKey, true);
			if ( useVoice == true) {
				
				useVoicePreference.setEnabled(true);
				voiceTimesPreference.setEnabled(true);
				voiceTextPreference.setEnabled(true);
			}else{
				voiceTimesPreference.setEnabled(false);
				voiceTextPreference.setEnabled(false);
				useVoicePreference.setEnabled(false);
			}
			
			
			updateSummaries();
		}
		catch (Exception ex) {
			Log.e("onResumeSettingsError", "Exception thrown is: " + ex.toString());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregister change listener
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void updateSummaries() {
		try {
			
			// voice times summary
			String times = voiceTimesPreference.getEntry().toString().replace("sec", "Seconds");
			if(times.startsWith("1 ")){
				times = times.replace("Seconds", "Second");
			}
			voiceTimesPreference.setSummary(times);
			
			// ringtone duration summary
			String duration = ringtoneDurationPreference.getEntry().toString().replace("sec", "Seconds");
			if(duration.startsWith("1 ")){
				duration = duration.replace("Seconds", "Second");
			}			
			ringtoneDurationPreference.setSummary(duration);
			
			// color preference summary
			colorPreference.setSummary(colorPreference.getEntry());

			// volume summary
			Integer volLevel;
			try{
				volLevel = Integer.parseInt(volumePreference.getText());
			}catch(Exception e){
				// Unparseable or empty volume text is replaced by the default volume resource and
				// written back to the preference.
				volLevel = Integer.parseInt(getString(R.string.DefaultVolumeLevelValue));
				volumePreference.setText(volLevel.toString());
			}
			
			// Values above 100 are shown and stored as the max volume resource, and values at or
			// below 100, negatives included, are shown as typed with a percent sign.
			if (volLevel > 100) {
				volumePreference.setSummary(getString(R.string.MaxVolumeLevelValue) + "%");
				volumePreference.setText(getString(R.string.MaxVolumeLevelValue));
			}else {
				volumePreference.setSummary(volLevel.toString() + "%");
			}
		}
		catch (Exception ex) {
			Log.e("UpdateSummaryFail", " Exception is: " + ex.toString());
		}

	}
}
