/*
 * Backs a spinner for jumping to one of a timer's intervals. The closed spinner shows a fixed
 * prompt instead of the selected item, while each drop-down row shows an interval's name and its
 * packed time. Both methods catch any exception, log it and return whatever row they hold at that
 * point.
 */
package quadalio.com.timersplus;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.timersplus.R;

import java.util.List;

class JumpToIntervalAdapter extends ArrayAdapter<SingleInterval> {

    private final Context context;
    private int layoutId;
    /**
     * A single LayoutParams instance is shared by every drop-down row; getDropDownView resets its
     * margins on each call.
     */
    private LinearLayout.LayoutParams middleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    private final List<SingleInterval> items;

    JumpToIntervalAdapter(Context context, int layoutToSet, int textViewId, List<SingleInterval> values) {
        super(context, layoutToSet, textViewId, values);
        this.context = context;
        this.layoutId = layoutToSet;
        items = values;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        try {
            // Shows the spinner's parent once there is at least one interval; an empty list leaves
            // its visibility unchanged.
            if (items.size() > 0)
                parent.setVisibility(View.VISIBLE);

            if (rowView == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                rowView = inflater.inflate(layoutId, parent, false);

                // Defaults to 18 for normal screens; the switch picks 16 for small, 20 for large
                // and 22 for xlarge. Size, prompt text and divider colour are set only when a row
                // is inflated, so a recycled row keeps them.
                float textSize = 18;

                switch (this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                {
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        textSize = 20;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        textSize = 16;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        textSize = 22;
                        break;
                }

                ((TextView)rowView.findViewById(R.id.customSpinnerIntervalNameID)).setTextSize(textSize);

                ((TextView)rowView.findViewById(R.id.customSpinnerIntervalNameID)).setText(context.getString(R.string.JumpToIntervalTextString));
                ((TextView)rowView.findViewById(R.id.customSpinnerIntervalTimeID)).setText("");

                // Context.getColor(int) exists only from API 23, so older devices read the colour
                // through Resources.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    rowView.findViewById(R.id.customSpinnerDividerID).setBackgroundColor(context.getColor(R.color.CountdownScreenTextColor));
                else rowView.findViewById(R.id.customSpinnerDividerID).setBackgroundColor(context.getResources().getColor(R.color.CountdownScreenTextColor));

            }
        } catch (Exception e) {
            Log.e("getViewJumpToSpinnerErr", "Exception is: " + e.toString());
            // Retries inflation when the failure happened before any row existed, so rowView is
            // not left null.
            if (rowView == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                rowView = inflater.inflate(layoutId, parent, false);
            }
        }

        return rowView;
    }

    @Override
    public View getDropDownView(int position, View rowView, ViewGroup parent) {
        try {
            // The time string is built before the row is touched, e.g. packed 130 becomes "1:30 -
            // ".
            String time = TimeUtils.formatPacked(items.get(position).getInterval()) + " - ";

            if (rowView == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                rowView = inflater.inflate(layoutId, parent, false);
            }

            //Jump to interval name
            ((TextView)rowView.findViewById(R.id.customSpinnerIntervalNameID)).setText(items.get(position).getName());

            //Jump to interval time
            ((TextView)rowView.findViewById(R.id.customSpinnerIntervalTimeID)).setText(time);

            // The values 5 and 14, passed through MainScreen.dpToPx, become the side and the
            // top/bottom margins of the row's middle layout.
            int margin = MainScreen.dpToPx(5, context),
                    topBottomMargin = MainScreen.dpToPx(14, context);

            middleLayoutParams.setMargins(margin, topBottomMargin, margin, topBottomMargin);
            rowView.findViewById(R.id.customJumpToSpinnerMiddleLinLayoutID).setLayoutParams(middleLayoutParams);

        } catch (Exception e) {
            Log.e("JumpSpinnerErr", "Exception is: " + e.toString());
        }

        return rowView;
    }
}
