/*
 * Shows the countdown list layout and turns clicks on its rows into edit, new and delete actions
 * for the SingleInterval held in each view's tag. onAttach stores the host as TimerCallbacks, and
 * the fragment calls its onReset whenever the list must reload: once the activity is created,
 * after an edit returns RESULT_OK, and after a successful delete. onCreate publishes static
 * listeners for views to use. Edit and new launches share the clickPending guard, which onResume
 * clears. Deletion goes straight to the MainScreen database helper and then asks the host to
 * refresh its drawer.
 */
package quadalio.com.timersplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quadalio.timersplus.R;

/**
 * The click listeners are static, so each run of onCreate replaces them for every instance. They
 * then always call into the most recent instance.
 */
public class CountdownFragment extends android.support.v4.app.Fragment {
    private TimerCallbacks listener;
    protected static View.OnClickListener editClickListener, newClickListener;
    protected static View.OnLongClickListener deleteLongClickListener;
    /**
     * Blocks a second launch from repeated clicks. It is cleared in onResume() or when the launch throws.
     */
    private Boolean clickPending = false;

    /**
     * Retaining the instance keeps this object, including clickPending, across configuration
     * changes, while onAttach and onDetach still swap the listener to the new host.
     */
    public CountdownFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editInterval(v);
            }
        };

        newClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewInterval(v);
            }
        };

        deleteLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmDelete(v);
                // Returning true consumes the long press so a plain click does not also fire on
                // the same gesture.
                return true;
            }
        };

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // update the title
        if(listener != null){
            listener.setScreenTitle(getString(R.string.countdown_fragment_title));
        }

        return inflater.inflate(R.layout.countdown_timer_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            // If the host did not implement TimerCallbacks, listener is null here and the
            // resulting exception is logged rather than crashing.
            listener.onReset();
        }catch(Exception ex){
            Log.e("FailedToLoadFI", "Exception is: " + ex.toString());
        }
    }


    @Override 
    public void onResume(){
        super.onResume();

        // allow clicks again once the fragment resumes
        this.clickPending = false;

    };

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // A host that fails the cast leaves listener unchanged, which is null on first attach,
            // so later calls such as onReset then throw.
            listener = (TimerCallbacks) activity;
        }catch(ClassCastException ex){
            Log.e("onAttachErr", activity.toString() + " must implement OnFragmentInteractionListener. Exception is: " + ex.toString());
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            listener = (TimerCallbacks) context;
        }catch(ClassCastException ex){
            Log.e("onAttachErr", context.toString() + "must implement OnFragmentInteractionListener! Exception is: " + ex.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the retained fragment from holding a destroyed activity
        // between detach and the next attach.
        listener = null;
    }
	
	
    /*
     * ============================================================
	 * 				 LISTENER METHODS
	 * ============================================================
	 */

    // call edit activity with the current single interval passed in as an extra
    // also passes in the name EDIT_SINGLE
    private void editInterval(View view){
        // The guard is set before launching, so a second tap before onResume runs is ignored, and
        // a failed launch clears it so the row stays clickable.
        if(!clickPending){
            clickPending = true;
            try{
                SingleInterval currItem = (SingleInterval) view.getTag();

                Intent i = new Intent(getContext(), EditIntervalActivity.class);
                i.putExtra(getString(R.string.singleIntervalClassParcelID), currItem);
                i.putExtra(getString(R.string.EditOrNewIntervalIDForBundle), MainScreen.EditMode.EDIT_SINGLE);
                // Request code 54 is launched on the fragment itself, so the result comes back to
                // onActivityResult below.
                startActivityForResult(i, 54);
            }catch(Exception ex){
                Log.e("OnClickEditError!","Exception is: " + ex.toString());
                clickPending = false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 54: {

                //if edit or new interval added, update the database and the app states
                if (resultCode == Activity.RESULT_OK) {
                    // Any result other than RESULT_OK, such as a cancelled edit, leaves the list
                    // as it is.
                    listener.onReset();
                }
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // call add activity with the current single interval passed in as an extra
    // also passes in the name NEW_SINGLE
    private void startNewInterval(View view){
        if(!clickPending){
            clickPending = true;
            try{
                SingleInterval currItem = (SingleInterval) view.getTag();

                // Unlike editInterval, this launches through the host activity with request code
                // 53, so the result is delivered to the activity and not to this fragment's
                // switch.
                Intent i = new Intent(getActivity(), EditIntervalActivity.class);
                i.putExtra(getString(R.string.singleIntervalClassParcelID), currItem);
                i.putExtra(getString(R.string.EditOrNewIntervalIDForBundle), MainScreen.EditMode.NEW_SINGLE);
                getActivity().startActivityForResult(i, 53);
            }catch(Exception ex){
                Log.e("OnClickNewError!","Exception is: " + ex.toString());
                clickPending = false;
            }
        }
    }

    // Set up a dialog to double-check if the user wants to delete.  Deletes only on "Yes".
    private void confirmDelete(View view){
        android.support.v7.app.AlertDialog.Builder confirmDeleteDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());

        // The view's tag must hold the SingleInterval whose name appears in the prompt and whose
        // id selects the row to delete.
        final SingleInterval interval = (SingleInterval) view.getTag();

        confirmDeleteDialog.setMessage("Delete " + interval.getName() + "?")
            .setTitle("Delete Interval")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // if it failed to delete, alert the user
                    if (!MainScreen.getDatabaseHelper().deleteSingleInterval(interval.getSingleIntervalId(), MainScreen.getDatabase())) {
                        Toast.makeText(getContext(), interval.getName() + " failed to delete.", Toast.LENGTH_SHORT).show();
                    } else {
                        // success
                        Toast.makeText(getContext(), interval.getName() + " was deleted!", Toast.LENGTH_SHORT).show();
                        CountdownFragment.this.listener.onReset();
                        CountdownFragment.this.listener.refreshDrawer(getString(R.string.countdown_fragment_title));
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();
    }
}
