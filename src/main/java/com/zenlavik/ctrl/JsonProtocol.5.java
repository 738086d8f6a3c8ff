package com.zenlavik.ctrl;

import android.util.Log;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.config.Config;
import com.zenlavik.foundation.ExtendedActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends single-line JSON commands over one static control socket shared by all instances, each
 * carrying the current TokenID. One reply is read per command into getMessageBuf. Only one read is
 * made, so a reply must fit in 1024 bytes and arrive in that read; anything more stays in the
 * stream for the next command. An IOException is logged and leaves the result at its initial
 * value, which is 0 for the int commands.
 */
public class JsonProtocol {
    private static Socket ctrlSocket = null;
    /**
     * A TokenID of 0 makes stopSession send nothing.
     */
    private static int TokenID = 0;
    public static int ZOOM_CUR_STATUS = 0;
    private static final AtomicBoolean connected = new AtomicBoolean();
    private EventListener eventListener;
    byte[] getMessageBuf = new byte[1024];
    private String totalSpaceSize = "0";
    private String freeSpaceSize = "0";

    /**
     * Returns "0" when the reply is missing or unsuccessful; a successful reply without param
     * gives "0.0".
     */
    public String getTotalSpace() {
        String camResponse = null;
        double dTotalSpace = 0.0d;
        String sTotalSpace = "0";
        Log.d(getClass().getSimpleName(), "getTotalSpace()");
        try {
            PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
            s.println("{ 'msg_id': 5, 'type': 'total','token': " + TokenID + " }");
            s.flush();
            InputStream is = ctrlSocket.getInputStream();
            int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
            if (nbytesRead > 0) {
                camResponse = new String(this.getMessageBuf, 0, nbytesRead);
            }
            if (getCamReturn(camResponse, 5) == 0) {
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(camResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (!jObject.isNull("param")) {
                        int totalSpace = jObject.getInt("param");
                        // Example: a param of 2048 gives 2.0, which Double.toString turns into
                        // "2.0".
                        dTotalSpace = ((double) totalSpace) / 1024.0d;
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                Log.d(getClass().getSimpleName(), new StringBuilder("getTotalSpace(): totalSpace = ").append(dTotalSpace).toString());
                sTotalSpace = Double.toString(dTotalSpace);
            }
        } catch (UnknownHostException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        }
        return sTotalSpace;
    }

    /**
     * Built from the stored strings, which both start as "0".
     */
    public String getSpaceInfo() {
        return "Total Space: " + this.totalSpaceSize + " MB\r\nFree Space: " + this.freeSpaceSize + " MB";
    }

    public Future updateSpaceInfo(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        ProtocolTask task = new ProtocolTask(act, timeoutListener, 21, true) {
            public void onRun() {
                // Stored before onSucceed, so getSpaceInfo already shows the new free space when
                // the result is delivered.
                JsonProtocol.this.freeSpaceSize = JsonProtocol.this.getFreeSpace();
                onSucceed(JsonProtocol.this.freeSpaceSize);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * Fills ir from cached media info for fileName, or from a 1026 request when no usable cache
     * exists. Returns 0 on success, and -1 without a connection, without a source folder, or on a
     * bad reply. Java monitors are reentrant, so the recursive call below does not block on this
     * synchronized method.
     */
    public synchronized int getFileMediaInfo(String fileName, ImageRef ir) {
        int result = 0;
        String camResponse = null;
        CameraViewerApplication.getInstance();
        File srcFile = CameraViewerApplication.getCacheSourceData(ir, false);
        Log.d(getClass().getSimpleName(), new StringBuilder("getFileMediaInfo() START:").append(fileName).toString());
        try {
            int nbytesRead;
            InputStream fromServer;
            // A missing or zero-length cache file counts as no cache, and only then is the camera
            // asked.
            if (!srcFile.exists() || srcFile.length() == 0) {
                if (isConnected()) {
                    if (ir.getSrcFolder() == null) {
                        Log.d(getClass().getSimpleName(), "ir.getSrcFolder() = null");
                        return -1;
                    }
                    // changDir runs first so fileName in the 1026 request is looked up in the
                    // source folder. Its return value is overwritten by the reply loop.
                    result = changDir(ir.getSrcFolder());
                    PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
                    s.println(new StringBuilder("{ 'msg_id': 1026, 'token': ").append(TokenID).append(", 'param': ").append("'").append(fileName).append("' }").toString());
                    s.flush();
                    fromServer = ctrlSocket.getInputStream();
                    nbytesRead = fromServer.read(this.getMessageBuf, 0, this.getMessageBuf.length);
                    if (nbytesRead > 0) {
                        camResponse = new String(this.getMessageBuf, 0, nbytesRead);
                    }
                    // Keep reading while the camera answers with code 7 instead of the reply
                    for (result = getCamReturn(camResponse, 1026); result == 7; result = getCamReturn(camResponse, 1026)) {
                        InputStream is;
                        is = ctrlSocket.getInputStream();
                        nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
                        if (nbytesRead > 0) {
                            camResponse = new String(this.getMessageBuf, 0, nbytesRead);
                        }
                    }
                    // Only a successful reply is cached, so the cached branch can check it again
                    // with the same getCamReturn call.
                    if (result == 0) {
                        OutputStream dateOs = new BufferedOutputStream(new FileOutputStream(srcFile));
                        dateOs.write(camResponse.getBytes());
                        dateOs.close();
                    }
                } else {
                    result = -1;
                    Log.d(getClass().getSimpleName(), "getFileMediaInfo() no connection");
                    return result;
                }
            } else {
                BufferedInputStream mediaInfoIs = new BufferedInputStream(new FileInputStream(srcFile));
                nbytesRead = mediaInfoIs.read(this.getMessageBuf, 0, this.getMessageBuf.length);
                if (nbytesRead > 0) {
                    camResponse = new String(this.getMessageBuf, 0, nbytesRead);
                }
                mediaInfoIs.close();
                result = getCamReturn(camResponse, 1026);
            }
            if (result == 0) {
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(camResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = -1;
                }
                try {
                    if (jObject.getInt("msg_id") == 1026) {
                        String newDate = jObject.getString("date");
                        if (!ir.date.equals(newDate)) {
                            ir.date = jObject.getString("date");
                            // The file changed on the camera: drop the cached info and copies
                            if (srcFile.exists() && srcFile.length() != 0) {
                                srcFile.delete();
                                // This only runs when a cache file existed. With it deleted, the
                                // inner call goes to the camera and rewrites the cache on success.
                                // ir.date already holds the new date, so the inner call does not
                                // recurse again.
                                getFileMediaInfo(fileName, ir);
                                File srcDcimFile = CameraViewerApplication.getDcimSourceFile(ir, false);
                                File srcCacheFile = CameraViewerApplication.getCacheSourceFile(ir, false);
                                File srcCacheThumbFile = CameraViewerApplication.getCacheSourceFile(ir, true);
                                if (srcCacheThumbFile.exists() && srcCacheThumbFile.length() != 0) {
                                    srcCacheThumbFile.delete();
                                }
                                if (srcDcimFile.exists() && srcDcimFile.length() != 0) {
                                    srcDcimFile.delete();
                                }
                                if (srcCacheFile.exists() && srcCacheFile.length() != 0) {
                                    srcCacheFile.delete();
                                }
                            }
                        }
                        ir.resolution = jObject.getString("resolution");
                        ir.fileSize = jObject.getLong("size");
                        // Any media_type other than "mov" becomes type 1. Only movies get a
                        // duration and a thumbnail name, which is "none" when thumb_file is
                        // absent.
                        if (jObject.getString("media_type").equals("mov")) {
                            ir.type = 2;
                            ir.duration = jObject.getString("duration");
                            if (jObject.has("thumb_file")) {
                                ir.thumbName = jObject.getString("thumb_file");
                            } else {
                                ir.thumbName = "none";
                            }
                        } else {
                            ir.type = 1;
                        }
                    } else {
                        result = -1;
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    Log.d(getClass().getSimpleName(), "getFileMediaInfo(): Fail!!");
                    result = -1;
                }
                Log.d(getClass().getSimpleName(), new StringBuilder("getFileMediaInfo(): result = ").append(result).toString());
            }
        } catch (UnknownHostException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        }
        return result;
    }

    public Future updateRecordTime(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        ProtocolTask task = new ProtocolTask(act, timeoutListener, 17, true) {
            public void onRun() {
                int recTime = JsonProtocol.this.getRecordTime();
                onSucceed(recTime);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * Returns 0 when there is no reply, when it fails, or when it lacks param.
     */
    public int getRecordTime() {
        int recordingTime = 0;
        Log.d(getClass().getSimpleName(), "getRecordTime()");
        try {
            PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
            s.println("{ 'msg_id': 515,'token':\t" + TokenID + " }");
            s.flush();
            InputStream is = ctrlSocket.getInputStream();
            int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
            if (nbytesRead > 0) {
                String camResponse = new String(this.getMessageBuf, 0, nbytesRead);
                // Events are dispatched before the return check, so a notification in this read
                // still reaches eventListener when the reply fails.
                parseJsonEvent(camResponse, this.eventListener);
                if (getCamReturn(camResponse, 515) == 0) {
                    JSONObject jObject = null;
                    try {
                        jObject = new JSONObject(camResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        recordingTime = jObject.getInt("param");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    Log.d(getClass().getSimpleName(), "getRecordTime(): RecordTime = " + recordingTime);
                }
            }
        } catch (UnknownHostException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        }
        return recordingTime;
    }

    private int fsFormat() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "fsFormat()");
        try {
            PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
            // 'D:' is sent as the param of msg_id 4.
            s.println("{ 'msg_id': 4, 'param':'D:', 'token': " + TokenID + " }");
            s.flush();
            InputStream is = ctrlSocket.getInputStream();
            int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
            if (nbytesRead > 0) {
                camResponse = new String(this.getMessageBuf, 0, nbytesRead);
            }
            result = getCamReturn(camResponse, 4);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    private int takePhoto() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "takePhoto()");
        try {
            PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
            s.println("{ 'msg_id': 769, 'token': " + TokenID + " }");
            s.flush();
            InputStream is = ctrlSocket.getInputStream();
            int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
            if (nbytesRead > 0) {
                camResponse = new String(this.getMessageBuf, 0, nbytesRead);
            }
            result = getCamReturn(camResponse, 769);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    public int stopContinueCapture() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "stopContinueCapture()");
        try {
            PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
            s.println("{ 'msg_id': 770, 'token': " + TokenID + " }");
            s.flush();
            InputStream is = ctrlSocket.getInputStream();
            int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
            if (nbytesRead > 0) {
                camResponse = new String(this.getMessageBuf, 0, nbytesRead);
            }
            result = getCamReturn(camResponse, 770);
            // As in getFileMediaInfo, a code of 7 makes it read again without resending 770.
            while (result == 7) {
                is = ctrlSocket.getInputStream();
                nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
                if (nbytesRead > 0) {
                    camResponse = new String(this.getMessageBuf, 0, nbytesRead);
                }
                result = getCamReturn(camResponse, 770);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    public int startRecording() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "startRecording()");
        try {
            PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
            JSONObject jObject = null;
            s.println("{ 'msg_id': 513, 'token': " + TokenID + " }");
            s.flush();
            InputStream is = ctrlSocket.getInputStream();
            int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
            if (nbytesRead > 0) {
                camResponse = new String(this.getMessageBuf, 0, nbytesRead);
            }
            if (Config.OPTICAL_ZOOM_SUPPORT) {
                // A zoom notification may follow the reply in the same read
                int idx = camResponse.indexOf("}");
                // If '}' is missing or is the last character, the whole read is parsed. Otherwise
                // only the text after the first '}' is parsed. Example:
                // {"rval":0,"msg_id":513}{"msg_id":7,"type":"zoom_op_done","param":"x"} parses the
                // second object and sets ZOOM_CUR_STATUS to 0.
                if (idx < 0 || idx == camResponse.length() - 1) {
                    jObject = new JSONObject(camResponse);
                } else {
                    String remainder = camResponse.substring(idx + 1, camResponse.length());
                    try {
                        jObject = new JSONObject(remainder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                int msgId = jObject.getInt("msg_id");
                if (msgId == 7 && jObject.getString("type").equals("zoom_op_done") && !jObject.isNull("param")) {
                    jObject.getString("param");
                    ZOOM_CUR_STATUS = 0;
                }
            }
            // The return code still comes from the full read, not from the part parsed above.
            result = getCamReturn(camResponse, 513);
        } catch (UnknownHostException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        } catch (JSONException e4) {
            e4.printStackTrace();
        }
        return result;
    }

    public int stopRecording() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "stopRecording()");
        try {
            PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
            s.println("{ 'msg_id': 514, 'token': " + TokenID + " }");
            s.flush();
            InputStream is = ctrlSocket.getInputStream();
            int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
            if (nbytesRead > 0) {
                camResponse = new String(this.getMessageBuf, 0, nbytesRead);
            }
            result = getCamReturn(camResponse, 514);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    private int stopSession() {
        int result = 0;
        String camResponse = null;
        // Without a token no command is sent, and the socket and connected flag are left as they
        // are.
        if (TokenID != 0) {
            Log.d(getClass().getSimpleName(), "stopSession()");
            try {
                PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
                s.println("{ 'msg_id': 258, 'token': " + TokenID + " }");
                s.flush();
                InputStream is = ctrlSocket.getInputStream();
                int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
                if (nbytesRead > 0) {
                    camResponse = new String(this.getMessageBuf, 0, nbytesRead);
                }
                result = getCamReturn(camResponse, 258);
                Log.d(getClass().getSimpleName(), "stopSession(), result = " + result);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // The socket is closed and connected is cleared whatever the camera returned,
            // including after an IOException.
            if (ctrlSocket != null) {
                try {
                    ctrlSocket.close();
                    ctrlSocket = null;
                } catch (IOException e22) {
                    e22.printStackTrace();
                }
            }
            connected.set(false);
        }
        return result;
    }

    private int setStreamEncode(String option, boolean force) {
        int result = 0;
        String camResponse = null;
        int retry = 0;
        Log.d(getClass().getSimpleName(), "setStreamEncode()");

            try {
                PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
                // Resends the command until the camera returns 0 or six attempts have gone out.
                // retry reaches 6 on the sixth attempt, and the 200 ms pauses between attempts add
                // up to about 1 s at most.
                while (true) {
                    // "start" without force sends 259 with 'none_force', a forced start sends
                    // plain 259, and any other option sends 260.
                    if (option.contentEquals("start") && !force) {
                        s.println("{ 'msg_id': 259, 'param': 'none_force', 'token': " + TokenID + " }");
                    } else if (option.contentEquals("start") && force) {
                        s.println("{ 'msg_id': 259, 'token': " + TokenID + " }");
                    } else {
                        s.println("{ 'msg_id': 260, 'token': " + TokenID + " }");
                    }
                    s.flush();
                    InputStream is = ctrlSocket.getInputStream();
                    int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
                    if (nbytesRead > 0) {
                        camResponse = new String(this.getMessageBuf, 0, nbytesRead);
                    }
                    // Events are dispatched before the return check, so a notification in this
                    // read reaches eventListener even when the command fails.
                    parseJsonEvent(camResponse, this.eventListener);
                    if (option.contentEquals("start")) {
                        result = getCamReturn(camResponse, 259);
                    } else {
                        result = getCamReturn(camResponse, 260);
                    }
                    retry++;
                    if (result == 0 || retry > 5) {
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e22) {
                e22.printStackTrace();
            }

        return result;
    }

    private int setConfig(String type, String param) {
        int result = 0;
        String camResponse = null;
        String.valueOf(param.length());
        // The type is mapped by switchAmbaApiTo2 before it is logged and sent.
        type = switchAmbaApiTo2(type);
        Log.d("PtpProtocol", "ID<ID_CONFIG_VALUE>, set '" + type + "' as '" + param + "'");
        Log.d(getClass().getSimpleName(), "setConfig()");
        try {
            PrintWriter s = new PrintWriter(ctrlSocket.getOutputStream());
            // type and param are inserted verbatim between single quotes, so neither may contain a
            // single quote.
            String configCommand = "{ 'msg_id': 2, 'token': " + TokenID + ", 'type': '" + type + "', 'param': '" + param + "' }";
            s.println(configCommand);
            s.flush();
            Log.i("JsonProtocol", "setConfig: " + configCommand);
            InputStream is = ctrlSocket.getInputStream();
            int nbytesRead = is.read(this.getMessageBuf, 0, this.getMessageBuf.length);
            if (nbytesRead > 0) {
                camResponse = new String(this.getMessageBuf, 0, nbytesRead);
            }
            result = getCamReturn(camResponse, 2);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }
}
