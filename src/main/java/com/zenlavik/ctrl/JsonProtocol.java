package com.zenlavik.ctrl;

/**
 * Constants for talking to the camera: JSON message templates, message IDs,
 * config keys, event names, status modes and error codes.
 */
public class JsonProtocol {

    /**
     * Get-app-status, get-config and get-image-size all share message ID 1. A reply's msg_id
     * therefore cannot tell these three apart; the request type has to be tracked separately.
     */
    public static final int MSGID_GET_APP_STATUS = 1;
    public static final int MSGID_GET_CONFIG = 1;
    public static final int MSGID_GET_IMAGE_SIZE = 1;
    public static final int MSGID_GET_ALL_SETTINGS = 3;
    public static final int MSGID_FORMAT = 4;
    public static final int MSGID_GET_FREE_SPACE = 5;
    /**
     * Message ID 7 marks events for the AMBA2 family, while AMBA boss uses 7 for its get requests.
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
     * These hex IDs equal the decimal msg_id in the matching templates. 0x501 is 1281 (delete),
     * 0x503 is 1283 (cd) and 0x505 is 1285 (get file). Change both together.
     */
    public static final int MSGID_CD = 0x503;
    public static final int MSGID_GET_FILE = 0x505;

    /**
     * 0x302 is 770, the msg_id in AMBA2_CONTINUE_CAPTURE_STOP.
     */
    public static final int MSGID_CONTINUE_CAPTURE_STOP         = 0x302;

    /**
     * Every template ending in "'token': " is left open. The caller must append the session token
     * and then the closing "}" before sending, or the camera receives a truncated object. The same
     * holds for all such strings below, in both families.
     */
    public static final String AMBA2_GET_APP_STATUS = "{ 'msg_id': 1, 'type': 'app_status', 'token': ";
    public static final String AMBA2_SET_CLOCK = "{ 'msg_id': 2, 'type': 'camera_clock', 'token': ";

    public static final String AMBA2_SET_CONFIG = "{ 'msg_id': 2, 'token': ";
    public static final String AMBA2_GET_CONFIG = "{ 'msg_id': 1, 'token': ";

    public static final String AMBA2_GET_FREE_SPACE = "{ 'msg_id': 5, 'type': 'free','token': ";
    public static final String AMBA2_GET_TOTAL_SPACE = "{ 'msg_id': 5, 'type': 'total','token': ";

    public static final String AMBA2_GET_IMAGE_SIZE = "{ 'msg_id': 1, 'type': 'photo_size', 'token': ";
    public static final String AMBA2_SET_IMAGE_SIZE = "{ 'msg_id': 2, 'type': 'photo_size', 'token': ";

    public static final String AMBA2_GET_VIDEO_SIZE = "{ 'msg_id': 1, 'type': 'video_resolution', 'token': ";
    public static final String AMBA2_SET_VIDEO_SIZE = "{ 'msg_id': 2, 'type': 'video_resolution', 'token': ";

    public static final String AMBA2_GET_ALL_SETTINGS = "{ 'msg_id': 3, 'token': ";

    public static final String AMBA2_GET_NUMB_FILES ="{ 'msg_id': 6, 'token': ";
    public static final String AMBA2_GET_SETTING_OPTIONS = "{ 'msg_id': 9, 'token': ";

    /**
     * A tab separates 'token': from the appended token here. JSON treats it as ordinary
     * whitespace.
     */
    public static final String AMBA2_GET_RECORDING_TIME = "{ 'msg_id': 515,'token':\t";

    public static final String AMBA2_GET_DEVICEINFO = "{ 'msg_id': 11, 'token': ";
    public static final String AMBA2_GET_BATTERY_LEVEL = "{ 'msg_id': 13, 'token': ";
    public static final String AMBA2_DEVICE_STANDBY = "{ 'msg_id': 12, 'param':'cam_stb', 'token': ";

    public static final String AMBA2_DEL_FILE = "{ 'msg_id': 1281, 'token': ";
    /**
     * The format target 'D:' is fixed inside the string, so this message can only ever name that
     * drive.
     */
    public static final String AMBA2_FORMAT = "{ 'msg_id': 4, 'param':'D:', 'token': ";
    public static final String AMBA2_DIGITAL_ZOOM = "{ 'msg_id': 14, 'type': 'fast', 'token': ";
    public static final String AMBA2_DIGITAL_ZOOM_INFO = "{ 'msg_id': 15, 'token': ";

    /**
     * Unlike the other AMBA2 templates, this one is already complete and carries token 0. It is
     * sent as is, before any session token exists.
     */
    public static final String AMBA2_START_SESSION = "{ 'msg_id': 257, 'token': 0}";

    /**
     * This template opens with 'rval': 0 ahead of msg_id, unlike every other request here.
     */
    public static final String AMBA2_QUERY_SESSION_HOLDER = "{ 'rval': 0, 'msg_id': 1793, 'token': ";
    public static final String AMBA2_STOP_SESSION = "{ 'msg_id': 258, 'token': ";
    public static final String AMBA2_RECORD_START = "{ 'msg_id': 513, 'token': " ;
    public static final String AMBA2_RECORD_STOP = "{ 'msg_id': 514, 'token': ";
    /**
     * Both reset-viewfinder messages use msg_id 259. The plain variant adds param 'none_force',
     * and the force variant omits param altogether.
     */
    public static final String AMBA2_RESET_VF = "{ 'msg_id': 259, 'param': 'none_force', 'token': ";
    public static final String AMBA2_RESET_VF_FORCE = "{ 'msg_id': 259, 'token': ";
    public static final String AMBA2_STOP_VF = "{ 'msg_id': 260, 'token': ";
    public static final String AMBA2_TAKE_PHOTO = "{ 'msg_id': 769, 'token': ";
    public static final String AMBA2_CONTINUE_CAPTURE_STOP = "{ 'msg_id': 770, 'token': ";

    public static final String AMBA2_SET_PHOTO_LOG = "{ 'msg_id': 2, 'type': 'photo_log', 'token': ";
    public static final String AMBA2_SET_PHOTO_STAMP = "{ 'msg_id': 2, 'type': 'photo_stamp', 'token': ";
    public static final String AMBA2_SET_PHOTO_LOG_INTERVAL = "{ 'msg_id': 2, 'type': 'photo_log_interval', 'token': ";
    public static final String AMBA2_GET_STREAM_TYPE = "{ 'msg_id': 1,\t'param_size': 0, 'type':'stream type', 'token': ";
    public static final String AMBA2_SET_STREAM_TYPE_MJPG = "{ 'msg_id': 2, 'type': 'stream_type', 'param': 'mjpg', 'token': ";
    public static final String AMBA2_SET_STREAM_TYPE_HTTP = "{ 'msg_id': 2, 'type': 'stream_type', 'param': 'hls', 'token': ";
    public static final String AMBA2_SET_STREAM_TYPE_RTSP = "{ 'msg_id': 2, 'type': 'stream_type', 'param': 'rtsp', 'token': ";
    public static final String AMBA2_SET_STREAM_OUT_TYPE_HTTP = "{ 'msg_id': 2, 'type': 'stream_out_type', 'param': 'hls', 'token': ";
    public static final String AMBA2_SET_STREAM_OUT_TYPE_MJPG = "{ 'msg_id': 2, 'type': 'stream_out_type', 'param': 'mjpg', 'token': ";
    public static final String AMBA2_SET_STREAM_OUT_TYPE_RTSP = "{ 'msg_id': 2, 'type': 'stream_out_type', 'param': 'rtsp', 'token': ";
    public static final String AMBA2_SET_STREAMING_ON = "{ 'msg_id': 2, 'type': 'stream_while_record', 'param': 'on', 'token': ";
    public static final String AMBA2_SET_STREAMING_OFF = "{ 'msg_id': 2, 'type': 'stream_while_record', 'param': 'off', 'token': ";
    public static final String AMBA2_SET_STD_DEF_VIDEO_ON = "{ 'msg_id': 2, 'type': 'std_def_video', 'param': 'on', 'token': ";
    public static final String AMBA2_SET_STD_DEF_VIDEO_OFF = "{ 'msg_id': 2, 'type': 'std_def_video', 'param': 'off', 'token': ";
    public static final String AMBA2_SET_SAVE_LOW_RESOLUTION_CLIP_ON = "{ 'msg_id': 2, 'type': 'save_low_resolution_clip', 'param': 'on', 'token': ";
    public static final String AMBA2_SET_SAVE_LOW_RESOLUTION_CLIP_OFF = "{ 'msg_id': 2, 'type': 'save_low_resolution_clip', 'param': 'off', 'token': ";
    public static final String AMBA2_SET_MULTI_CHANNEL_ON = "{ 'msg_id': 2, 'type': 'multi_channel', 'param': 'on', 'token':";
    public static final String AMBA2_SET_MULTI_CHANNEL_OFF = "{ 'msg_id': 2, 'type': 'multi_channel', 'param': 'off', 'token':";
    public static final String AMBA2_TIMELAPSE_PHOTO = "{ 'msg_id': 2, 'type': 'timelapse_photo', 'token': ";
    public static final String AMBA2_TIMELAPSE_VIDEO = "{ 'msg_id': 2, 'type': 'timelapse_video', 'token': ";
    public static final String AMBA2_GET_MEDIAINFO = "{ 'msg_id': 1026, 'token': ";
    public static final String AMBA2_GET_THUMB = "{ 'msg_id': 1025, 'token': ";

    public static final String AMBA2_CD = "{ 'msg_id': 1283, 'token': ";
    public static final String AMBA2_PWD = "{ 'msg_id': 1284, 'token': ";
    /**
     * The listing flags '-D -S' are baked into the template and sent verbatim.
     */
    public static final String AMBA2_LS = "{ 'msg_id': 1282, 'param':'-D -S', 'token': ";
    public static final String AMBA2_GET_FILE = "{ 'msg_id': 1285, 'token': ";
    public static final String AMBA2_PUT_FILE = "{ 'msg_id': 1286, 'token': ";
    public static final String AMBA2_STOP_FILE = "{ 'msg_id': 1287, 'token': ";

    public static final String AMBA2_WIFI_RESTART = "{ 'msg_id': 1537, 'token': ";

    // amba boss
    public static final String AMBA_BOSS_START_SESSION = "{ 'msg_id': 1,  'token': 0,  'param_size': 0 }";
    /**
     * Boss templates state 'param_size': 0 whenever they carry no param.
     */
    public static final String AMBA_BOSS_STOP_SESSION = "{ 'msg_id': 2,  'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_TAKE_PHOTO = "{ 'msg_id': 5,  'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_START_ENCODE = "{ 'msg_id': 12, 'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_STOP_ENCODE = "{ 'msg_id': 13, 'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_BOSS_RESETVF = "{ 'msg_id': 9,  'param_size': 0 , 'token': ";


    /**
     * The AMBA boss family uses msg_id 7 for reads and 6 for writes, where AMBA2 uses 1 and 2. Its
     * type names use spaces, such as 'video resolution', while the AMBA2 names use underscores.
     * Messages from one family must not be mixed into a session of the other.
     */
    public static final String AMBA_BOSS_GET_APP_STATUS = "{ 'msg_id': 7, 'type': 'app status', 'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_GET_STREAM_TYPE = "{ 'msg_id': 7,  'param_size': 0, 'type':'stream type', 'token': ";
    public static final String AMBA_BOSS_GET_IMAGE_SIZE = "{ 'msg_id': 7, 'type': 'size', 'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_GET_VIDEO_SIZE = "{ 'msg_id': 7, 'type': 'video resolution', 'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_GET_RECORDING_TIME = "{ 'msg_id': 15,  'param_size': 0,'token':\t";

    public static final String AMBA_BOSS_RECORD_START = "{ 'msg_id': 3,  'param_size': 0, 'token': ";
    public static final String AMBA_BOSS_RECORD_STOP = "{ 'msg_id': 4, 'param_size': 0 , 'token': ";
    public static final String AMBA_BOSS_SET_CONFIG = "{ 'msg_id': 6, 'token': ";
    public static final String AMBA_BOSS_SET_IMAGE_SIZE = "{ 'msg_id': 6, 'type': 'size', 'token': ";
    public static final String AMBA_BOSS_SET_VIDEO_SIZE = "{ 'msg_id': 6, 'type': 'video resolution', 'token': ";

    /**
     * param_size must equal the character length of param. For example, 'mjpg' and 'rtsp' give 4,
     * 'hls' and 'off' give 3, and 'on' gives 2. If a param value changes, change its param_size
     * with it.
     */
    public static final String AMBA_BOSS_SET_STREAM_TYPE_MJPG = "{ 'msg_id': 6, 'type': 'stream type', 'param': 'mjpg', 'param_size': 4, 'token': ";
    public static final String AMBA_BOSS_SET_STREAM_TYPE_HTTP = "{ 'msg_id': 6, 'type': 'stream type', 'param': 'hls', 'param_size': 3, 'token': ";
    public static final String AMBA_BOSS_SET_STREAM_TYPE_RTSP = "{ 'msg_id': 6, 'type': 'stream type', 'param': 'rtsp', 'param_size': 4, 'token': ";
    public static final String AMBA_BOSS_SET_STREAMING_ON = "{ 'msg_id': 6, 'type': 'streaming', 'param': 'on', 'param_size': 2, 'token': ";
    public static final String AMBA_BOSS_SET_STREAMING_OFF = "{ 'msg_id': 6, 'type': 'streaming', 'param': 'off', 'param_size': 3, 'token': ";
    public static final String AMBA_BOSS_SET_DUAL_STREAM_ON = "{ 'msg_id': 6, 'type': 'dual streams', 'param': 'on', 'param_size': 2, 'token': ";
    public static final String AMBA_BOSS_SET_DUAL_STREAM_OFF = "{ 'msg_id': 6, 'type': 'dual streams', 'param': 'off', 'param_size': 3, 'token': ";

    public static final String AMBA_BOSS_DEL_FILE = "{ 'msg_id': 11,  'param_size': 0 , 'token': ";

    /**
     * These are status strings, not numbers. MODE_INVALID is the text "-1", so compare it with
     * equals, not as an int.
     */
    public static final String CAPTURING = "capture";
    public static final String MODE_CAMERA = "preview";
    public static final String MODE_SHARE = "file";
    public static final String MODE_IDLE = "idle";
    public static final String MODE_INVALID = "-1";
    private static final String MODE_VIDEO_OFF = "1";

    /**
     * IDLE and MODE_IDLE hold the same text "idle", so either one matches that status.
     */
    public static final String CAM_OFF = "cam_off";
    public static final String IDLE = "idle";

    public static final String HTTP = "http";
    public static final String MJPG = "mjpg";

    /**
     * Event names are matched exactly as the camera sends them, and their case is mixed, e.g.
     * "SET_pressed", "STORAGE_RUNOUT" and "disconnect_HDMI". A case-sensitive comparison against a
     * normalised string will miss them.
     */
    public static final String EVENT_TIMELAPSE_PHOTO_STATUS = "timelapse_photo_status";
    public static final String EVENT_AUTO_FILE_DELETE = "auto_file_delete";
    public static final String EVENT_ZOOM_OP_DONE = "zoom_op_done";
    public static final String EVENT_DISCONNECT_HDMI = "disconnect_HDMI";
    public static final String EVENT_DISCONNECT_SHUTDOWN = "disconnect_shutdown";
    public static final String EVENT_POWER_MODE_CHANGE = "power_mode_change";
    public static final String EVENT_SET_PRESSED = "SET_pressed";
    public static final String EVENT_MENU_PRESSED = "MENU_pressed";
    public static final String EVENT_MODE_PRESSED = "MODE_pressed";
    public static final String EVENT_STORAGE_RUNOUT="STORAGE_RUNOUT";
    public static final String EVENT_RECORD_COMPLETE="video_record_complete";
    public static final String EVENT_START_VIDEO_RECORD="starting_video_record";
    public static final String EVENT_LOW_STORAGE="low_storage_warning";
    public static final String EVENT_LOW_BATTERY="low_battery_warning";
    public static final String EVENT_PHOTO_TAKEN="photo_taken";
    public static final String EVENT_GET_FILE_COMPLETE = "get_file_complete";
    public static final String EVENT_PUT_FILE_COMPLETE = "put_file_complete";
    public static final String EVENT_TIMELAPSE_PHOTO_INTERVAL_CHANGE = "timelapse_photo_interval_change";
    public static final String EVENT_VF_START = "vf_start";
    public static final String EVENT_VF_STOP = "vf_stop";


    //Setting key
    public static final String CONFIG_MICROPHONE = "microphone";
    /**
     * "size" and "video resolution" are the AMBA boss setting keys. The two keys below are their
     * AMBA2 equivalents, and each must match the type text in its own family's templates.
     */
    public static final String CONFIG_IMAGE_SIZE = "size";
    public static final String CONFIG_VIDEO_SIZE = "video resolution";
    public static final String CONFIG_AMBA2_PHOTO_SIZE = "photo_size";
    public static final String CONFIG_AMBA2_VIDEO_SIZE = "video_resolution";

    public static final String CONFIG_DEFAULT_SETTING = "default_setting";
    public static final String CONFIG_LANGUAGE = "language";
    /**
     * Setting keys are compared as exact text, including spaces, case and the "&". A key that
     * differs by one character will not match.
     */
    public static final String CONFIG_FW_VERSION = "Copyright Info";
    public static final String CONFIG_PRODUCT_NAME = "Artist";
    public static final String CONFIG_CAPTURE_MODE = "capture_mode";

    /**
     * Keys of the form "PTP Property 0x…" are plain strings. They must be kept character for
     * character, hex digits included.
     */
    public static final String CONFIG_AWB = "PTP Property 0xd603";       //White Balance
    public static final String CONFIG_FLASH = "Flash Mode";
    public static final String CONFIG_POWER = "PTP Property 0xd606";
    public static final String CONFIG_TIMER = "Capture Delay";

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

    public static final String CONFIG_DATE_STAMP = "PTP Property 0xd607";
    public static final String CONFIG_DATETIME = "Date & Time";

    /**
     * The trailing periods are part of these keys.
     */
    public static final String CONFIG_CAPTURE_PRECISE_QUALITY = "precise quality";
    public static final String CONFIG_CAPTURE_PRECISE_QUALITY_CONT = "precise quality cont.";
    public static final String CONFIG_CAPTURE_BURST_QUALITY_CONT = "burst quality cont.";
    public static final String CONFIG_CAPTURE_TIMELAPSE_DURATION = "Timelapse Number";
    public static final String CONFIG_CAPTURE_TIMELAPSE_INTERVAL = "Timelapse Interval";
    public static final String CONFIG_BURST = "Burst Number";
    public static final String CONFIG_BURST_INTERVAL = "Burst Interval";

    public static final String CONFIG_ZOOM_DIGITAL = "Digital Zoom";


    public static final String CONFIG_AVAILABLE_RECORDING = "PTP Property 0xd610";
    public static final String CONFIG_VIDEO_TIMELAPSE_INTERVAL = "PTP Property 0xd611";
    public static final String CONFIG_VIDEO_TIMELAPSE_DURATION = "PTP Property 0xd612";

    //flash setting
    public static final String FLASH_OFF = "Flash off";
    public static final String FLASH_ON = "Flash on";
    public static final String FLASH_AUTO = "Automatic Flash";
    public static final String FLASH_RED_EYE = "Red-eye automatic";


    public static final int ITEM_TYPE_NONE = 0;
    public static final int ITEM_TYPE_EVENT = 1;
    public static final int ITEM_TYPE_EMERGENCY = 2;

    //ERROR Constant
    public static final int JSON_PACKAGE_ERROR = -7;
    /**
     * Error codes are negative, and several numbers between -7 and -29 are not defined here.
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
     * These strings are named after the CARD_PROTECTED, INSERT_SD_CARD, INTERNAL_MEMORY_FULL and
     * MAX_FILE_INDEX codes above. FAILED_NOT_ENOUGH_SPACE has no numeric code in this class.
     */
    public static final String FAILED_CARD_PROTECTED = "FAILED_CARD_PROTECTED";
    public static final String FAILED_INSERT_SD_CARD = "FAILED_INSERT_SD_CARD";
    public static final String FAILED_INTERNAL_MEMORY_FULL = "FAILED_INTERNAL_MEMORY_FULL";
    public static final String FAILED_MAX_FILE_INDEX = "FAILED_MAX_FILE_INDEX";
    public static final String FAILED_NOT_ENOUGH_SPACE = "FAILED_NOT_ENOUGH_SPACE";

    //download state
    public static final int DOWNLOAD_IDLE = 0;
    /**
     * The three download states are distinct values starting at 0.
     */
    public static final int DOWNLOAD_CANCELING = 1;
    public static final int DOWNLOAD_CANCELED = 2;
    private static final int DATAPORT = 8787;

    //IMAGEREF_TYPE
    public static final int IMAGEREF_TYPE_PHOTO = 0x01;
    /**
     * Reference types start at 1; no type here uses 0.
     */
    public static final int IMAGEREF_TYPE_VIDEO = 0x02;
    public static final int IMAGEREF_TYPE_FOLDER = 0x03;
}
