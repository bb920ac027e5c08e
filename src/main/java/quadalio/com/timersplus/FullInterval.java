/*
 * Holds one timer's settings: its own title, name and whole length, the ringtone index and URI,
 * the tone duration, background colour and voice notification indexes, and the single intervals
 * inside it. Range setters check against MainScreen's maximum indexes; on bad input they log and
 * keep the old value. The object crosses component boundaries as a parcel, so the parcel
 * constructor and writeToParcel must stay in step. submitFullTotalTime reads the database through
 * MainScreen for this fullIntervalId, so the id must be set before that call means anything.
 */
package quadalio.com.timersplus;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

/**
 * One timer: its own first phase plus the single intervals marked inside it. It is Parcelable so
 * it can be passed between components.
 */
class FullInterval extends TimeUtils implements Parcelable {

    /**
     * Parcel readers such as Bundle.getParcelable and createTypedArrayList find this field by
     * name; renaming it breaks unparcelling.
     */
    public static final Creator<FullInterval> CREATOR = new Creator<FullInterval>() {
        @Override
        public FullInterval createFromParcel(Parcel in) {
            return new FullInterval(in);
        }

        @Override
        public FullInterval[] newArray(int size) {
            return new FullInterval[size];
        }
    };

    /**
     * Stays 0 until setFullIntervalId accepts an id of 1 or more, because the setter never stores
     * anything below 1.
     */
    private int fullIntervalId = 0;
    private String title = null;
    private String name = "Add Name";
    /**
     * Packed as decimal hhmmss digits, so 0:12:30 is 1230 and 1:30:00 is 13000, as the editor
     * tests show.
     */
    private int totalTime = 0;
    private int ringtoneIndex = 0;
    private String ringtoneUri = null;
    private int duration = 0;
    private int bgColor = 0;
    private int notificationIndex = 0;
    /**
     * addInterval keeps this list in order. getIntervals hands out this same list, and nothing
     * re-sorts items added through it.
     */
    private ArrayList<SingleInterval> intervals = new ArrayList<>();

    FullInterval() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    private FullInterval(Parcel source) {
        fullIntervalId = source.readInt();
        title = source.readString();
        name = source.readString();
        totalTime = source.readInt();
        ringtoneIndex = source.readInt();
        ringtoneUri = source.readString();
        duration = source.readInt();
        bgColor = source.readInt();
        notificationIndex = source.readInt();
        // Read last because writeTypedList writes the list last; each element is rebuilt by
        // SingleInterval.CREATOR.
        intervals = source.createTypedArrayList(SingleInterval.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fullIntervalId);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeInt(totalTime);
        dest.writeInt(ringtoneIndex);
        dest.writeString(ringtoneUri);
        dest.writeInt(duration);
        dest.writeInt(bgColor);
        dest.writeInt(notificationIndex);
        dest.writeTypedList(intervals);
    }

    int getFullIntervalId() {
        return fullIntervalId;
    }

    void setFullIntervalId(int full_interval_id) {
        // Ids start at 1. An id of 0 or below is only logged.
        if (full_interval_id >= 1) {
            fullIntervalId = full_interval_id;
        } else {
            Log.e("setFullIntervalIDFail","Invalid ID of " + full_interval_id);
        }
    }

    String getTitle() {
        return title;
    }

    void setTitle(String interval_title) {
        title = interval_title;
    }

    /**
     * A null name, for example one read back from a parcel, is reported as "No Name".
     */
    String getName() {
        if (name == null) {
            return "No Name";
        } else {
            return name;
        }
    }

    /**
     * Null becomes "No Name". Longer names are cut to their first HALF_MINUTE characters.
     */
    void setName(String interval_name) {
        if (interval_name == null) {
            name = "No Name";
        } else if (interval_name.length() > HALF_MINUTE) {
            name = interval_name.substring(0,HALF_MINUTE);
        } else {
            name = interval_name;
        }
    }

    /**
     * The whole length as a packed time, e.g. 1000 for 10:00.
     */
    int getTotalTime() {
        return totalTime;
    }

    void setTotalTime(int total_time) {
        totalTime = total_time;
    }

    /**
     * Stores the packed {h, m, s}. A length of 0 is rejected and the old value kept.
     */
    boolean submitTotalTime(int[] timeArray) {
        // Nothing is stored unless the packed value is at least 1.
        int candidate = encodeTime(timeArray);
        if (candidate < 1) {
            return false;
        }
        totalTime = candidate;
        return true;
    }

    /**
     * Like submitTotalTime, but the length must also be greater than the longest saved single interval.
     */
    boolean submitFullTotalTime(int[] timeArray) {
        int candidate = encodeTime(timeArray);
        // Equal to the longest saved interval is refused too. If the longest is 530 (5:30), then
        // 530 fails and 531 is stored. The test that types 0:00:01 for a timer with intervals gets
        // false here.
        if (candidate < 1 || candidate <= MainScreen.getDatabaseHelper().getMaxSingleTime(fullIntervalId, MainScreen.getDatabase())) {
            return false;
        }
        totalTime = candidate;
        return true;
    }

    int getRingtoneIndex() {
        return ringtoneIndex;
    }

    /**
     * The stored ringtone URI.
     */
    String getRingtoneUri() {
        return ringtoneUri;
    }

    /**
     * Index and URI change together. A negative index leaves both untouched.
     */
    void setRingtone(int ringtone_index, String ringtone_uri) {
        // Index 0 and up is accepted with any URI, including null. Positions 1 and 2 in
        // IntervalEditDialog's list carry null URIs.
        if (ringtone_index >= 0) {
            ringtoneIndex = ringtone_index;
            ringtoneUri = ringtone_uri;
        } else {
            Log.e("setRingtoneIndexFail", "Ringtone Index is invalid of " + ringtone_index);
        }
    }

    int getDuration() {
        return duration;
    }

    /**
     * Accepts 0 through MainScreen.ringtoneDurationMaxIndex inclusive.
     */
    void setDuration(int ring_duration) {
        // The range is inclusive at both ends, so ringtoneDurationMaxIndex itself is stored.
        if (ring_duration >= 0 && ring_duration <= MainScreen.ringtoneDurationMaxIndex) {
            duration = ring_duration;
        } else {
            Log.e("setDurationFail","Invalid integer of " + ring_duration);
        }
    }

    int getBgColor() {
        return bgColor;
    }

    /**
     * Accepts 0 through MainScreen.colorMaxIndex inclusive.
     */
    void setBgColor(int bg_color) {
        if (bg_color >= 0 && bg_color <= MainScreen.colorMaxIndex) {
            bgColor = bg_color;
        } else {
            Log.e("setBgColorFail","Invalid integer of " + bg_color);
        }
    }

    int getNotificationIndex() {
        return notificationIndex;
    }

    /**
     * Accepts 0 through MainScreen.voiceNotifyMaxIndex inclusive.
     */
    void setNotificationIndex(int notification_index) {
        if (notification_index >= 0 && notification_index <= MainScreen.voiceNotifyMaxIndex) {
            notificationIndex = notification_index;
        } else {
            Log.e("setNotifIndexFail","Invalid integer of " + notification_index);
        }
    }

    ArrayList<SingleInterval> getIntervals() {
        return intervals;
    }

    /**
     * Keeps the list in descending getInterval() order, the order the countdown reaches them.
     */
    void addInterval(SingleInterval singleInterval) {
        int i = 0;
        // Skips every entry whose value is greater than or equal to the new one, so ties go after
        // the existing ones. With [530, 400], adding 400 lands at index 2 and adding 500 lands at
        // index 1. An empty list inserts at 0.
        while (i < intervals.size() && intervals.get(i).getInterval() >= singleInterval.getInterval()) {
            i++;
        }
        intervals.add(i, singleInterval);
    }
}
