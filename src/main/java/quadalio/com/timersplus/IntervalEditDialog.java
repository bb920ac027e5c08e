/*
 * Builds an AlertDialog single-choice list for one setting of either a single interval or a whole
 * timer, configured entirely by Bundle arguments. The custom id decides which setting the list
 * edits and which stored value is pre-checked. The ringtone case replaces the passed entries with
 * its own titles and keeps a parallel URI list. The host Activity must implement both listener
 * interfaces, because onAttach casts the context to each. A tap updates selected and is passed on
 * at once; OK later reads selected.
 */
package quadalio.com.timersplus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.quadalio.timersplus.R;

import java.util.ArrayList;

/**
 * Single-choice list for one interval setting, opened by CustomSpinnerDialog. Every tap is
 * reported to the SettingListener; OK reports the choice and Cancel, Back or a tap outside report
 * a cancel to the EditListener, so the host always hears exactly one of the two.
 */
public class IntervalEditDialog extends DialogFragment {

    /**
     * The host is told only the final outcome. onEditConfirmed gets the position, the shown title
     * and the position's URI, which is null outside the ringtone list.
     */
    interface EditListener {
        void onEditCancelled(String viewID);
        void onEditConfirmed(int which, String title, Uri ringtoneURI, String viewID);
    }

    /**
     * Called on every tap before OK. The editor uses it to preview the tapped ringtone through a
     * started service.
     */
    interface SettingListener {
        void onSettingSelected(int index, Uri value, String viewID);
    }

    private EditListener editListener;
    private SettingListener settingListener;
    private String customId;
    /**
     * The checked position, or -1 when no row is checked. The click listener changes it, and OK
     * reads it.
     */
    private int selected;

    /**
     * CustomSpinnerDialog sets its own arguments on the returned dialog.
     */
    static IntervalEditDialog newInstance(int title, Context context) {
        return new IntervalEditDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the host lacks either interface.
        editListener = (EditListener) context;
        settingListener = (SettingListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Exactly one of the two parcels is expected. A non-null singleInterval means a single
        // interval is edited; otherwise fullInterval is read.
        SingleInterval singleInterval = args.getParcelable(getString(R.string.singleIntervalClassParcelID));
        FullInterval fullInterval = args.getParcelable(getString(R.string.fullIntervalClassParcelID));
        customId = args.getString(getString(R.string.customIDIDForBundle));
        CharSequence[] entries = args.getCharSequenceArray(getString(R.string.entriesIDForBundle));
        // Stays empty except for ringtones. The size checks in the listeners then turn every other
        // setting's URI into null.
        final ArrayList<Uri> uris = new ArrayList<>();

        if (customId.equals(getString(R.string.RingtoneSpinnerCID))) {
            // Positions 0 to 2 are the fixed choices TimeUtils.getRingtoneTitle knows, then the
            // device's ringtones. A stored position above 2 is found again by its URI.
            ArrayList<CharSequence> titles = new ArrayList<>();
            titles.add(MainScreen.AppSettings.ringtoneTitle);
            titles.add(getString(R.string.countdownTimerNoRingtone));
            titles.add(getString(R.string.countdownTimerVibrateRingtone));
            // Only the app's default ringtone has a URI among the fixed three. None and Vibrate
            // carry null.
            uris.add(MainScreen.AppSettings.ringtoneUri);
            uris.add(null);
            uris.add(null);
            try {
                RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
                Cursor cursor = ringtoneManager.getCursor();
                // Cursor rows follow the fixed three, so row n becomes list position n + 3.
                while (cursor != null && cursor.moveToNext()) {
                    titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                    uris.add(ringtoneManager.getRingtoneUri(cursor.getPosition()));
                }
            } catch (Exception e) {
                // On any failure the list keeps just the three fixed choices.
                Log.e("RingtoneListErr", "Exception is: " + e.toString());
            }
            entries = titles.toArray(new CharSequence[titles.size()]);

            String uri = singleInterval != null ? singleInterval.getRingtoneUri() : fullInterval.getRingtoneUri();
            selected = singleInterval != null ? singleInterval.getRingtoneIndex() : fullInterval.getRingtoneIndex();
            // A device ringtone is found by its stored URI, not its stored index. If no URI
            // matches, selected stays -1 and nothing is checked. With several matches, the last
            // one wins.
            if (selected > 2) {
                selected = -1;
                for (int i = 3; i < uris.size(); i++) {
                    if (uris.get(i) != null && uris.get(i).toString().equals(uri)) {
                        selected = i;
                    }
                }
            }
        } else if (customId.equals(getString(R.string.RingtoneDurationSpinnerCID))) {
            selected = singleInterval != null ? singleInterval.getToneDuration() : fullInterval.getDuration();
        } else if (customId.equals(getString(R.string.ColorBgSpinnerCID))) {
            selected = singleInterval != null ? singleInterval.getBgColorIndex() : fullInterval.getBgColor();
        } else if (customId.equals(getString(R.string.NotificationTimesSpinnerCID))) {
            selected = singleInterval != null ? singleInterval.getVoiceNotif() : fullInterval.getNotificationIndex();
        } else if (customId.equals(getString(R.string.VoiceOnIntervalStartSpinnerCID))) {
            // Only a single interval has this setting, so this id must come with a SingleInterval.
            selected = singleInterval.getVoiceOnStart();
        }

        // A final copy is needed because the anonymous listeners read it; entries itself is
        // reassigned above.
        final CharSequence[] items = entries;

        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = which;
                        settingListener.onSettingSelected(which, which < uris.size() ? uris.get(which) : null, customId);
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With nothing checked (a stored ringtone no longer on the device) OK
                        // changes nothing, like Cancel.
                        if (selected < 0) {
                            editListener.onEditCancelled(customId);
                        } else {
                            // The title is taken from the shown list, so for ringtones it is the
                            // device's title at this moment.
                            editListener.onEditConfirmed(selected, items[selected].toString(),
                                    selected < uris.size() ? uris.get(selected) : null, customId);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editListener.onEditCancelled(customId);
                    }
                })
                .create();
    }

    /**
     * Back and a tap outside cancel the dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A DialogFragment gets onCancel for Back or an outside tap, but not for a button press.
        // Cancel and OK therefore never double up with this call.
        editListener.onEditCancelled(customId);
    }
}
