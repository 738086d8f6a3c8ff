/*
 * Rebuilds the shared photo, video and event lists held by the application's JsonProtocol as a
 * background task. Each run posts a clearing of the three UI adapters to the UI thread and empties
 * the lists on the worker thread. If the protocol reports a connection, it then walks camera
 * folders by changing directory and parsing the text entries the camera returns; otherwise it
 * scans the device's local DCIM directory. Camera entries become ImageRef objects by cutting fixed
 * characters around ':' and the word bytes. start registers this object as its own result
 * listener, and those callbacks forward to the activity.
 */
package com.zenlavik.ctrl;

import android.util.Log;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.config.Config;
import com.zenlavik.foundation.ExtendedActivity;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.concurrent.Future;

public class FileWalker extends ProtocolTask implements OnResultListener
{
    /**
     * Media folder on the camera; both constructors overwrite this initial value before any walk.
     */
    private String defaultPath = "/tmp/fuse_d/DCIM/";
    /**
     * Event folder on the camera; both constructors replace this value with the protocol's event
     * folder.
     */
    private String eventPath = "/tmp/fuse_d/EVENT/";
    /**
     * Fixed path, walked with event type 2 when event folders are supported.
     */
    private final String emergencyPath = "/tmp/fuse_d/EMERGENCY/";
    /**
     * 0 until the first walk finishes, then 1; onRun walks only in state 0, so a later run on the
     * same object clears the lists and walks nothing.
     */
    private int state;
    /**
     * Set once the first walk has reported success.
     */
    private boolean completed;
    private final ExtendedActivity act;
    /**
     * When true, the walk sleeps 50 ms for each listed entry and 16 ms for each sub-folder slot.
     */
    private final boolean wait;
    /**
     * When false, camera files are parsed but not added; walkFolder's folder entries, its
     * secondary-first pairs and local files are added anyway.
     */
    private final boolean addToList;

    /**
     * Walks the protocol's media folder as the main folder.
     */
    public FileWalker(ExtendedActivity act, OnPtpTimedOutListener toListener, boolean wait, boolean addToList, int timeout) {
        super(act, toListener, ID_TRAVERSE, true, true, timeout);
        this.act = act;
        this.wait = wait;
        this.addToList = addToList;
        eventPath = CameraViewerApplication.getInstance().getJsonProtocol().getEventFolder();
        defaultPath = CameraViewerApplication.getInstance().getJsonProtocol().getMediaFolder();
    }

    /**
     * Walks the given folder instead of the protocol's media folder; sub-folder names are appended
     * to it with no separator added.
     */
    public FileWalker(ExtendedActivity act, OnPtpTimedOutListener toListener, boolean wait, boolean addToList, int timeout, String folder) {
        super(act, toListener, ID_TRAVERSE, true, true, timeout);
        this.act = act;
        this.wait = wait;
        this.addToList = addToList;
        eventPath = CameraViewerApplication.getInstance().getJsonProtocol().getEventFolder();
        defaultPath = folder;
    }

    @Override
    public void onRun() {
        Log.i("FileWalker", "File Walker START: " + CameraViewerApplication.getInstance().getJsonProtocol().getPhotoList().size() + " photo files");
        Log.i("FileWalker", "File Walker START: " + CameraViewerApplication.getInstance().getJsonProtocol().getVideoList().size() + " video files");
        // The adapters back the shown lists, so they are emptied on the UI thread and their lists
        // are told.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
                json.getImageAdapter().clear();
                json.getImageAdapter().notifyDataSetChanged();
                json.getVideoAdapter().clear();
                json.getVideoAdapter().notifyDataSetChanged();
                json.getEventAdapter().clear();
                json.getEventAdapter().notifyDataSetChanged();
            }
        });
        // The lists are emptied at once on this thread, while the adapter clearing posted above
        // runs later on the UI thread.
        CameraViewerApplication.getInstance().getJsonProtocol().getPhotoList().clear();
        CameraViewerApplication.getInstance().getJsonProtocol().getVideoList().clear();
        CameraViewerApplication.getInstance().getJsonProtocol().getEventList().clear();
        // A task cancelled before this point walks nothing and reports nothing, though the lists
        // are already empty.
        if (!isCanceled.get()) {
            switch (state) {
                case 0: {
                    // Without a connection only the local DCIM directory is scanned, and no event
                    // folders are read.
                    boolean isWifiConnect =  CameraViewerApplication.getInstance().getJsonProtocol().isConnected();
                    if(isWifiConnect) {
                        walkFolder(defaultPath);
                        if(Config.EVENT_FOLDER_SUPPORT) {
                            // Event entries get eventType 1, emergency entries 2.
                            walkEventFolder(eventPath, 1);
                            walkEventFolder(emergencyPath, 2);
                        }
                    }else{
                        walkLocalFolder(CameraViewerApplication.getInstance().getDcimDir().getAbsolutePath());
                    }
                    // Success is reported with a null result even when a walk returned early on
                    // cancellation or on a folder that could not be listed.
                    onSucceed(null);
                    completed = true;
                    state = 1;
                    break;
                }
            }
            Log.i("FileWalker", "File Walker END: " + CameraViewerApplication.getInstance().getJsonProtocol().getPhotoList().size() + " photo files");
            Log.i("FileWalker", "File Walker END: " + CameraViewerApplication.getInstance().getJsonProtocol().getVideoList().size() + " video files");
        }
    }

    /**
     * Registers this object as the result listener before submitting it to the application, so
     * success and failure reach the activity; the Future lets a caller wait for the run.
     */
    public Future start() {
        setOnResultListener(this);
        return act.getCameraApplication().submitTask(this);
    }

    /**
     * Lists one event-type folder. Images go to the photo list, and videos go to the event list
     * tagged with type. Any sub-folders are then walked with walkFolder, which fills the photo and
     * video lists instead. A non-zero changDir result or a null listing adds nothing.
     */
    private void walkEventFolder(String folderPath, int type) {
        JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
        int result = json.changDir(folderPath);
        if (result == 0) {
            String[] list = json.getFileList();
            if (list == null) {
                return;
            }
            int count = list.length;
            // Indexed like list, so slots for files stay null and are skipped when sub-folders are
            // walked.
            String[] mFolderList = new String[count];
            String[] mFolderDateList = new String[count];
            int mListCount = 0;
            for (int i = 0; i < count; i++) {
                if (wait) {
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Quotes become spaces and backslashes are removed, so a name or value is cut out
                // by dropping one character at each end and trimming.
                list[i] = list[i].replaceAll("\"", " ");
                list[i] = list[i].replace("\\", "");
                // An entry containing '/' is a sub-folder
                if (list[i].contains("/")) {
                    String[] folder = list[i].split(":", 2);
                    mFolderList[i] = folder[0].substring(1, folder[0].length() - 1);

                    mFolderList[i] = mFolderList[i].trim();

                    // A folder's value loses its last two characters.
                    mFolderDateList[i] = folder[1].substring(0, folder[1].length() - 2);
                    mFolderDateList[i] = mFolderDateList[i].trim();
                    mListCount++;

                } else {
                    list[i] = list[i].toLowerCase();
                    // The entry was lowercased just above, so the tests are case-insensitive: .jpg
                    // names are kept, and .mp4 or .mov names unless they contain thm.mp4 or
                    // thm.mov.
                    if (((list[i].contains(".mp4") && !list[i].contains("thm.mp4")) || list[i].contains(".jpg")) || ((list[i].contains(".mov") && !list[i].contains("thm.mov")))) {
                        // Parsed the same way as in walkFolder: name before the first ':', size
                        // before bytes, date after it.
                        String[] files = list[i].split(":", 2);
                        JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
                        ir.folder = folderPath;
                        ir.name = files[0].substring(1, files[0].length() - 1);
                        ir.name = ir.name.trim();
                        String ser = files[1].substring(0, files[1].length() - 1);
                        ser = ser.trim();
                        String[] date = ser.split("bytes", 2);
                        ir.date = date[1].substring(1, date[1].length());
                        ir.date = ir.date.trim();

                        String size = date[0].substring(0, date[0].length() - 1);
                        size = size.trim();
                        // Long.valueOf throws NumberFormatException if the text before bytes is
                        // not a whole number, and the exception leaves this walk.
                        ir.fileSize = Long.valueOf(size);
                        if ((list[i].contains(".mp4") || list[i].contains(".MP4")) || (list[i].contains(".mov") || list[i].contains(".MOV"))) {
                            // Type 2 marks video, 1 an image.
                            ir.type = 2;
                        } else {
                            ir.type = 1;
                        }

                        if (result == 0) {
                            if (addToList) {
                                if (ir.isImage()) {
                                    CameraViewerApplication.getInstance().getJsonProtocol().getPhotoList().add(ir);
                                    Log.e(getClass().getSimpleName(), "walkEventFolder: getImageAdapter().add name = " + ir.name);
                                } else {
                                    if (ir.getDuration() != null) {
                                        // The displayed duration is the gallery_duration string
                                        // with $1$ replaced by getDuration().
                                        ir.duration = act.getResources().getString(R.string.gallery_duration).replace("$1$", ir.getDuration());
                                    }
                                    // When the next entry is this video's secondary copy, its name
                                    // is stored here. That entry is lowercased and unquoted in
                                    // place but still gets its own turn in the loop.
                                    if (i + 1 < count) {
                                        list[i + 1] = list[i + 1].toLowerCase();
                                        if (list[i + 1].contains(json.getSecPosfix() + ".mp4") || list[i + 1].contains(json.getSecPosfix() + ".mov")) {
                                            ir.hasSmallVideo = true;
                                            list[i + 1] = list[i + 1].replaceAll("\"", " ");
                                            list[i + 1] = list[i + 1].replace("\\", "");
                                            String[] files1 = list[i + 1].split(":", 2);
                                            ir.smallVideoName = files1[0].substring(1, files1[0].length() - 1);
                                            ir.smallVideoName = ir.smallVideoName.trim();
                                        }else{
                                            ir.hasSmallVideo = false;
                                        }
                                    }
                                    ir.eventType = type;
                                    CameraViewerApplication.getInstance().getJsonProtocol().getEventList().add(ir);
                                    Log.e(getClass().getSimpleName(), "walkEventFolder: getVideoAdapter().add name = " + ir.name);
                                }
                            }
                            Log.e(getClass().getSimpleName(), "walkFolder: name = " + ir.name + ", date = " + ir.date + ", type =" + ir.type + ", duration =" + ir.duration + ", resolution =" + ir.resolution);
                        }
                    }
                }
            }
            Log.e(getClass().getSimpleName(), "walkEventFolder: folder = " + folderPath + ", list folders result = " + result + ", count=" + count);

            // Unlike walkFolder, every listed sub-folder is walked here, however many there are.
            if (!isCanceled.get()) {
                count = mFolderList.length;
                if (mListCount != 0) {
                    for (int i = 0; i < count; i++) {
                        if (wait) {
                            try {
                                Thread.sleep(16);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Cancellation is checked at slots 0, 10, 20 and so on of the folder
                        // array, counting null slots.
                        if (i % 10 == 0) {
                            if (isCanceled.get()) {
                                return;
                            }
                        }
                        if (mFolderList[i] != null) {
                            // The name is appended directly to folderPath.
                            String checkFolder = folderPath + mFolderList[i];
                            walkFolder(checkFolder);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans one local directory without entering sub-directories and adds every matching media
     * file, whatever addToList says. No size is set. The date is the file's last-modified time
     * formatted as yyyy-MM-dd HH:mm:ss.
     */
    private void walkLocalFolder(String folderPath) {
        int result = 0;

        File dir = new File(folderPath);
        File[] fileList = dir.listFiles();
        for(File mCurrentFile:fileList){
            String name = mCurrentFile.getName();
            String date =null;
            Date mDate = new Date(mCurrentFile.lastModified());
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = mSimpleDateFormat.format(mDate);
            JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
            // After lowercasing, the lowercase tests decide: any .jpg name is kept, and .mp4,
            // .mov, .avi and .ts names unless they contain thm with that extension.
            name = name.toLowerCase();
            if (((name.contains(".mp4") && !(name.contains("thm.mp4") || name.contains("THM.mp4"))) || name.contains(".jpg")||
                    name.contains(".MP4") && !(name.contains("THM.MP4") || name.contains("thm.MP4"))  || name.contains(".JPG") ||
                    ((name.contains(".mov") && !(name.contains("thm.mov")|| name.contains("THM.mov"))  ))|| name.contains(".MOV") && !(name.contains("THM.MOV") || name.contains("thm.MOV"))) ||
                    (name.contains(".avi") && !(name.contains("thm.avi")|| name.contains("THM.avi") ))|| name.contains(".AVI") && !(name.contains("THM.AVI") || name.contains("thm.AVI")  ) ||
                    (name.contains(".ts") && !(name.contains("thm.ts")|| name.contains("THM.ts") ))|| name.contains(".TS") && !(name.contains("THM.TS") || name.contains("thm.TS") )) {
                ir.folder = folderPath;
                ir.name = name;

                ir.date = date;
                // Names with a video extension get type 2; the rest, which contain .jpg, get type
                // 1.
                if ((name.contains(".mp4") || name.contains(".MP4")) || (name.contains(".mov") || name.contains(".MOV")) || (name.contains(".avi") || name.contains(".AVI")) || (name.contains(".ts") || name.contains(".TS") )) {
                    ir.type = 2;
                } else {
                    ir.type = 1;
                }

                if (ir.isImage()) {
                    CameraViewerApplication.getInstance().getJsonProtocol().getPhotoList().add(ir);

                    Log.e(getClass().getSimpleName(), "walkLocalFolder: getImageAdapter().add name = " + ir.name);
                } else {
                    CameraViewerApplication.getInstance().getJsonProtocol().getVideoList().add(ir);
                    Log.e(getClass().getSimpleName(), "walkLocalFolder: getVideoAdapter().add name = " + ir.name);
                }
            }
            // Logged for every file, including ones the filter skipped, whose fields were never
            // set.
            Log.e(getClass().getSimpleName(), "walkLocalFolder: name = " + ir.name + ", date = " + ir.date + ", type =" + ir.type + ", duration =" + ir.duration + ", resolution =" + ir.resolution);
        }
        // result is set to 0 at the start and is not changed in this method.
        Log.e(getClass().getSimpleName(), "walkLocalFolder: folder = " + folderPath + ", list folders result = " + result );
    }
    /**
     * Lists one camera folder and appends to the photo and video lists. Each sub-folder becomes a
     * type 3 entry in both lists, and images and videos are parsed from the listing. A video is
     * paired with its secondary copy whichever of the two is listed first. If exactly one
     * sub-folder was listed, this level's entries are replaced by a walk into it.
     */
    private void walkFolder(String folderPath) {
        JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
        // What the lists held before this folder, such as media from folders walked earlier.
        int photoCount = json.getPhotoList().size();
        int videoCount = json.getVideoList().size();
        // A non-zero changDir result or a null listing leaves the lists unchanged.
        int result = json.changDir(folderPath);
        if (result == 0) {
            String[] list = json.getFileList();
            if (list == null) {
                return;
            }
            int count = list.length;
            String[] mFolderList = new String[count];
            String[] mFolderDateList = new String[count];
            int mListCount = 0;
            for (int i = 0; i < count; i++) {
                if (wait) {
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                list[i] = list[i].replaceAll("\"", " ");
                list[i] = list[i].replace("\\", "");
                // An entry containing '/' is a sub-folder
                if (list[i].contains("/")) {
                    String[] folder = list[i].split(":", 2);
                    mFolderList[i] = folder[0].substring(1, folder[0].length() - 1);

                    mFolderList[i] = mFolderList[i].trim();

                    // A folder's value loses its last two characters, and its date is then taken
                    // from after bytes.
                    mFolderDateList[i] = folder[1].substring(0, folder[1].length() - 2);
                    mFolderDateList[i] = mFolderDateList[i].trim();
                    mListCount++;

                    // Added to both lists as the same object, whatever addToList says, with type 3
                    // for a folder.
                    JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
                    ir.folder = folderPath;
                    ir.name = mFolderList[i];
                    ir.type = 3;


                    String[] date = mFolderDateList[i].split("bytes", 2);
                    ir.date = date[1].substring(1, date[1].length());
                    ir.date = ir.date.trim();


                    CameraViewerApplication.getInstance().getJsonProtocol().getPhotoList().add(ir);
                    Log.e(getClass().getSimpleName(), "walkFolder: getImageAdapter().add name = " + ir.name);
                    CameraViewerApplication.getInstance().getJsonProtocol().getVideoList().add(ir);
                    Log.e(getClass().getSimpleName(), "walkFolder: getVideoAdapter().add name = " + ir.name);
                } else {
                    list[i] = list[i].toLowerCase();
                    // Keeps .jpg files and .mp4 or .mov files that are not a secondary copy. A
                    // secondary copy is judged by the protocol's secondary postfix, where
                    // walkEventFolder uses thm.
                    if (((list[i].contains(".mp4") && !list[i].contains(json.getSecPosfix()+".mp4"))  || (list[i].contains(".jpg"))) ||
                            (list[i].contains(".mov") && !list[i].contains(json.getSecPosfix()+".mov"))) {
                        // Example: {"a.mp4":"1024 bytes D"} becomes { a.mp4 : 1024 bytes D } and
                        // splits at the first ':' into "{ a.mp4 " and " 1024 bytes D }". Cutting
                        // and trimming gives name a.mp4 and value 1024 bytes D. From that value,
                        // one character after bytes is dropped to give date D, and one before it
                        // to give size 1024.
                        String[] files = list[i].split(":", 2);
                        JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
                        ir.folder = folderPath;
                        ir.name = files[0].substring(1, files[0].length() - 1);
                        ir.name = ir.name.trim();
                        String ser = files[1].substring(0, files[1].length() - 1);
                        ser = ser.trim();

                        String[] date = ser.split("bytes", 2);
                        ir.date = date[1].substring(1, date[1].length());
                        ir.date = ir.date.trim();

                        String size = date[0].substring(0, date[0].length() - 1);
                        size = size.trim();
                        ir.fileSize = Long.valueOf(size);

                        if ((list[i].contains(".mp4") || list[i].contains(".MP4")) || (list[i].contains(".mov") || list[i].contains(".MOV"))) {
                            ir.type = 2;
                        } else {
                            ir.type = 1;
                        }

                        if (result == 0) {
                            if (addToList) {
                                if (ir.isImage()) {
                                    CameraViewerApplication.getInstance().getJsonProtocol().getPhotoList().add(ir);
                                    Log.e(getClass().getSimpleName(), "walkFolder: getImageAdapter().add name = " + ir.name);
                                } else {
                                    if (ir.getDuration() != null) {
                                        ir.duration = act.getResources().getString(R.string.gallery_duration).replace("$1$", ir.getDuration());
                                    }
                                    // A video last in the listing keeps hasSmallVideo at its
                                    // default. A secondary entry paired here still gets its own
                                    // turn, where it reaches the secondary branch below.
                                    if (i + 1 < count) {
                                        list[i + 1] = list[i + 1].toLowerCase();
                                        if (list[i + 1].contains(json.getSecPosfix() + ".mp4") || list[i + 1].contains(json.getSecPosfix() + ".mov")) {
                                            ir.hasSmallVideo = true;
                                            list[i + 1] = list[i + 1].replaceAll("\"", " ");
                                            list[i + 1] = list[i + 1].replace("\\", "");
                                            String[] files1 = list[i + 1].split(":", 2);
                                            ir.smallVideoName = files1[0].substring(1, files1[0].length() - 1);
                                            ir.smallVideoName = ir.smallVideoName.trim();
                                        } else {
                                            ir.hasSmallVideo = false;
                                        }
                                    }
                                    CameraViewerApplication.getInstance().getJsonProtocol().getVideoList().add(ir);
                                    Log.e(getClass().getSimpleName(), "walkFolder: getVideoAdapter().add name = " + ir.name);
                                }
                            }
                            Log.e(getClass().getSimpleName(), "walkFolder: name = " + ir.name + ", date = " + ir.date + ", type =" + ir.type + ", duration =" + ir.duration + ", resolution =" + ir.resolution);
                        }
                    } else if (list[i].contains(json.getSecPosfix() + ".mp4") || list[i].contains(json.getSecPosfix() + ".mov")) {
                        // A secondary video listed before its main video
                        if(i+1<count){
                            // This main entry keeps its quotes, so its name starts two characters
                            // in. Cutting five at the end drops the closing quote and a
                            // four-character extension. Example: {"a.mp4" gives base name a.
                            list[i + 1] = list[i + 1].replace("\\", "");
                            String[] files1 = list[i + 1].split(":", 2);
                            String secFileName = files1[0].substring(2, files1[0].length() - 5);
                            secFileName = secFileName.trim();
                            // Pairs only when the secondary entry contains the main entry's base
                            // name; otherwise neither entry is added here.
                            if (list[i].contains(secFileName)) {
                                String[] files = list[i].split(":", 2);
                                JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
                                ir.folder = folderPath;
                                ir.hasSmallVideo = true;
                                ir.smallVideoName = files[0].substring(1, files[0].length() - 1);
                                ir.smallVideoName = ir.smallVideoName.trim();
                                // The full main name drops only the closing quote: {"a.mp4" gives
                                // a.mp4.
                                ir.name = files1[0].substring(2, files1[0].length() - 1);
                                ir.name = ir.name.trim();
                                // Size and date are taken from the main entry, whose value still
                                // has its quotes: one character is cut at the start, two at the end.
                                String ser = files1[1].substring(1, files1[1].length() - 2);
                                ser = ser.trim();

                                String[] date = ser.split("bytes", 2);
                                ir.date = date[1].substring(1, date[1].length());
                                ir.date = ir.date.trim();

                                String size = date[0].substring(0, date[0].length() - 1);
                                size = size.trim();
                                ir.fileSize = Long.valueOf(size);
                                // Added whatever addToList says.
                                ir.type = 2;
                                CameraViewerApplication.getInstance().getJsonProtocol().getVideoList().add(ir);
                                // Skips the main entry, which this pair already stands for.
                                i++;
                                Log.e(getClass().getSimpleName(), "walkFolder: getVideoAdapter().add name = " + ir.name);
                            }
                        }

                    }
                }
            }

            Log.e(getClass().getSimpleName(), "walkFolder: folder = " + folderPath + ", list folders result = " + result + ", count=" + count);

            if (!isCanceled.get()) {
                count = mFolderList.length;
                // Descends only when exactly one sub-folder was listed; with none or several, the
                // folder entries stay in the lists.
                if (mListCount == 1) {
                    for (int i = 0; i < count; i++) {
                        if (wait) {
                            try {
                                Thread.sleep(16);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Cancellation is checked every tenth slot, as in walkEventFolder.
                        if (i % 10 == 0) {
                            if (isCanceled.get()) {
                                return;
                            }
                        }
                        if (mFolderList[i] != null) {
                            // Everything collected at this level, folder entries included, is
                            // dropped, so the lists show the single sub-folder's contents instead.
                            // Entries from earlier folders stay.
                            json.getPhotoList().subList(photoCount, json.getPhotoList().size()).clear();
                            json.getVideoList().subList(videoCount, json.getVideoList().size()).clear();
                            // The name is appended directly to folderPath, so the recursion keeps
                            // collapsing while each level holds a single sub-folder.
                            String checkFolder = folderPath + mFolderList[i];
                            walkFolder(checkFolder);
                        }
                    }
                }
            }
        }
    }

    /**
     * True after the first walk has called onSucceed(null).
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Progress callbacks are ignored.
     */
    @Override
    public void onProgressed(int taskType, int progress, int total) {

    }

    @Override
    public void onSucceeded(int taskType, int id, Object result) {
        // Forwards to the activity with the same arguments.
        act.onSucceeded(taskType, id, result);
    }

    @Override
    public void onFailed(int taskType, int id, String errMsg) {
        // Forwards the failure message to the activity unchanged.
        act.onFailed(taskType, id, errMsg);
    }
}
