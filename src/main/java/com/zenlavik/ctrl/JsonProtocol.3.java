package com.zenlavik.ctrl;

import android.content.res.Resources;
import android.util.Log;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.config.Config;
import com.zenlavik.foundation.ExtendedActivity;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the camera with JSON text messages over TCP port 7878. The control socket, data socket,
 * session token and connected flag are static, so every instance shares one session.
 */
public class JsonProtocol {
    private static int TokenID = 0;
    private static boolean isRecording = false;
    private static boolean isLiveView = true;
    private static String md5sum = "";

    byte[] getMessageBuf = new byte[1024];
    private double apiVersion = 2.0;

    private final AtomicInteger aDefaultSetting = new AtomicInteger(-1);

    private static final AtomicBoolean connected = new AtomicBoolean();
    private final AtomicBoolean formating = new AtomicBoolean();

    private String productName = "LinkinEyes";
    private String videoStampStr[];
    private String videoStampDateStr[];
    private String videoStampTimeStr[];
    private String videoStampDriverIdStr[];
    private String photoStampStr[];
    private String photoStampDateStr[];
    private String photoStampTimeStr[];
    private String photoStampDriverIdStr[];
    private String videoQualityStr[];
    private String videoWDRStr[];
    private String photoQualityStr[];
    private String playBackStr[];
    private String[] powerStr;
    private String downloadSizeStr[];
    private String wifiConfigStr[];
    private String fileSortStr[];

    private String awbStr[];
    private String captureTimelaspeIntervalStr[];
    private String captureTimelaspeDurationStr[];
    private String burstStr[];
    private String burstIntervalStr[];
    private String videoTimelaspeIntervalStr[];
    private String videoTimelaspeDurationStr[];
    private String dateStampStr[];
    private String noSdStr;
    private String microphoneStr[];
    private String languageStr[];

    private String timerOffStr;

    public Future connect(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean showProgress, final int delay) {
        formating.set(false);

        // powerStr doubles as the "strings loaded" flag. The whole block runs once per instance,
        // so powerStr must stay among the fields assigned here.
        if (powerStr == null) {
            Resources res = act.getResources();
            productName = res.getString(Config.APP_NAME);

            videoQualityStr = res.getStringArray(R.array.setting_video_quality_list);
            videoWDRStr = res.getStringArray(R.array.setting_video_wdr_list);

            videoStampStr = res.getStringArray(R.array.setting_video_stamp_list);
            videoStampDateStr = res.getStringArray(R.array.setting_video_stamp_date_list);
            videoStampTimeStr = res.getStringArray(R.array.setting_video_stamp_time_list);
            videoStampDriverIdStr = res.getStringArray(R.array.setting_video_stamp_driverid_list);
            photoQualityStr = res.getStringArray(R.array.setting_photo_quality_list);
            photoStampStr = res.getStringArray(R.array.setting_photo_stamp_list);
            photoStampDateStr = res.getStringArray(R.array.setting_photo_stamp_date_list);
            photoStampTimeStr = res.getStringArray(R.array.setting_photo_stamp_time_list);
            photoStampDriverIdStr = res.getStringArray(R.array.setting_photo_stamp_driverid_list);
            playBackStr = res.getStringArray(R.array.setting_playback_list);

            downloadSizeStr = res.getStringArray(R.array.setting_playback_list);

            fileSortStr = res.getStringArray(R.array.setting_file_sort_list);
            wifiConfigStr = res.getStringArray(R.array.setting_wifi_config);
            timerOffStr = res.getString(R.string.stream_set_timer_off);

            powerStr = res.getStringArray(R.array.setting_power_supply_list);
            awbStr = res.getStringArray(R.array.setting_awb_list);

            captureTimelaspeIntervalStr = res.getStringArray(R.array.setting_cap_timescape_interval_list);
            captureTimelaspeDurationStr = res.getStringArray(R.array.setting_cap_timescape_duration_list);
            burstStr = res.getStringArray(R.array.setting_burst_list);
            burstIntervalStr = res.getStringArray(R.array.setting_burst_interval_list);
            videoTimelaspeIntervalStr = res.getStringArray(R.array.setting_vid_timescape_interval_list);
            videoTimelaspeDurationStr = res.getStringArray(R.array.setting_vid_timescape_duration_list);
            dateStampStr = res.getStringArray(R.array.setting_datestamp_list);
            noSdStr = res.getString(R.string.setting_no_sd);
            microphoneStr = res.getStringArray(R.array.setting_microphone_list);
            languageStr = res.getStringArray(R.array.setting_language_list);
        }

        if (showProgress)
            act.showProgressDialog(R.string.dialog_connecting_to_cam);

        // Unlike resetDevice and formatSd, this task is built with 0 and true as its extra
        // arguments.
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 0, true) {

            @Override
            public void onRun() {
                if (delay > 0)
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                // The connect loop below has a 6000 ms budget and discovery has a 20000 ms budget,
                // and both are measured from this single start. The initial delay is not counted.
                // If discovery takes, say, 7 s, the do-while still makes exactly one connect
                // attempt.
                long start = System.currentTimeMillis();

                try {
                    disconnect();

                    int result = 0;
                    boolean delayed = false;
                    getWifiSettings();
                    if (Config.DISCOVERY_DEVICE_IP)
                    {
                        String deviceIP = null;
                        WifiApManager wifiAP = null;
                        try {
                            wifiAP = new WifiApManager(CameraViewerApplication
                                    .getAppContext());
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }

                        // Polls every 300 ms until an address is found or 20 s have passed since
                        // start. When found, the address is stored for connectCamera to resolve.
                        while (deviceIP == null && System.currentTimeMillis() - start < 20000) {
                            deviceIP = wifiAP.discoverDeviceIP();
                            if(deviceIP !=null)
                            {
                                CameraViewerApplication.setDeviceIP(deviceIP);
                                Log.d(getClass().getSimpleName(),
                                        "discovery device IP =" + deviceIP);
                                break;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // The first attempt runs immediately, and later attempts wait 300 ms. When
                    // isConnected() is already true, no attempt is made and result keeps its
                    // value. On the first pass that value is 0, so the session counts as
                    // established.
                    do {
                        if (delayed)
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                            }

                        if (!isConnected())
                            result = connectCamera(this);

                        delayed = true;
                    } while (result != 0 && System.currentTimeMillis() - start < 6000);


                    if (result == 0) {

                        getDeviceInfo();
                        createConfigMenu();

                        String appStatus = getAppStatus();

                        setDefaultMode(appStatus);


                        // isLiveView starts true, and this block can only clear it. From API 2.8
                        // on, stream_out_type alone decides. Older firmware needs both
                        // stream_while_record "on" and stream_type "rtsp".
                        if (appStatus.equals("record")) {
                            if (apiVersion >= 2.8) {
                                if (!getSettingValue("stream_out_type").equals("rtsp"))
                                    isLiveView = false;
                            } else {
                                String streamValue = getSettingValue("stream_while_record");
                                String streamTypeValue = getSettingValue("stream_type");

                                if (!streamValue.equals("on") || !streamTypeValue.equals("rtsp"))
                                    isLiveView = false;
                            }

                            if (supportVideoTimelapse) {
                                if (!curVideoTimelapse.equals("off"))
                                    isLiveView = false;
                            }

                            isRecording = true;
                        } else if (appStatus.equals("capture")) {
                            if (supportPhotoTimelapse) {
                                if (!curPhotoTimelapse.equals("off"))
                                    isLiveView = false;
                            }
                        } else if (appStatus.equals("idle")) {
                            if (supportPhotoTimelapse) {
                                if (!curPhotoTimelapse.equals("off"))
                                    isLiveView = false;
                            }
                        } else if (appStatus.equals("photo_mode")) {

                            // In photo_mode a "Precise Cont." video size is replaced by the first
                            // entry of videoSizeModes before encoding starts. The config and the
                            // cached value are changed together so they stay equal.
                            setCurrentTime();
                            if (Config.LOW_RESOLUTION_CLIP_SUPPORT)
                                setDualStream("on");
                            else
                                setDualStream("off");
                            setStreamType("rtsp");
                            setStreaming("on");
                            if(curVideoSizeMode.contentEquals("Precise Cont.")) {
                                setConfig("video resolution", videoSizeModes[0]);
                                curVideoSizeMode = videoSizeModes[0];
                            }

                            setStreamEncode("start", true);


                        }
                        else
                        {
                            // Encoding is stopped before time, dual stream and stream type are
                            // changed, and restarted only after all of them are set.
                            setStreamEncode("stop", false);
                            setCurrentTime();
                            if (Config.LOW_RESOLUTION_CLIP_SUPPORT)
                                setDualStream("on");
                            else
                                setDualStream("off");

                            setStreamType("rtsp");
                             setStreaming("on");
                             setStreamEncode("start",false);

                        }
                        // The connected flag is set only after all setup calls have returned. A
                        // RuntimeException in any of them lands in the catch below instead, which
                        // leaves the flag false.
                        connected.set(true);
                        onSucceed(isRecording);
                    } else {
                        Log.e("JsonProtocol", "connect() failed, result=" + result);
                        connected.set(false);
                        onFailed();
                    }

                    int time = (int) (System.currentTimeMillis() - start);
                    Log.e("JsonProtocol", "connectCamera() time=" + time);
                } catch (RuntimeException re) {
                    re.printStackTrace();
                    connected.set(false);

                    onFailed();
                }

                // Runs on success, on failure and after a caught RuntimeException.
                enableOps();
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * -1 is the "not supported" value of aDefaultSetting.
     */
    public boolean supportDefaultSetting() {
        return aDefaultSetting.get() != -1;
    }

    public Future resetDevice(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
                              final boolean liveStream) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 24, false) {

            @Override
            public void onRun() {

                // Only with STOP_RTP_ON_PTP_OP is the stream stopped around the default_setting
                // change. In that case the reported result is that of the restart, and the return
                // of setConfig is not reported. Without the flag 0 is reported.
                int result = 0;
                if (Config.STOP_RTP_ON_PTP_OP)
                    result = setStreamEncode("stop",false);

                setConfig("default_setting","on");
                if (Config.STOP_RTP_ON_PTP_OP) {
                    result = setStreamEncode("start",false);

                    // Playback is restarted only after encoding has been started again.
                    if (liveStream)
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                }
                onSucceed(result);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    public void formatSd(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 14, false) {

            @Override
            public void onRun() {
                int result = fsFormat();

                // Any non-negative fsFormat result counts as success. Negative codes not listed
                // here reach onFailed with null.
                if (result >= 0)
                    onSucceed(result);
                else if (result == -17 || result == -15) //Not enough space
                    onFailed("FAILED_NOT_ENOUGH_SPACE");
                else if (result == -18) //Card protected
                    onFailed("FAILED_CARD_PROTECTED");
                else if (result == -27) //Max file index
                    onFailed("FAILED_MAX_FILE_INDEX");
                else if (result == -29) //Internal memory full
                    onFailed("FAILED_INTERNAL_MEMORY_FULL");
                else
                    onFailed(null);
            }
        };
        task.setOnResultListener(act);
        CameraViewerApplication.getInstance().submitTask(task);
    }

    private static Socket ctrlSocket = null;
    private static Socket dataSocket = null;

    private String curVideoSizeMode;
    private String[] videoSizeModes;

    private String curVideoTimelapse = "off";
    private boolean supportPhotoTimelapse = false;
    private boolean supportVideoTimelapse = false;
    private String curPhotoTimelapse = "off";

    /**
     * Codes not listed give null. Most listed codes share "JSON_PACKAGE_ERROR", so the string
     * cannot tell them apart.
     */
    private String switchErrorCode (int errorCode) {
        String errString = null;
        switch (errorCode) {
            case -1:
                errString = "UNKNOWN_ERROR";
                break;
            case -3:
                errString = "SESSION_START_FAIL";
                break;
            case -7:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case -8:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case -9:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case -12:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case -13:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case -14:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case -16:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case -17:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case -18:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case -19:
                errString = "JSON_PACKAGE_ERROR";
                break;
            default:
                break;
        }
        return errString;
    }

    /* check jason response from cam */
    public int getCamReturn(String response, int messageId) {
        // Returns -1 for a null or empty response, for a msg_id that differs from messageId, and
        // when "msg_id" or "rval" is absent. Otherwise it returns the camera's rval, where 0 means
        // success.
        int ret = -1;

        Log.d(getClass().getSimpleName(), "getCamReturn: messageId = "
                + messageId + ", " + response);

        JSONObject jObject=null;

        if(response != null && response.length()> 0) {
            try {
                jObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                int msgId = jObject.getInt("msg_id");

                // msg_id 7 is returned as-is whatever id was expected. Callers that test for 0
                // therefore treat it as not successful.
                if (msgId == 7) {
                    ret = msgId;
                } else if (msgId != messageId) {
                    ret = -1;
                } else {
                    ret = jObject.getInt("rval");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ret = -1;
            }

            Log.d(getClass().getSimpleName(),
                    "getCamReturn: ret =" + ret);
        }
        return ret;
    }

    private int connectCamera(ProtocolTask<Object> task) {
        int result = 0;

        Log.e(getClass().getSimpleName(),
                ">>> connectCamera-->" + Thread.currentThread().getName());

        String camResponse = null;

        InetAddress serverAddr = null;
        try {
            serverAddr = InetAddress.getByName(CameraViewerApplication.getDeviceIP());
            // The reachability probe waits at most 2000 ms. An unreachable camera gives -1 without
            // a socket being opened.
            if(!InetAddress.getByName(CameraViewerApplication.getDeviceIP()).isReachable(2000))
            {
               return -1;
            }
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "Connecting...");
        try {                                   //接收当前相机状态
            ctrlSocket = new Socket(serverAddr, 7878);                      //接收相机返回状态
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            // 257 is 0x101, the id the reply is checked against. Token 0 is sent because no
            // session token exists yet.
            toServer.println("{ 'msg_id': 257, 'token': 0}");
            toServer.flush();

            InputStream fromServer = ctrlSocket.getInputStream();

            // The reply is taken from a single read of at most 1024 bytes into the shared buffer.
            int nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);

            if (nbytesRead > 0)
                camResponse = new String(getMessageBuf, 0, nbytesRead);

            result = getCamReturn(camResponse, 0x101);
            if (result == 0) {
                JSONObject jObject=null;

                try {
                    jObject = new JSONObject(camResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The token in "param" is put into every later command on the control socket.
                    TokenID = jObject.getInt("param");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return result;
    }


    /**
     * Opens the data connection on port 8787 only when none exists yet. The connect timeout is
     * 600000 ms, which is 10 minutes. The return value is always 0.
     */
    private int createDataConnect() {
        int result = 0;    //0正常
        Log.e(getClass().getSimpleName(), ">>> createFileConnect-->" + Thread.currentThread().getName());
        InetAddress serverAddr = null;


        if (dataSocket == null) {
            try {
                serverAddr = InetAddress.getByName(CameraViewerApplication.getDeviceIP());
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }

            Log.d(getClass().getSimpleName(), "Connecting...");
            try {
                dataSocket = new Socket();
                SocketAddress remoteaddr = new InetSocketAddress(serverAddr, 8787);
                dataSocket.connect(remoteaddr, 600000);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends msg 1025 and returns the announced size. It returns 0 when the request, the reply or
     * the "size" field fails. md5sum is static and changes only when the camera answers rval 0.
     * The method is synchronized because every request reuses getMessageBuf and the one control
     * socket.
     */
    public synchronized long startGetThumb(String fileName, String type) {
        long size = 0;

        Log.d(getClass().getSimpleName(), "startGetThumb()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            toServer.println("{ 'msg_id': 1025, 'token': " + TokenID + ", 'param': '"
                    + fileName + "', 'type': '" + type + "' }");
            toServer.flush();

            InputStream fromServer = ctrlSocket.getInputStream();

            int nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);

            String camResponse = null;
            if (nbytesRead > 0)
                camResponse = new String(getMessageBuf, 0, nbytesRead);

            int iRet = getCamReturn(camResponse, 1025);
            //Set file md5sum if gettting command is ok
            if (iRet == 0) {
                JSONObject jObject=null;
                try {
                    jObject = new JSONObject(camResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    size = jObject.getLong("size");
                    md5sum = jObject.getString("md5sum");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Sends msg 1286 with offset, size and md5. It returns the camera's rval, or -1 when the I/O
     * fails or no reply bytes arrive.
     */
    public synchronized int startPutFile(String fileName, int offset, int size, String md5) {
        int iRet = -1;
        Log.d(getClass().getSimpleName(), "startPutFile()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            toServer.println("{ 'msg_id': 1286, 'token': " + TokenID + ", 'param': '"
                    + fileName + "', 'offset': " + offset + ", 'size': " + size + ", 'md5sum': '" + md5 + "' }");
            toServer.flush();
            InputStream fromServer = ctrlSocket.getInputStream();
            int nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);

            String camResponse = null;
            if (nbytesRead > 0)
                camResponse = new String(getMessageBuf, 0, nbytesRead);

            iRet = getCamReturn(camResponse, 1286);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iRet;
    }
}
