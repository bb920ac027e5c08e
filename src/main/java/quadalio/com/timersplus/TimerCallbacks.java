/*
 * Callbacks a host implements for timer selection, drawer refresh, titles and reset.
 */
package quadalio.com.timersplus;

public interface TimerCallbacks {
    void onIndexSelected(int index);
    void refreshDrawer(String title);
    void onRefresh();
    void setScreenTitle(String title);
    void onReset();
}
