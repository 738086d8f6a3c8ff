/*
 * Runs the main screen and walks the camera Wi-Fi switch through a staged progress dialog.
 * switchCamera opens the dialog and starts SwitchCameraTask on a worker thread. Each later stage
 * is a show*Progress method that updates the shared dialog views (messageView, subtitleView,
 * progressBar) and starts the next task thread, with progress going 10, 20, 40, 60, 80 and ending
 * at 100 (connected or disconnected). Handler message 0 acts as a five-second timeout that every
 * stage cancels first. onResume checks the network once per pause: it offers to reconnect the last
 * camera SSID or starts a switch.
 */
package com.zenlavik;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.camera.R;
import com.zenlavik.core.ContextHolder;
import com.zenlavik.core.LinkState;
import com.zenlavik.core.SessionManager;
import com.zenlavik.util.AppFlags;
import com.zenlavik.util.ScreenScaler;
import com.zenlavik.util.WifiController;
import com.zenlavik.widget.FNActionBar;
import com.zenlavik.widget.FNDialog;
import com.zenlavik.widget.FNToast;
import com.zenlavik.widget.WidgetState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends FragmentActivity {
    /**
     * Assigned in onCreate. SideMenuFragment reads it when it is constructed and in its static
     * lookups, and switchCamera inflates and builds the dialog from it.
     */
    public static MainActivity mainInstance;
    WifiController wifiManager;
    FNDialog switchDialog;
    TextView messageView;
    TextView subtitleView;
    boolean backPressed = false;
    private FNActionBar actionBar;
    private SideMenuFragment sideMenu;
    private ScreenScaler screenScaler;
    /**
     * Starts true and is set to true again in every onPause, so onResume runs its network check on
     * the first resume and after each pause. onResume clears it before checking.
     */
    boolean checkConnection = true;
    private ProgressBar progressBar;
    /**
     * Message what=0 on this handler is the stage timeout. showSwitchingProgress and
     * showConnectingProgress schedule it 5000 ms ahead, and every show*Progress method removes a
     * pending one before doing anything else.
     */
    private Handler handler = new SwitchTimeoutHandler(this);
    private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);

    // Returns the saved camera key whose stored SSID matches the given one
    String findKeyByValue(String ssid) {
        // Each camera-list value is used as a preference key, and the string stored under it is
        // compared with ssid. The first matching key is returned, in HashMap order, so duplicates
        // resolve arbitrarily. A null ssid never matches, and a missing camera list also gives
        // null.
        if (this.wifiManager.hasCameraList()) {
            HashMap<String, String> cameras = this.wifiManager.getCameraList();
            for (String key : cameras.keySet()) {
                if (MyApplication.getPreferences().getString(cameras.get(key), "").equals(ssid)) {
                    return key;
                }
            }
            return null;
        }
        return null;
    }

    public void showSwitchMessage(String ssid, String title, String message, boolean reconnect) {
        // Posting through runOnUiThread lets worker threads call this; SwitchPromptTask runs on
        // the UI thread.
        runOnUiThread(new SwitchPromptTask(this, title, message, ssid, reconnect));
    }

    public boolean switchCamera(String ssid, boolean reconnect) {
        // Refuses while finishing, or while an open dialog shows any message other than the
        // disconnect text. A dialog left showing "disconnect" can therefore be replaced by a new
        // switch, but one in mid-progress cannot.
        if (isFinishing() || (this.switchDialog != null && this.switchDialog.isOpen() && this.switchDialog.getMessage() != null && !this.switchDialog.getMessage().equals(getString(R.string.msg_camera_disconnect)))) {
            return false;
        }
        SideMenuFragment.refreshMenu();
        // The inflated views are stored in fields because every later show*Progress stage writes
        // into these same views.
        View view = LayoutInflater.from(mainInstance).inflate(R.layout.dialog_progress, null);
        this.messageView = (TextView) view.findViewById(R.id.txt_first);
        this.subtitleView = (TextView) view.findViewById(R.id.txt_second);
        this.progressBar = (ProgressBar) view.findViewById(R.id.pb);
        this.messageView.setText(ssid == null ? "" : ssid);
        this.subtitleView.setText("");
        this.progressBar.setProgress(0);
        this.switchDialog = new FNDialog(mainInstance).cancelable(false).title(getString(R.string.title_camera_switch)).content(view);
        this.switchDialog.show();
        final FNDialog dialog = this.switchDialog;
        // The dialog is passed to the task explicitly so the stage methods act on this dialog even
        // if switchDialog is reassigned by a later switch.
        new Thread(new SwitchCameraTask(this, reconnect, dialog, ssid)).start();
        return true;
    }

    final void showSwitchingProgress(FNDialog dialog, String ssid) {
        // Cancels the pending timeout first, so a stage that arrives in time stops the earlier
        // timer; the isFinishing check comes after, so the cancel also happens while finishing.
        this.handler.removeMessages(0);
        if (isFinishing()) {
            return;
        }
        this.messageView.setText(ssid == null ? "" : ssid);
        this.subtitleView.setText(getString(R.string.msg_wifi_switching));
        this.progressBar.setProgress(10);
        dialog.update(null, null, true);
        // Re-arms the 5 s timeout; if no following stage cancels it, message 0 reaches
        // SwitchTimeoutHandler.
        this.handler.sendEmptyMessageDelayed(0, 5000L);
    }

    final void showConfiguringProgress(FNDialog dialog, String ssid) {
        this.handler.removeMessages(0);
        if (isFinishing()) {
            return;
        }
        this.messageView.setText(ssid == null ? "" : ssid);
        this.subtitleView.setText(getString(R.string.msg_camera_configuring));
        this.progressBar.setProgress(20);
        dialog.update(null, null, true);
        // No timeout is re-armed here; the configure stage relies only on its task thread calling
        // the next stage.
        new Thread(new ConfigureCameraTask(this, dialog, ssid)).start();
    }

    final void showConnectingProgress(FNDialog dialog, String ssid) {
        this.handler.removeMessages(0);
        if (isFinishing()) {
            return;
        }
        this.subtitleView.setText(getString(R.string.msg_camera_connecting));
        this.progressBar.setProgress(40);
        dialog.update(null, null, true);
        // Unlike the other stages, messageView keeps its previous SSID text. The timeout is armed
        // after the connect thread starts.
        new Thread(new ConnectCameraTask(this, ssid, dialog)).start();
        this.handler.sendEmptyMessageDelayed(0, 5000L);
    }

    final void showSetupProgress(FNDialog dialog, String ssid) {
        this.handler.removeMessages(0);
        if (isFinishing()) {
            return;
        }
        this.messageView.setText(ssid == null ? "" : ssid);
        this.subtitleView.setText(getString(R.string.msg_camera_configuring));
        this.progressBar.setProgress(60);
        dialog.update(null, null, true);
        new Thread(new SetupCameraTask(this, dialog, ssid)).start();
    }

    final void showFinalizingProgress(FNDialog dialog, String ssid) {
        this.handler.removeMessages(0);
        if (isFinishing()) {
            return;
        }
        this.messageView.setText(ssid == null ? "" : ssid);
        this.subtitleView.setText(getString(R.string.msg_camera_configuring));
        this.progressBar.setProgress(80);
        dialog.update(null, null, true);
        new Thread(new FinalizeCameraTask(this, dialog, ssid)).start();
    }

    final void showConnectedProgress(FNDialog dialog, String ssid) {
        this.handler.removeMessages(0);
        if (isFinishing()) {
            return;
        }
        this.messageView.setText(ssid == null ? "" : ssid);
        this.subtitleView.setText(getString(R.string.msg_camera_connected));
        this.progressBar.setProgress(100);
        dialog.update(null, null, true);
        // The dialog is dismissed only if still open, and the menu is refreshed afterward so it
        // reflects the new connection.
        if (dialog.isOpen()) {
            FNDialog.dismissCurrent();
        }
        SideMenuFragment.refreshMenu();
    }

    final void showDisconnectProgress(FNDialog dialog, String ssid) {
        this.handler.removeMessages(0);
        if (isFinishing()) {
            return;
        }
        this.messageView.setText(ssid == null ? "" : ssid);
        this.subtitleView.setText(getString(R.string.msg_camera_disconnect));
        this.progressBar.setProgress(100);
        dialog.update(null, null, true);
        // Leaves the disconnect message visible for 2 s before DismissDialogTask runs. While it
        // shows, switchCamera still accepts a new switch.
        this.handler.postDelayed(new DismissDialogTask(this, dialog), 2000L);
    }

    @Override // android.support.v4.app.FragmentActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppFlags.enabled = false;
        // Assigned before setContentView, because inflating the layout constructs
        // SideMenuFragment, whose activity field reads mainInstance.
        mainInstance = this;
        // Keep the screen on and show the activity full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_main);
        SessionManager.init();
        LinkState.init(this);
        ContextHolder.init(this);
        WidgetState.reset();
        this.wifiManager = WifiController.getInstance(this);
        this.screenScaler = new ScreenScaler(mainInstance, 1080, 1920, 0);
        this.actionBar = FNActionBar.getInstance();
        this.screenScaler.scale(this.actionBar);
        this.actionBar.initialize();
        this.actionBar.getLeft1Image().setOnClickListener(new MenuButtonListener(this));
        this.sideMenu = (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        this.sideMenu.setUpDrawer(R.id.fragment_menu, (DrawerLayout) findViewById(R.id.dl));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity, not just while it is resumed.
        registerReceiver(this.wifiReceiver, intentFilter);
        AppStatus.setLaunching(true);
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        unregisterReceiver(this.wifiReceiver);
        super.onDestroy();
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back key: close open panels first, then require a second press to exit
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The checks short-circuit in order (drawer, content panel, options panel), so only
            // the first one that handles back acts. Returning false skips the default back
            // handling.
            if (SideMenuFragment.closeDrawerIfOpen(this) || ContentPanel.handleBack(this) || OptionsPanel.handleBack(this)) {
                return false;
            }
            if (!this.backPressed) {
                this.backPressed = true;
                FNToast.makeText(this, getString(R.string.msg_back_again), Toast.LENGTH_SHORT).show();
                // The Handler is created on the UI thread; BackPressResetTask is posted to run
                // 2000 ms later.
                new Handler().postDelayed(new BackPressResetTask(this), 2000L);
                return false;
            }
            // On the second press, finish is called and the key still falls through to
            // super.onKeyDown.
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override // android.support.v4.app.FragmentActivity, android.app.Activity
    protected void onPause() {
        this.checkConnection = true;
        // With LinkState.isActive(false) true, PauseTask runs on its own thread so the pause
        // callback does not block.
        if (LinkState.isActive(false)) {
            new Thread(new PauseTask(this)).start();
        }
        super.onPause();
    }

    @Override // android.support.v4.app.FragmentActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        if (this.checkConnection) {
            this.checkConnection = false;
            AppStatus.setLaunching(false);
            // Example: latest_ssid "CamA" while connected to "HomeNet". If a scan result reads
            // "\"CamA\"", the quotes are stripped, it matches, the reconnect prompt is shown, and
            // the method returns without the connected-camera check.
            String latestSsid = MyApplication.getPreferences().getString("latest_ssid", null);
            if (this.wifiManager.isWifiEnabled()) {
                String current = this.wifiManager.getConnectedSsid();
                if (latestSsid != null && current != null && !current.equals(latestSsid)) {
                    List<ScanResult> scanResults = this.wifiManager.getScanResults();
                    if (scanResults != null) {
                        Iterator<ScanResult> it = scanResults.iterator();
                        while (it.hasNext()) {
                            ScanResult next = it.next();
                            if (next.SSID != null && next.SSID.replace("\"", "").equals(latestSsid)) {
                                showSwitchMessage(latestSsid, getString(R.string.title_camera_switch), String.format(getString(R.string.msg_reconnect), latestSsid), true);
                                return;
                            }
                        }
                    }
                }
                // Reached when there is no stored SSID, no current SSID, they already match, or no
                // scan result matched.
                if (this.wifiManager.isConnectedToCamera()) {
                    switchCamera(null, false);
                }
            } else if (this.wifiManager.checkCameraNetwork(null)) {
                switchCamera(null, false);
            }
        }
    }
}
