/*
 * Relays any broadcast it receives to a ReceiverListener's onAlarm, ignoring the intent's
 * contents.
 */
package quadalio.com.timersplus.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
    private final ReceiverListener listener;

    public ActionReceiver(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override public void onReceive(Context context, Intent intent) {
        // With a null listener, broadcasts are silently dropped.
        if (listener != null) {
            listener.onAlarm();
        }
    }

    public interface ReceiverListener {
        void onAlarm();
    }
}
