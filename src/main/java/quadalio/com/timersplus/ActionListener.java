package quadalio.com.timersplus;

import android.view.View;

/**
 * View callbacks for tap, hold and press. onReset takes no view.
 */
public interface ActionListener {
    void onTap(View v);
    void onHold(View v);
    void onReset();
    void onPress(View v);
}
