/*
 * Runs a stopwatch as a foreground service that broadcasts elapsed milliseconds to the UI and
 * shows the elapsed time in a notification with a pause/resume action. onStartCommand reads the
 * pause flag and offset from its intent, does one-time setup on the first call, and starts
 * tickRunnable, which reposts itself through the handler. controlReceiver lets the stopwatch
 * screen pause or resume the count with a new offset and report whether it is visible, which sets
 * the tick rate. onDestroy and onTaskRemoved stop the loop, unregister the receiver and clear
 * notifications.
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
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quadalio.timersplus.R;

public class StopwatchService extends Service {

	private boolean isRunning = false;
	private boolean isPaused = false;
	private boolean isStarted = false;
	private boolean isResumed = true;
	private long startTime = 0;
	private long elapsedMillis = 0;
	private int lastDisplayedSecond = 0;
	private Handler handler = new Handler();
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private PendingIntent pauseResumeIntent;
	private Intent updateIntent = new Intent("stopwatch_timer_svc");

	// on every tick, broadcast the elapsed time to the UI
	private Runnable tickRunnable = new Runnable() {
		public void run() {

			// Elapsed time is derived from startTime rather than summed per tick, so late or
			// skipped posts cause no drift.
			elapsedMillis = System.currentTimeMillis() - startTime;

			int totalSeconds = (int) (elapsedMillis / 1000);
			updateIntent.putExtra(getString(R.string.StopwatchTimerMillisElapsedID), elapsedMillis);
			
			// send the elapsed time to the activity
			LocalBroadcastManager.getInstance(StopwatchService.this).sendBroadcast(updateIntent);

			// The notification changes only when the whole second changes: 61500 ms gives 61, and
			// ticks before 62000 ms leave it alone.
			if (totalSeconds != lastDisplayedSecond) {

				lastDisplayedSecond = totalSeconds;

				String timeText = "0:00";
				try {
					timeText = TimeUtils.formatSeconds(totalSeconds);

					// An INF result from formatSeconds is treated as the stopwatch limit and stops
					// the service through the catch.
					if(timeText.equals("INF")){
						throw new Exception("Ticker text equals INF. Max stopwatch value reached.");
					}
				}
				catch (Exception ex) {
					Log.e("StopwatchTimerService","Exception thrown when parsing time string in stopwatch. Exception is: "+ex.toString());
					
					// (attempt to properly stop service on exception)
					try{
						stopForeground(true);
						StopwatchService.this.stopSelf();
					}catch(Exception ex2){}
			
				}


				// update notification
				if(notificationBuilder != null){
					// The first tick from onStartCommand runs before the builder exists, so only
					// later ticks update the notification, reusing id 1574 from startForeground to
					// replace it in place.
					notificationBuilder.setContentTitle(timeText);
					notificationManager.notify(1574, notificationBuilder.build());
				}
			}


			// tick faster while the activity is visible
			if (isResumed){
				// The loop reposts every 20 ms while the stopwatch screen is visible and every 200
				// ms otherwise, and only removeCallbacks ends it.
				handler.postDelayed(this, 20);
			}
			else{
				// give longer delay when paused
				handler.postDelayed(this, 200);
			}
		}
	};


	// receives pause/resume and visibility messages from the stopwatch activity
	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// listen for pause of stopwatch, update service accordingly
			if (intent != null && intent.getAction().equals("message_from_swatch_activity")) {
				isPaused = intent.getBooleanExtra(getString(R.string.StopwatchIntentPauseStatusID), false);
				elapsedMillis = intent.getLongExtra(getString(R.string.StopwatchTimerOffsetID), 0);

				if (isPaused) {
					// pause handler calls
					handler.removeCallbacks(tickRunnable);
					isRunning = false;
				}
				else {
					// resume stopwatch loop
					isRunning = true;
					// Back-dating startTime by the offset makes the next tick report that offset:
					// with 5000 ms received, elapsed starts at about 5000 and grows from there.
					startTime = System.currentTimeMillis() - elapsedMillis;
					tickRunnable.run();
				}

				// update ActionButton in notification
				notificationBuilder.mActions.clear();
				notificationBuilder.addAction(buildAction(pauseResumeIntent));
				notificationManager.notify(1574, notificationBuilder.build()); 
			}
			else if(intent != null && intent.getAction().equals("message_from_stopwatch_onresume")){
				isResumed=true;
			}		
			else if(intent != null && intent.getAction().equals("message_from_stopwatch_onpause")){
				isResumed=false;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {	

		// stop the tick loop
		try{
			if(handler != null && tickRunnable != null){
				handler.removeCallbacks(tickRunnable);
			}
		}catch(Exception ex){
			Log.e("StopwatchTimerService","Exception thrown in onDestroy removing callbacks. It is: " + ex.toString());
		}

		super.onDestroy();

		try{
			if(updateIntent != null){

				if(controlReceiver != null){
					unregisterReceiver(controlReceiver); 
				}

				updateIntent = null;
			}
		}catch(Exception ex){
			Log.e("StopwatchTimerService","Exception in onDestroy. It is: "+ex.toString());
		}


		try{
			if(notificationManager != null){
				notificationManager.cancelAll();
			}
		}catch(Exception ex){
			Log.e("StopwatchTimerService","Exception clearing notifications. It is: " + ex.toString());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Because the service returns START_STICKY, the system can restart it with a null intent,
		// and the catches then fall back to not paused and zero offset.
		try {isPaused = intent.getBooleanExtra(getString(R.string.StopwatchIntentPauseStatusID), false);} catch(Exception ex) {isPaused = false;}
		try {elapsedMillis = intent.getLongExtra(getString(R.string.StopwatchTimerOffsetID),0);} catch(Exception ex) {elapsedMillis = 0;}

		// isStarted limits receiver registration, notification setup and startForeground to the
		// first onStartCommand of this service instance.
		if (!isStarted) {

			isStarted = true;
			
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			IntentFilter filter = new IntentFilter("message_from_swatch_activity");
			filter.addAction("message_from_stopwatch_onpause");
			filter.addAction("message_from_stopwatch_onresume");
			registerReceiver(controlReceiver, filter);

			// build notification from scratch
			Intent notificationIntent = new Intent(this, MainScreen.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// associate the Pause action with a pendingIntent and this broadcast
			Intent actionIntent = new Intent("pause_resume_swatch_action");
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code
			// and action.
			pauseResumeIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);


			// prepare stopwatch variables and run handler
			if (!isRunning & !isPaused) {
				startTime = System.currentTimeMillis() - elapsedMillis;
				isRunning = true;
				tickRunnable.run();
			}


			// prepare notification, set the pending intent and view contents
			notificationBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.timers_plus_notif_icon)
					.setContentIntent(pendingIntent)
					.setContentTitle(TimeUtils.formatSeconds((int) (elapsedMillis/1000)))
					.setContentText(getString(R.string.IntentStopwatchText))
					.addAction(buildAction(pauseResumeIntent))
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setWhen(0L);

			// Promoting to foreground with the built notification lets the service keep running
			// while the app is in the background.
			startForeground(1574, notificationBuilder.build());

		}
		else {
			Log.i("StopwatchTimerService", "Timer Service not re-created. It's already running.");
		}


		// On later calls this restarts the loop from the new offset if the stopwatch is neither
		// running nor paused; a call that finds it running changes only isPaused and
		// elapsedMillis, which the next tick recomputes.
		if (!isRunning & !isPaused) {
			startTime = System.currentTimeMillis() - elapsedMillis;
			isRunning = true;
			tickRunnable.run();
		}

		return Service.START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		// super.onTaskRemoved is only called on API levels where it exists.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			super.onTaskRemoved(rootIntent);
		}

		try{
			if(handler != null && tickRunnable != null){
				handler.removeCallbacks(tickRunnable);
			}
		}catch(Exception ex){
			Log.e("StopwatchTimerService","Exception thrown in onTaskRemoved removing callbacks. It is: " + ex.toString());
		}

		try{
			if(controlReceiver != null){
				unregisterReceiver(controlReceiver);
			}

			if(notificationManager != null){
				notificationManager.cancelAll();
			}
		}catch(Exception ex){
			Log.e("StopwatchTimerService","Exception thrown in onTaskRemoved. It is: " + ex.toString());
		}

		try{
			stopSelf();
		}catch(Exception ex){
			Log.e("StopwatchTimerService","Exception thrown on stopSelf. It is: " + ex.toString());
		}
	}

	// changes display of the pending intents based on whether or not the stopwatch is running
	private NotificationCompat.Action buildAction(PendingIntent pendingIntentPauseResume){

		// A running stopwatch shows the stop icon and text, a stopped one shows play and start, so
		// callers must set isRunning before building.
		int notifIconID = (isRunning)?R.drawable.notif_stop_icon:R.drawable.notif_play_icon;
		String startPauseText = (isRunning)?getString(R.string.IntentStopText):getString(R.string.IntentStartText);

		return new NotificationCompat.Action.Builder
				(notifIconID, startPauseText, pendingIntentPauseResume).build();
	}
}
