/*
 * Checks that a scan started by WifiApManager picks up a camera's UDP answer on port 7877 and
 * lists its name. It also checks that stopping the scan lets another socket bind that port again.
 * A WifiManager subclass fixes the phone's DHCP lease so that only the loopback address is in
 * play. A ContextWrapper hands that manager out for the Wi-Fi service, so the manager under test
 * uses it without any real network.
 */
package com.zenlavik.ctrl;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.DhcpInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Camera discovery by UDP broadcast on port 7877, with a phone whose Wi-Fi lease is 127.0.0.1 alone. */
@RunWith(RobolectricTestRunner.class)
public class WifiApManagerTest {

	/** A phone's Wi-Fi with the hidden hotspot method; its broadcast address is 127.0.0.1. */
	static class PhoneWifi extends WifiManager {
		PhoneWifi(Context context) {
			super(context, new IWifiManager.Default(), Looper.getMainLooper());
		}

		public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
			return false;
		}

		@Override
		public DhcpInfo getDhcpInfo() {
			DhcpInfo dhcp = new DhcpInfo();
			// DhcpInfo keeps the first octet in the low byte, so 0x0100007f reads as 127.0.0.1.
			// The all-ones netmask leaves no host bits, so ip | ~netmask is that same address.
			dhcp.ipAddress = 0x0100007f;
			dhcp.netmask = 0xffffffff;
			return dhcp;
		}
	}

	@Test
	public void scanListsAnsweringCamerasAndStopFreesThePort() throws Exception {
		final WifiManager wifi = new PhoneWifi(RuntimeEnvironment.getApplication());
		WifiApManager ap = new WifiApManager(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Object getSystemService(String name) {
				return Context.WIFI_SERVICE.equals(name) ? wifi : super.getSystemService(name);
			}
		});
		ap.startScan();
		byte[] answer = "name:cam1".getBytes();
		try (DatagramSocket camera = new DatagramSocket()) {
			// The answer is resent every 50 ms, up to 100 times (about 5 s), because the scan's
			// socket may not be listening yet when the first packet goes out.
			for (int i = 0; i < 100 && ap.getDeviceList().length == 0; i++) {
				camera.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 7877));
				Thread.sleep(50);
			}
		}
		assertArrayEquals(new String[] { "cam1" }, ap.getDeviceList());
		ap.stopScan();
		DatagramSocket next = null;
		// Binding is retried for up to about 5 s, so a port released shortly after stopScan
		// returns still passes.
		for (int i = 0; i < 100 && next == null; i++) {
			try {
				next = new DatagramSocket(7877);
			} catch (BindException e) {
				Thread.sleep(50);
			}
		}
		assertNotNull("the port is still held after the scan stopped", next);
		next.close();
	}
}
