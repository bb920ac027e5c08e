/*
 * Runs the stopwatch screen. The counting itself happens in StopwatchService, which this fragment
 * starts with a pause flag and a millisecond offset; a local broadcast receiver then copies each
 * elapsed-time tick into the Stopwatch object and the on-screen text. The start button toggles
 * isPaused and, through setPaused, broadcasts the new state. The lap button either records a lap
 * or, when its label reads as the clear text, wipes everything. Laps live in the Stopwatch's lap
 * list as per-lap and cumulative seconds/hundredths pairs: loadLaps rebuilds the table from that
 * list, and addLapRow appends the single row for the lap in progress. A dialog saves the stopwatch
 * and its laps through MainScreen's database helper, and resetStopwatch loads the stopwatch picked
 * in the drawer.
 */
package quadalio.com.timersplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.quadalio.timersplus.R;

import java.util.Random;
import java.util.regex.Pattern;

/**
 * Timing state is kept in two forms that have to agree: millisecond counters in this class, and
 * seconds/hundredths pairs on the Stopwatch and its laps. Going from ms to the pair uses ms / 1000
 * and (ms % 1000) / 10, so 65,437 ms becomes 65 s and 43 hundredths. Going back uses s * 1000 + h
 * * 10, which gives 65,430, so up to 9 ms are dropped on each round trip.
 */
public class StopwatchFragment extends Fragment implements ActionListener {
    /**
     * timeElapsedMs is the total shown on the main clock. lapTimeElapsedMs is the time since the
     * last recorded lap, found by subtracting that lap's cumulative time from the total.
     */
    private long timeElapsedMs, lapTimeElapsedMs;
    /**
     * isPaused starts true, so the first start press flips it to running. isInitialized becomes
     * true in onAttach and gates both updateButtons and the service receiver.
     */
    private boolean isPaused = true, isInitialized = false;
    private TableLayout lapTable, headerTable;
    /**
     * lapTimerText and lapDiffText are cells of the current lap row, not of the inflated layout.
     * They stay null until addLapRow first runs and are reassigned every time it runs.
     */
    private TextView mainTimeText, lapTimerText, lapDiffText;
    private Button lapButton, startButton;
    private LinearLayout saveButtonLayout;
    /**
     * currentLap is the number of recorded laps. It is therefore also the list index the next
     * recordLap writes to and the zero-based number of the lap in progress; recordLap relies on
     * the lap list's size being equal to it.
     */
    private int currentLap = 0;
    /**
     * This is the row for the lap in progress. recordLap turns it into a finished lap row by
     * filling lapDiffText, then addLapRow replaces this reference with a fresh row.
     */
    private TableRow currentLapRow;
    /**
     * Because the field is static, its value is shared by every instance of the fragment. It is
     * true from startStopwatchService until stopStopwatchService. It decides whether onPause and
     * onResume broadcast, and whether the start button reads as stop.
     */
    public static boolean isRunning = false;
    private View rootView;
    /**
     * isRegistered keeps the receivers from being registered twice when both onAttach overloads
     * run. isRecordingLap stops updateTimeDisplay from writing the lap timer while it is set.
     * adLoaded records that the ad row in the lap table actually loaded; this shifts the row
     * striping in addLapRow.
     */
    private boolean isRegistered = false, isRecordingLap = false, adLoaded = false;
    private StopwatchReceiver serviceReceiver;
    /**
     * host is the attaching activity. startStopwatchService skips starting the service while host
     * is null, for example after onDetach.
     */
    private FragmentActivity host;
    private ScrollView scrollView;
    private TimerCallbacks listener;
    private Stopwatch stopwatch;

    /**
     * setRetainInstance(true) keeps this object, and every field above, across activity recreation
     * such as rotation. As a result, onCreate and onDestroy run only at real creation and
     * teardown, not on each configuration change.
     */
    public StopwatchFragment() {
// Required empty public constructor
        setRetainInstance(true);
    }

    /**
     * Every value written here is read back under the same key in onActivityCreated. A key added or
     * renamed must change in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(getString(R.string.stopwatchFragmentIsPausedID), isPaused);
        outState.putLong(getString(R.string.stopwatchFragmentTimeElapsedMSID), timeElapsedMs);
        outState.putLong(getString(R.string.stopwatchFragmentLapTimeElapsedMSID), lapTimeElapsedMs);
        outState.putBoolean(getString(R.string.stopwatchFragmentIsSWatchRunningID), isRunning);
        outState.putBoolean(getString(R.string.stopwatchFragmentIsInitializedID), isInitialized);
        outState.putBoolean(getString(R.string.stopwatchFragmentIsRegisteredID), isRegistered);
        outState.putParcelable(getString(R.string.stopwatchFragmentStopwatchID), stopwatch);
        outState.putInt(getString(R.string.stopwatchFragmentCurrentLapID), currentLap);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // State is restored only when a bundle exists; on a first start the field defaults stand
        // (paused, zero times, no stopwatch). isRunning is static, so restoring it also changes
        // the value seen by any other instance.
        if (savedInstanceState != null) { // if saved state
            isPaused = savedInstanceState.getBoolean(getString(R.string.stopwatchFragmentIsPausedID));
            timeElapsedMs = savedInstanceState.getLong(getString(R.string.stopwatchFragmentTimeElapsedMSID));
            lapTimeElapsedMs = savedInstanceState.getLong(getString(R.string.stopwatchFragmentLapTimeElapsedMSID));
            isRunning = savedInstanceState.getBoolean(getString(R.string.stopwatchFragmentIsSWatchRunningID));
            isInitialized = savedInstanceState.getBoolean(getString(R.string.stopwatchFragmentIsInitializedID));
            isRegistered = savedInstanceState.getBoolean(getString(R.string.stopwatchFragmentIsRegisteredID));
            stopwatch = savedInstanceState.getParcelable(getString(R.string.stopwatchFragmentStopwatchID));
            currentLap = savedInstanceState.getInt(getString(R.string.stopwatchFragmentCurrentLapID));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A drawerSelection of -1 means no saved stopwatch is chosen. startStopwatch creates a
        // fresh Stopwatch only when this value is 0 or below and no stopwatch is in memory.
        MainScreen.drawerSelection = -1;
        currentLap = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        // listener is set in onAttach, which runs before onCreateView. It is null here only when
        // the host failed the TimerCallbacks cast.
        if (listener != null) {
            listener.setScreenTitle(getString(R.string.stopwatch_fragment_title));
        }

        rootView = inflater.inflate(R.layout.stopwatch_fragment, container, false);
        // A new view means a new lap table with no loaded ad. Resetting the flag keeps addLapRow
        // from applying the ad's striping offset until an ad loads again.
        adLoaded = false;

        // A failed lookup or cast is only logged. Any field later in this block is then left
        // unassigned, and the methods that use it fail inside their own try blocks.
        try {
            lapTable = (TableLayout) rootView.findViewById(R.id.stopwatchTableID);
            headerTable = (TableLayout) rootView.findViewById(R.id.stopwatchTableHeaderID);
            scrollView = (ScrollView) rootView.findViewById(R.id.stopwatchScrollViewID);
            startButton = (Button) rootView.findViewById(R.id.stopwatchStartButtonID);
            lapButton = (Button) rootView.findViewById(R.id.stopwatchLapButtonID);
            saveButtonLayout = (LinearLayout) rootView.findViewById(R.id.stopwatchSaveButtonLinLayoutID);
            mainTimeText = (TextView) rootView.findViewById(R.id.stopwatchMainTimeID);
        } catch (Exception ex) {
            Log.e("onCreateViewSWatchErr", "Exception is: " + ex.toString());
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before the views exist. updateButtons copes through its isInitialized
        // check and its try block.
        updateButtons();
    }

    /**
     * Maps the state to the start and lap button labels. Paused shows start and clear, plus the
     * save button once a stopwatch exists. Running shows stop and lap, with save hidden. Unpaused
     * without a running service shows start and clear and leaves save as it was. The lap button
     * label matters beyond display, because clearLap reads it to decide what a press does.
     */
    public void updateButtons() {
        if (isInitialized) {
            try {
                if (isPaused) {
                    startButton.setText(getString(R.string.countdownTimerStartButtonText));
                    lapButton.setText(getString(R.string.stopwatchClearButtonText));

                    if (stopwatch != null) {
                        saveButtonLayout.setVisibility(View.VISIBLE);
                    }

                    setButtonBackground(startButton, R.drawable.start_button_ripple_for_swatch);
                } else {
                    if (isRunning) {
                        startButton.setText(getString(R.string.stopwatchStopButtonText));
                        lapButton.setText(getString(R.string.stopwatchLapButtonText));
                        saveButtonLayout.setVisibility(View.GONE);
                        setButtonBackground(startButton, R.drawable.stop_button_ripple);
                    } else {
                        startButton.setText(getString(R.string.countdownTimerStartButtonText));
                        lapButton.setText(getString(R.string.stopwatchClearButtonText));
                        setButtonBackground(startButton, R.drawable.start_button_ripple_for_swatch);
                    }
                }
            } catch (Exception ex) {
                Log.e("onSetUserVisibleHintErr", "Exception is: " + ex.toString());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (FragmentActivity) activity;

        try {
            listener = (TimerCallbacks) activity;
        } catch (ClassCastException e) {
            Log.e("onAttachStopwatchErr", "Stopwatch Fragment must implement OnFragmentInteractionListener! Exception is: " + e.toString());
        }

        // Two receivers are registered. The system-wide one takes pause_resume_swatch_action
        // intents; the LocalBroadcastManager one takes the service's stopwatch_timer_svc ticks.
        // Both are registered at most once per attach, guarded by isRegistered.
        if (!isRegistered) {
            try {
                IntentFilter pauseResumeIntentFilter = new IntentFilter("pause_resume_swatch_action");
                getActivity().registerReceiver(pauseResumeReceiver, pauseResumeIntentFilter);

                // serviceReceiver is nulled on detach and on destroy, so each new attach creates
                // and registers a fresh one.
                if (serviceReceiver == null) {
                    serviceReceiver = new StopwatchReceiver();
                    IntentFilter broadcastFilter = new IntentFilter("stopwatch_timer_svc");
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serviceReceiver, broadcastFilter);
                }

                isRegistered = true;
            } catch (Exception ex) {
                Log.e("onAttachStopwatchErr2", "Exception is: " + ex.toString());
            }
        }

        // This is set even when registration failed, so updateButtons and the receiver may run
        // from here on.
        isInitialized = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This overload mirrors onAttach(Activity) but casts inside the try, so a host that is not
        // a TimerCallbacks or a FragmentActivity is logged rather than thrown. When both overloads
        // run, whichever registers first sets isRegistered, and the other skips registration.
        try {
            listener = (TimerCallbacks) context;
            host = (FragmentActivity) context;
        } catch (ClassCastException e) {
            Log.e("onAttachStopwatchErr", "Stopwatch Fragment must implement OnFragmentInteractionListener! Exception is: " + e.toString());
        }

        if (!isRegistered) {
            try {
                IntentFilter pauseResumeIntentFilter = new IntentFilter("pause_resume_swatch_action");
                getActivity().registerReceiver(pauseResumeReceiver, pauseResumeIntentFilter);

                if (serviceReceiver == null) {
                    serviceReceiver = new StopwatchReceiver();
                    IntentFilter broadcastFilter = new IntentFilter("stopwatch_timer_svc");
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serviceReceiver, broadcastFilter);
                }

                isRegistered = true;
            } catch (Exception ex) {
                Log.e("onAttachStopwatchErr3", "Exception is: " + ex.toString());
            }
        }

        isInitialized = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping listener and host stops callbacks and service starts until the next attach.
        // Clearing isRegistered makes that attach register again.
        listener = null;
        host = null;
        isRegistered = false;

        // onDestroy runs before onDetach and nulls pauseResumeReceiver, so after a real teardown
        // this only unregisters receivers that are still set. Unregistering a receiver that is not
        // registered throws, and that exception is logged.
        try {
            if (pauseResumeReceiver != null)
                getActivity().unregisterReceiver(pauseResumeReceiver);

            if (serviceReceiver != null)
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serviceReceiver);
        } catch (Exception ex) {
            Log.e("OnDetachStopwatch", "Error in onDetach. It is: " + ex.toString());
        }

        // Only serviceReceiver is nulled here. pauseResumeReceiver is kept, so a later onAttach
        // can register the same object again.
        serviceReceiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Teardown stops the background service without recording the time, so counting ends
            // with the fragment. The receivers are then unregistered and nulled.
            stopStopwatchService(false);
            if (pauseResumeReceiver != null)
                getActivity().unregisterReceiver(pauseResumeReceiver);

            if (serviceReceiver != null)
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serviceReceiver);
        } catch (Exception ex) {
            Log.e("OnDestroyStopwatch", "Error in onDestroy. It is: " + ex.toString());
        }

        pauseResumeReceiver = null;
        serviceReceiver = null;
        isRegistered = false;
        listener = null;
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The screen-going-away notice goes out only while the service is started.
        // message_from_stopwatch_onpause and its onresume counterpart are sent as system-wide
        // broadcasts.
        if (isRunning) {
            try {
                getActivity().sendBroadcast(new Intent("message_from_stopwatch_onpause"));
            } catch (Exception e) {
                Log.e("onPauseStopwatchFragErr", "Send Broadcast failed with exception: " + e.toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keep-screen-on flag is added only when the setting is enabled and the stopwatch is
        // counting. Every other case clears it, so a flag left over from an earlier state does not
        // linger.
        try {
            if (MainScreen.AppSettings.keepScreenOn) {
                if (!isPaused) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ex) {
            Log.e("ErrOnResumeOne", "Exception is: " + ex.toString());
        }

        // loadLaps rebuilds the lap table from the Stopwatch and resyncs timeElapsedMs from its
        // totals. It removes every row, including the current-lap row, which is re-added at the
        // end of this method.
        loadLaps();

        if (isRunning) {
            try {
                getActivity().sendBroadcast(new Intent("message_from_stopwatch_onresume"));
            } catch (Exception e) {
                Log.e("onResStopwatchFragErr", "Send Broadcast failed with exception: " + e.toString());
            }
        }

        // This is the same three-way button mapping as updateButtons, applied here without the
        // isInitialized check.
        try {
            if (isPaused) {
                startButton.setText(getString(R.string.countdownTimerStartButtonText));
                lapButton.setText(getString(R.string.stopwatchClearButtonText));

                if (stopwatch != null) {
                    saveButtonLayout.setVisibility(View.VISIBLE);
                }

                setButtonBackground(startButton, R.drawable.start_button_ripple_for_swatch);
            } else {
                if (isRunning) {
                    startButton.setText(getString(R.string.stopwatchStopButtonText));
                    lapButton.setText(getString(R.string.stopwatchLapButtonText));
                    saveButtonLayout.setVisibility(View.GONE);
                    setButtonBackground(startButton, R.drawable.stop_button_ripple);
                } else {
                    startButton.setText(getString(R.string.countdownTimerStartButtonText));
                    lapButton.setText(getString(R.string.stopwatchClearButtonText));
                    setButtonBackground(startButton, R.drawable.start_button_ripple_for_swatch);
                }
            }
        } catch (Exception ex) {
            Log.e("onResStopwatchErr2", "Exception is: " + ex.toString());
        }

        try {
            // Re-adds the in-progress lap row that loadLaps removed. currentLap + 1 > size means
            // no recorded lap sits at index currentLap; for example, 3 recorded laps with
            // currentLap 3 gives 4 > 3. A stopwatch with no recorded laps gets no such row here.
            if (stopwatch != null && currentLap + 1 > stopwatch.getLapTimes().size() && stopwatch.getLapTimes().size() > 0) {
                addLapRow(false);
            }
        } catch (Exception ex) {
            Log.e("onResStopwatchErr3", "Exception is: " + ex.toString());
        }
    }

    /**
     * Decides between update and insert by looking up the stopwatch's id in the database, then
     * asks for a title in a dialog; the OK handler does the writing. In each write path, a lap in
     * progress that has time on it is recorded before the laps are written, so it is stored as a
     * finished lap.
     */
    @Override
    public void saveStopwatch(View v) {
        boolean isSaved = false;

        try {
            // An id of 0 or below means the stopwatch was never written, so no lookup is made. A
            // lookup failure is logged and treated as not saved.
            if (stopwatch.getStopwatchId() > 0) {
                if (MainScreen.getDatabaseHelper().stopwatchExists(stopwatch.getStopwatchId(), MainScreen.getDatabase())) {
                    isSaved = true;
                }
            }
        } catch (Exception ex) {
            Log.e("onSaveSWatchErr", "Exception is: " + ex.toString());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_for_stopwatch_save, null);

        ((EditText) dialogView.findViewById(R.id.customDialogEditTextID)).setText(stopwatch.getRawTitle() == null ? getString(R.string.stopwatchSetTitleString) : stopwatch.getTitle());
        ((EditText) dialogView.findViewById(R.id.customDialogEditTextID)).setFilters(new InputFilter[]{titleFilter, new InputFilter.LengthFilter(Integer.parseInt(getString(R.string.MaxCharLengthForIntervalTitle)))});
        ((TextView) dialogView.findViewById(R.id.customDialogTitleID)).setText(getString(R.string.stopwatchSaveDialogTitle));

        // The message names the stopwatch only when a database entry for it exists.
        if (isSaved) {
            String editString = stopwatch.getTitle() + " " + getString(R.string.stopwatchSaveDialogMessageInDB);
            ((TextView) dialogView.findViewById(R.id.customDialogMessageID)).setText(editString);
        } else {
            ((TextView) dialogView.findViewById(R.id.customDialogMessageID)).setText(getString(R.string.stopwatchSaveDialogMessageNotInDB));
        }

        builder.setView(dialogView);

        // The value is copied into a final local so the anonymous click handler can read it.
        final boolean alreadySaved = isSaved;

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String titleText = ((EditText) dialogView.findViewById(R.id.customDialogEditTextID)).getText().toString();

                    // There are three outcomes. A saved stopwatch with an unchanged title is
                    // updated in place and gets its new laps appended. A saved stopwatch with a
                    // changed title is inserted as a separate new entry with every lap. An unsaved
                    // one is inserted with every lap.
                    if (alreadySaved) {
                        if (stopwatch.getTitle().equals(titleText)) { // if the title remained the same
                            if (currentLap > 0) {
                                // lapTimeElapsedMs is zeroed after recording, to match the fresh
                                // row that recordLap adds.
                                if (lapTimeElapsedMs > 0) { // record any current laptime
                                    recordLap();
                                    lapTimeElapsedMs = 0;
                                }
                            }

                            // The laps already stored are counted before the update, and that
                            // count is the first index to insert, so earlier laps are not written
                            // twice. With 3 stored and 5 in the list, only indices 3 and 4 are
                            // inserted.
                            int indexToSaveStart = MainScreen.getDatabaseHelper().countLapsForStopwatch(stopwatch.getStopwatchId(), MainScreen.getDatabase());
                            boolean updateIsSave = MainScreen.getDatabaseHelper().updateStopwatch(stopwatch, MainScreen.getDatabase());

                            if (updateIsSave) {
                                // Each appended lap gets its list position as sorting index and
                                // the stopwatch's id before insertion.
                                for (int i = indexToSaveStart; i < stopwatch.getLapTimes().size(); i++) {
                                    stopwatch.getLapTimes().get(i).setSortingIndex(i);
                                    stopwatch.getLapTimes().get(i).setId(stopwatch.getStopwatchId());
                                    MainScreen.getDatabaseHelper().insertStopwatchLap(stopwatch.getLapTimes().get(i), MainScreen.getDatabase());
                                }

                                Toast.makeText(getContext(), stopwatch.getTitle() + " saved.", Toast.LENGTH_SHORT).show();
                                ((TextView) rootView.findViewById(R.id.stopwatchMainTitleID)).setText(stopwatch.getTitle());
                            } else {
                                Toast.makeText(getContext(), stopwatch.getTitle() + " failed to save. Failed to overwrite the stopwatch object.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A changed title on a saved stopwatch creates a second database entry
                            // rather than renaming the first. The in-memory object then takes the
                            // new id, so later saves target the new entry.
                            stopwatch.setTitle(titleText);
                            int writeSuccess = MainScreen.getDatabaseHelper().insertStopwatch(stopwatch, MainScreen.getDatabase());

                            // insertStopwatch's return value is used as the new id. A value of 0
                            // or below means nothing was written, and no laps are inserted.
                            if (writeSuccess > 0) { // if successfully written
                                stopwatch.setStopwatchId(writeSuccess);
                                // Setting drawerSelection to the new id makes resetStopwatch see a match
                                // and not reload over this stopwatch.
                                MainScreen.drawerSelection = writeSuccess;
                                listener.onIndexSelected(MainScreen.drawerSelection); // make the drawerSelection valid

                                if (currentLap > 0) {
                                    if (lapTimeElapsedMs > 0) { // record any current laptime
                                        recordLap();
                                        lapTimeElapsedMs = 0;
                                    }
                                }

                                // Every lap is written, starting at index 0, because the new entry
                                // has none yet.
                                for (int i = 0; i < stopwatch.getLapTimes().size(); i++) {
                                    stopwatch.getLapTimes().get(i).setSortingIndex(i);
                                    stopwatch.getLapTimes().get(i).setId(writeSuccess);
                                    MainScreen.getDatabaseHelper().insertStopwatchLap(stopwatch.getLapTimes().get(i), MainScreen.getDatabase());
                                }

                                Toast.makeText(getContext(), stopwatch.getTitle() + " saved.", Toast.LENGTH_SHORT).show();
                                ((TextView) rootView.findViewById(R.id.stopwatchMainTitleID)).setText(stopwatch.getTitle());
                            } else {
                                Toast.makeText(getContext(), stopwatch.getTitle() + " failed to create new database entry; failed to save.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else { // if this stopwatch is not yet saved
                        stopwatch.setTitle(titleText);

                        int writeSuccess = MainScreen.getDatabaseHelper().insertStopwatch(stopwatch, MainScreen.getDatabase());

                        // As in the changed-title branch, the returned id becomes both the
                        // stopwatch's id and the drawer selection.
                        if (writeSuccess > 0) { // if successfully written
                            stopwatch.setStopwatchId(writeSuccess);
                            MainScreen.drawerSelection = writeSuccess;
                            listener.onIndexSelected(MainScreen.drawerSelection); // make the drawerSelection valid

                            if (currentLap > 0) {
                                if (lapTimeElapsedMs > 0) { // record any current laptime
                                    recordLap();
                                    lapTimeElapsedMs = 0;
                                }
                            }

                            for (int i = 0; i < stopwatch.getLapTimes().size(); i++) {
                                stopwatch.getLapTimes().get(i).setSortingIndex(i);
                                stopwatch.getLapTimes().get(i).setId(writeSuccess);
                                MainScreen.getDatabaseHelper().insertStopwatchLap(stopwatch.getLapTimes().get(i), MainScreen.getDatabase());
                            }

                            Toast.makeText(getContext(), stopwatch.getTitle() + " saved.", Toast.LENGTH_SHORT).show();
                            ((TextView) rootView.findViewById(R.id.stopwatchMainTitleID)).setText(stopwatch.getTitle());
                        } else {
                            Toast.makeText(getContext(), stopwatch.getTitle() + " failed to create new database entry; failed to save.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    // An exception aborts the remaining writes. Laps inserted before it stay
                    // stored, and the rest are not written.
                    Log.e("FailedToSaveSWatch", "Exception is: " + ex.toString());
                    Toast.makeText(getContext(), stopwatch.getTitle() + " exception thrown; failed to save.", Toast.LENGTH_SHORT).show();
                }

                // The drawer is refreshed whether or not the save succeeded.
                if (listener != null) {
                    listener.refreshDrawer(getString(R.string.stopwatch_fragment_title));
                }

                dialog.dismiss();
            }
        });

        builder.setCancelable(true);
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void startStopwatch(View v) {
        // The start button toggles isPaused first. The service is then started when counting
        // resumes or when none is running, and setPaused(false) applies the display and broadcast
        // for the new state without toggling again. Example, pressing while running: isPaused
        // becomes true and isRunning is true, so no service start happens; setPaused then shows
        // the paused state and pins the time through stopAndRecordTime.
        isPaused = !isPaused;
        if (!isPaused || !isRunning) {
            if (!isRunning) {
                // A fresh Stopwatch is made only when nothing is selected in the drawer and none
                // is in memory. Otherwise the existing or loaded stopwatch continues, and its laps
                // are kept.
                if (MainScreen.drawerSelection <= 0 && stopwatch == null) {
                    if (currentLap != 0) {
                        currentLap = 0;
                    }

                    stopwatch = new Stopwatch();
                }
            }

            startStopwatchService();
        }

        setPaused(false);
    }

    @Override
    public void clearLap(View v) {
        // The lap button's label picks the action. With the clear label, shown while paused or
        // stopped, the press stops the service, drops the stopwatch and the drawer selection, and
        // blanks the screen. With any other label it records a lap.
        if (lapButton.getText().equals(getString(R.string.stopwatchClearButtonText))) {
            stopStopwatchService(false);
            isRecordingLap = false;
            stopwatch = null;
            MainScreen.drawerSelection = -1;

            if (listener != null) {
                listener.onRefresh();
            }

            clearDisplay();
        } else {
            // While the flag is set, updateTimeDisplay stays off the lap timer text that recordLap
            // reads.
            isRecordingLap = true;
            recordLap();
            isRecordingLap = false;
        }
    }

    /**
     * Appends a lap at index currentLap and fills its per-lap pair (interval/duration) and its
     * cumulative pair (elapsed/lapTime), both in seconds and hundredths. For later laps, the
     * per-lap value comes from the lap timer's text when it parses; otherwise it is the total
     * minus the previous lap's cumulative time. The cumulative pair is then rebuilt as the
     * previous cumulative time plus this lap, so stored laps add up to what the table shows.
     */
    private void recordLap() {
        try {
            long lmillis = timeElapsedMs;
            int lseconds = (int) (lmillis / 1000);
            // lmilliseconds holds hundredths, not milliseconds: 75,237 ms gives 75 s and 23.
            int lmilliseconds = (int) (lmillis % 1000) / 10;

            // get(currentLap) below assumes this add landed at that index, which holds only when
            // the list had exactly currentLap laps.
            stopwatch.getLapTimes().add(new StopwatchLap(stopwatch.getStopwatchId())); // add the lap

            stopwatch.getLapTimes().get(currentLap).setSortingIndex(currentLap); // set its sort number

            if (lapTimerText != null && currentLap > 0) { // if this is not the first lap
                // The displayed lap time is split at its dot. The part before goes through
                // TimeUtils.parseTimeString, and the part after is read as hundredths.
                String[] timeline = lapTimerText.getText().toString().split(Pattern.quote("."));
                int lapInterval = TimeUtils.parseTimeString(timeline[0]);
                int lapDuration;

                // When parseTimeString returns -1, the lap is derived from the totals with a
                // borrow. A total of 75.20 s after a cumulative 70.80 s gives 5 s and -60
                // hundredths, adjusted to 4 s and 40.
                if (lapInterval == -1) {
                    stopwatch.getLapTimes().get(currentLap).setElapsed(lseconds);
                    stopwatch.getLapTimes().get(currentLap).setLapTime(lmilliseconds);

                    lapInterval = lseconds - stopwatch.getLapTimes().get(currentLap - 1).getElapsed();
                    lapDuration = lmilliseconds - stopwatch.getLapTimes().get(currentLap - 1).getLapTime();

                    if (lapDuration < 0) {
                        lapDuration += 100;
                        lapInterval--;
                    }
                } else {
                    lapDuration = Integer.parseInt(timeline[1]);
                }

                stopwatch.getLapTimes().get(currentLap).setInterval(lapInterval);
                stopwatch.getLapTimes().get(currentLap).setDuration(lapDuration);

                if (lapInterval != -1) {
                    // When the lap is known, the cumulative pair is rebuilt with a carry: 70.80
                    // plus 4.40 gives 74 s and 120 hundredths, stored as 75 s and 20.
                    lseconds = lapInterval + stopwatch.getLapTimes().get(currentLap - 1).getElapsed();
                    lmilliseconds = lapDuration + stopwatch.getLapTimes().get(currentLap - 1).getLapTime();

                    if (lmilliseconds >= 100) {
                        lmilliseconds -= 100;
                        lseconds += 1;
                    }

                    stopwatch.getLapTimes().get(currentLap).setElapsed(lseconds);
                    stopwatch.getLapTimes().get(currentLap).setLapTime(lmilliseconds);
                }
            } else {
                // The first lap, or one recorded before any lap row exists, uses the current total
                // for both the lap length and the cumulative time.
                stopwatch.getLapTimes().get(currentLap).setInterval(lseconds);
                stopwatch.getLapTimes().get(currentLap).setDuration(lmilliseconds);
                stopwatch.getLapTimes().get(currentLap).setElapsed(lseconds);
                stopwatch.getLapTimes().get(currentLap).setLapTime(lmilliseconds);
            }

            // The first lap needs a row to receive its cumulative text, so the header, the scroll
            // area and a row are shown first. Later laps reuse the in-progress row that addLapRow
            // created earlier.
            if (currentLap == 0) {
                scrollView.setVisibility(View.VISIBLE);
                headerTable.setVisibility(View.VISIBLE);
                addLapRow(false);
            }

            // Writing the cumulative time into the current row's last column turns that row into a
            // finished lap row. The increment and addLapRow then start a fresh row for the next
            // lap.
            lapDiffText.setText(TimeUtils.formatTotalTime(lseconds, lmilliseconds));

            currentLap += 1;
            addLapRow(false);
        } catch (Exception ex) {
            Log.e("ClearLapSWatchErr", "Exception is: " + ex.toString());
        }
    }

    /**
     * A pause_resume_swatch_action broadcast flips the paused state through setPaused(true), the
     * same display and broadcast path that the start button uses.
     */
    private BroadcastReceiver pauseResumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("pause_resume_swatch_action")) {
                setPaused(true);
            }
        }
    };

    @Override
    public void resetStopwatch() {
        // Reloads only when the in-memory stopwatch differs from the drawer selection, so
        // reselecting the loaded one keeps its unsaved laps. The service is stopped without
        // recording time. currentLap becomes the loaded lap count, so the next lap appends after
        // those laps. A hidden current-lap row is added, ready for startStopwatchService to
        // reveal.
        if (stopwatch == null || stopwatch.getStopwatchId() != MainScreen.drawerSelection) {
            stopwatch = MainScreen.getDatabaseHelper().getStopwatch(MainScreen.drawerSelection, MainScreen.getDatabase(), stopwatch);
            stopStopwatchService(false);
            if (stopwatch != null) {
                currentLap = stopwatch.getLapTimes().size();
            }

            loadLaps();

            if (stopwatch != null && currentLap > 0) {
                addLapRow(true); // add the current lap row hidden
            }

            // The lap timer restarts at zero; the receiver recomputes it from the loaded totals on
            // its first accepted tick.
            lapTimeElapsedMs = 0;
        }
    }

    /**
     * Passing true toggles isPaused. The pause/resume broadcast relies on this. startStopwatch toggles by
     * itself and passes false, so only the display and broadcast are applied.
     */
    public void setPaused(boolean pause) {
        if (pause) {
            isPaused = !isPaused ? true : false;
        }

        // When paused, the labels revert to start and clear, save is offered, the displayed time
        // is pinned by stopAndRecordTime, and the screen may sleep. When running, the labels show
        // stop and lap, save is hidden, and the screen is kept on if the setting asks for it.
        if (isPaused) {
            try {
                startButton.setText(getString(R.string.countdownTimerStartButtonText));
                lapButton.setText(getString(R.string.stopwatchClearButtonText));
                saveButtonLayout.setVisibility(View.VISIBLE);
                setButtonBackground(startButton, R.drawable.start_button_ripple_for_swatch);
                stopAndRecordTime();
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ex) {
                Log.e("StopwatchPauseResErr", "Exception is: " + ex.toString());
            }
        } else {
            try {
                startButton.setText(getString(R.string.stopwatchStopButtonText));
                lapButton.setText(getString(R.string.stopwatchLapButtonText));
                saveButtonLayout.setVisibility(View.GONE);
                setButtonBackground(startButton, R.drawable.stop_button_ripple);
                if (MainScreen.AppSettings.keepScreenOn) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Exception ex) {
                Log.e("StopwatchPauseErr1", "Exception is: " + ex.toString());
            }
        }

        // Every call sends this broadcast, carrying the same two extras that startStopwatchService
        // passes: the pause flag and the total in milliseconds.
        getActivity().sendBroadcast(new Intent("message_from_swatch_activity")
                .putExtra(getString(R.string.StopwatchIntentPauseStatusID), isPaused)
                .putExtra(getString(R.string.StopwatchTimerOffsetID), timeElapsedMs));
    }

    /**
     * Pins the displayed lap time and total when pausing. With recorded laps, the lap is taken
     * from the lap timer's text when it parses, or else computed from the totals. The total is
     * then rebuilt as the previous lap's cumulative time plus that lap, and lapTimeElapsedMs is
     * recalibrated from the result. With no recorded laps, the lap text is changed only when
     * currentLap is above 0.
     */
    private void stopAndRecordTime() {
        int laps = 0;

        if (stopwatch.getLapTimes().size() > 0 && currentLap > 0) {
            int lapDuration;

            try {
                String[] timeline = lapTimerText.getText().toString().split(Pattern.quote("."));
                int lapInterval = TimeUtils.parseTimeString(timeline[0]);

                if (lapInterval == -1) {
                    // getTotalSeconds and getTotalHundredths are read as total seconds and hundredths,
                    // the same pair loadLaps turns into timeElapsedMs.
                    lapInterval = stopwatch.getTotalSeconds() - stopwatch.getLapTimes().get(currentLap - 1).getElapsed();
                    lapDuration = stopwatch.getTotalHundredths() - stopwatch.getLapTimes().get(currentLap - 1).getLapTime();

                    if (lapDuration < 0) {
                        // A negative hundredths part borrows a second when there is one. With 0
                        // seconds it is negated instead, so 0 s and -60 becomes 0 s and 60.
                        if (lapInterval > 0) {
                            lapInterval--;
                            lapDuration += 100;
                        } else {
                            lapDuration = -lapDuration;
                        }
                    }

                    if (lapInterval < 0) {
                        lapInterval = 0;
                    }
                } else {
                    lapDuration = Integer.parseInt(timeline[1]);
                }

                if (lapInterval != -1) {
                    // This is the same carry as recordLap: a prior cumulative 70.80 plus a lap of
                    // 4.40 gives 74 s and 120, stored as 75 s and 20. That value becomes the
                    // stopwatch total and the main clock.
                    int totalSeconds = lapInterval + stopwatch.getLapTimes().get(currentLap - 1).getElapsed();
                    int totalHundredths = lapDuration + stopwatch.getLapTimes().get(currentLap - 1).getLapTime();

                    if (totalHundredths >= 100) {
                        totalHundredths -= 100;
                        totalSeconds++;
                    }

                    stopwatch.setTotalSeconds(totalSeconds);
                    stopwatch.setTotalHundredths(totalHundredths);
                    mainTimeText.setText(TimeUtils.formatTotalTime(totalSeconds, totalHundredths));
                }

                lapTimerText.setText(TimeUtils.formatTotalTime(lapInterval, lapDuration));
                laps = lapInterval;
            } catch (Exception ex) {
                Log.e("onStopErr", "Exception is: " + ex.toString());
                // If the text cannot be split or parsed, the lap is computed from the totals. A
                // negative hundredths part with no second to borrow is set to 0.
                int lapSeconds = stopwatch.getTotalSeconds() - stopwatch.getLapTimes().get(currentLap - 1).getElapsed();
                lapDuration = stopwatch.getTotalHundredths() - stopwatch.getLapTimes().get(currentLap - 1).getLapTime();

                if (lapDuration < 0) {
                    if (lapSeconds > 0) {
                        laps = lapSeconds - 1;
                        lapDuration += 100;
                    } else {
                        lapDuration = 0;
                    }
                } else {
                    laps = lapSeconds;
                }

                lapTimerText.setText(TimeUtils.formatTotalTime(laps, lapDuration));
            }

            // Example: 4 s and 40 hundredths gives 40 * 10 + 4 * 1000 = 4,400 ms.
            lapTimeElapsedMs = lapDuration * 10 + laps * 1000L; // recalibrate the lapTime to match
        } else {
            if (currentLap > 0) {
                lapTimerText.setText(TimeUtils.formatTotalTime(stopwatch.getTotalSeconds(), stopwatch.getTotalHundredths()));
                lapTimeElapsedMs = timeElapsedMs;
            }
        }
    }

    /**
     * Starts StopwatchService with the pause flag and the current total as its offset, so counting
     * continues from the time already shown. With no host attached, nothing starts and isRunning
     * is left as it was. The in-progress lap row is then revealed, and the scroll to the bottom is
     * posted to the view's queue so it runs after the row is shown.
     */
    private void startStopwatchService() {
        if (host != null) {
            isRunning = true;
            Intent intent = new Intent(host, StopwatchService.class) // launch StopwatchService to run timer in the background
                    .putExtra(getString(R.string.StopwatchIntentPauseStatusID), isPaused)
                    .putExtra(getString(R.string.StopwatchTimerOffsetID), timeElapsedMs);

            host.startService(intent);
        }

        if (currentLapRow != null) {
            currentLapRow.setVisibility(View.VISIBLE);

            try {
                final ScrollView scroll = (ScrollView) rootView.findViewById(R.id.stopwatchScrollViewID);

                scroll.post(new Runnable() {
                    public void run() {
                        scroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            } catch (Exception ex) {
                Log.e("StartActivityErr1", "Exception is: " + ex.toString());
            }
        }
    }

    /**
     * Marks the stopwatch stopped and paused before stopping the service, then refreshes the
     * buttons. Passing true also pins the displayed time through stopAndRecordTime. The call needs
     * getActivity() to be non-null.
     */
    public void stopStopwatchService(boolean keepTimeElapsed) {
        isRunning = false;
        isPaused = true;
        Intent intent = new Intent(getActivity(), StopwatchService.class);
        getActivity().stopService(intent);
        updateButtons();

        if (keepTimeElapsed) {
            stopAndRecordTime();
        }
    }

    /**
     * Rebuilds the whole lap table from the Stopwatch's list, one row per recorded lap plus at
     * most one ad row. It also resyncs timeElapsedMs from the stored totals: 75 s and 20
     * hundredths gives 75,200 ms. It does not add the in-progress row; callers do that with
     * addLapRow. Any exception clears the display.
     */
    public void loadLaps() {
        final Context context = rootView.getContext();

        try {
            Float relativeTextSize = Float.parseFloat(getString(R.string.stopwatch_laps_text_size));

            if (stopwatch == null) { // if there's nothing to load
                clearDisplay();
            } else {
                timeElapsedMs = (long) stopwatch.getTotalSeconds() * 1000;
                timeElapsedMs += (long) stopwatch.getTotalHundredths() * 10;

                // The header and the list are shown only once a lap has been recorded.
                if (currentLap == 0) {
                    headerTable.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                } else {
                    headerTable.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                }

                ((TextView) rootView.findViewById(R.id.stopwatchMainTitleID)).setText(stopwatch.getTitle());
                mainTimeText.setText(TimeUtils.formatTotalTime(stopwatch.getTotalSeconds(), stopwatch.getTotalHundredths()));

                lapTable.removeAllViews();
                int totalLaps = stopwatch.getLapTimes().size();
                int random = 0;

                // nextInt(totalLaps - 1) picks an index from 0 to totalLaps - 2; with one lap the
                // index stays 0. With 5 laps the ad can sit above lap 1 through lap 4 (one-based),
                // but never directly above the last lap.
                if (totalLaps > 1) { // random position for the ad row
                    random = new Random().nextInt(totalLaps - 1);
                }

                boolean adPlaced = false;
                int i = 0;

                // Users with the in-app unlock get no ad; marking it as already placed skips the
                // ad branch.
                if (MainScreen.AppSettings.inAppUnlocked) {
                    adPlaced = true;
                }

                // i advances only when a lap row is built. The ad row is added at the chosen i
                // without advancing, so the next pass builds lap i right after it. When an ad is
                // placed, the table ends with totalLaps + 1 rows.
                while (i < totalLaps) {
                    StopwatchLap lap = stopwatch.getLapTimes().get(i);

                    TableRow row = new TableRow(context);
                    row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
                    row.setGravity(Gravity.CENTER_HORIZONTAL);

                    // Striping uses the lap index, so an ad row shares the background of the lap
                    // below it until reloadLapBackgrounds restripes the rows by position.
                    if (i % 2 == 0) {
                        setRowBackground(row, R.drawable.scrollable_ripple);
                    } else {
                        setRowBackground(row, R.drawable.odd_scrollable_ripple);
                    }

                    if (i == random && !adPlaced && Build.VERSION.SDK_INT != 10) { // 10 being GINGERBREAD_MR1
                        // If building the ad fails, its row is hidden but the ad still counts as
                        // placed, so only one attempt is made per rebuild.
                        try {
                            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            final AdView adView = new AdView(context);
                            int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

                            // Only extra-large screens get SMART_BANNER; every other size gets the
                            // fixed BANNER.
                            if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) // extra-large screens
                            {
                                adView.setAdSize(AdSize.SMART_BANNER);
                            } else {
                                adView.setAdSize(AdSize.BANNER);
                            }

                            adView.setAdUnitId(getString(R.string.adMobStopwatchTimerScreenBannerID));
                            // The ad stays hidden until it loads, so a failed request leaves no
                            // visible gap.
                            adView.setVisibility(View.GONE);

                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() { // show the ad
                                    super.onAdLoaded();

                                    // Restriping runs only when the ad first becomes visible; a
                                    // later load into a view that is already showing does not
                                    // repeat it.
                                    if (adView.getVisibility() != View.VISIBLE) { // if it wasn't shown yet
                                        reloadLapBackgrounds(rootView);
                                    }

                                    adView.setVisibility(View.VISIBLE);
                                    adLoaded = true;
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    adView.setVisibility(View.GONE);
                                }
                            });

                            final AdRequest adRequest = new AdRequest.Builder().build();
                            // The same request is sent once more 500 ms after the immediate loadAd
                            // below.
                            adView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (adView != null) {
                                        adView.loadAd(adRequest);
                                    }
                                }
                            }, 500);

                            adView.loadAd(adRequest);
                            row.addView(adView);

                            adPlaced = true;
                        } catch (Exception e) {
                            Log.e("FailedToLoadAdSwatch", "Exception is: " + e.toString());

                            row.setVisibility(View.GONE);
                            adPlaced = true;
                        }
                    } else {
                        // Each lap row has six weighted cells taken from
                        // FloatTables.lapRowWeights: spacer, lap number, lap length, spacer,
                        // cumulative time, spacer. addLapRow builds the current-lap row with the
                        // same layout, so the columns line up.
                        row.setPadding(0, MainScreen.dpToPx(8, context), 0, MainScreen.dpToPx(8, context));

                        TextView spaceText = new TextView(context);
                        spaceText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[0]));
                        spaceText.setText("");
                        row.addView(spaceText);

                        TextView lapNumberText = new TextView(context);
                        lapNumberText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[1]));
                        lapNumberText.setGravity(Gravity.CENTER_HORIZONTAL);
                        lapNumberText.setPadding(0, 0, MainScreen.dpToPx(2, context), 0);
                        lapNumberText.setMaxLines(1);
                        lapNumberText.setEllipsize(TextUtils.TruncateAt.END);
                        lapNumberText.setHorizontallyScrolling(true);
                        lapNumberText.setText(String.valueOf(i + 1));
                        lapNumberText.setTextSize(relativeTextSize);
                        row.addView(lapNumberText);

                        TextView lapIntervalText = new TextView(context);
                        lapIntervalText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[2]));
                        lapIntervalText.setPadding(MainScreen.dpToPx(5, context), 0, MainScreen.dpToPx(3, context), 0);
                        lapIntervalText.setMaxLines(1);
                        lapIntervalText.setEllipsize(TextUtils.TruncateAt.END);
                        lapIntervalText.setHorizontallyScrolling(true);
                        lapIntervalText.setGravity(Gravity.CENTER_HORIZONTAL);
                        lapIntervalText.setText(TimeUtils.formatTotalTime(lap.getInterval(), lap.getDuration()));
                        lapIntervalText.setTextSize(relativeTextSize);
                        row.addView(lapIntervalText);

                        TextView spaceText2 = new TextView(context);
                        spaceText2.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[3]));
                        spaceText2.setText("");
                        row.addView(spaceText2);

                        TextView lapDiffLapText = new TextView(context);
                        lapDiffLapText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[4]));
                        lapDiffLapText.setPadding(MainScreen.dpToPx(5, context), 0, MainScreen.dpToPx(5, context), 0);
                        lapDiffLapText.setMaxLines(1);
                        lapDiffLapText.setEllipsize(TextUtils.TruncateAt.END);
                        lapDiffLapText.setHorizontallyScrolling(true);
                        lapDiffLapText.setGravity(Gravity.CENTER_HORIZONTAL);
                        lapDiffLapText.setText(TimeUtils.formatTotalTime(lap.getElapsed(), lap.getLapTime()));
                        lapDiffLapText.setTextSize(relativeTextSize);
                        row.addView(lapDiffLapText);

                        TextView spaceText3 = new TextView(context);
                        spaceText3.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[5]));
                        spaceText3.setText("");
                        row.addView(spaceText3);

                        i++;
                    }

                    lapTable.addView(row);
                }

                // i counts only lap rows, so the table is made visible only when at least one lap
                // was built.
                if (i > 0) {
                    lapTable.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e("LoadFullIntervalFail", "Exception is: " + e.toString());
            clearDisplay();
        }
    }

    /**
     * Returns the screen to zero: the table is emptied, currentLap and timeElapsedMs are reset,
     * the title is blanked, and the header, list and save button are hidden. The Stopwatch and the
     * service are left untouched; clearLap handles those itself.
     */
    private void clearDisplay() {
        try {
            if (lapTable != null) {
                lapTable.removeAllViews();
            }
        } catch (Exception e) {
            Log.e("ClearSWatchErr", "Exception is: " + e.toString());
        }

        currentLap = 0;
        String starter = getString(R.string.stopwatchZeroTimeStringID);
        SpannableString spanRuler = new SpannableString(starter);
        // The last three characters of the zero-time string are drawn at 70% size.
        spanRuler.setSpan(new RelativeSizeSpan(0.7f), starter.length() - 3, starter.length(), 0); // set size
        mainTimeText.setText(spanRuler);
        timeElapsedMs = 0;
        ((TextView) rootView.findViewById(R.id.stopwatchMainTitleID)).setText("");
        saveButtonLayout.setVisibility(View.GONE);
        headerTable.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
    }

    /**
     * Accepts an edit only if every inserted character is a letter, digit, underscore, hyphen or
     * whitespace. One bad character discards the whole insertion, so pasting "Run #2" inserts
     * nothing. Deletions always pass, because their source range is empty and the loop does not
     * run.
     */
    private InputFilter titleFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean keepOriginal = true;

            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.toString(source.charAt(i)).equals("_") && !Character.toString(source.charAt(i)).equals("-") && !Character.isWhitespace(source.charAt(i))) {
                    keepOriginal = false; // the character is not allowed
                    break;
                }
            }

            if (keepOriginal) {
                return null; // return null to keep the original String
            } else {
                return ""; // return an empty String to get rid of the input
            }
        }
    };

    /**
     * Builds and appends the row for the lap in progress, numbered currentLap + 1, and points
     * lapTimerText and lapDiffText at its cells for the receiver and recordLap to update. Its
     * starting lap time is the total minus the previous lap's cumulative time, or the whole total
     * when there is no previous lap. Passing true hides the row.
     */
    private void addLapRow(boolean empty) {
        final Context context = rootView.getContext();

        try {
            Float relativeTextSize = Float.parseFloat(getString(R.string.stopwatch_laps_text_size));
            currentLapRow = new TableRow(context);
            currentLapRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
            currentLapRow.setGravity(Gravity.CENTER_HORIZONTAL);

            // An ad row above shifts this row down one position. With 3 laps and a loaded ad, the
            // row sits at child index 4, and lapCount 4 gives the same even stripe that
            // reloadLapBackgrounds would assign.
            int lapCount = currentLap;

            // a loaded ad row shifts the alternating row backgrounds by one
            if (adLoaded && !MainScreen.AppSettings.inAppUnlocked && Build.VERSION.SDK_INT != 10) {
                lapCount++;
            }

            if (lapCount % 2 == 0) {
                setRowBackground(currentLapRow, R.drawable.scrollable_ripple);
            } else {
                setRowBackground(currentLapRow, R.drawable.odd_scrollable_ripple);
            }

            currentLapRow.setPadding(0, MainScreen.dpToPx(8, context), 0, MainScreen.dpToPx(8, context));

            TextView spaceText = new TextView(context);
            spaceText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[0]));
            spaceText.setText("");
            currentLapRow.addView(spaceText);

            TextView lapNumberText = new TextView(context);
            lapNumberText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[1]));
            lapNumberText.setGravity(Gravity.CENTER_HORIZONTAL);
            lapNumberText.setPadding(0, 0, MainScreen.dpToPx(2, context), 0);
            lapNumberText.setMaxLines(1);
            lapNumberText.setEllipsize(TextUtils.TruncateAt.END);
            lapNumberText.setHorizontallyScrolling(true);
            lapNumberText.setText(String.valueOf(currentLap + 1));
            lapNumberText.setTextSize(relativeTextSize);
            currentLapRow.addView(lapNumberText);

            lapTimerText = new TextView(context);
            lapTimerText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[2]));
            lapTimerText.setPadding(MainScreen.dpToPx(5, context), 0, MainScreen.dpToPx(3, context), 0);
            lapTimerText.setMaxLines(1);
            lapTimerText.setEllipsize(TextUtils.TruncateAt.END);
            lapTimerText.setHorizontallyScrolling(true);
            lapTimerText.setGravity(Gravity.CENTER_HORIZONTAL);

            // This borrows like stopAndRecordTime: a total of 75.20 after a cumulative 70.80 shows
            // 4.40. A negative hundredths part with no whole second is negated, and negative
            // seconds clamp to 0.
            if (stopwatch.getLapTimes().size() > 0 && currentLap > 0) {
                int lapInterval = stopwatch.getTotalSeconds() - stopwatch.getLapTimes().get(currentLap - 1).getElapsed();
                int lapDuration = stopwatch.getTotalHundredths() - stopwatch.getLapTimes().get(currentLap - 1).getLapTime();

                if (lapDuration < 0) {
                    if (lapInterval > 0) {
                        lapInterval--;
                        lapDuration += 100;
                    } else {
                        lapDuration = -lapDuration;
                    }
                }

                lapInterval = lapInterval < 0 ? 0 : lapInterval;
                lapTimerText.setText(TimeUtils.formatTotalTime(lapInterval, lapDuration));
            } else {
                lapTimerText.setText(TimeUtils.formatTotalTime(stopwatch.getTotalSeconds(), stopwatch.getTotalHundredths()));
            }

            lapTimerText.setTextSize(relativeTextSize);
            currentLapRow.addView(lapTimerText);

            TextView spaceText2 = new TextView(context);
            spaceText2.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[3]));
            spaceText2.setText("");
            currentLapRow.addView(spaceText2);

            lapDiffText = new TextView(context);
            lapDiffText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[4]));
            lapDiffText.setPadding(MainScreen.dpToPx(5, context), 0, MainScreen.dpToPx(5, context), 0);
            lapDiffText.setMaxLines(1);
            lapDiffText.setEllipsize(TextUtils.TruncateAt.END);
            lapDiffText.setHorizontallyScrolling(true);
            lapDiffText.setGravity(Gravity.CENTER_HORIZONTAL);
            lapDiffText.setText("");
            lapDiffText.setTextSize(relativeTextSize);
            currentLapRow.addView(lapDiffText);

            TextView spaceText3 = new TextView(context);
            spaceText3.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FloatTables.lapRowWeights[5]));
            spaceText3.setText("");
            currentLapRow.addView(spaceText3);

            lapTable.addView(currentLapRow);
        } catch (Exception ex) {
            Log.e("AddLapTimeRowErr", "Exception is: " + ex.toString());
        }

        try {
            // An explicit request to hide wins. Next, a reading equal to the literal 0:00.00 while
            // the service is stopped is hidden, so a fresh row stays out of sight until
            // startStopwatchService reveals it. Otherwise the row is shown.
            if (empty) {
                currentLapRow.setVisibility(View.GONE);
            } else if (lapTimerText.getText().toString().equals("0:00.00") && !isRunning) {
                currentLapRow.setVisibility(View.GONE);
            } else {
                currentLapRow.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e("AddLapTimeRowErr2", "Exception is: " + ex.toString());
        }

        try {
            // The scroll to the bottom is posted so it runs after the new row has been added.
            final ScrollView scroll = (ScrollView) rootView.findViewById(R.id.stopwatchScrollViewID);

            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        } catch (Exception ex) {
            Log.e("AddLapTimeRowErr3", "Exception is: " + ex.toString());
        }
    }

    /**
     * Restripes every row by its position in the table rather than by its lap number, which keeps
     * the alternation correct once the ad row takes a slot. Each child is cast to TableRow; a
     * failing cast ends the pass and is logged.
     */
    private void reloadLapBackgrounds(View view) {
        TableLayout table = (TableLayout) view.findViewById(R.id.stopwatchTableID);
        int numberRows = 0;

        try {
            numberRows = table.getChildCount();

            for (int i = 0; i < numberRows; i++) {
                if (i % 2 == 0) {
                    setRowBackground((TableRow) table.getChildAt(i), R.drawable.scrollable_ripple);
                } else {
                    setRowBackground((TableRow) table.getChildAt(i), R.drawable.odd_scrollable_ripple);
                }
            }
        } catch (Exception ex) {
            Log.e("LoadBackgroundForAdErr2", "Exception is: " + ex.toString());
        }

        try {
            final ScrollView scroll = (ScrollView) view.findViewById(R.id.stopwatchScrollViewID);

            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        } catch (Exception ex) {
            Log.e("LoadBGForAddErr3", "Exception is: " + ex.toString());
        }
    }

    private void setRowBackground(TableRow row, int resource) {
        // setBackground is used from Lollipop up, and the older setBackgroundDrawable below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            row.setBackgroundDrawable(getResources().getDrawable(resource));
        } else {
            row.setBackground(getResources().getDrawable(resource));
        }
    }

    private void setButtonBackground(Button button, int resource) {
        // Uses the same version split as setRowBackground, applied to buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundDrawable(getResources().getDrawable(resource));
        } else {
            button.setBackground(getResources().getDrawable(resource));
        }
    }

    public void updateTimeDisplay() { // just displays the time (no functional updates... doesn't change values)
        // The main clock reads the Stopwatch's totals, and the lap timer reads lapTimeElapsedMs:
        // 4,800 ms shows as 4 s and 80 hundredths. The lap timer is skipped before the first lap
        // and while recordLap is running.
        mainTimeText.setText(TimeUtils.formatTotalTime(stopwatch.getTotalSeconds(), stopwatch.getTotalHundredths()));

        if (lapTimerText != null && currentLap > 0 && !isRecordingLap) {
            int lapSeconds = (int) (lapTimeElapsedMs / 1000);
            int lapHundredths = (int) ((lapTimeElapsedMs % 1000) / 10);
            lapTimerText.setText(TimeUtils.formatTotalTime(lapSeconds, lapHundredths));
        }
    }

    /**
     * A tick from StopwatchService is dropped unless the fragment is attached and counting. An
     * accepted tick sets timeElapsedMs, splits it into the stopwatch's seconds and hundredths,
     * derives the lap time as the total minus the last recorded lap's cumulative time, and then
     * refreshes the display. A kill notice instead resets the stopped state.
     */
    public class StopwatchReceiver extends BroadcastReceiver { // receiver for listening to broadcasts from the StopwatchService
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (isInitialized && isAdded()) {
                    if (intent != null) {
                        if (intent.getAction().equals("stopwatch_timer_svc")) {
                            if (intent.hasExtra(getString(R.string.StopwatchTimerMillisElapsedID))) {
                                // Ticks that arrive while paused are ignored, so the time pinned
                                // by stopAndRecordTime stays as shown.
                                if (!isPaused) { // only receive broadcasts when it's running
                                    timeElapsedMs = intent.getLongExtra(getString(R.string.StopwatchTimerMillisElapsedID), 0);
                                    if (stopwatch != null) {
                                        stopwatch.setTotalSeconds((int) (timeElapsedMs / 1000));
                                        stopwatch.setTotalHundredths((int) ((timeElapsedMs % 1000) / 10));

                                        // Example: a total of 80,000 ms after a last lap at 75 s
                                        // and 20 hundredths (75,200 ms) gives a lap time of 4,800
                                        // ms.
                                        if (currentLap > 0) { // apply the time difference to the last recorded laptime
                                            StopwatchLap lastLap = stopwatch.getLapTimes().get(currentLap - 1);
                                            long totalLapTimeMS = (lastLap.getElapsed() * 1000L) + (lastLap.getLapTime() *
                                                    10L); // total in milliseconds

                                            lapTimeElapsedMs = timeElapsedMs -
                                                    totalLapTimeMS;
                                        }

                                        updateTimeDisplay();
                                    } else {
                                        // With no stopwatch in memory, a blank one is created and
                                        // this tick goes undisplayed; the next accepted tick fills
                                        // in its totals.
                                        Log.e("SWatchReceiverErr1", "CurrentStopwatch object is null!!");
                                        stopwatch = new Stopwatch();
                                        currentLap = 0;
                                    }
                                }
                            } else if (intent.hasExtra(getString(R.string.StopwatchTimerKilledID))) {
                                // The kill notice sets isRunning false and isPaused true,
                                // refreshes the buttons, and stops the service without recording
                                // time.
                                stopStopwatchService(false);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("SWatchReceiverErr", "Exception thrown in updating stopwatch! It is: " + ex.toString());
            }
        }
    }
}
