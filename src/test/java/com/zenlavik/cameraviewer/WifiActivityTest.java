/*
 * Robolectric tests of the Wi-Fi screen, started over a shadowed WifiManager that reports three
 * scanned networks at falling signal strengths. The tests cover the list and its icons, a rescan,
 * tapping a network to hand its SSID back, and the password dialog with its length check. They
 * also cover the failed-join and timeout dialogs, a missing SD card, and joining the camera's
 * network until the gallery screen starts. Most UI steps run by idling the paused main looper for
 * short spans. The gallery tests also need real time, because a CameraStandIn answers on local
 * sockets from other threads.
 */
package com.zenlavik.cameraviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.standin.CameraStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The Wi-Fi screen, started by class name, with Robolectric's Wi-Fi holding three networks around. */
@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WifiManager wm;
	private ShadowWifiManager wifi;

	@Before
	public void setUp() {
		// The app addresses the camera by this IP, so the joining tests reach a CameraStandIn on
		// the local machine.
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		// With storage mounted the screen opens without the no-SD dialog;
		// noSdCardSaysSoAndOkCloses overrides this before it starts the screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi = shadowOf(wm);
		// The signal levels -50, -70 and -90 give the three icon levels asserted in
		// listsNetworksWithSignalIcons, and the capability strings decide which networks ask for a
		// password.
		wifi.setScanResults(aps(ap("CAM-1234", "[WPA2-PSK-CCMP][ESS]", -50), ap("Home", "[ESS]", -70),
				ap("Far", "[WEP][ESS]", -90)));
	}

	/** A device hands out a new, changeable list on every getScanResults(). */
	private static List<ScanResult> aps(ScanResult... found) {
		// Arrays.asList alone returns a fixed-size list, so it is copied into an ArrayList that
		// the code under test can add to or remove from.
		return new ArrayList<ScanResult>(Arrays.asList(found));
	}

	private static ScanResult ap(String ssid, String caps, int level) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.capabilities = caps;
		r.level = level;
		return r;
	}

	private WifiActivity start() {
		WifiActivity act = Robolectric.buildActivity(com.zenlavik.camera.WifiActivity.class).setup().get();
		idle();
		return act;
	}

	private static void idle() {
		// Advances the paused main looper's clock by 50 ms and runs everything due by then;
		// anything posted with a longer delay stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static View row(WifiActivity act, int position) {
		ListView lv = (ListView) act.findViewById(R.id.wifi_list);
		// Builds the row view straight from the adapter, so rows are checked without the ListView
		// having laid them out.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static int icon(View row) {
		// Icons are compared by the resource ID the drawable was loaded from, not by pixels.
		return shadowOf(((ImageView) row.findViewById(R.id.wifi_status)).getDrawable()).getCreatedFromResId();
	}

	private static Dialog dialogSaying(int stringId) {
		String text = RuntimeEnvironment.getApplication().getString(stringId);
		// getShownDialogs also keeps dialogs that have since closed, so a dialog counts only while
		// isShowing is true and its dialog_msg text equals the string; contentEquals also matches
		// styled text.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView msg = (TextView) d.findViewById(R.id.dialog_msg);
			if (d.isShowing() && msg != null && text.contentEquals(msg.getText()))
				return d;
		}
		return null;
	}

	/** Picks row 0 (CAM-1234) as the target, then retries it from the failed-join dialog: the code's only way into connect(). */
	private WifiActivity retryCamera() {
		WifiActivity act = start();
		row(act, 0).performClick();
		act.showDialog(4);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		return act;
	}

	private void typePassword(String pass) {
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.dialog_pass)).setText(pass);
		d.findViewById(R.id.dialog_ok).performClick();
	}

	private WifiConfiguration saved(String ssid) {
		// Saved configurations hold the SSID inside double quotes, so the lookup adds them; the
		// result is null when nothing is saved under that name.
		for (WifiConfiguration c : wm.getConfiguredNetworks())
			if (c.SSID.equals("\"" + ssid + "\""))
				return c;
		return null;
	}

	@Test
	public void listsNetworksWithSignalIcons() {
		// Making Home the current link is what gives row 1 the selected icon, while the other two
		// rows keep normal icons at their signal levels.
		joinHostWifi("Home");
		WifiActivity act = start();
		ListView lv = (ListView) act.findViewById(R.id.wifi_list);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("CAM-1234", ((TextView) row(act, 0).findViewById(R.id.wifi_name)).getText().toString());
		assertEquals(R.drawable.wifi_normal_4, icon(row(act, 0)));
		assertEquals(R.drawable.wifi_select_3, icon(row(act, 1)));
		assertEquals(R.drawable.wifi_normal_2, icon(row(act, 2)));
		// After loading, no dialog is left open over the list.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refreshScansAgain() {
		WifiActivity act = start();
		ListView lv = (ListView) act.findViewById(R.id.wifi_list);
		// The scan results are replaced before the refresh, so a list of one row can only come
		// from a new scan.
		wifi.setScanResults(aps(ap("Other", "[ESS]", -60)));
		ViewGroup bar = (ViewGroup) act.findViewById(R.id.actionbar);
		// The last child of the action bar is the button tapped to rescan.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		// A dialog shows during the rescan, and the new list appears only after the looper is
		// idled.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Other", ((TextView) row(act, 0).findViewById(R.id.wifi_name)).getText().toString());
	}

	@Test
	public void tappingANetworkHandsItsSsidBack() {
		WifiActivity act = start();
		row(act, 1).performClick();
		// The screen returns this result code with the tapped row's SSID as the ssid extra, then
		// finishes.
		assertEquals(999, shadowOf(act).getResultCode());
		assertEquals("Home", shadowOf(act).getResultIntent().getStringExtra("ssid"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void passwordDialogRefusesShortWpaKeyThenAddsAndConnects() {
		WifiActivity act = retryCamera();
		// The network's capabilities include WPA2-PSK, and a 5-character key is refused with a
		// toast before any configuration is saved.
		typePassword("short");
		assertEquals(act.getString(R.string.wifi_invalid_pass_length), ShadowToast.getTextOfLatestToast());
		assertEquals(null, saved("CAM-1234"));
		typePassword("longenough");
		WifiConfiguration c = saved("CAM-1234");
		// The key is stored inside double quotes, and the network enabled last is the one just
		// saved.
		assertEquals("\"longenough\"", c.preSharedKey);
		assertEquals(c.networkId, (int) wifi.getLastEnabledNetwork().first);
		assertNotNull(dialogSaying(R.string.dialog_connecting));
	}

	@Test
	public void failedJoinOffersRetryOrCancel() {
		WifiActivity act = retryCamera();
		typePassword("wrongpassword");
		// SupplicantState is cast to Parcelable to pick the matching putExtra overload;
		// DISCONNECTED together with ERROR_AUTHENTICATING makes up a rejected password.
		Intent auth = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
		act.sendBroadcast(auth);
		idle();
		// After a failed authentication the saved configuration is removed again, the connecting
		// dialog closes and the failure dialog shows.
		assertEquals(null, saved("CAM-1234"));
		assertEquals(null, dialogSaying(R.string.dialog_connecting));
		Dialog failed = dialogSaying(R.string.dialog_connect_failed);
		assertEquals(act.getString(R.string.wifi_retry), ((TextView) failed.findViewById(R.id.dialog_confirm)).getText().toString());
		assertEquals(act.getString(R.string.wifi_cancel), ((TextView) failed.findViewById(R.id.dialog_cancel)).getText().toString());
		// Retry leads back to the password dialog, which is recognised by its dialog_pass field.
		failed.findViewById(R.id.dialog_confirm).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pass));
	}

	/** Picks the camera, types its password and joins its Wi-Fi. */
	private WifiActivity joinCamera() {
		WifiActivity act = retryCamera();
		typePassword("longenough");
		NetworkInfo joined = joinHostWifi("CAM-1234");
		// The screen hears about the join from the network-state broadcast carrying the CONNECTED
		// NetworkInfo.
		act.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, joined));
		return act;
	}

	private Intent awaitNextScreen(WifiActivity act) throws InterruptedException {
		Intent next = null;
		// Polls at most 200 times, idling the looper for 50 ms and sleeping 50 ms of real time on
		// each pass, because the camera work finishes on other threads; it returns null if no
		// activity was started.
		for (int i = 0; i < 200 && next == null; i++) {
			idle();
			next = shadowOf(act).getNextStartedActivity();
			Thread.sleep(50);
		}
		return next;
	}

	@Test
	public void joinedCameraOpensGallery() throws Exception {
		File card = tmp.newFolder("card");
		new File(card, "DCIM").mkdir();
		// The CameraStandIn serves the temporary card folder, which holds only an empty DCIM
		// folder.
		CameraStandIn cam = new CameraStandIn(card).start();
		try {
			WifiActivity act = joinCamera();
			Intent next = awaitNextScreen(act);
			assertEquals(com.zenlavik.camera.GalleryActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			// Stopping in finally frees the camera's ports for later tests even when an assertion
			// fails.
			cam.stop();
		}
	}

	@Test
	public void targetDroppedAtOnceAndNeverJoinedFailsWhenTheGuardRunsOut() {
		WifiActivity act = retryCamera();
		typePassword("longenough");
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		// The connection info names the target network, yet the broadcast reports the Wi-Fi link
		// as DISCONNECTED.
		shadowOf(info).setSSID("CAM-1234");
		wifi.setConnectionInfo(info);
		NetworkInfo dropped = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		act.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, dropped));
		idle();
		// A disconnect on its own does not fail the attempt: the connecting dialog stays up.
		assertNotNull(dialogSaying(R.string.dialog_connecting));
		// Advancing the clock by 30 seconds runs every delayed task due by then, and the failure
		// dialog replaces the connecting dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(null, dialogSaying(R.string.dialog_connecting));
		assertNotNull(dialogSaying(R.string.dialog_connect_failed));
	}

	@Test
	public void cancelledCameraLoadingOpensNothingButARetryOpensGallery() throws Exception {
		File card = tmp.newFolder("card");
		new File(card, "DCIM").mkdir();
		CameraStandIn cam = new CameraStandIn(card).start();
		try {
			WifiActivity act = joinCamera();
			idle();
			// Cancelling the camera-loading dialog while its request is still in flight must keep
			// the gallery from opening.
			dialogSaying(R.string.dialog_connecting_to_cam).cancel();
			idle();
			// the cancelled attempt's answer comes back and is let go
			for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
				Thread.sleep(50);
			// The loop above sleeps in real time, up to 10 s, while the main looper has nothing
			// queued, so this idle runs the cancelled attempt's answer once a background thread
			// has posted it.
			idle();
			assertEquals(null, shadowOf(act).getNextStartedActivity());
			// The same retry path that retryCamera uses starts a fresh attempt, and this one opens
			// the gallery.
			act.showDialog(4);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
			Intent next = awaitNextScreen(act);
			assertEquals(com.zenlavik.camera.GalleryActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			cam.stop();
		}
	}

	@Test
	public void noSdCardSaysSoAndOkCloses() {
		// Set before the screen starts, so the no-SD dialog shows at creation.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		WifiActivity act = start();
		Dialog noSd = dialogSaying(R.string.dialog_no_sd);
		noSd.findViewById(R.id.dialog_ok).performClick();
		assertTrue(act.isFinishing());
	}

	/** The host's Wi-Fi link is up on ssid. */
	private NetworkInfo joinHostWifi(String ssid) {
		// Sets both the WifiManager connection info and the ConnectivityManager Wi-Fi NetworkInfo,
		// so either lookup sees the link as up on ssid; the returned NetworkInfo can be put into
		// broadcasts.
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		wifi.setConnectionInfo(info);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		return ni;
	}
}
