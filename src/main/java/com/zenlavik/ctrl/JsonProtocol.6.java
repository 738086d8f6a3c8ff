package com.zenlavik.ctrl;

import android.util.Log;
import com.zenlavik.cameraviewer.CameraImageAdapter;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.EventImageAdapter;
import com.zenlavik.cameraviewer.VideoImageAdapter;
import com.zenlavik.config.Config;
import com.zenlavik.foundation.ExtendedActivity;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Future;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonProtocol {
	/**
	 * Static, so the control connection is shared by every instance of this class.
	 */
	private static Socket ctrlSocket = null;
	/**
	 * Static, sent in every command from every instance.
	 */
	private static int TokenID = 0;
	private static boolean isLiveView = true;
	private static String md5sum = "";

	public static int fileCompleteSize = 0;
	public static int ZOOM_CUR_STATUS = 0;
	/**
	 * Every command reply and event read goes through this single 1024-byte buffer.
	 */
	byte[] getMessageBuf = new byte[1024];
	private double apiVersion = 2.0;
	private final CameraImageAdapter imagesList = new CameraImageAdapter();
	private final VideoImageAdapter videoList = new VideoImageAdapter();
	private final EventImageAdapter eventList = new EventImageAdapter();

	
	private int setStreaming(String option) {
		int result = 0;
		String camResponse = null;
		int retry = 0;
		Log.d(getClass().getSimpleName(),new StringBuilder("setStreaming()").toString());
		
		// From API 2.8 on no stream_while_record command is sent and 0 is returned as if it
		// succeeded.
		if(apiVersion >= 2.8 )
			return result;
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			do {
				if (option.contentEquals("on"))
					toServer.println("{ 'msg_id': 2, 'type': 'stream_while_record', 'param': 'on', 'token': "
							+ TokenID + " }");
				else
					toServer.println("{ 'msg_id': 2, 'type': 'stream_while_record', 'param': 'off', 'token': "
							+ TokenID + " }");
				toServer.flush();
				InputStream fromServer = ctrlSocket.getInputStream();

				int nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);
				if (nbytesRead > 0)
					camResponse = new String(getMessageBuf, 0, nbytesRead);

				result = getCamReturn(camResponse, 2);

				// Sends at most six times, since retry reaches 6 before the break, pausing 200 ms
				// between tries; the last result is returned even when non-zero.
				retry++;
				if (result == 0 || retry > 5)
					break;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (true);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		}
		return result;
	}
	
	

	private int setStreamType(String option) {
		int result = 0;
		String camResponse = null;
		Log.d(getClass().getSimpleName(),new StringBuilder("setStreamType()").toString());		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			// From API 2.8 the setting key is stream_out_type instead of stream_type. "http" is
			// sent as hls, and any option other than mjpg or http falls back to rtsp.
			if(apiVersion >= 2.8 ) {
				if (option.contentEquals("mjpg"))
					toServer.println("{ 'msg_id': 2, 'type': 'stream_out_type', 'param': 'mjpg', 'token': " + TokenID + " }");
				else if (option.contentEquals("http"))
					toServer.println("{ 'msg_id': 2, 'type': 'stream_out_type', 'param': 'hls', 'token': " + TokenID + " }");
				else 
					toServer.println("{ 'msg_id': 2, 'type': 'stream_out_type', 'param': 'rtsp', 'token': " + TokenID + " }");
			} else {
				if (option.contentEquals("mjpg"))
					toServer.println("{ 'msg_id': 2, 'type': 'stream_type', 'param': 'mjpg', 'token': " + TokenID + " }");
				else if (option.contentEquals("http"))
					toServer.println("{ 'msg_id': 2, 'type': 'stream_type', 'param': 'hls', 'token': " + TokenID + " }");
				else 
					toServer.println("{ 'msg_id': 2, 'type': 'stream_type', 'param': 'rtsp', 'token': " + TokenID + " }");
			}
			toServer.flush();

			InputStream fromServer = ctrlSocket.getInputStream();
			int nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);
			if (nbytesRead > 0)
				camResponse = new String(getMessageBuf, 0, nbytesRead);

			result = getCamReturn(camResponse, 2);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private int setDualStream(String option) {
		int result = 0;
		String camResponse = null;
		int retry = 0;
		Log.d(getClass().getSimpleName(),new StringBuilder("setDualStream()").toString());		

		try {

			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			do {
				// From API 2.8 the setting key is save_low_resolution_clip; older API versions use
				// std_def_video. Any option other than "on" sends off.
				if(apiVersion >= 2.8){
					if (option.contentEquals("on"))
						toServer.println("{ 'msg_id': 2, 'type': 'save_low_resolution_clip', 'param': 'on', 'token': "
								+ TokenID + " }");
					else
						toServer.println("{ 'msg_id': 2, 'type': 'save_low_resolution_clip', 'param': 'off', 'token': "
								+ TokenID + " }");
				} else {
					if (option.contentEquals("on"))
						toServer.println("{ 'msg_id': 2, 'type': 'std_def_video', 'param': 'on', 'token': "
								+ TokenID + " }");
					else
						toServer.println("{ 'msg_id': 2, 'type': 'std_def_video', 'param': 'off', 'token': "
								+ TokenID + " }");
				}

				toServer.flush();
				InputStream fromServer = ctrlSocket.getInputStream();
				int nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);
				if (nbytesRead > 0)
					camResponse = new String(getMessageBuf, 0, nbytesRead);

				result = getCamReturn(camResponse, 2);

				retry++;
				if (result == 0 || retry > 5)
					break;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (true);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private int setCurrentTime() {
		int result = 0;
		String camResponse = null;
		int retry = 0;
		Log.d(getClass().getSimpleName(),new StringBuilder("setCurrentTime()").toString());
		SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt = new Date();
		// The timestamp is formatted once before the loop, so every retry sends the same
		// phone-local time in yyyy-MM-dd HH:mm:ss form.
		String dateTimeStr = dateTime.format(dt);

		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			do {
				toServer.println("{ 'msg_id': 2, 'type': 'camera_clock', 'token': " + TokenID
						+ ", 'param': '" + dateTimeStr + "' }");
				toServer.flush();
				InputStream fromServer = ctrlSocket.getInputStream();
				int nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);
				if (nbytesRead > 0)
					camResponse = new String(getMessageBuf, 0, nbytesRead);

				result = getCamReturn(camResponse, 2);

				retry++;
				if (result == 0 || retry > 5)
					break;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (true);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private FileWalker fileWalker;

	public static class WalkerHolder {
		public FileWalker fileWalker;
		public Future future;
	}

	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean wait, boolean addToList) {
		return traverseFolders(act, timeoutListener, true, wait, addToList, false);
	}
	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean wait, boolean addToList,
			String path) {
		return traverseFolders(act, timeoutListener, true, wait, addToList, false, path);
	}

	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean showProgress, boolean wait,
			boolean addToList, boolean checkStorage) {
		return traverseFolders(act, timeoutListener, true, wait, addToList, false, null);
	}

	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
			boolean showProgress, boolean wait, boolean addToList, boolean checkStorage, String path) {
		if (showProgress) {
			act.showProgressDialog(com.zenlavik.cameraviewer.R.string.stream_error_capturing_capture, false);
		}
		// Each call replaces the fileWalker field; only the latest walker is kept on this object.
		if (path != null)
			fileWalker = new FileWalker(act, timeoutListener, wait, addToList, 360000000, path);
		else
			fileWalker = new FileWalker(act, timeoutListener, wait, addToList, 360000000);

		WalkerHolder walker = new WalkerHolder();
		walker.fileWalker = fileWalker;
		// The holder returns the walker together with the Future from start, so callers get both.
		walker.future = fileWalker.start();

		return walker;
	}

	public Future captureImage(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final boolean liveStream) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 6, true) {
			@Override
			public void onRun() {
				try {
					int result = -1;
					System.out.println(" captureImage - Capturing Image...");

					// Pending events are handled first so that storage and status changes they
					// carry are applied before capturing.
					JsonProtocol.this.handleJsonEvent(act, timeoutListener, JsonProtocol.this.eventListener);

					if(JsonProtocol.this.checkFreeStorage(false)) {						
						result = JsonProtocol.this.takePhoto();
					}
					
					// Free storage is checked again after the capture; if it now fails, the
					// outcome is reported as lack of space even when takePhoto returned 0.
					if(!JsonProtocol.this.checkFreeStorage(false)) {
						onFailed("FAILED_NOT_ENOUGH_SPACE");
					} else {
						if (result == 0){
							JsonProtocol.this.checkFreeStorage(false);
							onSucceed(null);
						} else if (result == -17 || result == -15 ) // STORAGE_FULL
							onFailed("FAILED_NOT_ENOUGH_SPACE");
						else if(result == -18) { // CARD_PROTECTED
							onFailed("FAILED_CARD_PROTECTED");
						}
						else if(result == -27) { // MAX_FILE_INDEX
							onFailed("FAILED_MAX_FILE_INDEX");
						}
						else if(result == -29) { // INTERNAL_MEMORY_FULL
							onFailed("FAILED_INTERNAL_MEMORY_FULL");
						}
						else
							onFailed();
						
					}

					// Live streaming resumes whatever the capture outcome, but not when an
					// exception was thrown above.
					if (liveStream) {
						CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailed();
				}
			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}

	public Future stopCaptureImage(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final boolean liveStream) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 20, true) {
			@Override
			public void onRun() {
				try {
					System.out.println(" stopCaptureImage - stop Capture Image...");

					JsonProtocol.this.handleJsonEvent(act, timeoutListener, JsonProtocol.this.eventListener);
					if(JsonProtocol.this.checkFreeStorage(false)) {
						if (JsonProtocol.this.stopContinueCapture() == 0) {
							JsonProtocol.this.checkFreeStorage(false);
							onSucceed(null);
						} else
							onFailed();

						// If live view was off, the RTSP session is reconnected and the flag set;
						// otherwise the existing session is simply played again.
						if (!JsonProtocol.isLiveView && liveStream) {
							CameraViewerApplication.getInstance().getRtspProtocol().connect(act, act, act);
							JsonProtocol.isLiveView = true;
						} else if (JsonProtocol.isLiveView && liveStream) {
							CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
						}
					} else
						onFailed("FAILED_NOT_ENOUGH_SPACE");

				} catch (Exception e) {
					e.printStackTrace();
					onFailed();
				}
			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}

	public CameraImageAdapter getImageAdapter() {
		return imagesList;
	}

	public VideoImageAdapter getVideoAdapter() {
		return videoList;
	}

	public EventImageAdapter getEventAdapter() {
		return eventList;
	}

	private EventListener eventListener;

	public interface EventListener {
		void powerOff();

		void fileAdded();

		void folderAdded();

		void fileDeleted(String fname);

		void updateStorage(long totalSize, long freeSize, int photoCount);

		void updateStorageStatus(boolean available);

		void timeout();
		
		void recordingStopped();

		void disconnectHDMI();

		void cardInfo(long id, int numFiles);

		void captureComplete();

		void updateRecordStatus(boolean recStatus, String result);

		void vfStop(String status);

		void vfStart();

		void formatted();

		void showZoomInfo(String msg);

		void unknown();

	}

	private int parseJsonEvent(String response, EventListener listener) {
		JSONObject jObject = null;
		int msgId = 0;
		String type = null;
		String param = null;
		int size = 0;
		int result = -1;
		
		// A reply with no "type" key is not parsed at all and counts as 0, so plain command
		// replies read here are treated as success.
		if (!response.contains("type")){ 
			result = 0;
		} else {
		
			try {
				// Several events may arrive in one read; parse each one separately
				int idx = response.indexOf("}");
				// The split is skipped for get_file_complete because its param carries nested
				// objects, so the first closing brace would fall inside that event rather than at
				// its end. Results of the split parts are discarded and 0 is returned.
				if (idx >= 0 && idx != (response.length() - 1) && !response.contains("get_file_complete")) {
					String camResponse = response.substring(0, idx);
					parseJsonEvent(camResponse, listener);
					
					camResponse = response.substring(idx + 1, response.length());
					parseJsonEvent(camResponse, listener);
					
					result = 0;
					return result;
				}
				
				jObject = new JSONObject(response);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
	
			try {
	
				msgId = jObject.getInt("msg_id");
				
				if(!jObject.isNull("type"))
					type = (String) jObject.getString("type");
				// An rval marks a command reply rather than an event; its code is returned as is
				// and the msg_id switch below never runs.
				if(!jObject.isNull("rval")){
					result = jObject.getInt("rval");
					return result;
				}
				result = 0;
				if(type.equals("MENU_pressed") ||type.equals("MODE_pressed") ||type.equals("SET_pressed")) {
					// MODE_pressed sets the UI lock to 2.
					if(type.equals("MODE_pressed"))
						CameraViewerApplication.getInstance().setLockUI(2);
					int idx = response.indexOf("}");
					if (idx >= 0 && idx != (response.length() - 1)) {
						String camResponse = response.substring(idx + 1, response.length());
						JSONObject jObject1 = null;
						try {
							jObject1 = new JSONObject(camResponse);
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						// When a key-press event is followed by another object in the same read,
						// that object's type replaces the key-press type and is matched in the
						// switch below, while msgId still comes from the first object.
						type = (String) jObject1.getString("type");
					}
				} 
				else if(type.equals("power_mode_change")) {
					param = (String)jObject.getString("param");
					if(param.equals("cam_off")) {
						listener.powerOff();												
					}
				} else if(type.equals("zoom_op_done")) {
					param = (String)jObject.getString("param");
					// Finishing a zoom resets the shared zoom status to 0 before the listener is
					// told.
					ZOOM_CUR_STATUS = 0;
					listener.showZoomInfo(param);
				} else if(type.equals("vf_stop")||type.equals("vf_start")||type.equals("STORAGE_RUNOUT")) {
					//Nothing to do.
				} else  if(type.equals("put_file_complete")){
					// The param of put_file_complete is the transferred size; it is returned
					// directly and bypasses the msg_id switch.
					size = jObject.getInt("param");
					Log.e(getClass().getSimpleName(),new StringBuilder("event: EVENT_PUT_FILE_COMPLETE: ").append(size).toString());
					result = size;
					return result;
				} else if(!jObject.isNull("param")) {
					param = (String)jObject.getString("param");
				}
					
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			switch (msgId) {
			// msg_id 1793 triggers querySessionHolder; notifications arrive with msg_id 7, and any
			// other id is ignored.
			case 1793:
				querySessionHolder();
				break;
			case 7:
				if (type.equals("auto_file_delete")){
					if (listener != null)
						listener.fileDeleted(param);
					Log.e(getClass().getSimpleName(),new StringBuilder("event: fileDeleted: ").append(param).toString());
				}
				else if (type.equals("starting_video_record")) {
					if (listener != null) {
						CameraViewerApplication.getInstance().setLockUI(2);
						String doResult = getAppStatus();
						listener.updateRecordStatus(true, doResult);						
					}
					Log.e(getClass().getSimpleName(),new StringBuilder("event: updateRecordStatus: ").append(param).toString());
				} 
				else if (type.equals("video_record_complete")) {
					if (listener != null) {
						CameraViewerApplication.getInstance().setLockUI(2);
						String doResult = getAppStatus();
						listener.updateRecordStatus(false, doResult);
					}
					Log.e(getClass().getSimpleName(),new StringBuilder("event: updateRecordStatus: ").append(param).toString());
				}	 
				else if(type.equals("get_file_complete")) {
					try {
						// The param is read as an array of two JSON strings: the first holds
						// "bytes sent", the second "md5sum". The byte count becomes the return
						// value and is kept in fileCompleteSize.
						String info[] = getJsonStringArray(param);
						JSONObject jInfo1 = null, jInfo2 = null;
						jInfo1 = new JSONObject(info[0]);
						jInfo2 = new JSONObject(info[1]);
						size = jInfo1.getInt("bytes sent");
						fileCompleteSize = size;
						md5sum = jInfo2.getString("md5sum");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					Log.e(getClass().getSimpleName(),new StringBuilder("event: EVENT_GET_FILE_COMPLETE: ").append(param).toString());
					result = size;
				} else if(type.equals("vf_stop")) {
					int lockUI = CameraViewerApplication.getInstance().getLockUI();
					// Only an unlocked UI (0) is raised to 1, so a lock of 2 set by a record or
					// MODE event is not lowered here.
					if(lockUI == 0)
						CameraViewerApplication.getInstance().setLockUI(1);
					String doResult = getAppStatus();
					listener.vfStop(doResult);
				}
				else if(type.equals("MENU_pressed") ||type.equals("MODE_pressed") ||type.equals("SET_pressed")) {
					//Nothing to do.
				} else if(type.equals("vf_start")){
					listener.vfStart();
				} else if(type.equals("STORAGE_RUNOUT")){
					// This branch notifies the eventListener field, not the listener passed in.
					CameraViewerApplication.getInstance().storageAvailable.set(false);
					eventListener.updateStorageStatus(false);					
				}
				else if(type.equals("disconnect_HDMI")){
					listener.disconnectHDMI();
				}
				break;
			}
		}
		return result;
	}
	public int handleJsonEvent(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, EventListener  listener) {
		int result = 0;
		// Returns 1 both when events are disabled by config and when the socket is not connected;
		// 0 means nothing was pending or nothing was recognized.
		if (!Config.NO_EVENT) {
			if (isConnected()) {
				String camResponse = null;
	
				try {
					InputStream fromServer = ctrlSocket.getInputStream();
					// Checking available() first keeps this poll from blocking on the socket: with
					// nothing buffered it returns 0 at once.
					int size = fromServer.available();
	
					if(size <= 0)
						return 0;
					else if(size > 0)
						Log.e(getClass().getSimpleName(),new StringBuilder("ID<< handleJsonEvent, event: size =").append(size).toString());
					
					// At most 1024 bytes are taken per call; a longer burst stays in the stream
					// for the next poll.
					int nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);
					if (nbytesRead > 0)
						camResponse = new String(getMessageBuf, 0, nbytesRead);					
					Log.d(getClass().getSimpleName(),new StringBuilder("handleJsonEvent(): ").append(camResponse).toString());
					result = parseJsonEvent(camResponse, listener);
					
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else
				result = 1; // connection issue
		} else
			result = 1; // events disabled
		return result;
	}
	
	public Future<?> retrieveVideo(final ExtendedActivity act,
			final ProtocolTask.OnPtpTimedOutListener timeoutListener,
			final OnResultListener listener, final ImageRef ir, boolean resultOnUiThread, final int watchTime) {
		ProtocolTask<ImageRef> task = new ProtocolTask<ImageRef>(act,
				timeoutListener, 4, true, resultOnUiThread, watchTime) {
			@Override
			public void onRun() {
				Log.w(getClass().getSimpleName(), "retrieveImage:" + ir.name);
			}
		};
		task.setOnResultListener(listener);
		return act.getCameraApplication().submitTask(task);
	}

}
