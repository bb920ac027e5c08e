/*
 * Runs one timed session: a lead phase from a FullInterval, then the SingleInterval entries in
 * list order, each entry's interval value being the seconds left in the whole session at which it
 * begins. CountdownTimerReceiver takes time left from local "countdown_timer_svc" broadcasts into
 * timeLeft and calls refreshIntervalState. That method finds the seconds to the next boundary,
 * speaks the countdown, switches phase, starts the ended phase's tone through
 * RingtonePlayingServiceForIntervals and blinks at zero. timeLeft and paused are mirrored into
 * MainScreen.timerState, the rest into the saved Bundle. Pause, restore and jump stop tone, speech
 * and CountdownTimerService before resetting and restarting it.
 */
package quadalio.com.timersplus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quadalio.timersplus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle order matters here: onCreate loads or restores the session and registers the
 * receivers, the speech engine and the call listener; onResume fills the labels and starts
 * CountdownTimerService with the current timeLeft; onDestroy undoes the registrations.
 */
public class CountdownTimerScreen extends AppCompatActivity {
    private TextView titleText, currentIntervalText, currentIntervalTime, nextIntervalText, nextIntervalTime, nextIntervalLabel;
    private ImageButton pauseButton;
    private ArrayList<SingleInterval> intervals;
    private CountdownTimerReceiver localReceiver;
    /**
     * True while the lead phase from fullInterval runs; false once the list has started, after
     * which intervalIndex picks the current entry.
     */
    private boolean onFullInterval = true;
    /**
     * Seconds left in the whole session, not in the current phase; phase boundaries come from
     * subtracting the entries' marks from it.
     */
    private int timeLeft;
    private FullInterval fullInterval;
    private View mainLayout;
    /**
     * Reaches intervals.size() once the last entry has ended, a state that onResume and
     * refreshIntervalState both check for.
     */
    private int intervalIndex = 0;
    private InterstitialAd fullScreenAd;
    private TextToSpeech tts;
    /**
     * voiceInProgress is set when the next-phase announcement is queued and voiceDone when the
     * listener reports it finished; both are cleared at each phase change so the next phase gets
     * its own announcement. ttsReady turns false when the engine or the device language is
     * unavailable.
     */
    private boolean voiceInProgress = false, voiceDone = false, ttsReady = true;
    private BroadcastReceiver timerReceiver;
    /**
     * True while a call rings or is off hook; tones and speech are skipped then.
     */
    private boolean phoneActive = false;
    /**
     * Music-stream level that each finished or failed utterance puts back after speakText raised
     * it.
     */
    private int currentVolume;
    private Intent ringtoneIntent;
    /**
     * Read by CountdownTimerReceiver, which ignores broadcasts until onCreate sets it.
     */
    volatile private boolean screenVisible = false;
    private boolean blinkVisible = false;
    /**
     * blinkCount counts blink rounds at zero, ten in all; bgColorIndex is the color index of the
     * current list entry and is saved for a recreate.
     */
    private int blinkCount = 0, bgColorIndex;
    private boolean paused = false;
    /**
     * Counts spinner callbacks so that the first one can be ignored.
     */
    private int selectionCount = 0;
    /**
     * Tracks the call state so tones and speech stay quiet during calls: refreshIntervalState
     * reads phoneActive before starting a tone and speakText before speaking.
     */
    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A ringing call cuts off any tone or speech already playing; later ones are then
            // skipped while phoneActive holds.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (ringtoneIntent != null) {
                    stopService(ringtoneIntent);
                }
                if (tts != null)
                    tts.stop();
                phoneActive = true;
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                phoneActive = false;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                phoneActive = true;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.countdown_timer_screen);
        titleText = (TextView) findViewById(R.id.countdownScreenTitleIntervalID);
        currentIntervalText = (TextView) findViewById(R.id.countdownScreenCurrentIntervalTextID);
        currentIntervalTime = (TextView) findViewById(R.id.countdownScreenCurrentIntervalTimeID);
        nextIntervalText = (TextView) findViewById(R.id.countdownScreenNextIntervalTextID);
        nextIntervalTime = (TextView) findViewById(R.id.countdownScreenNextIntervalTimeID);
        pauseButton = (ImageButton) findViewById(R.id.PauseImageButtonID);
        nextIntervalLabel = (TextView) findViewById(R.id.countdownScreenNextIntervalStringTextID);

        // Recreated screen: the session is rebuilt from the saved Bundle instead of the launching
        // Intent and the database, so the interval list is not reloaded.
        if (savedInstanceState != null) {
            try {
                // When present, MainScreen.timerState wins over the saved state for timeLeft and
                // paused, because every change to them is also written there.
                if (MainScreen.timerState != null) {
                    timeLeft = MainScreen.timerState.getInt(getString(R.string.CountdownTimerScreenCurrentTimeID));
                    paused = MainScreen.timerState.getBoolean(getString(R.string.CountdownTimerScreenIsTimerPausedID));
                } else {
                    timeLeft = savedInstanceState.getInt(getString(R.string.CountdownTimerScreenCurrentTimeID));
                    paused = savedInstanceState.getBoolean(getString(R.string.CountdownTimerScreenIsTimerPausedID));
                }
            } catch (Exception e) {
                Log.e("ExceptInOnCreateCTS", "Exception is: " + e.toString());
            }

            // These come only from the Bundle, since MainScreen.timerState holds just timeLeft and
            // paused.
            fullInterval = savedInstanceState.getParcelable(getString(R.string.CountdownTimerPassFullIntervalToScreenID));
            intervals = savedInstanceState.getParcelableArrayList(getString(R.string.CountdownTimerScreenSingleIntervalListParcelID));
            onFullInterval = savedInstanceState.getBoolean(getString(R.string.CountdownTimerScreenOnFullIntervalID));
            intervalIndex = savedInstanceState.getInt(getString(R.string.CountdownTimerScreenIntervalIndexID));
            phoneActive = savedInstanceState.getBoolean(getString(R.string.CountdownTimerScreenIsPhoneActiveID));
            currentVolume = savedInstanceState.getInt(getString(R.string.CountdownTimerScreenCurrentVolumeID));
            voiceDone = savedInstanceState.getBoolean(getString(R.string.CountdownTimerScreenIntervalVoiceDoneID));
            voiceInProgress = savedInstanceState.getBoolean(getString(R.string.CountdownTimerScreenIntervalVoiceGoingID));
            bgColorIndex = savedInstanceState.getInt(getString(R.string.CountdownTimerScreenBgColorIndexID));

            // Falls back to a new FullInterval so the later getters on fullInterval have an object
            // to call.
            if (fullInterval == null) {
                Log.e("onCreateTimerScreenErrI", "FI was null!!");
                fullInterval = new FullInterval();
            }
        } else {
            // First start: the session comes from the launching Intent and its entries from the
            // database.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                fullInterval = extras.getParcelable(getString(R.string.CountdownTimerPassFullIntervalToScreenID));
            }

            if (fullInterval == null) {
                Log.e("onCreateTimerScreenErrE", "FI was null!!");
                fullInterval = new FullInterval();
            }

            try {
                // Entries are looked up by the session's id and total time; if the lookup throws,
                // intervals stays null.
                intervals = MainScreen.getDatabaseHelper().getSingleIntervals(fullInterval.getFullIntervalId(), fullInterval.getTotalTime(), MainScreen.getDatabase());
            } catch (Exception e) {
                Log.e("GetIntListErr", "Exception is: " + e.toString());
            }
            // Fresh start: timeLeft is the whole length from getTotalTime, in seconds.
            timeLeft = TimeUtils.parseSeconds(fullInterval.getTotalTime());
            // MainScreen.timerState may not be set; as at every other write to it, a failure is
            // ignored.
            try {
                MainScreen.timerState.putInt(getString(R.string.CountdownTimerScreenCurrentTimeID), timeLeft);
            } catch (Exception e) { }
        }

        // The icon shows the next action: play while paused, pause while running.
        if (paused) {
            pauseButton.setImageResource(R.drawable.play_icon);
        } else {
            pauseButton.setImageResource(R.drawable.pause_icon);
        }

        // The adapter lists the entries in the same order as intervals, so a spinner position is
        // also an intervalIndex.
        JumpToIntervalAdapter jumpToIntervalSpinnerAdapter = new JumpToIntervalAdapter(CountdownTimerScreen.this, R.layout.jump_to_interval_custom_spinner_item, R.id.customSpinnerIntervalNameID, intervals);
        jumpToIntervalSpinnerAdapter.setDropDownViewResource(R.layout.jump_to_interval_custom_spinner_item);
        CustomSpinner jumpToIntervalSpinner = (CustomSpinner) findViewById(R.id.spinnerJumpToID);
        jumpToIntervalSpinner.setAdapter(jumpToIntervalSpinnerAdapter);

        jumpToIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public synchronized void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Spinner reports its initial selection once after setup; the counter lets that
                // first call pass without jumping.
                if (selectionCount > 0) {
                    try {
                        if (ringtoneIntent != null) {
                            stopService(ringtoneIntent);
                        }
                        if (tts != null)
                            tts.stop();
                    } catch (Exception e) {
                        Log.e("OnItemSelErr", "Exception is: " + e.toString());
                    }

                    // The old countdown is stopped before the service is started again with the
                    // jump target below.
                    stopTimerService();

                    intervalIndex = position;
                    onFullInterval = false;
                    // Jumping makes the chosen entry current with timeLeft at its own mark; for
                    // example a mark that parses to 30 leaves 30 seconds in the session, and
                    // checkTime is then measured from there to the next entry's mark.
                    timeLeft = TimeUtils.parseSeconds(intervals.get(position).getInterval());
                    try {
                        MainScreen.timerState.putInt(getString(R.string.CountdownTimerScreenCurrentTimeID), timeLeft);
                    } catch (Exception e) { }
                    // A value of 10 makes any blink in progress stop at its next tick, as in
                    // togglePause and OnClickRestoreButton.
                    blinkCount = 10;
                    voiceInProgress = false;
                    voiceDone = false;
                    // true rebuilds labels and background for the new position, since no boundary
                    // is crossed that would do it.
                    refreshIntervalState(true);
                    startTimerService(timeLeft, fullInterval.getTitle());
                }
                selectionCount++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        //set main background
        mainLayout = findViewById(R.id.countdownTimerScreenMainRelLayoutID);

        // After a restore past the lead phase, bgColorIndex from the Bundle picks the current
        // entry's color.
        if (onFullInterval) {
            applyBackground(mainLayout, colorForIndex(fullInterval.getBgColor()));
        } else {
            applyBackground(mainLayout, colorForIndex(bgColorIndex));
        }

        // Pause or resume requests sent as the "pause_resume_action" broadcast go through the same
        // togglePause as the on-screen button.
        timerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pause_resume_action")) {
                    togglePause();
                }
            }
        };

        if (ringtoneIntent == null) {
            ringtoneIntent = new Intent(this, RingtonePlayingServiceForIntervals.class);
        }

        // From here on CountdownTimerReceiver acts on the broadcasts it gets.
        screenVisible = true;

        IntentFilter pauseResumeRequest = new IntentFilter("pause_resume_action");
        // Registered with the Context, unlike localReceiver which uses LocalBroadcastManager;
        // onDestroy unregisters both.
        registerReceiver(timerReceiver, pauseResumeRequest);

        localReceiver = new CountdownTimerReceiver();
        IntentFilter backgroundIntentFilter = new IntentFilter("countdown_timer_svc");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, backgroundIntentFilter);

        //initialize text to speech
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // ttsReady needs both a working engine and an available device language; if either
                // fails, speakText says nothing.
                if (status != TextToSpeech.ERROR) {
                    int langResult = tts.isLanguageAvailable(Locale.getDefault());
                    if (langResult != TextToSpeech.LANG_MISSING_DATA &&
                            langResult != TextToSpeech.LANG_NOT_SUPPORTED)
                    {
                        tts.setLanguage(Locale.getDefault());
                        ttsReady = true;
                    } else {
                        ttsReady = false;
                    }
                    // UtteranceProgressListener exists from API 15; older versions get the
                    // completion listener, which has no error callback.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {}

                            @Override
                            public void onDone(String utteranceId) {
                                // Each finished utterance puts the music stream back to
                                // currentVolume. Only the next-phase announcement, sent with id
                                // CntdownTimerTTS, sets voiceDone; countdown numbers use id "0"
                                // and phase starts "Starting_Time", so they leave it alone.
                                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                                if(utteranceId.equals("CntdownTimerTTS")){
                                    voiceDone = true;
                                }
                            }
                            @Override
                            public void onError(String utteranceId) {
                                // On any error the announcement counts as finished, so the numeric
                                // countdown is not held back.
                                if (tts != null)
                                    tts.stop();
                                voiceDone = true;
                                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                            }
                        });
                    } else {
                        tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                            @Override
                            public void onUtteranceCompleted(String utteranceId) {
                                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                                if(utteranceId.equals("CntdownTimerTTS")){
                                    voiceDone = true;
                                }
                            }
                        });
                    }
                } else {
                    ttsReady = false;
                }
            }
        });

        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        // The call listener is registered only when a TelephonyManager is present; onDestroy
        // removes it with LISTEN_NONE.
        if( telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Volume keys on this screen change the music stream, the one speech plays on and
        // currentVolume tracks.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read after the restore above, so currentVolume is the stream's level when this screen
        // was created, and that is the level each utterance ends by restoring.
        currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        try {
            // Keeps the display on for the whole session when the app setting asks for it.
            if (MainScreen.AppSettings.keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Log.e("ExceptionInWindowManger", "Exception is: " + e.toString());
        }

        try {
            // The interstitial is loaded only when the in-app unlock is absent and the device is
            // not on API level 10; onBackPressed uses the same test before showing it.
            if (!MainScreen.AppSettings.inAppUnlocked && Build.VERSION.SDK_INT != 10) {
                fullScreenAd = new InterstitialAd(this);
                fullScreenAd.setAdUnitId(getString(R.string.adMobCountdownTimerScreenFullScreenID));
                AdRequest adFullRequest = new AdRequest.Builder().build();
                fullScreenAd.loadAd(adFullRequest);
            }
        } catch (Exception e) {
            Log.e("ErrorLoadingFullAd", "Exception is: " + e.toString());
        }
    }

    @Override
    public void onBackPressed(){
        try {
            if (!MainScreen.AppSettings.inAppUnlocked && Build.VERSION.SDK_INT != 10) {
                // nextInt(2) returns 0 or 1, so a loaded ad is shown on about half of the back
                // presses.
                Random rand = new Random();
                int throwAway = rand.nextInt(2);
                if (fullScreenAd.isLoaded() && throwAway == 1) {
                    fullScreenAd.show();
                }
            }
        } catch (Exception e) {
            Log.e("ErrorShowingFullAd", "Exception is: " + e.toString());
        }
        super.onBackPressed();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * Flips the pause state, records it in MainScreen.timerState, updates the icon and, when
     * pausing, silences tone and speech. The service hears of the change through the
     * "message_from_cntdwn_activity" broadcast, which carries the new state and the time left.
     */
    public void togglePause() {
        paused = !paused;

        try {
            MainScreen.timerState.putBoolean(getString(R.string.CountdownTimerScreenIsTimerPausedID), paused);
        } catch (Exception e) {
            Log.e("ExecPauseResErr","Exception is: " + e.toString());
        }

        if (paused) {
            try {
                pauseButton.setImageResource(R.drawable.play_icon);
                blinkCount = 10;
                if (ringtoneIntent != null) {
                    stopService(ringtoneIntent);
                }
                if (tts != null)
                    tts.stop();
            } catch (Exception e) {
                Log.e("ExecPauseResErr","Exception is: " + e.toString());
            }
            // An announcement cut off by the pause counts as done, so after resuming only the
            // countdown numbers are spoken and the title is not repeated.
            if (voiceInProgress) {
                voiceDone = true;
                voiceInProgress = false;
            }
        } else {
            pauseButton.setImageResource(R.drawable.pause_icon);
        }

        // Time left goes out in milliseconds; the long cast keeps the multiply out of int range
        // limits, so 90 s becomes 90000.
        sendBroadcast(new Intent("message_from_cntdwn_activity")
                .putExtra(getString(R.string.CountdownIntentTimerPauseStatusID), paused)
                .putExtra(getString(R.string.CountdownIntentTimerPauseSavedTimeID), ((long) timeLeft) * 1000L)
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Labels are set here because this runs after both a fresh start and a recreate.
        titleText.setText(fullInterval.getTitle());
        if (onFullInterval) {
            currentIntervalText.setText(fullInterval.getName());

            // In the lead phase the first entry, if any, is shown as next; an empty list hides all
            // three next-phase views.
            if (intervals.size() > 0) {
                nextIntervalText.setText(intervals.get(0).getName());
                nextIntervalTime.setText(TimeUtils.formatPacked(intervals.get(0).getInterval()));
                nextIntervalText.setVisibility(View.VISIBLE);
                nextIntervalTime.setVisibility(View.VISIBLE);
                nextIntervalLabel.setVisibility(View.VISIBLE);
            } else {
                nextIntervalText.setVisibility(View.INVISIBLE);
                nextIntervalTime.setVisibility(View.INVISIBLE);
                nextIntervalLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            // The next entry is shown only when a later one exists; on the last entry the
            // next-phase views are hidden.
            if (intervals.size() > intervalIndex) {
                currentIntervalText.setText(intervals.get(intervalIndex).getName());
                if ((intervals.size() - 1) > intervalIndex) {
                    nextIntervalText.setText(intervals.get(intervalIndex + 1).getName());
                    nextIntervalTime.setText(TimeUtils.formatPacked(intervals.get(intervalIndex + 1).getInterval()));
                    nextIntervalText.setVisibility(View.VISIBLE);
                    nextIntervalTime.setVisibility(View.VISIBLE);
                    nextIntervalLabel.setVisibility(View.VISIBLE);
                } else {
                    nextIntervalText.setVisibility(View.INVISIBLE);
                    nextIntervalTime.setVisibility(View.INVISIBLE);
                    nextIntervalLabel.setVisibility(View.INVISIBLE);
                }
            } else {
                // An index past the list means the last phase has ended; at timeLeft 0 the label
                // shows the phase that just finished, the lead phase when the index is 0.
                if (timeLeft == 0) {
                    if (intervalIndex == 0) {
                        currentIntervalText.setText(fullInterval.getName());
                    } else {
                        currentIntervalText.setText(intervals.get(intervalIndex - 1).getName());
                    }
                }
                nextIntervalText.setVisibility(View.INVISIBLE);
                nextIntervalTime.setVisibility(View.INVISIBLE);
                nextIntervalLabel.setVisibility(View.INVISIBLE);
            }
        }
        // Posted so the text is formatted after layout, since the TextView itself is passed to
        // formatCountdownText.
        currentIntervalTime.post(new Runnable() {
            @Override
            public void run() {
                updateTimeText();
            }
        });

        // A finished session does not restart the service; otherwise it is started with the
        // current seconds and pause flag each time the screen resumes.
        if (timeLeft > 0) {
            startTimerService(timeLeft, fullInterval.getTitle());
        }
    }

    @Override
    public void onDestroy(){
        // Two try blocks, so a failure while unregistering does not skip stopping the tone, shutting
        // down the speech and the call listener.
        try {
            stopTimerService();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
            unregisterReceiver(timerReceiver);
        } catch (Exception e) {
            Log.e("OnDestroyCTS1", "Error in onDestroy. It is: " + e.toString());
        }
        try {
            stopService(ringtoneIntent);
            tts.stop();
            tts.shutdown();

            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            if( telephonyManager != null) {
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }

        } catch (Exception e) {
            Log.e("OnDestroyCTS2", " Exception is: " + e.toString());
        }

        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Any tone still playing stops when the screen leaves the foreground.
        stopService(ringtoneIntent);
    }

    /**
     * Starts CountdownTimerService, or hands the running one a new intent, with the seconds left
     * in milliseconds, the session title and the pause flag; 125 s is sent as 125000.
     */
    private void startTimerService(int time, String title) {
        Intent serviceIntent = new Intent(this, CountdownTimerService.class);
        serviceIntent.putExtra(getString(R.string.CountdownIntentStartTimeID), ((long) time) * 1000L);
        serviceIntent.putExtra(getString(R.string.CountdownIntentNameID), title);
        serviceIntent.putExtra(getString(R.string.CountdownIntentTimerPauseStatusID), paused);
        startService(serviceIntent);
    }


    /**
     * Stops the service by class, which ends its countdown broadcasts.
     */
    private void stopTimerService() {
        Intent serviceIntent = new Intent(this, CountdownTimerService.class);
        stopService(serviceIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every field onCreate reads back from the Bundle, under the same keys; the two
        // lists must stay in step.
        savedInstanceState.putInt(getString(R.string.CountdownTimerScreenCurrentTimeID), timeLeft);
        savedInstanceState.putParcelable(getString(R.string.CountdownTimerPassFullIntervalToScreenID), fullInterval);
        savedInstanceState.putParcelableArrayList(getString(R.string.CountdownTimerScreenSingleIntervalListParcelID), intervals);
        savedInstanceState.putBoolean(getString(R.string.CountdownTimerScreenOnFullIntervalID), onFullInterval);
        savedInstanceState.putInt(getString(R.string.CountdownTimerScreenIntervalIndexID), intervalIndex);
        savedInstanceState.putBoolean(getString(R.string.CountdownTimerScreenIsPhoneActiveID), phoneActive);
        savedInstanceState.putInt(getString(R.string.CountdownTimerScreenCurrentVolumeID), currentVolume);
        savedInstanceState.putBoolean(getString(R.string.CountdownTimerScreenIntervalVoiceDoneID), voiceDone);
        savedInstanceState.putBoolean(getString(R.string.CountdownTimerScreenIntervalVoiceGoingID), voiceInProgress);
        savedInstanceState.putInt(getString(R.string.CountdownTimerScreenBgColorIndexID), bgColorIndex);
        savedInstanceState.putBoolean(getString(R.string.CountdownTimerScreenIsTimerPausedID), paused);
    }

    private void updateTimeText() {
        currentIntervalTime.setText(TimeUtils.formatCountdownText(timeLeft, currentIntervalTime, this));
    }

    /**
     * Maps a color name to one of the background drawables and sets it on bgPlacement. A name
     * containing the countdownTimerDefaultRingtone string has that string plus " - " removed
     * first, so a name of the form "<default> - Green" selects Green. A null name throws inside
     * the try and becomes an empty string, which like any unknown name falls to the light-blue
     * default.
     */
    @SuppressWarnings("deprecation")
    protected void applyBackground(View bgPlacement, String colorName) {
        try {
            if (colorName.contains(getResources().getString(R.string.countdownTimerDefaultRingtone))) {
                colorName = colorName.replace(getResources().getString(R.string.countdownTimerDefaultRingtone) + " - ", "");
            }
        } catch (Exception e) {
            colorName = "";
            Log.e("ErrInSetBackground", "Exception is: " + e.toString());
        }

        int resId;

        switch (colorName) {
            case "Blue":
                resId =  R.drawable.countdown_timer_bg_blue;
                break;
            case "Green":
                resId =  R.drawable.countdown_timer_bg_green;
                break;
            case "Orange":
                resId =  R.drawable.countdown_timer_bg_orange;
                break;
            case "Red":
                resId =  R.drawable.countdown_timer_bg_red;
                break;
            case "Pink":
                resId =  R.drawable.countdown_timer_bg_pink;
                break;
            case "Purple":
                resId =  R.drawable.countdown_timer_bg_purple;
                break;
            case "Dark Gray":
                resId =  R.drawable.countdown_timer_bg_dark_gray;
                break;
            case "Light Gray":
                resId =  R.drawable.countdown_timer_bg_light_gray;
                break;
            case "Light Blue":
                resId =  R.drawable.countdown_timer_bg_light_blue;
                break;
            case "Light Green":
                resId =  R.drawable.countdown_timer_bg_light_green;
                break;
            default:
                Log.e("SetBgColorErr", "Color name doesn't contain a color... name is " + colorName);
                resId = R.drawable.countdown_timer_bg_light_blue;
                break;
        }

        try {
            // View.setBackground needs API 16 and Context.getDrawable API 21, so before Lollipop
            // the deprecated calls are used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bgPlacement.setBackground(this.getDrawable(resId));
            } else {
                bgPlacement.setBackgroundDrawable(getResources().getDrawable(resId));
            }
        } catch (Exception e) {
            Log.e("ErrInSetBgColor3", "Exception is: " + e.toString());
        }
    }

    /**
     * Runs on every change of timeLeft and on jumps. It speaks the countdown, moves to the next
     * phase when checkTime reaches 0, plays the ended phase's tone, and blinks when the whole
     * countdown hits 0. rebuildDisplay redoes labels and background for the current position.
     */
    private void refreshIntervalState(boolean rebuildDisplay) {
        int checkTime;

        // The service is stopped as soon as the session runs out, before any phase handling below.
        if (timeLeft == 0) {
            stopTimerService();
        }

        updateTimeText();

        int listSize = intervals.size();

        if (onFullInterval) {
            if (listSize > 0) {
                // checkTime is the seconds to the next boundary: timeLeft 50 with the first
                // entry's mark at 40 gives 10; with no entries the lead phase runs to the end of
                // the session.
                checkTime = timeLeft - TimeUtils.parseSeconds(intervals.get(0).getInterval());
            } else {
                checkTime = timeLeft;
            }

            // voiceSeconds must be above 0 for any spoken countdown, so a setting that converts to
            // 0 keeps the phase silent.
            int voiceSeconds = TimeUtils.getVoiceNotificationTime(fullInterval.getNotificationIndex(), this);

            if (checkTime <= voiceSeconds && voiceSeconds > 0 && !paused) {
                try {
                    if (MainScreen.AppSettings.voiceEnabled) {
                        if (listSize > 0) {
                            // The first tick inside the window queues "<next name> in" and marks
                            // it in progress; ticks while it plays say nothing; once the listener
                            // sets voiceDone, each later tick speaks the seconds left, such as 3,
                            // 2, 1.
                            if (!voiceInProgress && !voiceDone) {
                                String voiceTitle = intervals.get(0).getName() + getString(R.string.VoiceNotifText_In);
                                voiceInProgress = true;
                                speakText(voiceTitle, "CntdownTimerTTS");
                            } else if (checkTime > 0 && voiceDone) {
                                voiceInProgress = false;
                                speakText(String.valueOf(checkTime), "0");
                            }
                        } else {
                            // With no entries the title uses the end wording instead of an entry
                            // name.
                            if (!voiceInProgress && !voiceDone) {
                                String voiceTitle = getString(R.string.VoiceNotifText_End) + getString(R.string.VoiceNotifText_In);
                                voiceInProgress = true;
                                speakText(voiceTitle, "CntdownTimerTTS");
                            } else if (checkTime > 0 && voiceDone) {
                                voiceInProgress = false;
                                speakText(String.valueOf(checkTime), "0");
                            }
                        }
                    }
                } catch (Exception e) { }
            }

            // Boundary reached: the old phase is silenced, entry 0 becomes current, and the voice
            // flags are reset for its announcement.
            if (checkTime == 0) {
                //done with the full interval - go to interval list if it isn't empty

                stopService(ringtoneIntent);
                tts.stop();

                intervalIndex = 0;
                onFullInterval = false;

                voiceDone = false;
                voiceInProgress = false;

                // With no entries the labels and background stay as they were.
                if (listSize > 0) {
                    currentIntervalText.setText(intervals.get(0).getName());
                    if (listSize > 1) {
                        nextIntervalText.setText(intervals.get(1).getName());
                        nextIntervalTime.setText(TimeUtils.formatPacked(intervals.get(1).getInterval()));
                        nextIntervalLabel.setVisibility(View.VISIBLE);
                    } else {
                        nextIntervalText.setText("");
                        nextIntervalTime.setText("");
                        nextIntervalLabel.setVisibility(View.INVISIBLE);
                    }

                    try {
                        if (MainScreen.AppSettings.voiceEnabled) {
                            // The start announcement is the entry name followed by the voiceText
                            // setting, sent under id Starting_Time so it does not touch voiceDone.
                            if (TimeUtils.isVoiceOnStart(intervals.get(0).getVoiceOnStart())) {
                                String finalSpeech = String.valueOf(intervals.get(0).getName() + MainScreen.AppSettings.voiceText);
                                speakText(finalSpeech, "Starting_Time");
                            }
                        }
                    } catch (Exception e) { }

                    // bgColorIndex is kept so a recreate shows the same color.
                    bgColorIndex = intervals.get(0).getBgColorIndex();
                    applyBackground(mainLayout, colorForIndex(bgColorIndex));
                }
                try {
                    // The ended phase's tone: ringtone index 1 starts nothing, 2 vibrates, 0
                    // follows the app setting (vibrate when enabled, else the app ringtone URI),
                    // and any other value plays the phase's own URI. A duration of 0 starts
                    // nothing.
                    if (!phoneActive) {
                        int ringtoneChoice = fullInterval.getRingtoneIndex();
                        int ringDuration = TimeUtils.getDurationValue(fullInterval.getDuration(), this);
                        if (ringDuration > 0) {
                            ringtoneIntent.putExtra("ring_duration", ringDuration);

                            if (ringtoneChoice == 0) {
                                if (MainScreen.AppSettings.vibrateEnabled) {
                                    ringtoneIntent.putExtra("ringtone_uri", getResources().getString(R.string.countdownTimerVibrateRingtone));
                                    startService(ringtoneIntent);
                                } else {
                                    ringtoneIntent.putExtra("ringtone_uri", MainScreen.AppSettings.ringtoneUri != null ? MainScreen.AppSettings.ringtoneUri.toString() : null);
                                    startService(ringtoneIntent);
                                }
                            } else if (ringtoneChoice == 2) {
                                ringtoneIntent.putExtra("ringtone_uri", getResources().getString(R.string.countdownTimerVibrateRingtone));
                                startService(ringtoneIntent);
                            } else if (ringtoneChoice != 1) {
                                ringtoneIntent.putExtra("ringtone_uri", fullInterval.getRingtoneUri());
                                startService(ringtoneIntent);
                            }
                        }
                    }
                } catch (Exception e) {
                    // On failure the service is still started, with whatever extras the intent
                    // already carries from an earlier phase.
                    Log.e("ErrorPhoneCallIfState", "Exception is: " + e.toString());
                    if (ringtoneIntent != null) {
                        startService(ringtoneIntent);
                    }
                }
            }
        } else {
            // In the list, checkTime is measured to the next entry's mark, or to the end of the
            // session on the last entry.
            if (listSize > intervalIndex) {
                if (listSize > intervalIndex + 1) {
                    checkTime = timeLeft - TimeUtils.parseSeconds(intervals.get(intervalIndex + 1).getInterval());
                } else {
                    checkTime = timeLeft;
                }

                // Each entry has its own notification setting for the spoken countdown.
                int voiceSeconds = TimeUtils.getVoiceNotificationTime(intervals.get(intervalIndex).getVoiceNotif(), this);

                if (checkTime <= voiceSeconds && voiceSeconds > 0 && !paused) {
                    try {
                        if (MainScreen.AppSettings.voiceEnabled) {
                            if (listSize > intervalIndex + 1) {
                                if (!voiceInProgress && !voiceDone) {
                                    String voiceTitle = intervals.get(intervalIndex + 1).getName() + getString(R.string.VoiceNotifText_In);
                                    voiceInProgress = true;
                                    speakText(voiceTitle, "CntdownTimerTTS");
                                } else if (checkTime > 0 && voiceDone) {
                                    voiceInProgress = false;
                                    speakText(String.valueOf(checkTime), "0");
                                }
                            } else {
                                if (!voiceInProgress && !voiceDone) {
                                    String voiceTitle = getString(R.string.VoiceNotifText_End) + getString(R.string.VoiceNotifText_In);
                                    voiceInProgress = true;
                                    speakText(voiceTitle, "CntdownTimerTTS");
                                } else if (checkTime > 0 && voiceDone) {
                                    voiceInProgress = false;
                                    speakText(String.valueOf(checkTime), "0");
                                }
                            }
                        }
                    } catch (Exception e) { }
                }
            } else {
                // Past the last entry checkTime falls back to timeLeft.
                Log.e("CountdownTimerScreenOOB", "Interval index is out of bounds! It is: " + String.valueOf(intervalIndex));
                checkTime = timeLeft;
            }

            // Boundary reached in the list: the next entry, if any, becomes current, while the
            // tone is taken from the entry that just ended, still at intervalIndex until the
            // increment below.
            if (checkTime == 0) {
                stopService(ringtoneIntent);
                tts.stop();

                voiceDone = false;
                voiceInProgress = false;

                if (listSize > intervalIndex + 1) {
                    currentIntervalText.setText(intervals.get(intervalIndex + 1).getName());
                    if (listSize > intervalIndex + 2) {
                        nextIntervalText.setText(intervals.get(intervalIndex + 2).getName());
                        nextIntervalTime.setText(TimeUtils.formatPacked(intervals.get(intervalIndex + 2).getInterval()));
                        nextIntervalLabel.setVisibility(View.VISIBLE);
                    } else {
                        nextIntervalText.setText("");
                        nextIntervalTime.setText("");
                        nextIntervalLabel.setVisibility(View.INVISIBLE);
                    }
                    try {
                        if (MainScreen.AppSettings.voiceEnabled) {
                            if (TimeUtils.isVoiceOnStart(intervals.get(intervalIndex + 1).getVoiceOnStart())) {
                                String finalSpeech = String.valueOf(intervals.get(intervalIndex + 1).getName() + MainScreen.AppSettings.voiceText);
                                speakText(finalSpeech, "Starting_Time");
                            }
                        }
                    } catch (Exception e) { }

                    bgColorIndex = intervals.get(intervalIndex + 1).getBgColorIndex();
                    applyBackground(mainLayout, colorForIndex(bgColorIndex));
                }

                try {
                    if (!phoneActive) {
                        if (listSize > intervalIndex) {
                            int ringtoneChoice = intervals.get(intervalIndex).getRingtoneIndex();
                            int ringDuration = TimeUtils.getDurationValue(intervals.get(intervalIndex).getToneDuration(), this);
                            if (ringDuration > 0) {
                                ringtoneIntent.putExtra("ring_duration", ringDuration);

                                if (ringtoneChoice == 0) {
                                    if (MainScreen.AppSettings.vibrateEnabled) {
                                        ringtoneIntent.putExtra("ringtone_uri", getResources().getString(R.string.countdownTimerVibrateRingtone));
                                        startService(ringtoneIntent);
                                    } else {
                                        ringtoneIntent.putExtra("ringtone_uri", MainScreen.AppSettings.ringtoneUri != null ? MainScreen.AppSettings.ringtoneUri.toString() : null);
                                        startService(ringtoneIntent);
                                    }
                                } else if (ringtoneChoice == 2) {
                                    ringtoneIntent.putExtra("ringtone_uri", getResources().getString(R.string.countdownTimerVibrateRingtone));
                                    startService(ringtoneIntent);
                                } else if (ringtoneChoice != 1) {
                                    ringtoneIntent.putExtra("ringtone_uri", intervals.get(intervalIndex).getRingtoneUri());
                                    startService(ringtoneIntent);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("ErrorPhoneCallIfState2", "Exception is: " + e.toString());
                    if (ringtoneIntent != null) {
                        startService(ringtoneIntent);
                    }
                }

                // Incremented last, so after the final entry intervalIndex equals
                // intervals.size().
                intervalIndex++;
            }
        }

        // At zero the time text blinks: rounds of 500 ms, each fading the text over 100 ms after a
        // 400 ms offset and alternating fade out and fade in, ten rounds in all, about 5 seconds.
        if (timeLeft == 0) {
            blinkCount = 0;

            new CountDownTimer(500, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Pause, restore and jump set blinkCount to 10; a tick then clears the
                    // animation and shows the text at once.
                    if (blinkCount >= 10) {
                        currentIntervalTime.clearAnimation();
                        currentIntervalTime.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFinish() {
                    Animation fadeAnim = null;

                    if (blinkVisible) {
                        fadeAnim = new AlphaAnimation(0.0f, 1.0f);
                        fadeAnim.setDuration(100L);
                        fadeAnim.setStartOffset(400L);
                        fadeAnim.setRepeatCount(0);
                        currentIntervalTime.startAnimation(fadeAnim);
                    } else {
                        fadeAnim = new AlphaAnimation(1.0f, 0.0f);
                        fadeAnim.setDuration(100L);
                        fadeAnim.setStartOffset(400L);
                        fadeAnim.setRepeatCount(0);
                        currentIntervalTime.startAnimation(fadeAnim);
                    }

                    blinkVisible = !blinkVisible;
                    blinkCount++;

                    // The same CountDownTimer is restarted until ten rounds, then the text is left
                    // visible and blinkVisible reset so the next blink starts by fading out.
                    if (blinkCount < 10) {
                        start();
                    } else {
                        currentIntervalTime.clearAnimation();
                        currentIntervalTime.setVisibility(View.VISIBLE);
                        blinkVisible = false;
                    }
                }
            }.start();
        }

        // Used after a jump or restore, where the position changes without crossing a boundary;
        // labels and background are rebuilt for the current phase.
        if (rebuildDisplay == true) {
            nextIntervalText.setVisibility(View.VISIBLE);
            nextIntervalTime.setVisibility(View.VISIBLE);
            nextIntervalLabel.setVisibility(View.VISIBLE);

            if (onFullInterval) {
                bgColorIndex = fullInterval.getBgColor();
                currentIntervalText.setText(fullInterval.getName());
                if (listSize > 0) {
                    nextIntervalText.setText(intervals.get(0).getName());
                    nextIntervalTime.setText(TimeUtils.formatPacked(intervals.get(0).getInterval()));
                    nextIntervalLabel.setVisibility(View.VISIBLE);
                } else {
                    nextIntervalText.setText("");
                    nextIntervalTime.setText("");
                    nextIntervalLabel.setVisibility(View.INVISIBLE);
                }
            } else {
                // Here intervalIndex has to be inside the list; jump sets it from a spinner
                // position.
                bgColorIndex = intervals.get(intervalIndex).getBgColorIndex();
                currentIntervalText.setText(intervals.get(intervalIndex).getName());
                if (listSize > intervalIndex + 1) {
                    nextIntervalText.setText(intervals.get(intervalIndex + 1).getName());
                    nextIntervalTime.setText(TimeUtils.formatPacked(intervals.get(intervalIndex + 1).getInterval()));
                    nextIntervalLabel.setVisibility(View.VISIBLE);
                } else {
                    nextIntervalText.setText("");
                    nextIntervalTime.setText("");
                    nextIntervalLabel.setVisibility(View.INVISIBLE);
                }
            }
            applyBackground(mainLayout, colorForIndex(bgColorIndex));
        }
    }

    /**
     * Looks up the name for a color index in ColorSelectionListArrayID; the entry equal to
     * countdownTimerDefaultRingtone is replaced by the colorLabel setting. An index outside the
     * array throws ArrayIndexOutOfBoundsException.
     */
    private String colorForIndex(int colorIndex) {
        String color = getResources().getStringArray(R.array.ColorSelectionListArrayID)[colorIndex];

        if (color.equals(getString(R.string.countdownTimerDefaultRingtone))) {
            color = MainScreen.AppSettings.colorLabel;
        }

        return color;
    }

    private void speakText(String text, String utteranceId){
        // Speaks only when the engine is ready, the timer is running and no call is active.
        if(ttsReady && !paused)
        {
            String finalString = text;

            // A text that, with whitespace removed, equals VoiceNotifText_InNoSpace is replaced by
            // NextIntervalString followed by VoiceNotifText_In.
            if (text.replaceAll("\\s+", "").equals(getString(R.string.VoiceNotifText_InNoSpace))) {
                finalString = getString(R.string.NextIntervalString) + getString(R.string.VoiceNotifText_In);
            }

            if(!phoneActive) {
                try {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // The music stream is set to the app volume's share of its maximum, rounded
                    // up: a maximum of 15 at volume 50 gives 7.5, so 8. The listeners put
                    // currentVolume back when the utterance ends.
                    Float targetVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (MainScreen.AppSettings.volume/100.0f);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)Math.ceil(targetVolume), 0);
                    // At a target of 0 nothing is spoken.
                    if (targetVolume > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Both paths pass utteranceId, which the listeners use to pick out the
                            // announcement. QUEUE_FLUSH cuts off anything still being spoken.
                            tts.speak(finalString, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                        } else {
                            HashMap<String, String> params = new HashMap<>();
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                            tts.speak(finalString, TextToSpeech.QUEUE_FLUSH, params);
                        }
                    }
                } catch (Exception e) {
                    Log.e("SpeakSpeechFail", "Exception is: " + e.toString());
                }
            }
        }
    }

    public void OnClickPauseButton(View view) {
        togglePause();
    }

    /**
     * Restarts the session from the lead phase with the full total time, after silencing tone and
     * speech and stopping the service.
     */
    public synchronized void OnClickRestoreButton(View view) {

        try {
            if (ringtoneIntent != null) {
                stopService(ringtoneIntent);
            }
            if (tts != null)
                tts.stop();
        } catch (Exception e) {
            Log.e("OnClickRestoreButtonErr", "Exception is: " + e.toString());
        }

        stopTimerService();

        intervalIndex = 0;
        onFullInterval = true;
        timeLeft = TimeUtils.parseSeconds(fullInterval.getTotalTime());

        try {
            MainScreen.timerState.putInt(getString(R.string.CountdownTimerScreenCurrentTimeID), timeLeft);
        } catch (Exception e) { }

        blinkCount = 10;
        nextIntervalText.setVisibility(View.VISIBLE);
        nextIntervalTime.setVisibility(View.VISIBLE);
        nextIntervalLabel.setVisibility(View.VISIBLE);
        voiceInProgress = false;
        voiceDone = false;
        refreshIntervalState(true);
        startTimerService(timeLeft, fullInterval.getTitle());
    }

    /**
     * Plays one phase-end alert: a vibration when ringtone_uri equals the
     * countdownTimerVibrateRingtone string, otherwise the given ringtone on the alarm stream for
     * ring_duration seconds, with the alarm volume raised for the tone and put back afterwards.
     */
    public static class RingtonePlayingServiceForIntervals extends Service {
        private AudioManager amanager;
        /**
         * Alarm-stream level before the tone, restored when it ends.
         */
        private Integer previousVolume;
        private Ringtone ringtone;
        private Vibrator vibrator;

        @Override
        public IBinder onBind(Intent intent) { return null; }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                String toneUri = intent.getExtras().getString("ringtone_uri");
                Integer ringDuration = intent.getExtras().getInt("ring_duration");

                // A null URI skips the vibrate test and goes to the ringtone branch.
                if(toneUri != null && toneUri.equals(getResources().getString(R.string.countdownTimerVibrateRingtone))) {
                    vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

                    // Vibrator patterns alternate off and on times, starting with off. Slots 0 to
                    // 2d+2 are set and the rest stay 0, adding nothing; ring_duration 2 gives a
                    // 16-slot array with six 500 ms values after the leading 0, three pulses over
                    // about 3 seconds.
                    long[] vibPattern = new long[(ringDuration * 5) + 6];
                    vibPattern[0] = 0L;
                    vibPattern[1] = 500L;
                    vibPattern[2] = 500L;

                    for (int i = 3; i < (ringDuration * 2) + 3; i++) {
                        vibPattern[i] = 500L;
                    }

                    // A repeat index of -1 plays the pattern once.
                    vibrator.vibrate(vibPattern, -1);

                } else if (MainScreen.AppSettings.volume > 0) {
                    ringtone = RingtoneManager.getRingtone(this, Uri.parse(toneUri));

                    amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    previousVolume = amanager.getStreamVolume(AudioManager.STREAM_ALARM);
                    // Same rounding as speakText: ceil(maximum * volume / 100).
                    Float targetVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * (MainScreen.AppSettings.volume/ 100.0f);
                    amanager.setStreamVolume(AudioManager.STREAM_ALARM, (int) Math.ceil(targetVolume), 0);

                    // From Lollipop the alarm usage is set through AudioAttributes; older versions
                    // set the stream type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes aa = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build();

                        ringtone.setAudioAttributes(aa);

                    } else {
                        ringtone.setStreamType(AudioManager.STREAM_ALARM);
                    }

                    ringtone.play();

                    // The tone is stopped after ring_duration seconds on the Timer's own thread,
                    // and onDestroy is then called directly to run the same cleanup.
                    final Timer toneTimer = new Timer();
                    toneTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The timer runs this one task, so its thread ends with it.
                            toneTimer.cancel();

                            try {
                                if (ringtone != null) {
                                    ringtone.stop();
                                    amanager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
                                    ringtone = null;
                                }
                                onDestroy();
                            } catch (Exception e) {
                                amanager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
                                ringtone = null;
                                onDestroy();
                                Log.e("ExceptionInRun", "Exception is: " + e.toString());
                            }
                        }
                    }, ringDuration * 1000L);
                }
            } catch (Exception e) {
                Log.e("OnStartCmdError", "Service Exception is: " + e.toString());
            }

            // The system does not recreate this service after killing it, so a lost alert is not
            // replayed.
            return START_NOT_STICKY;
        }

        @Override
        public void onDestroy(){
            try {
                if (ringtone != null) {
                    ringtone.stop();
                    ringtone = null;
                }

                // amanager is set only in the ringtone branch, so a vibration-only run skips the
                // volume restore.
                if (amanager != null) {
                    amanager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
                    amanager = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }
            } catch (Exception e) {
                Log.e("OnDestroyErr", "Exception is: " + e.toString());
                if (amanager != null) {
                    amanager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
                    amanager = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }
            }
            super.onDestroy();
        }
    }

    /**
     * Receives the service's local time broadcasts and drives refreshIntervalState; it changes
     * state only while screenVisible is set.
     */
    public class CountdownTimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (screenVisible) {
                if (intent != null) {

                    String action = intent.getAction();

                    if (action.equals("countdown_timer_svc")) {
                        int secondsLeft;

                        if (intent.hasExtra(getString(R.string.CountdownIntentTimeLeftID))) {
                            // A done flag sets timeLeft to 0 whatever the time-left extra says.
                            if (intent.hasExtra(getString(R.string.CountdownIntentTimerDoneID))) {
                                timeLeft = 0;
                                try {
                                    refreshIntervalState(false);
                                    MainScreen.timerState.putInt(getString(R.string.CountdownTimerScreenCurrentTimeID), 0);
                                } catch (Exception e) { }
                            } else {
                                secondsLeft = intent.getIntExtra(getString(R.string.CountdownIntentTimeLeftID), 0);

                                // Repeated values are dropped so refreshIntervalState, which
                                // speaks numbers and switches phase, runs once per value.
                                if (secondsLeft != timeLeft) {
                                    timeLeft = secondsLeft;

                                    try {
                                        MainScreen.timerState.putInt(getString(R.string.CountdownTimerScreenCurrentTimeID), secondsLeft);
                                    } catch (Exception e) { }

                                    try {
                                        refreshIntervalState(false);
                                    } catch (Exception e) { }
                                }
                            }
                        } else if (intent.hasExtra(getString(R.string.CountdownIntentTimerDoneID))) {
                            // A done notice without a time acts only if the screen has not already
                            // reached 0.
                            if (timeLeft != 0) {
                                timeLeft = 0;
                                try {
                                    refreshIntervalState(false);
                                    MainScreen.timerState.putInt(getString(R.string.CountdownTimerScreenCurrentTimeID), 0);
                                } catch (Exception e) { }
                            }
                        }
                    }
                }
            }
        }
    }
}
