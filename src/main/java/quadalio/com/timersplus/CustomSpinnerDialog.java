/*
 * Shows the current value of one interval setting as clickable text and opens an editing dialog
 * for it. The customId attribute picks the setting. The interval comes from EditIntervalActivity's
 * static getters at construction: the single interval when present, the full interval otherwise.
 * updateText and updateTextFromFullInterval render the setting for each known id, and they disable
 * the view when voice is off or the tone duration is zero. A click passes the interval, its edit
 * mode, customId and the entries to an IntervalEditDialog, shown through the host activity's
 * fragment manager.
 */
package quadalio.com.timersplus;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quadalio.timersplus.R;

public class CustomSpinnerDialog extends AppCompatTextView implements View.OnClickListener {

    /**
     * Choice labels from android:entries, passed unchanged to the dialog on click.
     */
    private CharSequence[] entries;
    private String customId = "";
    /**
     * The host activity, found by unwrapping the context; onClick casts it to EditIntervalActivity
     * and to FragmentActivity.
     */
    private Context activity;
    /**
     * The reference is taken once at construction, so an interval set on the activity later is not
     * picked up.
     */
    private SingleInterval singleInterval;
    private FullInterval fullInterval;

    public CustomSpinnerDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(attrs);
    }

    public CustomSpinnerDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    public CustomSpinnerDialog(Context context) {
        super(context);
        initFromAttributes(null);
    }

    private void initFromAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // The entries and id are read out before recycle returns the TypedArray to its pool.
            TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSpinnerDialog);
            entries = attributeArray.getTextArray(R.styleable.CustomSpinnerDialog_android_entries);
            customId = attributeArray.getString(R.styleable.CustomSpinnerDialog_customId);
            attributeArray.recycle();
        }
        activity = this.getMyActivity();
        singleInterval = EditIntervalActivity.getSingleInterval();
        fullInterval = EditIntervalActivity.getFullInterval();

        // A non-null single interval wins; the full interval is used only when it is null.
        if (singleInterval != null) {
            updateText();
        } else {
            updateTextFromFullInterval();
        }

        setOnClickListener(this);
    }

    private void updateText() {
        // Each branch compares customId with a string resource, so the id in the layout XML must
        // match that resource text exactly.
        if (customId.equals(activity.getString(R.string.NotificationTimesSpinnerCID))) {
            if (!MainScreen.AppSettings.voiceEnabled) {
                this.setEnabled(false);
                this.setText(activity.getString(R.string.VoiceDisabledString));
            } else {
                this.setText(singleInterval.getSecondsLabel(singleInterval.getVoiceNotif(), activity));
            }
        } else if (customId.equals(activity.getString(R.string.RingtoneSpinnerCID))) {
            // A duration that resolves to 0 means no tone plays, so the ringtone choice is
            // disabled with a label saying why; otherwise it is enabled again.
            if (TimeUtils.getDurationValue(singleInterval.getToneDuration(), activity) == 0) {
                this.setEnabled(false);
                this.setText(activity.getString(R.string.RingtoneDurationZeroString));
            } else {
                this.setEnabled(true);
                this.setText(singleInterval.getRingtoneTitle(singleInterval.getRingtoneIndex(), singleInterval.getRingtoneUri(), activity));
            }
        } else if (customId.equals(activity.getString(R.string.RingtoneDurationSpinnerCID))) {
            this.setText(singleInterval.getDurationLabel(singleInterval.getToneDuration(), activity));
        } else if (customId.equals(activity.getString(R.string.ColorBgSpinnerCID))) {
            String[] colorArray = getResources().getStringArray(R.array.ColorSelectionListArrayID);
            // Slot 0 is replaced with the app-wide color label, so color index 0 shows and draws
            // the global color, while index 2 shows the third array entry.
            colorArray[0] = MainScreen.AppSettings.colorLabel;
            this.setText(colorArray[
                    singleInterval.getBgColorIndex()]);
            // The color circle goes in the left drawable slot beside the text.
            this.setCompoundDrawables(MainScreen.createColorCircle(colorArray[
                    singleInterval.getBgColorIndex()], activity), null, null, null);
        } else if (customId.equals(activity.getString(R.string.VoiceOnIntervalStartSpinnerCID))) {
            if (!MainScreen.AppSettings.voiceEnabled) {
                this.setEnabled(false);
                this.setText(activity.getString(R.string.VoiceDisabledString));
            } else {
                this.setText(singleInterval.getOnOffLabel(singleInterval.getVoiceOnStart()));
            }
        } else {
            Log.e("UnknownCIDErr", "Unknown Custom ID of: " + customId);
        }
    }

    private void updateTextFromFullInterval() {
        if (customId.equals(activity.getString(R.string.NotificationTimesSpinnerCID))) {
            if (!MainScreen.AppSettings.voiceEnabled) {
                this.setEnabled(false);
                this.setText(activity.getString(R.string.VoiceDisabledString));
            } else {
                this.setText(fullInterval.getSecondsLabel(fullInterval.getNotificationIndex(), activity));
            }
        } else if (customId.equals(activity.getString(R.string.RingtoneSpinnerCID))) {
            if (TimeUtils.getDurationValue(fullInterval.getDuration(), activity) == 0) {
                this.setEnabled(false);
                this.setText(activity.getString(R.string.RingtoneDurationZeroString));
            } else {
                this.setEnabled(true);
                this.setText(fullInterval.getRingtoneTitle(fullInterval.getRingtoneIndex(), fullInterval.getRingtoneUri(), activity));
            }
        } else if (customId.equals(activity.getString(R.string.RingtoneDurationSpinnerCID))) {
            this.setText(fullInterval.getDurationLabel(fullInterval.getDuration(), activity));
        } else if (customId.equals(activity.getString(R.string.ColorBgSpinnerCID))) {
            String[] colorArray = getResources().getStringArray(R.array.ColorSelectionListArrayID);
            colorArray[0] = MainScreen.AppSettings.colorLabel;
            // Here the stored color value is used directly as an index into the same array.
            this.setText(colorArray[fullInterval.getBgColor()]);
            this.setCompoundDrawables(MainScreen.createColorCircle(colorArray[fullInterval.getBgColor()], activity), null, null, null);
        } else if (customId.equals(activity.getString(R.string.VoiceOnIntervalStartSpinnerCID))) {
        } else {
            Log.d("UnknownCIDErr2", "Unknown Custom ID of: " + customId);
        }
    }

    @Override
    public void onClick(View v) {
        // The pending flag lets only one dialog open: while it is true, clicks do nothing, until
        // it is set back to false.
        EditIntervalActivity editActivity = (EditIntervalActivity) activity;
        if (editActivity != null && !editActivity.getRingtonePending()) {
            editActivity.setRingtonePending(true);

            FragmentActivity ctx = (FragmentActivity) activity;

            if (ctx != null) {
                FragmentManager fm = ctx.getSupportFragmentManager();
                DialogFragment d = IntervalEditDialog.newInstance(1, activity);
                // Exactly one interval goes in, under its own parcel key, paired with the matching
                // edit mode NEW_SINGLE or NEW_FULL.
                Bundle args = new Bundle();
                if (singleInterval != null) {
                    args.putParcelable(activity.getString(R.string.singleIntervalClassParcelID), singleInterval);
                    args.putSerializable(activity.getString(R.string.EditOrNewIntervalIDForBundle), MainScreen.EditMode.NEW_SINGLE);
                } else {
                    args.putParcelable(activity.getString(R.string.fullIntervalClassParcelID), fullInterval);
                    args.putSerializable(activity.getString(R.string.EditOrNewIntervalIDForBundle), MainScreen.EditMode.NEW_FULL);
                }
                args.putString(activity.getString(R.string.customIDIDForBundle), customId);
                args.putCharSequenceArray(activity.getString(R.string.entriesIDForBundle), entries);
                d.setArguments(args);
                d.show(fm, "dialog");
            }
        }
    }

    private Activity getMyActivity() {
        Context context = this.getContext();
        // Walks the base contexts down the ContextWrapper chain until an Activity is found; if
        // none is found it returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
