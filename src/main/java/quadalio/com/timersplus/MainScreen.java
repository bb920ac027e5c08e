/*
 * Hosts a two-tab pager, with a countdown page and a stopwatch page, behind a navigation drawer
 * whose list is read from a shared SQLite database, and draws the selected full interval as a
 * table of rows built in code. On every resume, settings are copied from shared preferences into
 * the static AppSettings holder, and other screens read them from there along with the static
 * database handles. When the drawer closes, the stored interval index and drawer selection are
 * compared with the last values used, and the interval table is reloaded or the stopwatch reset
 * only when they differ. In-app billing is set up in initViews, and an owned or bought unlock sets
 * AppSettings.inAppUnlocked and persists it. That flag removes the banner row and the four-item
 * limit on saved timers and stopwatches.
 */
package quadalio.com.timersplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.quadalio.timersplus.R;

import java.util.ArrayList;
import java.util.List;

import quadalio.com.timersplus.broadcast.ActionReceiver;
import quadalio.com.timersplus.broadcast.BillingHelper;
import quadalio.com.timersplus.broadcast.BillingInventory;
import quadalio.com.timersplus.broadcast.BillingPurchase;
import quadalio.com.timersplus.broadcast.BillingResult;

/**
 * Implements the billing receiver, title and timer callbacks so fragments and billing broadcasts
 * can call back into this activity. The database handles, the max indexes, timerState and
 * AppSettings are static, so they outlive any single instance of the activity within the process.
 */
public class MainScreen extends AppCompatActivity implements ActionReceiver.ReceiverListener, TitleCallback, TimerCallbacks
{
    /**
     * Its current item decides which drawer list onResume fills and whether onReset reloads the
     * interval.
     */
    private ViewPager viewPager;
    /**
     * Static so that getDatabaseHelper and getDatabase hand the same helper and connection to
     * other classes. Both are reassigned by each initViews run and closed in onDestroy.
     */
    private static IntervalDatabaseHelper dbHelper;
    private static SQLiteDatabase db;
    /**
     * Set in onCreate. It stays null when the ringtone lookup returns null, because toString then
     * throws, or when the lookup itself throws.
     */
    protected static String defaultRingtoneUri;
    protected static String defaultColorName;
    /**
     * Each max index is the length of a string-array resource minus one, computed in onCreate: an
     * array of 10 entries gives 9. Adding entries to a resource array raises the limit without
     * code changes.
     */
    protected static Integer ringtoneDurationMaxIndex;
    protected static Integer colorMaxIndex;
    protected static Integer voiceNotifyMaxIndex;
    protected static Integer voiceIntervalMaxIndex;
    protected static Bundle timerState = new Bundle();
    /**
     * A change to a value above 0 resets the stopwatch on the next close. Changes to 0 or -1 are
     * recorded without a reset.
     */
    protected static Integer drawerSelection = -1; //Drawer position last selected; compared against drawerIndex when the drawer closes
    /**
     * Chosen by API level, both in initViews and again in onResume. Devices below API 14 and
     * devices at 14 or above read two separate preference files.
     */
    private SharedPreferences prefs;
    /**
     * Looked up from the pager adapter in initViews. It stays null if neither position held a
     * StopwatchFragment, and the stopwatch button handlers check for that before use.
     */
    private ActionListener stopwatchFragment;
    private ListView navList;
    /**
     * The last interval returned by loadFullInterval, or null. The start and edit buttons do
     * nothing useful while it is null, and loadFullInterval(true) reuses it instead of querying
     * the database.
     */
    private FullInterval fullInterval;

    /**
     * Set when an editor is launched and cleared in onResume, so a second tap before this screen
     * returns cannot start a second editor.
     */
    private Boolean editorOpen = false;
    /**
     * Restored from the TabIndexKey preference. onPageSelected compares the new position against
     * it before overwriting it, so reselecting the current tab skips the drawer reload.
     */
    private int currentTab = 0;
    /**
     * Consumed and cleared by the next table rebuild inside loadFullInterval.
     */
    private Boolean scrollToBottom = false;
    private Integer loadedIntervalIndex = -2;  //-2 helps to know if the interval has changed before setting drawer interface
    private Integer drawerIndex = -2; //-2 helps to know if the index has changed before doing Stopwatch reset

    /**
     * Filled by loadFullInterval from FloatTables. Index 0 is time, 1 is name, 2 is ringtone, 3 is
     * the color bar and 4 is the trailing text column. On normal screens the ringtone column is
     * not built, so index 2 goes unused there.
     */
    private float[] columnWeights = new float[5];

        //In App Billing:
    private boolean adsEnabled = true;
    /**
     * The interval position before which the banner row is inserted. It is reset to 0 before each
     * table build, so the ad sits directly under the header row.
     */
    private int adRowIndex = 0;
    /**
     * onDestroy disposes it and sets it to null. Every billing callback checks for null first, so
     * results that arrive after destruction are ignored.
     */
    private BillingHelper billingHelper;
    /**
     * Created and registered only after billing setup succeeds, which is why onDestroy unregisters
     * it only when it is non-null.
     */
    private ActionReceiver billingReceiver;

    /**
     * Receives the inventory query started after billing setup or by onAlarm. It sets the unlock
     * only when a purchase for the remove-ads product is present. A missing purchase leaves the
     * current flag alone, so this path can unlock but never lock again.
     */
    private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener()
    {
        @Override
        public void onInventoryLoaded(BillingResult result, BillingInventory inventory)
        {
            if (billingHelper == null)
            { return; } //If it has been disposed of, exit gracefully

            if (result.isFailure())
            {
                Log.e("InventoryQueryFail", "Failed to query inventory: " + result);
                return;
            }

            // Is the unlock owned?
            BillingPurchase gasPurchase = inventory.getPurchase("remove_ads_unlimited_timers");

            if (gasPurchase != null)
            {
                AppSettings.inAppUnlocked = true;
                // Persisted so that loadUnlockState restores the unlock on the next launch without
                // waiting for a billing query.
                prefs.edit().putBoolean(getString(R.string.InAppUnlockKey), true).apply();
            }
        }
    };

    /**
     * Receives the result of the purchase flow started in startPurchase. Any result that is not a
     * failure unlocks and persists; the product of the returned purchase is not checked.
     */
    private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener()
    {
        @Override
        public void onPurchaseFinished(BillingResult result, BillingPurchase purchase)
        {
            if (billingHelper == null)
            { return; } //If it has been disposed of, exit gracefully

            if (result.isFailure())
            {
                Log.e("ErrInAppPurchaseRes", "Error purchasing: " + result);
                return;
            }

            // bought the premium upgrade!
            AppSettings.inAppUnlocked = true;
            prefs.edit().putBoolean(getString(R.string.InAppUnlockKey), true).apply();
        }
    };

    /**
     * Order matters here. initViews runs before the ad check because it loads
     * AppSettings.inAppUnlocked through loadUnlockState. adsEnabled turns false only when ad
     * initialization throws, and loadFullInterval then never adds the banner row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Prevents the app from re-opening on top of itself when launched again from the launcher
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN))
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_main_screen);

        // The array lengths come from resources, so these limits follow the resource files for the
        // current configuration.
        ringtoneDurationMaxIndex = getResources().getStringArray(R.array.RingtoneDurationArrayEntryAliasID).length - 1;
        colorMaxIndex = getResources().getStringArray(R.array.ColorSelectionListArrayID).length - 1;
        voiceNotifyMaxIndex = getResources().getStringArray(R.array.VoiceNotificationTimes).length - 1;
        voiceIntervalMaxIndex = getResources().getStringArray(R.array.VoiceOnStartIntervalListArrayID).length - 1;

        defaultColorName = getResources().getString(R.string.ColorSelectionDefault);

        try
        {
            //Get the Default Ringtone URI
            defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, 5).toString();
        }
        catch (Exception e)
        {
            Log.w("FailedToGetDefURI", "Default Ringtone Doesn't exist. Exception was: " + e.toString());
            defaultRingtoneUri = null;
        }

        //Other App Initialization Operations:
            initViews();

        //Monetization Setup:
            if (!AppSettings.inAppUnlocked && android.os.Build.VERSION.SDK_INT != 10)  //Ads are skipped on API 10
            {
                try
                {
                    // Skipped when the unlock is already known or on API 10, matching the same API
                    // 10 exclusion in the banner row check.
                    MobileAds.initialize(this, getString(R.string.adMobAppID));
                }
                catch (Exception e)
                {
                    Log.e("ErrorSettingUpAds", "Exception is: " + e.toString() );
                    adsEnabled = false;
                }
            }
    } //End onCreate Function

    /**
     * Builds everything the screen needs in a fixed order: database handles, toolbar, drawer
     * toggle, pager and tabs, preferences, the stopwatch reference, billing setup and unlock
     * state. onResume calls it again when a drawer refresh fails while the database is closed,
     * which creates a new BillingHelper and adds another drawer listener.
     */
    private void initViews()
    {
        //Database Object Initialization:
        dbHelper = IntervalDatabaseHelper.getInstance(this);
        // Both handles are static, so reassigning them here replaces the ones other classes get
        // from getDatabase and getDatabaseHelper.
        db = dbHelper.getWritableDatabase();

        //ActionBar Setup:
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try
        {
            setSupportActionBar(toolbar);
            // Enables the toolbar's home button, which the drawer toggle below uses as its drawer
            // icon.
            if (getSupportActionBar() != null)
                {getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
        }
        catch (Exception e)
        {
            Log.e("SetDisplayHomeAsUpErr", "Exception is: " + e.toString());
        }

        //Drawer Layout Setup:
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Changes to AppSettings.fullIntervalIndex and drawerSelection made while the drawer is
        // open are acted on here, when the drawer closes.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);

                //If the interval index has changed, reload the Full Interval and populate the view!
                if (!AppSettings.fullIntervalIndex.equals(loadedIntervalIndex))
                {
                    loadFullInterval(false);
                    loadedIntervalIndex = AppSettings.fullIntervalIndex;
                    adRowIndex = 0;
                }

                //Call Stopwatch Reset, but only if the selection has changed
                try
                {
                    // Worked example: starting from drawerIndex -2 and drawerSelection -1, the
                    // first close copies -1 and skips the reset. A later selection of 3 copies 3
                    // and resets. Closing again with 3 still selected does nothing until onRefresh
                    // sets drawerIndex back to -1.
                    if (!drawerSelection.equals(drawerIndex))
                    {
                        drawerIndex = drawerSelection;
                        if (drawerIndex > 0)
                            {stopwatchFragment.resetStopwatch();}
                    }
                }
                catch (Exception e)
                {
                    Log.e("ExceptionOnDrawerClose", "Exception is: " + e.toString());
                }

            } //end onDrawerClosed

            @Override
            public void onDrawerOpened(View view)
            {
                super.onDrawerOpened(view);
            } //end onDrawerOpened

        }; //end drawerListener
        // syncState after adding the listener lines the toolbar icon up with the drawer's current
        // open or closed state.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        fullInterval = null;
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The page listener installed here reads prefs. prefs is assigned below, before
        // setCurrentItem can trigger that listener.
        setupPager(viewPager);

        //Shared Preference Setup:
        //API 14 and up uses its own preference file
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            prefs = getSharedPreferences("SettingsActivityPrefs_v14", MODE_PRIVATE);
        }
        else
        {
            prefs = getSharedPreferences("SettingsActivityPrefs", MODE_PRIVATE);
        }

        currentTab = prefs.getInt(getString(R.string.TabIndexKey), 0);
        viewPager.setCurrentItem(currentTab);

        // The posted call runs onPageSelected for the restored tab once the pager is attached, so
        // the title and drawer header match it. Because currentTab already equals that position,
        // the call skips the drawer and interval reload; onResume fills the drawer afterwards.
        viewPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                pageChangeListener.onPageSelected(currentTab);
            }
        });


        //The Tabs... (The Tablayout that contains the tabs)
        TabLayout tablayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle, which returns the titles passed to
        // addFragment.
        tablayout.setupWithViewPager(viewPager);

        //Load the Stopwatch Fragment (If it Exists Already):
        try
        {
            // getItem returns the stored fragment rather than creating one, so this reference is
            // the fragment the pager shows. The cast fails when position 1 holds the countdown
            // fragment, so position 0 is tried next.
            stopwatchFragment = (StopwatchFragment)((FragmentPagerAdapter) viewPager.getAdapter()).getItem(1);
        }
        catch (Exception e)
        {
            Log.e("S-watchInterfaceSetErr", "Error setting stopwatch interface. Exception is: " + e.toString());
            try
            {
                //If it didn't get found, check 1 other position
                stopwatchFragment = (StopwatchFragment)((FragmentPagerAdapter) viewPager.getAdapter()).getItem(0);
            }
            catch (Exception e1)
            {
                Log.e("S-watchInterfaceSetErr1", "Error setting stopwatch interface. Exception is: " + e1.toString());
            }
        }

        //In App Billing Setup:
        try
        {
            // The key built by buildBillingKey is handed straight to the BillingHelper
            // constructor.
            String base64EncodedPublicKey = this.buildBillingKey();

            //Create the Helper:
            billingHelper = new BillingHelper(this, base64EncodedPublicKey);

            // Check Billing is supported and connected successfully
            billingHelper.startSetup(new BillingHelper.SetupListener()
            {
                @Override
                public void onSetupFinished(BillingResult result)
                {
                    if (!result.isSuccess())
                    {
                        Log.e("IAB_ERR", "IAB Failed to get setup: " + result.toString());
                    }
                    else
                    {
                        //Check that hasn't been disposed of!!
                        if (billingHelper == null)
                        { return; }

                        //Register the Broadcast Receiver that receives notices for billing!
                        billingReceiver = new ActionReceiver(MainScreen.this);
                        IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        registerReceiver(billingReceiver, intentFilter);

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        // ONLY if unlock not owned though!
                        if (!AppSettings.inAppUnlocked)
                        {
                            try
                            {
                                if (billingHelper != null)
                                {
                                    billingHelper.queryInventoryAsync(inventoryListener);
                                }
                            }
                            catch (BillingHelper.AsyncInProgressException e)
                            {
                                Log.e("AsyncInProgErr", "Exception is: " + e.toString());
                            }
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e("InAppBillingErr", "Exception is: " + e.toString());
        }

        //Load the In App State once MainScreen is done!
        try
        {
            // Runs synchronously, before billing setup finishes, so the persisted flag is in place
            // for the ad and limit checks right away. A later inventory result can only turn the
            // flag on.
            loadUnlockState();
        }
        catch (Exception e)
        {
            Log.e("ErrLoadingSharedPref", "Exception is: " + e.toString());
        }
    } //End initViews

    /**
     * Only one billing operation may run at a time. If a query or purchase is still in progress,
     * the exception is logged and this refresh is dropped.
     */
    @Override
    public void onAlarm()
    {
        //A billing broadcast was received... check purchased items again!
        try
        {
            billingHelper.queryInventoryAsync(inventoryListener);
        }
        catch (BillingHelper.AsyncInProgressException e)
        {
            Log.e("RxBroadcastIABErr", "Error querying inventory. Another async operation in progress." );
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Runs on every return from the editor, settings or timer screens. It reloads all preferences
     * into AppSettings, including fullIntervalIndex, and then refills the drawer list for the
     * visible tab.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Re-enables the editor launch guard now that this screen is in front again.
        editorOpen = false;

        // Reselected here too, so a resume without a fresh initViews still reads the file for this
        // API level.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            prefs = getSharedPreferences("SettingsActivityPrefs_v14", MODE_PRIVATE);
        }
        else
        {
            prefs = getSharedPreferences("SettingsActivityPrefs", MODE_PRIVATE);
        }
        loadPreferences();

        try
        {
            // The pager holds two pages, so the last branch, which fills both lists and leaves the
            // stopwatch list showing, runs only for a position outside 0 and 1.
            if (viewPager.getCurrentItem() == 0)
                {populateCountdownDrawer();}
            else if (viewPager.getCurrentItem() == 1)
                {populateStopwatchDrawer();}
            else
            {
                populateCountdownDrawer();
                populateStopwatchDrawer();
            }
        }
        catch (Exception e)
        {
            //Just in case the database is down, reinitialize everything
            if (!db.isOpen())
                {initViews();}
        }

        //Clear the "Keep Screen On" item... mostly for dealing with Back Button.
        try
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e)
        {
            //Just continue
        }
    } //End onResume Function

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Teardown order: the billing receiver is unregistered, then billing is disposed and nulled so
     * late callbacks return early. After that the shared database helper and connection are
     * closed. Callers of getDatabase see that closed connection until the next initViews.
     */
    @Override
    public void onDestroy()
    {
        //Unregister the Broadcastreceiver for Billing Stuff:
        if (billingReceiver != null)
            {unregisterReceiver(billingReceiver);}

        //Dispose of the In-App Billing
        try
        {
            if (billingHelper != null)
            {
                billingHelper.dispose();
                billingHelper = null;
            }
        }
        catch (Exception e)
            { /*Just Continue*/ }

        //Destroy remaining activity items:
        if (dbHelper != null)
            {dbHelper.close();}

        if (db != null)
            {db.close();}

        super.onDestroy();
    } //end onDestroy

    /**
     * Returns the helper set by the most recent initViews, or null before the first run.
     */
    public static IntervalDatabaseHelper getDatabaseHelper()
    {
        return dbHelper;
    }

    /**
     * Returns the connection opened by the most recent initViews. onDestroy closes it without
     * clearing the field.
     */
    public static SQLiteDatabase getDatabase()
    {
        return db;
    }

    /**
     * After a configuration change, the fragment manager still holds the previous fragments, and
     * they are handed to the new adapter instead of fresh instances. The adapter must end up with
     * the countdown fragment at position 0 and the stopwatch at position 1, because tab handling
     * elsewhere assumes that order.
     */
    private void setupPager(ViewPager viewPager)
    {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // A null list means a fresh start with no restored fragments.
        if (getSupportFragmentManager().getFragments() == null)
        {
            adapter.addFragment(new CountdownFragment(), "Countdown");
            adapter.addFragment(new StopwatchFragment(), "Stopwatch");
        }
        else //If Fragments Already Exist (and about to be recreated) Add the Old version instead!
        {
            try
            {
                //The cast throws if the Countdown fragment is not at position 1
                CountdownFragment countdownFragment = (CountdownFragment)getSupportFragmentManager().getFragments().get(1);
                adapter.addFragment(getSupportFragmentManager().getFragments().get(1), "Countdown");
                adapter.addFragment(getSupportFragmentManager().getFragments().get(0), "Stopwatch");
            }
            catch (Exception e)
            {
                try
                {
                    // Here index 0 is taken as the countdown fragment. If either index is missing,
                    // the next catch creates both fragments anew.
                    adapter.addFragment(getSupportFragmentManager().getFragments().get(0), "Countdown");
                    adapter.addFragment(getSupportFragmentManager().getFragments().get(1), "Stopwatch");
                }
                catch (Exception e1)
                {
                    Log.e("SetAdapterErr", "Exception is: " + e1.toString());
                    adapter.addFragment(new CountdownFragment(), "Countdown");
                    adapter.addFragment(new StopwatchFragment(), "Stopwatch");
                }
            }
        }

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(pageChangeListener);

        // A limit of 2 keeps both pages and their views alive, so switching tabs does not destroy
        // the table that loadFullInterval built.
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * The first back press only closes an open drawer. With the drawer closed, back is handled
     * normally.
     */
    @Override
    public void onBackPressed()
    {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else
        {
            super.onBackPressed();
        }
    } //End onBackPressed

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_screen, menu);
        return true;
    }

    /**
     * Every handled item still falls through to the superclass, and the superclass result is what
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        switch(id)
        {
            case R.id.action_settings:
                openSettings();
                break;
            case R.id.action_help:
                openHelp();
                break;
            case R.id.action_rate_app:
                rateApp();
                break;
            case R.id.action_remove_ads:
                removeAds();
                break;
            default:
                Log.e("OnOptionsSelError", "Somehow in the default case. ID is: " + id);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by fragments through TitleCallback. Without a support action bar, the title is
     * dropped and an error is logged.
     */
    @Override
    public void setScreenTitle(String title)
    {
        if (this.getSupportActionBar() != null)
            {getSupportActionBar().setTitle(title);}
        else
            {Log.e("onFragInteractionErr", "getSupportActionBar returned null!!");}
    }


    //Repopulates the drawer list for the given fragment title
    @Override
    public void refreshDrawer(String fragmentTitle)
    {
        if (fragmentTitle.equals(getString(R.string.countdown_fragment_title)))
        {
            populateCountdownDrawer();
        }
        else if (fragmentTitle.equals(getString(R.string.stopwatch_fragment_title)))
        {
            populateStopwatchDrawer();
        }
        else
        {
            Log.e("InvalidFragmentName", "In UpdateNavBar");
        }
    } //End refreshDrawer method!

    //Stopwatch REFRESH LOGIC
    @Override
    public void onRefresh()
    {
        drawerIndex = -1; //so the next drawer close triggers a reset
    }

    @Override
    public void onIndexSelected(int selectedIndex)
    {
        drawerIndex = selectedIndex;
    }

    /**
     * Reloads from the database rather than from memory, so the table reflects the saved interval.
     * Failures that escape loadFullInterval's own handling are logged, and the view stays as it
     * was.
     */
    @Override
    public void onReset() //Triggers if it is a new or reverted Interval
    {
        try
        {
            if (viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == 1)
            {
                loadFullInterval(false);
            }
        }
        catch (Exception e)
        {
            Log.e("LoadNewFIInMemErr", "Exception is: " + e.toString() );
        }
    } //End onReset

    @Override //Passes the title along to refreshDrawer
    public void onTitleEntered(String t)
    {
        refreshDrawer(t);
    }
    //END STOPWATCH REFRESH LOGIC.

    private void populateCountdownDrawer()
    {
        ArrayList<FullInterval> items = MainScreen.getDatabaseHelper().getAllFullIntervals(MainScreen.getDatabase());
        DrawerTimerAdapter adapter = new DrawerTimerAdapter(this,R.layout.custom_drawer_layout, items);
        navList = (ListView) findViewById(R.id.nav_view_ListViewID);
        navList.setAdapter(adapter);
    }

    /**
     * Reads every saved stopwatch and replaces the shared drawer list's adapter with a new
     * stopwatch adapter.
     */
    private void populateStopwatchDrawer()
    {
        ArrayList<Stopwatch> items = MainScreen.getDatabaseHelper().getAllStopwatches(MainScreen.getDatabase());
        StopwatchAdapter adapter = new StopwatchAdapter(this, R.layout.custom_drawer_stopwatch_layout, items);
        navList = (ListView) findViewById(R.id.nav_view_ListViewID);
        navList.setAdapter(adapter);
    }

    //************************
    //MONETIZATION STUFF HERE.
    //***
    public void rateApp()
    {
        String appPackageName = getPackageName();
        try
        {
            Intent marketIntent = buildMarketIntent("market://details", appPackageName);
            startActivity(marketIntent);
        }
        catch (Exception e) //Catch, in case there's no market installed.
        {
            Log.e("NoMarket", "No android market: " + e.toString());
            Intent marketIntent = buildMarketIntent("https://play.google.com/store/apps/details", appPackageName);
            startActivity(marketIntent);
        }
    } //end rateApp

    /**
     * Menu path: passing false skips the confirmation dialog and starts the purchase at once.
     */
    public void removeAds()
    {
        //Kick Off Purchasing Process:
        showRemoveAdsDialog(false);
    }

    public void openHelp()
    {
        try
        {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }
        catch (Exception e)
        {
            Log.e("HelpMenuFail", "Failed to open help menu. Exception is: " + e.toString() );
        }
    }

    /**
     * Chooses the settings screen using the same API 14 split that selects the preferences file in
     * initViews and onResume.
     */
    public void openSettings()
    {
        //API 14 and up uses its own settings activity
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            Intent intent = new Intent(this, SettingsActivity_v14.class);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
    } //end Open Settings

    /**
     * Builds the URI by appending ?id= and the package name to baseUri. NO_HISTORY keeps the store
     * screen out of this app's back stack. MULTIPLE_TASK together with NEW_DOCUMENT opens it as
     * its own task.
     */
    private Intent buildMarketIntent(String baseUri, String packageName)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", baseUri, packageName)));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) //API 21 or above
        {
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    } //end build market intent
    //***
    //END MONETIZATION STUFF
    //************************


    //ENUMERATORS:
    //************************
    enum EditMode { EDIT_SINGLE, NEW_SINGLE, NEW_FULL, EDIT_FULL }
    //************************


    //****************************************
    //START COUNTDOWN - NEW TIMER TAB BUTTONS
    //****************************************
    public void OnClickStartCountdown(View view)
    {
        if (fullInterval != null)
        {
            Intent intent = new Intent(this, CountdownTimerScreen.class);
            intent.putExtra(getString(R.string.CountdownTimerPassFullIntervalToScreenID), fullInterval);
            startActivity(intent);
        }
        else
        {
            Toast.makeText(this, "Need to create a new Countdown Timer or load a saved one!", Toast.LENGTH_SHORT).show();
        }
    } //end OnClickStartCountdown

    /**
     * Limit example: with 4 saved intervals and no unlock, the purchase dialog appears. With 3
     * saved, or when unlocked, the editor opens on an empty FullInterval. Request code 51 routes
     * the result to the branch that stores the new interval's index.
     */
    public void OnClickNewFullInterval(View view)
    {
        if (!editorOpen)
        {
            //If 4 or more TIMERS exist AND NOT unlocked, request to pay!
            if (dbHelper.countFullIntervals(db) >= 4 && !AppSettings.inAppUnlocked)
            {
                showRemoveAdsDialog(true);
            }
            else
            {
                editorOpen = true;
                FullInterval newInterval = new FullInterval();
                Intent intent = new Intent(this,  EditIntervalActivity.class);

                intent.putExtra(getString(R.string.fullIntervalClassParcelID), newInterval);
                intent.putExtra(getString(R.string.EditOrNewIntervalIDForBundle), MainScreen.EditMode.NEW_FULL);

                startActivityForResult(intent, 51);
            }
        }
    } //end onClickAddFullInterval

    /**
     * Applies the same four-item free limit as intervals, counted over saved stopwatches. The save
     * itself is delegated to the stopwatch fragment.
     */
    public void OnClickSaveStopwatch(View view)
    {
        if (stopwatchFragment != null)
        {
            //If 4 or more stopwatches exist AND NOT unlocked, request to pay!
            if (dbHelper.countStopwatches(db) >= 4 && !AppSettings.inAppUnlocked)
            {
                showRemoveAdsDialog(true);
            }
            else
            {
                stopwatchFragment.saveStopwatch(view);
            }
        }
    }

    public void OnClickStartStopwatch(View view)
    {
        if (stopwatchFragment != null)
        {
            stopwatchFragment.startStopwatch(view);
        }
    }

    public void OnClickClearLapStopwatch(View view)
    {
        if (stopwatchFragment != null)
        {
            stopwatchFragment.clearLap(view);
        }
    }
    //****************************************
    //END COUNTDOWN - NEW TIMER TAB BUTTONS
    //****************************************

    private void showRemoveAdsDialog(boolean isNewTimer)
    {
        if (isNewTimer)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.timersInAppCustomDialogTitle));
            builder.setMessage(getString(R.string.countdownDialogInAppCustomMessage));
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    startPurchase();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        else
        {
            startPurchase();
        }
    } //end showRemoveAdsDialog

    /**
     * Request code 10005 is not one of the local cases in onActivityResult, so its result reaches
     * billingHelper.handleActivityResult through the default branch. Nothing happens when billing
     * setup never produced a helper.
     */
    private void startPurchase()
    {
        //Kick Off Purchasing Process:
        if (billingHelper != null)
        {
            try
            {
                billingHelper.launchPurchaseFlow(this, "remove_ads_unlimited_timers", 10005, purchaseListener);
            }
            catch (Exception e)
            {
                Log.e("IabAsyncErr2", "Exception is: " + e.toString());
                Toast.makeText(MainScreen.this, getString(R.string.inAppFailedToLoad), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Codes 51 and 52 come from the editor launches in this class. Code 53 also reloads but first
     * asks for a scroll to the bottom. Any other code goes to billing first, and to the superclass
     * only if billing does not handle it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 51:
                if (resultCode == RESULT_OK && data != null)
                {
                    // The default of 1 applies when the editor returned no index. The index is
                    // persisted at once because onResume runs after this result and its
                    // loadPreferences would otherwise restore the old value.
                    AppSettings.fullIntervalIndex = data.getIntExtra(getString(R.string.EditIntResultFullIntervalID), 1);
                    prefs.edit().putInt(getString(R.string.FullIntervalIndexKey), AppSettings.fullIntervalIndex).apply();
                    loadFullInterval(false);
                }
                break; //end new FI
            case 52:
                if (resultCode == RESULT_OK)
                {
                    // Editing keeps the same index, so only a reload from the database is needed.
                    loadFullInterval(false);
                }
                break; //end edit full Int
            case 53:
                if (resultCode == RESULT_OK)
                {
                    // Set before loading, so the table built by this call scrolls to the new
                    // interval. The flag is consumed by that rebuild.
                    scrollToBottom = true;
                    loadFullInterval(false);
                }
                break;
            default:
                if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data))
                {
                    // not handled by in-app billing, so handle it ourselves
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    } //end onActivityResult


    //**********************************
    //VIEW, UTILS & HELPER-FRAG METHODS
    //**********************************
    public void OnClickEditFullInterval(View view)
    {
        if (!editorOpen)
        {
            if (fullInterval != null)
            {
                editorOpen = true;
                Intent intent = new Intent(this,  EditIntervalActivity.class);
                intent.putExtra(getString(R.string.fullIntervalClassParcelID), fullInterval);
                intent.putExtra(getString(R.string.EditOrNewIntervalIDForBundle), MainScreen.EditMode.EDIT_FULL);
                startActivityForResult(intent, 52);
            }
            else
            {
                Log.e("OnClickEditFullErr", "Full Interval is null!");
            }
        } //end editorOpen check
    } //end OnClickEdit


    //UTILITIES
    public static int dpToPx(int dp, Context context)
    {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    } //end dpToPx function

    /**
     * Makes a 20 dp oval filled with the named color. The text is either a color name, the marker
     * string alone, or the marker followed by " - " and a color name. The marker stands for the
     * global default color held in AppSettings.colorLabel.
     */
    public static GradientDrawable createColorCircle(String text, Context context)
    {
        GradientDrawable gd = new GradientDrawable();
        int colorNum = 0;

        String defaultRingtone = context.getString(R.string.countdownTimerDefaultRingtone);
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(ContextCompat.getColor(context, R.color.BlueGradient));
        gd.setBounds(0, 0, dpToPx(20, context), dpToPx(20, context));

        // Example: if the marker alone arrives and colorLabel is marker + " - Green", the replace
        // yields that label and stripping the prefix leaves Green. A value like marker + " - Red"
        // takes the else branch and becomes Red.
        if (text.equals(defaultRingtone))
        {
            text = text.replace(defaultRingtone, AppSettings.colorLabel);
            if (text.contains(defaultRingtone + " - "))
                {text = text.replace(defaultRingtone + " - ", "");}
        }
        else if (text.contains(defaultRingtone + " - "))
            {text = text.replace(defaultRingtone + " - ", "");}

        // Matching is against fixed English names. Any text that differs, including a translated
        // name, falls to -1, is logged, and keeps the blue fill.
        switch (text)
        {
            case "Blue":
                colorNum = 0;
                break;
            case "Green":
                colorNum = 1;
                break;
            case "Orange":
                colorNum = 2;
                break;
            case "Red":
                colorNum = 3;
                break;
            case "Pink":
                colorNum = 4;
                break;
            case "Purple":
                colorNum = 5;
                break;
            case "Dark Gray":
                colorNum = 6;
                break;
            case "Light Gray":
                colorNum = 7;
                break;
            case "Light Blue":
                colorNum = 8;
                break;
            case "Light Green":
                colorNum = 9;
                break;
            default:
                colorNum = -1;
                break;
        } //End switch for colorText

        switch (colorNum)
        {
            // Blue needs no call because the base fill set above is already BlueGradient.
            case 0:
                break;
            case 1:
                gd.setColor(ContextCompat.getColor(context, R.color.GreenSolid));
                break;
            case 2:
                gd.setColor(ContextCompat.getColor(context, R.color.OrangeGradient));
                break;
            case 3:
                gd.setColor(ContextCompat.getColor(context, R.color.RedGradientEnd));
                break;
            case 4:
                gd.setColor(ContextCompat.getColor(context, R.color.PinkGradient));
                break;
            case 5:
                gd.setColor(ContextCompat.getColor(context, R.color.PurpleSolid));
                break;
            case 6:
                gd.setColor(ContextCompat.getColor(context, R.color.DarkGraySolid));
                break;
            case 7:
                gd.setColor(ContextCompat.getColor(context, R.color.LightGraySolid));
                break;
            case 8:
                gd.setColor(ContextCompat.getColor(context, R.color.LightBlueGradient));
                break;
            case 9:
                gd.setColor(ContextCompat.getColor(context, R.color.LightGreenSolid));
                break;
            default:
                Log.e("SetDrawableColorErr2", "Color name doesn't contain a color... name is " + text);
                break;
        } //End switch for colorNum

        return gd;
    } //end Create Color Circle

    /**
     * Resolves the name the same way as createColorCircle, but produces a thin rectangle sized by
     * screen class: 40 x 2 dp on extra-large, 35 x 2 dp on large, and 30 x 1 dp otherwise. The
     * bounds matter because loadFullInterval passes the result to setCompoundDrawables, which
     * draws with the drawable's own bounds.
     */
    public GradientDrawable createColorBar(String text, Context context)
    {
        GradientDrawable gd = new GradientDrawable();
        int colorNum = 0;

        String defaultRingtone = context.getString(R.string.countdownTimerDefaultRingtone);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(ContextCompat.getColor(context, R.color.BlueGradient));
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            gd.setBounds(0, 0, dpToPx(40, context), dpToPx(2, context));
        }
        else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            gd.setBounds(0, 0, dpToPx(35, context), dpToPx(2, context));
        }
        else
        {
            gd.setBounds(0, 0, dpToPx(30, context), dpToPx(1, context));
        }

        if (text.equals(defaultRingtone))
        {
            text = text.replace(defaultRingtone, AppSettings.colorLabel);
            if (text.contains(defaultRingtone + " - "))
                {text = text.replace(defaultRingtone + " - ", "");}
        }
        else if (text.contains(defaultRingtone + " - "))
            {text = text.replace(defaultRingtone + " - ", "");}

        switch (text)
        {
            case "Blue":
                colorNum = 0;
                break;
            case "Green":
                colorNum = 1;
                break;
            case "Orange":
                colorNum = 2;
                break;
            case "Red":
                colorNum = 3;
                break;
            case "Pink":
                colorNum = 4;
                break;
            case "Purple":
                colorNum = 5;
                break;
            case "Dark Gray":
                colorNum = 6;
                break;
            case "Light Gray":
                colorNum = 7;
                break;
            case "Light Blue":
                colorNum = 8;
                break;
            case "Light Green":
                colorNum = 9;
                break;
            default:
                colorNum = -1;
                break;
        } //End switch for colorText

        //Orange, red, and purple use lighter versions for the bar
        switch (colorNum)
        {
            case 0:
                break;
            case 1:
                gd.setColor(ContextCompat.getColor(context, R.color.GreenSolid));
                break;
            case 2:
                gd.setColor(ContextCompat.getColor(context, R.color.lighterOrange));
                break;
            case 3:
                gd.setColor(ContextCompat.getColor(context, R.color.lighterRed));
                break;
            case 4:
                gd.setColor(ContextCompat.getColor(context, R.color.PinkGradient));
                break;
            case 5:
                gd.setColor(ContextCompat.getColor(context, R.color.lighterPurple));
                break;
            case 6:
                gd.setColor(ContextCompat.getColor(context, R.color.DarkGraySolid));
                break;
            case 7:
                gd.setColor(ContextCompat.getColor(context, R.color.LightGraySolid));
                break;
            case 8:
                gd.setColor(ContextCompat.getColor(context, R.color.LightBlueGradient));
                break;
            case 9:
                gd.setColor(ContextCompat.getColor(context, R.color.LightGreenSolid));
                break;
            default:
                Log.e("SetDrawableColorErr2", "Color name doesn't contain a color... name is " + text);
                break;
        } //End switch for colorNum

        return gd;
    } //end Create Color Bar

    /**
     * Builds the interval table and is called from drawer close, tab change, onReset and editor
     * results. With useMemory true and an interval already held, nothing is queried or rebuilt,
     * and the held object is returned. Otherwise it reads the interval at
     * AppSettings.fullIntervalIndex, persists that index, and rebuilds the table: header row,
     * optional banner row, one row per single interval, and the add row.
     */
    public FullInterval loadFullInterval(boolean useMemory)
    {
        int largeScreen = 0;
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        //Column weights depend on the screen size
        if (screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE && screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            System.arraycopy(FloatTables.normalScreenWeights, 0, columnWeights, 0, 5);
        }
        else
        {
            System.arraycopy(FloatTables.largeScreenWeights, 0, columnWeights, 0, 5);
            largeScreen = 1;
        }

        // Enabled up front. clearIntervalView disables it again when nothing can be shown.
        findViewById(R.id.floatingActionButtonEdit).setEnabled(true);
        boolean returningFullInt = false, renewSharedPref = false;
        FullInterval fullInt = null;

        try
        {
            // Recorded before loading, so onDrawerClosed treats this index as already loaded even
            // if the load fails.
            loadedIntervalIndex = AppSettings.fullIntervalIndex;

            if (useMemory && fullInterval != null)
            {
                //Reuse the interval in memory; the view is left as it is
                fullInt = fullInterval;
            }
            else
            {
                fullInt = dbHelper.getFullInterval(AppSettings.fullIntervalIndex, db);

                renewSharedPref = true;
                returningFullInt = true;
            }

            if (renewSharedPref)
            {
                prefs.edit().putInt(getString(R.string.FullIntervalIndexKey), loadedIntervalIndex).apply();
            }

            // returningFullInt is true only on the database path, so the memory path leaves the
            // existing rows untouched.
            if (fullInt != null && returningFullInt)
            {
                // ****************************
                // START BUILDING THE VIEW HERE
                // ****************************
                ((TextView) findViewById(R.id.CountdownTimerIntervalTitleID)).setText(fullInt.getTitle());
                ((TextView) findViewById(R.id.CountdownTimerMainTimeTimeID)).setText(TimeUtils.formatPacked(fullInt.getTotalTime()));

                TableLayout ll_timers = (TableLayout) findViewById(R.id.SingleIntervalTableID);
                // Old rows, including any earlier banner row, are discarded before rebuilding.
                ll_timers.removeAllViews();

                //Header row for the full interval
                TableRow titleRow = new TableRow(this);
                titleRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
                titleRow.setGravity(Gravity.CENTER_HORIZONTAL);
                setRowBackground(titleRow, R.drawable.scrollable_ripple);
                titleRow.setPadding(0, dpToPx(6,this), 0, dpToPx(3,this));

                TextView tvTimeHdr = new TextView(this);
                tvTimeHdr.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeights[0]));
                tvTimeHdr.setGravity(Gravity.CENTER_VERTICAL);
                tvTimeHdr.setPadding(0, 0, dpToPx(2,this), 0);
                tvTimeHdr.setMaxLines(1);
                tvTimeHdr.setEllipsize(TextUtils.TruncateAt.END);
                tvTimeHdr.setHorizontallyScrolling(true);
                tvTimeHdr.setTypeface(null, Typeface.BOLD);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    tvTimeHdr.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.lock_icon,0,0, 0);
                }
                else
                {
                    tvTimeHdr.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon,0,0, 0);
                }
                tvTimeHdr.setCompoundDrawablePadding(dpToPx(6,this));
                tvTimeHdr.setText(TimeUtils.formatPacked(fullInt.getTotalTime()));

                titleRow.addView(tvTimeHdr);

                TextView tvRunHdr = new TextView(this);
                tvRunHdr.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeights[1]));
                tvRunHdr.setPadding(dpToPx(5,this), 0, dpToPx(3,this), 0); //indent the run text a tad
                tvRunHdr.setMaxLines(1);
                tvRunHdr.setEllipsize(TextUtils.TruncateAt.END);
                tvRunHdr.setHorizontallyScrolling(true);
                tvRunHdr.setTypeface(null, Typeface.BOLD);
                tvRunHdr.setText(fullInt.getName());

                titleRow.addView(tvRunHdr);

                if (largeScreen != 0)
                {
                    TextView tvRingtoneHdr = new TextView(this);
                    tvRingtoneHdr.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeights[2]));
                    tvRingtoneHdr.setPadding(dpToPx(5,this), 0, dpToPx(3,this), 0);
                    tvRingtoneHdr.setMaxLines(1);
                    tvRingtoneHdr.setEllipsize(TextUtils.TruncateAt.END);
                    tvRingtoneHdr.setHorizontallyScrolling(true);
                    tvRingtoneHdr.setTypeface(null, Typeface.BOLD);
                    // A stored duration of exactly 1 shows the no-ringtone text instead of a
                    // ringtone title. The same test is applied to each interval row below.
                    if (fullInt.getDuration() == 1)
                    {
                        tvRingtoneHdr.setText(getString(R.string.countdownTimerNoRingtone));
                    }
                    else
                    {
                        tvRingtoneHdr.setText(fullInt.getRingtoneTitle(fullInt.getRingtoneIndex(), fullInt.getRingtoneUri(), this));
                    }

                    titleRow.addView(tvRingtoneHdr);
                }

                //Basic Color Information
                FrameLayout fl_color = new FrameLayout(this);
                fl_color.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, columnWeights[3]));
                String[] colorList = getResources().getStringArray(R.array.ColorSelectionListArrayID);

                TextView tvColor = new TextView(this);
                tvColor.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                tvColor.setPadding(dpToPx(5,this), 0, dpToPx(5,this), 0);
                // bgColor indexes the color name array, so it must lie within 0 to colorMaxIndex.
                // Otherwise the lookup throws and the catch clears the whole view.
                tvColor.setCompoundDrawables(createColorBar(colorList[fullInt.getBgColor()], this), null, null, null);

                //CENTER THIS
                FrameLayout.LayoutParams tvDefaults = (FrameLayout.LayoutParams)tvColor.getLayoutParams();
                tvDefaults.gravity = Gravity.CENTER;
                tvColor.setLayoutParams(tvDefaults);
                fl_color.addView(tvColor);

                titleRow.addView(fl_color);

                //Text Column:
                TextView tvOverLen = new TextView(this);
                tvOverLen.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeights[4]));
                tvOverLen.setMaxLines(1);
                tvOverLen.setEllipsize(TextUtils.TruncateAt.END);
                tvOverLen.setGravity(Gravity.CENTER_VERTICAL);
                tvOverLen.setText("");
                titleRow.addView(tvOverLen);

                ll_timers.addView(titleRow);

                // ******************************************************************
                // THIS LOOP CREATES EACH ROW OF DATA (plus one ad row if ads are on)
                // ******************************************************************
                Integer intervalCount = fullInt.getIntervals().size();

                adRowIndex = 0;
                int loadingIndex = 0;
                int adShown = 0;
                // adShown latches after one banner per table. Starting it at 1 when unlocked keeps
                // the ad branch from ever running.
                if (AppSettings.inAppUnlocked)
                {
                    //If unlocked, no ad is shown, so don't try below...
                    adShown = 1;
                }
                while (loadingIndex < intervalCount)
                {
                    TableRow intervalRow = new TableRow(this);
                    intervalRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
                    intervalRow.setGravity(Gravity.CENTER_HORIZONTAL);

                    // ****
                    //Set Background Color based on odd/even rows
                    // ****
                    if (loadingIndex % 2 == 0)
                        {setRowBackground(intervalRow, R.drawable.odd_scrollable_ripple);}
                    else
                        {setRowBackground(intervalRow, R.drawable.scrollable_ripple);}

                    //AdMob Integration: the ad row does not advance the interval index
                    if (loadingIndex == adRowIndex && adShown == 0 && adsEnabled && android.os.Build.VERSION.SDK_INT != 10)  //Ads are skipped on API 10
                    {
                        try
                        {
                            //Keeps the ad from taking focus and scrolling the list
                            intervalRow.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                            final AdView adView = new AdView(this);
                            // Extra-large screens get the width-filling smart banner; other sizes
                            // get the fixed standard banner.
                            if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                            {
                                adView.setAdSize(AdSize.SMART_BANNER);
                            }
                            else
                            {
                                adView.setAdSize(AdSize.BANNER);
                            }
                            adView.setAdUnitId(getString(R.string.adMobCountdownTimerSmartBannerID));
                            adView.setVisibility(View.GONE);  //Do Not Show until it is ready to display!
                            adView.setAdListener(new AdListener()
                            {
                                @Override
                                public void onAdLoaded()
                                {
                                    super.onAdLoaded();
                                    // Only the first successful load recolours the rows. Later
                                    // loads into an already visible banner skip that step.
                                    if (adView.getVisibility() != View.VISIBLE)
                                    {
                                        updateAdRowBackgrounds();
                                    }
                                    adView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAdFailedToLoad(int errCode)
                                {
                                    //Don't Display the Ad:
                                    adView.setVisibility(View.GONE);
                                }
                            });
                            final AdRequest adRequest = new AdRequest.Builder().build();
                            // The same request is issued twice: once immediately below and again
                            // 500 ms later from the view's message queue.
                            adView.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (adView != null) adView.loadAd(adRequest);
                                }
                            }, 500);

                            adView.loadAd(adRequest);
                            intervalRow.addView(adView);

                            adShown = 1;
                        }
                        catch (Exception e)
                        {
                            Log.e("FailedToLoadAd", "Exception is: " + e.toString());
                            intervalRow.setVisibility(View.GONE);
                            adShown = 1;
                        } //end catch
                    }
                    else
                    {
                        //Prep and get object from List:
                        SingleInterval si = fullInt.getIntervals().get(loadingIndex);
                        intervalRow.setPadding(0, dpToPx(6,this), 0, dpToPx(3,this));

                        //The row carries its single interval so the click listeners know which one was clicked:
                        intervalRow.setTag(si);

                        intervalRow.setOnClickListener(CountdownFragment.editClickListener);
                        intervalRow.setOnLongClickListener(CountdownFragment.deleteLongClickListener);

                        // ################
                        //     Time
                        // ################
                        TextView tvTimeNew = new TextView(this);
                        tvTimeNew.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeights[0]));
                        tvTimeNew.setGravity(Gravity.CENTER_VERTICAL);
                        tvTimeNew.setPadding(0, 0, dpToPx(2,this), 0);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        {
                            tvTimeNew.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.edit_icon_green,0,0, 0);
                        }
                        else
                        {
                            tvTimeNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_icon_green,0,0, 0);
                        }
                        tvTimeNew.setCompoundDrawablePadding(dpToPx(6,this));
                        tvTimeNew.setMaxLines(1);
                        tvTimeNew.setEllipsize(TextUtils.TruncateAt.END);
                        tvTimeNew.setHorizontallyScrolling(true);
                        tvTimeNew.setText(TimeUtils.formatPacked(si.getInterval()));

                        intervalRow.addView(tvTimeNew);

                        // ################
                        //     Run
                        // ################
                        TextView tvRunNew = new TextView(this);
                        tvRunNew.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeights[1]));
                        tvRunNew.setPadding(dpToPx(5,this), 0, dpToPx(3,this), 0); //push the 'run' text to right a tad
                        tvRunNew.setMaxLines(1);
                        tvRunNew.setEllipsize(TextUtils.TruncateAt.END);
                        tvRunNew.setHorizontallyScrolling(true);
                        tvRunNew.setText(si.getName());

                        intervalRow.addView(tvRunNew);

                        if (largeScreen != 0)
                        {
                            // ################
                            //    Ringtone
                            // ################
                            TextView tvRingtoneNew = new TextView(this);
                            tvRingtoneNew.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeights[2]));
                            tvRingtoneNew.setPadding(dpToPx(5,this), 0, dpToPx(3,this), 0);
                            tvRingtoneNew.setMaxLines(1);
                            tvRingtoneNew.setEllipsize(TextUtils.TruncateAt.END);
                            tvRingtoneNew.setHorizontallyScrolling(true);
                            if (si.getToneDuration() == 1)
                            {
                                tvRingtoneNew.setText(getString(R.string.countdownTimerNoRingtone));
                            }
                            else
                            {
                                tvRingtoneNew.setText(si.getRingtoneTitle(si.getRingtoneIndex(), si.getRingtoneUri(), this));
                            }

                            intervalRow.addView(tvRingtoneNew);
                        }
                        // ################
                        //    Color
                        // ################
                        FrameLayout fl_colorNew = new FrameLayout(this);
                        fl_colorNew.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, columnWeights[3]));

                        TextView tvColorNew = new TextView(this);
                        tvColorNew.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        tvColorNew.setPadding(dpToPx(5,this), 0, dpToPx(5,this), 0);

                        // getBgColorIndex must be a valid index into colorList, under the same
                        // rule as the header row's color.
                        tvColorNew.setCompoundDrawables(createColorBar(colorList[si.getBgColorIndex()], this), null, null, null);

                        //Horiz Alignment
                        FrameLayout.LayoutParams tvDefaults1 = (FrameLayout.LayoutParams)tvColorNew.getLayoutParams();
                        tvDefaults1.gravity = Gravity.CENTER;
                        tvColorNew.setLayoutParams(tvDefaults1);
                        fl_colorNew.addView(tvColorNew);

                        intervalRow.addView(fl_colorNew);

                        // ********************
                        //    overlap length
                        // ********************
                        TextView tvOverlapNew = new TextView(this);
                        tvOverlapNew.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeights[4]));
                        tvOverlapNew.setMaxLines(1);
                        tvOverlapNew.setEllipsize(TextUtils.TruncateAt.END);
                        tvOverlapNew.setGravity(Gravity.CENTER_VERTICAL);
                        tvOverlapNew.setText("");
                        intervalRow.addView(tvOverlapNew);

                        // Only real interval rows advance the index, which lets the banner sit
                        // before interval 0 without skipping any interval.
                        loadingIndex++;
                    } //end setup

                    //Regardless of Ad or not it needs to be added:
                    ll_timers.addView(intervalRow);
                } //end while loop

                //Closing Row (Which is just a new Button):
                TableRow addRow = new TableRow(this);
                addRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
                addRow.setGravity(Gravity.CENTER_HORIZONTAL);

                // After the loop, loadingIndex equals the interval count, so the add row continues
                // the alternation of the interval rows.
                if (loadingIndex % 2 == 0)
                    {setRowBackground(addRow, R.drawable.odd_scrollable_ripple);}
                else
                    {setRowBackground(addRow, R.drawable.scrollable_ripple);}

                addRow.setPadding(0, dpToPx(6,this), 0, dpToPx(3,this));

                //The ADD button is tagged with a new Single Interval for this full interval,
                //   so the new click listener handles it like any other row.
                addRow.setTag(new SingleInterval(fullInt.getFullIntervalId()));
                addRow.setOnClickListener(CountdownFragment.newClickListener);

                TextView tvAddButton = new TextView(this);
                TableRow.LayoutParams tvDefaults2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvDefaults2.gravity = Gravity.CENTER;

                tvAddButton.setLayoutParams(tvDefaults2);
                tvAddButton.setGravity(Gravity.CENTER_VERTICAL);
                tvAddButton.setText(getString(R.string.DatabaseAddText));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    tvAddButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.add_interval,0,0, 0);
                }
                else
                {
                    tvAddButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add_interval,0,0, 0);
                }

                //Add to the Row Designed Above:
                addRow.addView(tvAddButton);

                ll_timers.addView(addRow);

                //Scroll down to a newly added interval
                if (scrollToBottom)
                {
                    scrollToBottom = false;
                    final ScrollView sv = (ScrollView) findViewById(R.id.ScrollViewID);
                    sv.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sv.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                } //end scroll to bottom
            }
            else if (fullInt == null)
            {
                // A null result from the database leaves an empty table with the placeholder title
                // and a disabled edit button.
                clearIntervalView();
            }
        } //end try
        catch (Exception e)
        {
            Log.e("LoadFullIntervalFail", "Exception is: " + e.toString() );
            clearIntervalView();
        }

        // Assigned after the try, so a failure partway through building still keeps the interval
        // that was read, and the start and edit buttons can use it.
        fullInterval = fullInt;

        return fullInt;
    } //end load fullInterval

    /**
     * Recolours by child position, with the header at 0 included: even children get
     * scrollable_ripple and odd ones odd_scrollable_ripple. For header, banner, interval 0 and
     * interval 1, the backgrounds go from plain, odd, odd, plain to plain, odd, plain, odd. The
     * cast holds because loadFullInterval adds only TableRows.
     */
    private void updateAdRowBackgrounds()
    {
        //Called only once an ad loads, so the row backgrounds alternate correctly with the ad row included

        TableLayout ll_timers = (TableLayout) findViewById(R.id.SingleIntervalTableID);
        try
        {
            int childCount = ll_timers.getChildCount();
            for (int rowIndex = 0; rowIndex < childCount; rowIndex++)
            {
                if (rowIndex % 2 == 0)
                {
                    setRowBackground((TableRow)ll_timers.getChildAt(rowIndex), R.drawable.scrollable_ripple);
                }
                else
                {
                    setRowBackground((TableRow)ll_timers.getChildAt(rowIndex), R.drawable.odd_scrollable_ripple);
                }
            } //end for statement
        }
        catch (Exception e)
        {
            Log.e("LoadBackgroundsForAdErr", "Exception is: " + e.toString() );
        } //end catch
    } //end UpdateAdRowBackgrounds

    /**
     * Shows the no-interval text, empties the table and disables the edit button. loadFullInterval
     * re-enables the button on its next call.
     */
    private void clearIntervalView()
    {
        ((TextView) findViewById(R.id.CountdownTimerIntervalTitleID)).setText(getString(R.string.countdownTimerNoIntervalLoadedText));
        ((TextView) findViewById(R.id.CountdownTimerMainTimeTimeID)).setText("");
        TableLayout ll_timers = (TableLayout) findViewById(R.id.SingleIntervalTableID);
        ll_timers.removeAllViews();

        findViewById(R.id.floatingActionButtonEdit).setEnabled(false);
    }

    private void setRowBackground(TableRow row, int drawable)
    {
        //setBackground is used on API 21 and up, setBackgroundDrawable below that
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // getDrawable(int) on Resources serves both branches, and only the setter differs by
            // API level.
            row.setBackgroundDrawable(getResources().getDrawable(drawable));
        }
        else
        {
            row.setBackground(getResources().getDrawable(drawable));
        }
    } //end SetRowBackground

    /**
     * Concatenates fixed segments in order, two of them reversed with StringBuilder before
     * appending, then appends three characters computed from the string RBC. The order of the
     * segments and the reversals are part of the result, so any edit changes what BillingHelper
     * receives.
     */
    private String buildBillingKey()
    {
        //The key is assembled from several pieces
        String completeStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA33/aC6kcE5O8XQP1pj991+Zn+q7so/gpaYv+ygq+kvcyNCayH6dDg"
                + new StringBuilder("6tSDBkvt").reverse().toString();
        completeStr = completeStr + "EREeCV+oFMXpU4hHWudYu2ekCsAapatlSdCQ/cMnt6MY8HZ6rgk5UfBsnQBME/M2CHUZrl1zd03+buaKRzU7pMmLqm";
        completeStr = completeStr + new StringBuilder("DZ02/W6pyv").reverse().toString();
        completeStr = completeStr
                + "2geNtDuh84Fyquq576dczUKiExBvfd47yqfBqzqTGcctV3xtzWsMaa1GxoDgNPauh4YsEM1elgxzGAmoFxSX2UKcp+AHQe";
        completeStr = completeStr + "D7RYRo/VLvbxeuRO6Vh6CYQ0yQ+hGDccQk+evUemqnaeqJKTMC25TeqoT4bxOR0ZZi9Ov8Q1PlK";
        completeStr = completeStr + "cQsoEt0A4dNQIDA";

        //Each of the last characters is one less than the matching character of "RBC"
        completeStr = completeStr + (char) ("RBC".charAt(0) - 1);
        completeStr = completeStr + (char) ("RBC".charAt(1) - 1);
        return completeStr + (char) ("RBC".charAt(2) - 1);
    } //end buildBillingKey

    /**
     * Reads the persisted unlock flag, falling back to the InAppUnlockDefault boolean resource. It
     * overwrites whatever the flag held, so a billing unlock survives only because the listeners
     * also persist it.
     */
    private void loadUnlockState()
    {
        AppSettings.inAppUnlocked = prefs.getBoolean(getString(R.string.InAppUnlockKey),
                getResources().getBoolean(R.bool.InAppUnlockDefault));
    }

    /**
     * Copies every stored setting into AppSettings and builds display labels of the form marker +
     * " - " + value, where the marker is the countdownTimerDefaultRingtone string. Any exception
     * in the main path switches to resource defaults. If those defaults also fail to parse,
     * hardcoded values are used: 3 seconds, 5 seconds and volume 30.
     */
    private void loadPreferences()
    {
        try
        {
            String defaultRingtone = getResources().getString(R.string.countdownTimerDefaultRingtone);
            // With vibration on, no ringtone URI is kept and the ringtone lookup below is skipped
            // entirely.
            if (prefs.getBoolean(getString(R.string.VibrateCheckBoxKey),
                    getResources().getBoolean(R.bool.VibrateEnabledBoolDefault)))
            {
                AppSettings.vibrateEnabled = true;
                AppSettings.ringtoneUri = null;
                AppSettings.ringtoneTitle = defaultRingtone + " - " + getResources().getString(R.string.countdownTimerVibrateRingtone);
            }
            else
            {
                String systemRingtoneTitle = "";
                Uri systemRingtoneUri;
                try
                {
                    // The system ringtone is resolved first so it can serve both as the preference
                    // default and as the replacement when the stored title carries the marker.
                    systemRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, 5);
                    systemRingtoneTitle = RingtoneManager.getRingtone(this, systemRingtoneUri).getTitle(this);
                }
                catch (Exception e)
                {
                    Log.w("LoadSharedPrefFail0", "Exception is: " + e.toString());
                    // When the default cannot be read, any valid ringtone is taken instead. If
                    // there is none, the URI stays null and the title stays empty.
                    systemRingtoneUri = RingtoneManager.getValidRingtoneUri(this);
                    if (systemRingtoneUri != null)
                    {
                        systemRingtoneTitle = RingtoneManager.getRingtone(this, systemRingtoneUri).getTitle(this);
                    }
                }

                try
                {
                    // With no stored value and no system ringtone, Uri.parse receives null and
                    // throws. The warning is logged, and ringtoneUri keeps whatever value it held
                    // before.
                    AppSettings.ringtoneUri = Uri.parse(prefs.getString(getString(R.string.DefaultRingtoneURIKey),
                            systemRingtoneUri != null ? systemRingtoneUri.toString() : null));
                    AppSettings.ringtoneTitle = RingtoneManager.getRingtone(this, AppSettings.ringtoneUri).getTitle(this);
                }
                catch (Exception e)
                {
                    Log.w("LoadSharedPrefFail1", "Default Ringtone Doesn't exist: " + e.toString());
                }

                if (AppSettings.ringtoneUri != null && !AppSettings.ringtoneUri.toString().equals(""))
                {
                    // When the stored title contains the marker text, the URI and title are
                    // replaced by the system ringtone resolved above; any other title just gets
                    // the marker prefix. If ringtoneTitle is still null at this point, contains
                    // throws and the outer catch applies all defaults.
                    if (AppSettings.ringtoneTitle.contains(defaultRingtone))
                    {
                        AppSettings.ringtoneUri = systemRingtoneUri;
                        AppSettings.ringtoneTitle = defaultRingtone + " - " + systemRingtoneTitle;
                    }
                    else
                    {
                        AppSettings.ringtoneTitle = defaultRingtone + " - " + AppSettings.ringtoneTitle;
                    }
                }
                else
                {
                    AppSettings.ringtoneUri = null;
                    AppSettings.ringtoneTitle = defaultRingtone + " - " + getResources().getString(R.string.countdownTimerNoRingtone);
                }
                AppSettings.vibrateEnabled = false;
            }

            AppSettings.voiceOnStart = prefs.getBoolean(getString(R.string.UseVoiceOnIntervalStartKey),
                    getResources().getBoolean(R.bool.UseVoiceOnIntervalStartDefault));
            if (AppSettings.voiceOnStart)
            {
                AppSettings.voiceOnStartLabel = defaultRingtone + " - On";
            }
            else
            {
                AppSettings.voiceOnStartLabel = defaultRingtone + " - Off";
            }

            // Stored as a string, so Integer.valueOf throws on non-numeric text and sends every
            // setting to the defaults in the catch. Labels: 0 gives the no-ringtone text, 1 gives
            // "1 Second", and 3 gives "3 Seconds".
            AppSettings.ringtoneDuration = Integer.valueOf(prefs.getString(getString(R.string.RingtoneDurationDefaultKey),
                    getResources().getString(R.string.DefaultRingtoneDurationValue)));
            if (AppSettings.ringtoneDuration.intValue() == 0)
            {
                AppSettings.ringtoneDurationLabel = defaultRingtone + " - " + getResources().getString(R.string.countdownTimerNoRingtone);
            }
            else if (AppSettings.ringtoneDuration.intValue() == 1)
            {
                AppSettings.ringtoneDurationLabel = defaultRingtone + " - " + AppSettings.ringtoneDuration.toString() + " Second";
            }
            else
            {
                AppSettings.ringtoneDurationLabel = defaultRingtone + " - " + AppSettings.ringtoneDuration.toString() + " Seconds";
            }

            try
            {
                // Only the volume has its own catch, so a bad volume string falls back to the
                // resource default without discarding the other settings.
                AppSettings.volume = Integer.valueOf(prefs.getString(getString(R.string.VolumeLevelKey),
                        getString(R.string.DefaultVolumeLevelValue)));
            }
            catch (Exception e)
            {
                AppSettings.volume = Integer.valueOf(getString(R.string.DefaultVolumeLevelValue));
                Log.w("LoadSharedPrefFail2", "Invalid integer value. Exception is: " + e.toString());
            }

            AppSettings.colorLabel = defaultRingtone + " - " + prefs.getString(getString(R.string.ColorSettingsKey),
                    getResources().getString(R.string.ColorSelectionDefault));
            AppSettings.voiceEnabled = prefs.getBoolean(getString(R.string.GlobalPrefUseVoiceKey),
                    getResources().getBoolean(R.bool.VoiceEnabledBoolDefault));

            AppSettings.voicePreNotifyTimes = Integer.valueOf(prefs.getString(getString(R.string.VoicePreNotificationTimesDefaultKey),
                    getResources().getString(R.string.DefaultVoicePreNotificationArrayValue)));
            // Zero shows the no-ringtone text. Any other count, 1 included, is labelled Seconds.
            if (AppSettings.voicePreNotifyTimes.intValue() == 0)
            {
                AppSettings.voicePreNotifyLabel = defaultRingtone + " - " + getResources().getString(R.string.countdownTimerNoRingtone);
            }
            else
            {
                AppSettings.voicePreNotifyLabel = defaultRingtone + " - " + AppSettings.voicePreNotifyTimes.toString() + " Seconds";
            }

            AppSettings.voiceText = prefs.getString(getString(R.string.VoicePreNotificationTextKey),
                    getResources().getString(R.string.DefaultVoiceStartIntReadValue));
            // onDrawerClosed and loadFullInterval read this index, so each resume restores the
            // last persisted choice.
            AppSettings.fullIntervalIndex = prefs.getInt(getString(R.string.FullIntervalIndexKey),
                    getResources().getInteger(R.integer.DefaultFullIntervalIndexValue));
            AppSettings.keepScreenOn = prefs.getBoolean(getString(R.string.GlobalPrefKeepScreenOnKey),
                    getResources().getBoolean(R.bool.KeepScreenOnDefault));
            loadUnlockState();
        }
        catch (Exception e)
        {
            //Fall back to the default values
            String defaultRingtone = getResources().getString(R.string.countdownTimerDefaultRingtone);
            Log.e("LoadSharedPrefFail", "Failed to Load Pref. Exception is: " + e.toString());
            AppSettings.vibrateEnabled = false;
            AppSettings.ringtoneUri = null;
            AppSettings.ringtoneTitle = defaultRingtone + " - " + getResources().getString(R.string.countdownTimerNoRingtone);
            AppSettings.voiceEnabled = true;
            // Resource defaults are tried first. The nested catch takes over only if one of those
            // resource strings is not an integer.
            try
            {
                AppSettings.ringtoneDuration = Integer.valueOf(getResources().getString(R.string.DefaultRingtoneDurationValue));
                AppSettings.ringtoneDurationLabel = defaultRingtone + " - " + AppSettings.ringtoneDuration + " Seconds";
                AppSettings.colorLabel = defaultRingtone + " - " + getResources().getString(R.string.ColorSelectionDefault);
                AppSettings.voicePreNotifyTimes = Integer.valueOf(getResources()
                        .getString(R.string.DefaultVoicePreNotificationArrayValue));
                AppSettings.voicePreNotifyLabel = defaultRingtone + " - " + AppSettings.voicePreNotifyTimes + " Seconds";
                AppSettings.volume = Integer.valueOf(getResources().getString(R.string.DefaultVolumeLevelValue));
            }
            catch (Exception e1)
            {
                AppSettings.ringtoneDuration = 3;
                AppSettings.ringtoneDurationLabel = defaultRingtone + " - 3 Seconds";
                AppSettings.colorLabel = defaultRingtone + " - " + getResources().getString(R.string.ColorSelectionDefault);
                AppSettings.voicePreNotifyTimes = 5;
                AppSettings.voicePreNotifyLabel = defaultRingtone + " - 5 Seconds";
                AppSettings.volume = 30;
            }
            AppSettings.voiceOnStart = true;
            AppSettings.voiceText = getResources().getString(R.string.DefaultVoiceStartIntReadValue);
            AppSettings.fullIntervalIndex = getResources().getInteger(R.integer.DefaultFullIntervalIndexValue);
            AppSettings.keepScreenOn = getResources().getBoolean(R.bool.KeepScreenOnDefault);
            try
            {
                loadUnlockState();
            }
            catch (Exception e1)
            {
                AppSettings.inAppUnlocked = false;
            }
        }
    } //end loadPreferences

    /**
     * Static settings shared with the rest of the app. All fields are boxed and stay null until
     * loadPreferences or loadUnlockState fills them, so unboxing one in a condition before that
     * throws.
     */
    protected static class AppSettings
    {
        static Uri ringtoneUri;
        static String ringtoneTitle;
        static Boolean vibrateEnabled;
        static Integer ringtoneDuration;
        static String ringtoneDurationLabel;
        /**
         * Holds marker + " - " + color name. createColorCircle and createColorBar strip the prefix
         * to get the name back.
         */
        static String colorLabel;
        static Integer voicePreNotifyTimes;
        static String voicePreNotifyLabel;
        static Boolean voiceEnabled;
        static Boolean voiceOnStart;
        static String voiceOnStartLabel;
        static String voiceText;
        static Boolean keepScreenOn;
        static Integer volume;
        /**
         * The key passed to getFullInterval. It is written back to the FullIntervalIndexKey
         * preference whenever an interval is loaded from the database.
         */
        static Integer fullIntervalIndex;
        /**
         * When true, the banner row is removed and the four-item limits are lifted. Only billing
         * results and the stored preference set it.
         */
        static Boolean inAppUnlocked;
    } //end AppSettings Def

    /**
     * Also called directly after start-up from initViews. Each selection updates the title and
     * drawer header and persists the tab in TabIndexKey. It reloads drawer content only when the
     * position differs from currentTab.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        { }

        @Override
        public void onPageSelected(int position)
        {
            NavigationView navView = (NavigationView)findViewById(R.id.nav_view);

            //Get the Header Of the Navigation View to Edit; it is removed and added back once updated
            View header = navView.getHeaderView(0);
            // The header is detached here and attached again inside each tab case after its text
            // is updated.
            navView.removeHeaderView(header);

            switch (position)
            {
                case 0:
                    if (getSupportActionBar() != null)
                        { getSupportActionBar().setTitle(R.string.countdown_fragment_title); } //Setting the Title Here on Tab Selection

                    TextView titleText = (TextView)header.findViewById(R.id.navViewHeaderID);
                    titleText.setText(R.string.NavViewTitle);

                    navView.addHeaderView(header);

                    //Stop the Stopwatch Service (if needed because the tab was changed):
                    if (StopwatchFragment.isRunning)
                    {
                        try
                        {
                            ((StopwatchFragment) getSupportFragmentManager().getFragments().get(0)).stopStopwatchService(true);
                        }
                        catch (Exception e)
                        {
                            //The stopwatch fragment may be at the other position
                            try
                            {
                                ((StopwatchFragment) getSupportFragmentManager().getFragments().get(1)).stopStopwatchService(true);
                            }
                            catch (Exception e1)
                            {
                                Log.e("onPageSelErr", "Could not stop stopwatch!! Exception is: " + e1.toString());
                            }
                        }

                        StopwatchFragment.isRunning = false;
                    } //end stopwatch

                    //Load the Countdown Timers only IF it isn't already launched:
                    if (currentTab != 0)
                    {
                        populateCountdownDrawer();
                        loadFullInterval(true);
                    }

                    try
                    {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    catch (Exception e)
                    { /*Just continue*/ }
                    break;
                case 1:
                    if (getSupportActionBar() != null)
                        { getSupportActionBar().setTitle(R.string.stopwatch_fragment_title); } //Setting the Title Here on Tab Selection

                    //See Above:
                    TextView titleText1 = (TextView)header.findViewById(R.id.navViewHeaderID);
                    titleText1.setText(R.string.NavViewStopwatchTitle);

                    navView.addHeaderView(header);

                    // Only switching from another tab refills the drawer with stopwatches.
                    if (currentTab != 1)
                    {
                        populateStopwatchDrawer();
                    }
                    break;
                default:
                    Log.e("onPageSelError", "Unknown page position of: " + position);
                    break;
            }

            // Updated last, so the checks above compare against the previous tab.
            currentTab = position;
            prefs.edit().putInt(getString(R.string.TabIndexKey), position).apply();
        } //end onPageSelected

        @Override
        public void onPageScrollStateChanged(int state)
        {}
    };

    /**
     * Fragments and titles are parallel lists filled by addFragment in tab order. getItem returns
     * the stored instance, which initViews relies on when it casts getItem results to reach the
     * stopwatch fragment.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }
    } //end TabPagerAdapter

}
