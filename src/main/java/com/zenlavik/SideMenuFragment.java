/*
 * Drives the side drawer that lists camera items and option values, and maps raw camera setting
 * strings to display text. Static helpers find the live fragment through MainActivity.mainInstance
 * and do nothing when it is absent. Instance work is routed through runOnMainThread, which posts
 * to the fragment's handler when called off the main thread. Setup needs an order: onCreate reads
 * preferences and restored state, onCreateView provides listView, then the activity's setUpDrawer
 * wires the drawer, adapter and click listeners. The Wi-Fi scan receiver is registered in
 * onViewCreated and unregistered in onDestroyView.
 */
package com.zenlavik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.zenlavik.camera.R;
import com.zenlavik.util.ScreenScaler;
import com.zenlavik.util.WifiController;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

public class SideMenuFragment extends Fragment {
    ExpandableListView listView;
    DrawerLayout drawerLayout;
    View drawerView;
    ActionBarDrawerToggle drawerToggle;
    WifiController wifiManager;
    /**
     * Captured from the static field when the fragment object is built, not from getActivity, so
     * MainActivity must already have set mainInstance.
     */
    Activity activity = MainActivity.mainInstance;
    ArrayList<String> groupItems = new ArrayList<>();
    ArrayList<String> childItems = new ArrayList<>();
    boolean updating = false;
    /**
     * Read in onCreate from "navigation_drawer_learned" (default false); while false, setUpDrawer
     * opens the drawer on start.
     */
    boolean drawerLearned;
    /**
     * Set when onCreate receives a saved bundle; this also stops the drawer from opening
     * automatically.
     */
    private boolean restoredState;
    private BroadcastReceiver scanReceiver = new ScanResultReceiver(this);
    BaseExpandableListAdapter menuAdapter = new SideMenuAdapter(this);
    /**
     * Stays -1 unless restored from the saved bundle; onSaveInstanceState writes it back under the
     * same key.
     */
    private int selectedPosition = -1;
    ScreenScaler screenScaler;
    /**
     * Target of runOnMainThread posts when a refresh is requested from a non-main thread.
     */
    Handler handler = new SideMenuHandler(this);

    public static void refreshMenu() {
        // The lookup goes through mainInstance, so this works from any caller, including worker
        // threads, as long as the activity exists.
        SideMenuFragment fragment = (SideMenuFragment) MainActivity.mainInstance.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        if (fragment != null) {
            fragment.refreshItems();
        }
    }

    public static void refreshMenuWith(boolean refreshItems) {
        SideMenuFragment fragment = (SideMenuFragment) MainActivity.mainInstance.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        if (fragment != null) {
            // Options are always refreshed, while the item list is refreshed only when
            // refreshItems is true.
            if (refreshItems) {
                fragment.refreshItems();
            }
            fragment.refreshOptions();
        }
    }

    /**
     * When the fragment exists and its drawer is open, this refreshes the menu items, which
     * closes the drawer (RefreshItemsTask), and returns true, which consumes the back key.
     */
    public static boolean closeDrawerIfOpen(Activity activity) {
        if (MainActivity.mainInstance.getSupportFragmentManager().findFragmentById(R.id.fragment_menu) != null && isDrawerOpen()) {
            refreshMenu();
            return true;
        }
        return false;
    }

    public static boolean isDrawerOpen() {
        SideMenuFragment fragment = (SideMenuFragment) MainActivity.mainInstance.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        // Returns false until setUpDrawer has assigned drawerLayout.
        return fragment != null && fragment.drawerLayout != null && fragment.drawerLayout.isDrawerOpen(fragment.drawerView);
    }

    public static void updateItem(int position) {
        SideMenuFragment fragment = (SideMenuFragment) MainActivity.mainInstance.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        if (fragment != null) {
            // No-op if the fragment is not attached; otherwise the update is routed through
            // runOnMainThread.
            fragment.updateMenuItem(position);
        }
    }

    final void refreshItems() {
        runOnMainThread(new RefreshItemsTask(this));
    }

    private void refreshOptions() {
        runOnMainThread(new RefreshOptionsTask(this));
    }

    // Maps a camera setting value to its localized display text
    String translateValue(String value) {
        // Tests run top to bottom and the first match wins. Most tests compare the lower-cased
        // value, so "FINE" and "fine" both map to item_fine. Value must not be null. Anything
        // unmatched is returned unchanged.
        if (value.toLowerCase().equals("super fine")) {
            return this.activity.getString(R.string.item_superfine);
        }
        if (value.toLowerCase().equals("fine")) {
            return this.activity.getString(R.string.item_fine);
        }
        if (value.toLowerCase().equals("normal")) {
            return this.activity.getString(R.string.item_normal);
        }
        if (value.toLowerCase().equals("auto")) {
            return this.activity.getString(R.string.item_auto);
        }
        if (value.toLowerCase().equals("off")) {
            return this.activity.getString(R.string.item_off);
        }
        if (value.toLowerCase().equals("on")) {
            return this.activity.getString(R.string.item_on);
        }
        if (value.toLowerCase().equals("date")) {
            return this.activity.getString(R.string.item_date);
        }
        if (value.toLowerCase().equals("time")) {
            return this.activity.getString(R.string.item_time);
        }
        if (value.toLowerCase().equals("date/time")) {
            return this.activity.getString(R.string.item_date_time);
        }
        if (value.toLowerCase().equals("normal")) {
            return this.activity.getString(R.string.item_precise_quality);
        }
        if (value.toLowerCase().equals("continue")) {
            return this.activity.getString(R.string.item_precise_quality_cont);
        }
        if (value.toLowerCase().equals("burst1")) {
            return this.activity.getString(R.string.item_burst_quality_cont);
        }
        if (value.toLowerCase().equals("burst2")) {
            return this.activity.getString(R.string.item_burst_mode);
        }
        // Detection is case-insensitive but the replace is not. "5 min" becomes "5 " plus the
        // localized item_min text, while "5 MIN" is detected and returned unchanged.
        if (value.toLowerCase().contains(" min")) {
            return value.replace(" min", " " + this.activity.getString(R.string.item_min));
        }
        if (value.toLowerCase().equals("low")) {
            return this.activity.getString(R.string.item_low);
        }
        if (value.toLowerCase().equals("medium")) {
            return this.activity.getString(R.string.item_mid);
        }
        if (value.toLowerCase().equals("high")) {
            return this.activity.getString(R.string.item_high);
        }
        if (value.toLowerCase().equals("en")) {
            return this.activity.getString(R.string.item_en);
        }
        if (value.toLowerCase().equals("fr")) {
            return this.activity.getString(R.string.item_fr);
        }
        if (value.toLowerCase().equals("es")) {
            return this.activity.getString(R.string.item_es);
        }
        if (value.toLowerCase().equals("po")) {
            return this.activity.getString(R.string.item_po);
        }
        if (value.toLowerCase().equals("de")) {
            return this.activity.getString(R.string.item_de);
        }
        if (value.toLowerCase().equals("it")) {
            return this.activity.getString(R.string.item_it);
        }
        if (value.toLowerCase().equals("sc")) {
            return this.activity.getString(R.string.item_sc);
        }
        if (value.toLowerCase().equals("tc")) {
            return this.activity.getString(R.string.item_tc);
        }
        if (value.toLowerCase().equals("ru")) {
            return this.activity.getString(R.string.item_ru);
        }
        if (value.toLowerCase().equals("jp")) {
            return this.activity.getString(R.string.item_jp);
        }
        // Exposure codes map to fixed labels: "+16" gives "+5/3", "-6" gives "-2/3", "+10" gives
        // "+1.0".
        if (value.toLowerCase().equals("+20")) {
            return "+2.0";
        }
        if (value.toLowerCase().equals("+16")) {
            return "+5/3";
        }
        if (value.toLowerCase().equals("+13")) {
            return "+4/3";
        }
        if (value.toLowerCase().equals("+10")) {
            return "+1.0";
        }
        if (value.toLowerCase().equals("+6")) {
            return "+2/3";
        }
        if (value.toLowerCase().equals("+3")) {
            return "+1/3";
        }
        if (value.toLowerCase().equals("+0")) {
            return "+0";
        }
        if (value.toLowerCase().equals("-3")) {
            return "-1/3";
        }
        if (value.toLowerCase().equals("-6")) {
            return "-2/3";
        }
        if (value.toLowerCase().equals("-10")) {
            return "-1.0";
        }
        if (value.toLowerCase().equals("-13")) {
            return "-4/3";
        }
        if (value.toLowerCase().equals("-16")) {
            return "-5/3";
        }
        if (value.toLowerCase().equals("-20")) {
            return "-2.0";
        }
        if (value.toLowerCase().equals("ap")) {
            return this.activity.getString(R.string.item_ap);
        }
        if (value.toLowerCase().equals("station")) {
            return this.activity.getString(R.string.item_station);
        }
        if (value.toLowerCase().equals("1t1f")) {
            return this.activity.getString(R.string.item_1t1f);
        }
        if (value.toLowerCase().equals("1t1b2s")) {
            return this.activity.getString(R.string.item_1t1b2s);
        }
        if (value.toLowerCase().equals("1t1s2b")) {
            return this.activity.getString(R.string.item_1t1s2b);
        }
        if (value.toLowerCase().equals("2t2f")) {
            return this.activity.getString(R.string.item_2t2f);
        }
        if (value.toLowerCase().equals("2t1b2s")) {
            return this.activity.getString(R.string.item_2t1b2s);
        }
        if (value.toLowerCase().equals("2t1s2b")) {
            return this.activity.getString(R.string.item_2t1s2b);
        }
        // Case-sensitive check; "1080P 30" becomes "1080" plus format_video_resolution plus " 30".
        if (value.contains("P ")) {
            return value.replace("P ", this.activity.getString(R.string.format_video_resolution) + " ");
        }
        return value;
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline on the main thread so callers there see the change immediately; otherwise
        // the handler runs it later.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            this.handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private void updateMenuItem(int position) {
        runOnMainThread(new UpdateItemTask(this, position));
    }

    public long directorySize(File file) {
        // A plain file returns its length and a directory is summed recursively. For a path that
        // does not exist, File.length gives 0.
        if (file.isDirectory()) {
            long total = 0;
            for (File child : file.listFiles()) {
                total += directorySize(child);
            }
            return total;
        }
        return file.length();
    }

    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.ui_sidemenu, viewGroup, false);
        // Uses the same target size and last argument as MainActivity's scaler, so drawer views
        // scale the same way as the main screen.
        this.screenScaler = new ScreenScaler(this.activity, 1080, 1920, 0);
        this.screenScaler.scale(view);
        this.listView = (ExpandableListView) view.findViewById(R.id.elv);
        return view;
    }

    public String formatSize(long bytes) {
        // Example: 1536 bytes gives kb = 1.5, shown as "1.5 KB". 5242880 bytes gives 5120 KB, so
        // it switches to MB: "5.0 MB". Values under 1024 bytes stay in KB, so 512 gives "0.5 KB".
        // Rounding is HALF_UP to one decimal.
        double kb = bytes / 1024.0d;
        if (kb < 1024.0d) {
            return new BigDecimal(kb).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + " KB";
        }
        double mb = kb / 1024.0d;
        return mb < 1024.0d ? new BigDecimal(mb).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + " MB" : new BigDecimal(mb / 1024.0d).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + " GB";
    }

    public void setUpDrawer(int fragmentId, DrawerLayout drawerLayout) {
        // Needs listView from onCreateView, and MainActivity calls this after setContentView.
        this.drawerView = this.activity.findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        this.drawerToggle = new SideMenuDrawerToggle(this, this.activity, this.drawerLayout, R.drawable.back, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The drawer opens automatically only on a fresh start, before the user has learned the
        // drawer.
        if (!this.drawerLearned && !this.restoredState) {
            this.drawerLayout.openDrawer(this.drawerView);
        }
        // Posted to the drawer layout's queue, so SyncToggleTask runs after the current setup
        // finishes rather than inside it.
        this.drawerLayout.post(new SyncToggleTask(this));
        this.drawerLayout.setDrawerListener(this.drawerToggle);
        // The adapter and listeners are attached only here, so the list stays empty and
        // unclickable until setUpDrawer runs.
        this.listView.setAdapter(this.menuAdapter);
        this.listView.setOnGroupClickListener(new MenuGroupClickListener(this));
        this.listView.setOnChildClickListener(new MenuChildClickListener(this));
    }

    @Override // android.support.v4.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        // Registered on the activity, not the fragment, so it must be unregistered against the
        // same activity in onDestroyView.
        this.activity.registerReceiver(this.scanReceiver, intentFilter);
        super.onViewCreated(view, bundle);
        // Populates options as soon as the view exists, before setUpDrawer has attached the
        // adapter.
        refreshOptions();
    }

    @Override // android.support.v4.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.wifiManager = WifiController.getInstance(this.activity);
        this.drawerLearned = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("navigation_drawer_learned", false);
        if (bundle != null) {
            this.selectedPosition = bundle.getInt("selected_navigation_drawer_position");
            this.restoredState = true;
        }
    }

    @Override // android.support.v4.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setHasOptionsMenu(true);
    }

    @Override // android.support.v4.app.Fragment
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("selected_navigation_drawer_position", this.selectedPosition);
    }

    @Override // android.support.v4.app.Fragment
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated; a view recreated later registers the
        // receiver again.
        this.activity.unregisterReceiver(this.scanReceiver);
        super.onDestroyView();
    }

    @Override // android.support.v4.app.Fragment
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // drawerToggle is created in setUpDrawer, so a configuration change before that call would
        // find it null.
        this.drawerToggle.onConfigurationChanged(configuration);
    }
}
