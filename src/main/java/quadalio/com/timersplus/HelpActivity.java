/*
 * Shows the help screen: the activity only inflates the help_screen layout and adds no behavior of
 * its own.
 */
package quadalio.com.timersplus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quadalio.timersplus.R;

public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.help_screen);
    }
}
