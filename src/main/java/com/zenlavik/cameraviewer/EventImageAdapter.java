/*
 * Serves rows for a gallery list of camera images, videos and folders, kept in one static
 * synchronized list that every adapter instance and the static delete share. setup must run before
 * any row is built, since it supplies the activity and the inflater that getView and the click
 * handlers use. getView binds each row under the list lock, starts a thumbnail load through
 * loadImage, and wires the row's buttons either to the activity's single-file download sequence or
 * to videoPlayback. videoPlayback opens a downloaded file in an external viewer or streams the
 * camera's copy over RTSP. New items from other threads reach the list through add, which posts
 * the insert to the UI thread.
 */
package com.zenlavik.cameraviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.cameraviewer.GalleryActivity.EventItemView;
import com.zenlavik.config.Config;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.JsonProtocol.ImageRef;
import com.zenlavik.util.ImageLoaderTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.videolan.vlc.gui.video.MediaPlayerActivity;

public class EventImageAdapter extends BaseAdapter {

    private GalleryActivity act;
    /**
     * Shared by all instances. Single calls are atomic through synchronizedList, and steps that
     * read and then act (size check then get, indexOf then set) lock on the list itself.
     */
    private static final List<ImageRef> imgList = Collections.synchronizedList(new ArrayList<ImageRef>());

    private LayoutInflater inflater;
    private File cacheDir;
    private int width, height;


    public List<ImageRef> getImageList() {
        return imgList;
    }

    /**
     * Appends each item and then empties the caller's list. Each add is atomic on its own, and the
     * method does not call notifyDataSetChanged.
     */
    public void addItem(List<ImageRef> items) {
        for (ImageRef item : items) {
            imgList.add(item);
        }
        items.clear();
    }

    public void clear() {
        synchronized (imgList) {
            imgList.clear();
        }
    }

    /**
     * Static, so it can remove an entry (matched by equals) without an adapter instance.
     */
    public static void delete(ImageRef ir) {
        synchronized (imgList) {
            imgList.remove(ir);
        }
    }

    /**
     * Stores the activity and builds the inflater from it. Before this runs, inflating a new row
     * or posting an add has no activity or inflater to use.
     */
    public void setup(GalleryActivity act, File cacheDir, int width, int height) {
        synchronized (imgList) {
            this.act = act;
            this.cacheDir = cacheDir;
            this.width = width;
            this.height = height;
            this.inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        synchronized (imgList) {
            return imgList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        synchronized (imgList) {
            return position >= imgList.size() ?
                    null : imgList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever items are inserted or removed ahead of a
        // row.
        return position;
    }

    /**
     * Builds or rebinds one row under the list lock, so the size check and the later get see the
     * same list. Recycled rows holding the same key only refresh their selection state. Otherwise
     * the text, download markers and click handlers are set, and a thumbnail load starts for
     * non-folders.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        synchronized (imgList) {
            ImageRef ir = null;
            String key = null;
            boolean valid = true;
            // With 3 items, position 3 fails this check and valid is false.
            if (imgList.size() <= position) {
                valid = false;
            } else {
                ir = imgList.get(position);
                key = ir.getFileName();
            }
            EventItemView data;
            RelativeLayout rl;
            // A new row is inflated from item_event, and its subviews are cached in an
            // EventItemView stored as the row's tag. This lets recycled rows skip the findViewById
            // calls.
            if (convertView == null) {
                rl = (RelativeLayout) inflater.inflate(R.layout.item_event, null);
                data = new EventItemView();
                data.img = (ImageView) rl.findViewById(R.id.event_image);
                data.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                data.selected = (ImageView) rl.findViewById(R.id.event_selected);
                data.downloaded = (ImageView) rl.findViewById(R.id.event_downloaded);
                data.download = (ImageView) rl.findViewById(R.id.event_download);

                data.downloadedSmall = (ImageView) rl.findViewById(R.id.item_downloaded_small);
                data.downloadSmall = (ImageView) rl.findViewById(R.id.item_download_small);
                data.downloadedBig = (ImageView) rl.findViewById(R.id.item_downloaded_big);
                data.downloadBig = (ImageView) rl.findViewById(R.id.item_download_big);

                data.event = (ImageView) rl.findViewById(R.id.event_event);
                data.emergency = (ImageView) rl.findViewById(R.id.event_emergency);
                data.itemName = (TextView) rl.findViewById(R.id.event_name);
                data.itemDate = (TextView) rl.findViewById(R.id.event_date);
                data.itemDuration = (TextView) rl.findViewById(R.id.event_duration);
                data.itemResolution = (TextView) rl.findViewById(R.id.event_resolution);
                data.resolution = (ImageView) rl.findViewById(R.id.event_resolution_icon);
                rl.setTag(data);
            } else {
                rl = (RelativeLayout) convertView;
                data = (EventItemView) rl.getTag();
                // A recycled row whose position is no longer in the list, or whose item has no key,
                // is returned without being rebound (item_event has no video marker to hide). A
                // row that holds no key yet is bound below.
                if (!valid) {
                    if (data.video != null)
                        data.video.setVisibility(View.GONE);
                    return rl;
                }
                if (data == null || key == null) {
                    if (data.video != null)
                        data.video.setVisibility(View.GONE);
                    return rl;
                }
                // The row already shows this item, so the thumbnail and handlers are kept and only
                // selection is redrawn.
                if (key.equals(data.key)) {
                    act.updateSelectionStatus(rl, position, data);
                    return rl;
                }
                // The row is being reused for another item, so its pending thumbnail load is
                // cancelled. Otherwise the old image could land in the reused row.
                if (data.loader != null) {
                    data.loader.cancel(true);
                    data.loader = null;
                }
            }
            // A new row for a position past the end of the list is returned empty.
            if (!valid) {
                return rl;
            }
            // The key stored here is what the same-key check compares on the next recycle of this
            // row.
            data.key = key;
            data.ir = ir;

            // Each text field is written only when the item has a value. A null field leaves
            // whatever text the view already held.
            if (ir.getFileName() != null) {
                data.itemName.setText(ir.getFileName());
            }

            if (ir.getModifiedTime() != null) {
                data.itemDate.setText(ir.getModifiedTime());
            }
            if (ir.getDuration() != null) {
                data.itemDuration.setText(ir.getDuration());
            }
            if (ir.getResolution() != null) {
                data.itemResolution.setText(ir.getResolution());
            }

            // The Config flag picks which markers are used. With resolution selection, separate
            // big and small downloaded markers and a small-download button appear. Without it, the
            // single downloaded marker is shown and the small and big buttons are hidden.
            if (Config.VIDEO_RESOLUTION_SELECT_SUPPORT) {
                data.download.setVisibility(View.GONE);
                data.downloadedBig.setVisibility(ir.getIsDownloaded() ? View.VISIBLE : View.GONE);
                data.downloadedSmall.setVisibility(ir.getIsSmallDownloaded() ? View.VISIBLE : View.GONE);
                data.downloadSmall.setVisibility(ir.getHasSmallVideo() ? View.VISIBLE : View.GONE);
            } else {
                data.downloaded.setVisibility(ir.getIsDownloaded() ? View.VISIBLE : View.GONE);
                data.downloadSmall.setVisibility(View.GONE);
                data.downloadBig.setVisibility(View.GONE);
            }
            // Runs after the markers are set, so the activity sees the row in its bound state.
            act.updateSelectionStatus(rl, position, data);
            if (valid) {
                Log.i("EventImageAdapter", "getView: " + ir.getFileName() + "IsDownloaded: " + ir.getIsDownloaded());
                // The click handlers act on the item bound here, even if the list has changed by
                // the time of the click.
                final ImageRef item = ir;
                // A download starts only while the protocol reports DOWNLOAD_IDLE; otherwise a
                // toast asks the user to wait. The order is: queue this one item, show the
                // progress bar, start the first transfer, then refresh progress.
                data.download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (act.json.getCancelDownload() != JsonProtocol.DOWNLOAD_IDLE) {
                            Toast.makeText(act, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();
                        } else {
                            act.setupDownload(new ImageRef[] {item});
                            act.showProgressBar(R.string.dialog_downloading_single);
                            act.downloadNext();
                            act.updateDownloadProgress();
                        }
                    }
                });
                data.event.setVisibility(ir.isEventType() ? View.VISIBLE : View.GONE);
                data.emergency.setVisibility(ir.isEmergencyType() ? View.VISIBLE : View.GONE);
                // Opens a dialog listing small_video_download_list. Entry 0 downloads the item and
                // entry 1 plays the small version through videoPlayback; other entries do nothing.
                data.downloadSmall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Resources res = act.getResources();
                        String[] downloadStrArray = res.getStringArray(R.array.small_video_download_list);
                        final CharSequence[] items = new CharSequence[downloadStrArray.length];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = downloadStrArray[i];
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(act, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        builder.setTitle(item.getFileName());
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                switch (pos)
                                {
                                    case 0:
                                        if (act.json.getCancelDownload() != JsonProtocol.DOWNLOAD_IDLE) {
                                            Toast.makeText(act, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The download size is set to 0 before queuing; the
                                            // big-video dialog sets 1 instead.
                                            act.json.setDownloadSize(0);
                                            act.setupDownload(new ImageRef[] {item});
                                            act.showProgressBar(R.string.dialog_downloading_single);
                                            act.downloadNext();
                                            act.updateDownloadProgress();
                                        }
                                        break;
                                    case 1:
                                        videoPlayback(true, item);
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });
                // Only entry 0 of big_video_download_list acts. It also checks free space against
                // the item's size before queuing, and shows an info message if there is not
                // enough.
                data.downloadBig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Resources res = act.getResources();
                        String[] downloadStrArray = res.getStringArray(R.array.big_video_download_list);
                        final CharSequence[] items = new CharSequence[downloadStrArray.length];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = downloadStrArray[i];
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(act, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        builder.setTitle(item.getFileName());
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                switch (pos)
                                {
                                    case 0:
                                        if (act.json.getCancelDownload() != JsonProtocol.DOWNLOAD_IDLE) {
                                            Toast.makeText(act, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();
                                        } else if ( !act.isEnoughFreeSpace(item.getSize()) ) {
                                            act.showInfoButton(R.string.dialog_not_enough_space);
                                        } else {
                                            act.json.setDownloadSize(1);
                                            act.setupDownload(new ImageRef[] {item});
                                            act.showProgressBar(R.string.dialog_downloading_single);
                                            act.downloadNext();
                                            act.updateDownloadProgress();
                                        }
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });
                // Tapping a downloaded marker plays the video: small for this marker, full size
                // for the next.
                data.downloadedSmall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoPlayback(true, item);
                    }
                });
                data.downloadedBig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoPlayback(false, item);
                    }
                });
                // Folders show the folder icon and hide every download, duration and resolution
                // control. They also switch the select-all button off, and no thumbnail load is
                // started.
                final int type = ir.getType();
                // A folder is shown with the folder icon: all download, duration and resolution
                // controls are hidden and select-all is switched off.
                if (type == JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                    data.img.setImageResource(R.drawable.folder);
                    data.download.setVisibility(View.GONE);
                    data.downloaded.setVisibility(View.GONE);
                    data.downloadSmall.setVisibility(View.GONE);
                    data.downloadedSmall.setVisibility(View.GONE);
                    data.downloadBig.setVisibility(View.GONE);
                    data.downloadedBig.setVisibility(View.GONE);
                    data.itemDuration.setVisibility(View.GONE);
                    data.itemResolution.setVisibility(View.GONE);
                    data.resolution.setVisibility(View.GONE);
                    act.updateSelectAllBtn(false);
                } else {
                    // Duration and resolution are made visible again because a recycled row may
                    // have been a folder.
                    loadImage(act, position, data);
                    data.itemDuration.setVisibility(View.VISIBLE);
                    data.itemResolution.setVisibility(View.VISIBLE);
                    data.resolution.setVisibility(View.VISIBLE);
                }
                // Records the position this row was bound to.
                data.idx = position;

            }
            return rl;
        }
    }

    /**
     * Cancels any load still attached to the row, then builds a thumbnail request for the row's
     * item. The request is cached, capped at 256 pixels, and reads from the item's cache path. The
     * task is tagged on the image view and kept in the holder. It executes only when shouldExecute
     * allows and there is enough space; otherwise the activity shows the not-enough-space message.
     * srcFile is recorded on the holder whether or not the task ran.
     */
    static void loadImage(GalleryActivity act, int position, EventItemView data) {
        if (data.loader != null) {
            data.loader.cancel(true);
            data.loader = null;
        }
        ImageLoaderTask.Options options = new ImageLoaderTask.Options(3);
        options.id = position;
        options.cache = true;
        options.cameraImageRef = data.ir;
        options.cameraThumbnail = true;
        options.maxSize = 256;
        options.cameraAct = act;
        options.cameraListener = act;
        options.json = act.json;
        options.srcFile = CameraViewerApplication.getCacheSourceFile(data.ir, true);
        options.date = CameraViewerApplication.getCacheDate(options.srcFile);
        options.nativeAlloc = true;

        ImageLoaderTask loader = new ImageLoaderTask(data.img, options, data);
        data.img.setTag(loader);
        data.loader = loader;
        if (loader.shouldExecute()) {
            if ( loader.hasEnoughSpace() ) {
                loader.execute();
            }
            else {
                act.showInfoButton(R.string.dialog_not_enough_space);
            }
        }
        data.srcFile = options.srcFile;
    }


    //called when there is a new image
    public void add(final ImageRef ir) {
        // The lock covers only the posting: the add and notify run later on the UI thread. If
        // setup has not yet supplied an activity, the item is dropped.
        synchronized (imgList) {
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgList.add(ir);
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Removes only the first entry whose file name is a substring of fileName. For example,
     * "/DCIM/abc.mp4" matches an entry named "abc.mp4". It does not call notifyDataSetChanged.
     */
    public void remove(String fileName) {
        if(imgList != null) {
                for (int i = 0; i < imgList.size(); i++) {
                    ImageRef ir = imgList.get(i);
                    if (fileName.contains(ir.getFileName())) {
                        synchronized (imgList) {
                            imgList.remove(ir);
                            Log.e(getClass().getSimpleName(), "EventImageAdapter, remove item = " + ir.getFileName());
                        }

                        return;
                    }
                }
                Log.e(getClass().getSimpleName(), "EventImageAdapter, remove end ");
        }

    }

    /**
     * Removes the entry equal to ir, with no change notification.
     */
    public void remove(ImageRef ir) {
        synchronized (imgList) {
            imgList.remove(ir);
        }
    }

    /**
     * Replaces the entry equal to ir (by equals()); an entry already removed stays removed.
     */
    public void update(ImageRef ir) {
        synchronized (imgList) {
            int idx = imgList.indexOf(ir);
            if (idx >= 0) {
                imgList.set(idx, ir);
            }
        }
    }

    /**
     * Writes the last entry back onto itself. On an empty list idx is -1, and get throws
     * IndexOutOfBoundsException.
     */
    public void update() {
        synchronized (imgList) {
            int idx = imgList.size() - 1;
            ImageRef ir = imgList.get(idx);
            imgList.set(idx, ir);
        }
    }

    /**
     * This method is used to check the condition of the source video and playback if possible.
     * Downloaded videos in 2560x1080 or 2304x1296 are not played; videos that are not
     * downloaded are streamed over RTSP.
     */
    private void videoPlayback(boolean smallfile, ImageRef ir) {
        // Only a full-size request for a downloaded item reaches local playback. A null resolution
        // counts as playable.
        if(!smallfile && ir.getIsDownloaded()) {
            // downloaded video file and resolution not is 2560*1080, 2304*1296, view in media player
            if (ir.getResolution() == null || (!ir.getResolution().contains("2560x1080") && !ir.getResolution().contains("2304x1296"))) {
                // The two false flags select the full-size DCIM file, while the small branch
                // passes true as the last flag.
                File srcFile = CameraViewerApplication.getDcimSourceFile(ir, false, false);
                String path = "file://" + srcFile.getAbsolutePath();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                intent.setDataAndType(Uri.parse(path), "video/mp4");

                // The file URI is handed to any viewer for video/mp4. The two application flags
                // are then set, as in the other branches.
                act.startActivity(intent);
                CameraViewerApplication.getInstance().setProperStop(false);
                CameraViewerApplication.getInstance().setVideoPreviewMode(true);

            } else {
                Toast.makeText(act, R.string.gallery_cannot_view_video, Toast.LENGTH_SHORT).show();
            }
        }
        else if(smallfile  && ir.getIsSmallDownloaded()) {
            // Plays the downloaded small copy the same way as the full-size file.
            File srcFile = CameraViewerApplication.getDcimSourceFile(ir, false, true);
            String path = "file://" + srcFile.getAbsolutePath();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
            intent.setDataAndType(Uri.parse(path), "video/mp4");

            act.startActivity(intent);
            CameraViewerApplication.getInstance().setProperStop(false);
            CameraViewerApplication.getInstance().setVideoPreviewMode(true);
        }
        else {
            // stream video over RTSP
            final SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
            // enable_iomx is written as false with commit, which writes synchronously, so the
            // setting is stored before the player starts.
            SharedPreferences.Editor PE = mSettings.edit();
            PE.putBoolean("enable_iomx", false);
            PE.commit();
            String path;
            // The small video name is used only when the item has one and a small file was
            // requested. Otherwise the main file name is streamed. The address, folder and name
            // are joined with no separator added.
            if(ir.getHasSmallVideo() && smallfile)
                path = "rtsp://" + CameraViewerApplication.getDeviceIP() + ir.getSrcFolder() + ir.getSmallVideoName();
            else
                path = "rtsp://" + CameraViewerApplication.getDeviceIP() + ir.getSrcFolder() + ir.getFileName();
            CameraViewerApplication.getInstance().setProperStop(false);
            CameraViewerApplication.getInstance().setVideoPreviewMode(true);
            // Starts the player with the RTSP path and the item's modified time.
            MediaPlayerActivity.start(act, path, ir.getModifiedTime(), false, true);
        }
    }
}
