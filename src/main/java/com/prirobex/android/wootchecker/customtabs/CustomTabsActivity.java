/*
 * Builds the app's main screen: one swipeable page per entry in WootPageOrderManager's order, with
 * a tab strip sized to the screen and a TabIndicator that tracks pager scrolling. onCreate
 * prepares the database, preferences, push token, visit-count loader, ad-block check and tab
 * layout, and onResume reapplies the mute state, the launch intent's WOOTINDEX extra and the
 * indicator position. A loader reads a visit count from WootProvider so that the first visit shows
 * a welcome dialog and empties the cache. The options menu covers settings, mute, feedback email,
 * share and jumping to the first tab, and a static helper prunes cache files by age.
 */
package com.prirobex.android.wootchecker.customtabs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.talnora.woot.DotWoot;
import com.talnora.woot.WootUtil;
import com.prirobex.android.wootchecker.AdBlockDetector;
import com.prirobex.android.wootchecker.AppUtil;
import com.prirobex.android.wootchecker.ErrorDialogFragment;
import com.prirobex.android.wootchecker.GeneralUtils;
import com.prirobex.android.wootchecker.Preferences;
import com.prirobex.android.wootchecker.R;
import com.prirobex.android.wootchecker.WelcomeDialogFragment;
import com.prirobex.android.wootchecker.WootDBHelper;
import com.prirobex.android.wootchecker.WootFirebaseMessagingService;
import com.prirobex.android.wootchecker.WootPageOrderManager;
import com.prirobex.android.wootchecker.WootProvider;
import com.prirobex.android.wootchecker.WootService;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also serves as the visit-count loader's callback, and data flows from WootProvider through the
 * CursorLoader into onLoadFinished.
 */
public class CustomTabsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "CustomTabsActivity";
    /**
     * Created in onCreate; it supplies one SimplestFragment per page and links tab taps to the
     * pager.
     */
    TabsAdapter mTabsAdapter;
    ViewPager2 mViewPager2;
    private TabLayout mTabLayout;
    TabIndicator mTabInd;
    /**
     * Maps pager positions to woot ids and back, and its size decides the tab count and the tab
     * widths.
     */
    WootPageOrderManager porder;
    /**
     * Read from the "<package>_preferences" file, which is the file that holds "mutePref".
     */
    private SharedPreferences settings;
    /**
     * Set after the first onResume, so the launch intent's tab choice is applied once and later
     * intents arrive only through onNewIntent.
     */
    private boolean usedInitialIntent = false; // whether or not we've used initial intent
    /**
     * Written on the main thread by the background ad-block check and read when sharing; while
     * false, shared links go through the woot's wrapUrl.
     */
    boolean adBlockerDetected = false;
    /**
     * Mirrors the "mutePref" preference and picks the mute item's title and icon in
     * onPrepareOptionsMenu.
     */
    private boolean muteButtonState =  false;
    /**
     * Pending please-wait requests: setPleaseWait(true) adds one at once, setPleaseWait(false)
     * removes one after a one-second delay, and clearPleaseWait resets it to zero.
     */
    private int waitCount = 0;
    /**
     * Makes the one-time wipe of the internal cache in getPreferredCacheDir happen at most once
     * per activity instance.
     */
    private boolean hasEmptiedLocalCache = false;

    /**
     * Message codes for WootHandler: BUMP_MSG does nothing, and ERROR_MSG shows the error dialog
     * and clears the wait count.
     */
    private static final int BUMP_MSG = 1;
    private static final int ERROR_MSG = 2;
    /**
     * Static and replaced by each onCreate, so it posts to the newest activity, which it holds
     * only weakly.
     */
    private static WootHandler mHandler;

    static final int MENU_SETTINGS = R.id.menu_settings;
    static final int MENU_CONTACT_DEVEL = R.id.menu_contact_devel;
    static final int MENU_MUTE = R.id.menu_mute;
    static final int MENU_SHARE = R.id.menu_share;
    static final int MENU_HOME = android.R.id.home;

    /**
     * Found by reflection once, when the class loads, and stays null when the lookup fails, which
     * sends getPreferredCacheDir to the internal cache.
     */
    private static Method getExternalCacheDir;

    // Run Compat Inits
    static {
        initCompatibility();
    }

    /**
     * SecurityException and NoSuchMethodException are swallowed, so the field simply stays null.
     */
    private static void initCompatibility() {
        try {
            getExternalCacheDir = Application.class.getMethod("getExternalCacheDir");

        } catch (SecurityException | NoSuchMethodException e) {
        }
    }



    /**
     * The action-bar feature must be requested before setContentView, and mHandler must exist
     * before the loader callback posts the welcome dialog to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        mHandler = new WootHandler(this);
        setContentView(R.layout.customtabs_main);

        // Open and close the database once so it gets created or upgraded
        WootDBHelper helper = new WootDBHelper(getApplicationContext(),WootDBHelper.getVersion(getApplicationContext()));
        // Opening a writable database and closing it at once lets WootDBHelper create or upgrade
        // the schema before the loader or provider queries it.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.close();

        try {

            // Init App Prefs
            if(settings == null) {
                settings = getBaseContext().getSharedPreferences(getBaseContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            }
            // Runs before the network check, so the token request is made even when offline.
            checkPushToken(this);

            // Check Net Connection
            LoaderManager.getInstance(this).initLoader(1, null, this);

            if (!AppUtil.networkIsGood(getApplicationContext())) {
                ErrorDialogFragment newFragment = new ErrorDialogFragment();
                newFragment.show(getSupportFragmentManager(), "WootErrorDialog");
                // No network means no loading will happen, so pending waits are cleared right
                // after the error dialog is shown.
                clearPleaseWait();
            }

            // Run AdBlock Detection in background
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The ad-block check may block, so it runs on a one-thread executor, and the result is
            // posted back to the main looper so the field is only written on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                boolean adBlockerPresent = AdBlockDetector.isAdBlockerPresent();
                // Post result to the UI thread
                handler.post(() -> adBlockerDetected = adBlockerPresent);
            });
            // shutdown lets the single queued task finish and then releases the thread, since it
            // accepts no more work.
            executor.shutdown();



        } catch(Exception e) {
            // Any failure in this setup is reported to Crashlytics, and the tab setup below still
            // runs.
            crashlytics.recordException(e);
        }

        porder = new WootPageOrderManager(getApplicationContext());

        int screenWidth;
        int minTabWidth;

        // Get screen size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        // Each tab gets the integer share of the screen width, and the first tab takes the pixels
        // that division leaves over. For example, 1080 px and 7 tabs give a base of 154,
        // 7*154=1078, so the first tab is 1080-1078+154=156.
        final int baseTabWidth = metrics.widthPixels / porder.size();

        // Set all tabs but the very first one to base width.
        final int firstTabWidth = screenWidth - ((porder.size() * baseTabWidth)) + baseTabWidth;

        // ensure tab width isn't less than first tab (fixes rounding error)
        int newFirstTabWidth = firstTabWidth;
        int newBaseTabWidth = baseTabWidth;
        // Guard that keeps the first tab at least as wide as the others.
        if(firstTabWidth<baseTabWidth){
            newFirstTabWidth = baseTabWidth;
        }

        // When an even share is narrower than 100 dip (300 px at density 3, more than the 154
        // above), every tab is set to that minimum and the strip scrolls.
        boolean tabsShouldScroll = false;
        final int minTabWidthDip = 100;
        minTabWidth = GeneralUtils.dip2px(this, minTabWidthDip);
        if(baseTabWidth<minTabWidth){
            tabsShouldScroll = true;
            newFirstTabWidth = minTabWidth;
            newBaseTabWidth = minTabWidth;
        }

        mTabLayout = findViewById(android.R.id.tabhost);
        mTabInd = findViewById(R.id.tabindicator);
        mViewPager2 = findViewById(R.id.pager);

        mTabsAdapter = new TabsAdapter(this, mTabLayout, mViewPager2, mTabInd);
        mViewPager2.setAdapter(mTabsAdapter);

        // Final copies for the mediator lambda, which can only capture effectively final locals.
        final int firstTabWidthInternal = newFirstTabWidth;
        final boolean tabsShouldScrollInternal = tabsShouldScroll;
        final int baseTabWidthInternal = newBaseTabWidth;

        // The mediator calls this for each position before adding the tab, so getTabCount()==0
        // identifies the first tab. Each tab uses the name and color of the woot mapped to its
        // position.
        new TabLayoutMediator(mTabLayout, mViewPager2, (tab, position) -> {
            // manage tab grouping
            int wootkey = porder.posToId(position);
            // Assumes every id in the page order has an entry in WootUtil.dotWoots, or d.name
            // throws.
            DotWoot d = WootUtil.dotWoots.get(wootkey);
            tab.setText(d.name);

            LinearLayout cv = (LinearLayout) LayoutInflater.from(CustomTabsActivity.this).inflate(R.layout.tabs_bg, tab.parent, false);
            cv.setBackgroundColor(d.color);
            // The font asset is loaded again for every tab.
            Typeface tf = Typeface.createFromAsset(getAssets(), "font/HighlanderITCStd-Bold.otf");
            TextView tv = cv.findViewById(android.R.id.text1);
            tv.setTypeface(tf);

            // Padding is cleared on the strip and on each tab view so the colored custom views
            // touch edge to edge and the computed widths add up to the screen width.
            if(tab.parent!=null) {
                tab.parent.setPadding(0, 0, 0, 0);
            }
            tab.view.setPadding(0, 0, 0, 0);

            if(mTabLayout.getTabCount()==0){
                cv.setLayoutParams(new ViewGroup.LayoutParams(firstTabWidthInternal, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                cv.setLayoutParams(new ViewGroup.LayoutParams(baseTabWidthInternal, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Set on every tab, with the same value each time.
            tab.parent.setTabMode(!tabsShouldScrollInternal ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
            tab.setCustomView(cv);
        }).attach();

        if (savedInstanceState != null) {
            // Restores the position saved under "tab" in onSaveInstanceState.
            mTabLayout.selectTab(mTabLayout.getTabAt(savedInstanceState.getInt("tab")));
        }

        // Caps AQuery at 8 parallel network calls and sizes its bitmap memory cache to one image
        // per woot plus two.
        AjaxCallback.setNetworkLimit(8);
        BitmapAjaxCallback.setCacheLimit(WootUtil.dotWoots.size()+2);

        // Setup App clean-up after exit
        AQUtility.setCacheDir( getPreferredCacheDir() );
    }

    /**
     * Runs on every return to the screen, so preference changes from Settings, such as page order
     * and mute, are picked up here.
     */
    @Override
    protected void onResume() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        super.onResume();
        Log.d(TAG,"onResume");

        try {
            // If favorites has changed, recreate
            if(porder.hasChanged()){
                finish();
                Intent sIntent = new Intent(this, CustomTabsActivity.class);
                sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(sIntent);
            }

            // make sure the service is running!
            Intent sIntent = new Intent(getApplicationContext(), WootService.class);
            // Started on every resume, which keeps WootService running while the screen is shown.
            startService(sIntent);

            // Manage Mute Pref
            settings = getBaseContext().getSharedPreferences(getBaseContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            muteButtonState = settings.getBoolean("mutePref", false);
            // Invalidating makes onPrepareOptionsMenu run again with the reloaded mute state.
            invalidateOptionsMenu();

            if (!usedInitialIntent) { // if this is the FIRST onResume;
                switchViewIntent(getIntent());
                usedInitialIntent = true; // so that next time we don't do this
            }

            try {
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(true);
                    ab.show();
                }
            } catch(Exception e){
                Log.d(TAG, "ICS ActionBar setup failed.");
                e.printStackTrace();
            }

            // The indicator resumes here and pauses in onPause. It is set to the selected tab with
            // no scroll offset, and falls back to 0 when no tab is selected (-1).
            mTabInd.resume();
            int currentTab = mTabLayout.getSelectedTabPosition();

            if (currentTab >= 0) {
                mTabInd.setPos(currentTab , 0.0f);
            } else {
                // just to avoid NPE's crashes only, shouldn't really ever end up here
                mTabInd.setPos(0 , 0.0f);
            }
        } catch(Exception e){
            crashlytics.recordException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTabInd.pause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", mTabLayout.getSelectedTabPosition());
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads the whole visit row from WootProvider.VISIT_URI with no projection or filter, and
        // onLoadFinished reads column 1 as the count.
        return new CursorLoader(this,
                WootProvider.VISIT_URI, null, null,
                null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Cursor cursor) {
        // An empty or null cursor is ignored, so no welcome dialog and no cache clear.
        if (cursor != null && cursor.moveToFirst()) {
            int visit = cursor.getInt(1);
            Log.v(TAG, "Visit # " + visit);

            boolean write = false;
            // A count of 0 or below marks a first visit. The dialog is posted through mHandler,
            // because fragment transactions aren't allowed directly inside onLoadFinished.
            if (visit <= 0) {
                write = true;
                // this is the user's first visit! welcome them to the application
                mHandler.post(() -> {
                    WelcomeDialogFragment welcome = new WelcomeDialogFragment();
                    welcome.show(getSupportFragmentManager(), "WootWelcomDialog");
                });

                // Make Sure Cache is Clean
                File cacheDir = getPreferredCacheDir();
                // daysBack 0 sets the cutoff to now, so almost every cached file is deleted.
                clearCache(cacheDir, 0);
            }

            visit++;
            ContentValues values = new ContentValues();
            ContentResolver cr = getContentResolver();
            values.put("VISIT", visit);
            // The provider is updated only on the first-visit path, with VISIT set to the old
            // count plus one.
            if (write) {
                cr.update(WootProvider.VISIT_URI, values, null, null);
            }
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {

    }

    /**
     * Reads the WOOTINDEX extra, which is a woot id, not a tab position, and switches to that id's
     * position. A missing extra or null intent gives -1 and leaves the tab unchanged.
     */
    private void switchViewIntent(Intent i) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        Log.d(TAG,"Checking Intent");

        boolean isInitial = false;
        // Comparing references tells the launch intent apart from one delivered through
        // onNewIntent, and the result is only used for logging.
        if(i == getIntent()){
            isInitial = true;
            Log.d(TAG,"Intent is Initial Intent");
        }

        try {
            int show_woot = -1;
            if (null != i) {
                Bundle extras = i.getExtras();
                if (null != extras) {
                    show_woot = extras.getInt("WOOTINDEX", -1);
                }
            }

            Log.d(TAG,"Intent WOOTINDEX=" + String.valueOf(show_woot));

            if (show_woot > -1) {
                if(isInitial == true){
                    Log.d(TAG,"Changed woot view using Initial Intent!");
                }
                switchToTab(porder.idToPos(show_woot));
            }
        } catch(Exception e){
            crashlytics.recordException(e);
        }
    }

    /**
     * The activity is already running here, so the new intent's WOOTINDEX is applied right away
     * instead of in the first onResume.
     */
    @Override
    protected void onNewIntent( Intent intent ) {
        Log.d(TAG,"onNewIntent");
        super.onNewIntent( intent );
        switchViewIntent(intent);
    }

    /**
     * Selecting the tab fires TabsAdapter.onTabSelected, which moves the pager.
     */
    public void switchToTab(int tabNo) {
        mTabLayout.selectTab(mTabLayout.getTabAt(tabNo));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Relies on the mute entry being item index 1 in R.menu.menu. A true mute state shows the
     * unmute title with the happy icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mute button
        if(muteButtonState == true){
            menu.getItem(1).setTitle(R.string.menu_mute_title_unmute);
            menu.getItem(1).setIcon(R.drawable.happy);
        } else {
            menu.getItem(1).setTitle(R.string.menu_mute_title_orig);
            menu.getItem(1).setIcon(R.drawable.sad);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String version_name;

        // Handle item selection
        int menuId = item.getItemId();
        // The selected position is read up front because the share branch needs it to pick the
        // woot.
        final int tab = mTabLayout.getSelectedTabPosition();

        if(menuId == MENU_SETTINGS) {
            startActivity(new Intent(getApplicationContext(), Preferences.class));
            return true;

        } else if(menuId == MENU_MUTE){
            // The new state is saved at once, and the menu is prepared again so that
            // onPrepareOptionsMenu swaps the mute title and icon.
            muteButtonState = !muteButtonState;
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("mutePref",muteButtonState);
            editor.apply();
            invalidateOptionsMenu();
            // Returning false for mute and feedback leaves the event unconsumed.
            return false;

        } else if(menuId == MENU_CONTACT_DEVEL) {
            PackageManager manager = getPackageManager();
            String packageName = getPackageName();
            try {
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                // If the package info can't be read, the body carries "VERSION_ERROR" instead of a
                // version.
                version_name = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                version_name = "VERSION_ERROR";
            }

            try {
                // A mailto URI carries the subject and a body that starts with the app's version
                // name, and opening it with ACTION_VIEW hands it to an email app.
                String url = new StringBuilder()
                        .append("mailto:feedback@app.example")
                        .append("?subject=About WootWatcher")
                        .append("&body=I have something to say about WootWatcher " + version_name + ": \n")
                        .toString();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

            } catch (ActivityNotFoundException e) {
                new AlertDialog.Builder(this).setTitle("Unable To Send Email")
                        .setMessage("You do not appear to have an email account configured on your device, or you do not have an email app installed. I'd absolutely love to hear from you, but your device doesn't currently know how to send an email. If you can't figure out how to get email set up on your device, feel free to email me from another device or computer using this address: developer@app.example")
                        .setPositiveButton("Dang!", null)
                        .create().show();
            }
            return false;

        } else if( menuId == MENU_HOME ){
            // The home/up button always goes to the first tab instead of leaving the activity.
            switchToTab(0);
            return true;

        } else if( menuId == MENU_SHARE){
            String currentName = "";
            String currentAmount = "";
            String currentUrl = "";
            // Builds a share text for the current tab's woot from its provider row: name, amount
            // and item URL.
            int wootkey = porder.posToId(tab);

            Uri wootUri = Uri.withAppendedPath(WootProvider.CONTENT_URI, String.valueOf(wootkey));
            ContentResolver cr = getContentResolver();

            String[] projection = new String[] {"ITEM_NAME", "AMOUNT", "BUY_URL", "ITEM_URL" };


            try (Cursor cur = cr.query(wootUri, projection, null, null, null)) {
                // moveToFirst fails on an empty cursor, so then all three values stay empty
                // strings and the share still goes out with empty fields.
                if (cur != null && cur.isBeforeFirst()  && cur.moveToFirst()) {
                    int columnIndex = cur.getColumnIndexOrThrow("ITEM_NAME");
                    currentName = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndexOrThrow("AMOUNT");
                    currentAmount = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndexOrThrow("ITEM_URL");
                    currentUrl = cur.getString(columnIndex);
                    if(!adBlockerDetected) {
                        // Unless an ad blocker was detected, the item URL is URL-encoded and put
                        // in place of "LINKURL" in the woot's wrapUrl template.
                        currentUrl = WootUtil.dotWoots.get(wootkey).wrapUrl.replace("LINKURL", URLEncoder.encode(currentUrl, "UTF8"));
                    }
                } else {
                    Log.e(TAG, "Failed to get data from Woot Service");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "On Woot Now: " + currentName + " - " + currentAmount + " - " + currentUrl);

            // The chooser lets the user pick a target app each time instead of a default.
            startActivity(Intent.createChooser(sendIntent, getText(R.string.share_title)));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Increments run at once, but decrements are posted through mHandler one second later. So two
     * true calls followed by two false calls leave waitCount at 2, and it reaches 0 about a second
     * after the last false.
     */
    protected void setPleaseWait(boolean on){
        if(on==true){
            waitCount = waitCount + 1;
            if(waitCount == 1){
                // Log only the FIRST time we get a true
                Log.d(TAG,"PleaseWait Enabled");
            }
            Log.d(TAG,"PleaseWait Count Incremented to " + String.valueOf(waitCount));
        } else {
            // Delay count decrement
            Runnable r = () -> {
                // The guard keeps the count from going below 0, for example when clearPleaseWait
                // runs while decrements are still pending.
                if (waitCount > 0) {
                    waitCount = waitCount - 1;
                    Log.d(TAG, "PleaseWait Count Decrimented to " + String.valueOf(waitCount));
                    if (waitCount == 0) {
                        Log.d(TAG, "PleaseWait Disabled");
                    }
                }
            };
            mHandler.postDelayed(r, 1000);
        }
    }

    // Reset waitCount to 0.
    protected void clearPleaseWait(){
        waitCount = 0;
    }

    /** Gets the cache dir */
    private File getPreferredCacheDir(){
        File cacheDir = null;
        if(getExternalCacheDir != null){
            String extState = Environment.getExternalStorageState();
            if(extState.equals(Environment.MEDIA_MOUNTED)){
                try {
                    // A failed invoke is swallowed and leaves cacheDir null, which leads to the
                    // internal-cache fallback below.
                    cacheDir = (File) getExternalCacheDir.invoke(getApplication());
                    Log.d(TAG, "Using External Cache");
                    // Clean up potentially large previous un-managed cache
                    if(hasEmptiedLocalCache == false) {
                        clearCache(getCacheDir(),0);
                        hasEmptiedLocalCache = true;
                    }
                } catch(IllegalArgumentException |  IllegalAccessException | InvocationTargetException e){
                    // unlikely
                }
            } else {
                Log.d(TAG, "External Storage Not Mounted: " + extState);
            }
        } else {
            Log.d(TAG, "External Managed Cache not supported by OS version");
        }
        if(cacheDir == null) {
            // getCacheDir is the fallback for every path that left cacheDir null.
            cacheDir = getCacheDir(); // should always work
            Log.d(TAG, "Using Internal Cache");
        }
        return cacheDir;
    }

    /** Simple Handler used to accept updates from background thread and update
     *  the UI thread's views!
     */
    static class WootHandler extends Handler{

        final WeakReference<CustomTabsActivity> activity;

        WootHandler(CustomTabsActivity act) {
            super(act.getMainLooper());
            activity = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            try {
                switch (msg.what) {
                    case BUMP_MSG: {
                        break;
                    }

                    case ERROR_MSG: {
                        try {
                            ErrorDialogFragment newFragment = new ErrorDialogFragment();
                            // The dialog is wrapped in its own try, so that a failure to show it
                            // still lets the wait count be cleared below.
                            newFragment.show(activity.get().getSupportFragmentManager(), "WootErrorDialog");
                        } catch(Exception e){
                            // ignore - happens on occasion and probably safely
                        }
                        // If the activity has been collected, get() returns null and the exception
                        // is recorded by the outer catch.
                        activity.get().clearPleaseWait();
                        break;
                    }

                    default:
                        super.handleMessage(msg);
                }
            } catch(Exception e){
                crashlytics.recordException(e);
            }
        }

    }

    /**
     * Builds the pages from its own WootPageOrderManager, so its order must match the activity's
     * porder for tab labels and pages to line up. Tab selection moves the pager, and pager
     * scrolling moves the indicator.
     */
    public static class TabsAdapter extends FragmentStateAdapter implements TabLayout.OnTabSelectedListener {
        private final FragmentActivity mContext;
        private final ViewPager2 mViewPager;
        private final TabIndicator mTabInd;
        private final WootPageOrderManager mPorder;

        TabsAdapter(FragmentActivity activity, TabLayout tabLayout, ViewPager2 aViewPager, TabIndicator tabInd) {
            super(activity);
            mContext = activity;
            mViewPager = aViewPager;
            tabLayout.addOnTabSelectedListener(this);
            mViewPager.registerOnPageChangeCallback(new PageScrollCallback());
            mTabInd = tabInd;
            mPorder = new WootPageOrderManager(activity);
        }

        @Override
        public int getItemCount() {
            // The page count is the number of woots in the current order, so it matches the tab
            // count set up by the mediator.
            return mPorder.size();
        }


        @Override
        public Fragment createFragment(int position) {
            Log.d(TAG,"Creating New Fragment");
            Bundle args = new Bundle();
            // Each page gets only its woot id, under "wootkey", and creates it through the
            // fragment factory so it can be rebuilt the same way.
            int wootkey = mPorder.posToId(position);
            args.putInt("wootkey", wootkey);
            Fragment ret = mContext.getSupportFragmentManager().getFragmentFactory().instantiate(mContext.getClassLoader(),SimplestFragment.class.getName());
            ret.setArguments(args);
            return ret;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Both tab taps and programmatic selectTab calls arrive here.
            int position = tab.getPosition();
            // Tab taps drive the pager, and pager scrolling drives the indicator through
            // PageScrollCallback.
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        private class PageScrollCallback extends ViewPager2.OnPageChangeCallback{

            public PageScrollCallback() {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
                mTabInd.setPos(position, positionOffset);
            }
        }
    }

    /**
     * Registration is skipped once "gcmregistered" is true. getToken is asynchronous and the
     * task's success is checked right away, so registration with the server only happens on this
     * call if the token is already available.
     */
    public void checkPushToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        boolean registered = prefs.getBoolean("gcmregistered", false);

        if(!registered) {
            Log.e(TAG, "PushToken (GCM,FCM) Not registered. Trying.");
            Task<String> task = FirebaseMessaging.getInstance().getToken();
            if(task.isSuccessful()){
                WootFirebaseMessagingService.registerToWWServer(context, task.getResult(), false);
            }
        }

    }

    /**
     * Deletes files under filedir last modified more than daysBack days ago and logs how many
     * went. With 0, the cutoff is the current time.
     */
    public static void clearCache(File filedir, int daysBack){
        Log.i(TAG, String.format("Starting cache prune, deleting files older than %d days", daysBack));
        int numDeleted = clearCacheFolder(filedir, daysBack);
        Log.i(TAG, String.format("Cache pruning completed, %d files deleted", numDeleted));
    }

    /**
     * Works depth-first: a subdirectory is emptied by the recursive call before its own age test,
     * since File.delete only removes empty directories. The return value counts deleted files and
     * directories together.
     */
    static int clearCacheFolder(File dir, int numDays) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            File[] childFiles = dir.listFiles();
            if(childFiles != null) {
                try {
                    for (File child : childFiles) {
                        if (child.isDirectory()) {
                            deletedFiles += clearCacheFolder(child, numDays);
                        }

                        // This really should be expiry, not last modified. @TODO
                        if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS  && child.delete()) {
                            deletedFiles++;
                        }
                    }
                } catch(Exception e) {
                    Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
                }
            }
        }
        return deletedFiles;
    }
}
