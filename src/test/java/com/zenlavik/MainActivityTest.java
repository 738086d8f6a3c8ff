package com.zenlavik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenlavik.camera.R;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.core.SessionManager;
import com.zenlavik.standin.CameraStandIn;
import com.zenlavik.widget.FNDialog;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private CameraStandIn camera;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        CameraViewerApplication.setDeviceIP("127.0.0.1");
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        card.newFolder("DCIM");
        camera = new CameraStandIn(card.getRoot()).start();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    /**
     * Sets the SSID the shadowed WifiManager reports as the current connection.
     */
    private void onNetwork(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * WifiConfiguration stores the SSID in quotes. The returned network id is later compared with
     * the network the app enabled.
     */
    private int savedNetwork(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifi.addNetwork(config);
    }

    private static void saveCamera(String ssid) {
        // The camera is saved under the key "camera_" plus its SSID, and navigation_drawer_learned
        // is set to true.
        MyApplication.getPreferences().edit().putString("camera_" + ssid, ssid).putBoolean("navigation_drawer_learned", true).commit();
    }

    /**
     * Checks the condition every 20 ms for up to 30 s of real time. Between checks the main looper
     * is idled so results posted from other threads get handled. Past the deadline the test fails
     * with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Draws frames for a second, as the screen would, so the drawer's slide runs.
     */
    private static void animate(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor's size. 60 frames of 17 ms advance the clock by 1020 ms,
        // just over the second the comment gives for the slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(canvas);
        }
    }

    /**
     * Takes the camera's port once the stopped stand-in has let it go.
     */
    private static ServerSocket silentCamera() throws Exception {
        // Tries to bind up to 51 times, 100 ms apart (about 5 s of waiting), and rethrows the last
        // BindException if port 7878 is still taken.
        for (int i = 0; ; i++) {
            ServerSocket socket = new ServerSocket();
            try {
                socket.bind(new InetSocketAddress(CameraViewerApplication.getDeviceIP(), 7878));
                return socket;
            } catch (BindException e) {
                socket.close();
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void choosingSavedCameraJoinsItsWifiRunsStagesAndRefreshesDrawer() throws Exception {
        saveCamera("CamA");
        int network = savedNetwork("CamA");
        onNetwork("Home");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SideMenuFragment menu = (SideMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        assertEquals(Arrays.asList("CamA"), menu.groupItems);
        // The first drawer row is the only saved camera, CamA. Clicking it starts the switch, and
        // waitFor holds until the switch dialog closes.
        menu.listView.performItemClick(null, 0, 0);
        waitFor(() -> !activity.switchDialog.isOpen());
        // The first element of the last enabled network is its network id, which must be the one
        // savedNetwork returned.
        assertEquals(network, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("CamA", activity.wifiManager.getConnectedSsid());
        assertEquals(activity.getString(R.string.msg_camera_connected), activity.subtitleView.getText().toString());
        assertEquals("CamA", MyApplication.getPreferences().getString("latest_ssid", null));
        assertTrue(((SideMenuAdapter) menu.menuAdapter).isLinked("CamA"));
        // After a successful switch the drawer lists one child item per RefreshOptionsTask key.
        assertEquals(RefreshOptionsTask.KEYS.length, menu.childItems.size());
    }

    @Test
    public void wifiJoinFailureOrCameraTimeoutShowsDisconnectAndOnlyThenAllowsAnotherSwitch() throws Exception {
        onNetwork("Home");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a camera network the phone has no saved configuration for fails at once
        activity.switchCamera("CamB", false);
        waitFor(() -> activity.getString(R.string.msg_camera_disconnect).equals(activity.switchDialog.getMessage()));
        // Two seconds of looper time pass after the disconnect message, and by then the dialog has
        // closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.switchDialog.isOpen());
        // a camera that takes the connection but never answers fails after 5 seconds; until
        // then no other switch starts
        camera.stop();
        onNetwork("CamC");
        try (ServerSocket silent = silentCamera()) {
            assertTrue(activity.switchCamera("CamC", false));
            FNDialog first = activity.switchDialog;
            // A second switch is refused while the first one is still in progress.
            assertFalse(activity.switchCamera("CamD", false));
            waitFor(() -> activity.getString(R.string.msg_camera_connecting).equals(first.getMessage()));
            // If the app never connects, accept gives up after 30 s instead of blocking the test.
            silent.setSoTimeout(30000);
            try (Socket held = silent.accept()) {
                assertFalse(activity.switchCamera("CamD", false));
                // With the connection held but unanswered, 5 s of looper time brings the
                // disconnect message. The message view still names CamC, and only then may a new
                // switch start and close the first dialog.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                assertEquals(activity.getString(R.string.msg_camera_disconnect), first.getMessage());
                assertEquals("CamC", activity.messageView.getText().toString());
                assertTrue(activity.switchCamera("CamD", false));
                assertFalse(first.isOpen());
            }
        }
    }

    @Test
    public void resumeOffersReconnectWhenSavedCameraIsInRange() throws Exception {
        MyApplication.getPreferences().edit().putString("latest_ssid", "CamA").commit();
        onNetwork("Home");
        // A CamA scan result at -50 dBm on 2412 MHz puts the last-used camera in range, so
        // resuming shows the reconnect prompt.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("CamA", "00:11:22:33:44:55", "", -50, 2412)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(activity.getString(R.string.msg_reconnect), "CamA"), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the prompt's positive button starts a switch to CamA.
        assertTrue(activity.switchDialog.isOpen());
        assertEquals("CamA", activity.messageView.getText().toString());
    }

    @Test
    public void menuButtonOpensDrawerAndBackClosesItFirst() throws Exception {
        saveCamera("CamA");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(SideMenuFragment.isDrawerOpen());
        activity.findViewById(R.id.left1).performClick();
        // Frames are drawn so the drawer's slide finishes before its state is read.
        animate(activity);
        assertTrue(SideMenuFragment.isDrawerOpen());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        animate(activity);
        assertFalse(SideMenuFragment.isDrawerOpen());
        assertFalse(activity.isFinishing());
        // Back that only closes the drawer neither finishes the activity nor shows the
        // press-back-again toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void drawerShowsCameraOptionsAndSetsChosenValueOnCamera() throws Exception {
        saveCamera("CamA");
        onNetwork("CamA");
        // the phone is already on the camera's network: resuming connects
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The phone already reports CamA's network, so the test waits until the connect started by
        // resume has closed its dialog.
        waitFor(() -> activity.switchDialog != null && !activity.switchDialog.isOpen());
        SideMenuFragment menu = (SideMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        ExpandableListView list = menu.listView;
        list.expandGroup(0);
        // The flat list position of group 0, child 0 is what performItemClick expects.
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        // A fresh child view, built with no view to reuse, shows the option's current value.
        TextView value = (TextView) menu.menuAdapter.getChildView(0, 0, false, null, list).findViewById(android.R.id.text2);
        assertEquals("video_quality", menu.childItems.get(0));
        assertEquals(activity.getString(R.string.item_fine), value.getText().toString());
        list.performItemClick(null, row, 0);
        // Choosing item 1 in the option dialog turns video quality from item_fine to
        // item_superfine.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        value = (TextView) menu.menuAdapter.getChildView(0, 0, false, null, list).findViewById(android.R.id.text2);
        assertEquals(activity.getString(R.string.item_superfine), value.getText().toString());
        // a new session reads the value back from the camera
        assertTrue(SessionManager.connect());
        assertEquals(1, CameraViewerApplication.getInstance().getJsonProtocol().getVideoQuality());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesEitherScreen() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        saveCamera("CamA");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.msg_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2100 ms is past the two-second window, so the next back press again only shows the
        // toast. The press after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        // StartActivity follows the same rule: the first back press keeps it open and the second
        // finishes it.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(start.isFinishing());
        start.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(start.isFinishing());
    }
}
