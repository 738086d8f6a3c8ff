/*
 * Drives a networked camera over a JSON command protocol. connect opens a TCP control socket on
 * port 7878 and starts a session whose token goes into every later request, then reads device info
 * and the settings menu and sets up streaming. Each request writes one command line, reads the
 * reply with readReply and checks it with getCamReturn; file bytes use a second socket on port
 * 8787. The sockets, the token and several flags are static, so all instances share one session.
 * Longer operations run as ProtocolTask jobs, a polling thread feeds camera events through
 * parseJsonEvent to an EventListener, and setting getters index option arrays that
 * createConfigMenu fills during connect.
 */
package com.zenlavik.ctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenlavik.cameraviewer.CameraApplication;
import com.zenlavik.cameraviewer.CameraImageAdapter;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.EventImageAdapter;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.cameraviewer.VideoImageAdapter;
import com.zenlavik.config.Config;
import com.zenlavik.foundation.ExtendedActivity;
import com.zenlavik.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants for talking to the camera: JSON message templates, message IDs,
 * config keys, event names, status modes and error codes.
 */
public class JsonProtocol {

    /**
     * These three ids share the value 1: the matching request strings below differ only in their
     * 'type' field. getCamReturn compares msg_id alone, so a reply to any one of them passes the
     * check for the others.
     */
    public static final int MSGID_GET_APP_STATUS = 1;
    public static final int MSGID_GET_CONFIG = 1;
    public static final int MSGID_GET_IMAGE_SIZE = 1;
    public static final int MSGID_GET_ALL_SETTINGS = 3;
    public static final int MSGID_FORMAT = 4;
    public static final int MSGID_GET_FREE_SPACE = 5;
    /**
     * getCamReturn returns this value for any message carrying msg_id 7, before it compares ids.
     * That is how stopContinueCapture, getFileMediaInfo and startRecording tell an unsolicited
     * camera event apart from the reply they are waiting for.
     */
    public static final int MSGID_EVENT = 7;
    public static final int MSGID_GET_DEVICEINFO = 11;
    public static final int MSGID_DEVICE_STANDBY = 12;
    public static final int MSGID_GET_BATTERY_LEVEL = 13;
    public static final int MSGID_DIGITAL_ZOOM = 14;
    public static final int MSGID_DIGITAL_ZOOM_INFO = 15;

    //file operations
    public static final int MSGID_DEL_FILE = 0x501;
    /**
     * The hex ids equal the decimal msg_id written into the request text. For example, 0x503 is
     * 1283, the id changDir sends for a directory change, and 0x505 is 1285, the id startGetFile
     * sends.
     */
    public static final int MSGID_CD = 0x503;
    public static final int MSGID_GET_FILE = 0x505;

    /**
     * 0x302 is 770, the msg_id that stopContinueCapture sends and then expects back in the reply.
     */
    public static final int MSGID_CONTINUE_CAPTURE_STOP         = 0x302;

    /**
     * Each of these templates ends right after 'token': so that a caller can append TokenID, any
     * further fields and the closing brace. The request methods in this class write the same text
     * inline rather than referring to these constants.
     */
    public static final String AMBA2_GET_APP_STATUS = "{ 'msg_id': 1, 'type': 'app_status', 'token': ";
    public static final String AMBA2_SET_CLOCK = "{ 'msg_id': 2, 'type': 'camera_clock', 'token': ";

    /**
     * The generic setting write: setConfig appends the token plus the 'type' and 'param' fields to
     * exactly this text.
     */
    public static final String AMBA2_SET_CONFIG = "{ 'msg_id': 2, 'token': ";
    public static final String AMBA2_GET_CONFIG = "{ 'msg_id': 1, 'token': ";

    /**
     * Free and total space share msg_id 5 and differ only in 'type'. getFreeSpace and
     * getTotalSpace each divide the returned param by 1024.
     */
    public static final String AMBA2_GET_FREE_SPACE = "{ 'msg_id': 5, 'type': 'free','token': ";
    public static final String AMBA2_GET_TOTAL_SPACE = "{ 'msg_id': 5, 'type': 'total','token': ";

    /**
     * Photo size and video resolution reads use msg_id 1 and writes use msg_id 2, with the setting
     * name in 'type'.
     */
    public static final String AMBA2_GET_IMAGE_SIZE = "{ 'msg_id': 1, 'type': 'photo_size', 'token': ";
    public static final String AMBA2_SET_IMAGE_SIZE = "{ 'msg_id': 2, 'type': 'photo_size', 'token': ";

    public static final String AMBA2_GET_VIDEO_SIZE = "{ 'msg_id': 1, 'type': 'video_resolution', 'token': ";
    public static final String AMBA2_SET_VIDEO_SIZE = "{ 'msg_id': 2, 'type': 'video_resolution', 'token': ";

    /**
     * msg_id 3 returns the whole settings menu. createConfigMenu and getAllSetting both send it
     * and walk the 'param' array of the reply.
     */
    public static final String AMBA2_GET_ALL_SETTINGS = "{ 'msg_id': 3, 'token': ";

    public static final String AMBA2_GET_NUMB_FILES ="{ 'msg_id': 6, 'token': ";
    /**
     * msg_id 9 asks for the allowed values of one setting; getSettingOption sends it with the
     * setting name as 'param'.
     */
    public static final String AMBA2_GET_SETTING_OPTIONS = "{ 'msg_id': 9, 'token': ";

    /**
     * The tab before the token is part of the text; getRecordTime sends the same characters.
     */
    public static final String AMBA2_GET_RECORDING_TIME = "{ 'msg_id': 515,'token':\t";

    public static final String AMBA2_GET_DEVICEINFO = "{ 'msg_id': 11, 'token': ";
    public static final String AMBA2_GET_BATTERY_LEVEL = "{ 'msg_id': 13, 'token': ";
    /**
     * Standby carries the fixed param 'cam_stb' before the token.
     */
    public static final String AMBA2_DEVICE_STANDBY = "{ 'msg_id': 12, 'param':'cam_stb', 'token': ";

    public static final String AMBA2_DEL_FILE = "{ 'msg_id': 1281, 'token': ";
    /**
     * Formatting sends the fixed param 'D:'; fsFormat writes the same string.
     */
    public static final String AMBA2_FORMAT = "{ 'msg_id': 4, 'param':'D:', 'token': ";
    /**
     * Digital zoom always uses type 'fast'; setDigitalZoom appends the target value as 'param'.
     */
    public static final String AMBA2_DIGITAL_ZOOM = "{ 'msg_id': 14, 'type': 'fast', 'token': ";
    public static final String AMBA2_DIGITAL_ZOOM_INFO = "{ 'msg_id': 15, 'token': ";

    /**
     * The only complete template here. It carries token 0 because no token exists before a session
     * starts; connectCamera sends this text and takes the new token from the reply's 'param'.
     */
    public static final String AMBA2_START_SESSION = "{ 'msg_id': 257, 'token': 0}";

    /**
     * This carries 'rval': 0, so it is written as an answer rather than a request.
     * querySessionHolder sends it when parseJsonEvent meets msg_id 1793.
     */
    public static final String AMBA2_QUERY_SESSION_HOLDER = "{ 'rval': 0, 'msg_id': 1793, 'token': ";
    public static final String AMBA2_STOP_SESSION = "{ 'msg_id': 258, 'token': ";
    public static final String AMBA2_RECORD_START = "{ 'msg_id': 513, 'token': " ;
    public static final String AMBA2_RECORD_STOP = "{ 'msg_id': 514, 'token': ";
    /**
     * Both view-finder resets use msg_id 259. setStreamEncode sends the 'none_force' form for a
     * plain start and the form without a param for a forced start.
     */
    public static final String AMBA2_RESET_VF = "{ 'msg_id': 259, 'param': 'none_force', 'token': ";
    public static final String AMBA2_RESET_VF_FORCE = "{ 'msg_id': 259, 'token': ";
    /**
     * msg_id 260 stops the view finder; setStreamEncode sends it for any option other than
     * "start".
     */
    public static final String AMBA2_STOP_VF = "{ 'msg_id': 260, 'token': ";
    /**
     * msg_id 769 takes a photo and 770 ends a continuous capture; takePhoto and
     * stopContinueCapture send them.
     */
    public static final String AMBA2_TAKE_PHOTO = "{ 'msg_id': 769, 'token': ";
    public static final String AMBA2_CONTINUE_CAPTURE_STOP = "{ 'msg_id': 770, 'token': ";

    public static final String AMBA2_SET_PHOTO_LOG = "{ 'msg_id': 2, 'type': 'photo_log', 'token': ";
    public static final String AMBA2_SET_PHOTO_STAMP = "{ 'msg_id': 2, 'type': 'photo_stamp', 'token': ";
    public static final String AMBA2_SET_PHOTO_LOG_INTERVAL = "{ 'msg_id': 2, 'type': 'photo_log_interval', 'token': ";
    /**
     * A read of the stream setting; getStreamType sends this text with a tab and a zero
     * param_size.
     */
    public static final String AMBA2_GET_STREAM_TYPE = "{ 'msg_id': 1,\t'param_size': 0, 'type':'stream_type', 'token': ";
    /**
     * The stream_type forms apply when the API version is below 2.8. setStreamType maps its "http"
     * option to the 'hls' value.
     */
    public static final String AMBA2_SET_STREAM_TYPE_MJPG = "{ 'msg_id': 2, 'type': 'stream_type', 'param': 'mjpg', 'token': ";
    public static final String AMBA2_SET_STREAM_TYPE_HTTP = "{ 'msg_id': 2, 'type': 'stream_type', 'param': 'hls', 'token': ";
    public static final String AMBA2_SET_STREAM_TYPE_RTSP = "{ 'msg_id': 2, 'type': 'stream_type', 'param': 'rtsp', 'token': ";
    /**
     * The stream_out_type forms are chosen by setStreamType when apiVersion is 2.8 or higher.
     */
    public static final String AMBA2_SET_STREAM_OUT_TYPE_HTTP = "{ 'msg_id': 2, 'type': 'stream_out_type', 'param': 'hls', 'token': ";
    public static final String AMBA2_SET_STREAM_OUT_TYPE_MJPG = "{ 'msg_id': 2, 'type': 'stream_out_type', 'param': 'mjpg', 'token': ";
    public static final String AMBA2_SET_STREAM_OUT_TYPE_RTSP = "{ 'msg_id': 2, 'type': 'stream_out_type', 'param': 'rtsp', 'token': ";
    /**
     * stream_while_record is sent by setStreaming, which returns without sending anything when
     * apiVersion is 2.8 or higher.
     */
    public static final String AMBA2_SET_STREAMING_ON = "{ 'msg_id': 2, 'type': 'stream_while_record', 'param': 'on', 'token': ";
    public static final String AMBA2_SET_STREAMING_OFF = "{ 'msg_id': 2, 'type': 'stream_while_record', 'param': 'off', 'token': ";
    /**
     * setDualStream uses std_def_video below API 2.8 and save_low_resolution_clip from 2.8 on.
     */
    public static final String AMBA2_SET_STD_DEF_VIDEO_ON = "{ 'msg_id': 2, 'type': 'std_def_video', 'param': 'on', 'token': ";
    public static final String AMBA2_SET_STD_DEF_VIDEO_OFF = "{ 'msg_id': 2, 'type': 'std_def_video', 'param': 'off', 'token': ";
    public static final String AMBA2_SET_SAVE_LOW_RESOLUTION_CLIP_ON = "{ 'msg_id': 2, 'type': 'save_low_resolution_clip', 'param': 'on', 'token': ";
    public static final String AMBA2_SET_SAVE_LOW_RESOLUTION_CLIP_OFF = "{ 'msg_id': 2, 'type': 'save_low_resolution_clip', 'param': 'off', 'token': ";
    /**
     * The multi-channel forms have no space after 'token':, unlike their neighbours.
     */
    public static final String AMBA2_SET_MULTI_CHANNEL_ON = "{ 'msg_id': 2, 'type': 'multi_channel', 'param': 'on', 'token':";
    public static final String AMBA2_SET_MULTI_CHANNEL_OFF = "{ 'msg_id': 2, 'type': 'multi_channel', 'param': 'off', 'token':";
    public static final String AMBA2_TIMELAPSE_PHOTO = "{ 'msg_id': 2, 'type': 'timelapse_photo', 'token': ";
    public static final String AMBA2_TIMELAPSE_VIDEO = "{ 'msg_id': 2, 'type': 'timelapse_video', 'token': ";
    /**
     * 1026 fetches media info for one file and 1025 starts a thumbnail fetch, matching
     * MSGID_GET_MEDIAINFO 0x402 and MSGID_GET_THUMB 0x401.
     */
    public static final String AMBA2_GET_MEDIAINFO = "{ 'msg_id': 1026, 'token': ";
    public static final String AMBA2_GET_THUMB = "{ 'msg_id': 1025, 'token': ";

    /**
     * The disk commands use msg_ids 1281 to 1287, matching the hex MSGID_ constants from 0x501 to
     * 0x507.
     */
    public static final String AMBA2_CD = "{ 'msg_id': 1283, 'token': ";
    public static final String AMBA2_PWD = "{ 'msg_id': 1284, 'token': ";
    /**
     * The listing asks with the fixed param '-D -S'; getFileList sends the same text.
     */
    public static final String AMBA2_LS = "{ 'msg_id': 1282, 'param':'-D -S', 'token': ";
    /**
     * Get, put and stop carry the file path as 'param'. The bytes themselves move over the data
     * socket.
     */
    public static final String AMBA2_GET_FILE = "{ 'msg_id': 1285, 'token': ";
    public static final String AMBA2_PUT_FILE = "{ 'msg_id': 1286, 'token': ";
    public static final String AMBA2_STOP_FILE = "{ 'msg_id': 1287, 'token': ";

    /**
     * msg_id 1537 equals MSGID_WIFI_RESTART, 0x0601.
     */
    public static final String AMBA2_WIFI_RESTART = "{ 'msg_id': 1537, 'token': ";

    // amba boss
    public static final String AMBA_BOSS_START_SESSION = "{ 'msg_id': 1,  'token': 0,  'param_size': 0 }";
    /**
     * A second template set with its own msg_id numbering, in which every request carries a
     * 'param_size' field.
     */
    public static final String AMBA_BOSS_STOP_SESSION = "{ 'msg_id': 2,  'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_TAKE_PHOTO = "{ 'msg_id': 5,  'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_START_ENCODE = "{ 'msg_id': 12, 'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_STOP_ENCODE = "{ 'msg_id': 13, 'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_BOSS_RESETVF = "{ 'msg_id': 9,  'param_size': 0 , 'token': ";

    /**
     * In this set, reads share msg_id 7 and pick the value with 'type', which uses spaces rather
     * than underscores, as in 'app status'.
     */
    public static final String AMBA_BOSS_GET_APP_STATUS = "{ 'msg_id': 7, 'type': 'app status', 'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_GET_STREAM_TYPE = "{ 'msg_id': 7,  'param_size': 0, 'type':'stream type', 'token': ";
    public static final String AMBA_BOSS_GET_IMAGE_SIZE = "{ 'msg_id': 7, 'type': 'size', 'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_GET_VIDEO_SIZE = "{ 'msg_id': 7, 'type': 'video resolution', 'param_size': 0, 'token': ";
    /**
     * Same text shape as the recording time read above: a tab before the token.
     */
    public static final String AMBA_BOSS_GET_RECORDING_TIME = "{ 'msg_id': 15,  'param_size': 0,'token':\t";

    /**
     * Recording start and stop are msg_ids 3 and 4 in this set.
     */
    public static final String AMBA_BOSS_RECORD_START = "{ 'msg_id': 3,  'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_RECORD_STOP = "{ 'msg_id': 4, 'param_size': 0 , 'token': ";
    public static final String AMBA_BOSS_SET_CONFIG = "{ 'msg_id': 6, 'token': ";
    public static final String AMBA_BOSS_SET_IMAGE_SIZE = "{ 'msg_id': 6, 'type': 'size', 'token': ";
    public static final String AMBA_BOSS_SET_VIDEO_SIZE = "{ 'msg_id': 6, 'type': 'video resolution', 'token': ";

    /**
     * 'param_size' here equals the length of 'param': 'mjpg' and 'rtsp' give 4, 'hls' gives 3.
     */
    public static final String AMBA_BOSS_SET_STREAM_TYPE_MJPG = "{ 'msg_id': 6, 'type': 'stream type', 'param': 'mjpg', 'param_size': 4, 'token': ";
    public static final String AMBA_BOSS_SET_STREAM_TYPE_HTTP = "{ 'msg_id': 6, 'type': 'stream type', 'param': 'hls', 'param_size': 3, 'token': ";
    public static final String AMBA_BOSS_SET_STREAM_TYPE_RTSP = "{ 'msg_id': 6, 'type': 'stream type', 'param': 'rtsp', 'param_size': 4, 'token': ";
    /**
     * Again param_size follows the length of the text: 'on' is 2 and 'off' is 3.
     */
    public static final String AMBA_BOSS_SET_STREAMING_ON = "{ 'msg_id': 6, 'type': 'streaming', 'param': 'on', 'param_size': 2, 'token': ";
    public static final String AMBA_BOSS_SET_STREAMING_OFF = "{ 'msg_id': 6, 'type': 'streaming', 'param': 'off', 'param_size': 3, 'token': ";
    public static final String AMBA_BOSS_SET_DUAL_STREAM_ON = "{ 'msg_id': 6, 'type': 'dual streams', 'param': 'on', 'param_size': 2, 'token': ";
    public static final String AMBA_BOSS_SET_DUAL_STREAM_OFF = "{ 'msg_id': 6, 'type': 'dual streams', 'param': 'off', 'param_size': 3, 'token': ";

    /**
     * Deletion is msg_id 11 in this set.
     */
    public static final String AMBA_BOSS_DEL_FILE = "{ 'msg_id': 11,  'param_size': 0 , 'token': ";

    /**
     * Values of the app status 'param' as read by getAppStatus; connect compares the status
     * against "record", "capture", "idle" and "photo_mode".
     */
    public static final String CAPTURING = "capture";
    /**
     * performSwitchMode tests the mode text against "preview" and "file": "file" removes the purge
     * task, and every other mode adds it.
     */
    public static final String MODE_CAMERA = "preview";
    public static final String MODE_SHARE = "file";
    public static final String MODE_IDLE = "idle";
    public static final String MODE_INVALID = "-1";
    private static final String MODE_VIDEO_OFF = "1";

    /**
     * CAM_OFF is the param of a power_mode_change event that makes parseJsonEvent call powerOff.
     */
    public static final String CAM_OFF = "cam_off";
    public static final String IDLE = "idle";

    /**
     * Stream type names as passed to setStreamType, which maps "mjpg" and "http" to their own
     * values and sends 'rtsp' for anything else.
     */
    public static final String HTTP = "http";
    public static final String MJPG = "mjpg";

    /**
     * Event 'type' values that arrive with msg_id 7 and are compared in parseJsonEvent.
     */
    public static final String EVENT_TIMELAPSE_PHOTO_STATUS = "timelapse_photo_status";
    public static final String EVENT_AUTO_FILE_DELETE = "auto_file_delete";
    public static final String EVENT_ZOOM_OP_DONE = "zoom_op_done";
    public static final String EVENT_DISCONNECT_HDMI = "disconnect_HDMI";
    public static final String EVENT_DISCONNECT_SHUTDOWN = "disconnect_shutdown";
    public static final String EVENT_POWER_MODE_CHANGE = "power_mode_change";
    /**
     * Button events: parseJsonEvent sets UI lock state 2 for MODE_pressed, and when another object
     * follows in the same read it takes its type from that object.
     */
    public static final String EVENT_SET_PRESSED = "SET_pressed";
    public static final String EVENT_MENU_PRESSED = "MENU_pressed";
    public static final String EVENT_MODE_PRESSED = "MODE_pressed";
    public static final String EVENT_STORAGE_RUNOUT="STORAGE_RUNOUT";
    /**
     * Both record events make parseJsonEvent query the app status again and pass it to
     * updateRecordStatus.
     */
    public static final String EVENT_RECORD_COMPLETE="video_record_complete";
    public static final String EVENT_START_VIDEO_RECORD="starting_video_record";
    public static final String EVENT_LOW_STORAGE="low_storage_warning";
    public static final String EVENT_LOW_BATTERY="low_battery_warning";
    public static final String EVENT_PHOTO_TAKEN="photo_taken";
    /**
     * The param of get_file_complete is a JSON array of two objects: parseJsonEvent reads "bytes
     * sent" from the first and "md5sum" from the second.
     */
    public static final String EVENT_GET_FILE_COMPLETE = "get_file_complete";
    public static final String EVENT_PUT_FILE_COMPLETE = "put_file_complete";
    public static final String EVENT_TIMELAPSE_PHOTO_INTERVAL_CHANGE = "timelapse_photo_interval_change";
    /**
     * vf_stop makes parseJsonEvent re-read the app status and call vfStop; vf_start calls vfStart.
     */
    public static final String EVENT_VF_START = "vf_start";
    public static final String EVENT_VF_STOP = "vf_stop";

    //Setting key
    public static final String CONFIG_MICROPHONE = "microphone";
    /**
     * The first two keys are the older names; switchAmbaApiTo2 rewrites "size" to "photo_size" and
     * "video resolution" to "video_resolution" before they are sent.
     */
    public static final String CONFIG_IMAGE_SIZE = "size";
    public static final String CONFIG_VIDEO_SIZE = "video resolution";
    public static final String CONFIG_AMBA2_PHOTO_SIZE = "photo_size";
    public static final String CONFIG_AMBA2_VIDEO_SIZE = "video_resolution";

    /**
     * When the settings menu lists default_setting, createConfigMenu sets aDefaultSetting to 1;
     * resetDevice writes "on" to this key.
     */
    public static final String CONFIG_DEFAULT_SETTING = "default_setting";
    public static final String CONFIG_LANGUAGE = "language";
    /**
     * Keys sent to the camera exactly as written, spaces included.
     */
    public static final String CONFIG_FW_VERSION = "Copyright Info";
    public static final String CONFIG_PRODUCT_NAME = "Artist";
    public static final String CONFIG_CAPTURE_MODE = "capture_mode";

    public static final String CONFIG_AWB = "PTP Property 0xd603";       //White Balance
    public static final String CONFIG_FLASH = "Flash Mode";
    /**
     * Sent by setPowerValue with the value "0" or "1".
     */
    public static final String CONFIG_POWER = "PTP Property 0xd606";
    public static final String CONFIG_TIMER = "Capture Delay";

    /**
     * Stamp and log keys. getAllSetting and createConfigMenu test the longer stamp names before
     * the bare "photo_stamp" and "video_stamp", since substring matching would otherwise catch
     * them.
     */
    public static final String CONFIG_PHOTO_STAMP = "photo_stamp";
    public static final String CONFIG_PHOTO_STAMP_TIME = "photo_stamp_time";
    public static final String CONFIG_PHOTO_STAMP_DATE = "photo_stamp_date";
    public static final String CONFIG_PHOTO_STAMP_DRIVERID = "photo_stamp_driverID";
    public static final String CONFIG_PHOTO_LOG = "photo_log";
    public static final String CONFIG_PHOTO_LOG_INTERVAL = "photo_log_interval";
    public static final String CONFIG_TIMELAPSE_PHOTO = "timelapse_photo";
    public static final String CONFIG_TIMELAPSE_VIDEO = "timelapse_video";
    public static final String CONFIG_TIMELAPSE_PHOTO_INTERVAL = "timelapse_photo_interval";

    public static final String CONFIG_VIDEO_STAMP = "video_stamp";
    public static final String CONFIG_VIDEO_STAMP_TIME = "video_stamp_time";
    public static final String CONFIG_VIDEO_STAMP_DATE = "video_stamp_date";
    public static final String CONFIG_VIDEO_STAMP_DRIVERID = "video_stamp_driverID";
    public static final String CONFIG_VIDEO_LOG = "video_log";
    public static final String CONFIG_VIDEO_LOG_DURATION = "video_log_duration";
    public static final String CONFIG_VIDEO_LOG_INTERVAL = "video_log_interval";
    public static final String CONFIG_VIDEO_WDR = "video_WDR";

    public static final String CONFIG_PHOTO_QUALITY = "photo_quality";
    public static final String CONFIG_VIDEO_QUALITY = "video_quality";

    /**
     * Sent by setDateStamp with values "0" to "2".
     */
    public static final String CONFIG_DATE_STAMP = "PTP Property 0xd607";
    public static final String CONFIG_DATETIME = "Date & Time";

    public static final String CONFIG_CAPTURE_PRECISE_QUALITY = "precise quality";
    public static final String CONFIG_CAPTURE_PRECISE_QUALITY_CONT = "precise quality cont.";
    public static final String CONFIG_CAPTURE_BURST_QUALITY_CONT = "burst quality cont.";
    /**
     * The timelapse and burst setters send these keys unchanged, because switchAmbaApiTo2 rewrites
     * only the two size keys.
     */
    public static final String CONFIG_CAPTURE_TIMELAPSE_DURATION = "Timelapse Number";
    public static final String CONFIG_CAPTURE_TIMELAPSE_INTERVAL = "Timelapse Interval";
    public static final String CONFIG_BURST = "Burst Number";
    public static final String CONFIG_BURST_INTERVAL = "Burst Interval";

    /**
     * Digital zoom itself goes through setDigitalZoom and getDigitalZoomInfo rather than through a
     * config key.
     */
    public static final String CONFIG_ZOOM_DIGITAL = "Digital Zoom";

    /**
     * The last two keys are used by setVideoTimelapseInterval and setVideoTimelapseDuration.
     */
    public static final String CONFIG_AVAILABLE_RECORDING = "PTP Property 0xd610";
    public static final String CONFIG_VIDEO_TIMELAPSE_INTERVAL = "PTP Property 0xd611";
    public static final String CONFIG_VIDEO_TIMELAPSE_DURATION = "PTP Property 0xd612";

    //flash setting
    public static final String FLASH_OFF = "Flash off";
    /**
     * Flash names are defined, but the supportFlash… methods below return false.
     */
    public static final String FLASH_ON = "Flash on";
    public static final String FLASH_AUTO = "Automatic Flash";
    public static final String FLASH_RED_EYE = "Red-eye automatic";

    /**
     * Values of ImageRef.eventType, checked by isEventType and isEmergencyType.
     */
    public static final int ITEM_TYPE_NONE = 0;
    public static final int ITEM_TYPE_EVENT = 1;
    public static final int ITEM_TYPE_EMERGENCY = 2;

    //ERROR Constant
    public static final int JSON_PACKAGE_ERROR = -7;
    /**
     * Negative rval codes the camera can return; formatSd, captureImage, setVideoMode and
     * deleteFiles map some of them to the FAILED_ strings below.
     */
    public static final int JSON_PACKAGE_TIMEOUT = -8;
    public static final int JSON_SYNTAX_ERROR = -9;
    public static final int CONFIG_FILE_NOT_EXIST = -12;
    public static final int INVALID_OPTION_VALUE = -13;
    public static final int INVALID_OPERATION = -14;
    public static final int HDMI_INSERTED = -16;
    public static final int CARD_PROTECTED = -18;
    public static final int MAX_FILE_INDEX = -27;
    public static final int INSERT_SD_CARD = -28;
    public static final int INTERNAL_MEMORY_FULL = -29;

    /**
     * Failure reasons passed to onFailed so the listener can show a specific message.
     */
    public static final String FAILED_CARD_PROTECTED = "FAILED_CARD_PROTECTED";
    public static final String FAILED_INSERT_SD_CARD = "FAILED_INSERT_SD_CARD";
    public static final String FAILED_INTERNAL_MEMORY_FULL = "FAILED_INTERNAL_MEMORY_FULL";
    public static final String FAILED_MAX_FILE_INDEX = "FAILED_MAX_FILE_INDEX";
    public static final String FAILED_NOT_ENOUGH_SPACE = "FAILED_NOT_ENOUGH_SPACE";

    //download state
    public static final int DOWNLOAD_IDLE = 0;
    /**
     * Values of isCancelDownload. A caller sets CANCELING; retrieveFile resets a preview to IDLE,
     * or marks a download CANCELED once it has stopped the transfer.
     */
    public static final int DOWNLOAD_CANCELING = 1;
    public static final int DOWNLOAD_CANCELED = 2;
    /**
     * Data socket port for file and thumbnail bytes, opened by createDataConnect.
     */
    private static final int DATAPORT = 8787;

    //IMAGEREF_TYPE
    public static final int IMAGEREF_TYPE_PHOTO = 0x01;
    /**
     * Values of ImageRef.type; getFileMediaInfo sets VIDEO when media_type is "mov" and PHOTO
     * otherwise.
     */
    public static final int IMAGEREF_TYPE_VIDEO = 0x02;
    public static final int IMAGEREF_TYPE_FOLDER = 0x03;

	/**
	 * Control socket port used by connectCamera for every command and reply.
	 */
	private static final int SERVERPORT = 7878;

	public static final int bufferSize = 10240;
	/**
	 * 1 MiB, 1048576 bytes: the largest amount retrieveFile asks for in one read, and the buffer
	 * size of a pure download.
	 */
	public static final int readSize = 1 * 1024 * 1024;
	public static final int videoThumbSize = readSize;
	
	public static final int jsonCmdRetry = 5;
	/**
	 * Created by connectCamera and closed and nulled by stopSession; static, so every instance
	 * talks through the same connection.
	 */
	private static Socket ctrlSocket = null;
	/**
	 * Opened lazily by createDataConnect. closeDataConnect, the download cancel path and
	 * uploadFile close it and set it to null so the next transfer opens a new one.
	 */
	private static Socket dataSocket = null;
	/**
	 * Every command reply and event is read through this 1024-byte buffer (see readReply).
	 * Every request reuses this buffer and the shared socket. Two requests must not run at the
	 * same time, or their replies mix.
	 */
	byte []getMessageBuf = new byte [1024];
	/**
	 * This is sent as 'token' in every request.
	 * A TokenID of 0 makes stopSession send nothing.
	 * Static, so the token and the control socket are shared by every instance.
	 */
	private static int TokenID = 0;
	/**
	 * Static: cleared at each successful connect and set when the camera reports "record", by
	 * updateVideoMode, or through the value passed to onSucceed.
	 */
	private static boolean isRecording = false;
	/**
	 * Static and initially true. connect sets it false when the camera is recording without an
	 * RTSP stream or a timelapse mode is active; setVideoMode and stopCaptureImage reconnect RTSP
	 * and set it back to true.
	 */
	private static boolean isLiveView = true;
	private static int isCancelDownload = 0; // 0: non-cancel, 1:cancel, 2:cancelled

	public static final String START = "start";
	public static final String STOP = "stop";

	public static final String OFF = "off";
	public static final String ON = "on";

	/**
	 * "record" is the app status that connect treats as recording and that handleVfStart checks
	 * before restarting the stream.
	 */
	public static final String RECORDING = "record";
	public static final String PREVIEW = "vf";
	public static final String PHOTO_MODE = "photo_mode";
	public static final String PB_MODE = "pb";
	/**
	 * Static: written by startGetThumb from a thumbnail reply and by parseJsonEvent from a
	 * get_file_complete event.
	 */
	private static String md5sum = "";
	/**
	 * Byte count from the last get_file_complete event. checkFileComplete compares it with the
	 * expected size, and retrieveFile resets it to 0 after every non-preview transfer so the next
	 * one waits for its own event.
	 */
	public static int fileCompleteSize = 0;
	/**
	 * Lock object for curTimerMode and for writes of isCancelDownload.
	 */
	public static final Object KEY = new Object();

	// Error codes
    public static final int SESSION_START_FAIL =	-3;
    /**
     * More camera rval codes; NO_MORE_SPACE and NO_MORE_MEMSPACE both map to
     * FAILED_NOT_ENOUGH_SPACE in the task methods.
     */
    public static final int UNKNOWN_ERROR =			-1;
    public static final int NO_MORE_SPACE =			-17;
    public static final int NO_MORE_MEMORY =		-19;
    public static final int NO_MORE_MEMSPACE =		-15;
	
    /**
     * 0x0101 is 257, the id connectCamera expects in the session start reply; 0x0102 is 258 and
     * 0x0104 is 260.
     */
    public static final int MSGID_START_SESSION			= 0x0101;
	public static final int MSGID_STOP_SESSION			= 0x0102;
	public static final int MSGID_STOP_VF				= 0x0104;
	
	/**
	 * Every setting write shares msg_id 2, so getCamReturn cannot tell which write a reply belongs
	 * to; each write therefore reads its own reply straight after sending.
	 */
	public static final int MSGID_SET_CLOCK				= 2;
    public static final int MSGID_SET_VIDEO_SIZE        = 2;
    public static final int MSGID_SET_IMAGE_SIZE        = 2;
    public static final int MSGID_SET_PHOTO_STAMP       = 2;
    public static final int MSGID_SET_TIMELAPSE_PHOTO   = 2;
    public static final int MSGID_SET_MULTI_CHANNEL_OFF = 2;
    public static final int MSGID_SET_MULTI_CHANNEL_ON  = 2;
    public static final int MSGID_SET_STREAMING_ON      = 2;
    public static final int MSGID_SET_STREAM_TYPE_RTSP  = 2;
    public static final int MSGID_SET_STREAM_TYPE_HTTP  = 2;
    public static final int MSGID_SET_STREAM_TYPE_MJPG  = 2;
    public static final int MSGID_SET_STREAMING_OFF     = 2;
    public static final int MSGID_SET_TIMELAPSE_PHOTO_INTERVAL = 2;
    public static final int MSGID_SET_STD_DEF_VIDEO_ON  = 2;
    public static final int MSGID_SET_STD_DEF_VIDEO_OFF = 2;
    public static final int MSGID_SET_CONFIG            = 2;
	/**
	 * Reads share msg_id 1 as well, and the space queries share 5.
	 */
	public static final int MSGID_GET_VIDEO_SIZE		= 1;
	public static final int MSGID_GET_TOTAL_SPACE		= 5;
	public static final int MSGID_GET_NUMB_FILES		= 6;
	public static final int MSGID_GET_STREAM_TYPE		= 1;
	public static final int MSGID_GET_SETTING_OPTIONS   = 9;

	/**
	 * 0x0201 is 513, 0x0202 is 514 and 0x0103 is 259, the ids in the recording and view-finder
	 * requests.
	 */
	public static final int MSGID_RECORD_START			= 0x0201;
	public static final int MSGID_RECORD_STOP			= 0x0202;
	public static final int MSGID_RESET_VF				= 0x0103;
	
	/**
	 * 0x0401 is 1025, 0x0402 is 1026, 0x0203 is 515 and 0x0301 is 769.
	 */
	public static final int MSGID_GET_THUMB				= 0x0401;
	public static final int MSGID_GET_MEDIAINFO			= 0x0402;
	public static final int MSGID_GET_RECORDING_TIME    = 0x0203;
	public static final int MSGID_TAKE_PHOTO			= 0x0301;
	public static final int MSGID_WIFI_RESTART			= 0x0601;
	/**
	 * 0x0701 is 1793. When parseJsonEvent sees this id it answers at once through
	 * querySessionHolder.
	 */
	public static final int MSGID_QUERY_SESSION_HOLDER	= 0x0701;

	// DISK commands
	public static final int MSGID_LS					= 0x0502;
	/**
	 * 0x0504 is 1284; changDir sends it first and compares the returned 'pwd' with the target
	 * folder.
	 */
	public static final int MSGID_PWD					= 0x0504;

	/**
	 * 0x0506 is 1286 (put) and 0x0507 is 1287 (stop).
	 */
	public static final int MSGID_PUT_FILE				= 0x0506;
	public static final int MSGID_STOP_FILE				= 0x0507;
	
	/**
	 * Parameter codes. getCardTypeString names eight of them; the others, such as PARAM_BATTERY
	 * and PARAM_OP_MODE, fall to "UNKNOWN" there.
	 */
	public static final int	PARAM_OP_MODE				= 0xd001;
	public static final int	PARAM_APP_EXIT				= 0xe001;
	public static final int	PARAM_COMPLETE_OK			= 0x4001;
	public static final int	PARAM_COMPLETE_NG			= 0x4002;
	public static final int	PARAM_BATTERY				= 0x3801;
	public static final int	PARAM_CAPTURE_TRIG_OFF		= 0x3201;
	public static final int	PARAM_CAPTURE_TRIG_ON		= 0x3202;
	public static final int	PARAM_CARD_IN				= 0x3701;
	public static final int	PARAM_CARD_OUT				= 0x3702;
	public static final int	PARAM_CARD_ERROR			= 0x370f;
		
	/**
	 * Step used by the incCurrentZoom and decCurrentZoom overloads that take no amount.
	 */
	public static final int ZOOM_INC					= 50;
	
	/**
	 * Values of the 'type' field sent by getDigitalZoomInfo. createConfigMenu reads "max" and
	 * "current", and getCurrentZoomStr reads "ratio".
	 */
	public static final String ZOOM_CURRENT 			= "current";
	public static final String ZOOM_MAX 				= "max";
	public static final String ZOOM_RATIO 				= "ratio";
	public static final String ZOOM_STATUS 				= "status";

	/**
	 * Thumbnail kinds sent by startGetThumb: retrieveFile asks "thumb" for photos and for videos
	 * that have a thumb file, and "idr" for videos without one.
	 */
	public static final String	THUMB_TYPE_PHOTO		= "thumb";
	public static final String	THUMB_TYPE_VIDEO		= "idr";
	public static final String	THUMB_TYPE_FULLVIEW		= "fullview";	

	/**
	 * States of ZOOM_CUR_STATUS; startRecording and parseJsonEvent set it back to idle on a
	 * zoom_op_done event.
	 */
	public static final int ZOOM_STATUS_IDLE			= 0;
	public static final int ZOOM_STATUS_ZOOMING			= 1;
	public static final int ZOOM_STATUS_BLOCKING		= 2;
	/** ズーム処理 （ズーム状態）*/
	public static int ZOOM_CUR_STATUS					= ZOOM_STATUS_IDLE;
		
	/**
	 * These tables turn a menu position into the value sent. setConfigValue then stores the parsed
	 * value in the counter, so with 1-based tables the counter is position + 1 and the getters
	 * subtract 1. This table starts at "0", so the power counter equals the position.
	 */
	private static final String[] POWER_VALUES			= new String[] { "0", "1" };
	/**
	 * For example, AWB position 2 sends "3", the awb counter becomes 3, and getAwb returns 2.
	 */
	private static final String[] AWB_VALUES			= new String[] { "1", "2", "3", "4", "5" };
	/**
	 * Eleven entries, "1" to "11": position p sends p + 1.
	 */
	private static final String[] CAPTURE_TL_INTERVAL_VALUES = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" };
	/**
	 * "0xFFFF" is kept as text, so Integer.parseInt rejects it, as it does "Event" in
	 * VIDEO_TL_INTERVAL_VALUES.
	 * The last entry is sent as the literal string "0xFFFF", not a position number.
	 * setCaptureTimelapseDuration depends on this entry staying last.
	 */
	private static final String[] CAPTURE_TL_DURATION_VALUES = new String[] { "1", "2", "3", "4", "5", "6", "7", "0xFFFF" };
	/**
	 * Burst position p sends p + 1; getBurst returns the counter minus 1.
	 */
	private static final String[] BURST_VALUES			= new String[] { "1", "2", "3", "4" };
	private static final String[] BURST_INTERVAL_VALUES	= new String[] { "1", "2", "3", "4", "5", "6" };
	/**
	 * "Event" cannot be parsed as a number, so setVideoTimelapseInterval passes the label count as
	 * the counter value for the last position. With five labels, position 4 sends "Event", the
	 * counter becomes 5, and the getter returns 4.
	 */
	private static final String[] VIDEO_TL_INTERVAL_VALUES	= new String[] { "1", "2", "3", "4", "Event" };
	/**
	 * Nine durations; position p sends p + 1, and getVideoTimelapseDuration maps the counter back,
	 * falling back to 0 outside 1..label count.
	 */
	private static final String[] VIDEO_TL_DURATION_VALUES	= new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	/**
	 * Starts at "0", so the dateStamp counter equals the position and getDateStamp returns it
	 * unchanged.
	 */
	private static final String[] DATE_STAMP_VALUES		= new String[] { "0", "1", "2" };

	/**
	 * Static synchronized lists shared by every instance and handed out as they are by the
	 * getters; the remove helpers below lock on the list while removing.
	 */
	private static final List<ImageRef> videoItems = Collections.synchronizedList(new ArrayList<ImageRef>());
	private static final List<ImageRef> photoItems = Collections.synchronizedList(new ArrayList<ImageRef>());
	private static final List<ImageRef> eventItems = Collections.synchronizedList(new ArrayList<ImageRef>());

	/**
	 * True only after connect has started a session and finished its setup; stopSession,
	 * disconnect, exit and a failed connect clear it.
	 */
	private static final AtomicBoolean connected	= new AtomicBoolean();

    /**
     * Result passed to onSucceed by updateVideoResolution, updatePhotoSize and updateConfigValue.
     */
    public static final int UPDATE_CONFIG 			= 0xa001;

    /**
     * The video size label that connect replaces with the first option when the camera starts in
     * photo_mode.
     */
    public static final String PRECISE_CONT = "Precise Cont.";
	public static final String RTSP = "rtsp";
	public static final String WIFI_MODE_STA = "sta";
	public static final String WIFI_MODE_AP = "ap";

	/**
	 * Static, read from and written into the Wi-Fi config file by getWifiSettings and
	 * setWifiSettings.
	 */
	public static String wifiMode = WIFI_MODE_AP;
	/**
	 * Line keys searched for in that file; each value is the text after the last '=' on the line.
	 */
	public static final String WIFI_MODE = "WIFI_MODE";
	public static final String WIFI_STA_SSID = "ESSID";
	public static final String WIFI_STA_PASSWORD = "PASSWORD";
	/**
	 * Static values kept from the last read or write of the Wi-Fi file; setWifiConfig writes them
	 * back unchanged.
	 */
	public static String wifiStaSSid;
	public static String wifiStaPassword;

	/**
	 * Passed to parseJsonEvent by most callers; it is null after removeEventListener.
	 */
	private EventListener eventListener;
	/**
	 * Polling thread and its loop flag; checkEvent sets both, and stopCheckEvent clears the flag
	 * and interrupts the sleep.
	 */
	private Thread checkEventThread;
	private boolean isCheckEventThreadRunning = false;
	/**
	 * Battery thread and its loop flag, driven the same way by updateBatteryInfo and
	 * stopUpdateBattery.
	 */
	private Thread updateBatteryThread;
	private boolean isUpdateBatteryThreadRunning = false;
	/**
	 * The walker most recently started by traverseFolders.
	 */
	private FileWalker fileWalker;

	// Flash
	private String curFlashMode;
	private boolean supportFlash;
	/**
	 * Option list fetched from the camera by createConfigMenu; setCaptureMode indexes it by menu
	 * position.
	 */
	private String[] captureMode;
	private boolean supportCaptureMode = false;
	/**
	 * Replaced by the camera's value when the settings menu lists capture_mode.
	 */
	private String curCaptureMode = "precise quality"; 
	/**
	 * Labels loaded from resources at the first connect; getAwb indexes it with the device value
	 * minus 1.
	 */
	private String []awbStr;

	/**
	 * Set true by createConfigMenu when the camera returns at least one timelapse_video option;
	 * connect reads it to decide on live view.
	 */
	private boolean supportVideoTimelapse = false;
	/**
	 * Stays "off" until getAllSetting reads a timelapse entry.
	 * These defaults remain when the camera's menu does not list the matching setting.
	 */
	private String curVideoTimelapse = OFF;
	/**
	 * The photo counterpart, set the same way from the timelapse_photo options.
	 */
	private boolean supportPhotoTimelapse = false;
	private String curPhotoTimelapse = OFF;

	/**
	 * This and the other setting indices start at -1, which is never a valid array index, so check
	 * the value before indexing the matching option arrays.
	 * -1 means the setting has not been read yet, or the camera's value was not found in the
	 * option list.
	 * -1 means no index has been stored for that setting. createConfigMenu sets each one from the
	 * position of the camera's current value in its option list.
	 */
	private final AtomicInteger aCaptureMode = new AtomicInteger(-1);

	// Photo and Video settings
	private String curVideoSizeMode;
	/**
	 * Set true by createConfigMenu, getAllSetting or updateVideoResolution when the resolution
	 * list is non-empty.
	 */
	private boolean supportVideoSize;
	/**
	 * Raw option strings from the camera. The Str, SizeStr, Complete and ResId arrays below are
	 * rebuilt together with the same length, so the same index refers to the same mode in each;
	 * for example "1920x1080 60P 16:9" gives "60P", "1920x1080" and the drawable resolution_bg.
	 */
	private String[] videoSizeModes;
	private String[] videoSizeModesStr;
	private String[] videoSizeModesStrComplete;
	private String[] videoSizeModesSizeStr;
	private int []videoSizeModesResId;
	
	/**
	 * Raw current photo size from the settings menu; getCurrentImageSize and the other getters
	 * derive their labels from it on each call.
	 */
	private String curImageSizeMode;
	private boolean supportImageSize;
	private String[] imageSizeModes;
	private String[] imageSizeModesSizeStr;
	private String[] imageSizeModesStr;
	private String[] imageSizeModesStrComplete;
	private int []imageSizeModesResId;
	private String curTimerMode;
	private boolean supportTimer;
	private String[] timerModes;
	private String[] timerModesStr;
	/**
	 * Loaded from resources in connect; parseTimer returns it in place of "0s".
	 */
	private String timerOffStr;
	/**
	 * Loaded from resources in connect and returned by getNoSdStr.
	 */
	private String noSdStr;
	/**
	 * Recomputed from zoom by supportZoom() on each call.
	 */
	private boolean supportZoom;

	/**
	 * Each of these counters indexes two arrays: the Opt array of values fetched from the camera
	 * and the Str array of labels from resources. getXxxStr indexes the resource labels with the
	 * camera index, so the two lists must be in the same order.
	 */
	private final AtomicInteger aVideoQuality = new AtomicInteger(-1);
	private String [] videoStampOpt;
	private String [] videoQualityOpt;
	private String [] videoQualityStr;
	private final AtomicInteger aVideoWDR = new AtomicInteger(-1);
	private String [] videoWDROpt;
	private String [] videoWDRStr;
	private final AtomicInteger aVideoStamp = new AtomicInteger(-1);
	private String [] videoStampStr;
	private String [] videoStampDateOpt;
	private String [] videoStampDateStr;
	private final AtomicInteger aVideoStampDate = new AtomicInteger(-1);
	private String [] videoStampTimeOpt;
	private String [] videoStampTimeStr;
	private final AtomicInteger aVideoStampTime = new AtomicInteger(-1);
	private String [] videoStampDriverIdOpt;
	private String [] videoStampDriverIdStr;
	private final AtomicInteger aVideoStampDriverId = new AtomicInteger(-1);
	/**
	 * Timelapse option lists fetched by createConfigMenu, returned by getVideoTimelapse and
	 * getPhotoTimelapse.
	 */
	private String [] videoTimelapse;

	private String [] photoQualityOpt;
	private final AtomicInteger aPhotoQuality = new AtomicInteger(-1);
	private String [] photoQualityStr;
	private String [] photoStampOpt;
	private final AtomicInteger aPhotoStamp = new AtomicInteger(-1);
	private String [] photoStampStr;
	private String [] photoStampDateOpt;
	private final AtomicInteger aPhotoStampDate = new AtomicInteger(-1);
	private String [] photoStampDateStr;
	private String [] photoStampTimeOpt;
	private final AtomicInteger aPhotoStampTime = new AtomicInteger(-1);
	private String [] photoStampTimeStr;
	private String [] photoStampDriverIdOpt;
	private final AtomicInteger aPhotoStampDriverId = new AtomicInteger(-1);
	private String [] photoStampDriverIdStr;
	private String [] photoTimelapse;
	/**
	 * The microphone and language counters follow the same pattern: index into the Opt list
	 * fetched from the camera and into the Str labels.
	 */
	private final AtomicInteger aMicrophone = new AtomicInteger(-1);
	private String [] microphoneOpt;
	private String [] microphoneStr;
	private final AtomicInteger aLanguage = new AtomicInteger(-1);
	private String [] languageOpt;
	private String [] languageStr;

	/**
	 * Replaced by getDeviceInfo from the first three characters of api_ver, so "2.8.1" gives 2.8.
	 * From 2.8 on, setStreamType, setDualStream and connect use the newer setting names and
	 * setStreaming sends nothing.
	 */
	private double apiVersion = 2.0;
	/**
	 * Loaded from the preference "downlaodSize", default 1; when it is 0, retrieveFile downloads
	 * an item's small video instead of the full one.
	 */
	private final AtomicInteger aDownloadSize = new AtomicInteger(-1);
	private String [] downloadSizeStr;
	/**
	 * The playback counter reads preference "playBack" (default 0) and the sort counter reads
	 * "fileSort" (default 1).
	 */
	private final AtomicInteger aPlayBack = new AtomicInteger(-1);
	private String [] playBackStr;
	private final AtomicInteger aFileSort = new AtomicInteger(-1);
	private String [] fileSortStr;

	/**
	 * 1 means station mode and 0 access-point mode, as read by getWifiSettings.
	 */
	private final AtomicInteger aWifiConfig = new AtomicInteger(-1);
	private String [] wifiConfigStr;

	/**
	 * The power, AWB, timelapse, burst and date stamp counters hold the device value last sent,
	 * not a menu position; setConfigValue updates them only after the camera accepts the write.
	 */
	private final AtomicInteger powerSupply = new AtomicInteger(-1);
	private String [] powerStr;

	private final AtomicInteger awb = new AtomicInteger(-1);
	private final AtomicInteger captureTimelaspeInterval = new AtomicInteger(-1);
	private String [] captureTimelaspeIntervalStr;
	private final AtomicInteger captureTimelaspeDuration = new AtomicInteger(-1);
	private String [] captureTimelaspeDurationStr;
	private final AtomicInteger burstMode = new AtomicInteger(-1);
	private String [] burstStr;
	private final AtomicInteger burstInterval = new AtomicInteger(-1);
	private String [] burstIntervalStr;
	private final AtomicInteger videoTimelaspeInterval = new AtomicInteger(-1);
	private String [] videoTimelaspeIntervalStr;
	private final AtomicInteger videoTimelaspeDuration = new AtomicInteger(-1);
	private String [] videoTimelaspeDurationStr;
	private final AtomicInteger dateStamp = new AtomicInteger(-1);
	private String [] dateStampStr;
	/**
	 * Becomes 1 when the settings menu lists default_setting; supportDefaultSetting tests it.
	 */
	private final AtomicInteger aDefaultSetting = new AtomicInteger(-1);

	/**
	 * Text returned by getTotalSpace and getFreeSpace (camera param divided by 1024); getSpaceInfo
	 * shows them with an "MB" label.
	 */
	private String totalSpaceSize = "0";
	private String freeSpaceSize = "0";
	/**
	 * Text from getDigitalZoomInfo(ZOOM_MAX), or "-1" when that query failed; getMaxZoom parses it
	 * each time it is called.
	 */
	private String sMaxZoom = "0";

	/**
	 * Adapters created with the instance and handed out as they are by the getters.
	 */
	private final CameraImageAdapter imagesList = new CameraImageAdapter();
	private final VideoImageAdapter videoList = new VideoImageAdapter();
	private final EventImageAdapter eventList = new EventImageAdapter();

	/**
	 * Cleared at the start of connect and read by isFormating.
	 */
	private final AtomicBoolean formating	= new AtomicBoolean();
	private final AtomicInteger zoomMax		= new AtomicInteger();
	/**
	 * Local zoom position: connect sets it from the camera's "current" value, the inc and dec
	 * methods change it before sending, and setZoomValue sets it again after the camera accepts
	 * the value.
	 */
	private final AtomicInteger zoom		= new AtomicInteger();
	private final AtomicInteger freeRecording	= new AtomicInteger();
	private final AtomicLong freeImages		= new AtomicLong();
	private final AtomicLong freeKb			= new AtomicLong();
	/**
	 * Replaced by the application name from resources at the first connect.
	 */
	private String productName = "LinkinEyes";
	/**
	 * Replaced by getDeviceInfo with "API " plus api_ver and a line break, followed by fw_ver.
	 */
	private String fwVersion = "Fusion Next";

	/**
	 * Defaults overwritten by getDeviceInfo when the reply carries logo, event_folder,
	 * media_folder or sec_postfix; the logo becomes null unless its path contains "jpg" or "png".
	 */
	private String logo = "/tmp/fuse_z/logo.jpg";
	private String eventFolder = "/tmp/fuse_d/EVENT/";
	private String mediaFolder = "/tmp/fuse_d/DCIM/";
	private String secPosfix = "_thm";

	/**
	 * Holds the last app status read by getAppStatus; connect also sets it through setDefaultMode.
	 */
	private String defaultMode = "idle";
	private int supportedMode = 3;

	/**
	 * The long is cast to int, so only its low 32 bits select the case; every value without a
	 * case, such as PARAM_BATTERY, gives "UNKNOWN".
	 */
	public static String getCardTypeString(long type)
	{
		String name = "UNKNOWN";
		int t = (int) type;
		switch(t)
		{
		case PARAM_CARD_IN:
			name = "PARAM_CARD_IN";
			break;
		case PARAM_CARD_ERROR:
			name = "PARAM_CARD_ERROR";
			break;
		case PARAM_CARD_OUT:
			name = "PARAM_CARD_OUT";
			break;
		case PARAM_COMPLETE_OK:
			name = "PARAM_COMPLETE_OK";
			break;
		case PARAM_COMPLETE_NG:
			name = "PARAM_COMPLETE_NG";
			break;
		case PARAM_APP_EXIT:
			name = "PARAM_APP_EXIT";
			break;
			
		case PARAM_CAPTURE_TRIG_OFF:
			name = "PARAM_CAPTURE_TRIG_OFF";
			break;
			
		case PARAM_CAPTURE_TRIG_ON:
			name = "PARAM_CAPTURE_TRIG_ON";
			break;
		
		}
		return name;
	}

	/**
	 * Returns the shared list itself rather than a copy; code that iterates it must lock on it, as
	 * Collections.synchronizedList requires.
	 */
	public List<ImageRef> getVideoList()
	{
		return videoItems;
	}
	
	public List<ImageRef> getPhotoList()
	{
		return photoItems;
	}
	
	public List<ImageRef> getEventList()
	{
		return eventItems;
	}
	
	/**
	 * Removes the first element equal to ir while holding the list's lock.
	 */
	public void removeVideoList(ImageRef ir)
	{
		synchronized (videoItems)
		{
		  videoItems.remove(ir);
		}
	}

	/**
	 * Removes the first item whose name occurs anywhere in fileName, so a full path such as
	 * "/tmp/fuse_d/DCIM/100/A.MP4" matches an item named "A.MP4".
	 */
	public void removeVideoList(String fileName)
	{
		ImageRef ir;
		if (videoItems != null)
		{

			for (int i = 0; i < videoItems.size(); i++)
			{
				ir = videoItems.get(i);
				// Because contains is used, a short item name also matches inside a longer one:
				// "A.MP4" is found within "BA.MP4".
				if (fileName.contains(ir.getFileName()))
				{
					synchronized (videoItems)
					{
						videoItems.remove(ir);
						Log.e(getClass().getSimpleName(), "removeVideoList, remove item = " + ir.getFileName());
					}
					// Only the first match is removed; the end-of-loop log is skipped on this
					// path.
					return;
				}

			}
			Log.e(getClass().getSimpleName(), "removeVideoList, remove end ");
		}
	}
	
	public void removePhotoList(ImageRef ir)
	{
		synchronized (photoItems)
		{
		  photoItems.remove(ir);
		}
	}

	public void removeEventList(ImageRef ir)
	{
		synchronized (eventItems)
		{
			eventItems.remove(ir);
		}
	}

  public boolean isFormating()
  {
    return formating.get();
  }

	/**
	 * Parses the cached text on each call; after a failed max query it returns -1, and non-integer
	 * text throws NumberFormatException.
	 */
	public int getMaxZoom()
	{
		return Integer.parseInt(sMaxZoom);
	}

	public int getCurrentZoom()
	{
		return zoom.get();
	}
	
	/**
	 * Sends a zoom info query with type "ratio" on the calling thread and waits for the reply.
	 */
	public String getCurrentZoomStr()
	{
		return getDigitalZoomInfo(ZOOM_RATIO);
	}

	public int getZoomStatus()
	{
		return ZOOM_CUR_STATUS;
	}
	
	public void setZoomStatus(int zoomStatus)
	{
		ZOOM_CUR_STATUS = zoomStatus;
	}
	
	public String getProductName()
	{
		return productName;
	}

	public String getFwVersion()
	{
		return fwVersion;
	}

	public int incCurrentZoom(ExtendedActivity act, int incVal)
	{
		// The counter is advanced atomically first, then clamped to getMaxZoom() with the value
		// sent and returned. For example, zoom 980, incVal 50 and max 1000 give 1000.
		int val = zoom.addAndGet(incVal);
		if(val > getMaxZoom())
		{
			val = getMaxZoom();
			zoom.set(val);
		}
		// The value sent is the clamped one, and setZoomValue runs asynchronously as a task
		// submitted to the application.
		String sVal = String.valueOf(val);
		setZoomValue(act, act, sVal);
		return val; 
	}
	/**
	 * Same as the overload above with the fixed step ZOOM_INC, 50: zoom 960 with max 1000 gives
	 * 1000.
	 */
	public int incCurrentZoom(ExtendedActivity act)
	{
		int val = zoom.addAndGet(ZOOM_INC);
		if(val > getMaxZoom())
		{
			val = getMaxZoom();
			zoom.set(val);
		}
		String sVal = String.valueOf(val);
		setZoomValue(act, act, sVal);
		return val; 
	}
	
	public int decCurrentZoom(ExtendedActivity act, int decVal)
	{
		// The counter, the value sent and the value returned are clamped at 0. For example, zoom 30
		// and decVal 50 give 0.
		int val = zoom.addAndGet(-decVal);
		if(val <= 0)
		{
			val = 0;
			zoom.set(val);
		}
		String sVal = String.valueOf(val);
		setZoomValue(act, act, sVal);
		return val; 
	}
	/**
	 * Same as the overload above with the fixed step 50: zoom 40 gives 0.
	 */
	public int decCurrentZoom(ExtendedActivity act)
	{
		int val = zoom.addAndGet(-ZOOM_INC);
		if(val <= 0)
		{
			val = 0;
			zoom.set(val);
		}
		String sVal = String.valueOf(val);
		setZoomValue(act, act, sVal);
		return val; 
	}

	/**
	 * These three counters are returned as they are; no method in this class writes them.
	 */
	public long getFreeImages()
	{
		return freeImages.longValue();
	}
	
	public long getFreeKb()
	{
		return freeKb.longValue();
	}
	
	public int getFreeVideoTime()
	{
		return freeRecording.intValue();
	}

	/**
	 * Starts from today's midnight and adds the free recording seconds, then prints only the time
	 * of day. 3725 seconds gives "01:02:05", and since days are dropped, 90000 seconds gives
	 * "01:00:00".
	 */
	public String getFreeVideoTimeStr()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH':'mm':'ss", Locale.US);
		Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.add(Calendar.SECOND, getFreeVideoTime());

    return sdf.format(c.getTime());
	}
	
	/**
	 * The listener receives the callbacks made by parseJsonEvent on whichever thread reads the
	 * event, such as the polling thread or a task thread.
	 */
	public void setEventListener(EventListener eventListener)
	{
		this.eventListener = eventListener;
	}
	
	public void removeEventListener()
	{
		eventListener = null;
	}

	/**
	 * Shows the progress dialog and starts without delay.
	 */
	public Future connect(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener)
	{
		return connect(act, timeoutListener, true, 0);
	}
	
	/**
	 * Callbacks raised by parseJsonEvent; some are called without a null check there, so a
	 * listener should be set before events are polled.
	 */
	public static interface EventListener
	{
    public void fileAdded();
		public void formatted();
		public void recordingStopped();
		public void vfStop(String mess);
		public void vfStart();
		public void powerOff();
		public void updateStorageStatus(boolean removed);
		public void updateStorage(long totalSize, long freeSpaceSize, int capturedImages);
		public void captureComplete();
		public void updateRecordStatus(boolean hasDCIM, String mediaFolder);
		public void timeout();
		public void cardInfo(long type, int status);
	    public void fileDeleted(String fileName);
	    public void folderAdded();		
		public void disconnectHDMI();
		public void showZoomInfo(String token);
		public void unknown();
	}


    /**
     * Runs the whole connection sequence in a ProtocolTask: optional delay, end of any old
     * session, optional IP discovery, session start with retries for up to six seconds from the
     * start, then device info, settings menu, app status and stream setup. The camera's status
     * decides whether the stream is reconfigured or left as it is.
     */
    public Future connect(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean showProgress, final int delay) {
        // A new connection starts with no format in progress.
        formating.set(false);

        // Resource labels are loaded once per instance, on the first connect; powerStr doubles as
        // the marker that the loading has been done.
        if (powerStr == null) {
            Resources res = CameraViewerApplication.getAppResources();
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

            // Loaded from the same resource array as playBackStr.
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

        // The dialog is shown on the calling thread before the task is submitted.
        if (showProgress)
            act.showProgressDialog(R.string.dialog_connecting_to_cam);

        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_CONNECT, true) {

            @Override
            public void onRun() {
                // An interrupted sleep just shortens the delay.
                if (delay > 0)
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                // One start time bounds both the 20-second discovery loop and the 6-second connect
                // loop, so time spent discovering shortens the connect window.
                long start = System.currentTimeMillis();

                try {
                    // Ends any existing session first, so the connect below always starts a fresh
                    // session with a new token.
                    disconnect();

                    int result = 0;
                    boolean delayed = false;
                    // Loads the Wi-Fi mode and station credentials from the local config file
                    // before talking to the camera.
                    getWifiSettings();
                    // With discovery enabled the device IP is looked up and stored before
                    // connecting, because connectCamera reads it from CameraViewerApplication.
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

                        // Polls every 300 ms until an IP is found or 20 seconds have passed since
                        // start.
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
                    // The first attempt runs at once and later attempts wait 300 ms. The loop
                    // stops on result 0 or 6 seconds after start, so after 20 seconds of discovery
                    // it still makes exactly one attempt.
                    do {
                        if (delayed)
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                            }

                        // disconnect has cleared the connected flag, so connectCamera runs on
                        // every pass here.
                        if (!isConnected())
                            result = connectCamera(this);

                        delayed = true;
                    } while (result != 0 && System.currentTimeMillis() - start < 6000);

                    // Device info comes first so that apiVersion is known before createConfigMenu
                    // and the stream commands choose their setting names.
                    if (result == 0) {

                        getDeviceInfo();
                        createConfigMenu();

                        // The status is the camera's 'param', "fail" when the reply has no param,
                        // or an error label from switchErrorCode.
                        String appStatus = getAppStatus();

                        // The status becomes the default mode reported by getDefaultMode.
                        setDefaultMode(appStatus);
                        // Cleared for each session, so only a camera found recording reports true.
                        isRecording = false;

                        // While recording, live view stays on only if the camera streams RTSP
                        // during recording and no video timelapse is active.
                        if (appStatus.equals("record")) {
                            // From API 2.8 only stream_out_type is checked; older cameras need
                            // stream_while_record "on" and stream_type "rtsp" together.
                            if (apiVersion >= 2.8) {
                                if (!getSettingValue("stream_out_type").equals("rtsp"))
                                    isLiveView = false;
                            } else {
                                String streamValue = getSettingValue("stream_while_record");
                                String streamTypeValue = getSettingValue("stream_type");

                                if (!streamValue.equals("on") || !streamTypeValue.equals("rtsp"))
                                    isLiveView = false;
                            }

                            // A timelapse value other than "off" turns live view off.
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

                            // In photo_mode the camera clock is set, the stream type and dual
                            // stream are configured, and the view finder is started with force.
                            setCurrentTime();
                            if (Config.LOW_RESOLUTION_CLIP_SUPPORT)
                                setDualStream("on");
                            else
                                setDualStream("off");
                            setStreamType("rtsp");
                            setStreaming("on");
                            // "Precise Cont." is replaced with the first option, both on the
                            // camera and locally, before the forced start.
                            if(curVideoSizeMode.contentEquals("Precise Cont.")) {
                                setConfig("video resolution", videoSizeModes[0]);
                                curVideoSizeMode = videoSizeModes[0];
                            }

                            setStreamEncode("start", true);

                        }
                        else
                        {
                            // Every other status that is not record, capture, idle or photo_mode
                            // stops the view finder and then runs the same setup with a non-forced
                            // start.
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
                        // The connected flag is set only after the whole setup, so commands issued
                        // during setup do not see a connected session.
                        connected.set(true);
                        // The listener learns whether the camera was found recording.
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

                // Runs after success, failure or a caught runtime error alike.
                enableOps();
            }
        };
        task.setOnResultListener(act);
        return CameraViewerApplication.getInstance().submitTask(task);
    }

    public boolean supportDefaultSetting() {
        return aDefaultSetting.get() != -1;
    }

    /**
     * Writes "on" to default_setting, pausing and restarting the view finder around the write when
     * Config.STOP_RTP_ON_PTP_OP is set; the result passed on comes from the stream restart, not
     * from the write.
     */
    public Future resetDevice(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
                              final boolean liveStream) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_DEFAULT_SETTING, false) {

            @Override
            public void onRun() {

                int result = 0;
                if (Config.STOP_RTP_ON_PTP_OP)
                    result = setStreamEncode("stop",false);

                // The result of the write itself is not checked.
                setConfig("default_setting","on");
                if (Config.STOP_RTP_ON_PTP_OP) {
                    result = setStreamEncode("start",false);

                    if (liveStream)
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                }
                // Without the stream pause the result stays 0.
                onSucceed(result);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * Formats the card in a task and maps the camera's rval to a FAILED_ reason.
     */
    public void formatSd(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_FORMAT_SD, false) {

            @Override
            public void onRun() {
                // fsFormat returns 0 after an IOException as well as on success.
                int result = fsFormat();

                if (result >= 0)
                    onSucceed(result);
                else if (result == NO_MORE_SPACE || result == NO_MORE_MEMSPACE) //Not enough space
                    onFailed(FAILED_NOT_ENOUGH_SPACE);
                else if (result == CARD_PROTECTED)
                    onFailed(FAILED_CARD_PROTECTED);
                else if (result == MAX_FILE_INDEX)
                    onFailed(FAILED_MAX_FILE_INDEX);
                else if (result == INTERNAL_MEMORY_FULL)
                    onFailed(FAILED_INTERNAL_MEMORY_FULL);
                else
                    onFailed(null);
            }
        };
        task.setOnResultListener(act);
        CameraViewerApplication.getInstance().submitTask(task);
    }

    /**
     * Turns a code into a label for getStreamType and getAppStatus. -1 gives "UNKNOWN_ERROR" and
     * -3 "SESSION_START_FAIL"; the other listed codes give "JSON_PACKAGE_ERROR", and every code
     * without a case, including 0, gives null.
     */
    private String switchErrorCode (int errorCode) {
        String errString = null;
        switch (errorCode) {
            case UNKNOWN_ERROR:
                errString = "UNKNOWN_ERROR";
                break;
            case SESSION_START_FAIL:
                errString = "SESSION_START_FAIL";
                break;
            case JSON_PACKAGE_ERROR:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case JSON_PACKAGE_TIMEOUT:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case JSON_SYNTAX_ERROR:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case CONFIG_FILE_NOT_EXIST:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case INVALID_OPTION_VALUE:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case INVALID_OPERATION:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case HDMI_INSERTED:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case NO_MORE_SPACE:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case CARD_PROTECTED:
                errString = "JSON_PACKAGE_ERROR";
                break;
            case NO_MORE_MEMORY:
                errString = "JSON_PACKAGE_ERROR";
                break;
            default:
                break;
        }
        return errString;
    }

    /* check jason response from cam */
    public int getCamReturn(String response, int messageId) {
        // Returns -1 for a null or empty response, for one that is not JSON, for a msg_id that
        // differs from messageId, and when "msg_id" or "rval" is absent. Otherwise it returns the
        // camera's rval, where 0 means success.
        int ret = -1;

        Log.d(getClass().getSimpleName(), "getCamReturn: messageId = "
                + messageId + ", " + response);

        JSONObject jObject=null;

        if(response != null && response.length()> 0) {
            try {
                jObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return ret;
            }

            try {
                int msgId = jObject.getInt("msg_id");

                // Checked before the id comparison, so an event returns 7 even while a different
                // reply is awaited.
                if (msgId == MSGID_EVENT) {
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

    /**
     * Reads what the camera sent on is: one read into getMessageBuf, and more while the text so far
     * ends inside a JSON object, so a reply split over several reads or longer than the buffer
     * comes whole. Returns null when the stream ends before any byte.
     */
    private String readReply(InputStream is) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Brace depth counted outside double-quoted strings; reading stops after a read that
        // leaves it at zero or below.
        int depth = 0;
        boolean inString = false, escaped = false;
        do {
            // A read may return fewer bytes than the buffer holds, and it may also end in the
            // middle of an object.
            int nbytesRead = is.read(getMessageBuf, 0, getMessageBuf.length);
            if (nbytesRead < 0)
                break;
            reply.write(getMessageBuf, 0, nbytesRead);
            for (int i = 0; i < nbytesRead; i++) {
                byte b = getMessageBuf[i];
                // A backslash inside a string hides the next byte, so an escaped quote does not
                // end the string.
                if (escaped)
                    escaped = false;
                else if (b == '\\')
                    escaped = inString;
                else if (b == '"')
                    inString = !inString;
                else if (!inString && b == '{')
                    depth++;
                else if (!inString && b == '}')
                    depth--;
            }
        } while (depth > 0);
        // The loop test runs after a whole read, so a read holding two complete objects returns
        // both, and a read with no brace at all returns at once. Bytes are decoded with the
        // platform's default charset.
        return reply.size() > 0 ? reply.toString() : null;
    }

    /**
     * Opens the control socket and starts a session. It returns -1 when the host does not answer
     * within 2 seconds or the session reply is missing, otherwise the camera's rval, and stores
     * the token only when the rval is 0.
     */
    private synchronized int connectCamera(ProtocolTask<Object> task) {
        int result = -1;

        Log.e(getClass().getSimpleName(),
                ">>> connectCamera-->" + Thread.currentThread().getName());

        String camResponse = null;

        InetAddress serverAddr = null;
        try {
            serverAddr = InetAddress.getByName(CameraViewerApplication.getDeviceIP());
            // isReachable waits up to 2000 ms.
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
            // The static socket is replaced, so every instance uses this new connection from here
            // on.
            ctrlSocket = new Socket(serverAddr, SERVERPORT);                      //接收相机返回状态
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            toServer.println("{ 'msg_id': 257, 'token': 0}");
            toServer.flush();

            InputStream fromServer = ctrlSocket.getInputStream();

            camResponse = readReply(fromServer);

            // A session start reply must carry msg_id 257 and rval 0; the new token is its
            // 'param'.
            result = getCamReturn(camResponse, MSGID_START_SESSION);
            if (result == 0) {
                JSONObject jObject=null;

                try {
                    jObject = new JSONObject(camResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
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

        // -1 when no reply was read, or when the socket could not be opened.
        return result;
    }

    /**
     * Opens the data socket only when none is open, with a 600000 ms (ten minute) connect timeout;
     * the result is 0 on every path, including when the connection fails.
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
                SocketAddress remoteaddr = new InetSocketAddress(serverAddr, DATAPORT);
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
     * Drops the data connection with whatever the camera already sent on it; the next transfer
     * opens a new one.
     */
    private void closeDataConnect() {
        try {
            if (dataSocket != null)
                dataSocket.close();
        } catch (IOException e) {
        }
        dataSocket = null;
    }

    /**
     * Asks the camera to send a thumbnail or an IDR frame of the file over the data socket. It
     * returns the announced byte count, or 0 when the request fails, and keeps the md5sum from the
     * reply.
     */
    public synchronized long startGetThumb(String fileName, String type) {
        long size = 0;

        Log.d(getClass().getSimpleName(), "startGetThumb()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            // The file path and kind are embedded in single quotes, so a path containing a quote
            // would change the message.
            toServer.println("{ 'msg_id': 1025, 'token': " + TokenID + ", 'param': '"
                    + fileName + "', 'type': '" + type + "' }");
            toServer.flush();

            InputStream fromServer = ctrlSocket.getInputStream();

            String camResponse = readReply(fromServer);

            int iRet = getCamReturn(camResponse, MSGID_GET_THUMB);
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
     * Announces an upload of size bytes from offset with its MD5; it returns the camera's rval, or
     * -1 when the exchange fails.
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
            String camResponse = readReply(fromServer);

            iRet = getCamReturn(camResponse, MSGID_PUT_FILE);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iRet;
    }

	/**
	 * Starts a download from offset; the bytes then arrive on the data socket. It returns the size
	 * from the reply, any non-zero result as it is (negative rval, or 7 for an event), or 0 after
	 * an IOException.
	 */
	public synchronized long startGetFile(String fileName, int offset, int fetchSize)
    {
		String camResponse = null;
		long size = 0;
		String getReq = null;

		Log.d(getClass().getSimpleName(), "startGetFile()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			// retrieveFile passes 0 as fetch_size and a non-zero offset to resume after bytes
			// already cached.
			getReq = "{ 'msg_id': 1285, 'token': " + TokenID + ", 'param': '" + fileName + "', 'offset': " + offset + ", 'fetch_size': " + fetchSize + " }";
			toServer.println(getReq);
			Log.d(getClass().getSimpleName(), "startGetFile(): " + getReq);
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			camResponse = readReply(fromServer);
			int result = getCamReturn(camResponse, MSGID_GET_FILE);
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
	 * Stops a running transfer and returns the camera's 'transferred_size', the non-zero result
	 * code, or 0 after an IOException.
	 */
	public synchronized int stopGetFile(String fileName)
    {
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
			camResponse = readReply(fromServer);
			int result = getCamReturn(camResponse, MSGID_STOP_FILE);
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
	 * Waits for the completion event of a transfer of fileSize bytes. It returns true at once when
	 * a stored count already matches; otherwise it polls events until one returns fileSize, and
	 * returns false when a poll returns another positive value. Polls returning 0 repeat with no
	 * pause.
	 */
	public synchronized boolean checkFileComplete(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, long fileSize)
	{
		long size = 0;		
		int num = 0;		
		Log.d(getClass().getSimpleName(), "checkFileComplete()");
		
		// Example: fileSize 5000 with fileCompleteSize 0. A poll returning 0 repeats, a poll
		// returning 5000 ends with true, and a poll returning 1 (no connection) makes the next
		// pass return false.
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
	 * Reads the working directory and sends a change only when it differs from dir; the result is
	 * the directory change result, or the working directory query result when no change was
	 * needed.
	 */
	public synchronized int changDir(String dir)
	{
		String camResponse = null;
		int result = -1;
		String curDir="";
		
		Log.d(getClass().getSimpleName(), "changDir()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 1284, 'token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			camResponse = readReply(fromServer);
			// When the query fails curDir stays "", so the change is always sent.
			result = getCamReturn(camResponse, MSGID_PWD);
			if (result == 0) {
				curDir = getJsonString(camResponse, "pwd");
			}
			
			if (curDir.equals(dir) == false) {		
				toServer.println("{ 'msg_id': 1283, 'token': " + TokenID + ", 'param': '" + dir + "' }");
				toServer.flush();
				Log.d(getClass().getSimpleName(), "changDir(): { 'msg_id': 1283, 'token': " + TokenID + ", 'param': '" + dir + "' }");
				fromServer = ctrlSocket.getInputStream();
				camResponse = readReply(fromServer);
				result = getCamReturn(camResponse, MSGID_CD);
			} 
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Lists the current directory over the control socket and returns each 'listing' entry as
	 * text, or null when the reply fails or the listing is empty.
	 */
	public synchronized String[] getFileList()
	{
		String[] fileList = null;
		byte[] fileMessageBuf = null;
		int getReqLen = 0;
		String listing;
		// Reads use a 40 KB buffer because a listing can be far larger than one reply buffer.
		int chunkSize = 1024*40;
		byte[] buffer = new byte[chunkSize];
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
				int nbytesRead = fromServer.read(buffer, 0, chunkSize);
				// The camera closed the connection: what was read is checked below.
				if (nbytesRead < 0)
					break;
				getReqLen=getReqLen+nbytesRead;
				baos.write(buffer, 0, nbytesRead);

				Log.d(getClass().getSimpleName(), "getFileList(): nbytesRead = " + getReqLen);
				// The end is checked on all bytes read so far, as a read may bring a single byte.
				isJsonFormat = baos.toString().endsWith("]}");
			}

				fileMessageBuf = baos.toByteArray();

				baos.close();
			
			// getReqLen is the total read, so the whole collected text is used.
			String camResponse = new String(fileMessageBuf,0,getReqLen);
			
			Log.d(getClass().getSimpleName(), "getFileList()" + camResponse);
			
			int result = getCamReturn(camResponse, MSGID_LS);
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
				jArray = new JSONArray(listing);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// An empty listing returns null, the same as a failed request.
			int len = jArray.length();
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

	/**
	 * Returns the stream type text, or a switchErrorCode label when the reply is not accepted;
	 * after an IOException or JSONException the code is 0 and the label is null.
	 */
	public synchronized String getStreamType()
	{
		int result = 0;
		String camResponse = null;
		String streamType=null;
		
		Log.d(getClass().getSimpleName(), "getStreamType()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 1,\t'param_size': 0, 'type':'stream_type', 'token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			camResponse = readReply(fromServer);
			result = getCamReturn(camResponse, MSGID_GET_STREAM_TYPE);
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
		return switchErrorCode(result);
	}
	
	/**
	 * Writes the session holder answer without reading a reply; parseJsonEvent calls it while
	 * handling msg_id 1793.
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
	
	/**
	 * Returns the camera's app status and stores it as defaultMode. A reply without "param",
	 * including no reply, gives "fail"; a rejected reply or an IOException gives the
	 * switchErrorCode label.
	 */
	public synchronized String getAppStatus() 
	{
		int result = 0;
		String camResponse = null;
		String appStatus;
		
		Log.d(getClass().getSimpleName(), "getAppStatus()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 1, 'type': 'app_status', 'token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			camResponse = readReply(fromServer);
			// Events that arrived with the reply are dispatched first, and a record event can call
			// getAppStatus again from inside parseJsonEvent.
			parseJsonEvent(camResponse, eventListener);
			result = getCamReturn(camResponse, MSGID_GET_APP_STATUS);
			if (camResponse != null && camResponse.contains("param"))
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
		return switchErrorCode(result);
	}
	
	/**
	 * Returns a ten-slot array: brand, model, api_ver, fw_ver, app_type, logo, sec_postfix,
	 * media_folder and event_folder in slots 0 to 8. Missing keys stay null, and several fields of
	 * this instance are updated on the way.
	 */
	public synchronized String[] getDeviceInfo() 
	{
		String[] deviceInfo = new String[10];
		String camResponse = null;
		
		Log.d(getClass().getSimpleName(), "getDeviceInfo()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 11, 'token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			camResponse = readReply(fromServer);
			int result = getCamReturn(camResponse, MSGID_GET_DEVICEINFO);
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
						// Only the first three characters are parsed, so "2.8.1" becomes 2.8; the
						// value needs at least three characters.
						String apiVer = deviceInfo[2].substring(0, 3);						
						apiVersion = Double.valueOf(apiVer);
						
						// fwVersion is replaced here and fw_ver is then appended, giving for
						// example "API 2.8.1\r\n" followed by the firmware string.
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
						// A logo path without "jpg" or "png" is dropped to null, which getLogoPath
						// then returns.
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
	
	/**
	 * Reads one zoom figure by type; any result of 0 or more is accepted, including 7 for an
	 * event. It returns "-1" when no 'param' is found.
	 */
	public synchronized String getDigitalZoomInfo(String type)
	{
		String digitalZoom = "-1";
		String camResponse = null;
		
		Log.d(getClass().getSimpleName(), "getDigitalZoomInfo()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 15, 'token': " + TokenID + ", 'type': '"+ type +"' }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			camResponse = readReply(fromServer);
			int result = getCamReturn(camResponse, MSGID_DIGITAL_ZOOM_INFO);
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

	/**
	 * Sends the zoom target and judges the reply with parseJsonEvent, which returns the reply's
	 * rval. It returns "0" only when that is 0, and null otherwise.
	 */
	private synchronized String setDigitalZoom(String value)
	{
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
			camResponse = readReply(fromServer);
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
	
	/**
	 * Returns the battery percentage, 999 when the reply's type is "adapter", or -1 when
	 * disconnected or the reply is rejected.
	 */
	public synchronized int getBatteryLevel() 
	{
		int batteryLevel = -1;
		String camResponse = null;
		String batteryType = null;
		
		Log.d(getClass().getSimpleName(), "getBatteryLevel()");
		
		if (isConnected()) {
			try {
				PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
				toServer.println("{ 'msg_id': 13, 'token': " + TokenID + " }");
				toServer.flush();
				InputStream fromServer = ctrlSocket.getInputStream();
				camResponse = readReply(fromServer);
				int result = getCamReturn(camResponse, MSGID_GET_BATTERY_LEVEL);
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
							if ("adapter".equals(batteryType)) {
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
		
	/**
	 * Returns the free space param divided by 1024 as text, so 2048000 gives "2000.0"; it returns
	 * "0" when the reply is rejected.
	 */
	public synchronized String getFreeSpace()
	{
		double dFreeSpace = 0;
		String camResponse = null;
		String sFreeSpace = "0";
		
		Log.d(getClass().getSimpleName(), "getFreeSpace()");
		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			toServer.println("{ 'msg_id': 5, 'type': 'free','token': " + TokenID + " }");
			toServer.flush();
			InputStream fromServer = ctrlSocket.getInputStream();
			camResponse = readReply(fromServer);
			int result = getCamReturn(camResponse, MSGID_GET_FREE_SPACE);
			if (result == 0) {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					if(jObject.isNull("param") == false) {
						dFreeSpace = jObject.getInt("param");						
						dFreeSpace = dFreeSpace / 1024;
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


	/*
	 * Sends single-line JSON commands over one static control socket shared by all instances, each
	 * carrying the current TokenID. One reply is read per command by readReply. An IOException is
	 * logged and leaves the result at its initial value, which is 0 for the int commands.
	 */

    public synchronized String getTotalSpace() {
        // Like getFreeSpace with type 'total': 1048576 gives "1024.0", and any failure gives "0".
        String camResponse = null;
        double dTotalSpace = 0.0d;
        String sTotalSpace = "0";
        Log.d(getClass().getSimpleName(), "getTotalSpace()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            toServer.println("{ 'msg_id': 5, 'type': 'total','token': " + TokenID + " }");
            toServer.flush();
            InputStream is = ctrlSocket.getInputStream();
            camResponse = readReply(is);
            if (getCamReturn(camResponse, MSGID_GET_TOTAL_SPACE) == 0) {
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(camResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (!jObject.isNull("param")) {
                        int totalSpace = jObject.getInt("param");
                        dTotalSpace = totalSpace / 1024.0d;
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                Log.d(getClass().getSimpleName(), "getTotalSpace(): totalSpace = " + dTotalSpace);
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
     * Uses the cached strings and sends nothing to the camera.
     */
    public String getSpaceInfo() {
        return "Total Space: " + this.totalSpaceSize + " MB\r\nFree Space: " + this.freeSpaceSize + " MB";
    }

    /**
     * Refreshes only the free space; the total stays as read during connect.
     */
    public Future updateSpaceInfo(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_UPDATE_SPACE_INFO, true) {
            public void onRun() {
                JsonProtocol.this.freeSpaceSize = JsonProtocol.this.getFreeSpace();
                onSucceed(JsonProtocol.this.freeSpaceSize);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * Fills ir with resolution, size, type, duration and thumbnail name from the camera's media
     * info. A non-empty cached copy of the reply is used when present; otherwise the query is sent
     * from the file's folder and a successful reply is cached. It returns 0 on success, -1 or the
     * camera's code otherwise.
     */
    public synchronized int getFileMediaInfo(String fileName, ImageRef ir) {
        int result = 0;
        String camResponse = null;
        File srcFile = CameraViewerApplication.getCacheSourceData(ir, false);
        Log.d(getClass().getSimpleName(), "getFileMediaInfo() START:" + fileName);
        try {
            InputStream fromServer;
            // A missing or empty cache file counts as a cache miss.
            if (!srcFile.exists() || srcFile.length() == 0) {
                if (isConnected()) {
                    if (ir.getSrcFolder() == null) {
                        Log.d(getClass().getSimpleName(), "ir.getSrcFolder() = null");
                        return -1;
                    }
                    // The directory change result is overwritten by the media info result below.
                    result = changDir(ir.getSrcFolder());
                    PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
                    toServer.println(new StringBuilder("{ 'msg_id': 1026, 'token': ").append(TokenID).append(", 'param': ").append("'").append(fileName).append("' }").toString());
                    toServer.flush();
                    fromServer = ctrlSocket.getInputStream();
                    camResponse = readReply(fromServer);
                    // Keep reading while the camera answers with code 7 instead of the reply
                    for (result = getCamReturn(camResponse, MSGID_GET_MEDIAINFO); result == MSGID_EVENT; result = getCamReturn(camResponse, MSGID_GET_MEDIAINFO)) {
                        InputStream is;
                        is = ctrlSocket.getInputStream();
                        camResponse = readReply(is);
                    }
                    // Only an accepted reply is cached, so a failed query is asked again on the
                    // next call.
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
                // On a cache hit the stored reply is read like a socket reply and judged the same
                // way.
                BufferedInputStream mediaInfoIs = new BufferedInputStream(new FileInputStream(srcFile));
                camResponse = readReply(mediaInfoIs);
                mediaInfoIs.close();
                result = getCamReturn(camResponse, MSGID_GET_MEDIAINFO);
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
                    if (jObject.getInt("msg_id") == MSGID_GET_MEDIAINFO) {
                        String newDate = jObject.getString("date");
                        // A date different from ir.date marks the file as changed on the camera:
                        // the date is updated, the cached info deleted and fetched again, and the
                        // cached thumbnail, cached copy and downloaded copy deleted.
                        if (!ir.date.equals(newDate)) {
                            ir.date = jObject.getString("date");
                            // The file changed on the camera: drop the cached info and copies
                            if (srcFile.exists() && srcFile.length() != 0) {
                                srcFile.delete();
                                // ir.date already holds the new date, so this nested call does not
                                // take the branch again while the camera reports the same date.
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
                        // A "mov" item becomes a video with a duration and a thumbnail name, which
                        // is "none" when the reply has no thumb_file; retrieveFile then asks for
                        // an IDR frame instead.
                        if (jObject.getString("media_type").equals("mov")) {
                            ir.type = IMAGEREF_TYPE_VIDEO;
                            ir.duration = jObject.getString("duration");
                            if (jObject.has("thumb_file")) {
                                ir.thumbName = jObject.getString("thumb_file");
                            } else {
                                ir.thumbName = "none";
                            }
                        } else {
                            ir.type = IMAGEREF_TYPE_PHOTO;
                        }
                    } else {
                        result = -1;
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    Log.d(getClass().getSimpleName(), "getFileMediaInfo(): Fail!!");
                    result = -1;
                }
                Log.d(getClass().getSimpleName(), "getFileMediaInfo(): result = " + result);
            }
        } catch (UnknownHostException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the recording time in a task and passes it to onSucceed.
     */
    public Future updateRecordTime(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_UPDATE_RECORD_TIME, true) {
            public void onRun() {
                int recTime = JsonProtocol.this.getRecordTime();
                onSucceed(recTime);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * Returns the recording time 'param' from the camera, or 0 when the reply is missing or
     * rejected.
     */
    public synchronized int getRecordTime() {
        int recordingTime = 0;
        Log.d(getClass().getSimpleName(), "getRecordTime()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            toServer.println("{ 'msg_id': 515,'token':\t" + TokenID + " }");
            toServer.flush();
            InputStream is = ctrlSocket.getInputStream();
            String camResponse = readReply(is);
            if (camResponse != null) {
                // Events that arrived with the reply are dispatched before the reply is judged.
                parseJsonEvent(camResponse, this.eventListener);
                if (getCamReturn(camResponse, MSGID_GET_RECORDING_TIME) == 0) {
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

    /**
     * Formats the card and returns the camera's rval.
     */
    private synchronized int fsFormat() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "fsFormat()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            toServer.println("{ 'msg_id': 4, 'param':'D:', 'token': " + TokenID + " }");
            toServer.flush();
            InputStream is = ctrlSocket.getInputStream();
            camResponse = readReply(is);
            result = getCamReturn(camResponse, MSGID_FORMAT);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    private synchronized int takePhoto() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "takePhoto()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            toServer.println("{ 'msg_id': 769, 'token': " + TokenID + " }");
            toServer.flush();
            InputStream is = ctrlSocket.getInputStream();
            camResponse = readReply(is);
            result = getCamReturn(camResponse, MSGID_TAKE_PHOTO);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    /**
     * Ends a continuous capture, reading further messages while they are events until the reply
     * itself arrives.
     */
    public synchronized int stopContinueCapture() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "stopContinueCapture()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            toServer.println("{ 'msg_id': 770, 'token': " + TokenID + " }");
            toServer.flush();
            InputStream is = ctrlSocket.getInputStream();
            camResponse = readReply(is);
            result = getCamReturn(camResponse, MSGID_CONTINUE_CAPTURE_STOP);
            while (result == MSGID_EVENT) {
                is = ctrlSocket.getInputStream();
                camResponse = readReply(is);
                result = getCamReturn(camResponse, MSGID_CONTINUE_CAPTURE_STOP);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    /**
     * Starts recording and returns the camera's rval. With optical zoom support it also checks
     * whether a zoom_op_done event followed the reply in the same read and, if so, sets the zoom
     * status back to idle.
     */
    public synchronized int startRecording() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "startRecording()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            JSONObject jObject = null;
            toServer.println("{ 'msg_id': 513, 'token': " + TokenID + " }");
            toServer.flush();
            InputStream is = ctrlSocket.getInputStream();
            camResponse = readReply(is);
            if (Config.OPTICAL_ZOOM_SUPPORT && camResponse != null) {
                // A zoom notification may follow the reply in the same read
                int idx = camResponse.indexOf("}");
                // With no closing brace, or the first one at the very end, the whole text is
                // parsed as one object.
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
                // Text after the reply that is not an object (e.g. a line end) holds no notification.
                int msgId = jObject != null ? jObject.getInt("msg_id") : 0;
                if (msgId == MSGID_EVENT && jObject.getString("type").equals("zoom_op_done") && !jObject.isNull("param")) {
                    ZOOM_CUR_STATUS = ZOOM_STATUS_IDLE;
                }
            }
            // The result is taken from the whole text, whatever followed the reply.
            result = getCamReturn(camResponse, MSGID_RECORD_START);
        } catch (UnknownHostException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        } catch (JSONException e4) {
            e4.printStackTrace();
        }
        return result;
    }

    /**
     * Stops recording and returns the camera's rval.
     */
    public synchronized int stopRecording() {
        int result = 0;
        String camResponse = null;
        Log.d(getClass().getSimpleName(), "stopRecording()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            toServer.println("{ 'msg_id': 514, 'token': " + TokenID + " }");
            toServer.flush();
            InputStream is = ctrlSocket.getInputStream();
            camResponse = readReply(is);
            result = getCamReturn(camResponse, MSGID_RECORD_STOP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    /**
     * Ends the session and closes the control socket. With TokenID 0 it sends nothing and returns
     * 0; otherwise the socket is closed and the connected flag cleared even when the reply fails.
     */
    private synchronized int stopSession() {
        int result = 0;
        String camResponse = null;
        if (TokenID != 0) {
            Log.d(getClass().getSimpleName(), "stopSession()");
            try {
                PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
                toServer.println("{ 'msg_id': 258, 'token': " + TokenID + " }");
                toServer.flush();
                InputStream is = ctrlSocket.getInputStream();
                camResponse = readReply(is);
                result = getCamReturn(camResponse, MSGID_STOP_SESSION);
                Log.d(getClass().getSimpleName(), "stopSession(), result = " + result);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // The socket is set to null only after a close without an exception.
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

    /**
     * "start" resets the view finder, forced or not, and any other option stops it. Each attempt
     * waits for its reply and dispatches events in it, with 200 ms between attempts.
     */
    private synchronized int setStreamEncode(String option, boolean force) {
        int result = 0;
        String camResponse = null;
        int retry = 0;
        Log.d(getClass().getSimpleName(), "setStreamEncode()");

            try {
                PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
                while (true) {
                    if (option.contentEquals("start") && !force) {
                        toServer.println("{ 'msg_id': 259, 'param': 'none_force', 'token': " + TokenID + " }");
                    } else if (option.contentEquals("start") && force) {
                        toServer.println("{ 'msg_id': 259, 'token': " + TokenID + " }");
                    } else {
                        toServer.println("{ 'msg_id': 260, 'token': " + TokenID + " }");
                    }
                    toServer.flush();
                    InputStream is = ctrlSocket.getInputStream();
                    camResponse = readReply(is);
                    parseJsonEvent(camResponse, this.eventListener);
                    if (option.contentEquals("start")) {
                        result = getCamReturn(camResponse, MSGID_RESET_VF);
                    } else {
                        result = getCamReturn(camResponse, MSGID_STOP_VF);
                    }
                    retry++;
                    // retry counts attempts, so the loop ends after at most six: retry is 6 when
                    // the sixth attempt fails.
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

    /**
     * Writes one setting after translating the older key names, and returns the camera's rval or 0
     * after an IOException.
     */
    private synchronized int setConfig(String type, String param) {
        int result = 0;
        String camResponse = null;
        String.valueOf(param.length());
        type = switchAmbaApiTo2(type);
        Log.d("PtpProtocol", "ID<ID_CONFIG_VALUE>, set '" + type + "' as '" + param + "'");
        Log.d(getClass().getSimpleName(), "setConfig()");
        try {
            PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
            // The value is sent in single quotes, so numbers are written as text, such as '3'.
            String configCommand = "{ 'msg_id': 2, 'token': " + TokenID + ", 'type': '" + type + "', 'param': '" + param + "' }";
            toServer.println(configCommand);
            toServer.flush();
            Log.i("JsonProtocol", "setConfig: " + configCommand);
            InputStream is = ctrlSocket.getInputStream();
            camResponse = readReply(is);
            result = getCamReturn(camResponse, MSGID_SET_CONFIG);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

	
	/**
	 * Sets stream_while_record to "on" for option "on" and to "off" otherwise, with up to six
	 * attempts 200 ms apart.
	 */
	private synchronized int setStreaming(String option) {
		int result = 0;
		String camResponse = null;
		int retry = 0;
		Log.d(getClass().getSimpleName(),"setStreaming()");
		
		// From API 2.8 nothing is sent and 0 is returned.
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

				camResponse = readReply(fromServer);

				result = getCamReturn(camResponse, MSGID_SET_CONFIG);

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

	/**
	 * Sets the stream type once, with no retry. "mjpg" and "http" map to their own values, and any
	 * other option sends 'rtsp'.
	 */
	private synchronized int setStreamType(String option) {
		int result = 0;
		String camResponse = null;
		Log.d(getClass().getSimpleName(),"setStreamType()");		
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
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
			camResponse = readReply(fromServer);

			result = getCamReturn(camResponse, MSGID_SET_CONFIG);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Turns the second, lower-resolution recording on for "on" and off otherwise, with up to six
	 * attempts 200 ms apart; the setting name depends on apiVersion.
	 */
	private synchronized int setDualStream(String option) {
		int result = 0;
		String camResponse = null;
		int retry = 0;
		Log.d(getClass().getSimpleName(),"setDualStream()");		

		try {

			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			do {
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
				camResponse = readReply(fromServer);

				result = getCamReturn(camResponse, MSGID_SET_CONFIG);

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

	/**
	 * Sets the camera clock to the phone's current local time, with up to six attempts 200 ms
	 * apart.
	 */
	private synchronized int setCurrentTime() {
		int result = 0;
		String camResponse = null;
		int retry = 0;
		Log.d(getClass().getSimpleName(),"setCurrentTime()");
		// The time is formatted once, so every retry sends the same text, such as "2024-05-01
		// 13:45:00", in the default locale.
		SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt = new Date();
		String dateTimeStr = dateTime.format(dt);

		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());
			do {
				toServer.println("{ 'msg_id': 2, 'type': 'camera_clock', 'token': " + TokenID
						+ ", 'param': '" + dateTimeStr + "' }");
				toServer.flush();
				InputStream fromServer = ctrlSocket.getInputStream();
				camResponse = readReply(fromServer);

				result = getCamReturn(camResponse, MSGID_SET_CLOCK);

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

	/**
	 * Returned by traverseFolders so a caller can keep the walker and also wait on or cancel its
	 * future.
	 */
	public static class WalkerHolder {
		public FileWalker fileWalker;
		public Future future;
	}

	/**
	 * Shows the progress dialog, with no storage check and the default path.
	 */
	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean wait, boolean addToList) {
		return traverseFolders(act, timeoutListener, true, wait, addToList, false);
	}
	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean wait, boolean addToList,
			String path) {
		return traverseFolders(act, timeoutListener, true, wait, addToList, false, path);
	}

	/**
	 * Passes true for showProgress, false for checkStorage and a null path, whatever this overload
	 * receives for the first two.
	 */
	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean showProgress, boolean wait,
			boolean addToList, boolean checkStorage) {
		return traverseFolders(act, timeoutListener, true, wait, addToList, false, null);
	}

	/**
	 * A null path gives the FileWalker without a start path, and any other path is passed on.
	 */
	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
			boolean showProgress, boolean wait, boolean addToList, boolean checkStorage, String path) {
		if (showProgress) {
			act.showProgressDialog(com.zenlavik.cameraviewer.R.string.stream_error_capturing_capture, false);
		}
		if (path != null)
			fileWalker = new FileWalker(act, timeoutListener, wait, addToList, 360000000, path);
		else
			fileWalker = new FileWalker(act, timeoutListener, wait, addToList, 360000000);

		WalkerHolder walker = new WalkerHolder();
		walker.fileWalker = fileWalker;
		// start() returns the future that the holder exposes.
		walker.future = fileWalker.start();

		return walker;
	}

	/**
	 * Takes one photo in a task. It first dispatches any waiting event, checks the application's
	 * storage flag before and after, and maps the camera's code to a FAILED_ reason; with
	 * liveStream the RTSP stream is played again whatever the outcome.
	 */
	public Future captureImage(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final boolean liveStream) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_CAPTURE, true) {
			@Override
			public void onRun() {
				try {
					int result = -1;
					System.out.println(" captureImage - Capturing Image...");

					JsonProtocol.this.handleJsonEvent(act, timeoutListener, JsonProtocol.this.eventListener);

					// checkFreeStorage only reads the application's storageAvailable flag. A
					// STORAGE_RUNOUT event clears that flag and a successful delete sets it.
					if(JsonProtocol.this.checkFreeStorage(false)) {						
						result = JsonProtocol.this.takePhoto();
					}
					
					// Checked again so that storage that ran out during the capture is reported as
					// lack of space.
					if(!JsonProtocol.this.checkFreeStorage(false)) {
						onFailed(FAILED_NOT_ENOUGH_SPACE);
					} else {
						if (result == 0){
							JsonProtocol.this.checkFreeStorage(false);
							onSucceed(null);
						} else if (result == NO_MORE_SPACE || result == NO_MORE_MEMSPACE ) // STORAGE_FULL
							onFailed(FAILED_NOT_ENOUGH_SPACE);
						else if(result == CARD_PROTECTED) {
							onFailed(FAILED_CARD_PROTECTED);
						}
						else if(result == MAX_FILE_INDEX) {
							onFailed(FAILED_MAX_FILE_INDEX);
						}
						else if(result == INTERNAL_MEMORY_FULL) {
							onFailed(FAILED_INTERNAL_MEMORY_FULL);
						}
						else
							onFailed();
						
					}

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

	/**
	 * Ends a continuous capture in a task; the RTSP stream is reconnected when live view had been
	 * turned off, otherwise just played.
	 */
	public Future stopCaptureImage(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final boolean liveStream) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_STOP_BURST_CAPTURE, true) {
			@Override
			public void onRun() {
				try {
					System.out.println(" stopCaptureImage - stop Capture Image...");

					// Any event already waiting is consumed first, so it is not taken as the
					// reply.
					JsonProtocol.this.handleJsonEvent(act, timeoutListener, JsonProtocol.this.eventListener);
					if(JsonProtocol.this.checkFreeStorage(false)) {
						if (JsonProtocol.this.stopContinueCapture() == 0) {
							JsonProtocol.this.checkFreeStorage(false);
							onSucceed(null);
						} else
							onFailed();

						// Reconnecting resets live view to on; when live view was already on,
						// playing is enough.
						if (!JsonProtocol.isLiveView && liveStream) {
							CameraViewerApplication.getInstance().getRtspProtocol().connect(act, act, act);
							JsonProtocol.isLiveView = true;
						} else if (JsonProtocol.isLiveView && liveStream) {
							CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
						}
					} else
						onFailed(FAILED_NOT_ENOUGH_SPACE);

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

	/**
	 * Parses what the camera sent and dispatches events to listener. A reply with an "rval"
	 * returns that value; a put_file_complete returns its size; a get_file_complete returns its
	 * "bytes sent"; other events return 0 after their callback, and unparseable text returns -1.
	 */
	private int parseJsonEvent(String response, EventListener listener) {
		JSONObject jObject = null;
		int msgId = 0;
		String type = null;
		String param = null;
		int size = 0;
		int result = -1;
		
		// No text at all (the stream ended) is -1. A reply with no "type" key is not parsed at all
		// and counts as 0, so plain command replies read here are treated as success.
		if (response == null)
			return result;
		if (!response.contains("type")){ 
			result = 0;
		} else {
		
			try {
				// Several events may arrive in one read; parse each one separately
				int idx = response.indexOf("}");
				// When more text follows the first closing brace, each part is parsed on its own.
				// The rest may split again, so three objects in one read become three calls.
				// get_file_complete is excluded because its param holds nested braces.
				if (idx >= 0 && idx != (response.length() - 1) && !response.contains("get_file_complete")) {
					String camResponse = response.substring(0, idx + 1);
					parseJsonEvent(camResponse, listener);
					
					camResponse = response.substring(idx + 1, response.length());
					parseJsonEvent(camResponse, listener);
					
					// The split path returns 0 whatever the parts returned, so an rval in a
					// combined read is not passed back.
					return 0;
				}
				
				jObject = new JSONObject(response);
			} catch (JSONException e2) {
				e2.printStackTrace();
				return result;
			}
	
			try {
	
				msgId = jObject.getInt("msg_id");
				
				if(!jObject.isNull("type"))
					type = jObject.getString("type");
				// A command reply carries an rval and returns here without any callback.
				if(!jObject.isNull("rval")){
					return jObject.getInt("rval");
				}
				result = 0;
				if(type.equals("MENU_pressed") ||type.equals("MODE_pressed") ||type.equals("SET_pressed")) {
					if(type.equals("MODE_pressed"))
						CameraViewerApplication.getInstance().setLockUI(2);
					// With a second object after the button event, its type replaces the button
					// type and is dispatched by the switch below.
					int idx = response.indexOf("}");
					if (idx >= 0 && idx != (response.length() - 1)) {
						String camResponse = response.substring(idx + 1, response.length());
						JSONObject jObject1 = null;
						try {
							jObject1 = new JSONObject(camResponse);
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						type = jObject1.getString("type");
					}
				} 
				else if(type.equals("power_mode_change")) {
					// Only the "cam_off" param leads to powerOff; other power modes are parsed and
					// ignored.
					param = jObject.getString("param");
					if(param.equals("cam_off")) {
						listener.powerOff();												
					}
				} else if(type.equals("zoom_op_done")) {
					param = jObject.getString("param");
					ZOOM_CUR_STATUS = ZOOM_STATUS_IDLE;
					listener.showZoomInfo(param);
				} else if(type.equals("vf_stop")||type.equals("vf_start")||type.equals("STORAGE_RUNOUT")) {
					//Nothing to do.
				} else  if(type.equals("put_file_complete")){
					// The upload completion size is returned at once, skipping the switch;
					// checkFileComplete compares it with the uploaded file's length.
					size = jObject.getInt("param");
					Log.e(getClass().getSimpleName(),"event: EVENT_PUT_FILE_COMPLETE: " + size);
					return size;
				} else if(!jObject.isNull("param")) {
					param = jObject.getString("param");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			switch (msgId) {
			// The camera asks who holds the session, and the answer is sent without a reply being
			// read.
			case MSGID_QUERY_SESSION_HOLDER:
				querySessionHolder();
				break;
			case MSGID_EVENT:
				// The param names the deleted file, which the listener removes.
				if (type.equals("auto_file_delete")){
					if (listener != null)
						listener.fileDeleted(param);
					Log.e(getClass().getSimpleName(),"event: fileDeleted: " + param);
				}
				else if (type.equals("starting_video_record")) {
					if (listener != null) {
						CameraViewerApplication.getInstance().setLockUI(2);
						// Reads another reply from the control socket inside the event handling,
						// and the status is passed on.
						String doResult = getAppStatus();
						listener.updateRecordStatus(true, doResult);						
					}
					Log.e(getClass().getSimpleName(),"event: updateRecordStatus: " + param);
				} 
				else if (type.equals("video_record_complete")) {
					if (listener != null) {
						CameraViewerApplication.getInstance().setLockUI(2);
						String doResult = getAppStatus();
						listener.updateRecordStatus(false, doResult);
					}
					Log.e(getClass().getSimpleName(),"event: updateRecordStatus: " + param);
				}	 
				else if(type.equals("get_file_complete")) {
					// For example, a param of [{"bytes sent":5000},{"md5sum":"..."}] gives 5000,
					// which is stored in fileCompleteSize and returned.
					try {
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
					
					Log.e(getClass().getSimpleName(),"event: EVENT_GET_FILE_COMPLETE: " + param);
					result = size;
				} else if(type.equals("vf_stop")) {
					// Lock state 0 moves to 1; a state already set by a record or button event is
					// left alone.
					int lockUI = CameraViewerApplication.getInstance().getLockUI();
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
					// Clears the storage flag that checkFreeStorage reads, and reports through the
					// instance's own listener rather than the listener argument.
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
	/**
	 * Reads one pending event if bytes are already waiting and returns parseJsonEvent's value. It
	 * returns 0 without blocking when nothing waits, and 1 when disconnected or when events are
	 * disabled by config.
	 */
	public synchronized int handleJsonEvent(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, EventListener  listener) {
		int result = 0;
		if (!Config.NO_EVENT) {
			if (isConnected()) {
				String camResponse = null;
	
				try {
					InputStream fromServer = ctrlSocket.getInputStream();
					// available() makes the check non-blocking, so a poll with nothing waiting
					// costs no wait.
					int size = fromServer.available();
	
					if(size <= 0)
						return 0;
					else if(size > 0)
						Log.e(getClass().getSimpleName(),"ID<< handleJsonEvent, event: size =" + size);
					
					// What is waiting is read up to the end of its last object.
					camResponse = readReply(fromServer);
					Log.d(getClass().getSimpleName(),"handleJsonEvent(): " + camResponse);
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
	
	/**
	 * The task body only logs the item name and calls neither onSucceed nor onFailed.
	 */
	public Future<?> retrieveVideo(final ExtendedActivity act,
			final ProtocolTask.OnPtpTimedOutListener timeoutListener,
			final OnResultListener listener, final ImageRef ir, boolean resultOnUiThread, final int watchTime) {
		ProtocolTask<ImageRef> task = new ProtocolTask<ImageRef>(act,
				timeoutListener, ProtocolTask.ID_GET_VIDEO, true, resultOnUiThread, watchTime) {
			@Override
			public void onRun() {
				Log.w(getClass().getSimpleName(), "retrieveImage:" + ir.name);
			}
		};
		task.setOnResultListener(listener);
		return act.getCameraApplication().submitTask(task);
	}


    /**
     * Returns the frame that MediaMetadataRetriever picks for the file or URI, or null when it
     * fails; the retriever is released on every path.
     */
    public static Bitmap getVideoFrame(String uri) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri);
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
    }

    /**
     * Downloads a thumbnail, a whole photo into memory, or a file into srcFile, resuming from what
     * srcFile already holds. Bytes come over the data socket in reads of up to 1 MiB; a cancel
     * request is honoured between reads, and a non-preview transfer succeeds only when the
     * completion event confirms the byte count.
     */
    public Future<?> retrieveFile(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, OnResultListener listener, ImageRef ir, File srcFile, boolean preview, boolean pureDownload, boolean resultOnUiThread, int watchTime) {

        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_GET_IMAGE, true, resultOnUiThread, watchTime) {
            @Override
            public void onRun() {
                Log.w(getClass().getSimpleName(), "retrieveFile:" + ir.name + ", preview = " + preview + (",pureDownload = " + pureDownload));
                boolean stopRetrieveFile = false;
                // Without a session the task fails at once.
                if (!isConnected()) {
                    onFailed();
                } else {
                    // Reuses an open data socket or opens one.
                    createDataConnect();
                    InputStream fromServer = null;
                    long totalbytesRead = 0, totalFilesize = 0;
                    int nbytesRead = 0, nbytesCached = 0, status = 0;
                    byte[] imageData = null;
                    OutputStream os = null;
                    String downloadFileName = null;
                    if (preview) {
                        // A photo gets its own thumbnail, and a video gets its thumbnail file's
                        // thumb or an IDR frame of the video when it has none.
                        if (ir.type == IMAGEREF_TYPE_PHOTO) {
                            totalFilesize = startGetThumb(ir.folder + ir.name, "thumb");
                        } else {
                            if (ir.thumbName.contentEquals("none")) {
                                totalFilesize = startGetThumb(ir.folder + ir.name, "idr");
                            } else {
                                totalFilesize = startGetThumb(ir.folder + ir.thumbName, "thumb");
                            }
                        }
                        // A negative or oversized size gives null, and the task fails; a size of 0
                        // gives an empty buffer and no reads.
                        imageData = allocateBuffer(totalFilesize);
                        if (imageData == null) {
                            onFailed();
                            stopRetrieveFile = true;
                        }
                    } else {
                        // A photo for display is read whole into memory from offset 0.
                        if (ir.type == IMAGEREF_TYPE_PHOTO && !pureDownload) {
                            totalFilesize = startGetFile(ir.folder + ir.name, 0, 0);
                            // The full announced size must fit in local free space, or the
                            // transfer is stopped and the data socket dropped.
                            if (!act.isEnoughFreeSpace(totalFilesize)) {
                                stopGetFile(ir.folder + ir.name);
                                closeDataConnect();
                                onFailed();
                                stopRetrieveFile = true;
                            }

                            if (totalFilesize > 0) {
                                imageData = allocateBuffer(totalFilesize);
                            }
                            if (imageData == null) {
                                stopGetFile(ir.folder + ir.name);
                                onFailed();
                                stopRetrieveFile = true;
                            }

                        } else {
                            //cache file exist
                            if (srcFile.exists() && srcFile.length() != 0) {
                                // Bytes already cached become the offset, and the file is opened
                                // for append. For a 10 MiB file with 3 MiB cached, 7 MiB are read
                                // and the completion event must report 7 MiB.
                                nbytesCached = (int) srcFile.length();
                                Log.d(getClass().getSimpleName(), "retrieveFile(): nbytesCached = " + nbytesCached);
                                try {
                                    os = new BufferedOutputStream(new FileOutputStream(srcFile, true));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    os = new BufferedOutputStream(new FileOutputStream(srcFile));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                            downloadFileName = ir.folder + ir.name;
                            // Download size 0 with a small version present fetches the small video
                            // instead.
                            if (aDownloadSize.get() == 0 && ir.getHasSmallVideo()) {
                                downloadFileName = ir.folder + ir.smallVideoName;
                            }
                            // The size returned is treated as the whole file's size, since the
                            // loop below counts the cached bytes toward it.
                            totalFilesize = startGetFile(downloadFileName, nbytesCached, 0);
                            if (!act.isEnoughFreeSpace(totalFilesize)) {
                                stopGetFile(downloadFileName);
                                closeDataConnect();
                                onFailed();
                                stopRetrieveFile = true;
                            }

                            totalbytesRead += nbytesCached;

                            // A pure download goes to the file 1 MiB at a time; otherwise the
                            // whole file is kept for the result.
                            imageData = pureDownload ? new byte[readSize] : allocateBuffer(totalFilesize);
                            if (totalFilesize < 0 || imageData == null) {
                                stopGetFile(downloadFileName);
                                onFailed();
                                stopRetrieveFile = true;
                            }
                        }
                    }
                    Log.d(getClass().getSimpleName(), "retrieveFile(): filesize = " + totalFilesize);

                    if (!stopRetrieveFile) {
                        try {
                            // When the data socket cannot provide a stream, fromServer stays null
                            // and the loop below is skipped.
                            fromServer = dataSocket.getInputStream();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            // e.g. the data connection was refused: the next transfer opens a new one
                            closeDataConnect();
                        }

                        // Runs until the announced size is reached, a read hits end of stream, a
                        // read fails, or the transfer is cancelled.
                        while (fromServer != null && totalbytesRead < totalFilesize) {
                            try {

                                // A preview cancel just resets the state and carries on. A
                                // download cancel stops the transfer, adds the camera's
                                // transferred count to nbytesCached, reads once more for the bytes
                                // the camera sent beyond those read, closes the socket and leaves
                                // the loop.
                                if (isCancelDownload == DOWNLOAD_CANCELING) {
                                    if (preview) {
                                        isCancelDownload = DOWNLOAD_IDLE;
                                    } else {
                                        int size = stopGetFile(downloadFileName);
                                        if (size >= 0) {
                                            nbytesCached += size;
                                            // For example, with 0 cached, 5 MiB read and 6 MiB
                                            // transferred, remaining is 1 MiB, and a single read
                                            // of up to that size goes into the file.
                                            int remaining = nbytesCached - (int) totalbytesRead;
                                            byte[] remainingData = remaining > 0 ? allocateBuffer(remaining) : null;
                                            if (remainingData != null) {
                                                imageData = remainingData;
                                                nbytesRead = fromServer.read(imageData, 0, remaining);
                                                if (nbytesRead > 0) {
                                                    os.write(imageData, 0, nbytesRead);
                                                }
                                            }

                                            if (dataSocket != null) {
                                                try {
                                                    dataSocket.close();
                                                    dataSocket = null;
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }
                                        isCancelDownload = DOWNLOAD_CANCELED;
                                        break;

                                    }
                                }

                                // Asks for a full 1 MiB until less than that remains, then for
                                // exactly the rest: a 2.5 MiB file asks 1 MiB, 1 MiB, then 0.5
                                // MiB, and any read may return fewer bytes.
                                if ((totalbytesRead + readSize) < totalFilesize) {
                                    // A pure download writes each read straight to the file,
                                    // reusing the 1 MiB buffer; otherwise bytes fill imageData at
                                    // offset totalbytesRead.
                                    if (pureDownload && !preview) {
                                        nbytesRead = fromServer.read(imageData, 0, readSize);
                                        if (nbytesRead < 0) {
                                            break;
                                        }
                                        os.write(imageData, 0, nbytesRead);
                                        totalbytesRead += nbytesRead;
                                    } else {
                                        nbytesRead = fromServer.read(imageData, (int) totalbytesRead, readSize);
                                        if (nbytesRead < 0) {
                                            break;
                                        }
                                        totalbytesRead += nbytesRead;
                                    }
                                } else {
                                    if (pureDownload && !preview) {
                                        nbytesRead = fromServer.read(imageData, 0, (int) (totalFilesize - totalbytesRead));
                                        if (nbytesRead < 0) {
                                            break;
                                        }
                                        os.write(imageData, 0, nbytesRead);
                                        totalbytesRead += nbytesRead;
                                    } else {
                                        nbytesRead = fromServer.read(imageData, (int) totalbytesRead, (int) (totalFilesize - totalbytesRead));
                                        if (nbytesRead < 0) {
                                            break;
                                        }
                                        totalbytesRead += nbytesRead;
                                    }
                                }
                                if (!preview) {
                                    // Percentage in long arithmetic: 3 MiB of 12 MiB gives 25.
                                    status = ((int) (totalbytesRead * 100 / totalFilesize));
                                    onProgressed(status);
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                // The data connection failed: drop it and end the transfer short.
                                closeDataConnect();
                                break;
                            }
                            Log.d(getClass().getSimpleName(), "retrieveFile(): totalbytesRead = " + totalbytesRead + ", status = " + status + (",nbytesRead = " + nbytesRead));
                        }
                        //Download finished
                        if (!preview) {
                            // A cancelled download reports failure even though the bytes read so
                            // far were written.
                            if (isCancelDownload == DOWNLOAD_CANCELED) {
                                onFailed();
                            } else {
                                // A transfer ended short of the file size has failed.
                                if (totalbytesRead == totalFilesize && checkFileComplete(act, timeoutListener, (totalbytesRead - nbytesCached))) {
                                    onSucceed(imageData);
                                    // The item is marked downloaded only after the completion
                                    // check passes, small or full version as chosen above.
                                    if (pureDownload) {
                                        if (aDownloadSize.get() == 0 && ir.getHasSmallVideo()) {
                                            ir.setIsSmallDownloaded(true);
                                        } else {
                                            ir.setIsDownloaded(true);
                                        }

                                    }
                                } else {
                                    onFailed();
                                    stopGetFile(downloadFileName);
                                }
                            }
                            // The file is closed after success and after failure alike, so a
                            // partial file stays as the cache that the next call resumes from.
                            if (pureDownload) {
                                try {
                                    os.flush();
                                    os.close();

                                    // The file's modification time is set to the camera's date for
                                    // the item.
                                    long createdDate = act.Date2TimeStamp(ir.getModifiedTime());
                                    srcFile.setLastModified(createdDate);
                                    // A complete download is moved into the DCIM folder, except
                                    // paths containing logo.jpg or wifi.conf, which stay where
                                    // they are.
                                    if (aDownloadSize.get() == 0 && ir.getHasSmallVideo()) {
                                        if (ir.isSmallDownloaded && !srcFile.getAbsolutePath().contains("logo.jpg") && !srcFile.getAbsolutePath().contains("wifi.conf")) {
                                            srcFile.renameTo(CameraViewerApplication.getDcimSourceFile(ir, false));
                                        }
                                    } else {
                                        if (ir.isDownloaded && !srcFile.getAbsolutePath().contains("logo.jpg") && !srcFile.getAbsolutePath().contains("wifi.conf")) {
                                            srcFile.renameTo(CameraViewerApplication.getDcimSourceFile(ir, false));
                                        }
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Reset so the next transfer waits for its own completion event.
                            fileCompleteSize = 0;
                        } else //preview
                        {
                            // A short preview fails; bytes may have ended early through a read
                            // error or end of stream.
                            if (totalbytesRead < totalFilesize) {
                                onFailed();
                            } else if (ir.type == IMAGEREF_TYPE_VIDEO && ir.thumbName.contentEquals("none")) {
                                byte image[] = null;
                                byte[] imageBytes = null;
                                if (imageData != null && totalbytesRead > 0) {
                                    image = CameraApplication.getInstance().getRtspProtocol().getLibVlc().decodeIdr(imageData, (int) totalbytesRead);
                                }
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                if (image != null) {
                                    YuvImage yuvImage = new YuvImage(image, ImageFormat.NV21, 440, 240, null);
                                    yuvImage.compressToJpeg(new android.graphics.Rect(0, 0, 440, 240), 50, out);
                                    imageBytes = out.toByteArray();
                                }
                                onSucceed(imageBytes);
                            } else {
                                onSucceed(imageData);
                            }
                        }
                    }
                }
            }
        };
        task.setOnResultListener(listener);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * Returns null for negative sizes, for sizes beyond Integer.MAX_VALUE, and when memory runs
     * out. A negative camera code passed as a size, such as -7, therefore gives null.
     */
    private static byte[] allocateBuffer(long size) {
        if (size < 0 || size > Integer.MAX_VALUE) {
            return null;
        }
        try {
            return new byte[(int) size];
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Uploads srcFile over the data socket, then waits for the put_file_complete event and reports
     * 0 when its size matches the file length, -1 otherwise.
     */
    public ProtocolTask<Object> uploadFile(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, OnResultListener listener, File srcFile, boolean resultOnUiThread, int watchTime) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_CONFIG_VALUE, false) {
            @Override
            public void onRun() {
                Log.w(getClass().getSimpleName(), "uploadFile:" + srcFile.getName());
                int result = 0, ret = 0;
                try {
                    // Reuses an open data socket or opens one.
                    createDataConnect();
                    String md5sum = Util.calculateMD5(srcFile);
                    // The target path on the camera is fixed, whatever srcFile is named.
                    ret = startPutFile("/tmp/fuse_d/misc/wifi.conf", 0, (int) srcFile.length(), md5sum);
                    if (ret >= 0) {
                        OutputStream toServer = dataSocket.getOutputStream();
                        if (srcFile.exists() && srcFile.length() > 0) {
                            // The whole file is held in memory and written in one call.
                            byte[] mybytearray = new byte[(int) srcFile.length()];
                            FileInputStream fis = new FileInputStream(srcFile);
                            BufferedInputStream bis = new BufferedInputStream(fis, 8192);
                            bis.read(mybytearray, 0, mybytearray.length);
                            toServer.write(mybytearray, 0, mybytearray.length);
                            toServer.flush();
                            bis.close();
                        } else {
                            Log.e("Socket", "file doesn't exist!");
                        }
                    } else {
                        // A rejected put closes the data socket without sending bytes; the
                        // completion wait below still runs.
                        dataSocket.close();
                        dataSocket = null;
                    }
                } catch (Exception se) {
                    Log.e("Socket", "Client: Error", se);
                } finally {
                    try {
                        // The data socket is always closed and dropped here, so the next transfer
                        // opens a new one.
                        if (dataSocket != null) {
                            dataSocket.close();
                            dataSocket = null;
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                // put_file_complete returns its size from parseJsonEvent, which checkFileComplete
                // compares with the file length.
                if (checkFileComplete(act, timeoutListener, srcFile.length()))
                    result = 0;
                else
                    result = -1;
                onSucceed(result);
            }
        };
        task.setOnResultListener(listener);
        act.getCameraApplication().submitTask(task);
        return task;
    }

    /**
     * Copies srcFile in 4 KB chunks to GPSInfo.txt in the DCIM folder; no GPS data is parsed, and
     * the task reports 0 even when the copy fails.
     */
    public ProtocolTask<Object> parseGPSInfo(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, OnResultListener listener, File srcFile) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_CONFIG_VALUE, false) {
            @Override
            public void onRun() {
                Log.w(getClass().getSimpleName(), "parseGPSInfo:" + srcFile.getName());
                int result = 0;
                if (srcFile.exists() && srcFile.length() > 0) {
                    // The target is replaced on each run, since the output stream is opened
                    // without append.
                    File  gpsFile = CameraViewerApplication.getDcimSourceFile("GPSInfo.txt");
                    byte[] mybytearray = new byte[4096];
                    try {
                        FileInputStream fis = new FileInputStream(srcFile);
                        BufferedInputStream bis = new BufferedInputStream(fis, 8192);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(gpsFile));
                        int count;
                        while ((count = bis.read(mybytearray, 0, mybytearray.length)) != -1) {
                            bos.write(mybytearray, 0, count);
                        }
                        bos.close();
                        bis.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("Socket", "file doesn't exist!");
                }
                onSucceed(result);
            }
        };
        task.setOnResultListener(listener);
        act.getCameraApplication().submitTask(task);
        return task;
    }

    /**
     * Shows the deleting dialog.
     */
    public Future deleteFiles(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, ImageRef[] delList) {
        return deleteFiles(act, timeoutListener, delList, true);
    }

    /**
     * Deletes each item's folder plus file name on the camera in one task and maps the result to a
     * FAILED_ reason.
     */
    public Future deleteFiles(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, ImageRef[] delList, boolean showProgress) {
        if (showProgress)
            act.showProgressDialog(com.zenlavik.cameraviewer.R.string.dialog_deleting, false);

        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_DEL_FILES, true) {
            InputStream fromServer;

            PrintWriter toServer;

            int result = -1;
            String camResponse = null;

            @Override
            public void onRun() {
                for (int i = 0; i < delList.length; i++) {
                    String fileName = delList[i].getSrcFolder() + delList[i].getSrcFileName();
                    Log.w(getClass().getSimpleName(), "deleteFiles:" + fileName);
                    try {
                        // Locks on this instance only around each request and reply, so
                        // synchronized methods cannot send between them.
                        synchronized (JsonProtocol.this) {
                            toServer = new PrintWriter(ctrlSocket.getOutputStream());
                            toServer.println("{ 'msg_id': 1281, 'token': " + TokenID + ", 'param': '" + fileName + "'}");
                            toServer.flush();

                            fromServer = ctrlSocket.getInputStream();

                            camResponse = readReply(fromServer);
                        }
                        // Only the last file's result decides the outcome: an earlier failure is
                        // overwritten by a later success.
                        result = getCamReturn(camResponse, MSGID_DEL_FILE);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // After a successful delete the storage flag is set again, which lets captures and
                // recordings proceed.
                if (result >= 0) {
                    onSucceed(delList);
                    CameraViewerApplication.getInstance().storageAvailable.set(true);
                } else if (result == NO_MORE_SPACE || result == NO_MORE_MEMSPACE) {
                    onFailed(FAILED_NOT_ENOUGH_SPACE);
                } else if (result == CARD_PROTECTED) {
                    onFailed(FAILED_CARD_PROTECTED);
                } else if (result == MAX_FILE_INDEX) {
                    onFailed(FAILED_MAX_FILE_INDEX);
                } else if (result == INTERNAL_MEMORY_FULL) {
                    onFailed(FAILED_INTERNAL_MEMORY_FULL);
                } else {
                    onFailed(null);
                }
            }
        };

        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * Decodes with 16-bit RGB_565 pixels and sets inNativeAlloc by reflection where that field
     * exists; a null stream gives null.
     */
    public Bitmap decodeFile(InputStream inputStream) {
        Bitmap bitmap = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inPurgeable = true;
        o.inInputShareable = true;
        try {
            // Each reflection failure is ignored, and decoding goes on without that option.
            Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
            field.setBoolean(o, true);
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
        if (inputStream != null)
            bitmap = BitmapFactory.decodeStream(inputStream, null, o);
        return bitmap;
    }

    /**
     * Does nothing unless a session is marked connected.
     */
    private void disconnect() {
        if (connected.get()) {
            stopSession();
            System.out.println("exiting");
            connected.set(false);
            // The data connection belongs to the session: a new session opens its own.
            closeDataConnect();
        }
    }

    /**
     * Loads the stored download size, 1 when none has been stored yet.
     */
    public int getDownloadSize() {
        final Context context = CameraViewerApplication.getAppContext();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is spelled "downlaodSize" here and in setDownloadSize; changing one without the
        // other loses the saved value.
        aDownloadSize.set(p.getInt("downlaodSize", 1));
        return aDownloadSize.get();
    }

    public String[] getDownloadSizeStrArray() {
        return downloadSizeStr;
    }

    /**
     * Indexes the labels with the stored value, so that value must lie within the array.
     */
    public String getDownloadSizeStr() {
        return downloadSizeStr[aDownloadSize.get()];
    }

    /**
     * Saves with commit, which writes synchronously, then updates the counter.
     */
    public boolean setDownloadSize(int setValue) {
        Log.i("JsonProtocol", "setDownloadSize: "+ setValue);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        SharedPreferences.Editor PE = p.edit(); 
        PE.putInt("downlaodSize", setValue);
        PE.commit();
        aDownloadSize.set(setValue);
        return true;
    }



    /**
     * The playback choice is stored in preferences only and never sent to the camera; the default
     * is 0.
     */
    public int getPlayBack()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        aPlayBack.set(preferences.getInt("playBack", 0));
        return aPlayBack.get();
    }

    public String[] getPlayBackStrArray()
    {
        return playBackStr;
    }

    /**
     * Indexes the labels with the value loaded by getPlayBack or saved by setPlayBack.
     */
    public String getPlayBackStr()
    {
        return playBackStr[aPlayBack.get()];
    }

    public boolean setPlayBack(int setValue)
    {
        Log.i("JsonProtocol", "setPlayBack: " + setValue);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playBack", setValue);
        editor.commit();
        aPlayBack.set(setValue);
        return true;
    }

    /**
     * Sort order from preferences with default 1; createConfigMenu loads it on every connect.
     */
    public int getFileSort()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        aFileSort.set(preferences.getInt("fileSort", 1));
        return aFileSort.get();
    }

    public String[] getFileSortStrArray()
    {
        return fileSortStr;
    }

    public String getFileSortStr()
    {
        return fileSortStr[aFileSort.get()];
    }

    public boolean setFileSort(int setValue)
    {
        Log.i("JsonProtocol", "setFileSort: " + setValue);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("fileSort", setValue);
        editor.commit();
        aFileSort.set(setValue);
        return true;
    }

    /**
     * True once createConfigMenu or getAllSetting found the camera's value in its option list.
     */
    public boolean supportVideoStamp()
    {
        return (aVideoStamp.get() != -1);
    }

    public int getVideoStamp()
    {
        return aVideoStamp.get();
    }

    public String[] getVideoStampStrArray()
    {
        return videoStampStr;
    }

    public String getVideoStampStr()
    {
        return videoStampStr[aVideoStamp.get()];
    }

    public String[] getVideoStampOption()
    {
        return videoStampOpt;
    }

    /**
     * The index is stored before the task runs, whether or not the camera accepts the value. The
     * task sends the option text and skips the write when the camera already holds it.
     */
    public ProtocolTask<Object> setVideoStamp(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoStamp: " + setValue);
        aVideoStamp.set(setValue);
        return setConfigValue(act, act, "video_stamp", videoStampOpt[setValue], liveStream);
    }

    public boolean supportVideoStampTime()
    {
		return (aVideoStampTime.get() != -1);
	}

    public int getVideoStampTime()
    {
		return aVideoStampTime.get();
	}

    public String[] getVideoStampTimeStrArray()
    {
		return videoStampTimeStr;
	}

    public String getVideoStampTimeStr()
    {
        return videoStampTimeStr[aVideoStampTime.get()];
    }

    public String[] getVideoStampTimeOption()
    {
        return videoStampTimeOpt;
    }

    public ProtocolTask<Object> setVideoStampTime(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoStampTime: " + setValue);
        aVideoStampTime.set(setValue);
        return setConfigValue(act, act, "video_stamp_time", videoStampTimeOpt[setValue], liveStream);
    }

    public boolean supportVideoStampDate()
    {
        return (aVideoStampDate.get() != -1);
    }

    public int getVideoStampDate()
    {
        return aVideoStampDate.get();
    }

    public String[] getVideoStampDateStrArray()
    {
        return videoStampDateStr;
    }

    public String getVideoStampDateStr()
    {
        return videoStampDateStr[aVideoStampDate.get()];
    }

    public String[] getVideoStampDateOption()
    {
        return videoStampDateOpt;
    }

    public ProtocolTask<Object> setVideoStampDate(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoStampDate: " + setValue);
        aVideoStampDate.set(setValue);
        return setConfigValue(act, act, "video_stamp_date", videoStampDateOpt[setValue], liveStream);
    }

    public boolean supportVideoStampDriverId()
    {
        return (aVideoStampDriverId.get() != -1);
    }

    public int getVideoStampDriverId()
    {
        return aVideoStampDriverId.get();
    }

    public String[] getVideoStampDriverIdStrArray()
    {
        return videoStampDriverIdStr;
    }

    public String getVideoStampDriverIdStr()
    {
        return videoStampDriverIdStr[aVideoStampDriverId.get()];
    }

    public String[] getVideoStampDriverIdOption()
    {
        return videoStampDriverIdOpt;
    }

    public ProtocolTask<Object> setVideoStampDriverId(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoStampDriverId: " + setValue);
        aVideoStampDriverId.set(setValue);
        return setConfigValue(act, act, "video_stamp_driverID", videoStampDriverIdOpt[setValue], liveStream);
    }

    public boolean supportVideoQuality()
    {
        return (aVideoQuality.get() != -1);
    }

    public int getVideoQuality()
    {
        return aVideoQuality.get();
    }

    public String[] getVideoQualityStrArray()
    {
        return videoQualityStr;
    }

    public String getVideoQualityStr()
    {
        return videoQualityStr[aVideoQuality.get()];
    }

    public String[] getVideoQualityOption()
    {
        return videoQualityOpt;
    }

    public ProtocolTask<Object> setVideoQuality(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoQuality: " + setValue);
        aVideoQuality.set(setValue);
        return setConfigValue(act, act, "video_quality", videoQualityOpt[setValue], liveStream);
    }

    public boolean supportVideoWDR()
    {
        return (aVideoWDR.get() != -1);
    }

    public int getVideoWDR()
    {
        return aVideoWDR.get();
    }

    public String[] getVideoWDRStrArray()
    {
        return videoWDRStr;
    }

    public String getVideoWDRStr()
    {
        return videoWDRStr[aVideoWDR.get()];
    }

    public String[] getVideoWDROption()
    {
        return videoWDROpt;
    }

    /**
     * Same pattern as setVideoStamp, with key "video_WDR".
     */
    public ProtocolTask<Object> setVideoWDR(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setWDRStamp: " + setValue);
        aVideoWDR.set(setValue);
        return setConfigValue(act, act, "video_WDR", videoWDROpt[setValue], liveStream);
    }

    public int getWifiConfig() {
        return aWifiConfig.get();
    }

    public String[] getWifiConfigStrArray() {
        return wifiConfigStr;
    }

    /**
     * Indexes the labels with 0 or 1 as set by getWifiSettings or setWifiConfig.
     */
    public String getWifiConfigStr() {
        return wifiConfigStr[aWifiConfig.get()];
    }

    /**
     * Rewrites the local Wi-Fi file with the new mode, keeping the stored SSID and password. 1
     * selects "sta" and every other value "ap"; the index is stored whatever the file write
     * returns.
     */
    public void setWifiConfig(ExtendedActivity act, int setValue) {
        Log.i("JsonProtocol", "setWifiConfigSort: " + setValue);

        aWifiConfig.set(setValue);

        if(1 == setValue)
            setWifiSettings("sta", wifiStaSSid, wifiStaPassword);
        else
            setWifiSettings("ap", wifiStaSSid, wifiStaPassword);
    }

    public boolean supportPhotoStamp()
    {
        return (aPhotoStamp.get() != -1);
    }

    public int getPhotoStamp()
    {
        return aPhotoStamp.get();
    }

    public String[] getPhotoStampStrArray()
    {
        return photoStampStr;
    }

    public String getPhotoStampStr()
    {
        return photoStampStr[aPhotoStamp.get()];
    }

    public String[] getPhotoStampOption()
    {
        return photoStampOpt;
    }

    public ProtocolTask<Object> setPhotoStamp(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoStamp: " + setValue);
        aPhotoStamp.set(setValue);
        return setConfigValue(act, act, "photo_stamp", photoStampOpt[setValue], liveStream);
    }

    public boolean supportPhotoStampDriverId()
    {
        return (aPhotoStampDriverId.get() != -1);
    }

    public int getPhotoStampDriverId()
    {
        return aPhotoStampDriverId.get();
    }

    public String[] getPhotoStampDriverIdStrArray()
    {
        return photoStampDriverIdStr;
    }

    public String getPhotoStampDriverIdStr()
    {
        return photoStampDriverIdStr[aPhotoStampDriverId.get()];
    }

    public String[] getPhotoStampDriverIdOption()
    {
        return photoStampDriverIdOpt;
    }

    public ProtocolTask<Object> setPhotoStampDriverId(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoStampDriverId: " + setValue);
        aPhotoStampDriverId.set(setValue);
        return setConfigValue(act, act, "photo_stamp_driverID", photoStampDriverIdOpt[setValue], liveStream);
    }

    public boolean supportPhotoStampDate()
    {
        return (aPhotoStampDate.get() != -1);
    }

    public int getPhotoStampDate()
    {
        return aPhotoStampDate.get();
    }

    public String[] getPhotoStampDateStrArray()
    {
        return photoStampDateStr;
    }

    public String getPhotoStampDateStr()
    {
        return photoStampDateStr[aPhotoStampDate.get()];
    }

    public String[] getPhotoStampDateOption()
    {
        return photoStampDateOpt;
    }

    public ProtocolTask<Object> setPhotoStampDate(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoStampDate: " + setValue);
        aPhotoStampDate.set(setValue);
        return setConfigValue(act, act, "photo_stamp_date", photoStampDateOpt[setValue], liveStream);
    }

    public boolean supportPhotoStampTime()
    {
        return (aPhotoStampTime.get() != -1);
    }

    public int getPhotoStampTime()
    {
        return aPhotoStampTime.get();
    }

    public String[] getPhotoStampTimeStrArray()
    {
        return photoStampTimeStr;
    }

    public String getPhotoStampTimeStr()
    {
        return photoStampTimeStr[aPhotoStampTime.get()];
    }

    public String[] getPhotoStampTimeOption()
    {
        return photoStampTimeOpt;
    }

    public ProtocolTask<Object> setPhotoStampTime(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoStampTime: " + setValue);
        aPhotoStampTime.set(setValue);
        return setConfigValue(act, act, "photo_stamp_time", photoStampTimeOpt[setValue], liveStream);
    }

    public boolean supportPhotoQuality()
    {
        return (aPhotoQuality.get() != -1);
    }

    public int getPhotoQuality()
    {
        return aPhotoQuality.get();
    }

    public String[] getPhotoQualityStrArray()
    {
        return photoQualityStr;
    }

    public String getPhotoQualityStr()
    {
        return photoQualityStr[aPhotoQuality.get()];
    }

    public String[] getPhotoQualityOption()
    {
        return photoQualityOpt;
    }

    public ProtocolTask<Object> setPhotoQuality(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoQuality: " + setValue);
        aPhotoQuality.set(setValue);
        return setConfigValue(act, act, "photo_quality", photoQualityOpt[setValue], liveStream);
    }

    /**
     * The power counter is set only after the camera accepts a write, from the parsed value "0" or
     * "1".
     */
    public boolean supportPower() {
        return (powerSupply.get() != -1);
    }

    public int getPower() {
        return powerSupply.get();
    }

    /**
     * With power values "0" and "1", the counter equals the label position.
     */
    public String getPowerStr() {
        return powerStr[powerSupply.get()];
    }

    public String[] getPowerStrArray() {
        return powerStr;
    }

    /**
     * The counter passed in is updated by the task only on success.
     */
    public ProtocolTask<Object> setPowerValue(ExtendedActivity act, int power_mode, boolean liveStream) {
        Log.i("PtpProtocol", "setPowerValue: " + power_mode);

        return setConfigValue(act, act, "PTP Property 0xd606", POWER_VALUES[power_mode], powerSupply, liveStream);
    }

    public boolean supportAwb() {
        return (awb.get() != -1);
    }

    /**
     * The counter holds the device value 1 to 5. Anything outside 1 to the label count, including
     * -1 before any read, falls back to the first label: counter 3 gives 2.
     */
    public int getAwb() {

        int val = awb.get();
        if(val < 1 || val > awbStr.length)
            val = 1;

        return (val - 1);
    }

    public String getAwbStr() {
        return awbStr[getAwb()];
    }

    public String[] getAwbStrArray() {
        return awbStr;
    }

    public ProtocolTask<Object> setAwbValue(ExtendedActivity act, int awbMode, boolean liveStream) {
        Log.i("PtpProtocol", "setAwbValue: " + awbMode);

        return setConfigValue(act, act, "PTP Property 0xd603", AWB_VALUES[awbMode], awb, liveStream);
    }

    public boolean supportCaptureTimelapseInterval() {
        return (captureTimelaspeInterval.get() != -1);
    }

    /**
     * Same mapping as getAwb: counter 4 gives 3, and an unread -1 gives 0.
     */
    public int getCaptureTimelapseInterval() {

        int val = captureTimelaspeInterval.get();
        if(val < 1 || val > captureTimelaspeIntervalStr.length)
            val = 1;

        return (val - 1);
    }

    public String getCaptureTimelapseIntervalStr() {
        return captureTimelaspeIntervalStr[getCaptureTimelapseInterval()];
    }

    public String[] getCaptureTimelapseIntervalStrArray() {
        return captureTimelaspeIntervalStr;
    }

    /**
     * Position p sends p + 1, which the task stores as the counter.
     */
    public ProtocolTask<Object> setCaptureTimelapseInterval(ExtendedActivity act, int capture, boolean liveStream) {
        Log.i("PtpProtocol", "setCaptureTimelapseNumber: " + capture);

        return setConfigValue(act, act, "Timelapse Interval", CAPTURE_TL_INTERVAL_VALUES[capture], captureTimelaspeInterval, liveStream);
    }

    public boolean supportCaptureTimelapseDuration() {
        return (captureTimelaspeDuration.get() != -1);
    }

    public int getCaptureTimelapseDuration() {

        int val = captureTimelaspeDuration.get();
        if(val < 1 || val > captureTimelaspeDurationStr.length)
            val = 1;

        return (val - 1);
    }

    public String getCaptureTimelapseDurationStr() {
        return captureTimelaspeDurationStr[getCaptureTimelapseDuration()];
    }

    public String[] getCaptureTimelapseDurationStrArray() {
        return captureTimelaspeDurationStr;
    }

    /**
     * "0xFFFF" cannot be parsed, so for the last label the counter is set to the label count. With
     * 8 labels, position 7 sends "0xFFFF", the counter becomes 8, and the getter returns 7.
     */
    public ProtocolTask<Object> setCaptureTimelapseDuration(ExtendedActivity act, int capture, boolean liveStream) {
        Log.i("PtpProtocol", "setCaptureTimelapseDuration: " + capture);

        int target = Integer.MIN_VALUE;
        if(capture == captureTimelaspeDurationStr.length - 1) {
            target = captureTimelaspeDurationStr.length;
        }

        return setConfigValue(act, act, "Timelapse Number", CAPTURE_TL_DURATION_VALUES[capture], captureTimelaspeDuration, target, liveStream);
    }

    public boolean supportBurst() {
        return (burstMode.get() != -1);
    }

    /**
     * Without burst support this gives 0, otherwise the counter minus 1.
     */
    public int getBurst() {
        return supportBurst() ? burstMode.get() - 1 : 0;
    }

    public String getBurstStr() {
        return burstStr[getBurst()];
    }

    public String[] getBurstStrArray() {
        return burstStr;
    }

    /**
     * For the last label the counter becomes the label count instead of the parsed value; with
     * four labels both are 4.
     */
    public ProtocolTask<Object> setBurst(ExtendedActivity act, int pos, boolean liveStream) {
        Log.i("PtpProtocol", "setBurst: " + BURST_VALUES[pos]);

        int target = Integer.MIN_VALUE;
        if(pos == burstStr.length - 1) {
            target = burstStr.length;
        }

        return setConfigValue(act, act, "Burst Number", BURST_VALUES[pos], burstMode, target, liveStream);
    }

    public boolean supportBurstInterval() {
        return (burstInterval.get() != -1);
    }

    /**
     * No range fallback here: call only when supportBurstInterval() is true. Counter 3 gives 2.
     */
    public int getBurstInterval() {
        return burstInterval.get() - 1;
    }

    public String getBurstIntervalStr() {
        return burstIntervalStr[getBurstInterval()];
    }

    public String[] getBurstIntervalStrArray() {
        return burstIntervalStr;
    }

    public ProtocolTask<Object> setBurstInterval(ExtendedActivity act, int pos, boolean liveStream) {
        Log.i("PtpProtocol", "setBurstInterval: " + pos);
        return setConfigValue(act, act, "Burst Interval", BURST_INTERVAL_VALUES[pos], burstInterval, liveStream);
    }

    public boolean supportVideoTimelapseInterval() {
        return (videoTimelaspeInterval.get() != -1);
    }

    public int getVideoTimelapseInterval() {

        int val = videoTimelaspeInterval.get();
        if(val < 1 || val > videoTimelaspeIntervalStr.length)
            val = 1;

        return (val - 1);
    }

    public String getVideoTimelapseIntervalStr() {
        return videoTimelaspeIntervalStr[getVideoTimelapseInterval()];
    }

    public String[] getVideoTimelapseIntervalStrArray() {
        return videoTimelaspeIntervalStr;
    }



    /**
     * The last position sends "Event" and stores the label count as the counter; every other
     * position sends and stores p + 1.
     */
    public ProtocolTask<Object> setVideoTimelapseInterval(final ExtendedActivity act, final int position, final boolean liveStream) {
        Log.i("PtpProtocol", "setVideoTimelaspeInterval: " + position);
        return setConfigValue(act, act, "PTP Property 0xd611", VIDEO_TL_INTERVAL_VALUES[position], videoTimelaspeInterval, position == (videoTimelaspeIntervalStr.length - 1 ) ? videoTimelaspeIntervalStr.length : Integer.MIN_VALUE, liveStream);
    }

    public boolean supportVideoTimelapseDuration() {
        return videoTimelaspeDuration.get() != -1;
    }

    /**
     * Counter 9 gives 8; anything outside 1 to the label count gives 0.
     */
    public int getVideoTimelapseDuration() {
        int value = videoTimelaspeDuration.get();
        if(value < 1 || value > videoTimelaspeDurationStr.length)
            value = 1;
        return value - 1;
    }

    public String getVideoTimelapseDurationStr() {
        return videoTimelaspeDurationStr[getVideoTimelapseDuration()];
    }

    public String[] getVideoTimelapseDurationStrArray() {
        return videoTimelaspeDurationStr;
    }

    /**
     * Position p sends p + 1, which becomes the counter.
     */
    public ProtocolTask<Object> setVideoTimelapseDuration(final ExtendedActivity act, final int position, final boolean liveStream) {
        Log.i("PtpProtocol", "setVideoTimelaspeDuration: " + position);
        return setConfigValue(act, act, "PTP Property 0xd612", VIDEO_TL_DURATION_VALUES[position], videoTimelaspeDuration, liveStream);
    }

    public boolean supportDateStamp() {
        return dateStamp.get() != -1;
    }

    /**
     * Date stamp values start at "0", so the counter is already the label position.
     */
    public int getDateStamp() {
        return dateStamp.get();
    }

    public String getDateStampStr() {
        return dateStampStr[getDateStamp()];
    }

    public String[] getDateStampStrArray() {
        return dateStampStr;
    }

    public ProtocolTask<Object> setDateStamp(final ExtendedActivity act, final int setValue, final boolean liveStream) {
        Log.i("PtpProtocol", "setDateStamp: " + setValue);
        // setValue must be 0..2, matching DATE_STAMP_VALUES.
        return setConfigValue(act, act, "PTP Property 0xd607", DATE_STAMP_VALUES[setValue], dateStamp, liveStream);
    }

    public boolean supportMicrophone() {
        return aMicrophone.get() != -1;
    }

    public int getMicrophone() {
        return aMicrophone.get();
    }

    public String[] getMicrophoneStrArray() {
        return microphoneStr;
    }

    public String getMicrophoneStr() {
        return microphoneStr[aMicrophone.get()];
    }

    public String[] getMicrophoneOption() {
        return microphoneOpt;
    }

    /**
     * The index is stored before the camera answers, as in the other setters of this kind.
     */
    public ProtocolTask<Object> setMicrophone(final ExtendedActivity act, final int setValue, final boolean liveStream) {
        Log.i("JsonProtocol", "setMicrophone: " + setValue);
        aMicrophone.set(setValue);
        return setConfigValue(act, act, "microphone", microphoneOpt[setValue], liveStream);
    }

    /**
     * Set when the settings menu lists language and the camera's value is found among the fetched
     * options.
     */
    public boolean supportLanguage() {
        return aLanguage.get() != -1;
    }

    public int getLanguage() {
        return aLanguage.get();
    }

    public String[] getLanguageStrArray() {
        return languageStr;
    }

    public String getLanguageStr() {
        return languageStr[aLanguage.get()];
    }

    public String[] getLanguageOption() {
        return languageOpt;
    }

    public ProtocolTask<Object> setLanguage(final ExtendedActivity act, final int setValue, final boolean liveStream) {
        Log.i("JsonProtocol", "setLanguage: " + setValue);
        aLanguage.set(setValue);
        return setConfigValue(act, act, "language", languageOpt[setValue], liveStream);
    }

    /**
     * Sends one zoom value in a task after dispatching any waiting event. On success the local
     * zoom becomes the value sent; a rejected reply or an exception fails the task.
     */
    public Future setZoomValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String value) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_SET_ZOOM, true) {

            @Override
            public void onRun() {
                try {
                    System.out.println(" setZoomValue...");
                    handleJsonEvent(act, timeoutListener, eventListener);
                    String sResult = setDigitalZoom(value);
                    // A null result counts as -1; "0" parses to 0, which is success.
                    int result = sResult == null ? -1 : (int) Float.parseFloat(sResult);
                    if (result < 0) {
                        onFailed();
                    } else {
                        // value must be integer text, or parseInt throws and the task fails after
                        // the camera has already zoomed.
                        zoom.set(Integer.parseInt(value));
                        onSucceed(sResult);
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

    /**
     * These overloads fill in defaults: toast true, no counter, or Integer.MIN_VALUE as the "use
     * the parsed value" marker.
     */
    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final AtomicInteger updateValue, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, true, updateValue, liveStream);
    }

    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final String option, final String setValue,
            final AtomicInteger updateValue, final int updateValueWith, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, true, updateValue, updateValueWith, liveStream);
    }

    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, true, liveStream);
    }

    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final boolean toast, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, toast, null, liveStream);
    }

    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final boolean toast, final AtomicInteger updateValue, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, toast, updateValue, Integer.MIN_VALUE, liveStream);
    }

    /**
     * Set the config value of the option with given setting value
     */
    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final boolean toast, final AtomicInteger updateValue,
            final int updateValueWith, final boolean liveStream) {
        // Reads the current value first and writes only when it differs; then checks storage and
        // reports the result. With Config.STOP_RTP_ON_PTP_OP the view finder is stopped around the
        // write and restarted afterwards.
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_CONFIG_VALUE, false) {
            @Override
            public void onRun() {
                int result = 0;
                // Older key names are translated before both the read and the write.
                String setting = switchAmbaApiTo2(option);
                String curValue = getSettingValue(setting);
                // A failed read leaves curValue null, which skips the write just as an equal value
                // does.
                if (curValue != null && !curValue.contentEquals(setValue)) {
                    if (Config.STOP_RTP_ON_PTP_OP) {
                        // Pause the stream, set the camera config, then resume the stream.
                        setStreamEncode("stop", false);
                    }
                    result = setConfig(setting, setValue);
                    // The counter takes the device value sent, or updateValueWith where the value
                    // sent is no number (such as "0xFFFF" or "Event").
                    if (result == 0 && updateValue != null)
                        updateValue.set(updateValueWith != Integer.MIN_VALUE ? updateValueWith : Integer.parseInt(setValue));

                    if (Config.STOP_RTP_ON_PTP_OP) {
                        // The reported result becomes the stream restart result, replacing the
                        // write result.
                        result = setStreamEncode("start", false);
                        if (liveStream) {
                            CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                        }
                    }
                } else {
                    if (liveStream) {
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                    }
                }
                // This only reads the application's storage flag.
                checkFreeStorage(false);
                if(!toast) {
                    // With toast false the listener receives 999 instead of the camera's code.
                    result = 999;
                }
                onSucceed(result);
            }
        };
        task.setOnResultListener(act);
        // The task is submitted through the application singleton and also returned, so the caller
        // can track it.
        CameraViewerApplication.getInstance().submitTask(task);
        return task;
    }

    /**
     * Only records the recording state locally; nothing is sent to the camera.
     */
    public Future updateVideoMode(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final boolean recording) {
        Log.e(getClass().getSimpleName(), "ID<ID_UPDATE_VIDEO_MODE> updateVideoMode:");
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_SET_VIDEO_MODE, true) {
            @Override
            public void onRun() {
                if (recording) {
                    isRecording = true;
                } else {
                    isRecording = false;
                }
                onSucceed(recording);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * Starts or stops recording in a task and maps failures to FAILED_ reasons; afterwards the
     * RTSP stream is reconnected or played when liveStream is set.
     */
    public Future setVideoMode(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final boolean recording, final boolean liveStream) {
        Log.e(getClass().getSimpleName(), "ID<ID_SET_VIDEO_MODE> setVideoMode: recording=" + recording);
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_SET_VIDEO_MODE, true) {
            @Override
            public void onRun() {
                int result = 0;
                if (recording) {
                    // Recording starts only when the storage flag allows it, and the flag is
                    // checked again afterwards.
                    if (checkFreeStorage(true)) {
                        result = startRecording();
                    }
                    if (!checkFreeStorage(true)) {
                        onFailed(FAILED_NOT_ENOUGH_SPACE);
                    }
                    else if (result == NO_MORE_SPACE || result == NO_MORE_MEMSPACE) {
                        onFailed(FAILED_NOT_ENOUGH_SPACE);
                    } else if (result == CARD_PROTECTED) {
                        onFailed(FAILED_CARD_PROTECTED);
                    } else if (result == MAX_FILE_INDEX) {
                        onFailed(FAILED_MAX_FILE_INDEX);
                    } else if (result == INSERT_SD_CARD) {
                        onFailed(FAILED_INSERT_SD_CARD);
                    } else {
                        if (result == 0) {
                            onSucceed(recording);
                        } else {
                            onFailed();
                        }
                    }
                } else {
                    // The stop result is not checked: the task reports success after dispatching
                    // any waiting event.
                    stopRecording();
                    handleJsonEvent(act, timeoutListener, eventListener);
                    onSucceed(recording);
                }
                // Runs after both start and stop, whether the camera accepted the command or not.
                if (!isLiveView && liveStream) {
                    CameraViewerApplication.getInstance().getRtspProtocol().connect(act, act, act);
                    isLiveView = true;
                } else if (isLiveView && liveStream) {
                    CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                }
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    public Future setSwitchMode(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String mode) {
        return setSwitchMode(act, timeoutListener, mode, 0);
    }

    /**
     * Change the current mode after the given delay.
     */
    public Future setSwitchMode(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String mode, final int delay) {
        Log.e(getClass().getSimpleName(), "ID<ID_SWITCH_MODE> setSwitchMode: mode=" + mode);
        // Only logs: the idle mode gets no special handling beyond this.
        if ("idle".equals(mode)) {
            Log.i("PtpProtocol", "setSwitchMode to MODE_IDLE");
        }
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_SWITCH_MODE, true) {
            @Override
            public void onRun() {
                // Switching modes only adjusts a purge task in the application; no command goes to
                // the camera.
                performSwitchMode(mode, delay);
                checkFreeStorage(false);
                onSucceed(null);
            }
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}

    private void performSwitchMode(String mode, int delay) {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Keep silence.
            }
        }
        checkFreeStorage(false);
        // Mode "file" removes the purge task, and every other mode, "preview" included, adds it.
        if (mode.equals("preview")) {
            CameraViewerApplication.getInstance().addPurgeTask(1, 3);
        }else if(mode.equals("file")) {
            CameraViewerApplication.getInstance().removePurgeTask(1, 3);
        }else {
            CameraViewerApplication.getInstance().addPurgeTask(1, 3);
        }
        Log.w(getClass().getSimpleName(), "Mode=" + mode);
    }

    public Future setVideoTimelapse(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String value, final boolean liveStream) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_SET_VIDEO_TIMELAPSE, true) {

			@Override
			public void onRun() {
				int result = 0;
				if(Config.STOP_RTP_ON_PTP_OP) {
                    result = setStreamEncode("stop", false);
				}
                // The write result is not checked, and the local value is updated whatever the
                // camera answered.
                setConfig("timelapse_video", value);
                curVideoTimelapse = value;
                if (Config.STOP_RTP_ON_PTP_OP) {
                    result = setStreamEncode("start", false);
                    if (liveStream) {
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                    }
                }
				onSucceed(result);
			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}

	public Future setPhotoTimelapse(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String value, final boolean liveStream) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_SET_PHOTO_TIMELAPSE, true) {

			@Override
			public void onRun() {
				int result = 0;
				if(Config.STOP_RTP_ON_PTP_OP) {
					result = setStreamEncode("stop", false);
				}
                setConfig("timelapse_photo", value);
                curPhotoTimelapse = value;
				if(Config.STOP_RTP_ON_PTP_OP) {
					result = setStreamEncode("start", false);
                    if (liveStream) {
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                    }
				}
				onSucceed(result);
			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}

	public Future setVideoSize(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String size, final boolean liveStream) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_SET_VIDEO_SIZE, true) {

			@Override
			public void onRun() {
				int result = 0;

				if(Config.STOP_RTP_ON_PTP_OP) {
					result = setStreamEncode("stop", false);
				}
				// "video resolution" is sent as "video_resolution" after translation, and the
				// local size is updated without checking the write.
				setConfig("video resolution", size);
				curVideoSizeMode = size;
				if(Config.STOP_RTP_ON_PTP_OP) {
					result = setStreamEncode("start", false);
                    if (liveStream) {
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                    }
				}
                onSucceed(result);

			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}
    /**
     * Starts a thread that dispatches waiting events every 500 ms. A second call starts another
     * thread and keeps only the newest reference; both loops read the same flag, so stopCheckEvent
     * ends both.
     */
    public void checkEvent(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {

        // Event polling can be turned off by config.
        if (Config.NO_POLLING_EVENT){
            return;
        }

        // Do not start polling while the application is exiting or disconnected.
        if (CameraApplication.getInstance().isExiting() || !isConnected()) {
            return;
        }

        checkEventThread = new Thread() {
            @Override
            public void run() {
                while (isCheckEventThreadRunning) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Keep silence
                    }
                    // A pass is skipped while getCmdFinish() is false, so polling does not read a
                    // command's reply.
                    if(ProtocolTask.getCmdFinish()) {
                        handleJsonEvent(act, timeoutListener, eventListener);
                    }
                }
            }
        };
        isCheckEventThreadRunning = true;
        checkEventThread.start();
    }

    public void stopCheckEvent() {
        if (checkEventThread != null) {
            isCheckEventThreadRunning = false;
            // The interrupt cuts the 500 ms sleep short, and the loop then exits on the cleared
            // flag.
            checkEventThread.interrupt();
            checkEventThread = null;
        }
    }
    /**
     * Reads the battery level every 60 seconds while connected at start; the first reading comes
     * after the first wait.
     */
    public void updateBatteryInfo(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        if (isConnected()) {
            updateBatteryThread = new Thread() {
                @Override
                public void run() {
                    while (isUpdateBatteryThreadRunning) {
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            // Keep silence
                        }

                        // A failed or disconnected read stores -1.
                        CameraViewerApplication.getInstance().battery.set(getBatteryLevel());
                    }
                }
            };
            isUpdateBatteryThreadRunning = true;
            updateBatteryThread.start();
        }
    }

    public void stopUpdateBattery() {
        if (updateBatteryThread != null) {
            isUpdateBatteryThreadRunning = false;
            updateBatteryThread.interrupt();
            updateBatteryThread = null;
        }
    }

    /**
     * Runs checkFreeStorage in a task; onSucceed and onFailed are not called.
     */
    public Future updateStorage(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_UPDATE_STORAGE, true) {

            @Override
            public void onRun() {
                checkFreeStorage(false);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    private boolean checkFreeStorage(boolean isVideoMode) {

		// Only the application's flag is read; isVideoMode is not used and no camera query is
		// made.
		return CameraApplication.getInstance().storageAvailable.get();
    }

    /**
     * Uses the activity as the result listener.
     */
    public Future exit(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final boolean toRestart) {
        return exit(act, timeoutListener, toRestart, act);
    }

    /**
     * Clears the session flag at once, detaches the RTSP surface and marks the application as
     * exiting; the task then drops queued tasks, ends the session and kills the process unless a
     * restart is wanted.
     */
    public Future exit(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final boolean toRestart, OnResultListener<Object> resultListener) {
        connected.set(false);
        // Prints the calling stack before exiting.
        try {
            throw new IllegalArgumentException();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            // Marked before the task runs, so checkEvent refuses to start a poller from here on.
            CameraApplication.getInstance().getRtspProtocol().detachSurface();
            CameraApplication.getInstance().setExiting(true);

            ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_EXIT, true) {

                @Override
                public void onRun() {
                    // Purge all tasks right now.
                    CameraViewerApplication.getInstance().purgeAllTasks();
                    // stopSession checks TokenID rather than the connected flag, so the session is
                    // still ended.
                    stopSession();
                    onSucceed(null);
                    // disableOps comes after the result, and a restart keeps the process alive.
                    ProtocolTask.disableOps();
                    if(!toRestart){
                        act.performKillProcess();
                    }
                }
            };
            task.setOnResultListener(resultListener);
            return act.getCameraApplication().submitTask(task);
        }
    }

    /**
     * Synchronized on this instance, like the request methods, so a read waits for a running
     * command.
     */
    public synchronized String getDefaultMode() {
        return defaultMode;
    }

    public synchronized void setDefaultMode(String newMode) {
        defaultMode = newMode;
    }

    public synchronized int getSupportedMode() {
        return supportedMode;
    }

    public synchronized void setSupportedMode(int supportedMode) {
        this.supportedMode = supportedMode;
    }

	
	/**
	 * Parses content as a JSON object and returns the text of label, or null when the key is
	 * missing.
	 */
	private String getJsonString(String content, String label){
		JSONObject jObject = null;
		String value = null;
		
		try {
			jObject = new JSONObject(content);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			value = jObject.getString(label);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.d(this.getClass().getSimpleName(), "getJsonString: value =" + value);
		return value;
	}
	
	/**
	 * Parses content as a JSON array and returns each element's text form; an element that fails
	 * leaves null in its slot.
	 */
	private String[] getJsonStringArray(String content){
		JSONArray jArray = null;
		try {
			jArray = new JSONArray(content);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		int n = jArray.length();
		String[] sArray = new String[n];
		for (int i = 0; i < n; ++i) {
			try {
				sArray[i] = jArray.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sArray;
	}
	
	/**
	 * Asks the camera for the allowed values of one setting; it returns them in the camera's
	 * order, or null when the reply is rejected or an IOException occurs.
	 */
	private synchronized String[] getSettingOption(String setting){
		String[] options = null;
		String jsonCmd;
		String camResponse = null;
		
		Log.d(this.getClass().getSimpleName(), "getSettingOption");

		try {
			jsonCmd = "{ 'msg_id': 9, 'token': " + TokenID
					+ ", 'param': '" + setting + "' }";
			
			PrintWriter toServer = new PrintWriter(
					ctrlSocket.getOutputStream());
			toServer.println(jsonCmd);
			toServer.flush();
			Log.d(this.getClass().getSimpleName(), "getSettingOption: " + jsonCmd);
            InputStream fromServer = ctrlSocket.getInputStream();
            camResponse = readReply(fromServer);
            
            if(getCamReturn(camResponse, MSGID_GET_SETTING_OPTIONS) == 0){
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				String content = null;
				try {
					content = jObject.getString("options");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
            	options = getJsonStringArray(content);
            }
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }

		return options; 
	}
	
	/**
	 * Reads one setting's current value, or null when the reply is rejected or an IOException
	 * occurs.
	 */
	private synchronized String getSettingValue(String setting){
		String param = null;
		String camResponse = null;
		String command;

		Log.d(this.getClass().getSimpleName(), "getSettingValue");

		try {
			PrintWriter toServer = new PrintWriter(
					ctrlSocket.getOutputStream());
			command = "{ 'msg_id': 1, 'token': " + TokenID
					+ ", 'type': '" + setting + "' }";
			toServer.println(command);
			toServer.flush();
			Log.i("JsonProtocol", "getSettingValue: " + command);
            InputStream fromServer = ctrlSocket.getInputStream();
            camResponse = readReply(fromServer);
            
            if(getCamReturn(camResponse, MSGID_GET_CONFIG) == 0){
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				try {
					param = jObject.getString("param");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
            }
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }

		return param; 
	}
	
	/**
	 * Re-reads the video resolution options in a task and rebuilds the four parallel arrays; a
	 * failed read leaves the old arrays and fails the task.
	 */
	public ProtocolTask<Object> updateVideoResolution(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener onPtpTimedOutListener)
	{
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
                onPtpTimedOutListener, ProtocolTask.ID_CONFIG_VALUE, false)
		{
			@Override
			public void onRun()
			{
				String[] modes = getSettingOption("video_resolution");
				if (modes == null) {
					onFailed();
					return;
				}
				videoSizeModes = modes;
				int count = videoSizeModes.length;
				videoSizeModesStr = new String[count];
                videoSizeModesSizeStr = new String[count];
				videoSizeModesStrComplete = new String[count];
				videoSizeModesResId = new int[count];
				// An empty list leaves supportVideoSize as it was; it is only ever set to true.
				if(count > 0)
					supportVideoSize = true;
				for(int i=0; i<count; i++){
					videoSizeModesStr[i] = parseResolutionToString(videoSizeModes[i], true,false);
                    videoSizeModesSizeStr[i] = parseResolutionToStringSize(videoSizeModes[i], true);
					videoSizeModesStrComplete[i] = videoSizeModes[i];
					videoSizeModesResId[i] = parseResolutionToResId(videoSizeModes[i], true, true);
				}
				onSucceed(UPDATE_CONFIG);
			}
		};
		task.setOnResultListener(act);
		CameraViewerApplication.getInstance().submitTask(task);
		return task;
	}
	
	/**
	 * The photo counterpart of updateVideoResolution, rebuilding the image size arrays.
	 */
	public ProtocolTask<Object> updatePhotoSize(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener onPtpTimedOutListener)
	{
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
                onPtpTimedOutListener, ProtocolTask.ID_CONFIG_VALUE, false)
		{
			@Override
			public void onRun()
			{
				String[] modes = getSettingOption("photo_size");
				if (modes == null) {
					onFailed();
					return;
				}
				imageSizeModes = modes;
				int count = imageSizeModes.length;
				imageSizeModesStr = new String[count];
                imageSizeModesSizeStr = new String[count];
				imageSizeModesStrComplete = new String[count];
				imageSizeModesResId = new int[count];
				if(count > 0)
					supportImageSize = true;
				for(int i=0; i<count; i++){
					imageSizeModesStr[i] = parseResolutionToString(imageSizeModes[i], false, false);
                    imageSizeModesSizeStr[i] = parseResolutionToStringSize(imageSizeModes[i], false);
					imageSizeModesStrComplete[i] = imageSizeModes[i];
					imageSizeModesResId[i] = parseResolutionToResId(imageSizeModes[i], false, true);
				}
				onSucceed(UPDATE_CONFIG);
			}
		};
		task.setOnResultListener(act);
		CameraViewerApplication.getInstance().submitTask(task);
		return task;
	}

	/**
	 * Re-reads the current setting values in a task and reports UPDATE_CONFIG even when the read
	 * fails.
	 */
	public ProtocolTask<Object> updateConfigValue(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener onPtpTimedOutListener)
	{
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
                onPtpTimedOutListener, ProtocolTask.ID_CONFIG_VALUE, false)
		{
			@Override
			public void onRun()
			{
				getAllSetting();
				onSucceed(UPDATE_CONFIG);
			}
		};
		task.setOnResultListener(act);
		CameraViewerApplication.getInstance().submitTask(task);
		return task;
	}

	/**
	 * Re-reads the settings menu and updates current values and indices. It reuses the option
	 * arrays fetched by createConfigMenu, except the video resolution list, which it fetches
	 * again.
	 */
	private synchronized int getAllSetting(){
		int result = 0;
		Log.e(this.getClass().getSimpleName(), ">>> getAllSetting-->" + Thread.currentThread().getName());
		String param = null;
		String camResponse = null;
		String command;

		Log.d(this.getClass().getSimpleName(), "getAllSetting");

		try {
			PrintWriter toServer = new PrintWriter(
					ctrlSocket.getOutputStream());
			command = "{ 'msg_id': 3, 'token': " + TokenID + " }";
			toServer.println(command);
			toServer.flush();
            InputStream fromServer = ctrlSocket.getInputStream();
            camResponse = readReply(fromServer);

            result = getCamReturn(camResponse, MSGID_GET_ALL_SETTINGS);
            if(result == 0){
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				try {
					param = jObject.getString("param");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				JSONArray jArray = null;
				try {
					jArray = new JSONArray(param);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				// Each entry is one setting as object text, such as {"video_quality":"S.Fine"},
				// matched below by substring on the whole text.
				int n = jArray.length();

				for (int i = 0; i < n; ++i) {
					try {
						String setMenu = jArray.getString(i);
						// Branch order matters: "video_stamp_date" contains "video_stamp", so the
						// longer names are tested before the bare one.
						if(setMenu.contains("video_resolution")) {
							curVideoSizeMode = getJsonString(setMenu, "video_resolution");
							String[] modes = getSettingOption("video_resolution");
							if (modes == null)
								continue;
							videoSizeModes = modes;
							int count = videoSizeModes.length;
							videoSizeModesStr = new String[count];
							videoSizeModesSizeStr = new String[count];
							videoSizeModesStrComplete = new String[count];
							videoSizeModesResId = new int[count];
							if (count > 0)
								supportVideoSize = true;
							for (int j = 0; j < count; j++) {
								videoSizeModesStr[j] = parseResolutionToString(videoSizeModes[j], true, false);
								videoSizeModesSizeStr[j] = parseResolutionToStringSize(videoSizeModes[j], true);
								videoSizeModesStrComplete[j] = videoSizeModes[j];
								videoSizeModesResId[j] = parseResolutionToResId(videoSizeModes[j], true, true);
							}
						}
						else if (setMenu.contains("photo_size")){
							curImageSizeMode = getJsonString(setMenu, "photo_size");
						}
						else if(setMenu.contains("video_stamp_date")) {
							// getOptionIdx gives -1 when the value is not among the options
							// fetched earlier.
							String sVideoStampDate = getJsonString(setMenu, "video_stamp_date");
							int idx = getOptionIdx(videoStampDateOpt, sVideoStampDate);
							aVideoStampDate.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_DATE: " + sVideoStampDate);
						}
						else if(setMenu.contains("video_stamp_time")) {
							String sVideoStampTime = getJsonString(setMenu, "video_stamp_time");
							int idx = getOptionIdx(videoStampTimeOpt, sVideoStampTime);
							aVideoStampTime.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_TIME: " + sVideoStampTime);
						}
						else if(setMenu.contains("video_stamp_driverID")) {
							String sVideoStampDriverId = getJsonString(setMenu, "video_stamp_driverID");
							int idx = getOptionIdx(videoStampDriverIdOpt, sVideoStampDriverId);
							aVideoStampDriverId.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_DRIVERID: " + sVideoStampDriverId);
						}
						else if(setMenu.contains("video_stamp")) {
							// Reached only by entries that none of the longer stamp names matched
							// above.
							String sVideoStamp = getJsonString(setMenu, "video_stamp");
							int idx = getOptionIdx(videoStampOpt, sVideoStamp);
							aVideoStamp.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP: " + sVideoStamp);
						}
						else if(setMenu.contains("video_quality")) {
							String sVideoQuality = getJsonString(setMenu, "video_quality");
							int idx = getOptionIdx(videoQualityOpt, sVideoQuality);
							aVideoQuality.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_QUALITY: " + sVideoQuality);
						}

						else if(setMenu.contains("video_WDR")) {
							String sVideoWDR = getJsonString(setMenu, "video_WDR");
							int idx = getOptionIdx(videoWDROpt, sVideoWDR);
							aVideoWDR.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_WDR: " + sVideoWDR);
						}
						else if(setMenu.contains("photo_quality")) {
							String sPhotoQuality = getJsonString(setMenu, "photo_quality");
							int idx = getOptionIdx(photoQualityOpt, sPhotoQuality);
							aPhotoQuality.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_QUALITY: " + sPhotoQuality);
						}
						else if(setMenu.contains("photo_stamp_date")) {
							String sPhotoStampDate = getJsonString(setMenu, "photo_stamp_date");
							int idx = getOptionIdx(photoStampDateOpt, sPhotoStampDate);
							aPhotoStampDate.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DATE: " + sPhotoStampDate);
						}
						else if(setMenu.contains("photo_stamp_time")) {
							String sPhotoStampTime = getJsonString(setMenu, "photo_stamp_time");
							int idx = getOptionIdx(photoStampTimeOpt, sPhotoStampTime);
							aPhotoStampTime.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DATE: " + sPhotoStampTime);
						}
						else if(setMenu.contains("photo_stamp_driverID")) {
							String sPhotoStampDriverId = getJsonString(setMenu, "photo_stamp_driverID");
							int idx = getOptionIdx(photoStampDriverIdOpt, sPhotoStampDriverId);
							aPhotoStampDriverId.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DRIVERID: " + sPhotoStampDriverId);
						}
						else if(setMenu.contains("photo_stamp")) {
							// Again reached only after the three longer photo stamp names failed
							// to match.
							String sPhotoStamp = getJsonString(setMenu, "photo_stamp");
							int idx = getOptionIdx(photoStampOpt, sPhotoStamp);
							aPhotoStamp.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP: " + sPhotoStamp);
						}
						else if(setMenu.contains("timelapse_video")){
							curVideoTimelapse = getJsonString(setMenu, "timelapse_video");
						}
						else if(setMenu.contains("timelapse_photo")){
							curPhotoTimelapse = getJsonString(setMenu, "timelapse_photo");
						}
						else if(setMenu.contains("capture_mode")){
							// The capture mode index is refreshed from the option list read during
							// connect.
							curCaptureMode = getJsonString(setMenu, "capture_mode");
							int idx = getOptionIdx(captureMode, curCaptureMode);
							aCaptureMode.set(idx);
						}
						else if(setMenu.contains("microphone")) {
							String sMicrophone = getJsonString(setMenu, "microphone");
							int idx = getOptionIdx(microphoneOpt, sMicrophone);
							aMicrophone.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_MICROPHONE: " + sMicrophone);
						}
						else if(setMenu.contains("language")) {
							String sLanguage = getJsonString(setMenu, "language");
							int idx = getOptionIdx(languageOpt, sLanguage);
							aLanguage.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_LANGUAGE: " + sLanguage);
						}
						else if(setMenu.contains("default_setting")) {
							// default_setting carries no value to read; its presence marks
							// support.
							aDefaultSetting.set(1);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_DEFAULT_SETTING");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            }
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }

		return result;
	}

	/**
	 * Returns the position of setting in options, or -1 when it is absent; options must be
	 * non-null, so the list must have been fetched first.
	 */
	private int getOptionIdx(String[] options, String setting){
		Log.d(this.getClass().getSimpleName(), "getOptionIdx");
		int idx = -1;

		int n = options.length;
		for( int i = 0; i < n; i++){
			if(options[i].contentEquals(setting)){
				idx = i;
				break;
			}
		}

		return idx;
	}

	/**
	 * Reads the settings menu during connect. It loads local preferences, space, battery and zoom,
	 * then for each menu entry fetches the option list and stores the current value's index, or
	 * the raw value for sizes and timelapse.
	 */
	private synchronized int createConfigMenu() {

		int result = 0;
		Log.e(getClass().getSimpleName(),">>> getSettingMenu-->"+ Thread.currentThread().getName());
		String camResponse = null;

		Log.d(getClass().getSimpleName(),"getSettingMenu");
		try {
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());

			// msg_id 3 requests the setting menu
			toServer.println("{ 'msg_id': 3, 'token': " + TokenID + " }");
			toServer.flush();

			InputStream fromServer = ctrlSocket.getInputStream();
			camResponse = readReply(fromServer);
			// The whole setup below runs only when the menu reply is accepted.
			result = getCamReturn(camResponse, MSGID_GET_ALL_SETTINGS);
			if (result == 0) {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				String param = null;
				try {
					param = jObject.getString("param");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				JSONArray jArray = null;
				try {
					jArray = new JSONArray(param);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				{
					// Local preferences are loaded before the camera entries and do not depend on
					// them.
					getFileSort();
					Log.i("JsonProtocol", "createConfigMenu: FILE_SORT: " + aFileSort);
				}

				if (Config.PLAYBACK_SUPPORT) {
					getPlayBack();
					Log.i("JsonProtocol", "createConfigMenu: PLAYBACK: " + aPlayBack);
				}
				if (Config.DOWNLOAD_SIZE) {
					getDownloadSize();
					Log.i("JsonProtocol", "createConfigMenu: DOWNLOAD_SIZE: " + aDownloadSize);
				}
				if (Config.WIFI_CONFIG_SUPPORT) {
					getWifiSettings();
					Log.i("JsonProtocol", "createConfigMenu: WIFI_CONFIG: " + aWifiConfig);
				}

				// Each of these queries is a separate round trip on the control socket.
				totalSpaceSize = getTotalSpace();
				freeSpaceSize = getFreeSpace();
				CameraViewerApplication.getInstance().battery.set(getBatteryLevel());
				sMaxZoom = getDigitalZoomInfo(ZOOM_MAX);
				// A failed read gives "-1", so zoom becomes -1 and supportZoom() then reports
				// false.
				zoom.set(Integer.parseInt(getDigitalZoomInfo(ZOOM_CURRENT)));

				int n = jArray.length();
				// Branch order follows the same rule as getAllSetting: longer names such as
				// "photo_stamp_date" are tested before "photo_stamp".
				for (int i = 0; i < n; i++) {

					String setMenu = null;
					try {
						setMenu = jArray.getString(i);
						if (setMenu.contains("video_resolution")) {
							// The option list is fetched for each menu entry that names a setting,
							// one round trip per entry.
							videoSizeModes = getSettingOption("video_resolution");
							final int count = videoSizeModes.length;
							videoSizeModesStr = new String[count];
							videoSizeModesSizeStr = new String[count];
							videoSizeModesStrComplete = new String[count];
							videoSizeModesResId = new int[count];
							if (count > 0) {
								supportVideoSize = true;
							}
							// The current resolution is stored as raw text; the labels are derived
							// from it when asked.
							curVideoSizeMode = getJsonString(setMenu, "video_resolution");
							for (int j = 0; j < count; j++) {
								videoSizeModesStr[j] = parseResolutionToString(videoSizeModes[j], true, false);
								videoSizeModesSizeStr[j] = parseResolutionToStringSize(videoSizeModes[j], true);
								videoSizeModesStrComplete[j] = videoSizeModes[j];
								videoSizeModesResId[j] = parseResolutionToResId(videoSizeModes[j], true, true);
							}
						} else if (setMenu.contains("photo_size")) {
							imageSizeModes = getSettingOption("photo_size");
							final int count = imageSizeModes.length;
							imageSizeModesStr = new String[count];
							imageSizeModesSizeStr = new String[count];
							imageSizeModesStrComplete = new String[count];
							imageSizeModesResId = new int[count];
							if (count > 0) {
								supportImageSize = true;
							}
							curImageSizeMode = getJsonString(setMenu, "photo_size");
							for (int j = 0; j < count; j++) {
								imageSizeModesStr[j] = parseResolutionToString(imageSizeModes[j], false, false);
								imageSizeModesSizeStr[j] = parseResolutionToStringSize(imageSizeModes[j], false);
								imageSizeModesStrComplete[j] = imageSizeModes[j];
								imageSizeModesResId[j] = parseResolutionToResId(imageSizeModes[j], false, true);

							}
						} else if (setMenu.contains("video_stamp_date")) {

							videoStampDateOpt = getSettingOption("video_stamp_date");
							String sVideoStampDate = getJsonString(setMenu, "video_stamp_date");
							int idx = getOptionIdx(videoStampDateOpt,sVideoStampDate);
							aVideoStampDate.set(idx);

							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_DATE: " + sVideoStampDate);

						}
						else if (setMenu.contains("video_stamp_time")) {

							videoStampTimeOpt = getSettingOption("video_stamp_time");
							String sVideoStampTime = getJsonString(setMenu, "video_stamp_time");
							int idx = getOptionIdx(videoStampTimeOpt,sVideoStampTime);
							aVideoStampTime.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_TIME: " + sVideoStampTime);
						}
						else if (setMenu.contains("video_stamp_driverID")) {

							videoStampDriverIdOpt = getSettingOption("video_stamp_driverID");
							String sVideoStampDriverId = getJsonString(setMenu, "video_stamp_driverID");
							int idx = getOptionIdx(videoStampDriverIdOpt,sVideoStampDriverId);
							aVideoStampDriverId.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_DRIVERID: " + sVideoStampDriverId);
						}
						else if (setMenu.contains("video_stamp")) {

							videoStampOpt = getSettingOption("video_stamp");
							String sVideoStamp = getJsonString(setMenu, "video_stamp");
							int idx = getOptionIdx(videoStampOpt,sVideoStamp);
							aVideoStamp.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP: " + sVideoStamp);
						}
						else if (setMenu.contains("video_quality")) {

							videoQualityOpt = getSettingOption("video_quality");
							String sVideoQuality = getJsonString(setMenu, "video_quality");
							int idx = getOptionIdx(videoQualityOpt,sVideoQuality);
							aVideoQuality.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_QUALITY: " + sVideoQuality);
						}
						else if (setMenu.contains("video_WDR")) {
							videoWDROpt = getSettingOption("video_WDR");
							String sVideoWDR = getJsonString(setMenu, "video_WDR");
							int idx = getOptionIdx(videoWDROpt,sVideoWDR);
							aVideoWDR.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_WDR: " + sVideoWDR);
						}
						else if (setMenu.contains("photo_quality")) {
							photoQualityOpt = getSettingOption("photo_quality");
							String sPhotoQuality = getJsonString(setMenu, "photo_quality");
							int idx = getOptionIdx(photoQualityOpt,sPhotoQuality);
							aPhotoQuality.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_QUALITY: " + sPhotoQuality);
						}
						else if (setMenu.contains("photo_stamp_date")) {

							photoStampDateOpt = getSettingOption("photo_stamp_date");
							String sPhotoStampDate = getJsonString(setMenu, "photo_stamp_date");
							int idx = getOptionIdx(photoStampDateOpt,sPhotoStampDate);
							aPhotoStampDate.set(idx);

							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DATE: " + sPhotoStampDate);

						}
						else if (setMenu.contains("photo_stamp_time")) {

							photoStampTimeOpt = getSettingOption("photo_stamp_time");
							String sPhotoStampTime = getJsonString(setMenu, "photo_stamp_time");
							int idx = getOptionIdx(photoStampTimeOpt,sPhotoStampTime);
							aPhotoStampTime.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_TIME: " + sPhotoStampTime);
						}
						else if (setMenu.contains("photo_stamp_driverID")) {

							photoStampDriverIdOpt = getSettingOption("photo_stamp_driverID");
							String sPhotoStampDriverId = getJsonString(setMenu, "photo_stamp_driverID");
							int idx = getOptionIdx(photoStampDriverIdOpt,sPhotoStampDriverId);
							aPhotoStampDriverId.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DRIVERID: " + sPhotoStampDriverId);
						}
						else if (setMenu.contains("photo_stamp")) {

							photoStampOpt = getSettingOption("photo_stamp");
							String sPhotoStamp = getJsonString(setMenu, "photo_stamp");
							int idx = getOptionIdx(photoStampOpt,sPhotoStamp);
							aPhotoStamp.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP: " + sPhotoStamp);
						}
						else if (setMenu.contains("timelapse_video")) {
							// Timelapse support requires at least one option; the current value is
							// kept as text for connect to compare with "off".
							videoTimelapse = getSettingOption("timelapse_video");
							if (videoTimelapse.length > 0)
								supportVideoTimelapse = true;
							curVideoTimelapse = getJsonString(setMenu, "timelapse_video");

						} else if (setMenu.contains("timelapse_photo")) {
							photoTimelapse = getSettingOption("timelapse_photo");
							if (photoTimelapse.length > 0)
								supportPhotoTimelapse = true;
							curPhotoTimelapse = getJsonString(setMenu, "timelapse_photo");

						}
						else if (setMenu.contains("capture_mode")) {

							// The list fetched here is the one setCaptureMode and getAllSetting
							// index later.
							captureMode = getSettingOption("capture_mode");
							if (captureMode.length > 0)
								supportCaptureMode = true;
							curCaptureMode = getJsonString(setMenu, "capture_mode");
							int idx = getOptionIdx(captureMode,curCaptureMode);
							aCaptureMode.set(idx);

						}
						else if (setMenu.contains("microphone")) {

							microphoneOpt = getSettingOption("microphone");
							String sMicrophone = getJsonString(setMenu, "microphone");
							int idx = getOptionIdx(microphoneOpt,sMicrophone);
							aMicrophone.set(idx);

							Log.i("JsonProtocol", "createConfigMenu: CONFIG_MICROPHONE: " + sMicrophone);

						}
						else if (setMenu.contains("language")) {
							languageOpt = getSettingOption("language");
							String sLanguage = getJsonString(setMenu, "language");
							int idx = getOptionIdx(languageOpt,sLanguage);
							aLanguage.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_LANGUAGE: " + sLanguage);
						}
						else if (setMenu.contains("default_setting")) {
							// Marks support without fetching options.
							aDefaultSetting.set(1);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_DEFAULT_SETTING");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The accepted-menu path returns here; the final return covers rejected replies
				// and IOExceptions.
				return result;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// Strips trailing zeros after the decimal point (and the point itself when nothing remains)
	private String parseTimer(String value) {
		try {
			StringBuilder sb = new StringBuilder();
			boolean zeroPart = true;
			boolean findZero = false;

			// Scans from the end. Zeros at the end of the fraction are dropped, and a point left
			// with nothing after it is dropped too. "2.50s" becomes "2.5s", "1.000s" becomes "1s",
			// and "0.0s" becomes "0s", which is replaced by the timer-off label.
			for (int i = value.length() - 1; i >= 0; i--) {
				String str = value.substring(i, i + 1);
				if (str.equals("0")) {
					if (zeroPart)
						findZero = true;
					else
						sb.append(str);
				} else if (str.equals(".") && zeroPart) {
					zeroPart = false;
					findZero = false;
				} else {
					if (findZero) {
						zeroPart = false;
						findZero = false;
					}
					sb.append(str);
				}
			}

			String str = sb.reverse().toString();
			if (str.equals("0s")) {
				str = timerOffStr;
			}
			return str;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Maps a size string to a drawable. With isBar true the result is always resolution_bg, and
	 * every call in this class passes true.
	 */
	private int parseResolutionToResId(String imageSize, boolean isVideo, boolean isBar){

		int resID = R.drawable.resolution_bg;
		if (imageSize == null)
			return resID;
		if (isBar ){
			return resID;
		}
		if (!isVideo) {
			if (imageSize.equals("16M (4608x3456 4:3)")){
				resID = R.drawable.resolution_m16;
			}else if (imageSize.equals("3.8M (2304x1536 3:2)")){
				resID = R.drawable.resolution_m38;
			}else if (imageSize.equals("3M (2048x1536 4:3)")){
				resID = R.drawable.resolution_m3;
			}else if (imageSize.equals("2.8M (2304x1296 16:9)")){
				resID = R.drawable.resolution_m28;
			}else if (imageSize.equals("0.3M (640x480 4:3)")){
				resID = R.drawable.resolution_m03;
			}else if (imageSize.equals("2.8M (1920x1440 4:3)")){
				resID = R.drawable.resolution_bg;
			}else if (imageSize.equals("2.5M (1920x1280 3:2)")){
				resID = R.drawable.resolution_bg;
			}else if (imageSize.equals("2.1M (1920x1080 16:9)")){
				resID = R.drawable.resolution_bg;
			}else{
				resID = R.drawable.resolution_bg;
			}
		}
		// Video sizes pick a drawable by resolution and frame rate; a 1280x720 or 1920x1080 size
		// with an unlisted rate falls back to 60P and 30P respectively.
		if (isVideo) {
			if (imageSize.equals("2304x1296 30P 16:9")){
				resID = R.drawable.resolution_2304_30p;
			}else if (imageSize.equals("432x240 120P 16:9")){
				resID = R.drawable.resolution_432_120p;
			}else if (imageSize.contains("1280x720")){
				if (imageSize.contains("30P")){
					resID = R.drawable.resolution_1280_30p;
				}else if (imageSize.contains("60P")){
					resID = R.drawable.resolution_1280_60p;
				}else if (imageSize.contains("120P")){
					resID = R.drawable.resolution_1280_120p;
				}else {
					resID = R.drawable.resolution_1280_60p;
				}

			}
			else if (imageSize.contains("1920x1080")){
				if (imageSize.contains("30P")){
					resID = R.drawable.resolution_1920_30p;
				}else if (imageSize.contains("40P")){
					resID = R.drawable.resolution_1920_40p;
				}else if (imageSize.contains("45P")){
					resID = R.drawable.resolution_1920_45p;
				}else if (imageSize.contains("60P")){
					resID = R.drawable.resolution_1920_60p;
				}else {
					resID = R.drawable.resolution_1920_30p;
				}
			}else{
				resID = R.drawable.resolution_bg;
			}
		}
		return resID;
	}
	/**
	 * Builds a short label: for photos the megapixel figure, and for videos the frame rate, or a
	 * longer name when isDetail is set. A null size gives "".
	 */
	private String parseResolutionToString(String imageSize, boolean isVideo, boolean isDetail){
		String resultStr = "";
		if(imageSize == null){
			return resultStr;
		}
		if(!isVideo) {
			//parse image size
			if (imageSize.contains("16M")) {
				// First match wins, so labels that end in a shorter one come first: "4.5M" before
				// "5M", "1.2M" before "2M", "12M" before "2M". "16M (4608x3456 4:3)" gives "16M",
				// and one-digit labels such as " 6M" carry a leading space.
				resultStr = "16M";
			}else if (imageSize.contains("13M")) {
				resultStr = "13M";
			}else if (imageSize.contains("3.8M")) {
				resultStr = "3.8M";
			}else if(imageSize.contains("2.8M")){
				resultStr = "2.8M";
			}else if(imageSize.contains("2.5M")){
				resultStr = "2.5M";
			}else if(imageSize.contains("2.1M")){
				resultStr = "2.1M";
			}else if(imageSize.contains("2.4M")){
				resultStr = "2.4M";
			}else if(imageSize.contains("1.3M")){
				resultStr = "1.3M";
			}else if(imageSize.contains("7.2M")){
				resultStr = "7.2M";
			}else if(imageSize.contains("12M")){
				resultStr = "12M";
			}else if(imageSize.contains("8.5M")){
				resultStr = "8.5M";
			}else if(imageSize.contains("0.9M")){
				resultStr = "0.9M";
			}else if(imageSize.contains("1.7M")){
				resultStr = "1.7M";
			}else if(imageSize.contains("1.4M")){
				resultStr = "1.4M";
			}else if(imageSize.contains("6M")){
				resultStr = " 6M";
			}else if(imageSize.contains("13.7M")){
				resultStr = "13.7M";
			}else if(imageSize.contains("7M")){
				resultStr = " 7M";
			}else if(imageSize.contains("12.2M")){
				resultStr = "12.2M";
			}else if(imageSize.contains("10.3M")){
				resultStr = "10.3M";
			}else if (imageSize.contains("0.3M")){
				resultStr = "0.3M";
			}else if(imageSize.contains("1.8M")){
				resultStr = "1.8M";
			}else if(imageSize.contains("8M")){
				resultStr = " 8M";
			}else if(imageSize.contains("4M")){
				// An unmatched photo size falls through to " 2M" at the end.
				resultStr = " 4M";
			}else if(imageSize.contains("4.5M")){
				resultStr = "4.5M";
			}
			else if(imageSize.contains("5M")){
				resultStr = " 5M";
			}else if(imageSize.contains("2.3M")){
				resultStr = "2.3M";
			}else if(imageSize.contains("3M")){
				resultStr = " 3M";
			}else if(imageSize.contains("1.2M")){
				resultStr = "1.2M";
			}
			else if (imageSize.contains("2M")) {
				resultStr = " 2M";
			}else if(imageSize.contains("9M")){
				resultStr = " 9M";
			}
			else {
				resultStr = " 2M";
			}
		}
		if (isVideo){
			// Detailed video names are given for a few exact strings and for 720P and 1080P sizes;
			// anything else stays "".
			if (isDetail){
				if(imageSize.equals("2304x1296 30P 16:9")) {
					resultStr = "2304x1296 30P";
				}
				else if(imageSize.equals("432x240 120P 16:9")) {
					resultStr = "432x240 120P";
				}
				else if(imageSize.equals("2560x1440 30P 16:9")) {
					resultStr = "2560x1440 30P";
				}
				else if(imageSize.equals("2560x1080 30P 21:9")) {
					resultStr = "2560x1080 30P";
				}
				else if (imageSize.contains("1280x720")) {
					if(imageSize.contains("30P")){
						resultStr = "HD 720P 30fps";
					}else if(imageSize.contains("60P")){
						resultStr = "HD 720P 60fps";
					}
					else if(imageSize.contains("120P")){
						resultStr = "HD 720P 120fps";
					}else {
						resultStr = "HD";
					}
				} else if (imageSize.contains("1920x1080")) {
					if(imageSize.contains("30P")){
						resultStr = "FHD 1080P 30fps";
					}else if(imageSize.contains("40P")){
						resultStr = "FHD 1080P 40fps";
					}else if(imageSize.contains("45P")){
						resultStr = "FHD 1080P 45fps";
					}
					else if(imageSize.contains("60P")){
						resultStr = "FHD 1080P 60fps";
					}
					else if(imageSize.contains("60I")){
						resultStr = "FHD 1080P 60I";
					}
					else {
						resultStr = "FHD";
					}
				}

			}else{
				// "240P" is tested before "40P" because it contains it, so "1280x720 240P" gives
				// "240P"; no match gives "30P".
				if(imageSize.contains("30P")){
					resultStr = "30P";
				}else if(imageSize.contains("25P")){
					resultStr = "25P";
				}else if(imageSize.contains("50P")){
					resultStr = "50P";
				}else if(imageSize.contains("240P")){
					resultStr = "240P";
				}else if(imageSize.contains("40P")){
					resultStr = "40P";
				}

				else if(imageSize.contains("45P")){
					resultStr = "45P";
				}else if(imageSize.contains("60P")){
					resultStr = "60P";
				}
				else if(imageSize.contains("60I")){
					resultStr = "60I";
				}
				else if(imageSize.contains("48P")){
					resultStr = "48P";
				}else if(imageSize.contains("24P")){
					resultStr = "24P";
				}
				else if(imageSize.contains("15P")){
					resultStr = "15P";
				}
				else if(imageSize.contains("120P")){
					resultStr = "120P";
				}
				else	resultStr = "30P";
			}
		}
		else{
			// For photos with isDetail the full size string is appended in parentheses, giving for
			// example "16M (16M (4608x3456 4:3))".
			if(isDetail){
				resultStr=resultStr+" ("+imageSize+")";
			}
		}
		return  resultStr;
	}
 	/**
 	 * Picks the pixel dimensions out of a size string. Narrower values are padded with spaces to
 	 * nine characters, such as "  640x480". Unmatched photos give "1920x1080", and unmatched
 	 * videos give "".
 	 */
 	private String parseResolutionToStringSize(String imageSize, boolean isVideo){
		String resultStr = "";
		if(imageSize == null){
			return resultStr;
		}
		if(!isVideo) {
			//parse image size
			if (imageSize.contains("1920x1440")) {
				resultStr = "1920x1440";
			}else if (imageSize.contains("1920x1280")) {
				resultStr = "1920x1280";
			}else if (imageSize.contains("1920x1080")) {
				resultStr = "1920x1080";
			}else if(imageSize.contains("2048x1152")){
				resultStr = "2048x1152";
			}else if(imageSize.contains("1332x998")){
				resultStr = "1332x998";
			}else if(imageSize.contains("3648x2052")){
				resultStr = "3648x2052";
			}else if (imageSize.contains("4608x3456")){
				resultStr = "4608x3456";
			}
			else if (imageSize.contains("4608x3072")){
				resultStr = "4608x3072";
			}
			else if (imageSize.contains("4608x2592")){
				resultStr = "4608x2592";
			}
			else if (imageSize.contains("4000x3000")){
				resultStr = "4000x3000";
			}
			else if (imageSize.contains("3648x2432")){
				resultStr = "3648x2432";
			}
			else if (imageSize.contains("1280x720")) {
				resultStr = " 1280x720";
			}else if(imageSize.contains("1600x1200")){
				resultStr = "1600x1200";
			}else if(imageSize.contains("1600x1066")){
				resultStr = "1600x1066";
			}
			else if(imageSize.contains("1600x900")){
				resultStr = " 1600x900";
			}
			else if(imageSize.contains("3264x2448")){
				resultStr = "3264x2448";
			}
			else if(imageSize.contains("3264x2176")){
				resultStr = "3264x2176";
			}
			else if(imageSize.contains("3264x1836")){
				resultStr = "3264x1836";
			}
			else if(imageSize.contains("640x480")){
				resultStr = "  640x480";
			}
			else if(imageSize.contains("4384x3288")){
				resultStr = "4384x3288";
			}
			else if(imageSize.contains("4384x2922")){
				resultStr = "4384x2922";
			}
			else if(imageSize.contains("4384x2466")){
				resultStr = "4384x2466";
			}
			else if(imageSize.contains("4000x2250")){
				resultStr = "4000x2250";
			}
			else if(imageSize.contains("4800x2700")){
				resultStr = "4800x2700";
			}
			else if(imageSize.contains("2048x1536")){
				resultStr = "2048x1536";
			}
			else if(imageSize.contains("2304x1536")){
				resultStr = "2304x1536";
			}
			else if(imageSize.contains("2304x1296")){
				resultStr = "2304x1296";
			}
			else if(imageSize.contains("2560x720")){
				resultStr = "2560x720";
			}
			else if(imageSize.contains("2560x1080")){
				resultStr = "2560x1080";
			}
			else if(imageSize.contains("2688x1512")){
				resultStr = "2688x1512";
			}
			else if(imageSize.contains("2592x1944")){
				resultStr = "2592x1944";
			}
			else if(imageSize.contains("2592x1728")){
				resultStr = "2592x1728";
			}
			else if(imageSize.contains("2592x1458")){
				resultStr = "2592x1458";
			}
			else if(imageSize.contains("1296x972")){
				resultStr = " 1296x972";
			}
			else {
				resultStr = "1920x1080";
			}
		}
		if (isVideo){
			// First match wins, so a string holding two resolutions yields the one tested first.
			if (imageSize.contains("2304x1296")) {
				resultStr = "2304x1296";
			}
			else if (imageSize.contains("432x240")) {
				resultStr = "  432x240";
			}
			else if (imageSize.contains("1280x720")) {
				resultStr = " 1280x720";
			}
			else if (imageSize.contains("1920x1080")) {
				resultStr = "1920x1080";
			}
			else if (imageSize.contains("2560x1440")) {
				resultStr = "2560x1440";
			}
			else if (imageSize.contains("2560x1080")) {
				resultStr = "2560x1080";
			}
			else if (imageSize.contains("1600x1200")) {
				resultStr = "1600x1200";
			}
			else if(imageSize.contains("1440x1080")){
				resultStr = "1440x1080";
			}
			else if (imageSize.contains("1600x900")) {
				resultStr = " 1600x900";
			}
			else if(imageSize.contains("848x480")){
				resultStr = "  848x480";
			}
			else if(imageSize.contains("720x480")){
				resultStr = "  720x480";
			}
			else if(imageSize.contains("1280x960")){
				resultStr = " 1280x960";
			}
			else if(imageSize.contains("960x540")){
				resultStr = "  960x540";
			}
			else if(imageSize.contains("720x400")){
				resultStr = "  720x400";
			}
			else if(imageSize.contains("640x360")){
				resultStr = "  640x360";
			}
			else if(imageSize.contains("640x480")){
				resultStr = "  640x480";
			}
			else if(imageSize.contains("432x240")){
				resultStr = "  432x240";
			}
			else if(imageSize.contains("320x240")){
				resultStr = "  320x240";
			}
			else if(imageSize.contains("352x240")){
				resultStr = "  352x240";
			}

		}

		return  resultStr;
}

	/**
	 * Renames the two older keys to their newer forms; every other key and null pass through
	 * unchanged.
	 */
	private String switchAmbaApiTo2(String key){
		if(key == null){
			return key;
		}

		if(key.equals("size")){
			key = "photo_size";
		}
		else if(key.equals("video resolution")){
			key = "video_resolution";
		}

		return key;
	}

	public boolean supportFlash() {
        return supportFlash;
    }

    /**
     * The flash capability checks return fixed values.
     */
    public boolean supportFlashAuto() {
        return false;
    }
    public boolean supportFlashOn() {
        return false;
    }
    public boolean supportFlashOff() {
        return false;
    }

    public boolean supportFlashRedEye() {
        return false;
    }
    public String getCurrentFlashMode() {
        return curFlashMode;
    }

    /**
     * Recomputed on each call: any zoom of 0 or more counts as support, and the -1 left by a
     * failed read does not.
     */
    public boolean supportZoom() {
		if(zoom.get()>=0)	supportZoom = true;
		else supportZoom=false;
       return supportZoom;
    }

	public boolean supportTimer() {
		return supportTimer;
	}

	public String[] getTimerModes() {
		return timerModes;
	}

	public String[] getTimerModesStr() {
		return timerModesStr;
	}

	/**
	 * Timer access is guarded by KEY.
	 */
	public String getCurrentTimer() {
		synchronized (KEY) {
			return curTimerMode;
		}
	}

	public void setTimer(String newTimer) {
		synchronized (KEY) {
			curTimerMode = newTimer;
		}
	}

	//for image
    public boolean supportImageSize() {
        return supportImageSize;
    }
	public String[] getImageSize() {
		return imageSizeModes;
	}

    public String[] getImageStr() {
		return imageSizeModesStr;
	}

	public String[] getImageSizeStr() {
		return imageSizeModesSizeStr;
	}

	public String[] getImageSizeStrComplete() {
		return imageSizeModesStrComplete;
	}

	public int[] getImageSizeResId() {
		return imageSizeModesResId;
	}

    /**
     * These are derived from the raw current size on each call; before any menu read the raw value
     * is null and they give "".
     */
    public String getCurrentImageSizeNoDetail() {
		return parseResolutionToString(curImageSizeMode,false,false);
    }

    public String getCurrentImageSize() {
		return parseResolutionToStringSize(curImageSizeMode,false);
    }

    public int getCurrentImageSizeResId() {
		return parseResolutionToResId(curImageSizeMode, false, true);
    }

	//for video
	public boolean supportVideoSize() {
		return supportVideoSize;
	}

    public String[] getVideoSize() {
		return videoSizeModes;
	}

	public String[] getVideoStr() {
		return videoSizeModesStr;
	}

	public String[] getVideoSizeStr() {
		return videoSizeModesSizeStr;
	}

	public int[] getVideoSizeResId() {
		return videoSizeModesResId;
	}

	public String[] getVideoSizeStrComplete() {
		return videoSizeModesStrComplete;
	}

	/**
	 * Frame-rate label for the current video size, such as "60P".
	 */
	public String getCurrentVideoSizeNoFps() {
		return parseResolutionToString(curVideoSizeMode,true,false);
	}

	public String getCurrentVideoSize() {
		return parseResolutionToStringSize(curVideoSizeMode,true);
	}
	public String getCurVideoSizeStrComplete() {
		return curVideoSizeMode;
	}

	public int getCurrentVideoSizeResId() {
		return parseResolutionToResId(curVideoSizeMode, true, true);
	}

	/**
	 * Written under KEY; retrieveFile reads the value between reads to honour a cancel.
	 */
	public void setCancelDownload(int isCancel){
		synchronized (KEY){
			isCancelDownload = isCancel;
		}
	}

	public int getCancelDownload(){
		return isCancelDownload ;
	}

	public String[] getVideoTimelapse() {
		return videoTimelapse;
	}

	public String getCurrentVideoTimelapse() {
		return curVideoTimelapse;
	}

	public boolean supportVideoTimelapse(){
		return supportVideoTimelapse;
	}

	public String[] getPhotoTimelapse() {
		return photoTimelapse;
	}

	public String getCurrentPhotoTimelapse() {
		return curPhotoTimelapse;
	}

	public boolean supportPhotoTimelapse(){
		return supportPhotoTimelapse;
	}

	/**
	 * Stores the index and the option text locally before the camera answers, then sends the text
	 * through setConfigValue; the sync argument is passed as liveStream.
	 */
	public ProtocolTask<Object> setCaptureMode(ExtendedActivity act,int setValue,boolean sync) {
		Log.i("JsonProtocol","setCaptureMode: "+setValue);
		aCaptureMode.set(setValue);
		curCaptureMode = captureMode[setValue];
		return setConfigValue(act, act,"capture_mode", captureMode[setValue], sync);
	}

	public int getCaptureModeInt(){
		return aCaptureMode.get();
	}

	public String[] getCaptureMode() {
		return captureMode;
	}

	public String getCurrentCaptureMode() {
		return curCaptureMode;
	}

	public boolean supportCaptureMode(){
		return supportCaptureMode;
	}
    public boolean isConnected() {
        return connected.get();
    }

	public String getNoSdStr(){
		return noSdStr;
	}
    public boolean isLiveView(){
    	return isLiveView;
	}

	public Future handleVfStart(final ExtendedActivity act,final ProtocolTask.OnPtpTimedOutListener timeoutListener,final boolean playRtspLive) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,timeoutListener, ProtocolTask.ID_HANDLE_VF_START, true) {
			@Override
			public void onRun() {
				// go on only while the UI lock is in state 1 or 2
				if(CameraViewerApplication.getInstance().getLockUI() != 1 && CameraViewerApplication.getInstance().getLockUI() != 2) {
					return;
				}
				// Lock state 0 here means a second call returns at once until another vf_stop or
				// record event sets the lock again.
				CameraViewerApplication.getInstance().setLockUI(0);
				//start stream encoding
				if(!getAppStatus().equals("record")) {
					setStreamEncode("start", true);

					// The status is read again after the forced start, so a recording that began
					// meanwhile is reported.
					String tempSatus=getAppStatus();
					if(tempSatus.equals("record"))
						JsonProtocol.this.eventListener.updateRecordStatus(true,tempSatus);
				}
				// start rtsp live streaming
				if(playRtspLive){
					CameraViewerApplication.getInstance().getRtspProtocol().play(act,timeoutListener);
					// State 3 follows a started RTSP play.
					CameraViewerApplication.getInstance().setLockUI(3);
				}
				onSucceed(0);
			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}

	public String getSecPosfix() {
		return secPosfix;
	}
	public String getMediaFolder() {
		return mediaFolder;
	}

	public String getEventFolder() {
		return eventFolder;
	}
	public String getLogoPath(){
		return logo;
	}
	public Double getApiVersion(){
		return apiVersion;
	}

    /**
     * One camera file: its location, size and type, its date, its thumbnail name and whether it
     * has been downloaded. getFileMediaInfo fills most fields, and the defaults hold until then.
     */
    public static class ImageRef {
        String folder, name, smallVideoName;
        /**
         * Default date and resolution until getFileMediaInfo replaces them; the date is compared
         * on each query to detect a changed file.
         */
        String date = "2013-01-01 00:00:00";
        String duration;
        String resolution = "1920x1080";
        long fileSize, thumbSize;
        long downloadSize;
        int type; // 1: image
        int eventType = 0; // 1: event, 2: emergency
        String thumbName;
        boolean isDownloaded, isSmallDownloaded, hasSmallVideo;
        boolean isCacheDownloaded;

        public String getSrcFolder() {
            return folder;
        }

        public String getSrcFileName() {
            return name;
        }

        public String getSmallVideoName() {
            return smallVideoName;
        }

        public long getPreviewSize() {
            return thumbSize;
        }

        public long getSize() {
            return fileSize;
        }

        public long getDownloadSize() {
            return downloadSize;
        }

        /**
         * For example, "A.JPG" gives "thumb_A.JPG".
         */
        public String getPreviewFileName() {
            return "thumb_" + name;
        }

        public String getFileName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public void setResolution(String res) {
            resolution = res;
        }

        public void setFileSize(long size) {
            fileSize = size;
        }

        public void setFileName(String fileName) {
            name = fileName;
        }

        public void setSrcFolder(String folderName) {
            folder = folderName;
        }

        public void setType(int dataType) {
            type = dataType;
        }

        public void setIsDownloaded(boolean status) {
            isDownloaded = status;
        }

        public boolean getIsDownloaded() {
            return isDownloaded;
        }

        public void setIsCacheDownloaded(boolean status) {
            isCacheDownloaded = status;
        }

        public boolean getIsCacheDownloaded() {
            return isCacheDownloaded;
        }

        public void setIsSmallDownloaded(boolean status) {
            isSmallDownloaded = status;
        }

        public boolean getIsSmallDownloaded() {
            return isSmallDownloaded;
        }

        public boolean getHasSmallVideo() {
            return hasSmallVideo;
        }

        public boolean isImage() {
            return type == IMAGEREF_TYPE_PHOTO;
        }

        public boolean isEventType() {
            return eventType == ITEM_TYPE_EVENT;
        }

        public boolean isEmergencyType() {
            return eventType == ITEM_TYPE_EMERGENCY;
        }

        public String getModifiedTime() {
            return date;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String dValue) {
            duration = dValue;
        }

        public String getResolution() {
            return resolution;
        }
    }

    /**
     * Loads the Wi-Fi mode, SSID and password from the newly written config file when it is
     * non-empty, otherwise from the original. With neither file present the mode index is set to 0
     * and the statics are left as they were.
     */
    public void getWifiSettings() {
        BufferedReader br = null;
        File tempFile = CameraViewerApplication.getInstance().getWifiConfFile();
        File newFile = CameraViewerApplication.getInstance().getNewWifiConfFile();

        String path = null;
        if ((newFile.exists()) && (newFile.length() > 0)) {
            path = newFile.getAbsolutePath();
        } else {
            if (!tempFile.exists() || tempFile.length() <= 0) {
                aWifiConfig.set(0);
                return;
            }
            path = tempFile.getAbsolutePath();
        }
        if (path != null) {
            try {
                br = new BufferedReader(new FileReader(path));
                String data = "";

                while ((data = br.readLine()) != null) {
                    int index;
                    // A line counts for a key when it contains the key anywhere, and the value is
                    // the text after the last '=': "ESSID=home" gives "home", while "PASSWORD=a=b"
                    // gives "b".
                    if (data.contains("WIFI_MODE")) {
                        index = data.lastIndexOf("=");
                        wifiMode = data.substring(index + 1);
                        Log.i("JsonProtocol", "getWifiSettings: wifiMode = " + wifiMode);
                        if (wifiMode.equals("sta")) {
                            aWifiConfig.set(1);
                        } else {
                            aWifiConfig.set(0);
                        }
                    } else if (data.contains("ESSID")) {
                        // SSID and password are kept in static fields so setWifiConfig can write
                        // them back.
                        index = data.lastIndexOf("=");
                        wifiStaSSid = data.substring(index + 1);
                        Log.i("JsonProtocol", "getWifiSettings: wifiStaSSid = " + wifiStaSSid);
                    } else if (data.contains("PASSWORD")) {
                        index = data.lastIndexOf("=");
                        wifiStaPassword = data.substring(index + 1);
                        Log.i("JsonProtocol", "getWifiSettings: wifiStaPassword = ***");
                    }
                }
            } catch (FileNotFoundException ex) {
                System.out.print("File can't be found");
            } catch (IOException ex) {
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Copies the original config file line by line into the new file, replacing the mode, SSID and
     * password lines. It returns 0 on success and -1 when a file cannot be opened or written.
     */
    public int setWifiSettings(String mode, String ssid, String password) {
        File tempFile = CameraViewerApplication.getInstance().getWifiConfFile();

        BufferedReader br = null;
        BufferedWriter bw = null;
        String data = "";
        String tempPath = tempFile.getAbsolutePath();
        String newPath = CameraViewerApplication.getInstance().getNewWifiConfFile().getAbsolutePath();
        try {
            // The original file is always the source, so each call starts from it rather than from
            // a previous edit.
            br = new BufferedReader(new FileReader(tempPath));
            bw = new BufferedWriter(new FileWriter(newPath, false));

            while ((data = br.readLine()) != null) {
                // A key absent from the original is not added, and its static field keeps its old
                // value.
                if (data.contains("WIFI_MODE")) {
                    wifiMode = mode;
                    bw.write("WIFI_MODE=" + mode);
                    bw.newLine();
                    Log.i("JsonProtocol", "setWifiSettings: wifiMode = " + mode);
                } else if (data.contains("ESSID")) {
                    wifiStaSSid = ssid;
                    bw.write("ESSID=" + ssid);
                    bw.newLine();
                    Log.i("JsonProtocol", "setWifiSettings: wifiStaSSid = " + ssid);
                } else if (data.contains("PASSWORD")) {
                    wifiStaPassword = password;
                    bw.write("PASSWORD=" + password);
                    bw.newLine();
                    Log.i("JsonProtocol", "setWifiSettings: wifiStaPassword = ***");
                } else {
                    // Lines without a known key are copied unchanged.
                    bw.write(data);
                    bw.newLine();
                }

            }
            // The writers are closed in the finally block after this return value is computed, so
            // the new file is complete when the caller sees 0.
            return 0;
        } catch (FileNotFoundException ex) {
            System.out.print("File can't be found");
            return -1;
        } catch (IOException ex) {
            return -1;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException ex) {
            }
        }
    }
}
