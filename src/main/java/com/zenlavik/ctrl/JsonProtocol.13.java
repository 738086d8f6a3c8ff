package com.zenlavik.ctrl;
import android.util.Log;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class JsonProtocol {
    /**
     * Static, so every instance shares these values. "ap" holds until a WIFI_MODE line is read or
     * written.
     */
    public static String wifiMode = "ap";
    public static String wifiStaSSid;
    public static String wifiStaPassword;
    /**
     * -1 until getWifiSettings runs, then 1 when the mode read is "sta" and 0 otherwise, including
     * when no settings file has content.
     */
    private final AtomicInteger aWifiConfig = new AtomicInteger(-1);

    public static class ImageRef {
        String folder, name, smallVideoName;
        /**
         * These defaults are returned until real values are set; date and resolution have no other
         * setter here besides setResolution.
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
         * The preview name is the file name with a fixed prefix, e.g. "A.MP4" gives "thumb_A.MP4".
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
            return type == 1;
        }

        public boolean isEventType() {
            return eventType == 1;
        }

        public boolean isEmergencyType() {
            return eventType == 2;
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

    public interface EventListener {

        void updateStorage(long total, long free, int number);

        void unknown();

        void captureComplete();

        void updateRecordStatus(boolean isRemote, String type);

        void recordingStopped();

        void formatted();

        void powerOff();

        void folderAdded();

        void fileAdded();

        void fileDeleted(String deletedName);

        void disconnectHDMI();

        void updateStorageStatus(boolean isNormal);

        void timeout();

        void cardInfo(long totalSize, int total);

        void vfStart();

        void vfStop(String reason);

        void showZoomInfo(String zoomInfo);
    }

    /**
     * Reads the new settings file if it exists and is non-empty, otherwise the original one. If
     * neither has content, only aWifiConfig changes and the static fields keep their old values.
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

                // Each value is the text after the last '=', so "WIFI_MODE=sta" gives "sta". A
                // line is matched by substring, and the first branch that matches wins. Lines with
                // none of the keys are ignored.
                while ((data = br.readLine()) != null) {
                    int index;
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
                        index = data.lastIndexOf("=");
                        wifiStaSSid = data.substring(index + 1);
                        Log.i("JsonProtocol", "getWifiSettings: wifiStaSSid = " + wifiStaSSid);
                    } else if (data.contains("PASSWORD")) {
                        index = data.lastIndexOf("=");
                        wifiStaPassword = data.substring(index + 1);
                        // The password value is masked so it never reaches the log.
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
     * Always reads the original settings file and writes the new one, truncating it first. Lines
     * keep their order, and lines without a key are copied as they are. Only keys already present
     * in the original file are written and mirrored into the static fields. Returns 0 on success
     * and -1 if either file can't be opened or a read or write fails.
     */
    public int setWifiSettings(String mode, String ssid, String password) {
        File tempFile = CameraViewerApplication.getInstance().getWifiConfFile();

        BufferedReader br = null;
        BufferedWriter bw = null;
        String data = "";
        String tempPath = tempFile.getAbsolutePath();
        String newPath = CameraViewerApplication.getInstance().getNewWifiConfFile().getAbsolutePath();
        try {
            br = new BufferedReader(new FileReader(tempPath));
            bw = new BufferedWriter(new FileWriter(newPath, false));

            while ((data = br.readLine()) != null) {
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
                    bw.write(data);
                    bw.newLine();
                }

            }
            // The output reaches the file when bw is closed in finally. An error during that close
            // is swallowed and does not change the result.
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

    public static class WalkerHolder {
        public FileWalker fileWalker;
        public Future future;
    }

}
