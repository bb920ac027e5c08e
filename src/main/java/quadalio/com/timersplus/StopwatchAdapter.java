/*
 * Fills the drawer's stopwatch list from a List of Stopwatch, one row per item, with title,
 * formatted total time and lap count. A row's tag holds a ViewHolder with its views and the
 * stopwatch id. The click handlers read that id back. A tap stores the id in
 * MainScreen.drawerSelection and closes the drawer. A long press opens a delete confirmation. That
 * dialog re-reads the stopwatch from the database, refuses deletion while it is selected and
 * StopwatchFragment.isRunning is set, and on success resets the title and clears the selection.
 */
package quadalio.com.timersplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quadalio.timersplus.R;

import java.util.List;

class StopwatchAdapter extends ArrayAdapter<Stopwatch> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Caches a row's views and the id of the stopwatch it currently shows, so handlers need no
     * list position.
     */
    private static class ViewHolder {
        TextView title;
        TextView totalTime;
        TextView lapsLabel;
        TextView lapsCount;
        Integer stopwatchId;
    }

    private List<Stopwatch> items;
    private int layoutResId;
    private Context context;
    private DrawerLayout drawerLayout;
    private TitleCallback titleUpdater;

    /**
     * The context must be an Activity that also implements TitleCallback, or the casts below throw
     * ClassCastException.
     */
    StopwatchAdapter(Context context, int layoutResourceId, List<Stopwatch> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResourceId;
        // The drawer is found once, so the activity's layout must already contain
        // R.id.drawer_layout when the adapter is built.
        drawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer_layout);
        titleUpdater = (TitleCallback) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder holder;

        // Listeners are attached only when a row is first inflated. Recycled rows keep them, and
        // the holder's fields are refreshed below.
        if (itemView == null) {
            LayoutInflater inflator = ((Activity) context).getLayoutInflater();
            holder = new ViewHolder();
            itemView = inflator.inflate(layoutResId, parent, false);
            holder.title = (TextView) itemView.findViewById(R.id.drawer_swatch_itemTitleID);
            holder.totalTime = (TextView) itemView.findViewById(R.id.drawer_swatch_itemTotalTimeID);
            holder.lapsLabel = (TextView) itemView.findViewById(R.id.drawer_swatch_itemNumLapsTextID);
            holder.lapsCount = (TextView) itemView.findViewById(R.id.drawer_swatch_itemNumLapsNumID);
            itemView.setTag(holder);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
        else {
            holder = (ViewHolder) itemView.getTag();
        }

        Stopwatch tempStopwatch = items.get(position);
        holder.title.setText(tempStopwatch.getTitle());
        holder.totalTime.setText(TimeUtils.formatSeconds(tempStopwatch.getTotalSeconds()));
        holder.lapsLabel.setText(context.getResources().getString(R.string.DrawerNumLapsString));
        holder.lapsCount.setText(String.valueOf(tempStopwatch.getLapTimes().size()));
        // Must be refreshed on every bind; a recycled row would otherwise act on the stopwatch it
        // showed before.
        holder.stopwatchId = tempStopwatch.getStopwatchId();

        return itemView;
    }

    @Override
    public void onClick(View view) {
        // The selection is published through the static field before the drawer closes.
        MainScreen.drawerSelection = ((ViewHolder)view.getTag()).stopwatchId;
        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public boolean onLongClick(View view) {
        confirmDelete(view);
        // Returning true consumes the long press, so a click does not also fire.
        return true;
    }

    private void confirmDelete(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        final ViewHolder holder = (ViewHolder) view.getTag();

        // The stopwatch is reloaded by id instead of using the list item, so a row whose stopwatch
        // is no longer stored goes to the failure toast.
        final Stopwatch stopwatch = MainScreen.getDatabaseHelper().getStopwatch(holder.stopwatchId, MainScreen.getDatabase(), null);

        if (stopwatch != null) {
            // Deletion is blocked only when this stopwatch is the selected one and the fragment
            // reports running. Otherwise the dialog is shown.
            if (MainScreen.drawerSelection.equals(stopwatch.getStopwatchId()) && StopwatchFragment.isRunning) {
                Toast.makeText(getContext(), stopwatch.getTitle() + " is the currently running/loaded timer! Cannot delete until it is cleared!",
                        Toast.LENGTH_LONG).show();
            } else {
                alertDialogBuilder.setMessage("Delete " + stopwatch.getTitle() + "?")
                        .setTitle("Delete Stopwatch Item")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean successful_delete = MainScreen.getDatabaseHelper().deleteStopwatch(holder.stopwatchId, MainScreen.getDatabase());
                                if (!successful_delete) {
                                    Toast.makeText(getContext(), stopwatch.getTitle() + " Failed to delete.",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), stopwatch.getTitle() + " Deleted!",
                                            Toast.LENGTH_SHORT).show();
                                    // The screen title goes back to the plain stopwatch title
                                    // after any successful delete.
                                    titleUpdater.onTitleEntered(context.getString(R.string.stopwatch_fragment_title));
                                    if (MainScreen.drawerSelection.equals(stopwatch.getStopwatchId())) {
                                        // -1 marks no selection, so a deleted stopwatch does not
                                        // stay selected.
                                        MainScreen.drawerSelection = -1;
                                    }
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
        } else {
            Toast.makeText(getContext(), " Failed to delete! Could not find Stopwatch in Database!",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
