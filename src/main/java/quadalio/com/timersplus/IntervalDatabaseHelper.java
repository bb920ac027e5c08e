/*
 * Keeps interval timers and stopwatches in a local SQLite database and rebuilds FullInterval,
 * SingleInterval, Stopwatch and StopwatchLap objects from its rows. Callers share one helper
 * obtained through getInstance. Its constructor loads localized sample strings. The first open of
 * the database runs onCreate, which builds four tables and seeds three sample timers and one
 * sample stopwatch. Child rows point at their parent through map_id: single_interval rows at
 * full_intervals, single_lap rows at stopwatch. The read and write methods take an SQLiteDatabase
 * from the caller rather than opening one. The methods that return a timer or stopwatch fill it
 * from its own row and then load its children with a second query.
 */
package quadalio.com.timersplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quadalio.timersplus.R;

import java.util.ArrayList;

/**
 * As a SQLiteOpenHelper subclass, the schema is built in onCreate the first time the file is
 * opened through this helper. DATABASE_VERSION is the number the framework compares with the
 * version stored in the file.
 */
class IntervalDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The file name on the device; a different name opens a different file, which starts empty and
     * so runs onCreate and the sample seeding again.
     */
    private static final String DATABASE_NAME = "CountdownTimer.db";
    /**
     * When a file's stored version is below this value, the framework calls onUpgrade, which only
     * logs. A newly created file records this value once onCreate succeeds.
     */
    private static final int DATABASE_VERSION = 1;

    /* default/sample items:*/
    private static String cookingTimerTitle;
    /**
     * These static strings are written only by the constructor and read only by the sample-data
     * methods reached from onCreate. onCreate runs only when the database is opened through an
     * already built instance, so the strings are always set before they are used.
     */
    private static String hiitWorkoutTimerTitle;
    private static String hiitWorkoutIntervalName;
    private static String cookingTimerIntervalName;

    private static String sixMinCardioTitle;
    private static String sixMinCardioIntervalName;
    private static String restText;
    private static String squats1Text;
    private static String highKnees1Text;
    private static String sitUps1Text;
    private static String lunges1Text;
    private static String boxing1Text;
    private static String burpees2Text;
    private static String sitUps2Text;
    private static String highKnees2Text;
    private static String lunges2Text;
    private static String boxing2Text;
    private static String pushups2Text;
    private static String squats2Text;
    private static String coolDownText;
    private static String cookingBakeIntervalText;
    private static String cookingRotateIntervalText;
    private static String burpees3Text;
    private static String sitUps3Text;
    private static String highKnees3Text;
    private static String stopwatchSampleTitle;

    /**
     * The single helper handed to every caller of getInstance; nothing in this class ever clears
     * it.
     */
    private static IntervalDatabaseHelper sInstance;

    /**
     * The synchronized keyword stops two threads that arrive together from both seeing null and
     * building two helpers over the same file. The application context is kept instead of the
     * caller's, so this long-lived static object holds on to no short-lived context.
     */
    static synchronized IntervalDatabaseHelper getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new IntervalDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * It is private, so instances come only from getInstance. Each sample string is read from
     * resources once, in the language in effect at that moment, and the seeded rows keep those
     * texts even if the language changes later.
     */
    private IntervalDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        cookingTimerTitle = context.getString(R.string.DatabaseCookingTimerTitle);
        hiitWorkoutTimerTitle = context.getString(R.string.DatabaseHiitWorkoutTimerTitle);
        hiitWorkoutIntervalName = context.getString(R.string.DatabaseHiitWorkoutIntervalName);
        cookingTimerIntervalName = context.getString(R.string.DatabaseCookingTimerIntervalName);
        sixMinCardioTitle = context.getString(R.string.DatabaseSixMinCardioTitle);
        sixMinCardioIntervalName = context.getString(R.string.DatabaseSixMinCardioIntervalName);
        restText = context.getString(R.string.DatabaseRestText);
        squats1Text = context.getString(R.string.DatabaseSquats1Text);
        highKnees1Text = context.getString(R.string.DatabaseHighKnees1Text);
        sitUps1Text = context.getString(R.string.DatabaseSitUps1Text);
        lunges1Text = context.getString(R.string.DatabaseLunges1Text);
        boxing1Text = context.getString(R.string.DatabaseBoxing1Text);
        burpees2Text = context.getString(R.string.DatabaseBurpees2Text);
        sitUps2Text = context.getString(R.string.DatabaseSitUps2Text);
        highKnees2Text = context.getString(R.string.DatabaseHighKnees2Text);
        lunges2Text = context.getString(R.string.DatabaseLunges2Text);
        boxing2Text = context.getString(R.string.DatabaseBoxing2Text);
        pushups2Text = context.getString(R.string.DatabasePushups2Text);
        squats2Text = context.getString(R.string.DatabaseSquats2Text);
        coolDownText = context.getString(R.string.DatabaseCoolDownText);
        cookingBakeIntervalText = context.getString(R.string.DatabaseCookingBakeIntervalText);
        cookingRotateIntervalText = context.getString(R.string.DatabaseCookingRotateIntervalText);
        burpees3Text = context.getString(R.string.DatabaseBurpees3Text);
        sitUps3Text = context.getString(R.string.DatabaseSitUps3Text);
        highKnees3Text = context.getString(R.string.DatabaseHighKnees3Text);
        stopwatchSampleTitle = context.getString(R.string.DatabaseStopwatchSampleTitle);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each parent table is created before the child that names it in a FOREIGN KEY clause.
        // Seeding waits until all four tables exist, because insertSampleData writes to
        // full_intervals and single_interval and insertSampleStopwatch writes to stopwatch and
        // single_lap.
        try {
            /* start the timers table */
            final String CREATE_FULL_INTERVALS = "CREATE TABLE full_intervals( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "time_value INTEGER DEFAULT 1, " +
                    "ring_index INTEGER DEFAULT 0, " +
                    "ring_uri TEXT, " +
                    "ring_dur_index INTEGER DEFAULT 8, " +
                    "bg_color_index INTEGER DEFAULT 0, " +
                    "voice_notif_index INTEGER DEFAULT 5);";
            // The DEFAULT values apply only to columns that an insert leaves out.
            // insertFullInterval puts every column except id, so rows written through it never
            // take these defaults. ring_uri may be NULL.
            db.execSQL(CREATE_FULL_INTERVALS);

            final String CREATE_SINGLE_INTERVALS = "CREATE TABLE single_interval( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "map_id INTEGER, " +
                    "name TEXT NOT NULL, " +
                    "time_value INTEGER DEFAULT 0, " +
                    "ring_index INTEGER DEFAULT 0, " +
                    "ring_uri TEXT, " +
                    "ring_dur_index INTEGER DEFAULT 4, " +
                    "bg_color_index INTEGER DEFAULT 0, " +
                    "voice_notif_index INTEGER DEFAULT 5, " +
                    "voice_on_start_index INTEGER DEFAULT 0, " +
                    "FOREIGN KEY (map_id) REFERENCES full_intervals(id));";
            // map_id has no NOT NULL or default, and it names full_intervals(id) as its parent.
            // insertSingleInterval puts every column except id, including map_id.
            db.execSQL(CREATE_SINGLE_INTERVALS);

            /* now start the stopwatch tables */
            final String CREATE_STOPWATCH = "CREATE TABLE stopwatch( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT NOT NULL, " +
                    "total_time INTEGER DEFAULT 0, " +
                    "total_time_ms INTEGER DEFAULT 0);";
            // Each stopwatch row holds a title and a two-part total, and its laps sit in
            // single_lap.
            db.execSQL(CREATE_STOPWATCH);

            final String CREATE_STOPWATCH_LAPS = "CREATE TABLE single_lap( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "map_id INTEGER, " +
                    "time_value INTEGER DEFAULT 0, " +
                    "time_value_ms INTEGER DEFAULT 0, " +
                    "sort_index INTEGER DEFAULT 0, " +
                    "total_time_sl INTEGER DEFAULT 0, " +
                    "total_time_ms_sl INTEGER DEFAULT 0, " +
                    "FOREIGN KEY (map_id) REFERENCES stopwatch(id));";
            // Each lap row holds its own pair (time_value, time_value_ms) and a running pair
            // (total_time_sl, total_time_ms_sl). sort_index sets the order in which loadLapTimes
            // reads the laps back.
            db.execSQL(CREATE_STOPWATCH_LAPS);
            // Timers are seeded before the stopwatch, and neither seed uses ids from the other.
            insertSampleData(db);
            insertSampleStopwatch(db);
        } catch (Exception error) {
            // A failure at any step is logged and thrown on, so the open fails, the creation is
            // rolled back and no version is recorded. The next open runs onCreate again.
            Log.e("ErrCreatingDB", "Error is " + error.toString());
            throw error;
        }
    }

    /**
     * The framework calls this only for a file whose stored version is below DATABASE_VERSION.
     * With 1 as the only version, a file created here already stores 1, so this runs only after
     * the constant is raised, and then it changes no table or row.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Log the version upgrade.
        Log.e(IntervalDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to " +
                        newVersion + ", however, this should not be happening as we only have 1 database version");
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, narrowed from long to int, or -1 when the
     * insert fails. The id is not written back into fullInterval, so a caller that needs it must
     * call setFullIntervalId itself.
     */
    int insertFullInterval(FullInterval fullInterval, SQLiteDatabase db) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("title", fullInterval.getTitle());
        insertValues.put("name", fullInterval.getName());
        insertValues.put("time_value", fullInterval.getTotalTime());
        insertValues.put("ring_index", fullInterval.getRingtoneIndex());
        insertValues.put("ring_uri", fullInterval.getRingtoneUri());
        insertValues.put("ring_dur_index", fullInterval.getDuration());
        insertValues.put("bg_color_index", fullInterval.getBgColor());
        insertValues.put("voice_notif_index", fullInterval.getNotificationIndex());
        return (int) db.insert("full_intervals", null, insertValues);
    }

    /**
     * Rewrites every column of the row whose id is getFullIntervalId. Its single_interval rows are
     * left alone; those change one by one through updateSingleInterval, addSingleInterval and
     * deleteSingleInterval.
     */
    boolean updateFullInterval(FullInterval fullInterval, SQLiteDatabase db) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("title", fullInterval.getTitle());
        updateValues.put("name", fullInterval.getName());
        updateValues.put("time_value", fullInterval.getTotalTime());
        updateValues.put("ring_index", fullInterval.getRingtoneIndex());
        updateValues.put("ring_uri", fullInterval.getRingtoneUri());
        updateValues.put("ring_dur_index", fullInterval.getDuration());
        updateValues.put("bg_color_index", fullInterval.getBgColor());
        updateValues.put("voice_notif_index", fullInterval.getNotificationIndex());

        // update returns the number of rows changed, so the result is true only when exactly one
        // row had this id. A missing id writes nothing and gives false.
        return db.update("full_intervals", updateValues, "id = ?",
                new String[]{String.valueOf(fullInterval.getFullIntervalId())}) == 1;
    }

    /**
     * map_id is not among the values, so an update never moves an interval to another timer. The
     * row is matched on getSingleIntervalId, and the result is true only when exactly one row
     * matched.
     */
    boolean updateSingleInterval(SingleInterval singleInterval, SQLiteDatabase db) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("name", singleInterval.getName());
        updateValues.put("time_value", singleInterval.getInterval());
        updateValues.put("ring_index", singleInterval.getRingtoneIndex());
        updateValues.put("ring_uri", singleInterval.getRingtoneUri());
        updateValues.put("ring_dur_index", singleInterval.getToneDuration());
        updateValues.put("bg_color_index", singleInterval.getBgColorIndex());
        updateValues.put("voice_notif_index", singleInterval.getVoiceNotif());
        updateValues.put("voice_on_start_index", singleInterval.getVoiceOnStart());
        return db.update("single_interval", updateValues, "id = ?",
                new String[]{String.valueOf(singleInterval.getSingleIntervalId())}) == 1;
    }

    /**
     * Returns null either when no row has intervalId or when any step throws. The exception is
     * logged, not passed on. On success the timer carries its own columns, its id, and the
     * children that loadSingleIntervals adds through a second cursor while this one is still open.
     */
    FullInterval getFullInterval(Integer intervalId, SQLiteDatabase db) {
        FullInterval fullInterval = new FullInterval();
        int fullIntervalId;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM full_intervals WHERE id = ?;",
                    new String[]{Integer.toString(intervalId)});
            // id is the primary key, so at most one row can match and moveToFirst lands on it.
            if (cursor != null &&
                    cursor.getCount() > 0) {
                cursor.moveToFirst();

                fullIntervalId = cursor.getInt(cursor.getColumnIndex("id"));
                fullInterval.setName(cursor.getString(cursor.getColumnIndex("name")));
                fullInterval.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                fullInterval.setRingtone(cursor.getInt(cursor.getColumnIndex("ring_index")), cursor.getString(cursor.getColumnIndex("ring_uri")));
                // time_value holds whatever getTotalTime returns. Reading it back goes through
                // splitDigits and then submitTotalTime, so the stored form must stay the one
                // splitDigits reads.
                fullInterval.submitTotalTime(fullInterval.splitDigits(cursor.getInt(cursor.getColumnIndex("time_value"))));
                fullInterval.setNotificationIndex(cursor.getInt(cursor.getColumnIndex("voice_notif_index")));
                fullInterval.setDuration(cursor.getInt(cursor.getColumnIndex("ring_dur_index")));
                fullInterval.setBgColor(cursor.getInt(cursor.getColumnIndex("bg_color_index")));
                fullInterval.setFullIntervalId(fullIntervalId);
                // A failure inside loadSingleIntervals lands in the catch below, so the caller
                // gets null rather than a timer with only some of its intervals.
                loadSingleIntervals(fullIntervalId, fullInterval, db);
            } else {
                fullInterval = null;
            }
            // There is no finally block, so the cursor is closed here on the normal path and again
            // in the catch on the failure path.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("GetFullIntFromDBErr", "Exception is: " + ex.toString());
            if (cursor != null) {
                cursor.close();
            }
            fullInterval = null;
        }
        return fullInterval;
    }

    /**
     * In SQL, MAX over zero matching rows still yields one row whose value is NULL, so getCount is
     * 1 even for a timer with no intervals. 0 is returned without reading a value only when the
     * cursor is null or empty. There is no try block, so query errors reach the caller.
     */
    int getMaxSingleTime(Integer intervalId, SQLiteDatabase db) {
        int maxTotalTime;
        maxTotalTime = 0;
        // The alias AS time_value lets the result be found below under the same column name the
        // table uses.
        Cursor cursor = db.rawQuery("SELECT MAX(time_value) AS time_value FROM single_interval WHERE map_id = ?;",
                new String[]{Integer.toString(intervalId)});
        if (cursor != null &&
                cursor.getCount() > 0) {
            cursor.moveToFirst();
            maxTotalTime = cursor.getInt(cursor.getColumnIndex("time_value"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return maxTotalTime;
    }

    /**
     * map_id comes from getParentId, the parent id the SingleInterval was built with. Returns the
     * new row id, or -1 on failure, without storing it; addSingleInterval is the caller that
     * writes it back.
     */
    private int insertSingleInterval(SingleInterval singleInterval, SQLiteDatabase db) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("map_id", singleInterval.getParentId());
        insertValues.put("name", singleInterval.getName());
        insertValues.put("time_value", singleInterval.getInterval());
        insertValues.put("ring_index", singleInterval.getRingtoneIndex());
        insertValues.put("ring_uri", singleInterval.getRingtoneUri());
        insertValues.put("ring_dur_index", singleInterval.getToneDuration());
        insertValues.put("bg_color_index", singleInterval.getBgColorIndex());
        insertValues.put("voice_notif_index", singleInterval.getVoiceNotif());
        insertValues.put("voice_on_start_index", singleInterval.getVoiceOnStart());
        return (int) db.insert("single_interval", null, insertValues);
    }

    /**
     * Builds the parent row of the sample HIIT timer and returns its new id. insertSampleData
     * passes that id to populateHiitIntervals as the map_id of its children. The total goes in as
     * a three-element array through submitTotalTime and is stored as whatever getTotalTime then
     * returns.
     */
    private int insertHiitWorkout(SQLiteDatabase db) {
        FullInterval fullInterval = new FullInterval();
        fullInterval.setTitle(hiitWorkoutTimerTitle);
        fullInterval.setName(hiitWorkoutIntervalName);
        fullInterval.setBgColor(1);
        fullInterval.setDuration(1);
        fullInterval.setRingtone(1, null);
        fullInterval.setNotificationIndex(4);
        fullInterval.submitTotalTime(new int[]{0, 10, 0});
        return insertFullInterval(fullInterval, db);
    }

    /**
     * Parent row of the sample cooking timer with total {0, 25, 0}. Its returned id becomes the
     * map_id for populateCookingIntervals.
     */
    private int insertCookingTimer(SQLiteDatabase db) {
        FullInterval fullInterval = new FullInterval();
        fullInterval.setTitle(cookingTimerTitle);
        fullInterval.setName(cookingTimerIntervalName);
        fullInterval.setBgColor(3);
        fullInterval.setDuration(4);
        fullInterval.setRingtone(0, MainScreen.defaultRingtoneUri);
        fullInterval.setNotificationIndex(4);
        fullInterval.submitTotalTime(new int[]{0, 25, 0});
        return insertFullInterval(fullInterval, db);
    }

    /**
     * Parent row of the six-minute cardio sample with total {0, 6, 0}. insertSampleData inserts it
     * first, and its id feeds populateSixMinCardioIntervals.
     */
    private int insertSixMinCardio(SQLiteDatabase db) {
        FullInterval fullInterval = new FullInterval();
        fullInterval.setTitle(sixMinCardioTitle);
        fullInterval.setName(sixMinCardioIntervalName);
        fullInterval.setBgColor(2);
        fullInterval.setDuration(1);
        fullInterval.setRingtone(1, null);
        fullInterval.setNotificationIndex(4);
        fullInterval.submitTotalTime(new int[]{0, 6, 0});
        return insertFullInterval(fullInterval, db);
    }

    /**
     * One SingleInterval object is reused for all 19 rows. Each block sets all seven properties
     * (name, colour, tone duration, ringtone, voice on start, voice notification, interval) before
     * inserting, so nothing carries over from the previous row; only the parent id from the
     * constructor is shared. A new block must also set all seven. Rest rows alternate with
     * exercise rows, and the cool-down row comes last.
     */
    private void populateHiitIntervals(int parentFullId, SQLiteDatabase db) {
        // insert the hiit data
        SingleInterval singleInterval = new SingleInterval(parentFullId);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        // Across all the sample rows, ringtone index 1 always comes with a null URI and index 0
        // with MainScreen.defaultRingtoneUri.
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        // The arrays step down through the list: {0, 9, 15}, {0, 9, 0}, {0, 8, 15} and so on to
        // {0, 0, 15}. Compared element by element from the left, each is below the {0, 10, 0}
        // given to the parent in insertHiitWorkout.
        singleInterval.setIntervalFromArray(new int[]{0, 9, 15});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(squats1Text);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 9, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 8, 15});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(highKnees1Text);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 8, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 7, 15});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(lunges1Text);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 7, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 6, 15});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(boxing1Text);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 6, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(3);
        // This is the only rest row that uses ringtone index 0 with the default URI and tone
        // duration 3; every other row before the cool-down uses index 1 and duration 1.
        singleInterval.setRingtone(0, MainScreen.defaultRingtoneUri);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 5, 15});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(pushups2Text);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 5, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 4, 15});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(squats2Text);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 4, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 3, 15});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(highKnees2Text);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 3, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 2, 15});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(lunges2Text);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 2, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 1, 15});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(boxing2Text);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 1, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(coolDownText);
        singleInterval.setBgColorIndex(2);
        singleInterval.setToneDuration(7);
        // The cool-down row uses tone duration 7, voice on start 2 and voice notification 1, which
        // differ from every earlier row.
        singleInterval.setRingtone(0, MainScreen.defaultRingtoneUri);
        singleInterval.setVoiceOnStart(2);
        singleInterval.setVoiceNotif(1);
        singleInterval.setIntervalFromArray(new int[]{0, 0, 15});
        insertSingleInterval(singleInterval, db);
    }

    /**
     * Two rows, {0, 24, 50} and then {0, 12, 0}, both below the parent's {0, 25, 0}. The second
     * takes its tone duration and voice notification from MainScreen.ringtoneDurationMaxIndex and
     * MainScreen.voiceNotifyMaxIndex, so those seeded values follow whatever MainScreen holds when
     * onCreate runs.
     */
    private void populateCookingIntervals(int parentFullId, SQLiteDatabase db) {
        SingleInterval singleInterval = new SingleInterval(parentFullId);
        singleInterval.setName(cookingBakeIntervalText);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(4);
        singleInterval.setRingtone(0, MainScreen.defaultRingtoneUri);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 24, 50});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(cookingRotateIntervalText);
        singleInterval.setBgColorIndex(1);
        singleInterval.setToneDuration(MainScreen.ringtoneDurationMaxIndex);
        singleInterval.setRingtone(0, MainScreen.defaultRingtoneUri);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(MainScreen.voiceNotifyMaxIndex);
        singleInterval.setIntervalFromArray(new int[]{0, 12, 0});
        insertSingleInterval(singleInterval, db);
    }

    /**
     * Eleven rows reuse one object, and each block sets all seven properties, as in
     * populateHiitIntervals. The arrays fall by 30 in the last element, from {0, 5, 30} down to
     * {0, 0, 30}, all below the parent's {0, 6, 0}. Colour indexes follow the exercise: sit-ups 4,
     * high knees 3, burpees 2, rest and cool-down 8.
     */
    private void populateSixMinCardioIntervals(int parentFullId, SQLiteDatabase db) {
        // insert the six minute cardio data
        SingleInterval singleInterval = new SingleInterval(parentFullId);

        singleInterval.setName(sitUps1Text);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 5, 30});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(highKnees1Text);
        singleInterval.setBgColorIndex(3);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 5, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(8);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 4, 30});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(burpees2Text);
        singleInterval.setBgColorIndex(2);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 4, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(sitUps2Text);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 3, 30});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(highKnees2Text);
        singleInterval.setBgColorIndex(3);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 3, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(restText);
        singleInterval.setBgColorIndex(8);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 2, 30});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(burpees3Text);
        singleInterval.setBgColorIndex(2);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 2, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(sitUps3Text);
        singleInterval.setBgColorIndex(4);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 1, 30});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(highKnees3Text);
        singleInterval.setBgColorIndex(3);
        singleInterval.setToneDuration(1);
        singleInterval.setRingtone(1, null);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(4);
        singleInterval.setIntervalFromArray(new int[]{0, 1, 0});
        insertSingleInterval(singleInterval, db);

        singleInterval.setName(coolDownText);
        singleInterval.setBgColorIndex(8);
        singleInterval.setToneDuration(6);
        singleInterval.setRingtone(0, MainScreen.defaultRingtoneUri);
        singleInterval.setVoiceOnStart(1);
        singleInterval.setVoiceNotif(1);
        singleInterval.setIntervalFromArray(new int[]{0, 0, 30});
        insertSingleInterval(singleInterval, db);
    }

    /**
     * Each parent is inserted before its children, because the id its insert returns becomes
     * map_id for the rows that follow.
     */
    private void insertSampleData(SQLiteDatabase db) {
        int fullId;

        fullId = insertSixMinCardio(db);
        populateSixMinCardioIntervals(fullId, db);
        fullId = insertHiitWorkout(db);
        populateHiitIntervals(fullId, db);
        fullId = insertCookingTimer(db);
        populateCookingIntervals(fullId, db);
    }

    /**
     * Counts by fetching every row and reading getCount, and returns 0 when rawQuery gives no
     * cursor. There is no try block, so errors reach the caller.
     */
    int countFullIntervals(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM full_intervals;", null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * rawQuery sits outside the try, so a failing query throws to the caller. Anything that throws
     * later, including inside loadSingleIntervals, is logged, and the list built so far is
     * returned, possibly with fewer timers than the table holds. There is no ORDER BY, so the list
     * follows the order in which SQLite returns rows.
     */
    ArrayList<FullInterval> getAllFullIntervals(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM full_intervals;", null);
        ArrayList<FullInterval> fullIntervals = new ArrayList<>();
        FullInterval fullInterval;
        int fullIntervalId;


        try {
            if (cursor != null &&
                    cursor.getCount() > 0) {
                // The loop tests isLast before reading, so it stops after handling the final row.
                // With two rows, the first pass sees false and the second sees true, and the loop
                // ends after the second pass even though moveToNext has stepped past the end.
                boolean isLastRecord = false;
                cursor.moveToFirst();
                do {
                    if (cursor.isLast()) {
                        isLastRecord = true;
                    }
                    fullInterval = new FullInterval();
                    fullIntervalId = cursor.getInt(cursor.getColumnIndex("id"));
                    fullInterval.setName(cursor.getString(cursor.getColumnIndex("name")));
                    fullInterval.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    fullInterval.setRingtone(cursor.getInt(cursor.getColumnIndex("ring_index")), cursor.getString(cursor.getColumnIndex("ring_uri")));
                    // Same decoding as getFullInterval: the stored getTotalTime value goes through
                    // splitDigits before submitTotalTime.
                    fullInterval.submitTotalTime(fullInterval.splitDigits(cursor.getInt(cursor.getColumnIndex("time_value"))));
                    fullInterval.setNotificationIndex(cursor.getInt(cursor.getColumnIndex("voice_notif_index")));
                    fullInterval.setDuration(cursor.getInt(cursor.getColumnIndex("ring_dur_index")));
                    fullInterval.setBgColor(cursor.getInt(cursor.getColumnIndex("bg_color_index")));
                    fullInterval.setFullIntervalId(fullIntervalId);
                    loadSingleIntervals(fullIntervalId, fullInterval, db);
                    fullIntervals.add(fullInterval);
                    cursor.moveToNext();
                } while (!isLastRecord);
                // The cursor is closed here on success and again in finally; the finally close is
                // the one that covers an exception.
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("ExceptionInGetInts", "Exception is: " + ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fullIntervals;
    }

    /**
     * Adds each single_interval row of parentId to fullInterval through addInterval, in the order
     * the query returns them, since there is no ORDER BY. An empty result adds nothing. There is
     * no try block, so errors reach the caller; getFullInterval and getAllFullIntervals catch and
     * log them.
     */
    private void loadSingleIntervals(int parentId, FullInterval fullInterval, SQLiteDatabase db) {
        boolean isLastRecord = false;
        Cursor cursor = db.rawQuery("SELECT * FROM single_interval WHERE map_id = ?;",
                new String[]{Integer.toString(parentId)});
        SingleInterval singleInterval;
        if (cursor != null &&
                cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                if (cursor.isLast()) {
                    isLastRecord = true;
                }
                singleInterval = new SingleInterval(parentId);
                singleInterval.setName(cursor.getString(cursor.getColumnIndex("name")));
                // Unlike the parent's total, which passes through splitDigits, the stored value
                // goes straight into setInterval with false as the second argument.
                singleInterval.setInterval(cursor.getInt(cursor.getColumnIndex("time_value")), false);
                singleInterval.setRingtone(cursor.getInt(cursor.getColumnIndex("ring_index")), cursor.getString(cursor.getColumnIndex("ring_uri")));
                singleInterval.setToneDuration(cursor.getInt(cursor.getColumnIndex("ring_dur_index")));
                singleInterval.setBgColorIndex(cursor.getInt(cursor.getColumnIndex("bg_color_index")));
                singleInterval.setVoiceNotif(cursor.getInt(cursor.getColumnIndex("voice_notif_index")));
                singleInterval.setVoiceOnStart(cursor.getInt(cursor.getColumnIndex("voice_on_start_index")));
                // The row id is set so the object can later be passed to updateSingleInterval or
                // deleteSingleInterval, which match on it.
                singleInterval.setSingleIntervalId(cursor.getInt(cursor.getColumnIndex("id")));
                fullInterval.addInterval(singleInterval);
                cursor.moveToNext();
            } while (!isLastRecord);
        }
        if (cursor != null) {
            cursor.close();

        }
    }

    /**
     * Reads one timer's intervals without reading its full_intervals row; totalTime comes from the
     * caller instead. With no matching rows, the result is whatever getIntervals returns for a
     * FullInterval that had nothing added. There is no try block.
     */
    ArrayList<SingleInterval> getSingleIntervals(int parentId, int totalTime, SQLiteDatabase db) {
        boolean isLastRecord = false;
        Cursor cursor = db.rawQuery("SELECT * FROM single_interval WHERE map_id = ?;",
                new String[]{Integer.toString(parentId)});
        // A temporary FullInterval collects the rows, so the list comes back as getIntervals
        // produces it. totalTime is set before any addInterval.
        FullInterval fullInterval = new FullInterval();
        SingleInterval singleInterval;
        fullInterval.setTotalTime(totalTime);
        if (cursor != null &&
                cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                if (cursor.isLast()) {
                    isLastRecord = true;
                }
                singleInterval = new SingleInterval(parentId);
                singleInterval.setName(cursor.getString(cursor.getColumnIndex("name")));
                singleInterval.setInterval(cursor.getInt(cursor.getColumnIndex("time_value")), false);
                singleInterval.setRingtone(cursor.getInt(cursor.getColumnIndex("ring_index")), cursor.getString(cursor.getColumnIndex("ring_uri")));
                singleInterval.setToneDuration(cursor.getInt(cursor.getColumnIndex("ring_dur_index")));
                singleInterval.setBgColorIndex(cursor.getInt(cursor.getColumnIndex("bg_color_index")));
                singleInterval.setVoiceNotif(cursor.getInt(cursor.getColumnIndex("voice_notif_index")));
                singleInterval.setVoiceOnStart(cursor.getInt(cursor.getColumnIndex("voice_on_start_index")));
                singleInterval.setSingleIntervalId(cursor.getInt(cursor.getColumnIndex("id")));
                fullInterval.addInterval(singleInterval);
                cursor.moveToNext();
            } while (!isLastRecord);
        }
        if (cursor != null) {
            cursor.close();

        }
        return fullInterval.getIntervals();
    }

    // delete a single interval by its id
    boolean deleteSingleInterval(int singleIntervalId, SQLiteDatabase db) {
        // The result is true only when exactly one row had this id. full_intervals is not touched,
        // so the parent's stored time_value stays as it was.
        return db.delete("single_interval", "id = ?", new String[]{String.valueOf(singleIntervalId)}) == 1;
    }

    // delete fullIntervalId from both tables
    boolean deleteFullInterval(int fullIntervalId, SQLiteDatabase db) {
        // Children are deleted first, so when the parent row goes no single_interval row still
        // refers to its id. The result reflects only the parent delete: an id with no timer row
        // gives false even if child rows were removed.
        db.delete("single_interval", "map_id = ?", new String[]{String.valueOf(fullIntervalId)});
        return db.delete("full_intervals", "id = ?", new String[]{String.valueOf(fullIntervalId)}) == 1;
    }

    // adds new single_interval, sets its id
    // make sure single_interval has mapId initialized
    boolean addSingleInterval(SingleInterval singleInterval, SQLiteDatabase db) {
        // Worked case: when insertSingleInterval returns 42, the object's id becomes 42 and the
        // result is true. When it returns -1, the object keeps its previous id and the result is
        // false.
        int resultId;
        boolean success;

        // try to insert it
        resultId = insertSingleInterval(singleInterval, db);

        // check if successfull
        if (resultId != -1) {
            singleInterval.setSingleIntervalId(resultId);
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    // insert sample stopwatch:
    private void insertSampleStopwatch(SQLiteDatabase db) {
        // The totals 664 and 82 equal the running pair of the last sample lap, so the seeded
        // stopwatch agrees with its laps.
        int mainStopwatchId;

        Stopwatch sampleStopwatch = new Stopwatch();
        sampleStopwatch.setTitle(stopwatchSampleTitle);
        sampleStopwatch.setTotalSeconds(664);
        sampleStopwatch.setTotalHundredths(82);

        // insert this stopwatch
        mainStopwatchId = insertStopwatch(sampleStopwatch, db);

        // insert sample data for it
        populateSampleLaps(mainStopwatchId, db);
    }

    private void populateSampleLaps(int mainStopwatchId, SQLiteDatabase db) {
        // One StopwatchLap is reused, and each block sets all five values before inserting. Each
        // running pair (elapsed, lapTime) is the previous pair plus this lap's (interval,
        // duration), carrying 1 when the second part reaches 100. For example, 212,95 plus 116,96
        // gives 328,191, which becomes 329,91. The first lap starts from zero, so its pairs are
        // equal: 103,80.
        StopwatchLap sampleLap = new StopwatchLap(mainStopwatchId);

        sampleLap.setSortingIndex(0);
        sampleLap.setInterval(103);
        sampleLap.setDuration(80);
        sampleLap.setElapsed(103);
        sampleLap.setLapTime(80);
        insertStopwatchLap(sampleLap, db);

        sampleLap.setSortingIndex(1);
        sampleLap.setInterval(109);
        sampleLap.setDuration(15);
        sampleLap.setElapsed(212);
        sampleLap.setLapTime(95);
        insertStopwatchLap(sampleLap, db);

        sampleLap.setSortingIndex(2);
        sampleLap.setInterval(116);
        sampleLap.setDuration(96);
        sampleLap.setElapsed(329);
        sampleLap.setLapTime(91);
        insertStopwatchLap(sampleLap, db);

        sampleLap.setSortingIndex(3);
        sampleLap.setInterval(113);
        sampleLap.setDuration(46);
        sampleLap.setElapsed(443);
        sampleLap.setLapTime(37);
        insertStopwatchLap(sampleLap, db);

        sampleLap.setSortingIndex(4);
        sampleLap.setInterval(114);
        sampleLap.setDuration(00);
        sampleLap.setElapsed(557);
        sampleLap.setLapTime(37);
        insertStopwatchLap(sampleLap, db);

        sampleLap.setSortingIndex(5);
        sampleLap.setInterval(107);
        sampleLap.setDuration(45);
        sampleLap.setElapsed(664);
        sampleLap.setLapTime(82);
        insertStopwatchLap(sampleLap, db);
    }

    /**
     * Returns the new id, or -1 on failure, without storing it in the stopwatch object. Its laps
     * are written separately through insertStopwatchLap.
     */
    int insertStopwatch(Stopwatch stopwatch, SQLiteDatabase db) {
        ContentValues insertValues = new ContentValues();
        // total_time holds getTotalSeconds and total_time_ms holds getTotalHundredths. getStopwatch reads
        // them back with setTotalSeconds and setTotalHundredths in the same pairing.
        insertValues.put("title", stopwatch.getTitle());
        insertValues.put("total_time", stopwatch.getTotalSeconds());
        insertValues.put("total_time_ms", stopwatch.getTotalHundredths());
        return (int) db.insert("stopwatch", null, insertValues);
    }

    // updates an existing stopwatch by its id
    boolean updateStopwatch(Stopwatch stopwatch, SQLiteDatabase db) {
        // Rewrites only the stopwatch row matched on getStopwatchId and leaves its single_lap rows
        // unchanged. The result is true only when exactly one row matched.
        ContentValues updateValues = new ContentValues();
        updateValues.put("title", stopwatch.getTitle());
        updateValues.put("total_time", stopwatch.getTotalSeconds());
        updateValues.put("total_time_ms", stopwatch.getTotalHundredths());

        return db.update("stopwatch", updateValues, "id = ?",
                new String[]{String.valueOf(stopwatch.getStopwatchId())}) == 1;
    }

    /**
     * map_id comes from getId. The new row id is returned but not set on the lap; loadLapTimes
     * sets it with setLapId when laps are read back.
     */
    int insertStopwatchLap(StopwatchLap lap, SQLiteDatabase db) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("map_id", lap.getId());
        insertValues.put("time_value", lap.getInterval());
        insertValues.put("time_value_ms", lap.getDuration());
        insertValues.put("sort_index", lap.getSortingIndex());
        insertValues.put("total_time_sl", lap.getElapsed());
        insertValues.put("total_time_ms_sl", lap.getLapTime());
        return (int) db.insert("single_lap", null, insertValues);
    }

    /**
     * -1 means the query threw or returned no cursor, so 0 is a real count. That 0 can also come
     * from an id with no stopwatch, because only single_lap is queried. The ORDER BY does not
     * change the count.
     */
    int countLapsForStopwatch(Integer stopwatchId, SQLiteDatabase db) {
        int result = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM single_lap WHERE map_id = ? ORDER BY sort_index ASC;",
                    new String[]{Integer.toString(stopwatchId)});
            if (cursor != null) {
                result = cursor.getCount();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("GetLapCountDBErr", "Exception is: " + ex.toString());
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // tells if the given stopwatch id has a corresponding stopwatch in the DB
    boolean stopwatchExists(Integer stopwatchId, SQLiteDatabase db) {
        // false covers both a missing row and a query that threw, so a caller cannot tell the two
        // apart from the result.
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM stopwatch WHERE id = ?;",
                    new String[]{Integer.toString(stopwatchId)});

            if (cursor != null &&
                    cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("IsStopwatchInDBErr", "Exception is: " + ex.toString());
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // gets the stopwatch. If null, then returns fallback
    Stopwatch getStopwatch(Integer stopwatchId, SQLiteDatabase db, Stopwatch fallback) {
        // Returns fallback both when no row has this id and when reading fails. fallback
        // may itself be null.
        Stopwatch result = new Stopwatch();
        int stopwatchIdMain;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM stopwatch WHERE id = ?;",
                    new String[]{Integer.toString(stopwatchId)});
            // A missing row sets result to null, which routes the final check to fallback.
            if (cursor != null &&
                    cursor.getCount() > 0) {
                cursor.moveToFirst();
                /*fill in the stopwatch from here: */
                stopwatchIdMain = cursor.getInt(cursor.getColumnIndex("id"));
                result.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                result.setTotalSeconds(cursor.getInt(cursor.getColumnIndex("total_time")));
                result.setTotalHundredths(cursor.getInt(cursor.getColumnIndex("total_time_ms")));
                result.setStopwatchId(stopwatchIdMain);
                // Laps load inside the try, so a lap read that throws also leads to fallback
                // rather than a stopwatch with only some of its laps.
                loadLapTimes(stopwatchIdMain, result, db);
            } else {
                result = null;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("GetStopwatchFromDBErr", "Exception is: " + ex.toString());
            if (cursor != null) {
                cursor.close();
            }
            result = null;
        }
        // A stopwatch found in the table always wins over fallback; fallback is returned
        // unchanged, even when it is null.
        if (result != null) {
            return result;
        } else {
            return fallback;
        }
    }

    /**
     * ORDER BY sort_index ASC passes the laps to addLapTime in sort_index order; the seeded laps
     * arrive as 0 through 5. There is no try block, so errors reach the caller, and both readers
     * of stopwatches catch them.
     */
    private void loadLapTimes(int mainStopwatchId, Stopwatch forStopwatch, SQLiteDatabase db) {
        boolean isLastRecord = false;
        Cursor cursor = db.rawQuery("SELECT * FROM single_lap WHERE map_id = ? ORDER BY sort_index ASC;",
                new String[]{Integer.toString(mainStopwatchId)});
        if (cursor != null &&
                cursor.getCount() > 0) {
            cursor.moveToFirst();
            StopwatchLap singleLap;
            do {
                if (cursor.isLast()) {
                    isLastRecord = true;
                }
                singleLap = new StopwatchLap(mainStopwatchId);
                singleLap.setInterval(cursor.getInt(cursor.getColumnIndex("time_value")));
                singleLap.setDuration(cursor.getInt(cursor.getColumnIndex("time_value_ms")));
                singleLap.setSortingIndex(cursor.getInt(cursor.getColumnIndex("sort_index")));
                singleLap.setLapId(cursor.getInt(cursor.getColumnIndex("id")));
                singleLap.setElapsed(cursor.getInt(cursor.getColumnIndex("total_time_sl")));
                singleLap.setLapTime(cursor.getInt(cursor.getColumnIndex("total_time_ms_sl")));
                forStopwatch.addLapTime(singleLap);
                cursor.moveToNext();
            } while (!isLastRecord);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    // returns a list of all stopwatches with their laps
    ArrayList<Stopwatch> getAllStopwatches(SQLiteDatabase db) {
        // rawQuery sits outside the try, so a failing query throws to the caller. Any later
        // failure is logged, and the stopwatches read so far are returned. There is no ORDER BY on
        // the stopwatch rows.
        Cursor cursor = db.rawQuery("SELECT * FROM stopwatch;", null);
        ArrayList<Stopwatch> stopwatches = new ArrayList<>();
        Stopwatch stopwatch;
        int stopwatchId;

        try {
            if (cursor != null &&
                    cursor.getCount() > 0) {
                boolean isLastRecord = false;
                cursor.moveToFirst();
                do {
                    if (cursor.isLast()) {
                        isLastRecord = true;
                    }
                    stopwatch = new Stopwatch();
                    stopwatchId = cursor.getInt(cursor.getColumnIndex("id"));
                    stopwatch.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    stopwatch.setTotalSeconds(cursor.getInt(cursor.getColumnIndex("total_time")));
                    stopwatch.setTotalHundredths(cursor.getInt(cursor.getColumnIndex("total_time_ms")));
                    stopwatch.setStopwatchId(stopwatchId);
                    loadLapTimes(stopwatchId, stopwatch, db);
                    stopwatches.add(stopwatch);
                    cursor.moveToNext();
                } while (!isLastRecord);
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("ExceptionInGetSWatch", "Exception is: " + ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return stopwatches;
    }

    // delete stopwatchId from both tables
    boolean deleteStopwatch(int stopwatchId, SQLiteDatabase db) {
        // Laps are deleted before the stopwatch row, as in deleteFullInterval. The result reflects
        // only the stopwatch delete, so a missing id gives false even if lap rows were removed.
        db.delete("single_lap", "map_id = ?", new String[]{String.valueOf(stopwatchId)});
        return db.delete("stopwatch", "id = ?", new String[]{String.valueOf(stopwatchId)}) == 1;
    }

    // counts all the stopwatches in the database
    int countStopwatches(SQLiteDatabase db) {
        // Counts by fetching every stopwatch row and reading getCount, and returns 0 when there is
        // no cursor. Errors are not caught here.
        Cursor cursor = db.rawQuery("SELECT * FROM stopwatch;", null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }
}
