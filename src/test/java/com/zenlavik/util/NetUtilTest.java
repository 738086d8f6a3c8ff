package com.zenlavik.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = NetUtilTest.WifiOffHasNoList.class)
public class NetUtilTest {

	/** As a phone does, Wi-Fi switched off gives no list of saved networks. */
	@Implements(WifiManager.class)
	public static class WifiOffHasNoList extends ShadowWifiManager {
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			return isWifiEnabled() ? super.getConfiguredNetworks() : null;
		}
	}

	/**
	 * With Wi-Fi off, a camera network is not configured yet, is added (and the connect step after it
	 * and the removal of a failed one pass); a phone without a HIPRI network cannot force one.
	 */
	@Test
	public void wifiOffAndNoHipriNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		ScanResult camera = new ScanResult();
		camera.SSID = "CarCam";
		camera.capabilities = "[ESS]";
		assertFalse(NetUtil.isWifiApConfigured(context, camera));
		int id = NetUtil.setupWifiConfig(context, camera, null, true);
		assertTrue(id >= 0);
		NetUtil.connectToWifi(context, id);
		NetUtil.removeAp(context, camera);
		wm.setWifiEnabled(true);
		assertTrue(NetUtil.isWifiApConfigured(context, camera));

		assertFalse(new NetUtil().forceMobileConnectionForAddress(context, "http://127.0.0.1/"));
	}
}
