/*
 * Holds one saved stopwatch: its title, database id, elapsed whole seconds plus hundredths, and
 * its laps, and lets it pass between Android components as a Parcel. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order (title, id, seconds, hundredths,
 * laps), or values land in the wrong fields. Each new lap gets a sorting index one past the
 * highest already present before it is appended.
 */
package quadalio.com.timersplus;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class Stopwatch extends TimeUtils implements Parcelable {

    /**
     * Required by Parcelable; rebuilds a Stopwatch through the private Parcel constructor.
     */
    public static final Creator<Stopwatch> CREATOR = new Creator<Stopwatch>() {
        @Override
        public Stopwatch createFromParcel(Parcel in) {
            return new Stopwatch(in);
        }

        @Override
        public Stopwatch[] newArray(int size) {
            return new Stopwatch[size];
        }
    };

    private String title = null;
    private int stopwatchId = 0;
    private int totalSeconds = 0;
    private int totalHundredths = 0;
    private List<StopwatchLap> lapTimes = new ArrayList<>();

    Stopwatch() { }

    private Stopwatch(Parcel source) {
        title = source.readString();
        stopwatchId = source.readInt();
        totalSeconds = source.readInt();
        totalHundredths = source.readInt();
        lapTimes = source.createTypedArrayList(StopwatchLap.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(stopwatchId);
        dest.writeInt(totalSeconds);
        dest.writeInt(totalHundredths);
        dest.writeTypedList(lapTimes);
    }

    /**
     * A null title is logged and ignored, and the previous value is kept.
     */
    void setTitle(String title) {
        if (title == null) {
            Log.e("setStopwatchTitleFail","Title String cannot be null!");
        } else {
            this.title = title;
        }
    }

    /**
     * Never returns null; getRawTitle exposes whether a title was ever set.
     */
    String getTitle() {
        if (title == null) {
            return "";
        } else {
            return title;
        }
    }

    String getRawTitle() {
        return title;
    }

    int getTotalSeconds() { return totalSeconds; }

    /**
     * No range check is applied to the total seconds or hundredths.
     */
    void setTotalSeconds(int totalSeconds) { this.totalSeconds = totalSeconds; }

    void setTotalHundredths(int totalHundredths) { this.totalHundredths = totalHundredths; }
    int getTotalHundredths() { return totalHundredths; }

    int getStopwatchId() {
        return stopwatchId;
    }

    /**
     * Ids below 1 are logged and rejected, so a stopwatch that never received a valid id keeps the
     * default 0.
     */
    void setStopwatchId(int stopwatchId) {
        if (stopwatchId >= 1) {
            this.stopwatchId = stopwatchId;
        } else {
            Log.e("setStopwatchIDFail","Invalid ID of " + stopwatchId);
        }
    }

    /**
     * When lapTimes is null, a fresh empty list is returned and not stored, so anything added to
     * it is not kept.
     */
    List<StopwatchLap> getLapTimes() {
        if (lapTimes == null) {
            return new ArrayList<>();
        } else {
            return lapTimes;
        }
    }

    boolean addLapTime(StopwatchLap lapTime) {
        boolean success = false;
        if (lapTime != null) {
            // The lap is appended only if it accepts the computed index; a -1 from a failed scan
            // is still passed to setSortingIndex.
            if (lapTime.setSortingIndex(computeMaxSortIndex())) {
                success = true;
                lapTimes.add(lapTime);
            } else {
                Log.e("AddLapTimeToListFail_1","SetSortingIndex failed");
            }
        } else {
            Log.e("AddLapTimeToListFail_2","LapTime object was null and thus could not add the lap time to the list");
        }
        return success;
    }

    /**
     * Gives the sorting index after the highest among the laps. For indexes 3, 7 and 2 it gives 8.
     * An empty list gives 0, and any exception during the scan gives -1.
     */
    private int computeMaxSortIndex() {
        int max_index = 0;
        try {
            int temp;
            for (int i=0;i<lapTimes.size();i++) {
                temp = lapTimes.get(i).getSortingIndex();
                // Because the test is >=, a single lap at index 0 still yields 1, and each new
                // maximum m sets the result to m + 1.
                if (temp >= max_index) {
                    max_index = temp + 1;
                }
            }
        } catch (Exception e) {
            max_index = -1;
            Log.e("GetMaxSortingIdxFail","Exception was: " + e.toString());
        }
        return max_index;
    }

}
