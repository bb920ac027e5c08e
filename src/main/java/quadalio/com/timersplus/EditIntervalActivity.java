/*
 * Lets the user create or edit a single or a full interval: a name and title, a two-digit
 * hours/minutes/seconds duration, and ringtone, tone-duration, color and voice settings. The
 * interval being edited, the edit mode and the shown duration live in static fields filled in
 * onCreate from the launching Intent or from a saved bundle; onStart then binds the views and
 * refreshDisplay draws them. Duration digits are typed on a keypad PopupWindow whose three fields
 * are copied back into the main number views after each key. Setting dialogs report through the
 * EditListener and SettingListener callbacks, and ringtone choices are previewed through the
 * nested RingtonePlayingService. The Done handler validates the entry, writes it through
 * MainScreen's database helper and either finishes with a result or shows an error toast.
 */
package quadalio.com.timersplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quadalio.timersplus.R;

public class EditIntervalActivity extends AppCompatActivity implements IntervalEditDialog.EditListener, IntervalEditDialog.SettingListener{

  /**
   * Reset to false in onResume and in both dialog callbacks; the public accessors below are the
   * only other way it is read or changed.
   */
  private Boolean ringtonePending = false;

  // Class context variables
  private static MainScreen.EditMode editMode;
  /**
   * Static, so the model outlives this instance and is handed out by getSingleInterval and
   * getFullInterval; after onCreate at most one of the two models is non-null, the other being set
   * to null.
   */
  private static SingleInterval singleInterval = null;
  private static FullInterval fullInterval = null;
  /**
   * True for NEW_FULL and EDIT_FULL; the setting callbacks use it to pick which model receives a
   * change.
   */
  private static boolean isFullMode = false;

  /**
   * Plain accessors for ringtonePending; nothing in this class reads it through them.
   */
  public Boolean getRingtonePending() { return ringtonePending; }
  public void setRingtonePending(Boolean ringtonePending) { this.ringtonePending = ringtonePending; }

  private LinearLayout fullRow, singleRow, voiceStartRow;
  private TextView ringtoneView, durationView, colorView, preNotifView, voiceStartView;
  private TextView hoursView, minsView, secsView;
  /**
   * Fields inside the keypad popup, assigned each time showKeypadPopup builds it; the digit-entry
   * methods write to them, so they are used only after the popup has been created.
   */
  private TextView popupHoursView, popupMinsView, popupSecsView;
  private EditText nameEdit, titleEdit;
  /**
   * Null until the first number view is tapped; each later tap replaces it with a new window
   * unless one is already showing.
   */
  private PopupWindow keypadPopup = null;

  /**
   * Which of the three duration fields the next keypad digit goes into.
   */
  private enum TimeField { SEC, MIN, HOUR }

  private TimeField selectedField = TimeField.HOUR;
  /**
   * FIRST means the next digit starts the field afresh as "0d"; SECOND means it is shifted in
   * after the existing digit.
   */
  private DigitPosition digitPosition = DigitPosition.FIRST;
  private enum DigitPosition { FIRST, SECOND }

  // Used to preserve edit text field value
  // Indices are an array of length 3... 0=Hours, 1=Mins, 2=Secs
  private static int[] savedDuration = {0, 0, 0};
  /**
   * Intent for RingtonePlayingService, created once in onResume and reused for every start and
   * stop so that stopService always matches the running preview.
   */
  private Intent ringtoneIntent;
  /**
   * Re-shows the error toast during its countdown; cancelled and nulled in onPause, onDestroy and
   * before each new message.
   */
  private CountDownTimer toastTimer;
  private Toast toast;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Two sources of state: a non-null bundle means the activity is being recreated, otherwise the
    // Intent extras describe what to edit.
    super.onCreate(savedInstanceState);

    // On recreation the state comes from the bundle, the digits captured in onSaveInstanceState
    // included.
    if (savedInstanceState != null) {

      // The edit mode decides which parcelable key is read, so it must be restored before either
      // model.
      editMode = (MainScreen.EditMode)savedInstanceState.getSerializable(getString(R.string.EditOrNewIntervalIDForBundle));

      if(editMode == MainScreen.EditMode.NEW_FULL || editMode == MainScreen.EditMode.EDIT_FULL){

        isFullMode = true;
        // The full model comes back with the name and title that onSaveInstanceState copied into
        // it from the edit texts.
        fullInterval = savedInstanceState.getParcelable(getString(R.string.fullIntervalClassParcelID));
        singleInterval = null;
      }
      else{
        isFullMode = false;
        singleInterval = savedInstanceState.getParcelable(getString(R.string.singleIntervalClassParcelID));
        fullInterval = null;
      }

      // A failed cast or missing value leaves the keypad on the first digit of the minutes field.
      try {
        selectedField = (TimeField) savedInstanceState.getSerializable(getString(R.string.numberButtonStatesIndexID));
        digitPosition = (DigitPosition)savedInstanceState.getSerializable(getString(R.string.numberButtonStatesSubIndexID));
      } catch (Exception e) {
        Log.e("BadCastEx", "Exception is: " + e.toString());
        selectedField = TimeField.MIN;
        digitPosition = DigitPosition.FIRST;
      }
      // Restores the digits that onSaveInstanceState parsed from the number views, so
      // refreshDisplay redraws what was on screen.
      savedDuration = savedInstanceState.getIntArray(getString(R.string.savedDurationIDForBundle));
    }
    else{

      // For a fresh launch the caller must put the edit mode in the extras; getExtras is used
      // without a null check.
      editMode = (MainScreen.EditMode) getIntent().getExtras().getSerializable(getString(R.string.EditOrNewIntervalIDForBundle));

      // Stays all zero when no model came with the Intent, giving a 00:00:00 display.
      int[] indices = {0,0,0};

      if(editMode == MainScreen.EditMode.NEW_FULL || editMode == MainScreen.EditMode.EDIT_FULL){

        isFullMode = true;
        fullInterval = getIntent().getExtras().getParcelable(getString(R.string.fullIntervalClassParcelID));
        singleInterval = null;

        // splitDigits turns the stored total into an array read as hours, minutes, seconds, the
        // same layout as savedDuration.
        if(fullInterval != null){ indices = fullInterval.splitDigits(fullInterval.getTotalTime()); }
        savedDuration = indices;
      }
      else{
        isFullMode = false;
        singleInterval = getIntent().getExtras().getParcelable(getString(R.string.singleIntervalClassParcelID));
        fullInterval = null;

        if(singleInterval != null){ indices = singleInterval.splitDigits(singleInterval.getInterval()); }
        savedDuration = indices;
      }

      // The keypad starts on hours only when the interval has hours; for example 00:05:30 starts
      // on minutes, 01:00:00 on hours.
      if(indices[0] != 0) {
        selectedField = TimeField.HOUR;
      }
      else{
        selectedField = TimeField.MIN;
      }
      digitPosition = DigitPosition.FIRST;
    }

    // Views are bound in onStart, not here, so they are looked up and refreshed each time the
    // activity becomes visible again.
    setContentView(R.layout.edit_interval_activity);
  }

  @Override
  protected void onStart() {
    // Storage read access is asked for on each start while denied, with an explanation dialog
    // first when the platform says one is warranted.
    super.onStart();

    //----------- Permissions management -----------
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

      try {
        // Request code 1 is passed in both request calls; no result callback for it is handled in
        // this class.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            // Show an "OK" button explanation dialog
            showConfirmDialog( getString(R.string.permissionsInfoString) , new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(EditIntervalActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
              }
            });
          } else { ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1); }
        }
      }
      catch(Exception e) { Log.e("ErrorInPermissionChk1", "Exception is: " + e.toString()); }
    }
    //-------------------------------------------

    nameEdit = (EditText)findViewById(R.id.editTextNameEntryID);

    // Accepts letters, digits, underscore, hyphen and whitespace; one disallowed character rejects
    // the whole inserted chunk.
    InputFilter allowedCharsFilter = new InputFilter() {

      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Checks every character in source[start, end), the text about to be inserted, not the
        // text already in the field.
        for(int i = start; i < end; i++){
          if (    !Character.isLetterOrDigit(source.charAt(i))
              &&  !Character.toString(source.charAt(i)).equals("_")
              &&  !Character.toString(source.charAt(i)).equals("-")
              &&  !Character.isWhitespace(source.charAt(i))){

            // An empty replacement drops the whole insertion, so pasting "ab!c" inserts nothing at
            // all.
            return "";

          }
        }
        // Null tells the framework to keep the input unchanged.
        return null;
      }
    };

    titleEdit = (EditText)findViewById(R.id.editTextTitleEntryID);
    // Both edit texts share one character filter and the same length limit, parsed from a string
    // resource that must hold an integer.
    nameEdit.setFilters(new InputFilter[]{
        allowedCharsFilter,
        new InputFilter.LengthFilter(Integer.parseInt(getString(R.string.MaxCharLengthForIntervalTitle)))});
    titleEdit.setFilters(new InputFilter[]{
        allowedCharsFilter,
        new InputFilter.LengthFilter(Integer.parseInt(getString(R.string.MaxCharLengthForIntervalTitle)))});

    // Tapping a text field while the keypad is open closes the keypad, so the soft keyboard and
    // the popup are not both in use.
    nameEdit.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        if(motionEvent.getAction() == MotionEvent.ACTION_UP && keypadPopup != null && keypadPopup.isShowing()){
          dismissPopup();
        }

        // Returning false leaves the touch to the EditText itself, so focus and cursor placement
        // still happen.
        return false;
      }
    });

    titleEdit.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        if(motionEvent.getAction() == MotionEvent.ACTION_UP && keypadPopup != null && keypadPopup.isShowing()){
          dismissPopup();
        }

        return false;
      }
    });

    // The five setting boxes are updated by onEditConfirmed when their dialogs report a choice.
    ringtoneView = (TextView)findViewById(R.id.RingtoneDropdownID);
    durationView = (TextView)findViewById(R.id.RingtoneDurationID);
    colorView = (TextView)findViewById(R.id.ColorBgSpinnerID);
    preNotifView = (TextView)findViewById(R.id.VoicePreNotifSpinnerID);
    voiceStartView = (TextView)findViewById(R.id.VoiceOnIntervalStartSpinnerID);

    fullRow = (LinearLayout)findViewById(R.id.topRowFullIntervalID);
    singleRow = (LinearLayout)findViewById(R.id.topRowSingleIntervalID);
    voiceStartRow = (LinearLayout)findViewById(R.id.voiceOnStartIntervalLinLayoutID);

    hoursView = (TextView)findViewById(R.id.numberButtonHours);
    minsView = (TextView)findViewById(R.id.numberButtonMins);
    secsView = (TextView)findViewById(R.id.numberButtonSec);

    // Each main number view gets its own listener instance; all of them act on the activity's
    // shared selection state.
    hoursView.setOnClickListener( new NumberButtonClickListener() );
    minsView.setOnClickListener( new NumberButtonClickListener() );
    secsView.setOnClickListener( new NumberButtonClickListener() );

    // Must run after every view above is bound, since it writes to the number views, rows and edit
    // texts.
    refreshDisplay();
  }

  // Helper function: displays a dialog with "OK" and "Cancel" buttons and an optional "OnClickListener" for customizing the "OK" button's listener
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
    // The negative button has no listener, so Cancel just closes the dialog; only the OK listener
    // passed in acts.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton("OK", listener)
        .setNegativeButton("Cancel", null)
        .create()
        .show();
  }

  // Helper function for hiding the keyboard in this activity
  public void hideKeyboard(View view) {
    // Hides the soft keyboard for the window that the given view belongs to.
    InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  // Helper function to dismiss popup
  public void dismissPopup(){ keypadPopup.dismiss(); }

  // Helper function to copy popup values to field values
  public void copyPopupValues(){

    // Copies only while the popup is up; once it is dismissed the main views keep the last values
    // copied.
    if(keypadPopup != null && keypadPopup.isShowing()){
      hoursView.setText(popupHoursView.getText());
      minsView.setText(popupMinsView.getText());
      secsView.setText(popupSecsView.getText());
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open keypad; only a second press cancels the edit and leaves the
    // activity.
    if(keypadPopup != null && keypadPopup.isShowing()){
      dismissPopup();
    }else {
      // The caller receives RESULT_CANCELED with no data when the user backs out.
      setResult(Activity.RESULT_CANCELED);
      super.onBackPressed();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    // The edit texts' current text is written into the model before parceling, so onCreate can
    // restore it with the model.
    if(isFullMode){
      fullInterval.setTitle(titleEdit.getText().toString());
      fullInterval.setName(nameEdit.getText().toString());
      savedInstanceState.putParcelable(getString(R.string.fullIntervalClassParcelID), fullInterval);
    }
    else{
      singleInterval.setName(nameEdit.getText().toString());
      savedInstanceState.putParcelable(getString(R.string.singleIntervalClassParcelID), singleInterval);
    }

    // Selection state is stored as Serializable enums; onCreate casts them back and falls back on
    // failure.
    savedInstanceState.putSerializable(getString(R.string.numberButtonStatesIndexID), selectedField);
    savedInstanceState.putSerializable(getString(R.string.numberButtonStatesSubIndexID), digitPosition);

    // savedDuration is written to the bundle, so it survives recreation after the process dies.
    // These parses expect the number views to hold digits only, which refreshDisplay and the
    // keypad guarantee.
    savedDuration[0] = Integer.valueOf( hoursView.getText().toString() );
    savedDuration[1] = Integer.valueOf( minsView.getText().toString() );
    savedDuration[2] = Integer.valueOf( secsView.getText().toString() );
    savedInstanceState.putIntArray(getString(R.string.savedDurationIDForBundle), savedDuration);

    // Stored last but read first on recreation, since it chooses which model key to read.
    savedInstanceState.putSerializable(getString(R.string.EditOrNewIntervalIDForBundle), editMode);

    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onResume(){
    super.onResume();

    // Built once and kept; onPause stops the service through it before any preview could have
    // started.
    if(ringtoneIntent == null){
      ringtoneIntent = new Intent(this, RingtonePlayingService.class);
    }

    // Returning to the foreground clears any pending-preview flag.
    setRingtonePending(false);
  }

  @Override
  public void onPause(){
    super.onPause();

    // Stops any ringtone or vibration preview as soon as the activity loses focus.
    stopService(ringtoneIntent);

    // Cancel any visible toasts
    if(toast != null) {
      toast.cancel();
      toast = null;
    }

    // Cancel any pending toasts
    if(toastTimer != null) {
      toastTimer.cancel();
      toastTimer = null;
    }

    // Mirrors the popup's digits into the main views so onSaveInstanceState parses the latest
    // entry even if the popup is still open.
    if(keypadPopup != null && keypadPopup.isShowing()){
      hoursView.setText(popupHoursView.getText());
      minsView.setText(popupMinsView.getText());
      secsView.setText(popupSecsView.getText());
    }
  }

  @Override
  public void onStop(){
    super.onStop();
  }

  @Override
  public void onDestroy() {

    // Cancel any visible toasts
    if(toast != null) {
      toast.cancel();
      toast = null;
    }

    // Cancel any pending toasts
    if(toastTimer != null) {
      toastTimer.cancel();
      toastTimer = null;
    }

    // Closes the keypad window before the activity that owns it goes away.
    if(keypadPopup != null && keypadPopup.isShowing()){
      dismissPopup();
    }

    super.onDestroy();
  }

  /**
   * Static accessors for the shared models; they return whatever the latest onCreate stored, or
   * null for the mode not in use.
   */
  public static SingleInterval getSingleInterval(){ return singleInterval; }
  public static FullInterval getFullInterval(){ return fullInterval; }

  public void OnDoneClickListener(View view){

    // Intent Extras
    int[] enteredTime = {Integer.valueOf( hoursView.getText().toString() ),
        Integer.valueOf( minsView.getText().toString() ),
        Integer.valueOf( secsView.getText().toString() )};
    // Stays empty unless a new full interval is inserted, in which case it carries the new row ID.
    Intent resultData = new Intent();

    String messageString = null;
    boolean valid = true;
    int resultCode = Activity.RESULT_OK;

    // Each mode has its own validation and database write; any failure sets a message,
    // RESULT_CANCELED and valid=false, which keeps the activity open.
    if(editMode.equals(MainScreen.EditMode.NEW_FULL)){

      // A false result from submitTotalTime shows the zero-time message and nothing is written.
      if(!fullInterval.submitTotalTime(enteredTime)){
        messageString = getString(R.string.ToastStringEqualsZeroErr);
        resultCode = Activity.RESULT_CANCELED;
        valid = false;
      }
      else {

        // Before returning, write the interval to the database, and get the
        // generated ID as an index to the interval in the Intent result
        fullInterval.setName(nameEdit.getText().toString());
        fullInterval.setTitle(titleEdit.getText().toString());
        // insertFullInterval returns -1 on failure. On success the generated row ID is returned to the
        // caller in the result extra.
        int dbID = MainScreen.getDatabaseHelper().insertFullInterval(fullInterval, MainScreen.getDatabase());

        if(dbID == -1){
          messageString = "Failed to write interval to database";
          resultCode = Activity.RESULT_CANCELED;
          valid = false;
        }
        else{ resultData.putExtra(getString( R.string.EditIntResultFullIntervalID), dbID); }
      }
    }
    else if(editMode.equals(MainScreen.EditMode.EDIT_SINGLE)){

      // The initial VALID is overwritten on both branches below.
      TimeUtils.IntervalCheckResult result = TimeUtils.IntervalCheckResult.VALID;

      // Check if user didn't modify the interval - if so then self-exclusion error is not generated
      if(singleInterval.getInterval() == TimeUtils.encodeTime(enteredTime)){ result = TimeUtils.IntervalCheckResult.VALID; }
      else{ result = singleInterval.checkInterval(enteredTime); }

      // Any non-VALID result is turned into a toast message by getValidationMessage, and the
      // database is not touched.
      if (result != TimeUtils.IntervalCheckResult.VALID){

        messageString = getValidationMessage(result);

        resultCode = Activity.RESULT_CANCELED;
        valid = false;
      }
      else{
        singleInterval.setName(nameEdit.getText().toString());

        if(!MainScreen.getDatabaseHelper().updateSingleInterval(singleInterval, MainScreen.getDatabase())){
          messageString = getString(R.string.ToastStringDatabaseUpdateFail);
          resultCode = Activity.RESULT_CANCELED;
          valid = false;
        }
      }
    }
    else if(editMode.equals(MainScreen.EditMode.EDIT_FULL)){

      // As in single mode, an unchanged total time is saved without calling submitFullTotalTime.
      boolean unchanged = (fullInterval.getTotalTime() == TimeUtils.encodeTime(enteredTime));

      // Short-circuit: when the time is unchanged submitFullTotalTime is not called, so only the
      // name, title and settings are saved.
      if( !unchanged && !fullInterval.submitFullTotalTime(enteredTime) ){

        messageString = getString(R.string.ToastStringGreaterThanSingleOrZero);
        resultCode = Activity.RESULT_CANCELED;
        valid = false;
      }
      else{
        fullInterval.setName(nameEdit.getText().toString());
        fullInterval.setTitle(titleEdit.getText().toString());

        if(!MainScreen.getDatabaseHelper().updateFullInterval(fullInterval, MainScreen.getDatabase())){
          messageString = getString(R.string.ToastStringDatabaseUpdateFail);
          resultCode = Activity.RESULT_CANCELED;
          valid = false;
        }
      }
    }
    else if(editMode.equals(MainScreen.EditMode.NEW_SINGLE)){

      // A new single interval always goes through checkInterval, with no unchanged-time shortcut.
      TimeUtils.IntervalCheckResult result = singleInterval.checkInterval(enteredTime);

      if (result != TimeUtils.IntervalCheckResult.VALID) {

        messageString = getValidationMessage(result);

        resultCode = Activity.RESULT_CANCELED;
        valid = false;
      }
      else{
        singleInterval.setName(nameEdit.getText().toString());

        if(!MainScreen.getDatabaseHelper().addSingleInterval(singleInterval, MainScreen.getDatabase())){
          messageString = getString(R.string.ToastStringDatabaseFailure);
          resultCode = Activity.RESULT_CANCELED;
          valid = false;
        }
      }
    }
    else{
      // An unrecognised mode still counts as valid, so the activity finishes with RESULT_CANCELED
      // and no data.
      resultCode = Activity.RESULT_CANCELED;
    }

    //---------------------------------------------------------------------
    // Cancel pending and active toasts if present and show error message

    // Cancel active toast if present
    if(toast != null) { toast.cancel(); }

    // Cancel pending toast if present
    if(toastTimer != null) {
      // Cancelling and nulling the old timer keeps an earlier countdown from re-showing a replaced
      // toast.
      toastTimer.cancel();
      toastTimer = null;
    }

    // Output new toast
    if(!valid){
      // Uses the application context so the toast does not hold a reference to this activity.
      toast = Toast.makeText(getApplicationContext(), messageString, Toast.LENGTH_SHORT);
      toast.show();

      // Set toast timer
      toastTimer = new CountDownTimer(2000L, 1000L) {

        // The timer re-shows the same toast about once a second for two seconds, keeping the
        // message up longer than LENGTH_SHORT alone.
        public void onTick(long millisUntilFinished) { toast.show(); }
        public void onFinish() { toast.show(); }

      }.start();
    }
    else{
      // Only a valid outcome closes the activity; resultCode is RESULT_OK here for all four known
      // modes.
      setResult(resultCode, resultData);
      finish();
    }
  }

  public void OnCancelClickListener(View view) {

    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  /**
   * Maps a failed interval check to its toast text; VALID maps to null and any other unlisted
   * value to the generic invalid message.
   */
  private String getValidationMessage(TimeUtils.IntervalCheckResult result){

    String message = null;

    switch(result) {
      case EQUALS_FULL_INTERVAL:
        message = getString(R.string.ToastStringEqualsFullIntervalErr);
        break;

      case EQUALS_ANOTHER_SINGLE_INTERVAL:
        message = getString(R.string.ToastStringEqualsAnotherIntervalErr);
        break;

      case EQUALS_ZERO:
        message = getString(R.string.ToastStringEqualsZeroErr);
        break;

      case GREATER_THAN_FULL_INTERVAL:
        message = getString(R.string.ToastStringGreaterThanFullIntervalErr);
        break;

      case VALID:
        break;

      default:
        message = getString(R.string.ToastStringCompletelyInvalid);
        break;
    }

    return message;
  }

  private void refreshDisplay(){

    // Each field is zero-padded to two digits: 5 becomes "05", 12 stays "12".
    if(savedDuration[0] < 10){
      String tempStr = "0" + String.valueOf(savedDuration[0]);
      hoursView.setText(tempStr);
    }
    else{
      hoursView.setText( String.valueOf(savedDuration[0]) );
    }

    if(savedDuration[1] < 10){
      String tempStr = "0" + String.valueOf(savedDuration[1]);
      minsView.setText(tempStr);
    }
    else{
      minsView.setText( String.valueOf(savedDuration[1]) );
    }

    if(savedDuration[2] < 10){
      String tempStr = "0" + String.valueOf(savedDuration[2]);
      secsView.setText(tempStr);
    }
    else{
      secsView.setText( String.valueOf(savedDuration[2]) );
    }

    // Full and single modes show different rows and differ in top padding of the single row: 0 dp
    // in full mode, 16 dp in single mode.
    if(editMode == MainScreen.EditMode.NEW_FULL || editMode == MainScreen.EditMode.EDIT_FULL){

      //------------------------------------------------------------------------
      // Show full-mode-specific and hide non full-mode-specific GUI elements

      fullRow.setVisibility(View.VISIBLE);
      voiceStartRow.setVisibility(View.GONE);
      // dpToPx converts density-independent units to pixels for this device.
      singleRow.setPadding(0, 0, 0, MainScreen.dpToPx(2, this));
      //------------------------------------------------------------------------

      // Initialize fullInterval text if provided
      if(fullInterval != null) {
        nameEdit.setText(fullInterval.getName());
        titleEdit.setText(fullInterval.getTitle());
      }

      if(editMode == MainScreen.EditMode.NEW_FULL) {

        // For a new interval both edit texts select all on focus and the keyboard is shown
        nameEdit.setSelectAllOnFocus(true);
        titleEdit.setSelectAllOnFocus(true);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      }
      else{
        // When editing, neither edit text selects all on focus and the keyboard is hidden
        nameEdit.setSelectAllOnFocus(false);
        titleEdit.setSelectAllOnFocus(false);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      }

    }
    else if(editMode == MainScreen.EditMode.EDIT_SINGLE || editMode == MainScreen.EditMode.NEW_SINGLE){

      fullRow.setVisibility(View.GONE);
      voiceStartRow.setVisibility(View.VISIBLE);
      // Single mode has no title; only the name edit text is filled from the model.
      singleRow.setPadding(0, MainScreen.dpToPx(16, this), 0, MainScreen.dpToPx(2, this));

      // Initialize singleInterval text if provided
      if(singleInterval != null) { nameEdit.setText(singleInterval.getName()); }

      if(editMode == MainScreen.EditMode.NEW_SINGLE){

        // For a new interval the name selects all on focus and the keyboard is shown
        nameEdit.setSelectAllOnFocus(true);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      }
      else {
        // When editing, the name does not select all on focus and the keyboard is hidden
        nameEdit.setSelectAllOnFocus(false);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      }
    }
  } // End of refreshDisplay method

  /**
   * One listener type serves the three main number views, the three popup fields and every keypad
   * key, dispatching on view ID; after each click copyPopupValues mirrors the popup fields into
   * the main views.
   */
  private class NumberButtonClickListener implements View.OnClickListener {
    public void onClick(View v) {

      // The main-view cases open the keypad on the tapped field; the popup-field cases only move
      // the selection, since the popup is already open.
      switch(v.getId()){

        case R.id.numberButtonHours: {
          selectedField = TimeField.HOUR;
          digitPosition = DigitPosition.FIRST;

          showKeypadPopup(v, selectedField);
          break;
        }

        case R.id.numberButtonMins: {
          selectedField = TimeField.MIN;
          digitPosition = DigitPosition.FIRST;

          showKeypadPopup(v, selectedField);
          break;
        }

        case R.id.numberButtonSec: {
          selectedField = TimeField.SEC;
          digitPosition = DigitPosition.FIRST;

          showKeypadPopup(v, selectedField);
          break;
        }

        // Tapping a popup field highlights it at once and restarts entry on its first digit,
        // without changing its current value.
        case R.id.numberButtonHoursPopup: {
          applySelectedStyle(v);
          applyUnselectedStyle(popupMinsView);
          applyUnselectedStyle(popupSecsView);

          selectedField = TimeField.HOUR;
          digitPosition = DigitPosition.FIRST;
          break;
        }

        case R.id.numberButtonMinsPopup: {
          applySelectedStyle(v);
          applyUnselectedStyle(popupHoursView);
          applyUnselectedStyle(popupSecsView);

          selectedField = TimeField.MIN;
          digitPosition = DigitPosition.FIRST;
          break;
        }

        case R.id.numberButtonSecPopup: {
          applySelectedStyle(v);
          applyUnselectedStyle(popupHoursView);
          applyUnselectedStyle(popupMinsView);

          selectedField = TimeField.SEC;
          digitPosition = DigitPosition.FIRST;
          break;
        }

        // Digit keys go to appendDigit, which writes to the selected popup field and may advance
        // the selection.
        case R.id.button1: { appendDigit( Integer.toString(1) ); break; }

        case R.id.button2: { appendDigit( Integer.toString(2) );  break; }

        case R.id.button3: { appendDigit( Integer.toString(3) );  break; }

        case R.id.button4: { appendDigit( Integer.toString(4) );  break; }

        case R.id.button5: { appendDigit( Integer.toString(5) );  break; }

        case R.id.button6: { appendDigit( Integer.toString(6) );  break; }

        case R.id.button7: { appendDigit( Integer.toString(7) );  break; }

        case R.id.button8: { appendDigit( Integer.toString(8) );  break; }

        case R.id.button9: { appendDigit( Integer.toString(9) );  break; }

        // The arrow key moves to the next field without changing any digits.
        case R.id.buttonBackArrow: { nextField();  break; }

        case R.id.button0: { appendDigit( Integer.toString(0) );  break; }

        // Backspace clears the whole selected field to "00", not just one digit.
        case R.id.buttonBackSpace: { clearField();  break; }

        // Values were already mirrored on earlier clicks, so closing loses no entry even though
        // copyPopupValues below no longer copies.
        case R.id.buttonClosePopupID: {

          dismissPopup();
          break;
        }

        default:
          Log.e("NumberButtonClickError", "Invalid id of: " + v.getId());
          break;
      }

      // Runs after every click; it only copies while the popup is still showing.
      copyPopupValues();
    }

    /**
     * Builds, places and wires a fresh keypad popup, then seeds it from the main number views; a
     * tap while one is already showing does nothing.
     */
    void showKeypadPopup(View v, TimeField field) {

      // Guards against stacking a second popup over one that is open.
      if (keypadPopup == null || !keypadPopup.isShowing()) {

        // Dismiss keyboard
        hideKeyboard(v);

        //-------------------------------------------------------------------------
        // Initialize Popup Params
        LayoutInflater layoutInflater = (LayoutInflater) EditIntervalActivity.this.getBaseContext()
            .getSystemService(EditIntervalActivity.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.keypad_popup, null);

        // The popup sizes itself to its content.
        keypadPopup = new PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable together with outside-touchable lets a touch outside the popup
        // close it, and focusable lets it take key events such as back.
        keypadPopup.setBackgroundDrawable(new ColorDrawable());
        keypadPopup.setOutsideTouchable(true);
        keypadPopup.setFocusable(true);
        //-------------------------------------------------------------------------

        // On small screens show the popup at the top of the main layout, otherwise over the number row
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            == Configuration.SCREENLAYOUT_SIZE_SMALL){

          LinearLayout layout = (LinearLayout)findViewById(R.id.editIntervalMainLayoutID);
          keypadPopup.showAtLocation(layout, Gravity.TOP, 0, 0);
        }
        else {
          // On larger screens the popup is laid over the number row, using that row's window
          // position as the offset.
          LinearLayout layout = (LinearLayout)findViewById(R.id.numberNamesID);

          int[] location = new int[2];

          // Get the x, y location and store it in the location[] array
          // location[0] = x, location[1] = y.
          layout.getLocationInWindow(location);

          // Adding Gravity.TOP and CENTER_HORIZONTAL gives the same flags as OR-ing them, as the
          // two flags share no bits.
          keypadPopup.showAtLocation(layout, Gravity.TOP + Gravity.CENTER_HORIZONTAL, location[0], location[1]);
        }

        //---------------------------------------
        // Assign button elements
        Button zeroButton = (Button) popupView.findViewById(R.id.button0);
        Button oneButton = (Button) popupView.findViewById(R.id.button1);
        Button twoButton = (Button) popupView.findViewById(R.id.button2);
        Button threeButton = (Button) popupView.findViewById(R.id.button3);
        Button fourButton = (Button) popupView.findViewById(R.id.button4);
        Button fiveButton = (Button) popupView.findViewById(R.id.button5);
        Button sixButton = (Button) popupView.findViewById(R.id.button6);
        Button sevenButton = (Button) popupView.findViewById(R.id.button7);
        Button eightButton = (Button) popupView.findViewById(R.id.button8);
        Button nineButton = (Button) popupView.findViewById(R.id.button9);
        ImageButton nextButton = (ImageButton) popupView.findViewById(R.id.buttonBackArrow);
        ImageButton clearButton = (ImageButton) popupView.findViewById(R.id.buttonBackSpace);

        // These fields are reassigned on every build, so the digit methods always write to the
        // popup now on screen.
        popupHoursView = (TextView) popupView.findViewById(R.id.numberButtonHoursPopup);
        popupMinsView = (TextView) popupView.findViewById(R.id.numberButtonMinsPopup);
        popupSecsView = (TextView) popupView.findViewById(R.id.numberButtonSecPopup);

        Button closePopupButton = (Button) popupView.findViewById(R.id.buttonClosePopupID);
        //---------------------------------------

        // Assign numeric button click listeners
        zeroButton.setOnClickListener(new NumberButtonClickListener());
        oneButton.setOnClickListener(new NumberButtonClickListener());
        twoButton.setOnClickListener(new NumberButtonClickListener());
        threeButton.setOnClickListener(new NumberButtonClickListener());
        fourButton.setOnClickListener(new NumberButtonClickListener());
        fiveButton.setOnClickListener(new NumberButtonClickListener());
        sixButton.setOnClickListener(new NumberButtonClickListener());
        sevenButton.setOnClickListener(new NumberButtonClickListener());
        eightButton.setOnClickListener(new NumberButtonClickListener());
        nineButton.setOnClickListener(new NumberButtonClickListener());
        nextButton.setOnClickListener(new NumberButtonClickListener());
        clearButton.setOnClickListener(new NumberButtonClickListener());

        // The three popup fields are clickable too, so the user can jump straight to hours,
        // minutes or seconds.
        popupHoursView.setOnClickListener(new NumberButtonClickListener());
        popupMinsView.setOnClickListener(new NumberButtonClickListener());
        popupSecsView.setOnClickListener(new NumberButtonClickListener());

        // Assign close button click listener
        closePopupButton.setOnClickListener(new NumberButtonClickListener());
        //---------------------------------------

        // Assign popup edit text values
        popupHoursView.setText(hoursView.getText());
        popupMinsView.setText(minsView.getText());
        popupSecsView.setText(secsView.getText());
        //---------------------------------------

        switch (field) {

          // The initial highlight follows the field chosen by the tapped main view; the default
          // branch highlights minutes.
          case HOUR:
            applySelectedStyle(popupHoursView);
            applyUnselectedStyle(popupMinsView);
            applyUnselectedStyle(popupSecsView);
            break;

          case MIN:
            applySelectedStyle(popupMinsView);
            applyUnselectedStyle(popupHoursView);
            applyUnselectedStyle(popupSecsView);
            break;

          case SEC:
            applySelectedStyle(popupSecsView);
            applyUnselectedStyle(popupHoursView);
            applyUnselectedStyle(popupMinsView);
            break;

          default:
            applySelectedStyle(popupMinsView);
            applyUnselectedStyle(popupHoursView);
            applyUnselectedStyle(popupSecsView);
            break;
        }
      }
    }

    /**
     * Each field takes two key presses: the first gives "0d", the second shifts that digit left
     * and appends the new one, then moves on HOUR to MIN to SEC and back to HOUR.
     */
    void appendDigit(String newDigit){

      switch(selectedField){

        case HOUR:

          if(digitPosition == DigitPosition.FIRST){

            String tempStr = "0" + newDigit;
            popupHoursView.setText(tempStr);

            digitPosition = DigitPosition.SECOND;
          }
          else{

            // Second hours digit: "05" then 3 gives "53"; hours get no range check, so any two
            // digits up to 99 are kept.
            String tempStr = String.valueOf( popupHoursView.getText().charAt(1) ) + newDigit;
            popupHoursView.setText(tempStr);

            digitPosition = DigitPosition.FIRST;
            selectedField = TimeField.MIN;
          }
          break;

        case MIN:

          if(digitPosition == DigitPosition.FIRST){

            String tempStr = "0" + newDigit;
            popupMinsView.setText(tempStr);

            digitPosition = DigitPosition.SECOND;
          }
          else{

            // The shifted value is checked against an hour's worth of minutes before it is shown.
            String tempStr = String.valueOf( popupMinsView.getText().charAt(1) ) + newDigit;
            int tempNum = Integer.valueOf(tempStr);

            if( tempNum >= TimeUtils.MINUTES_PER_HOUR ){

              int currentHours = Integer.valueOf( popupHoursView.getText().toString() );

              // With no hours yet, overflow is carried: 75 minutes becomes hours "01" and minutes
              // "15"; 99 becomes "01" and "39".
              if(currentHours == 0){

                tempStr = "0" + String.valueOf( currentHours + (tempNum / TimeUtils.MINUTES_PER_HOUR) ) ;
                popupHoursView.setText(tempStr);

                tempNum = tempNum % TimeUtils.MINUTES_PER_HOUR;

                tempStr = ((tempNum < 10) ? "0" : "") + String.valueOf(tempNum);
                popupMinsView.setText(tempStr);
              }
              else{
                // When hours are already set, minutes over the limit are clamped, so 75 becomes
                // "59".
                tempStr = Integer.toString(TimeUtils.MINUTES_PER_HOUR - 1);
                popupMinsView.setText(tempStr);
              }
            }
            else{
              popupMinsView.setText(tempStr);
            }

            // After the second minutes digit the selection moves on to seconds.
            digitPosition = DigitPosition.FIRST;
            selectedField = TimeField.SEC;
          }
          break;

        case SEC:

          if(digitPosition == DigitPosition.FIRST){

            String tempStr = "0" + newDigit;
            popupSecsView.setText(tempStr);

            digitPosition = DigitPosition.SECOND;
          }
          else{

            String tempStr = String.valueOf( popupSecsView.getText().charAt(1) ) + newDigit;
            int tempNum = Integer.valueOf(tempStr);

            // Seconds follow the minutes rule, but carry only when both hours and minutes are
            // zero.
            if( tempNum >= TimeUtils.SECONDS_PER_MINUTE ){

              int currentHours = Integer.valueOf( popupHoursView.getText().toString() );
              int currentMins = Integer.valueOf( popupMinsView.getText().toString() );

              // Example: 00:00 and seconds 90 become minutes "01" and seconds "30"; with 00:02
              // already shown, 90 seconds is clamped to "59".
              if(currentHours == 0 && currentMins == 0){

                tempStr = "0" + String.valueOf( currentMins + (tempNum / TimeUtils.SECONDS_PER_MINUTE) ) ;
                popupMinsView.setText(tempStr);

                tempNum = tempNum % TimeUtils.SECONDS_PER_MINUTE;

                tempStr = ((tempNum < 10) ? "0" : "") + String.valueOf(tempNum);
                popupSecsView.setText(tempStr);
              }
              else{
                tempStr = Integer.toString(TimeUtils.SECONDS_PER_MINUTE - 1);
                popupSecsView.setText(tempStr);
              }
            }
            else{
              popupSecsView.setText(tempStr);
            }

            // After the second seconds digit the selection wraps back to hours.
            digitPosition = DigitPosition.FIRST;
            selectedField = TimeField.HOUR;
          }
          break;

        default:
          Log.e("SetButtonTextErr", "Index is: " + String.valueOf(selectedField));
          break;
      }

      // Redraws the highlight, which may have moved to the next field.
      updateSelectionHighlight();
    }

    /**
     * Resets the selected field to "00" and restarts its entry, leaving the selection on the same
     * field.
     */
    void clearField(){

      switch(selectedField){

        case HOUR:
          popupHoursView.setText("00");
          break;

        case MIN:
          popupMinsView.setText("00");
          break;

        case SEC:
          popupSecsView.setText("00");
          break;

        default:
          Log.e("ClearButtonTextErr", "Index is: " + String.valueOf(selectedField));
          break;
      }

      digitPosition = DigitPosition.FIRST;
    }

    /**
     * Cycles HOUR to MIN to SEC to HOUR and restarts entry at the first digit.
     */
    void nextField(){

      switch(selectedField){

        case HOUR:
          selectedField = TimeField.MIN;
          break;

        case MIN:
          selectedField = TimeField.SEC;
          break;

        case SEC:
          selectedField = TimeField.HOUR;
          break;

        default:
          Log.e("NextArrowPressHandleErr", "Index is: " + String.valueOf(selectedField));
          break;
      }

      digitPosition = DigitPosition.FIRST;

      updateSelectionHighlight();
    }

  } // End NumberButtonClickListener class

  /**
   * Called when a setting dialog is dismissed without a choice; only the ringtone dialog has a
   * preview to stop.
   */
  @Override
  public void onEditCancelled(String viewID) {

    // Make sure that any temporary ringtone sound is stopped if spinner list is popped up
    setRingtonePending(false);

    // The null check keeps a missing ID from throwing; onEditConfirmed below does not check its ID
    // for null.
    if(viewID != null && viewID.equals( getString(R.string.RingtoneSpinnerCID)) ) {
      stopService( ringtoneIntent );
    }
  }

  /**
   * Applies a confirmed dialog choice: the view ID chooses the setting, which is stored in
   * whichever model is active and shown in its box.
   */
  @Override
  public void onEditConfirmed(int which, String title, Uri ringtoneURI, String viewID) {

    // Make sure that any temporary ringtone sound is stopped if spinner list is popped up
    setRingtonePending( false );

    // Ringtone: first stop any preview, then work out the label and which ringtone index and URI
    // to store.
    if( viewID.equals( getString(R.string.RingtoneSpinnerCID)) ) {

      stopService( ringtoneIntent );

      boolean selectionError = false;

      // Indexes below 3 with a title are the fixed choices 0 selected tone, 1 none, 2 vibrate; a
      // negative index reaches the default case and is an error.
      if(title != null && which < 3) {

        switch(which) {

          case 0: // Selected ringtone title
            ringtoneView.setText(title);
            break;

          case 1: // None
            ringtoneView.setText(getResources().getString(R.string.countdownTimerNoRingtone));
            break;

          case 2: // Vibrate
            ringtoneView.setText(getResources().getString(R.string.countdownTimerVibrateRingtone));
            break;

          default:
            selectionError = true;
            Log.e("onOkExitError", "Bad switch value of " + which);
            break;
        }
      }
      else if(title != null && title.equals("")){
        // An empty title is treated as an invalid selection
        selectionError = true;
      }
      else if(ringtoneURI != null) {

        if (title != null) {
          ringtoneView.setText(title);
        }else {
          selectionError = true;
          Log.e("onOkExitError2", "Bad values...");
        }
      }else {
        selectionError = true;
        Log.e("onOkExitError3", "Bad values...");
      }

      // On error the box shows the app-wide default ringtone title and the model is given index 0
      // with whatever URI came back, possibly null.
      if(selectionError){

        // Fall back to the default ringtone setting
        ringtoneView.setText (MainScreen.AppSettings.ringtoneTitle);

        int index;
        String resultString = null;

        index = 0;

        // Check to see if returned ringtoneURI is null or not
        if(ringtoneURI != null) resultString = ringtoneURI.toString();

        // Only one model is non-null, so isFullMode must match the mode set in onCreate.
        if(isFullMode)
          fullInterval.setRingtone(index, resultString);
        else
          singleInterval.setRingtone(index, resultString);
      }
      else {

        String resultString = null;

        // Check to see if returned ringtoneURI is null or not
        if(ringtoneURI != null) resultString = ringtoneURI.toString();

        // A valid choice stores the dialog index as is, with the URI as a string or null, for
        // example index 1 with a null URI for none.
        if(isFullMode)
          fullInterval.setRingtone(which, resultString);
        else
          singleInterval.setRingtone(which, resultString);
      }
    }
    else if( viewID.equals( getString(R.string.RingtoneDurationSpinnerCID)) ) {

      // Tone duration: index 0 is the default label, 1 none, 2 one second, and higher indexes up
      // to the maximum are labelled which minus 1 seconds.
      switch (which) {
        case 0:
          durationView.setText(MainScreen.AppSettings.ringtoneDurationLabel);

          if (isFullMode) {
            fullInterval.setDuration(which);
          } else {
            singleInterval.setToneDuration(which);
          }

          break;

        case 1:
          // Index 1 is the "None" duration
          durationView.setText(getResources().getString(R.string.countdownTimerNoRingtone));

          if (isFullMode) {
            fullInterval.setDuration(which);
          } else {
            singleInterval.setToneDuration(which);
          }

          break;

        // The label is fixed text, not a resource string.
        case 2:
          durationView.setText("1 Second");

          if (isFullMode) {
            fullInterval.setDuration(which);
          } else {
            singleInterval.setToneDuration(which);
          }

          break;

        // Indexes above ringtoneDurationMaxIndex are stored as 0, the default.
        default:
          if (which > MainScreen.ringtoneDurationMaxIndex) {

            // You get in here when the user selection is out of range...
            durationView.setText(MainScreen.AppSettings.ringtoneDurationLabel);

            if (isFullMode) {
              fullInterval.setDuration(0);
            } else {
              singleInterval.setToneDuration(0);
            }
          } else {
            // Example: which = 5 shows "4 Seconds" and stores 5.
            String tempString = String.valueOf(which - 1) + " Seconds";
            durationView.setText(tempString);

            if (isFullMode) {
              fullInterval.setDuration(which);
            } else {
              singleInterval.setToneDuration(which);
            }
          }
          break;
      }

      // Disable / re-enable ringtone box as needed
      if (isFullMode) {

        // A duration that TimeUtils resolves to zero disables the ringtone box and shows a
        // zero-duration note; otherwise the box shows the stored ringtone's title again.
        if (TimeUtils.getDurationValue(fullInterval.getDuration(), this) == 0) {

          ringtoneView.setEnabled(false);
          ringtoneView.setText( getString(R.string.RingtoneDurationZeroString) );
        } else {
          ringtoneView.setEnabled(true);
          ringtoneView.setText(fullInterval.getRingtoneTitle(fullInterval.getRingtoneIndex(), fullInterval.getRingtoneUri(), this));
        }
      } else {

        if (TimeUtils.getDurationValue(singleInterval.getToneDuration(), this) == 0) {

          ringtoneView.setEnabled(false);
          ringtoneView.setText( getString(R.string.RingtoneDurationZeroString) );
        } else {
          ringtoneView.setEnabled(true);
          ringtoneView.setText(singleInterval.getRingtoneTitle(singleInterval.getRingtoneIndex(), singleInterval.getRingtoneUri(), this));
        }
      }
    }
    else if( viewID.equals( getString(R.string.ColorBgSpinnerCID)) ) {

      // Index 0 and any invalid selection fall back to the default color
      switch (which){
        case 0: {

          colorView.setText(MainScreen.AppSettings.colorLabel);
          applyColorIcon( MainScreen.AppSettings.colorLabel );

          if(isFullMode) { fullInterval.setBgColor(which); }
          else { singleInterval.setBgColorIndex(which); }

          break;
        }

        default:

          if(which > MainScreen.colorMaxIndex) {

            // You get in here when the user selection is out of range...
            colorView.setText(MainScreen.AppSettings.colorLabel);
            applyColorIcon( MainScreen.AppSettings.colorLabel );

            if(isFullMode) { fullInterval.setBgColor(0); }
            else { singleInterval.setBgColorIndex(0); }

          }
          else {
            if (title != null) {
              colorView.setText(title);
              applyColorIcon(title);

              if(isFullMode) { fullInterval.setBgColor(which); }
              else { singleInterval.setBgColorIndex(which); }
            } else {

              colorView.setText(MainScreen.AppSettings.colorLabel);
              applyColorIcon( MainScreen.AppSettings.colorLabel );

              if(isFullMode) { fullInterval.setBgColor(0); }
              else { singleInterval.setBgColorIndex(0); }
            }
          }

          break;
      }
    }
    else if( viewID.equals( getString(R.string.NotificationTimesSpinnerCID)) ) {

      // The preview label is read back from the model after the index is set, as with the
      // voice-start setting below.
      if (isFullMode) {
        fullInterval.setNotificationIndex( which );
        // The label for the stored index is read back from the model after the index is set, so
        // it shows what was actually stored, as CustomSpinnerDialog labels the same box.
        preNotifView.setText( fullInterval.getSecondsLabel( fullInterval.getNotificationIndex(), this ));
      } else {
        singleInterval.setVoiceNotif( which );
        preNotifView.setText( singleInterval.getSecondsLabel( singleInterval.getVoiceNotif(), this ));
      }

    }
    else if( viewID.equals( getString(R.string.VoiceOnIntervalStartSpinnerCID)) ) {
      // Voice-on-start exists only for single intervals; its row is hidden in full mode, so this
      // branch uses singleInterval without a mode check.
      singleInterval.setVoiceOnStart(which);
      voiceStartView.setText (singleInterval.getOnOffLabel( singleInterval.getVoiceOnStart()));
    }
  }

  /**
   * Puts a circle in the given color at the left of the color box; if creating it throws, a blue
   * icon resource is used instead.
   */
  private void applyColorIcon(String colorName){

    try {
      Drawable[] drawables = new Drawable[4];
      drawables[0] = MainScreen.createColorCircle(colorName, this);

      // Only the left slot is filled; the other three entries stay null, which removes those
      // drawables.
      colorView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
    catch(Exception e){
      Log.e("SetDrawableColorErr", "Color name couldn't be set... name is " + colorName);
      // The intrinsic-bounds variant sizes the fallback icon itself.
      colorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.countdown_timer_icon_blue, 0, 0, 0);
    }
  }

  /**
   * Previews a ringtone item as it is picked in the dialog; other dialogs' selections are ignored
   * here.
   */
  @Override
  public void onSettingSelected(int index, Uri value, String viewIDString) {

    boolean isRingtoneSetting = viewIDString.equals( getString(R.string.RingtoneSpinnerCID));

    try {
      if( isRingtoneSetting ) {

        stopService(ringtoneIntent);

        // True for index 1 or 2 and for negative indexes: 2 previews vibration, 1 plays nothing;
        // index 0 and indexes above 2 fall to the URI checks.
        if (index - 2 <= 0 && index != 0) {

          if (index == 2) {

            ringtoneIntent.putExtra("ringtone_uri", getResources().getString(R.string.countdownTimerVibrateRingtone));
            startService(ringtoneIntent);
          }
        } else if(value != null){

          // Each preview stops the last one first, so only one sound or vibration runs at a time.
          ringtoneIntent.putExtra("ringtone_uri", value.toString());
          startService( ringtoneIntent );
        }
        else if( index == 0 && MainScreen.AppSettings.vibrateEnabled ) {

          // Without a ringtone URI, preview the vibration if vibrate is enabled
          ringtoneIntent.putExtra("ringtone_uri", getResources().getString(R.string.countdownTimerVibrateRingtone));
          startService(ringtoneIntent);
        }
      }
    }
    catch (Exception e){
      Log.e("ErrorInOnItemSelected", "Exception is: " + e.toString());
    }
  }

  /**
   * Plays one preview: the vibrate marker string vibrates once, anything else is parsed as a
   * ringtone URI and played; stopping the service ends it.
   */
  public static class RingtonePlayingService extends Service {

    /**
     * Kept so onDestroy can stop whatever this service started.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;

    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
      try {
        // Reads the "ringtone_uri" extra; a missing extra or a URI RingtoneManager cannot open
        // throws inside the try and is only logged.
        String ringtoneExtra = intent.getExtras().getString("ringtone_uri");

        if (ringtoneExtra != null && ringtoneExtra.equals(getResources().getString(R.string.countdownTimerVibrateRingtone))) {

          vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

          // Pattern {0, 1500}: no delay, then 1500 ms of vibration; -1 means the pattern does not
          // repeat.
          long[] pattern = {0, 1500};
          vibrator.vibrate(pattern, -1);
        } else {

          // Any string that is not the vibrate marker is treated as a ringtone URI.
          ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneExtra));
          ringtone.play();
        }
      }
      catch(Exception e){
        Log.e("OnStartCmdError", "Service Exception is: " + e.toString());
      }

      // START_NOT_STICKY keeps the system from recreating the service to replay a preview after it
      // is killed.
      return START_NOT_STICKY;
    }

    /**
     * stopService from the activity ends here, silencing the ringtone and cancelling the
     * vibration.
     */
    @Override
    public void onDestroy() {

      if(ringtone != null) {
        ringtone.stop();
        ringtone = null;
      }

      if(vibrator != null) {
        vibrator.cancel();
        vibrator = null;
      }

      super.onDestroy();
    }
  }

  /**
   * Context.getDrawable exists only from Lollipop on; older releases set the background by
   * resource ID.
   */
  private void applySelectedStyle(View theView){

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) theView.setBackgroundResource(R.drawable.edit_activity_selected_number);
    else theView.setBackground(getDrawable(R.drawable.edit_activity_selected_number));
  }

  /**
   * Draws a popup field with the normal button background.
   */
  private void applyUnselectedStyle(View theView){

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) theView.setBackgroundResource(R.drawable.start_button);
    else theView.setBackground(getDrawable(R.drawable.start_button));
  }

  /**
   * Highlights the popup field that will take the next digit and draws the other two as
   * unselected.
   */
  private void updateSelectionHighlight(){

    switch(selectedField){

      case HOUR:
        applySelectedStyle(popupHoursView);
        applyUnselectedStyle(popupSecsView);
        applyUnselectedStyle(popupMinsView);
        break;

      case MIN:

        applySelectedStyle(popupMinsView);
        applyUnselectedStyle(popupHoursView);
        applyUnselectedStyle(popupSecsView);
        break;

      case SEC:

        applySelectedStyle(popupSecsView);
        applyUnselectedStyle(popupMinsView);
        applyUnselectedStyle(popupHoursView);
        break;

      default:
        Log.e("UpdateIndicesErr", "Index is: " + selectedField);
        break;
    }
  }

} // End EditIntervalActivity class
