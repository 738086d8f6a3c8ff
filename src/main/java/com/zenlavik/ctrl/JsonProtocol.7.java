package com.zenlavik.ctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenlavik.cameraviewer.CameraApplication;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.foundation.ExtendedActivity;
import com.zenlavik.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class JsonProtocol {

    private static Socket ctrlSocket = null;

    private static Socket dataSocket = null;
    private static int TokenID = 0;
    private static int isCancelDownload = 0; // 0: non-cancel, 1:cancel, 2:cancelled
    private static String md5sum = "";

    public static int fileCompleteSize = 0;

    private final static AtomicBoolean connected = new AtomicBoolean();

    byte[] getMessageBuf = new byte[1024];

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
            } catch (RuntimeException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
    }

    public Future<?> retrieveFile(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, OnResultListener listener, ImageRef ir, File srcFile, boolean preview, boolean pureDownload, boolean resultOnUiThread, int watchTime) {

        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 3, true, resultOnUiThread, watchTime) {
            @Override
            public void onRun() {
                Log.w(getClass().getSimpleName(), "retrieveFile:" + ir.name + ", preview = " + preview + (",pureDownload = " + pureDownload));
                boolean stopRetrieveFile = false;
                if (!isConnected()) {
                    onFailed();
                } else {
                    createDataConnect();
                    InputStream fromServer = null;
                    long totalbytesRead = 0, totalFilesize = 0;
                    int nbytesRead = 0, nbytesCached = 0, status = 0;
                    byte[] imageData = null;
                    OutputStream os = null;
                    String downloadFileName = null;
                    if (preview) {
                        if (ir.type == 1) {
                            totalFilesize = startGetThumb(ir.folder + ir.name, "thumb");
                        } else {
                            if (ir.thumbName.contentEquals("none")) {
                                totalFilesize = startGetThumb(ir.folder + ir.name, "idr");
                            } else {
                                totalFilesize = startGetThumb(ir.folder + ir.thumbName, "thumb");
                            }
                        }
                        imageData = allocateBuffer(totalFilesize);
                        if (imageData == null) {
                            onFailed();
                            stopRetrieveFile = true;
                        }
                    } else {
                        if (ir.type == 1 && !pureDownload) {
                            totalFilesize = startGetFile(ir.folder + ir.name, 0, 0);
                            if (!act.isEnoughFreeSpace(totalFilesize)) {
                                stopGetFile(ir.folder + ir.name);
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
                            if (aDownloadSize.get() == 0 && ir.getHasSmallVideo()) {
                                downloadFileName = ir.folder + ir.smallVideoName;
                            }
                            totalFilesize = startGetFile(downloadFileName, nbytesCached, 0);
                            if (!act.isEnoughFreeSpace(totalFilesize)) {
                                stopGetFile(downloadFileName);
                                onFailed();
                                stopRetrieveFile = true;
                            }

                            totalbytesRead += nbytesCached;

                            imageData = new byte[1024 * 1024];
                            if (totalFilesize < 0) {
                                stopGetFile(downloadFileName);
                                onFailed();
                                stopRetrieveFile = true;
                            }
                        }
                    }
                    Log.d(getClass().getSimpleName(), "retrieveFile(): filesize = " + totalFilesize);

                    if (!stopRetrieveFile) {
                        try {
                            fromServer = dataSocket.getInputStream();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        while (totalbytesRead < totalFilesize) {
                            try {

                                if (isCancelDownload == 1) {
                                    if (preview) {
                                        isCancelDownload = 0;
                                    } else {
                                        int size = stopGetFile(downloadFileName);
                                        if (size >= 0) {
                                            nbytesCached += size;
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
                                        isCancelDownload = 2;
                                        break;

                                    }
                                }

                                if ((totalbytesRead + 1024 * 1024) < totalFilesize) {
                                    if (pureDownload && !preview) {
                                        nbytesRead = fromServer.read(imageData, 0, 1024 * 1024);
                                        if (nbytesRead < 0) {
                                            break;
                                        }
                                        os.write(imageData, 0, nbytesRead);
                                        totalbytesRead += nbytesRead;
                                    } else {
                                        nbytesRead = fromServer.read(imageData, (int) totalbytesRead, 1024 * 1024);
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
                                    status = ((int) (totalbytesRead * 100 / totalFilesize));
                                    onProgressed(status);
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            Log.d(getClass().getSimpleName(), "retrieveFile(): totalbytesRead = " + totalbytesRead + ", status = " + status + (",nbytesRead = " + nbytesRead));
                        }
                        //Download finished
                        if (!preview) {
                            if (isCancelDownload == 2) {
                                onFailed();
                            } else {
                                if (checkFileComplete(act, timeoutListener, (totalbytesRead - nbytesCached))) {
                                    onSucceed(imageData);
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
                            if (pureDownload) {
                                try {
                                    os.flush();
                                    os.close();
                                    

                                    long createdDate = act.Date2TimeStamp(ir.getModifiedTime());
                                    srcFile.setLastModified(createdDate);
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

                            fileCompleteSize = 0;
                        } else //preview
                        {
                            if (ir.type == 2 && ir.thumbName.contentEquals("none")) {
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

    public ProtocolTask<Object> uploadFile(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, OnResultListener listener, File srcFile, boolean resultOnUiThread, int watchTime) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 8, false) {
            @Override
            public void onRun() {
                Log.w(getClass().getSimpleName(), "uploadFile:" + srcFile.getName());
                int result = 0, ret = 0;
                try {
                    createDataConnect();
                    String md5sum = Util.calculateMD5(srcFile);
                    ret = startPutFile("/tmp/fuse_d/misc/wifi.conf", 0, (int) srcFile.length(), md5sum);
                    if (ret >= 0) {
                        OutputStream toServer = dataSocket.getOutputStream();
                        if (srcFile.exists() && srcFile.length() > 0) {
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
                        dataSocket.close();
                        dataSocket = null;
                    }
                } catch (Exception se) {
                    Log.e("Socket", "Client: Error", se);
                } finally {
                    try {
                        if (dataSocket != null) {
                            dataSocket.close();
                            dataSocket = null;
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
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

    public ProtocolTask<Object> parseGPSInfo(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, OnResultListener listener, File srcFile) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 8, false) {
            @Override
            public void onRun() {
                Log.w(getClass().getSimpleName(), "parseGPSInfo:" + srcFile.getName());
                int result = 0;
                if (srcFile.exists() && srcFile.length() > 0) {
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

    public Future deleteFiles(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, ImageRef[] delList) {
        return deleteFiles(act, timeoutListener, delList, true);
    }

    public Future deleteFiles(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, ImageRef[] delList, boolean showProgress) {
        if (showProgress)
            act.showProgressDialog(com.zenlavik.cameraviewer.R.string.dialog_deleting, false);

        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 7, true) {
            InputStream fromServer;

            PrintWriter toServer;

            int nbytesRead = 0, result = -1;
            String camResponse = null;

            @Override
            public void onRun() {
                for (int i = 0; i < delList.length; i++) {
                    String fileName = delList[i].getSrcFolder() + delList[i].getSrcFileName();
                    Log.w(getClass().getSimpleName(), "deleteFiles:" + fileName);
                    try {
                        toServer = new PrintWriter(ctrlSocket.getOutputStream());
                        toServer.println("{ 'msg_id': 1281, 'token': " + TokenID + ", 'param': '" + fileName + "'}");
                        toServer.flush();

                        fromServer = ctrlSocket.getInputStream();

                        if ((nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length)) > 0) {
                            camResponse = new String(getMessageBuf, 0, nbytesRead);
                        }
                        result = getCamReturn(camResponse, 1281);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (result >= 0) {
                    onSucceed(delList);
                    CameraViewerApplication.getInstance().storageAvailable.set(true);
                } else if (result == -17 || result == -15) {
                    onFailed("FAILED_NOT_ENOUGH_SPACE");
                } else if (result == -18) {
                    onFailed("FAILED_CARD_PROTECTED");
                } else if (result == -27) {
                    onFailed("FAILED_MAX_FILE_INDEX");
                } else if (result == -29) {
                    onFailed("FAILED_INTERNAL_MEMORY_FULL");
                } else {
                    onFailed(null);
                }
            }
        };

        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    public Bitmap decodeFile(InputStream inputStream) {
        Bitmap bitmap = null;
        BitmapFactory.Options o = null;
        o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inPurgeable = true;
        o.inInputShareable = true;
        try {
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

    private void disconnect() {
        if (connected.get()) {
            stopSession();
            System.out.println("exiting");
            connected.set(false);
        }
    }

    public int getDownloadSize() {
        final Context context = CameraViewerApplication.getAppContext();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        aDownloadSize.set(p.getInt("downlaodSize", 1));
        return aDownloadSize.get();
    }

    private String[] downloadSizeStr;

    public String[] getDownloadSizeStrArray() {
        return downloadSizeStr;
    }

    public String getDownloadSizeStr() {
        return downloadSizeStr[aDownloadSize.get()];
    }
    private final AtomicInteger aDownloadSize = new AtomicInteger(-1);

    public boolean setDownloadSize(int setValue) {
        Log.i("JsonProtocol", "setDownloadSize: "+ setValue);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        SharedPreferences.Editor PE = p.edit(); 
        PE.putInt("downlaodSize", setValue);
        PE.commit();
        aDownloadSize.set(setValue);
        return true;
    }

}
