package quadalio.com.timersplus;

import android.view.View;

/**
 * The stopwatch tab's button actions, called from MainScreen's click handlers, and its reset.
 * resetStopwatch takes no view.
 */
public interface ActionListener {
    void startStopwatch(View v);
    void clearLap(View v);
    void resetStopwatch();
    void saveStopwatch(View v);
}
