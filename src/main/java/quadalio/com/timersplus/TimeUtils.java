/*
 * Helpers for the timer screens that convert between seconds, a packed hhmmss integer (1 h 5 m 9 s
 * is 10509) and display strings. They also size countdown text to fill its TextView and turn
 * settings-spinner positions into labels and values, where position 0 means the app-wide default
 * in MainScreen.AppSettings. Seconds become a packed integer through encodeTime, which
 * formatPacked or formatCountdownText then render; parseSeconds and splitDigits read a packed
 * value back. Stopwatch extends this class and so inherits the instance helpers.
 */
package quadalio.com.timersplus;

import android.content.Context;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.quadalio.timersplus.R;

class TimeUtils {
    static final Integer MAX_HOURS = 99;
    static final Integer MINUTES_PER_HOUR = 60;
    static final Integer SECONDS_PER_MINUTE = 60;
    static final Integer HALF_MINUTE = 30;

    /**
     * Position 0 and any position outside 0..ringtoneDurationMaxIndex give the default label;
     * other positions read the alias array at the same index, with "ond" appended at position 2
     * and "onds" beyond it.
     */
    String getDurationLabel(int position, Context context) {
        String label = MainScreen.AppSettings.ringtoneDurationLabel;

        if (position == 0)
            label = MainScreen.AppSettings.ringtoneDurationLabel;

        else if (position >= 0 && position <= MainScreen.ringtoneDurationMaxIndex) {
            label = context.getResources().getStringArray(R.array.RingtoneDurationArrayEntryAliasID)[position];

            if (position == 2)
                label += "ond";

            else if (position > 2)
                label += "onds";
        }

        // Falls back to the default label when the chosen one is null.
        return label == null ? MainScreen.AppSettings.ringtoneDurationLabel : label;
    }

    /**
     * Position 1 maps to 0, and positions 2..ringtoneDurationMaxIndex read the values array one
     * slot lower, so position 3 parses entry 2. Position 0 and out-of-range positions keep
     * AppSettings.ringtoneDuration, and a non-numeric entry throws NumberFormatException.
     */
    static Integer getDurationValue(int position, Context context) {
        Integer value = MainScreen.AppSettings.ringtoneDuration;

        if (position == 0)
            value = MainScreen.AppSettings.ringtoneDuration;

        else if (position > 0 && position <= MainScreen.ringtoneDurationMaxIndex) {
            if (position == 1)
                value = 0;

            else
                value = Integer.parseInt(context.getResources().getStringArray(R.array.RingtoneDurationArrayEntrySettingsValuesID)[position - 1]);
        }

        return value == null ? MainScreen.AppSettings.ringtoneDuration : value;
    }

    /**
     * Uses the same mapping as getDurationValue over the voice arrays: position 0 or an
     * out-of-range position gives the default, 1 gives 0, and higher positions parse entry
     * position - 1.
     */
    static Integer getVoiceNotificationTime(int position, Context context) {
        Integer value = MainScreen.AppSettings.voicePreNotifyTimes;

        //Default
        if (position == 0)
            value = MainScreen.AppSettings.voicePreNotifyTimes;

        else if (position > 0 && position <= MainScreen.voiceNotifyMaxIndex) {
            if (position == 1)
                value = 0;

            else
                value = Integer.parseInt(context.getResources().getStringArray(R.array.VoiceNotificationTimesSettingsValues)[position - 1]);
        }

        return value == null ? MainScreen.AppSettings.voicePreNotifyTimes : value;
    }

    /**
     * Position 0 takes the AppSettings default, 1 means true and any other position false; a null
     * default becomes false.
     */
    static Boolean isVoiceOnStart(int position) {
        Boolean voiceOnStart = false;

        //Default
        if (position == 0)
            voiceOnStart = MainScreen.AppSettings.voiceOnStart;

        else if (position == 1)
            voiceOnStart = true;

        return voiceOnStart == null ? false : voiceOnStart;
    }

    /**
     * Positions 0, 1 and 2 give the default, none and vibrate titles, and any other position asks
     * RingtoneManager for the title of ringURI. A parse or lookup failure is logged and keeps the
     * default title, and a null result becomes the default-ringtone string.
     */
    String getRingtoneTitle(int position, String ringURI, Context context) {
        String ringName = MainScreen.AppSettings.ringtoneTitle;

        switch (position) {
            case 0:
                ringName = MainScreen.AppSettings.ringtoneTitle;
                break;
            case 1:
                ringName = context.getString(R.string.countdownTimerNoRingtone);
                break;
            case 2:
                ringName = context.getString(R.string.countdownTimerVibrateRingtone);
                break;
            default:
                try {
                    Uri uri = Uri.parse(ringURI);
                    Ringtone ringtone = RingtoneManager.getRingtone(context, uri);

                    ringName = ringtone.getTitle(context);

                } catch(Exception e) {
                    Log.e("GetRingStringErr", "Exception is: " + e.toString());
                }
                break;
        }

        return ringName == null ? context.getString(R.string.countdownTimerDefaultRingtone) : ringName;
    }

    String getSecondsLabel(int position, Context context) {
        String label = "";

        if (position == 0)
            label = MainScreen.AppSettings.voicePreNotifyLabel;

        else if (position == 1)
            label = context.getString(R.string.countdownTimerNoRingtone);

        else
            label = String.valueOf(position + 1) + " Seconds";

        return label;
    }

    /**
     * Position 0 gives the AppSettings label, 1 gives "On" and every other position "Off".
     */
    String getOnOffLabel(int position) {
        String label = "";

        if (position == 0)
            label = MainScreen.AppSettings.voiceOnStartLabel;

        else if (position == 1)
            label = "On";

        else
            label = "Off";

        return label;
    }

    /**
     * Packs {hours, minutes, seconds} into hhmmss digits, padding each field to two: {1, 5, 9}
     * becomes "010509", then 10509 once parsing drops the leading zero. A field of 100 or more
     * adds extra digits, and an all-zero time yields 0.
     */
    static int encodeTime(int[] time) {
        String combined = "";

       int hours = time[0],
            minutes = time[1],
            seconds = time[2];

        if (hours < 10)
            combined += "0" + String.valueOf(hours);

        else combined += String.valueOf(hours);

        if (minutes < 10)
            combined += "0" + String.valueOf(minutes);

        else combined += String.valueOf(minutes);

        if (seconds < 10)
            combined += "0" + String.valueOf(seconds);

        else combined += String.valueOf(seconds);

        int result = Integer.valueOf(combined);

        if (result < 1)
            result = 0;

        return result;
    }

    /**
     * Reverses encodeTime by reading digits from the decimal string, choosing the split by
     * magnitude. For example, 10509 has a one-digit hour and splits as 1, 05, 09, and 130 splits
     * as 1 minute and 30 seconds. Values 1..59 come back as seconds only, and anything below 1
     * gives {0, 0, 0}.
     */
    int[] splitDigits(int number) {
        int hours = 0,
                minutes = 0,
                seconds = 0;

        if (number >= 1) {
            String numLabel = String.valueOf(number);

            if (number > 5959) {
                if (number > 95959) { //Hrs, min, sec
                    hours = Integer.valueOf(String.valueOf(numLabel.charAt(0)) + String.valueOf(numLabel.charAt(1)));
                    minutes = extractTwoDigits(2, number);
                    seconds = extractTwoDigits(4, number);
                }

                else { //Single digit hr, min, sec
                    hours = Integer.valueOf(String.valueOf(numLabel.charAt(0)));
                    minutes = extractTwoDigits(1, number);
                    seconds = extractTwoDigits(3, number);
                }
            }

            else if (number > 59) {
                if (number > 959) { //double digit min and sec
                    minutes = extractTwoDigits(0, number);
                    seconds = extractTwoDigits(2, number);
                }

                else {//One digit min, two digit sec
                    minutes = Integer.valueOf(String.valueOf(numLabel.charAt(0)));
                    seconds = extractTwoDigits(1, number);
                }
            }

            else if (number > 9)
                seconds = extractTwoDigits(0, number);

            else
                seconds = number;
        }

        return new int[] {hours, minutes, seconds};
    }

    /**
     * Parses "h:mm:ss" or "m:ss" into total seconds, e.g. "1:05:09" gives 9 + 5*60 + 1*3600 =
     * 3909. A null string, a string without a colon or a non-numeric field is logged and returns
     * -1.
     */
    static int parseTimeString(String timeString) {
        int timeToReturn = 0,
            seconds = 0,
            minutes = 0,
            hours = 0;

        try {
            String[] splitUp = timeString.split(":");

            seconds = Integer.parseInt(splitUp[splitUp.length - 1]);
            minutes = Integer.parseInt(splitUp[splitUp.length - 2]);

            if (splitUp.length > 2)
                hours = Integer.parseInt(splitUp[0]);
            
            timeToReturn = (hours * 60*60) + (minutes * 60) + seconds;

        } catch (Exception e) {
            timeToReturn = -1;
            Log.e("getTSecondsErr", "Exception is: " + e.toString());
        }

        return timeToReturn;
    }

    /**
     * Splits the seconds into hours, minutes and seconds, packs them and formats the result: 3909
     * gives {1, 5, 9}, then 10509, then "1:05:09".
     */
    static String formatSeconds(int seconds) {
        int[] time = { 0, 0, 0 };

        time[0] = (seconds / 3600);
        seconds -= time[0]*3600;
        time[1] = (seconds / 60);
        seconds -= time[1]*60;
        time[2] = seconds % 60;

        int encoded = encodeTime(time);

        return formatPacked(encoded);
    }

    /**
     * Inserts colons according to the digit count of the packed value: 9 gives "0:09", 130 gives
     * "1:30" and 10509 gives "1:05:09". Seven digits give "INF", and eight or more give "0:00".
     */
    static String formatPacked(int packedTime) {
        String timeLabel = "";

        try {
            String dailyTime = String.valueOf(packedTime);

            switch (dailyTime.length()) {
                case 0:
                    timeLabel = "0:00";
                    break;

                case 1:
                    timeLabel = "0:0" + dailyTime;

                    break;
                case 2:
                    timeLabel = "0:" + dailyTime;
                    break;

                case 3:
                    timeLabel += String.valueOf(dailyTime.charAt(0)) + ":"
                            + dailyTime.substring(1);
                    break;

                case 4:
                    timeLabel += dailyTime.substring(0, 2) + ":"
                            + dailyTime.substring(2);
                    break;

                case 5:
                    timeLabel += String.valueOf(dailyTime.charAt(0)) + ":"
                            + dailyTime.substring(1, 3) + ":"
                            + dailyTime.substring(3);
                    break;

                case 6:
                    timeLabel += dailyTime.substring(0, 2) + ":"
                            + dailyTime.substring(2, 4) + ":"
                            + dailyTime.substring(4);
                    break;

                case 7:
                    timeLabel = "INF";
                    break;

                default:
                    timeLabel = "0:00";
            }
        } catch (Exception e) {
            Log.e("ErrInGetTimeString", "Exception was: " + e.toString());
        }


        return timeLabel;
    }

    /**
     * Works like formatSeconds, except that times under a minute show bare seconds without "0:",
     * e.g. 45 gives "45" while 3909 gives "1:05:09". After building the label it resizes the
     * TextView's text to fit.
     */
    static String formatCountdownText(int seconds, TextView screen, Context context) {
        int[] time = { 0, 0, 0 };

        String timeLabel = "";

        time[0] = (seconds / 3600);
        seconds -= time[0]*3600;
        time[1] = (seconds / 60);
        seconds -= time[1]*60;
        time[2] = seconds % 60;

        int encoded = encodeTime(time);

        try {
            String dailyTime = String.valueOf(encoded);

            switch (dailyTime.length()) {
                case 0:
                    timeLabel = "0";
                    break;

                case 1:
                case 2:
                    timeLabel = dailyTime;
                    break;

                case 3:
                    timeLabel += String.valueOf(dailyTime.charAt(0)) + ":"
                            + dailyTime.substring(1);
                    break;

                case 4:
                    timeLabel += dailyTime.substring(0, 2) + ":"
                            + dailyTime.substring(2);
                    break;

                case 5:
                    timeLabel += String.valueOf(dailyTime.charAt(0)) + ":"
                            + dailyTime.substring(1, 3) + ":"
                            + dailyTime.substring(3);
                    break;

                case 6:
                    timeLabel += dailyTime.substring(0, 2) + ":"
                            + dailyTime.substring(2, 4) + ":"
                            + dailyTime.substring(4);
                    break;

                default:
                    timeLabel = "0";
            }
        } catch (Exception e) {
            Log.e("ErrInGetTimeString4Cnt", "Exception was: " + e.toString());
        }

        fitTextSize(screen, timeLabel, context);
        return timeLabel;
    }

    /**
     * Changes the text size in 2-pixel steps until the text fits the view's inner box less a
     * 10-pixel margin, then applies it in pixels, capped at 500, or 600 on large and 700 on xlarge
     * screens. A box height of 0, as before layout, changes nothing, and a height that is still
     * positive but 20 pixels or less after the margin falls back to 18sp.
     */
    protected static void fitTextSize(TextView view, String text, Context context) {
        TextPaint paint = view.getPaint();
        float size = paint.getTextSize();
        int textHeight, textWidth, timeHeight, timeWidth, maxSize = 500;

        int screenCode = context.getResources().getConfiguration().screenLayout;

        switch (screenCode & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                maxSize = 600;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                maxSize = 700;
                break;
        }

        timeWidth = (view.getRight() - view.getLeft() - view.getPaddingLeft() - view.getPaddingRight());
        timeHeight = (view.getBottom() - view.getTop() - view.getCompoundPaddingBottom() - view.getCompoundPaddingTop());

        if (timeHeight != 0)
            timeHeight -= 10;

        if (timeWidth != 0)
            timeWidth -= 10;

        //how much space the given text actually takes up.
        textHeight = measureText(text, paint, size)[0];
        textWidth = measureText(text, paint, size)[1];

        if (timeHeight > 20) {

            //scale down as we need to make the label fit properly
            if (textHeight > timeHeight - 15) {
                while (textHeight > timeHeight - 15) {
                    size -= 2;
                    textHeight = measureText(text, paint, size)[0];
                    textWidth = measureText(text, paint, size)[1];

                }
            }
            //scale up
            else if (textHeight < timeHeight - 18) {
                float oldSize = size;

                while (textHeight < timeHeight - 18) {
                    oldSize = size;
                    size += 2;
                    textHeight = measureText(text, paint, size)[0];
                    textWidth = measureText(text, paint, size)[1];
                }

                if (textHeight > timeHeight)
                    size = oldSize;
            }

            // Width is checked after height, so a wide label can end smaller than the height fit
            // chose; the text must end at or below timeWidth - 10, which is 20 pixels under the
            // raw inner width.
            if (textWidth > timeWidth - 10) {
                while (textWidth > timeWidth - 10) {
                    size -= 2;
                    textWidth = measureText(text, paint, size)[1];
                }

            }

            // A size that shrinking drove to zero or below is not applied.
            if (size > 0)
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size > maxSize ? maxSize : size);

        }

        else if (timeHeight > 0)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }

    /**
     * Measures on a copy of the paint, so trial sizes never change the view's own paint; height is
     * the font's ascent plus descent at that size, and width is the string's advance.
     */
    private static int[] measureText(CharSequence text, TextPaint textPaintToClone, float size){

        TextPaint paint = new TextPaint(textPaintToClone);
        paint.setTextSize(size);

        int height = (int) (-paint.ascent() + paint.descent());
        int width = (int) paint.measureText(text.toString());

        return new int[]{height, width};
    }

    /**
     * Appends hundredths to the output of formatSeconds as two digits, e.g. (65, 5) gives
     * "1:05.05"; values of 0 or less, or of 100 and up, show as ".00". The last three characters,
     * the point and both digits, are then drawn at 70% size.
     */
    static SpannableString formatTotalTime(int seconds, int milliseconds) {
        String timeString = "";

        String baseTime = formatSeconds(seconds);

        try {
            if (!baseTime.equals("")) {
                if (milliseconds > 0 && milliseconds < 100) {
                    if (milliseconds < 10)
                        timeString = baseTime + ".0" + String.valueOf(milliseconds);

                    else
                        timeString = baseTime + "." + String.valueOf(milliseconds);

                } else
                    timeString = baseTime + ".00";
            } else
                timeString = "0.00";

        } catch (Exception e) {
            timeString = "0.00";
            Log.e("ErrInGetTotalTimeString", "Exception was: " + e.toString());
        }

        SpannableString sizedText = new SpannableString(timeString);

        //Modify the size of the decimal portion
        sizedText.setSpan(new RelativeSizeSpan(.7f), timeString.length() - 3, timeString.length(), 0);
        return sizedText;
    }

    /**
     * Reads an hhmmss-packed integer back into seconds: 10509 gives 9 + 5*60 + 1*3600 = 3909, and
     * 130 gives 90. Values under 100 are already plain seconds and pass through, while values of
     * 1000000 or more are logged and returned unchanged.
     */
    static int parseSeconds(int time) {
        int finalTime = time;
        Integer
                hours,
                minutes,
                seconds;

        String times;

        if (time >= 100) {
            if (time < 10000)    //mm:ss length
            {
                times = String.valueOf(time);

                if (times.length() == 3) //m:ss
                {
                    minutes = Integer.parseInt(times.substring(0, 1));
                    seconds = Integer.parseInt(times.substring(1, 3));
                    finalTime = seconds + (minutes * 60);
                } else //mm:ss
                {
                    minutes = Integer.parseInt(times.substring(0, 2));
                    seconds = Integer.parseInt(times.substring(2, 4));
                    finalTime = seconds + (minutes * 60);
                }
            } else if (time < 1000000) //hh:mm:ss length
            {
                times = String.valueOf(time);

                if (times.length() == 5) //only h
                {
                    hours = Integer.parseInt(times.substring(0, 1));
                    minutes = Integer.parseInt(times.substring(1, 3));
                    seconds = Integer.parseInt(times.substring(3, 5));
                    finalTime = seconds + (minutes * 60) + (hours * 60 * 60);
                } else //hh:mm:ss
                {
                    hours = Integer.parseInt(times.substring(0, 2));
                    minutes = Integer.parseInt(times.substring(2, 4));
                    seconds = Integer.parseInt(times.substring(4, 6));
                    finalTime = seconds + (minutes * 60) + (hours * 60 * 60);
                }
            } else
                Log.e("GetSecondsTimeError", "Time is: " + String.valueOf(time));
        }

        return finalTime;
    }

    /**
     * Returns the two-digit number that starts at a character position in the decimal string of
     * number, e.g. (1, 10509) reads "05" and gives 5.
     */
    private int extractTwoDigits(int position, int number) {
        String numberString = String.valueOf(number);

        String result = String.valueOf(numberString.charAt(position))
                + String.valueOf(numberString.charAt(position + 1));

        return Integer.valueOf(result);
    }

    /**
     * Orders two intervals like compareTo, returning -1, 0 or 1, but reports 0 whenever either
     * value is below 1.
     */
    int compareIntervals(int interval1, int interval2) {
        int result = IntervalCheckResult.VALID.ordinal();

        if (interval1 < 1 || interval2 < 1) {
            result = 0;
        }
        else if (interval1 < interval2)
            result = -1;

        else if (interval1 > interval2)
            result = 1;

        else result = 0;

        return result;
    }

    enum IntervalCheckResult {VALID, EQUALS_ZERO, EQUALS_FULL_INTERVAL, EQUALS_ANOTHER_SINGLE_INTERVAL, GREATER_THAN_FULL_INTERVAL}
}
