package quadalio.com.timersplus;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Spinner that also notifies its listener when the already selected position is selected again.
 */
public class CustomSpinner extends AppCompatSpinner {

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int mode) {
        super(context, attrs, mode);
    }

    @Override
    public void setSelection(int pos, boolean animate) {
        // Compared before the super call, which changes the selected position.
        boolean sameSelected = pos == getSelectedItemPosition();
        super.setSelection(pos);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (getOnItemSelectedListener() != null)
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), pos, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int pos) {
        // Compared before the super call, which changes the selected position.
        boolean sameSelected = pos == getSelectedItemPosition();
        super.setSelection(pos);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (getOnItemSelectedListener() != null)
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), pos, getSelectedItemId());
        }
    }
}
