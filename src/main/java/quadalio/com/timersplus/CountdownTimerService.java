/*
 * Runs a countdown inside a foreground service whose start time, title and pause flag arrive as
 * extras on the start intent. A CountDownTimer ticks every 200 ms. Each time the whole seconds
 * change, it sends the seconds left in a local broadcast and rewrites the notification title. On
 * finish it broadcasts a done flag and removes the notification. Pause and resume arrive as a
 * global broadcast to the receiver, which either cancels the timer or rebuilds it from the last
 * remaining milliseconds, then swaps the notification's single action. The timer, the running and
 * paused flags and the remaining time are shared by the lifecycle methods, the timer callbacks and
 * the receiver.
 */
package quadalio.com.timersplus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quadalio.timersplus.R;

public class CountdownTimerService extends Service {

    /**
     * Replaced by a new instance on every start or resume, because start is only ever called right
     * after createTimer.
     */
    private CountDownTimer timer = null;
    /**
     * One intent object is reused for every broadcast, so extras such as the done flag stay on it
     * until createTimer removes them.
     */
    private Intent timerIntent = new Intent("countdown_timer_svc");
    /**
     * True from a timer start until onFinish, a pause or onDestroy; onStartCommand starts a timer
     * only while it is false.
     */
    private boolean timerRunning = false;
    private boolean paused = false;
    private PendingIntent pauseIntent;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Stays -1 until the first tick; the receiver reads -1 as no known remaining time and takes
     * the time from its intent instead.
     */
    private long timeLeftMillis = -1;
    /**
     * Starts at 0, so the first tick of any countdown of at least one second differs from it and
     * is broadcast at once.
     */
    private int lastSecondsLeft = 0;
    private boolean initialized = false;

    @Override
    public void onDestroy() {
        if (timerRunning) {
            if (timer != null)
                timer.cancel();
            timerRunning = false;
        }

        super.onDestroy();
        try {
            if (timerIntent != null) {
                if (receiver != null) unregisterReceiver(receiver);
                this.timerIntent = null;
            }
        } catch (Exception e) {
            Log.e("CountdownTimerService", "Exception in onDestroy. It is: " + e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent, as when START_STICKY recreates the service, the start time stays 0, the
        // title empty and the pause flag false, so no timer starts. A missing start-time extra
        // defaults to 10 seconds.
        long initialTime = 0;
        if (intent != null)
            initialTime = intent.getLongExtra(getString(R.string.CountdownIntentStartTimeID), 10*1000);

        String title = "";
        if (intent != null)
            title = intent.getStringExtra(getString(R.string.CountdownIntentNameID));

        this.paused = intent != null && intent.getBooleanExtra(getString(R.string.CountdownIntentTimerPauseStatusID), false);

        // Only the first call does setup; later calls keep the notification and receiver, and only
        // the pause flag and the start check further down take effect.
        if (!initialized) {
            initialized = true;

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Registered on the service context rather than the local broadcast manager, so it
            // receives global broadcasts with this action.
            registerReceiver(receiver, new IntentFilter("message_from_cntdwn_activity"));

            Intent notifyIntent = new Intent(this, CountdownTimerScreen.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent openFullScreenAction = PendingIntent.getActivity(this, 1, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent pauseResumeIntent = new Intent("pause_resume_action");
            // Tapping the notification button sends a broadcast with the action
            // pause_resume_action; FLAG_CANCEL_CURRENT cancels any earlier pending intent with the
            // same request code before creating this one.
            pauseIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, pauseResumeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (!timerRunning && !paused && initialTime > 0) {
                timerRunning = true;
                // The timer runs 800 ms longer than requested: 10000 ms becomes 10800, so the
                // first tick floors to 10 seconds.
                timer = createTimer(initialTime + 800);
                timer.start();
            }

            // Built after the timer may have started, so createPauseAction shows pause when it is
            // running and resume otherwise.
            this.notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.timers_plus_notif_icon)
                    .setContentIntent(openFullScreenAction)
                    .setContentTitle(TimeUtils.formatSeconds((int) (initialTime / 1000)))
                    .setContentText(title == null ? getString(R.string.IntentContentText) : title)
                    .addAction(createPauseAction(pauseIntent))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setWhen(0);

            this.startForeground(1573, notificationBuilder.build());
        } else {
            Log.e("CountdownTimerService", "Timer Service not re-created. It's already running.");
        }

        //Restart the timer if we've passed the check above and there is still time left.
        if (!timerRunning && !paused && initialTime > 0) {
            timerRunning = true;
            timer = createTimer(initialTime + 800);
            timer.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed, usually with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // onTaskRemoved exists only from API 14, so the super call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            super.onTaskRemoved(rootIntent);
        try {
            if (receiver != null) unregisterReceiver(receiver);
            this.stopSelf();
        } catch (Exception e) {
            Log.e("CountdownTimerService", "Exception thrown in onTaskRemoved. It is: " + e.toString());
        }
    }

    private CountDownTimer createTimer(long timerTime) {
        // A new countdown is not done yet, whatever the last one's broadcast said.
        timerIntent.removeExtra(getString(R.string.CountdownIntentTimerDoneID));
        //create timer that broadcasts the seconds left and updates the notification
        return  new CountDownTimer(timerTime, 200) {
            public void onTick(long millisUntilFinished) {
                timeLeftMillis = millisUntilFinished;
                // Ticks arrive every 200 ms, but a broadcast goes out only when the whole seconds
                // change. For example, 9950 ms floors to 9, which differs from a previous 10, so 9
                // is sent and shown.
                if ((int)Math.floor(millisUntilFinished/1000f) != lastSecondsLeft) {
                    lastSecondsLeft = (int) Math.floor(millisUntilFinished/1000f);
                    timerIntent.putExtra(getString(R.string.CountdownIntentTimeLeftID), lastSecondsLeft);
                    LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(timerIntent);

                    String newTitle = TimeUtils.formatSeconds(lastSecondsLeft);
                    notificationBuilder.setContentTitle(newTitle);
                    notificationManager.notify(1573, notificationBuilder.build());
                }
            }
            public void onFinish() {
                // The last seconds value is still on the shared intent, so the final broadcast
                // carries both it and the done flag.
                timerIntent.putExtra(getString(R.string.CountdownIntentTimerDoneID), true);
                LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(timerIntent);
                notificationManager.cancel(1573);
                timerRunning = false;
                // Passing true also removes the notification; the service itself keeps running.
                stopForeground(true);
            }
        };
    }

    private NotificationCompat.Action createPauseAction(PendingIntent pauseIntent) {
        // Icon and label follow timerRunning at call time, so the flag must be updated before the
        // action is rebuilt.
        return new NotificationCompat.Action.Builder(timerRunning ? R.drawable.notif_pause_icon : R.drawable.notif_play_icon
                , timerRunning ? getString(R.string.IntentPauseText) : getString(R.string.IntentResumeText)
                , pauseIntent).build();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("message_from_cntdwn_activity")) {
                paused = intent.getBooleanExtra(getString(R.string.CountdownIntentTimerPauseStatusID), false);

                // The intent's saved time is used only before the first tick, with a default of 10
                // seconds.
                if (timeLeftMillis == -1)
                    timeLeftMillis = intent.getLongExtra(getString(R.string.CountdownIntentTimerPauseSavedTimeID), 10000);
                if (paused) {
                    if (timer != null)
                        timer.cancel();
                    timerRunning = false;
                } else {
                    timerRunning = true;
                    // Resumes from the last tick's remaining time, without the extra 800 ms.
                    timer = createTimer(timeLeftMillis);
                    timer.start();
                }

                if (notificationBuilder != null) {
                    // Clearing the action list first leaves exactly one pause or resume button,
                    // instead of adding another one on every toggle.
                    notificationBuilder.mActions.clear();
                    notificationBuilder.addAction(createPauseAction(pauseIntent));
                    notificationManager.notify(1573, notificationBuilder.build());
                }
            }
        }
    };
}
