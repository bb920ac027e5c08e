/*
 * Fills navigation-drawer rows with each saved timer's title, total time and interval count, and
 * turns taps on those rows into selecting or deleting a timer. Each row's ViewHolder carries the
 * timer's database id. A tap stores that id in MainScreen.AppSettings.fullIntervalIndex and closes
 * the drawer. A long press loads the timer from the database and asks before deleting it. The
 * context passed in must be an Activity that implements TitleCallback and contains
 * R.id.drawer_layout, because the constructor casts to both and looks the drawer up there.
 */
package quadalio.com.timersplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quadalio.timersplus.R;

import java.util.List;

class DrawerTimerAdapter extends ArrayAdapter<FullInterval> implements View.OnClickListener, View.OnLongClickListener {

    private static class ViewHolder {
        TextView titleView,
                startTimeView,
                intervalsLabelView,
                intervalsCountView;

        /**
         * Database id of the timer bound to this row; it is rewritten on every bind, so a recycled
         * row reports the timer it currently shows.
         */
        Integer timerId;
    }

    private Context context;
    private List<FullInterval> timers;
    private int layoutId;
    private DrawerLayout drawerLayout;
    private TitleCallback titleHost;

    DrawerTimerAdapter(Context context, int layoutToSet, List<FullInterval> timers) {
        super(context, layoutToSet, timers);

        // Throws ClassCastException if the context does not implement TitleCallback.
        titleHost = (TitleCallback) context;

        this.context = context;
        this.timers = timers;
        this.layoutId = layoutToSet;
        // Looked up once here; findViewById gives null if the activity has no such view, and
        // onClick relies on this drawer to close.
        this.drawerLayout = (DrawerLayout)((Activity)context).findViewById(R.id.drawer_layout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();

            holder = new ViewHolder();
            convertView = inflater.inflate(layoutId, parent, false);

            holder.titleView = (TextView) convertView.findViewById(R.id.drawer_itemTitleID);
            holder.startTimeView = (TextView) convertView.findViewById(R.id.drawer_itemStartTimeID);
            holder.intervalsLabelView = (TextView) convertView.findViewById(R.id.drawer_itemNumIntervalsTextID);
            holder.intervalsCountView = (TextView) convertView.findViewById(R.id.drawer_itemNumIntervalsNumID);

            convertView.setTag(holder);
            // Listeners are attached only to newly inflated rows; recycled rows keep them, and
            // both handlers read the id from the holder in the tag.
            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FullInterval timer = timers.get(position);

        holder.titleView.setText(timer.getTitle());
        // The total is passed to formatPacked, so it is read as packed hhmmss digits, e.g. 10509
        // shows as 1:05:09.
        holder.startTimeView.setText(TimeUtils.formatPacked(timer.getTotalTime()));
        holder.intervalsLabelView.setText(context.getResources().getString(R.string.DrawerNumIntervalsString));
        holder.intervalsCountView.setText(String.valueOf(timer.getIntervals().size()));
        holder.timerId = timer.getFullIntervalId();

        return convertView;
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();

        MainScreen.AppSettings.fullIntervalIndex = holder.timerId;

        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public boolean onLongClick(View v) {
        showDeleteDialog(v);

        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
    }

    private void showDeleteDialog(final View rowView) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        // The timer is re-read from the database by id, not taken from the adapter list, so the
        // dialog shows the stored title.
        final FullInterval timer = MainScreen.getDatabaseHelper().getFullInterval(holder.timerId, MainScreen.getDatabase());

        builder.setMessage("Delete " + timer.getTitle() + "?")
                .setTitle("Delete Countdown Timer")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MainScreen.getDatabaseHelper().deleteFullInterval(holder.timerId, MainScreen.getDatabase())) {
                            Toast.makeText(getContext(), timer.getTitle() + " Deleted!", Toast.LENGTH_SHORT).show();

                            // After a successful delete the screen title goes back to the
                            // countdown title, and the selection is cleared to -1 only when the
                            // deleted timer was the selected one.
                            titleHost.onTitleEntered(context.getString(R.string.countdown_fragment_title));
                            if (MainScreen.AppSettings.fullIntervalIndex.equals(timer.getFullIntervalId()))
                                MainScreen.AppSettings.fullIntervalIndex = -1;
                        } else {
                            Toast.makeText(getContext(), timer.getTitle() + " Failed to delete.", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .show();
    }
}
