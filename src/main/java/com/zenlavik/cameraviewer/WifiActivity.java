/*
 * Lists nearby Wi-Fi access points and returns the SSID of the tapped one to the caller as the
 * activity result, then finishes. Scans start on resume, limited by Config.RESCAN_ELAPSE_TIME, or
 * are forced by the refresh action. The scan receiver stores the results, records the current SSID
 * and redraws the list. A second receiver follows supplicant and network state only while a target
 * is selected: CONNECTED on the target leads to the camera protocol connect, while DISCONNECTED or
 * an authentication error leads to the failure path, backed by a delayed guard message on the
 * handler. Both receivers live from onResume to onPause, and a successful camera connection opens
 * the gallery unless a cancel set preventCompletion.
 */
package com.zenlavik.cameraviewer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.config.Config;
import com.zenlavik.config.ConfiguratorFactory;
import com.zenlavik.config.VersionManager;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.foundation.ExtendedActivity;
import com.zenlavik.util.ImageLoaderTask;
import com.zenlavik.util.NetUtil;
import com.markupartist.android.widget.ActionBar;

import java.util.List;

/**
 * Serves as click listener for the password OK button and the retry and cancel buttons of the
 * failure dialog; the PTP timeout callback is empty.
 */
public class WifiActivity extends ExtendedActivity implements View.OnClickListener, DialogInterface.OnCancelListener,
		ProtocolTask.OnPtpTimedOutListener {
	/**
	 * Passed to setResult as the result code when a row is tapped, so the caller receives 999
	 * rather than RESULT_OK.
	 */
	private final static int wifiReqCode = 999;

	/**
	 * Ids for showDialog and dismissDialog; onCreateDialog builds each one only when the
	 * superclass returns null for it.
	 */
	private final static int DIALOG_REFRESHING_WIFI = 0;
	private final static int DIALOG_PASSWORD = 1;
	private final static int DIALOG_CONNECTING = 2;
	private final static int DIALOG_CONNECT_FAILED = 4;

	private WifiAdapter adapter;
	private ListView lv;

	private EditText editPassword;

	private Button btnPasswordOk;

	private ActionBar.AbstractAction btnScan;

	private WifiManager wifi;

	/**
	 * Non-null only when addAndConnect created a new configuration, so a failed attempt removes
	 * just that one and leaves networks that were already configured.
	 */
	private ScanResult addedAp;

	/**
	 * Must be set whenever targetWifiSelected is true, because checkState and onTargetConnected
	 * read its SSID without a null check.
	 */
	private ScanResult targetScanResult;

	/**
	 * Replaced on each scan broadcast and cleared in place by the refresh action; the adapter
	 * reads it directly.
	 */
	private List<ScanResult> results;
	private long lastScanTime;
	/**
	 * True from startScan until onScanEnded; onCancel uses it to tell a cancelled scan from a
	 * cancelled connection.
	 */
	private boolean scanning;
	private boolean connecting;

	private boolean noSdCard;

	/**
	 * Start of the current attempt; checkState measures its 2000 ms window from this time.
	 */
	private long connectStartTime;

	/**
	 * Gates the state receiver, so Wi-Fi changes made outside an attempt never trigger failure
	 * handling; only onCancel clears it.
	 */
	private boolean targetWifiSelected;

	/**
	 * True from the camera protocol connect until success or a loading cancel; onResume also skips
	 * the automatic scan while it is set.
	 */
	private boolean connectingCamera;

	private boolean preventCompletion;

	/**
	 * Quotes stripped; compared to row SSIDs for the filled icon and to the target SSID in
	 * onTargetConnected.
	 */
	private String connectedSsid;

	private BroadcastReceiver wifiScanReceiver;
	private BroadcastReceiver wifiChangeReceiver;

	/**
	 * Used by getWifiSSID; the field wifi is assigned only in startScan, so the receivers that use
	 * wifi rely on a scan having started first.
	 */
	WifiManager wifiManager;

	@Override
	protected int getContentLayout() {
		return R.layout.act_wifi;
	}

	@Override
	public SparseArray<Object> getCapabilities() {
		SparseArray<Object> cap = new SparseArray<Object>();
		cap.put(1, Config.DEBUG ? true : false);
		cap.put(2, true);
		return cap;
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		adapter = new WifiAdapter();
		ImageLoaderTask.setConfigurator(ConfiguratorFactory.getConfigurator(WifiActivity.this, false));
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

		// Every scan broadcast ends the scan state, which dismisses the dialog and re-enables
		// refresh. It refreshes connectedSsid before the list redraws, so the icons match the
		// current connection.
		wifiScanReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				onScanEnded();
				connectedSsid = getWifiSSID();
				results = wifi.getScanResults();
				adapter.notifyDataSetChanged();

				Log.e("wifiScanReceiver", "onReceive");
			}
		};

		wifiChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (targetWifiSelected) {
					String action = intent.getAction();
					if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
						NetworkInfo.DetailedState state = WifiInfo
								.getDetailedStateOf((SupplicantState) intent
										.getParcelableExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED));
						checkState(state);
					} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
						SupplicantState state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
						Log.e(getClass().getSimpleName(), state.name());
						// Only an authentication error ends the attempt here; every other
						// supplicant state is only logged.
						if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
							int authenticating = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
							if (authenticating == WifiManager.ERROR_AUTHENTICATING)
								wifiConnFailed();
						}

					} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
						NetworkInfo.DetailedState state = ((NetworkInfo) intent
								.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getDetailedState();
						checkState(state);
					}
				}
			}

			// Only CONNECTED and DISCONNECTED act; the other states are logged.
			private void checkState(NetworkInfo.DetailedState state) {
				if (state == NetworkInfo.DetailedState.SCANNING) {
					Log.e("wifiSupplicanState", "SCANNING");
				} else if (state == NetworkInfo.DetailedState.CONNECTING) {
					Log.e("wifiSupplicanState", "CONNECTING");
				} else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
					Log.e("wifiSupplicanState", "OBTAINING_IPADDR");
				} else if (state == NetworkInfo.DetailedState.CONNECTED) {
					Log.e("wifiSupplicanState", "CONNECTED");
					// Quotes are stripped from both sides because getSSID may return the name
					// quoted; a connection to any other network is ignored.
					if (wifi.getConnectionInfo().getSSID().replace("\"", "")
							.equals(targetScanResult.SSID.replace("\"", ""))) {
						connectedSsid = getWifiSSID();
						onTargetConnected();
						if (Config.DEBUG)
							Log.w(getClass().getSimpleName(), "Connected to " + connectedSsid);
					}
				} else if (state == NetworkInfo.DetailedState.DISCONNECTING) {
					Log.e("wifiSupplicanState", "DISCONNECTING");
				} else if (state == NetworkInfo.DetailedState.DISCONNECTED) {
					if (Config.DEBUG)
						Log.e(
								"wifiSupplicanState",
								(state == NetworkInfo.DetailedState.DISCONNECTED ? "DISCONNECTTED"
										: "FAILED")
										+ " from "
										+ wifi.getConnectionInfo().getSSID());
					if (wifi.getConnectionInfo() != null
							&& wifi.getConnectionInfo().getSSID() != null
							&& wifi.getConnectionInfo().getSSID().replace("\"", "")
									.equals(targetScanResult.SSID.replace("\"", ""))) {
						// A DISCONNECTED from the target more than 2000 ms after the attempt began
						// counts as a failure. An earlier one only queues the guard message 30000
						// ms ahead, which fails the attempt unless success, failure or a cancel
						// removes it first.
						if (System.currentTimeMillis() - connectStartTime > 2000) {
							wifiConnFailed();
						} else {
							handler.sendMessageDelayed(handler.obtainMessage(MSG_CONN_FAILED_GUARDDOG, new Runnable() {
								public void run() {
									wifiConnFailed();
								}
							}), 30000);
						}
					}
				}
			}

			// Closes the progress dialog and removes a newly added configuration. The failure
			// dialog appears through the handler 16 ms later. Removing the guard message stops a
			// pending guard from running this failure a second time.
			private void wifiConnFailed() {
				dismissDialog(DIALOG_CONNECTING);
				connecting = false;
				if (addedAp != null) {
					NetUtil.removeAp(WifiActivity.this, addedAp);
					addedAp = null;
				}

				handler.sendEmptyMessageDelayed(MSG_SHOW_CONN_FAILED, 16);

				handler.removeMessages(MSG_CONN_FAILED_GUARDDOG);
			}
		};

		// Any storage state other than mounted or checking shows the info dialog; onClick then
		// finishes the activity when btnInvalidOk is pressed while noSdCard is set.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
			if (Config.DEBUG)
				Log.e(getClass().getSimpleName(), "Environment.getExternalStorageState()="
						+ Environment.getExternalStorageState());
			showInfoButton(R.string.dialog_no_sd);
			noSdCard = true;
		}
	}

	/**
	 * Returns the quote-stripped SSID only while the Wi-Fi network is connected or connecting, and
	 * null otherwise; null gives no filled icon and sends onTargetConnected down its failure
	 * branch.
	 */
	String getWifiSSID() {
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo.isConnectedOrConnecting()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getSSID() != null)
				return wifiInfo.getSSID().replace("\"", "");
		}
		return null;
	}

	@Override
	public void onInitUI() {
		super.onInitUI();
		lv = (ListView) findViewById(R.id.wifi_list);
		// Forces a scan past the throttle and empties the current list, so old rows vanish until
		// the next broadcast refills it.
		btnScan = new ActionBar.AbstractAction(R.drawable.btn_refresh, R.drawable.btn_refresh) {
			@Override
			public void performAction(View view) {
				startScan(true);
				if (results != null) {
					results.clear();
					adapter.notifyDataSetChanged();
				}
			}
		};
		ab.addAction(btnScan);
		lv.setAdapter(adapter);
	}

	@Override
	public void onInitOrientationUI(Configuration newConfig) {
	}

	@Override
	protected int getActionbarTitle() {
		return R.string.app_name;
	}

	/**
	 * Called by the scan receiver and by a cancel during a scan; lastScanTime is stamped here, so
	 * the throttle counts from the end of the scan.
	 */
	private void onScanEnded() {
		dismissDialog(DIALOG_REFRESHING_WIFI);
		btnScan.setEnabled(true);
		lastScanTime = System.currentTimeMillis();
		scanning = false;
	}

	/**
	 * Without force, a scan runs only once Config.RESCAN_ELAPSE_TIME has passed since the last one
	 * ended. It turns Wi-Fi on if needed and disables refresh until onScanEnded.
	 */
	private void startScan(boolean force) {
		if (force || System.currentTimeMillis() - lastScanTime > Config.RESCAN_ELAPSE_TIME) {
			wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			if (!wifi.isWifiEnabled()) {
				wifi.setWifiEnabled(true);
				Toast.makeText(this, R.string.wifi_enable, Toast.LENGTH_SHORT).show();
			}
			showDialog(DIALOG_REFRESHING_WIFI);
			btnScan.setEnabled(false);
			wifi.startScan();

			scanning = true;
		}
	}

	/**
	 * Strict thresholds in dBm, so -60 gives level 3, -55 itself gives 3, and -96 gives 1; a
	 * connected row uses the select set of icons.
	 */
	private int getLevelDrawableId(boolean connected, int level) {
		if (connected) {
			return level > -55 ? R.drawable.wifi_select_4 : level > -75 ? R.drawable.wifi_select_3
					: level > -95 ? R.drawable.wifi_select_2 : R.drawable.wifi_select_1;
		}
		return level > -55 ? R.drawable.wifi_normal_4 : level > -75 ? R.drawable.wifi_normal_3
				: level > -95 ? R.drawable.wifi_normal_2 : R.drawable.wifi_normal_1;
	}

	public void onPause() {
		super.onPause();
		unregisterReceiver(wifiScanReceiver);
		unregisterReceiver(wifiChangeReceiver);
	}

	/**
	 * Registration here is paired with unregistration in onPause; the automatic scan is skipped
	 * while a connection attempt or camera connect is in progress.
	 */
	public void onResume() {
		super.onResume();
		registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiChangeReceiver, filter);

		if (!targetWifiSelected && !connecting && !connectingCamera) {
			startScan(false);
		}
	}

	/**
	 * A PSK network needs at least 8 characters, so 7 shows a toast and keeps the dialog open.
	 * After OK, the field references are nulled and onPrepareDialog fetches them again. Retry in
	 * the failure dialog runs connect again.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == btnPasswordOk) {
			if (NetUtil.getScanResultSecurity(targetScanResult) == NetUtil.PSK && editPassword.getText().toString().length() < 8) {
				Toast.makeText(this, R.string.wifi_invalid_pass_length, Toast.LENGTH_LONG).show();
			} else {
				dismissDialog(DIALOG_PASSWORD);
				addAndConnect(editPassword.getText().toString());
				editPassword = null;
				btnPasswordOk = null;
			}
		} else if (v == btnConfirm) {
			dismissDialog(DIALOG_CONNECT_FAILED);
			connect();
		} else if (v == btnCancel) {
			dismissDialog(DIALOG_CONNECT_FAILED);
		} else if (v == btnInvalidOk) {
			if (noSdCard) {
				finish();
				noSdCard = false;
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The host handles the camera loading dialog's cancel (onLoadingCanceled).
		super.onCancel(dialog);
		// Cancelling during a scan ends it and re-enables the refresh button. Otherwise the target
		// selection and its guard message are dropped, so later Wi-Fi events are ignored.
		if (scanning)
			onScanEnded();
		else if (targetWifiSelected) {
			targetWifiSelected = false;
			handler.removeMessages(MSG_CONN_FAILED_GUARDDOG);
		}
	}

	/**
	 * The guard is removed first so it cannot fail a connection that succeeded. The target SSID is
	 * compared unstripped with the stripped connectedSsid, and a mismatch shows the failure
	 * dialog.
	 */
	private void onTargetConnected() {
		handler.removeMessages(MSG_CONN_FAILED_GUARDDOG);
		if (connectedSsid != null && connectedSsid.equals(targetScanResult.SSID)) {
			// A new camera connection may complete again, whatever an earlier cancel stopped.
			preventCompletion = false;
			app.getJsonProtocol().connect(this, this);
			connectingCamera = true;
		} else {
			dismissDialog(DIALOG_CONNECTING);
			connecting = false;
			handler.sendEmptyMessageDelayed(MSG_SHOW_CONN_FAILED, 16);
		}
	}

	/**
	 * Records whether the configuration is new, so only a new one is undone on failure. It passes
	 * the network id from setupWifiConfig to the connect call and the app, then starts the 2000 ms
	 * window. A null password is used for open networks.
	 */
	private void addAndConnect(String pass) {
		targetWifiSelected = true;
		if (NetUtil.isWifiApConfigured(this, targetScanResult)) {
			addedAp = null;
		} else {
			addedAp = targetScanResult;
		}
		int id = NetUtil.setupWifiConfig(this, targetScanResult, pass, true);
		NetUtil.connectToWifi(this, id);
		app.setCameraApId(id);
		connectStartTime = System.currentTimeMillis();
		showDialog(DIALOG_CONNECTING);
		connecting = true;
	}

	/**
	 * Does nothing without a target. If the target is already connected, it goes straight to the
	 * camera. A configured target is re-enabled by its existing network id and reconnected. A
	 * secured target asks for a password, whose OK calls addAndConnect, and an open one is added
	 * without a password.
	 */
	private void connect() {
		if (targetScanResult != null) {
			if (connectedSsid != null && connectedSsid.equals(targetScanResult.SSID)) {
				onTargetConnected();
			} else if (NetUtil.isWifiApConfigured(this, targetScanResult)) {
				targetWifiSelected = true;
				wifi.disconnect();
				wifi.enableNetwork(NetUtil.getWifiApWifiConfiguration(this, targetScanResult.SSID).networkId, true);
				connectStartTime = System.currentTimeMillis();
				wifi.reconnect();
				showDialog(DIALOG_CONNECTING);
				connecting = true;
			} else if (NetUtil.isApRequirePassword(this, targetScanResult)) {
				showDialog(DIALOG_PASSWORD);
			} else {
				addAndConnect(null);
			}
		}
	}

	/**
	 * Fetches the password views again each time the dialog is shown, because onClick nulls them;
	 * the OK listener set in onCreateDialog stays on the reused button.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_PASSWORD:
			editPassword = (EditText) dialog.findViewById(R.id.dialog_pass);
			btnPasswordOk = (Button) dialog.findViewById(R.id.dialog_ok);
			break;
		default:
			break;
		}
	}

	/**
	 * The superclass gets the first chance, so ids it owns such as DIALOG_PROGRESS never reach the
	 * switch; any unknown id throws.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = super.onCreateDialog(id);
		if (result == null) {
			switch (id) {
			case DIALOG_REFRESHING_WIFI:
				result = createProgressDialog(R.string.dialog_refreshing);
				break;
			case DIALOG_PASSWORD:
				Dialog dialog = new Dialog(this, R.style.Dialog);
				dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
				dialog.setContentView(R.layout.dialog_password);
				dialog.setCancelable(true);
				editPassword = (EditText) dialog.findViewById(R.id.dialog_pass);
				btnPasswordOk = (Button) dialog.findViewById(R.id.dialog_ok);
				btnPasswordOk.setOnClickListener(this);
				result = dialog;
				break;

			case DIALOG_CONNECTING:
				result = createProgressDialog(R.string.dialog_connecting, true);
				break;

			case DIALOG_CONNECT_FAILED:
				result = createDialog(getString(R.string.dialog_connect_failed), R.string.wifi_retry, R.string.wifi_cancel);
				break;
			default:
				throw new IllegalArgumentException("Invalid dialog ID=" + id);
			}
		}
		return result;
	}

	/**
	 * Reads the activity's results list directly; the item id is the position, and isEmpty returns
	 * false even when the count is 0.
	 */
	class WifiAdapter extends BaseAdapter {

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return results == null ? 0 : results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The listener is attached once per inflated row and reads the ScanResult from the
			// tag, which getView resets on every bind, so recycled rows report their current item.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_wifi, null);
				RelativeLayout rl = (RelativeLayout) convertView;
				rl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Returns the SSID under the extra "ssid" and finishes; nothing here
						// starts a connection.
						ScanResult sr = (ScanResult) v.getTag();
						targetScanResult = sr;
						Intent intent = getIntent();
						Bundle b = new Bundle();
						b.putString("ssid", targetScanResult.SSID);
						intent.putExtras(b);
						setResult(wifiReqCode, intent);
						finish();
					}
				});
			}
			RelativeLayout rl = (RelativeLayout) convertView;
			if (Config.DEBUG)
				Log.w(getClass().getSimpleName(), "getView() connected to <" + connectedSsid
						+ ">, this is <" + results.get(position).SSID + ">");
			rl.setTag(results.get(position));
			((TextView) rl.findViewById(R.id.wifi_name)).setText(results.get(position).SSID);

			int level = results.get(position).level;

			// Check SSID if connected
			boolean isFilled = connectedSsid != null && connectedSsid.equals(results.get(position).SSID);

			// Resolve icon by level
			int drawable = getLevelDrawableId(isFilled, level);

			ImageView img = (ImageView) rl.findViewById(R.id.wifi_status);
			img.setImageResource(drawable);

			return rl;
		}
	}

	/**
	 * Skipped after a loading cancel; otherwise opens the gallery and closes the progress dialog.
	 */
	@Override
	public void onSucceeded(int type, int id, Object value) {
		if (!preventCompletion) {
			startCleanActivity(VersionManager.getGallery());
			dismissDialog(DIALOG_PROGRESS);
			connectingCamera = false;
		}
	}

	@Override
	public void onProgressed(int type, int id, int percentage) {
	}

	@Override
	public void onPtpTimedOut(int opId) {
	}

	/**
	 * Only acts during a camera connect; the flag makes a later onSucceeded do nothing until
	 * onTargetConnected resets it.
	 */
	@Override
	protected void onLoadingCanceled() {
		if (connectingCamera) {
			connectingCamera = false;
			preventCompletion = true;
		}
	}

	/**
	 * dismissDialog throws IllegalArgumentException when the progress dialog was never created;
	 * that case is ignored so the info dialog still appears.
	 */
	@Override
	public void onFailed(int type, int id, String errorMessage) {
		try {
			dismissDialog(DIALOG_PROGRESS);
		} catch (IllegalArgumentException e) {
		}
		showInfoButton(R.string.dialog_invalid_ap);
	}

	protected static final int MSG_SHOW_CONN_FAILED = 0;
	protected static final int MSG_CONN_FAILED_GUARDDOG = 1;

	/**
	 * Created with the activity, so messages run on its thread; a guard message carries its
	 * failure Runnable in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_CONN_FAILED:
				showDialog(DIALOG_CONNECT_FAILED);
				break;

			case MSG_CONN_FAILED_GUARDDOG:
				// The target never connected after its early DISCONNECTED: the attempt fails.
				((Runnable) msg.obj).run();
				break;

			default:
				break;
			}
		};
	};
}
