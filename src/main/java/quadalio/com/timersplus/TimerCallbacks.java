package quadalio.com.timersplus;

/**
 * Events a timer screen reports to the class that hosts it.
 */
public interface TimerCallbacks {
    void onIndexSelected(int index);
    void onTextChanged(String title);
    void onRefresh();
    void onMessage(String title);
    void onReset();
}
