/*
 * Starts MainScreen under Robolectric through create, start, resume and visible, and drains the
 * main looper. It then prints the toolbar title, each tab with the selected one marked, the loaded
 * timer's title, every row of the interval table and every drawer entry. Finally it draws the
 * decor view into a bitmap and saves it as a PNG. The text helper flattens any view subtree into
 * one line, so table and drawer rows print compactly; nothing is asserted, and the output is for
 * reading.
 */
package quadalio.com.timersplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quadalio.timersplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, hosted by Robolectric (mvn test -Plaunch; kept out of the normal test run):
 * builds MainScreen, prints what it shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMainScreen {

    @Test
    public void launch() throws Exception {
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).create().start().resume().visible().get();
        // Idling the main looper runs the queued messages, so the views hold their loaded content
        // before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = screen.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        System.out.println("Loaded timer: " + text(screen.findViewById(R.id.CountdownTimerIntervalTitleID)));
        TableLayout table = screen.findViewById(R.id.SingleIntervalTableID);
        // The table lookup may return null, and the loop guard then prints no rows instead of
        // failing.
        for (int i = 0; table != null && i < table.getChildCount(); i++) {
            System.out.println("  | " + text(table.getChildAt(i)));
        }
        ListView drawer = screen.findViewById(R.id.nav_view_ListViewID);
        ListAdapter entries = drawer.getAdapter();
        // Each entry is built fresh from the adapter with no recycled view, as the list itself
        // would; a null adapter prints nothing.
        for (int i = 0; entries != null && i < entries.getCount(); i++) {
            System.out.println("Drawer: " + text(entries.getView(i, null, drawer)));
        }

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode lets draw put
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The texts of every visible TextView under a view, joined. */
    private static String text(View view) {
        // Null, hidden and gone views all give an empty string, so their text never reaches the
        // output.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty()) {
                    // Non-empty parts are joined with two spaces and no leading separator:
                    // children "A", hidden and "B" give "A  B".
                    joined.append(joined.length() > 0 ? "  " : "").append(part);
                }
            }
        }
        return joined.toString();
    }
}
