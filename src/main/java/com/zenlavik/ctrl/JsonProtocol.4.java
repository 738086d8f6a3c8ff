package com.zenlavik.ctrl;

import android.util.Log;
import com.zenlavik.foundation.ExtendedActivity;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one-line JSON commands over a single shared control socket and parses the camera's
 * replies.
 */
public class JsonProtocol {
	/**
	 * This is sent as 'token' in every request.
	 */
	private static int TokenID = 0;
	/**
	 * checkFileComplete compares the expected size against this value.
	 */
	public static int fileCompleteSize = 0;
	private String fwVersion = "Fusion Next";
	private String logo = "/tmp/fuse_z/logo.jpg";
	private String eventFolder = "/tmp/fuse_d/EVENT/";
	private String mediaFolder = "/tmp/fuse_d/DCIM/";
	private String secPosfix = "_thm";
	private double apiVersion = 2.0;
	private String defaultMode = "idle";
	private EventListener eventListener;
	/**
	 * Most replies come from a single read of at most 1024 bytes into this shared buffer.
	 */
	byte[] getMessageBuf = new byte[1024];
	/**
	 * This is static, so all instances share one connection, which must be open before any request
	 * method is called.
	 */
	private static Socket ctrlSocket = null;
	
	/**
	 * Requests a file transfer (1285) from offset. This returns the camera's "size" on success, a
	 * non-zero result code as-is, or 0 if the socket fails.
	 */
	public synchronized long startGetFile(String fileName, int offset, int fetchSize)
    {
		int getReqLen;
		String camResponse = null;
		long size = 0;
		String getReq = null;

		Log.d(getClass().getSimpleName(), "startGetFile()");
		
		try {
			// The writer is not closed, since closing it would close the socket's stream.
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			// fileName goes between single quotes unescaped, so it must not contain a quote.
			getReq = "{ 'msg_id': 1285, 'token': " + TokenID + ", 'param': '" + fileName + "', 'offset': " + offset + ", 'fetch_size': " + fetchSize + " }";
			toServer.println(getReq);
			Log.d(getClass().getSimpleName(), "startGetFile(): " + getReq);
			// The writer does not flush on its own, so without this the request would never reach
			// the camera before the blocking read.
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
			if (getReqLen > 0) {
				camResponse = new String(getMessageBuf,0,getReqLen);
			}
			int result = getCamReturn(camResponse, 1285);
			if (result == 0) {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try{
					size = jObject.getLong("size");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				size = result;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size;
    }
	
	/**
	 * Ends a transfer (1287). This returns "transferred_size" on success or the non-zero result
	 * code.
	 */
	public synchronized int stopGetFile(String fileName)
    {
		int getReqLen;
		String camResponse = null;
		int size = 0;
		Log.d(getClass().getSimpleName(), "stopGetFile()");
		
		try {
			String getReq = "{ 'msg_id': 1287, 'token': " + TokenID + ", 'param': '" + fileName + "' }";
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());			
			toServer.println(getReq);
			Log.d(getClass().getSimpleName(), "stopGetFile(): " + getReq);
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
			if (getReqLen > 0) {
				camResponse = new String(getMessageBuf,0,getReqLen);
			}
			int result = getCamReturn(camResponse, 1287);
			if (result == 0) {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try{
					size = jObject.getInt("transferred_size");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				size = result;
			}			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "stopGetFile() transferred size = " + size);
		return size;
    }
	
	/**
	 * Polls handleJsonEvent until it returns exactly fileSize and then returns true. A zero or
	 * negative result keeps the loop polling, but any other positive result returns false on the
	 * next pass. For example, with fileSize 5000, results 0, 0, 5000 give true, while 4096 gives
	 * false. Because fileCompleteSize starts at 0, a fileSize of 0 returns true without polling.
	 */
	public synchronized boolean checkFileComplete(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, long fileSize)
	{
		long size = 0;		
		int num = 0;		
		Log.d(getClass().getSimpleName(), "checkFileComplete()");
		
		if (fileCompleteSize != fileSize) {
			do {
				if (size > 0) {
					return false;
				}
				size = handleJsonEvent(act, timeoutListener, eventListener);
				num++;
			} while (size != fileSize);
		} else {
			Log.d(getClass().getSimpleName(), "checkFileComplete(): get_file_complete, fileCompleteSize =" + fileCompleteSize);
			return true;
		}
		Log.d(getClass().getSimpleName(), "checkFileComplete(): get_file_complete, size =" + size);
		return true;
	}
	
	
	/**
	 * Asks for the working directory (1284) first and sends the change (1283) only when it differs
	 * from dir. This returns 0 when already there, the 1283 result after a change, and -1 if the
	 * socket fails before any reply.
	 */
	public synchronized int changDir(String dir)
	{
		int getReqLen;
		String camResponse = null;
		int result = -1;
		String curDir="";
		
		Log.d(getClass().getSimpleName(), "changDir()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 1284, 'token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
			if (getReqLen > 0) {
				camResponse = new String(getMessageBuf,0,getReqLen);
			}
			result = getCamReturn(camResponse, 1284);
			if (result == 0) {
				curDir = getJsonString(camResponse, "pwd");
			}
			
			// If the pwd query failed, curDir stays "", so the change is still sent.
			if (curDir.equals(dir) == false) {		
				toServer.println("{ 'msg_id': 1283, 'token': " + TokenID + ", 'param': '" + dir + "' }");
				toServer.flush();
				Log.d(getClass().getSimpleName(), "changDir(): { 'msg_id': 1283, 'token': " + TokenID + ", 'param': '" + dir + "' }");
				fromServer = ctrlSocket.getInputStream();
				getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
				if (getReqLen > 0) {
					camResponse = new String(getMessageBuf,0,getReqLen);
				}
				result = getCamReturn(camResponse, 1283);
			} 
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads in 40 KiB chunks because a listing can exceed the 1024-byte buffer.
	 */
	public String[] getFileList()
	{
		String[] fileList = null;
		byte[] fileMessageBuf = null;
		int getReqLen = 0;
		String listing;
		int bufferSize = 1024*40;
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean isJsonFormat = false;

		Log.d(getClass().getSimpleName(), "getFileList(): { 'msg_id': 1282, 'param':'-D -S', 'token': " + TokenID +" }");

		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 1282, 'param':'-D -S', 'token': " + TokenID +" }");
			toServer.flush();

			InputStream fromServer = ctrlSocket.getInputStream();
			// keep reading until the response ends with "]}"
			while (isJsonFormat == false) {
				int nbytesRead = fromServer.read(buffer, 0, bufferSize);
				getReqLen=getReqLen+nbytesRead;
				baos.write(buffer, 0, nbytesRead);

				Log.d(getClass().getSimpleName(), "getFileList(): nbytesRead = " + getReqLen);
				if ((buffer[nbytesRead - 1] == '}') && (buffer[nbytesRead - 2] == ']'))
					isJsonFormat = true;
				else
					isJsonFormat = false;
			}

				fileMessageBuf = baos.toByteArray();

				baos.close();
			
			String camResponse = new String(fileMessageBuf,0,getReqLen);
			
			Log.d(getClass().getSimpleName(), "getFileList()" + camResponse);
			
			int result = getCamReturn(camResponse, 1282);
			if (result != 0)
				return fileList;
			
			JSONObject jObject = null;
			try {
				jObject = new JSONObject(camResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			listing = null;
			try{
				listing = jObject.getString("listing");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			JSONArray jArray = null;
			try {
				// The listing is taken as text and then parsed a second time as an array of
				// entries.
				jArray = new JSONArray(listing);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			int len = jArray.length();
			// An empty listing returns null, the same as a failed request, never an empty array.
			if (len==0)
				return null;
			
			fileList = new String[len];
			for(int i=0; i<len; i++) {
				try {
					fileList[i] = jArray.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fileList;
	}
	

	
	public String getStreamType()
	{
		int getReqLen;
		int result = 0;
		String camResponse = null;
		String streamType=null;
		
		Log.d(getClass().getSimpleName(), "getStreamType()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 1,\t'param_size': 0, 'type':'stream type', 'token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
			if (getReqLen > 0) {
				camResponse = new String(getMessageBuf,0,getReqLen);
			}
			result = getCamReturn(camResponse, 1);
			if (result == 0) {
				streamType = new JSONObject(camResponse).getString("param");
				Log.d(getClass().getSimpleName(), "getStreamType(): StreamType = " + streamType);
				return streamType;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Both failures and exceptions end here, with result still 0 if no reply arrived.
		streamType = switchErrorCode(result);
		return streamType;
	}
	
	/**
	 * No reply is read here, so whatever the camera answers is left in the stream for the next
	 * read.
	 */
	private void querySessionHolder()
	{
		Log.d(getClass().getSimpleName(), "querySessionHolder()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'rval': 0, 'msg_id': 1793, 'token': " + TokenID + " }");
			toServer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized String getAppStatus() 
	{
		int getReqLen;
		int result = 0;
		String camResponse = null;
		String appStatus;
		
		Log.d(getClass().getSimpleName(), "getAppStatus()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 1, 'type': 'app_status', 'token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
			if (getReqLen > 0) {
				camResponse = new String(getMessageBuf,0,getReqLen);
			}
			// Events carried in this reply go to the listener before the result is checked.
			parseJsonEvent(camResponse, eventListener);
			result = getCamReturn(camResponse, 1);
			// A reply without "param" always yields "fail", whatever its result code. A failing
			// reply with "param" falls through to switchErrorCode.
			if (camResponse.contains("param"))
			{
					if (result == 0) {
						JSONObject jObject = null;
						try {
							jObject = new JSONObject(camResponse);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						appStatus = null;
						try {
							appStatus = jObject.getString("param");
							// The last status read is kept as defaultMode.
							defaultMode=appStatus;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.d(getClass().getSimpleName(), "getAppStatus(): AppStatus = " + appStatus);
						return appStatus;
					}
			}

			else
			{
				Log.d(getClass().getSimpleName(), "getAppStatus(): AppStatus, no param ");
				return "fail";
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		appStatus = switchErrorCode(result);
		return appStatus;
	}
	
	public String[] getDeviceInfo() 
	{
		int getReqLen;
		// Ten slots are made, but only indexes 0 to 8 are ever filled.
		String[] deviceInfo = new String[10];
		String camResponse = null;
		
		Log.d(getClass().getSimpleName(), "getDeviceInfo()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 11, 'token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
			if (getReqLen > 0) {
				camResponse = new String(getMessageBuf,0,getReqLen);
			}
			int result = getCamReturn(camResponse, 11);
			if (result == 0) {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					if(jObject.isNull("brand") == false) {
						deviceInfo[0] = jObject.getString("brand");
					}
					
					if(jObject.isNull("model") == false) {
						deviceInfo[1] = jObject.getString("model");
					}
					
					if(jObject.isNull("api_ver") == false) {
						deviceInfo[2] = jObject.getString("api_ver");
						// Only the first three characters are parsed, so "3.0.1" gives apiVersion
						// 3.0. A shorter api_ver throws, and that exception is not caught here.
						String apiVer = deviceInfo[2].substring(0, 3);						
						apiVersion = Double.valueOf(apiVer);
						
						// api_ver resets fwVersion and fw_ver is appended after it, giving "API
						// 3.0.1\r\n" plus fw_ver. Without api_ver, fw_ver is appended to the
						// previous fwVersion.
						fwVersion = "API " + deviceInfo[2] + "\r\n";
					}
					
					if(jObject.isNull("fw_ver") == false) {
						deviceInfo[3] = jObject.getString("fw_ver");
						fwVersion += deviceInfo[3];
					}
					
					if(jObject.isNull("app_type") == false) {
						deviceInfo[4] = jObject.getString("app_type");
					}
					
					if(jObject.isNull("logo") == false) {
						deviceInfo[5] = jObject.getString("logo");
						logo = deviceInfo[5];
						// The logo is kept only if its path contains "jpg" or "png" somewhere.
						// Otherwise it is cleared to null.
						if (!logo.contains("jpg") && !logo.contains("png")) 
							logo = null;						
					}
					
					if(jObject.isNull("sec_postfix") == false) {
						deviceInfo[6] = jObject.getString("sec_postfix");
						this.secPosfix = deviceInfo[6];
					}
					
					if(jObject.isNull("media_folder") == false) {
						deviceInfo[7] = jObject.getString("media_folder");
						this.mediaFolder = deviceInfo[7];
					}
					
					if(jObject.isNull("event_folder") == false) {
						deviceInfo[8] = jObject.getString("event_folder");
						this.eventFolder = deviceInfo[8];
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d(getClass().getSimpleName(), "getDeviceInfo(): brand = " + deviceInfo[0] + ", model = " + deviceInfo[1] + ", chipVersion = " + deviceInfo[2] +
						", appType = " + deviceInfo[4] + ", logo = " + deviceInfo[5]);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return deviceInfo;
	}
	
	public String getDigitalZoomInfo(String type)
	{
		int getReqLen;
		String digitalZoom = "-1";
		String camResponse = null;
		
		Log.d(getClass().getSimpleName(), "getDigitalZoomInfo()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 15, 'token': " + TokenID + ", 'type': '"+ type +"' }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
			if (getReqLen > 0) {
				camResponse = new String(getMessageBuf,0,getReqLen);
			}
			int result = getCamReturn(camResponse, 15);
			// Unlike the other queries, any non-negative result is accepted. "-1" comes back when
			// there is no param or the request fails.
			if (result >= 0) {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					if(jObject.isNull("param") == false) {
						digitalZoom = jObject.getString("param");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d(getClass().getSimpleName(), "getDigitalZoomInfo(): zoom = " + digitalZoom);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return digitalZoom;
	}

	
	private String setDigitalZoom(String value)
	{
		int getReqLen;
		String camResponse = null;
		String sResult=null;
		
		Log.d(getClass().getSimpleName(), "setDigitalZoom()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			String Command = "{ 'msg_id': 14, 'type': 'fast', 'token': " + TokenID + ", 'param': " + "'" +value + "' }";
			toServer.println(Command);
			toServer.flush();
			Log.d(getClass().getSimpleName(), "setDigitalZoom(): " + Command);
			InputStream fromServer = ctrlSocket.getInputStream();
			getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
			if (getReqLen > 0) {
				camResponse = new String(getMessageBuf,0,getReqLen);
			}
			// Success is judged by parseJsonEvent's result. This returns "0" on success and null
			// otherwise.
			int result = parseJsonEvent(camResponse, eventListener);
			if (result == 0)
				sResult="0";
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sResult;
	}
	
	public int getBatteryLevel() 
	{
		int getReqLen;
		int batteryLevel = -1;
		String camResponse = null;
		String batteryType = null;
		
		Log.d(getClass().getSimpleName(), "getBatteryLevel()");
		
		// Without a connection nothing is sent and -1 is returned.
		if (isConnected()) {
			try {
				PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
				toServer.println("{ 'msg_id': 13, 'token': " + TokenID + " }");
				toServer.flush();
				InputStream fromServer = ctrlSocket.getInputStream();
				getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
				if (getReqLen > 0) {
					camResponse = new String(getMessageBuf,0,getReqLen);
				}
				int result = getCamReturn(camResponse, 13);
				if (result == 0) {
					JSONObject jObject = null;
					try {
						jObject = new JSONObject(camResponse);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						if(jObject.isNull("type") == false) {
							batteryType = jObject.getString("type");
						}
						if(jObject.isNull("param") == false) {
							// 999 marks power from the adapter
							if (batteryType.equals("adapter")) {
								batteryLevel = 999;
							} else {
								batteryLevel = jObject.getInt("param");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d(getClass().getSimpleName(), "getBatteryLevel(): batteryLevel = " + batteryLevel);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		return batteryLevel;
	}
		
	public String getFreeSpace()
	{
		int getReqLen;
		double dFreeSpace = 0;
		String camResponse = null;
		String sFreeSpace = "0";
		
		Log.d(getClass().getSimpleName(), "getFreeSpace()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 5, 'type': 'free','token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			getReqLen = fromServer.read(getMessageBuf,0,getMessageBuf.length);
			if (getReqLen > 0) {
				camResponse = new String(getMessageBuf,0,getReqLen);
			}
			int result = getCamReturn(camResponse, 5);
			if (result == 0) {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					if(jObject.isNull("param") == false) {
						dFreeSpace = (double)jObject.getInt("param");						
						// The camera value is divided by 1024, so 2048000 becomes "2000.0". "0"
						// comes back on failure.
						dFreeSpace = dFreeSpace / (double)1024;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d(getClass().getSimpleName(), "getFreeSpace(): freeSpace = " + dFreeSpace);
				sFreeSpace = Double.toString(dFreeSpace);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sFreeSpace;
	}	

}
