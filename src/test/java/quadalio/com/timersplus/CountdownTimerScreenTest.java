/*
 * Drives the countdown screen end to end under Robolectric. start() writes the settings
 * preferences, builds MainScreen, loads the chosen timer through the database helper and presses
 * Start. The next started activity intent then builds CountdownTimerScreen. follow() plays the
 * system's part: it destroys or creates CountdownTimerService for stopped or started intents and
 * collects every other started service as a tone. run() moves the main looper clock one second at
 * a time and calls follow after each step. Each test then checks texts, background drawables,
 * notification 1573, spoken text and the vibration pattern.
 */
package quadalio.com.timersplus;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadalio.timersplus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountdownTimerScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CountdownTimerScreen> screenCtl;
    private CountdownTimerScreen screen;
    /**
     * null whenever no countdown service is running; follow() creates it and clears it again.
     */
    private ServiceController<CountdownTimerService> svc;
    /**
     * Intents for tone services the screen starts. They are recorded only, never run by follow.
     */
    private final List<Intent> tones = new ArrayList<>();
    /**
     * Loaded by start() so that expected names and counts come from the same database rows the
     * screen shows.
     */
    private FullInterval timer;

    @Rule public final FreshDatabase freshDatabase = new FreshDatabase();

    /** MainScreen's Start with the loaded timer (prefs as the settings screen writes them). */
    private void start(int timerId, boolean voice, boolean vibrate) {
        // The file name and keys must match what MainScreen reads. commit() writes synchronously,
        // so setup() sees the values.
        app.getSharedPreferences("SettingsActivityPrefs_v14", Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.FullIntervalIndexKey), timerId)
                .putBoolean(app.getString(R.string.GlobalPrefUseVoiceKey), voice)
                .putBoolean(app.getString(R.string.VibrateCheckBoxKey), vibrate).commit();
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        timer = MainScreen.getDatabaseHelper().getFullInterval(timerId, MainScreen.getDatabase());
        main.OnClickStartCountdown(null);
        // The screen is built from the intent Start produced, with its extras intact.
        screenCtl = Robolectric.buildActivity(CountdownTimerScreen.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = screenCtl.get();
        follow();
    }

    /** Does what the system does with the services the screen started and stopped. */
    private void follow() {
        Intent i;
        // Stops are handled before starts. A stop and a restart within one step then leave a
        // freshly created service, not a destroyed one.
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            if (svc != null && i.getComponent().getClassName().equals(CountdownTimerService.class.getName())) {
                svc.destroy();
                svc = null;
            }
        }
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(CountdownTimerService.class.getName())) {
                // Only the first start creates the service. Later intents go to the same instance
                // through startCommand, as with a running service.
                if (svc == null) svc = Robolectric.buildService(CountdownTimerService.class, i).create();
                svc.withIntent(i).startCommand(0, 1);
            } else {
                tones.add(i);
            }
        }
    }

    /** Lets the clock run, second by second. */
    private void run(int seconds) {
        for (int s = 0; s < seconds; s++) {
            // One-second steps let follow() catch service starts and stops between ticks. A single
            // long idle would skip past them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            follow();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int background() {
        // Compares the resource id the background was inflated from, not pixels.
        return shadowOf(screen.findViewById(R.id.countdownTimerScreenMainRelLayoutID).getBackground()).getCreatedFromResId();
    }

    private String notificationTitle() {
        // 1573 is the foreground notification id the service posts, as the first test asserts.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1573);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void startShowsTheTimerAndTheServiceTicksMoveIt() {
        start(1, false, false);
        SingleInterval first = timer.getIntervals().get(0);
        assertEquals(timer.getTitle(), text(R.id.countdownScreenTitleIntervalID));
        assertEquals(timer.getName(), text(R.id.countdownScreenCurrentIntervalTextID));
        // Timer 1 runs 6:00 and its first mark is at 5:30.
        assertEquals("6:00", text(R.id.countdownScreenCurrentIntervalTimeID));
        assertEquals(first.getName(), text(R.id.countdownScreenNextIntervalTextID));
        assertEquals("5:30", text(R.id.countdownScreenNextIntervalTimeID));
        assertEquals(R.drawable.countdown_timer_bg_green, background()); // colour 2, not voice index 4
        assertEquals(1573, shadowOf(svc.get()).getLastForegroundNotificationId());
        assertEquals("6:00", notificationTitle());

        // Three ticks take 6:00 to 5:57 on both the screen and the notification.
        run(3);
        assertEquals("5:57", text(R.id.countdownScreenCurrentIntervalTimeID));
        assertEquals("5:57", notificationTitle());
    }

    private void initSpeech() {
        // The locale must be available before the captured init listener is fired by hand with
        // SUCCESS.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private TextToSpeech tts() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private void jumpTo(int position) {
        ((CustomSpinner) screen.findViewById(R.id.spinnerJumpToID)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    private Notification.Action action() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1573).actions[0];
    }

    @Test
    public void atEachMarkThePhaseSwitchesSpeaksAndRingsAndAtZeroItStopsAndBlinks() {
        start(2, true, true); // HIIT: 10:00, Rest at 9:15, Squats at 9:00 ... Cool Down at 0:15
        initSpeech();
        SingleInterval rest = timer.getIntervals().get(0);
        // 45 s from 10:00 reaches 9:15, the Rest mark.
        run(45);
        assertEquals(rest.getName(), text(R.id.countdownScreenCurrentIntervalTextID));
        assertEquals(timer.getIntervals().get(1).getName(), text(R.id.countdownScreenNextIntervalTextID));
        assertEquals("9:00", text(R.id.countdownScreenNextIntervalTimeID));
        assertEquals(R.drawable.countdown_timer_bg_red, background());
        // voice window of 5 s: the next phase is announced, counted down, and named as it starts
        assertEquals(Arrays.asList(rest.getName() + " in", "4", "3", "2", "1", rest.getName() + MainScreen.AppSettings.voiceText),
                shadowOf(tts()).getSpokenTextList());
        assertTrue(tones.isEmpty()); // the whole-length phase has no tone

        // The last interval is Cool Down at 0:15. 17 more seconds take the countdown past 0.
        jumpTo(timer.getIntervals().size() - 1);
        run(17);
        assertNull(svc); // the screen stopped the service at 0
        assertNotNull(screen.findViewById(R.id.countdownScreenCurrentIntervalTimeID).getAnimation());
        // Cool Down ends with the default tone, here vibration, for its 6 s
        assertEquals(1, tones.size());
        assertEquals(app.getString(R.string.countdownTimerVibrateRingtone), tones.get(0).getStringExtra("ringtone_uri"));
        assertEquals(6, tones.get(0).getIntExtra("ring_duration", 0));
        // Running the tone service with the captured intent is what starts the vibration.
        Robolectric.buildService(CountdownTimerScreen.RingtonePlayingServiceForIntervals.class, tones.get(0)).create().startCommand(0, 1);
        long[] pattern = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        int pulses = 0;
        // Counts the 500 ms entries in the pattern. The test expects 14 of them for the 6 s tone.
        for (long p : pattern) pulses += p == 500 ? 1 : 0;
        assertEquals(2 * 7, pulses);
    }

    @Test
    public void pauseButtonAndNotificationActionToggleTheSamePause() {
        start(1, false, false);
        run(2);
        // Paused at 5:58, three more seconds must leave the time unchanged.
        screen.OnClickPauseButton(null);
        run(3);
        assertEquals("5:58", text(R.id.countdownScreenCurrentIntervalTimeID));
        assertEquals("Resume", action().title.toString());
        ImageButton pause = screen.findViewById(R.id.PauseImageButtonID);
        assertEquals(R.drawable.play_icon, shadowOf(pause.getDrawable()).getCreatedFromResId());

        try {
            // Sending the notification action's PendingIntent resumes the count just as the button
            // does; two ticks then give 5:56.
            action().actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        run(2);
        assertEquals("5:56", text(R.id.countdownScreenCurrentIntervalTimeID));
        assertEquals("Pause", action().title.toString());
        assertEquals(R.drawable.pause_icon, shadowOf(pause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void jumpGoesToAnIntervalsMarkAndRestartToTheWholeLength() {
        start(1, false, false);
        run(5);
        CustomSpinner spinner = screen.findViewById(R.id.spinnerJumpToID);
        // Drop-down position 3 is the fourth interval. Its row shows the mark time followed by " -
        // " and the name.
        View row = spinner.getAdapter().getDropDownView(3, null, spinner);
        assertEquals("4:00 - ", ((TextView) row.findViewById(R.id.customSpinnerIntervalTimeID)).getText().toString());
        SingleInterval fourth = timer.getIntervals().get(3);
        assertEquals(fourth.getName(), ((TextView) row.findViewById(R.id.customSpinnerIntervalNameID)).getText().toString());

        jumpTo(3);
        assertEquals(fourth.getName(), text(R.id.countdownScreenCurrentIntervalTextID));
        assertEquals("4:00", text(R.id.countdownScreenCurrentIntervalTimeID));
        assertEquals(timer.getIntervals().get(4).getName(), text(R.id.countdownScreenNextIntervalTextID));
        run(2);
        assertEquals("3:58", notificationTitle());

        // Restore goes back to the whole length at 6:00 with the timer's own green background.
        screen.OnClickRestoreButton(null);
        follow();
        assertEquals(timer.getName(), text(R.id.countdownScreenCurrentIntervalTextID));
        assertEquals("6:00", text(R.id.countdownScreenCurrentIntervalTimeID));
        assertEquals(R.drawable.countdown_timer_bg_green, background());
        run(1);
        assertEquals("5:59", notificationTitle());
    }

    @Test
    public void aCallSilencesSpeechAndBackLeavesAndStopsTheService() {
        start(1, true, false);
        initSpeech();
        // Setting RINGING reaches the screen's call listener at once. Speech stops and the
        // interval tone service is stopped.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(shadowOf(tts()).isStopped());
        assertEquals(CountdownTimerScreen.RingtonePlayingServiceForIntervals.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        run(31); // through the voice window and the first mark
        assertEquals(timer.getIntervals().get(0).getName(), text(R.id.countdownScreenCurrentIntervalTextID));
        // Nothing is spoken while the call lasts, although the run crossed a voice window.
        assertTrue(shadowOf(tts()).getSpokenTextList().isEmpty());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Finishing alone does not destroy the activity under Robolectric. Running pause, stop and
        // destroy lets the screen stop the service and shut down speech.
        screenCtl.pause().stop().destroy();
        follow();
        assertNull(svc);
        assertTrue(shadowOf(tts()).isShutdown());
    }

    @Test
    public void theServiceTakesAPauseBeforeAnyTimerAndALaterCountdownIsNotDone() {
        // Works on CountdownTimerService directly, with no screen involved.
        String pausedKey = app.getString(R.string.CountdownIntentTimerPauseStatusID);
        Intent startPaused = new Intent(app, CountdownTimerService.class)
                .putExtra(app.getString(R.string.CountdownIntentStartTimeID), 1000L).putExtra(pausedKey, true);
        svc = Robolectric.buildService(CountdownTimerService.class, startPaused).create().startCommand(0, 1);
        // The action string must match the one the service listens on. This broadcast pauses it
        // before any countdown runs.
        app.sendBroadcast(new Intent("message_from_cntdwn_activity").putExtra(pausedKey, true));
        shadowOf(Looper.getMainLooper()).idle();

        final List<Boolean> done = new ArrayList<>();
        // Registered only now, so the list holds only broadcasts sent after the unpausing start
        // command.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent.getBooleanExtra(app.getString(R.string.CountdownIntentTimerDoneID), false));
            }
        }, new IntentFilter("countdown_timer_svc"));
        svc.withIntent(new Intent(startPaused).putExtra(pausedKey, false)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds with the same start extra, the last broadcast must report done.
        assertTrue(done.get(done.size() - 1));
        svc.withIntent(new Intent(startPaused).putExtra(pausedKey, false)
                .putExtra(app.getString(R.string.CountdownIntentStartTimeID), 3000L)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(done.get(done.size() - 1));
    }

    @Test
    public void recreatingTheScreenKeepsPhaseTimeAndColour() {
        start(1, false, false);
        run(32);
        // recreate() builds a new activity instance, so the screen field has to be fetched again.
        screenCtl.recreate();
        screen = screenCtl.get();
        follow();
        assertEquals(timer.getIntervals().get(0).getName(), text(R.id.countdownScreenCurrentIntervalTextID));
        // 32 s after 6:00 gives 5:28, past the 5:30 mark, so the first interval's phase and its
        // red background must survive the new instance.
        assertEquals("5:28", text(R.id.countdownScreenCurrentIntervalTimeID));
        assertEquals(R.drawable.countdown_timer_bg_red, background());
        run(30);
        assertEquals(timer.getIntervals().get(1).getName(), text(R.id.countdownScreenCurrentIntervalTextID));
    }
}
