/*
 * Controls the device's Wi-Fi hotspot through hidden WifiManager methods found by reflection, and
 * finds devices on the local network by UDP broadcast on udpScanPort. The constructor stores the
 * WifiManager in a static field that the static helpers getBroadcastIP and getWifiAPState also
 * read, so an instance must exist before they are used. When the hotspot is on or starting, the
 * broadcast address comes from the network interfaces; otherwise it comes from DHCP info.
 * discoverDeviceIP and getDeviceIP each send one request and wait for one reply. startScan and
 * stopScan run a longer scan that collects reply names into deviceList, which getDeviceList reads.
 * All of these bind the same port, so they cannot run at once.
 */
package com.zenlavik.ctrl;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class WifiApManager {
	private static final String TAG = "Wifi Access Manager";

	private static final String BS_PACKAGE = "com.google.zxing.client.android";
	private static final String udpPayLoad = "amba discovery";
	/**
	 * Static, so each new instance replaces the manager every instance and static helper uses.
	 */
	private static WifiManager mWifiManager;
	private Context mContext;

	private Method wifiControlMethod;
	private Method wifiApConfigurationMethod;
	/**
	 * Key and value are both the text after "name:", so a device that replies twice appears once.
	 */
	private HashMap<String, String> deviceList = new HashMap<String, String>();
	/**
	 * Non-null exactly while a scan is running; startScan tests it and stopScan clears it.
	 */
	private Timer timer;
	private Handler mActionHandler;
	/**
	 * The receiver's socket on udpScanPort. The discovery broadcast is sent from it too, and
	 * stopScan closes it, which ends the receive loop and frees the port.
	 */
	private volatile DatagramSocket scanSocket;
	private static final int DISCOVERY_COUNT = 10;
	private static final int udpSrcPort = 68;

	private static final int udpScanPort = 7877;
	/**
	 * In milliseconds: the delay before the scan's broadcast, and the reply timeout in
	 * discoverDeviceIP.
	 */
	private static final int udpScanPeriod = 300;
	private static final String udpResponsePrefix = "name:";

	/**
	 * Values compared with the result of the hidden getWifiApState method.
	 */
	public static final int WIFI_AP_STATE_DISABLING = 10;
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	public static final int WIFI_AP_STATE_ENABLED = 13;
	public static final int WIFI_AP_STATE_FAILED = 14;
	private static final int WIFI_STATE_UNKNOWN = -1;
	private static final int WIFI_STATE_DISABLING = 0;
	private static final int WIFI_STATE_DISABLED = 1;
	private static final int WIFI_STATE_ENABLING = 2;
	private static final int WIFI_STATE_ENABLED = 3;
	private static final int WIFI_STATE_FAILED = 4;

	/**
	 * Loops until receive or the bind throws, then calls stopScan unless stopScan ended it. It runs
	 * on mActionHandler's own thread, which a blocking receive holds.
	 */
	private Runnable receiver = new Runnable() {
		public void run() {
			DatagramSocket sock = null;
			try {
				sock = new DatagramSocket(udpScanPort);
				scanSocket = sock;

				byte[] buf = new byte[1024];
				DatagramPacket recv_packet = new DatagramPacket(buf, buf.length);

				while (true) {
					sock.receive(recv_packet);
					String oneLine = new String(recv_packet.getData(),
							recv_packet.getOffset(), recv_packet.getLength());
					// "name:cam" (length 8, greater than 5) is stored as "cam"; a bare "name:" is
					// dropped.
					if (oneLine != null
							&& oneLine.length() > udpResponsePrefix.length()
							&& oneLine.startsWith(udpResponsePrefix)) {
						deviceList.put(
								oneLine.substring(udpResponsePrefix.length()),
								oneLine.substring(udpResponsePrefix.length()));
					}
				}
			} catch (Exception ex) {
				// stopScan nulls scanSocket before closing it, so a loop it ended sees a mismatch
				// here. A bind failure leaves both null, so the scan is still stopped.
				if (scanSocket == sock)
					stopScan();
			}
		}
	};

	/**
	 * getMethod throws NoSuchMethodException here if the platform lacks either hidden method, so
	 * later calls can assume both exist.
	 */
	public WifiApManager(Context context) throws SecurityException,
			NoSuchMethodException {
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// hidden WifiManager API, looked up by reflection
		wifiControlMethod = mWifiManager.getClass().getMethod(
				"setWifiApEnabled", WifiConfiguration.class, boolean.class);
		wifiApConfigurationMethod = mWifiManager.getClass().getMethod(
				"getWifiApConfiguration");
		mContext = context;
	}

	/**
	 * Returns false without touching Wi-Fi for a null config. Enabling first turns station Wi-Fi
	 * off, because !enabled is false; disabling leaves station Wi-Fi as it is.
	 */
	public boolean setWifiApState(WifiConfiguration config, boolean enabled) {
		if (config == null)
			return false;
		try {
			if (enabled) { // disable WiFi before enabling the AP
				mWifiManager.setWifiEnabled(!enabled);
			}
			return (Boolean) wifiControlMethod.invoke(mWifiManager, config,
					enabled);

		} catch (Exception e) {
			Log.e(TAG, "", e);
			return false;
		}
	}

	/**
	 * Any reflection failure yields null, which getConfigurationString then dereferences.
	 */
	public WifiConfiguration getWifiApConfiguration() {
		try {
			return (WifiConfiguration) wifiApConfigurationMethod
					.invoke(mWifiManager);
		} catch (Exception e) {
			return null;
		}
	}

	public static InetAddress getBroadcastIP() throws java.io.IOException {
	    DhcpInfo dhcp  = mWifiManager.getDhcpInfo();
		int bcast = dhcp.ipAddress &dhcp. netmask| ~dhcp.netmask;  
		byte[] quads = new byte[4];   
		for (int k = 0; k < 4; k++)   
		    quads[k] = (byte) (bcast >> k * 8);   
		Log.d("WifiAP", "getBroadcastAddress = "+InetAddress.getByAddress(quads).getHostAddress());
		return InetAddress.getByAddress(quads); 
	}
	
	/**
	 * Only on the hotspot path is each non-loopback interface's IPv4 broadcast checked, and the
	 * last one found wins. If there is none, getByName(null) returns the loopback address.
	 */
	private InetAddress getBroadcastAddress() throws java.io.IOException {
		String found_bcast_address = null;
		InetAddress my_address = null;
		int Wifi_AP_State = getWifiAPState();
		if (Wifi_AP_State == WifiApManager.WIFI_AP_STATE_ENABLED
				|| Wifi_AP_State == WifiApManager.WIFI_AP_STATE_ENABLING) {
			System.setProperty("java.net.preferIPv4Stack", "true");
			try {
				for (Enumeration<NetworkInterface> niEnum = NetworkInterface
						.getNetworkInterfaces(); niEnum.hasMoreElements();) {
					NetworkInterface ni = niEnum.nextElement();
					if (!ni.isLoopback()) {
						for (InterfaceAddress interfaceAddress : ni
								.getInterfaceAddresses()) {
							// IPv6 addresses have no broadcast address
							if (interfaceAddress.getBroadcast() == null)
								continue;
							found_bcast_address = interfaceAddress
									.getBroadcast().toString();
							found_bcast_address = found_bcast_address
									.substring(1);
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "getBroadcastAddress = " + found_bcast_address);
			try {
				my_address = InetAddress.getByName(found_bcast_address);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}else{
			my_address = getBroadcastIP();
		}
		return my_address;
	}

	private String getConfigurationString() {
		WifiConfiguration config = getWifiApConfiguration();
		// For SSID cam and key pass this gives "wifi:S:cam;P:pass;;".
		return "wifi:S:" + config.SSID + ";P:" + config.preSharedKey + ";;";
	}

	public void showConfiguration() {
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setAction(BS_PACKAGE + ".ENCODE");
		intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		intent.putExtra("ENCODE_DATA", getConfigurationString());
		intent.setPackage(BS_PACKAGE);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// Throws ActivityNotFoundException if no activity in BS_PACKAGE handles the ENCODE action.
		mContext.startActivity(intent);
	}

	/**
	 * Returns the sender's IP for a single valid reply within udpScanPeriod. Returns null on
	 * timeout, on an invalid reply, or when the port is already bound, for example by a running
	 * scan.
	 */
	public String discoverDeviceIP() {

		String ipAddress = null;

		DatagramSocket socketSend = null;
		try {
			socketSend = new DatagramSocket(udpScanPort);
			socketSend.setBroadcast(true);
			socketSend.setSoTimeout(udpScanPeriod);
			sendDiscoveryRequest(socketSend);
			ipAddress = listenForResponses(socketSend);
		} catch (IOException e) {
			Log.e(TAG, "Could not send discovery request", e);
		}

		return ipAddress;
	}

	private void sendDiscoveryRequest(DatagramSocket socket) throws IOException {
		DatagramPacket packet = new DatagramPacket(udpPayLoad.getBytes(),
				udpPayLoad.length(), getBroadcastAddress(), udpScanPort);
		socket.send(packet);
	}

	private String listenForResponses(DatagramSocket socket)
			throws IOException {
		String ipAddress = null;
		byte[] buf = new byte[1024];
		try {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			Log.d(TAG, packet.getAddress().getHostAddress());
			String oneLine = new String(packet.getData(), 0,
					packet.getLength());
			Log.d(TAG, "Received response " + oneLine);
			ipAddress = new String(packet.getAddress().getHostAddress());

			// Unlike the scan receiver, this accepts "name:" anywhere in the text. "name:cam"
			// passes, and any reply without it yields null. Both branches close the socket.
			if (oneLine == null
					|| oneLine.length() <= udpResponsePrefix.length()
					|| !oneLine.contains(udpResponsePrefix)) {
				ipAddress = null;
				socket.close();
			} else {
				socket.close();
			}
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "Receive timed out");
			ipAddress = null;
			socket.close();
		}
		return ipAddress;
	}

	/**
	 * Like discoverDeviceIP, but with no timeout: receive blocks until any datagram arrives, and
	 * its payload is not checked. If binding fails, socketSend is null and the exception is
	 * caught, so null is returned.
	 */
	public String getDeviceIP() throws SocketException {

		String ipAddress = null;

		DatagramSocket socketSend = null;
		try {
			socketSend = new DatagramSocket(udpScanPort);
			socketSend.setBroadcast(true);
			DatagramPacket send_packet = new DatagramPacket(udpPayLoad.getBytes(),
					udpPayLoad.length(), getBroadcastAddress(), udpScanPort);
			socketSend.send(send_packet);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			byte[] buf = new byte[1024];
			socketSend.setBroadcast(false);
			DatagramPacket recv_packet = new DatagramPacket(buf, buf.length);
			socketSend.receive(recv_packet);
			InetAddress ip = recv_packet.getAddress();
			ipAddress = ip.getHostAddress();
			SocketAddress add = recv_packet.getSocketAddress();
			InetSocketAddress inetadd = (InetSocketAddress) add;
			Log.d("WifiAP", "Server Name:" + inetadd.getAddress().getHostName());
			Log.d("WifiAP", "Server IP:" + inetadd.getAddress().getHostAddress());
			Log.d("WifiAP", "Server Port:" + inetadd.getPort());
			Log.d("WifiAP", "getDeviceIP = " + ipAddress);

			socketSend.close();

		} catch (Exception e) {
			e.printStackTrace();
			if (socketSend != null)
				socketSend.close();
		}

		return ipAddress;
	}

	/**
	 * Does nothing while a scan is running. The task runs once, 300 ms after scheduling, on a
	 * daemon timer thread, and sends from the receiver's socket, which holds udpScanPort. The
	 * first scan starts the thread the receiver runs on.
	 */
	public void startScan() {
		if (timer == null) {
			// Cleared so the list holds only replies from this scan.
			deviceList.clear();
			if (mActionHandler == null) {
				// Created once and reused by later scans.
				HandlerThread actionThread = new HandlerThread(TAG);
				actionThread.start();
				mActionHandler = new Handler(actionThread.getLooper());
			}

			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// If the receiver has not bound yet or stopScan has already run, this is
						// null. The resulting exception is caught, and no request is sent.
						DatagramSocket socketSend = scanSocket;
						socketSend.setBroadcast(true);
						DatagramPacket packet = new DatagramPacket(
								udpPayLoad.getBytes(), udpPayLoad.length(),
								getBroadcastAddress(), udpScanPort);
						socketSend.send(packet);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}, udpScanPeriod);

			// The receiver is posted at once while the send waits udpScanPeriod, which gives it
			// time to bind udpScanPort first.
			mActionHandler.post(receiver);
		}
	}

	/**
	 * Returns a copy of the names, in HashMap order, which is unspecified.
	 */
	public String[] getDeviceList() {
		return deviceList.keySet().toArray(
				new String[deviceList.keySet().size()]);
	}

	/**
	 * removeCallbacks drops receiver if it has not started. A loop already running ends when its
	 * socket is closed here.
	 */
	public void stopScan() {
		// With no scan running, each step finds null and does nothing.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (mActionHandler != null)
			mActionHandler.removeCallbacks(receiver);
		DatagramSocket sock = scanSocket;
		scanSocket = null;
		if (sock != null)
			sock.close();
	}

	/**
	 * Looks up the hidden method again on every call. Any failure leaves WIFI_STATE_UNKNOWN (-1).
	 */
	private static int getWifiAPState() {
		int state = WIFI_STATE_UNKNOWN;
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApState");
			state = ((Integer) method.invoke(mWifiManager)).intValue();
		} catch (Exception e) {
		}
		Log.d(TAG, "getWifiAPState.state = " + state);
		return state;
	}

	/**
	 * Re-queries on each comparison. Returns true for 13 or 12, and also for 3 or 2; -1 gives
	 * false.
	 */
	public boolean isWifiAPConnected() {
		return getWifiAPState() == WifiApManager.WIFI_AP_STATE_ENABLED
				|| getWifiAPState() == WifiApManager.WIFI_AP_STATE_ENABLING
				|| getWifiAPState() == WIFI_STATE_ENABLED
				|| getWifiAPState() == WIFI_STATE_ENABLING;
	}
}
