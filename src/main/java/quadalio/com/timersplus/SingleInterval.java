/*
 * Holds one sub-interval of a parent timer: its length, tone, colour, voice and ringtone settings,
 * and its name. The object can be passed through a Parcel via CREATOR. Setters range-check their
 * input against limits on MainScreen; on bad input they log and keep the old value. Interval
 * changes can be checked against the parent loaded from the database: zero, the parent's total,
 * values above that total, and values equal to a sibling are rejected.
 */
package quadalio.com.timersplus;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

class SingleInterval extends TimeUtils implements Parcelable {

    /**
     * Rebuilds instances from a Parcel through the private Parcel constructor, so field order
     * there must match writeToParcel.
     */
    public static final Creator<SingleInterval> CREATOR = new Creator<SingleInterval>() {
        @Override
        public SingleInterval createFromParcel(Parcel in) {
            return new SingleInterval(in);
        }

        @Override
        public SingleInterval[] newArray(int size) {
            return new SingleInterval[size];
        }
    };

    // Need to set default values for each thing to prevent errors
    //  when using getters and such without the setters
    private int parentId = 0;
    private int singleIntervalId = 0;
    private int interval = 0;
    private int toneDuration = 0;
    private int bgColorIndex = 0;
    private int voiceNotif = 0;
    private int voiceOnStart = 0;
    private String name = "Add Name";
    private int ringtoneIndex = 0;
    private String ringtoneUri = null;

    /**
     * A parent_id below 1 is only logged; the object is still built, with parentId left at 0, so
     * later database lookups use id 0.
     */
    SingleInterval(int parent_id) {
        this.interval = 0;
        if (parent_id >= 1) {
            this.parentId = parent_id;
        } else {
            Log.e("SetFullIntInSingFail","ID is too small");
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering or adding a field on
     * only one side shifts every later value.
     */
    private SingleInterval(Parcel source) {
        ringtoneUri = source.readString();
        parentId = source.readInt();
        singleIntervalId = source.readInt();
        toneDuration = source.readInt();
        bgColorIndex = source.readInt();
        voiceNotif = source.readInt();
        voiceOnStart = source.readInt();
        name = source.readString();
        interval = source.readInt();
        ringtoneIndex = source.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ringtoneUri);
        dest.writeInt(parentId);
        dest.writeInt(singleIntervalId);
        dest.writeInt(toneDuration);
        dest.writeInt(bgColorIndex);
        dest.writeInt(voiceNotif);
        dest.writeInt(voiceOnStart);
        dest.writeString(name);
        dest.writeInt(interval);
        dest.writeInt(ringtoneIndex);
    }

    int getParentId() {
        return parentId;
    }

    int getSingleIntervalId() {
        return singleIntervalId;
    }

    /**
     * Negative values can be stored through setInterval with validate false; they read back as 0
     * here.
     */
    int getInterval() {
        if (interval >= 0) {
            return interval;
        } else {
            return 0;
        }

    }

    /**
     * Despite the name, this also stores the encoded value when it passes, because
     * checkAgainstFull assigns interval on VALID.
     */
    IntervalCheckResult checkInterval(int[] timeArray) {
        // encodeTime comes from TimeUtils and turns the time array into the single int that is
        // compared and stored.
        int candidate = encodeTime(timeArray);
        return validateInterval(candidate);
    }

    /**
     * Stores without any check; use checkInterval when the parent's limits must hold.
     */
    void setIntervalFromArray(int[] timeArray) {
        interval = encodeTime(timeArray);
    }

    private IntervalCheckResult validateInterval(int candidate) {
        IntervalCheckResult result;
        // Anything below 1 is rejected here, before the database is read; for example, 0 gives
        // EQUALS_ZERO with no lookup.
        if (candidate < 1) {
            result = IntervalCheckResult.EQUALS_ZERO;
        } else {
            result = checkAgainstFull(candidate);
        }
        return result;
    }

    /**
     * When validate is true, the candidate is validated and stored only if VALID. When it is false,
     * the candidate is stored as is and VALID is always returned.
     */
    IntervalCheckResult setInterval(int candidate, boolean validate) {
        IntervalCheckResult result;
        if (validate) {
            result = validateInterval(candidate);
        } else {
            interval = candidate;
            result = IntervalCheckResult.VALID;
        }
        return result;
    }

    int getToneDuration() {
        return toneDuration;
    }

    int getBgColorIndex() {
        return bgColorIndex;
    }

    int getVoiceNotif() {
        return voiceNotif;
    }

    int getVoiceOnStart() {
        return voiceOnStart;
    }

    /**
     * A null name reads back as "No Name". This matches what setName stores for null.
     */
    String getName() {
        if (name == null) {
            return "No Name";
        } else {
            return name;
        }
    }

    int getRingtoneIndex() {
        if (ringtoneIndex >= 0) {
            return ringtoneIndex;
        } else {
            return 0;
        }
    }

    String getRingtoneUri() {
        return ringtoneUri;
    }

    void setSingleIntervalId(int single_interval_id) {
        if (single_interval_id >= 1) {
            singleIntervalId = single_interval_id;
        } else {
            Log.e("setSingleIntervalIDFail","Invalid ID of " + single_interval_id);
        }
    }

    void setToneDuration(int tone_duration) {
        // Values outside 0..MainScreen.ringtoneDurationMaxIndex keep the previous duration. The
        // same log-and-keep pattern holds for the colour and voice setters below.
        if (tone_duration >= 0 && tone_duration <= MainScreen.ringtoneDurationMaxIndex) {
            toneDuration = tone_duration;
        } else {
            Log.e("setToneDurFail","Invalid integer of " + tone_duration);
        }
    }

    void setBgColorIndex(int bg_color) {
        if (bg_color >= 0 && bg_color <= MainScreen.colorMaxIndex) {
            bgColorIndex = bg_color;
        } else {
            Log.e("setBgColorIndex","Invalid integer of " + bg_color + " or name is null");
        }
    }

    void setVoiceNotif(int voice_notif) {
        if (voice_notif >= 0 && voice_notif <= MainScreen.voiceNotifyMaxIndex) {
            voiceNotif = voice_notif;
        } else {
            Log.e("setVoiceNotifFail","Invalid integer of " + voice_notif);
        }
    }

    void setVoiceOnStart(int on_start) {
        if (on_start >= 0 && on_start <= MainScreen.voiceIntervalMaxIndex) {
            voiceOnStart = on_start;
        } else {
            Log.e("setVoiceOnStartFail","Invalid integer of " + on_start);
        }
    }

    void setName(String interval_name) {
        if (interval_name == null) {
            name = "No Name";
        } else if (interval_name.length() > HALF_MINUTE) {
            name = interval_name.substring(0,HALF_MINUTE);
        } else {
            name = interval_name;
        }
    }

    void setRingtone(int ringtone_index, String ringtone_uri) {
        // The uri is stored with the index only when the index is not negative, even if the uri is
        // null. A negative index leaves both unchanged.
        if (ringtone_index >= 0) {
            ringtoneIndex = ringtone_index;
            ringtoneUri = ringtone_uri;
        } else {
            Log.e("setRingtoneIndexFail", "Ringtone Index is invalid of " + ringtone_index);
        }
    }

    /**
     * Loads the parent by parentId on every call. The checks run in order: above the parent's total
     * time, equal to it, zero, then equal to a sibling. The first match wins.
     */
    private IntervalCheckResult checkAgainstFull(int candidate) {
        IntervalCheckResult newResult = IntervalCheckResult.VALID;
        // Goes to the database on every call. Example: with a parent total of 600, 700 gives
        // GREATER_THAN_FULL_INTERVAL and 600 gives EQUALS_FULL_INTERVAL. 300 gives
        // EQUALS_ANOTHER_SINGLE_INTERVAL if a sibling already holds 300; otherwise it gives VALID.
        FullInterval tempFullInterval = MainScreen.getDatabaseHelper().getFullInterval(parentId, MainScreen.getDatabase());

        if (tempFullInterval != null) {
            // Compare with Full Interval
            if (candidate > tempFullInterval.getTotalTime()) {
                newResult = IntervalCheckResult.GREATER_THAN_FULL_INTERVAL;
            }
            else if (candidate == tempFullInterval.getTotalTime()) {
                newResult = IntervalCheckResult.EQUALS_FULL_INTERVAL;
            }
            else if (candidate == 0) {
                newResult = IntervalCheckResult.EQUALS_ZERO;
            }
            else {
                // Compare with Single Intervals
                for (int i=0;i<tempFullInterval.getIntervals().size();i++) {
                    if (tempFullInterval.getIntervals().get(i).getInterval() == candidate) {
                        newResult = IntervalCheckResult.EQUALS_ANOTHER_SINGLE_INTERVAL;
                        break;
                    }
                }
            }
        }
        else {
            // A parent that cannot be loaded is reported as EQUALS_ZERO, so callers cannot tell it
            // apart from a zero interval.
            newResult = IntervalCheckResult.EQUALS_ZERO;
            Log.e("ErrorGettingFullInterv","Getting full interval returned null!");
        }

        // Only a VALID result changes the stored interval; every rejection leaves the old value in
        // place.
        if (newResult == IntervalCheckResult.VALID) {
            interval = candidate;
        }

        return newResult;
    }

}
