/*
 * Holds one stopwatch lap as seven ints: interval, duration, elapsed, lap time, the owning
 * stopwatch id, the lap's own id and a sorting index. Time setters clamp negatives to 0, the id
 * setters refuse values below 1, and the sorting index resets to 0 and reports false on bad input.
 * The parcel constructor and writeToParcel handle the fields in one fixed order.
 */
package quadalio.com.timersplus;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Parcelable so it can travel in a Bundle or Intent. It extends TimeUtils to use its instance
 * helpers.
 */
class StopwatchLap extends TimeUtils implements Parcelable{

    /**
     * All fields start at 0. Only the constructor and setId give id a value.
     */
    private int interval = 0,
            duration = 0,
            elapsed = 0,
            lapTime = 0,
            id = 0,
            lapId = 0,
            sortingIndex = 0;


    /**
     * Ids below 1 are logged and ignored, which leaves id at 0.
     */
    StopwatchLap(int stopwatchId)
    {
        if (stopwatchId >= 1)
            this.id = stopwatchId;

        else Log.e("SetStopwatchDB_IDFail", "ID is too small");
    }

    /**
     * Fields must be read in the same order writeToParcel writes them, so adding a field means
     * changing both.
     */
    private StopwatchLap(Parcel parcel) {
        this.interval = parcel.readInt();
        this.duration = parcel.readInt();
        this.elapsed = parcel.readInt();
        this.lapTime = parcel.readInt();
        this.id = parcel.readInt();
        this.lapId = parcel.readInt();
        this.sortingIndex = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The same seven ints, in the order the parcel constructor reads them.
        dest.writeInt(interval);
        dest.writeInt(duration);
        dest.writeInt(elapsed);
        dest.writeInt(lapTime);
        dest.writeInt(id);
        dest.writeInt(lapId);
        dest.writeInt(sortingIndex);
    }

    /**
     * Found by name when a lap is unparcelled from a Bundle or Intent.
     */
    public static final Parcelable.Creator<StopwatchLap> CREATOR
            = new Parcelable.Creator<StopwatchLap>() {
        public StopwatchLap createFromParcel(Parcel in) {
            return new StopwatchLap(in);
        }

        public StopwatchLap[] newArray(int size) {
            return new StopwatchLap[size];
        }
    };

    public int getInterval() {
        return interval;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Negative values are clamped to 0, as in the duration, elapsed and lap time setters.
     */
    public void setInterval(int interval) {
        if (interval >= 0)
            this.interval = interval;

        else this.interval = 0;
    }

    public void setDuration(int duration) {
        if (duration >= 0)
            this.duration = duration;

        else this.duration = 0;
    }

    void setElapsed(int elapsed) {
        if (elapsed >= 0)
            this.elapsed = elapsed;

        else this.elapsed = 0;
    }

    void setLapTime(int lapTime) {
        if (lapTime >= 0)
            this.lapTime = lapTime;

        else this.lapTime = 0;
    }

    int getLapTime() {
        return lapTime;
    }

    int getElapsed() {
        return elapsed;
    }

    int getId() {
        return id;
    }

    /**
     * An id below 1 is logged and the previous id is kept.
     */
    void setLapId(int newId)   {
        // Unlike the time setters, which clamp, this one keeps the old lap id when given 0 or
        // less.
        if (newId >= 1) {
            lapId = newId;
        }

        else Log.e("setLapTimeDB_IDFail", "Invalid ID of " + String.valueOf(newId));
    }

    void setId(int newId)   {
        if (newId >= 1)
            id = newId;

        else Log.e("setStopwatchDB_IDFail", "Invalid ID of " + String.valueOf(newId));
    }

    /**
     * A negative index returns false and resets the index to 0, unlike the id setters, which keep
     * the old value.
     */
    boolean setSortingIndex(int newIndex) {
        boolean success = false;

        // Zero is a valid index; only negatives fail.
        if (newIndex >= 0) {
            success = true;
            sortingIndex = newIndex;
        } else {
            Log.e("SetSortingIndexFail", "Sorting index was less than 0!!!");
            sortingIndex = 0;
        }

        return success;
    }

    int getSortingIndex() {
        return sortingIndex;
    }
}
