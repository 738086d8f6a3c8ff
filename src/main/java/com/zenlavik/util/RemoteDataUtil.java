/*
 * Builds one page of gallery entries and fills in their download state and media details, either
 * from the camera over the JSON protocol when it is connected or from local files when it is not.
 * createUpdateData does the work synchronously and mutates each entry in place before adding it to
 * the result; setRemoteDataByPage runs it on a new thread and hands the result to a listener.
 * Pages are 1-based slices of the caller's full list.
 */
package com.zenlavik.util;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.GalleryActivity;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.foundation.ExtendedActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class RemoteDataUtil {
    /**
     * Walks indices from (currentPage - 1) * pageSize up to currentPage * pageSize, stopping at
     * the end of addList: page 2 of size 20 covers indices 20 to 39, and a page past the end gives
     * an empty list. Connectivity is checked per entry, so a drop mid-page sends the later entries
     * down the offline path. Online, folders pass through untouched, and a file whose media info
     * request returns nonzero is left out of the result.
     */
    public static List<JsonProtocol.ImageRef> createUpdateData(ExtendedActivity act, int currentPage, int pageSize, List<JsonProtocol.ImageRef> addList) {
        List<JsonProtocol.ImageRef> list = new ArrayList<>();
        Log.i("RemoteDataUtil", "createUpdateData: currentPage =  " + currentPage + "pageSize = " + pageSize + "addList.size()= " + addList.size());
        for (int i = (currentPage - 1) * pageSize; i < currentPage * pageSize; i++) {
            if ((i >= addList.size())) {
                break;
            }
            JsonProtocol.ImageRef ir = addList.get(i);

            JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();

            if (json.isConnected()) {
                if (ir.getType() == JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                    list.add(ir);
                    Log.i("RemoteDataUtil", "createUpdateData add folder" + ir.getFileName());
                } else {
                    int result = json.getFileMediaInfo(ir.getFileName(), ir);
                    if (result == 0) {
                        if (ir.getDuration() != null) {
                            // Duration is read as whole seconds: 75 gives "01:15". Only minutes
                            // and seconds are shown, so 3725 seconds gives "02:05". It is a length
                            // of time, so it is formatted in UTC, free of the local zone's offset.
                            long durationMs =
                                    Integer.valueOf(ir.getDuration()).intValue() * 1000;
                            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
                            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String hms = formatter.format(durationMs);

                            ir.setDuration(hms);
                        }

                        // The photo branch below checks both the getDcimSourceFile copy and the
                        // cache copy; the video branch checks only the first.
                        File srcFile = CameraViewerApplication.getDcimSourceFile(ir, false);
                        File srcCacheFile =
                                CameraViewerApplication.getCacheSourceFile(ir, false);

                        // Only logged below; none of the flags depend on it.
                        long createdDate = act.Date2TimeStamp(ir.getModifiedTime());
                        // A copy counts only when its length equals the remote size, so a partial
                        // download reads as not downloaded. The small version only has to exist
                        // with a nonzero length.
                        if (ir.getType() == JsonProtocol.IMAGEREF_TYPE_VIDEO) {
                            ir.setIsDownloaded(srcFile.exists() && srcFile.length() == ir
                                    .getSize());
                            if (ir.getHasSmallVideo()) {
                                File smallSrcFile =
                                        CameraViewerApplication.getDcimSourceFile(ir, false,
                                                true);
                                ir.setIsSmallDownloaded(smallSrcFile.exists() && smallSrcFile.length() > 0);
                            }
                        } else if (ir.getType() == JsonProtocol.IMAGEREF_TYPE_PHOTO) {
                            // The full copy takes precedence; a matching cache copy sets only the
                            // cache flag and leaves the downloaded flag as it was.
                            if (srcFile.exists() && srcFile.length() == ir.getSize()) {
                                ir.setIsDownloaded(true);
                            } else if (srcCacheFile.exists() && srcCacheFile.length() == ir.getSize()) {
                                ir.setIsCacheDownloaded(true);
                            } else {
                                ir.setIsDownloaded(false);
                            }
                        }

                        list.add(ir);
                        Log.i("RemoteDataUtil",
                                "srcFile.length() = "
                                        + srcFile.length() + "ir.getSize() = " + ir.getSize());
                        Log.i("RemoteDataUtil", "srcFile.lastModified() = "
                                + srcFile.lastModified() + "createdDate = " + createdDate);
                        Log.i("RemoteDataUtil",
                                "createUpdateData add " + ir.getFileName() + "IsDownloaded: " + ir.getIsDownloaded());
                    }

                }
            } else {
                File srcFile = CameraViewerApplication.getDcimSourceFile(ir, false);

                // Offline, entries are treated as local files. Duration and resolution come from
                // the file when the player can open it (a missing or unreadable file gives no
                // player), and every entry is marked downloaded even if the file is missing.
                if (ir.isImage() == false) {
                    String path = "file://" + srcFile.toString();
                    MediaPlayer mp = MediaPlayer.create(act, Uri.parse(path));
                    if (mp != null) {
                        // The player reports milliseconds, so unlike the online seconds value it
                        // is formatted directly. The resolution becomes width X height, for
                        // example "1920X1080".
                        long dur = mp.getDuration();

                        int height = mp.getVideoHeight();
                        int width = mp.getVideoWidth();
                        mp.release();

                        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String hms = formatter.format(dur);

                        ir.setDuration(hms);

                        String dimStr = "" + Integer.toString(width) + "X" + Integer.toString(height);
                        ir.setResolution(dimStr);
                    }
                }
                ir.setIsDownloaded(true);
                // The size is overwritten only by a non-empty local file; otherwise the entry
                // keeps its earlier size.
                if (srcFile.exists() && srcFile.length() > 0) {
                    ir.setFileSize(srcFile.length());
                }
                list.add(ir);
                Log.i("RemoteDataUtil",
                        "createUpdateData add local" + ir.getFileName() + "IsDownloaded: " + ir.getIsDownloaded());
            }
        }
        return list;
    }

    /**
     * Takes the listener type nested in GalleryActivity. The work runs on a fresh thread after a
     * 50 ms pause, and onLoadComplete is called on that thread rather than the UI thread, so the
     * listener must hand UI updates over itself. An interrupt during the pause is printed and
     * loading carries on.
     */
    public static void setRemoteDataByPage(final ExtendedActivity act, final int currentPage, final int pageSize, final List<JsonProtocol.ImageRef> addList, final GalleryActivity.LoadStateInterface loadStateInterface) {
        new Thread() {
            @Override
            public void run() {
                Log.i("RemoteDataUtil", "setRemoteDataByPage ");
                super.run();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                List<JsonProtocol.ImageRef> updateDataList = RemoteDataUtil.createUpdateData(act, currentPage, pageSize, addList);
                loadStateInterface.onLoadComplete(updateDataList);
            }
        }.start();
    }
}
