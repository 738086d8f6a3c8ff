/*
 * Lists the files on the connected camera in three views: a video list, a photo grid and an event
 * list. Users can open, multi-select, delete, download and share those files. On create a folder
 * traversal is requested, and its ID_TRAVERSE success calls refreshFiles, which sorts the three
 * full lists by modified time, sets sortIsReady and asks RemoteDataUtil for the first page of
 * each. Each finished page is posted to the handler, which appends it to the adapter and advances
 * that mode's page counter, and the scroll listeners then request later pages. The selHash set is
 * shared by all three views and feeds getDownloadAllList, which delete, download and share all
 * use. The same handler also runs the download loop and the thumbnail health check.
 */
package com.zenlavik.cameraviewer;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.config.Config;
import com.zenlavik.config.VersionManager;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.JsonProtocol.ImageRef;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.util.GlobalImageCache;
import com.zenlavik.util.ImageLoaderTask;
import com.zenlavik.util.ModifiedAsyncTask;
import com.zenlavik.util.RemoteDataUtil;
import com.zenlavik.util.Util;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.videolan.vlc.gui.video.MediaPlayerActivity;

/**
 * The lint suppression covers the anonymous Handler field below, which holds an implicit reference
 * to this activity. The class also implements OnScrollListener itself, but its own scroll
 * callbacks are empty; paging is done by the listeners set on each view.
 */
@SuppressLint("HandlerLeak") public class GalleryActivity extends GalleryImageBaseActivity implements
        OnScrollListener {

    /**
     * Message codes for the handler. MSG_DOWNLOAD_NEXT comes from onImageDisplayed,
     * MSG_PROGRESS_UPDATE from onImageProgressed and MSG_REMOVE_ITEM from fileDeleted. The three
     * MSG_UPDATE codes come from the page-load callbacks. The values must stay distinct because
     * handleMessage switches on them.
     */
    private static final int MSG_DOWNLOAD_NEXT = 0;

    /**
     * CHECK_GALLERY_HEALTH is only re-posted by the handler itself, with a 500 ms delay, while the
     * PTP queue is not empty.
     */
    private static final int CHECK_GALLERY_HEALTH = 1;
    private static final int MSG_PROGRESS_UPDATE = 2;
    private static final int MSG_REMOVE_ITEM = 3;
    private static final int MSG_UPDATE_VIDEO_ITEM = 4;
    private static final int MSG_UPDATE_PHOTO_ITEM = 5;
    private static final int MSG_UPDATE_EVENT_ITEM = 6;

    static boolean isShowingImage;
    /**
     * Static so it outlives the instance. onDestroy sets it to !isFinishing(), and the next
     * onActivityCreate reads it to decide whether the folder traversal can be skipped.
     */
    private static boolean recreate;
    /**
     * Static, so every instance and getActionbarTitle read the same mode. It starts as videoMode
     * (1), and onActivityCreate sets it back to videoMode each time.
     */
    private static int galleryMode = 1;
    private static final int photoMode = 0;
    private static final int videoMode = 1;
    private static final int eventMode = 2;
    /**
     * True while the selection UI is shown. A long click or select-all turns it on. It is turned
     * off when a tap empties the selection, on back, after a delete, or when a download ends in
     * multiselect mode.
     */
    private boolean multiselMode;
    /**
     * Selected files for all three modes together. Switching modes does not clear it, so
     * updateSelectionCount and getDownloadAllList may see entries from other views. Being a set,
     * an ImageRef is held once, as judged by its equals and hashCode.
     */
    private final HashSet<JsonProtocol.ImageRef> selHash = new HashSet<JsonProtocol.ImageRef>();

    @Override
    protected int getContentLayout() {
        return R.layout.act_gallery;
    }

    @Override
    public SparseArray<Object> getCapabilities() {
        return null;
    }

    @Override
    protected int getActionbarTitle() {

        // Chooses the action bar title from the static mode. Any value other than video or event
        // falls through to the photo title.
        return galleryMode == videoMode ? R.string.gallery_video_list_title
                : galleryMode == eventMode ? R.string.gallery_event_list_title
                        : R.string.gallery_photo_list_title;
    }

    /**
     * Cleared only in onDestroy. It is read when the traversal result comes back.
     */
    private boolean isWorking = true;

    private ListView imageList;
    private BaseAdapter videoAdapter;
    private View videoLoadingView;
    private int numColumns;
    private int spacing;
    private int thumbnailSize;
    /**
     * One-based number of the next video page to request. refreshFiles(true) resets it to 1, and
     * each MSG_UPDATE_VIDEO_ITEM increments it after appending a page.
     */
    private int currentVideoPage = 1;
    /**
     * The full sorted video list, taken from the protocol object. The adapter only receives it
     * page by page through RemoteDataUtil.
     */
    private List<ImageRef> totalVideoItems;
    private int last_videoItem_position;
    /**
     * Ten rows per video page. With 25 videos the scroll listener computes totalPage = 25 / 10 + 1
     * = 3.
     */
    private int videoPageSize = 10;
    /**
     * Set before a video page request and cleared when the handler appends the result. It prevents
     * overlapping requests, and onBack refuses to leave while it is set.
     */
    private boolean isLoadingVideo = false;

    private GridView imageGrid;
    private BaseAdapter imageAdapter;
    /**
     * Same paging state as the video fields, applied to the photo grid, with 15 photos per page.
     */
    private int currentPhotoPage = 1;
    private List<ImageRef> totalPhotoItems;
    private int last_photoItem_position;
    private int photoPageSize = 15;
    private boolean isLoadingPhoto = false;
    /**
     * False from the moment a traversal is requested until refreshFiles has sorted the lists. All
     * three scroll listeners return early while it is false, so no page is cut from an unsorted or
     * stale list.
     */
    private boolean sortIsReady = false;

    private ListView eventList;
    private BaseAdapter eventAdapter;
    private View eventLoadingView;
    private int currentEventPage = 1;
    private List<ImageRef> totalEventItems;
    private int last_eventItem_position;
    private int eventPageSize = 10;
    private boolean isLoadingEvent = false;

    /**
     * Set through setShowDownloadMsg. While true, getDownloadMsg shows the other text and the
     * download confirmation skips setupDownload, keeping the download list already prepared. The
     * confirm branch resets it.
     */
    private boolean showDownloadMsg = false;

    private Button btnVideo;
    private Button btnCamera;
    private Button btnEvent;
    private RelativeLayout relLayoutCtrl;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper thread of the handler, so adapter changes and flag updates made
            // by background callbacks all happen here in one place.
            switch (msg.what) {
                case MSG_DOWNLOAD_NEXT:
                    // downloadNext returns true while files remain. In that case only the progress
                    // title is refreshed, and the next file is moved on by the next
                    // MSG_DOWNLOAD_NEXT.
                    if (downloadNext()) {
                        updateDownloadProgress();
                    } else {
                        // When curDownload equals downloadCount the done message shows that count
                        // and the DCIM path. Otherwise the skipped text shows the difference and
                        // the count. For example curDownload 5 and downloadCount 3 fill in 2 and
                        // 3. onCancel sets downloadCount to curDownload, so a cancelled run
                        // reports no skips.
                        if (curDownload - downloadCount == 0) {
                            handleDownloaded(
                                    getString(R.string.dialog_downloaded)
                                            .replace("$2$", String.valueOf(downloadCount))
                                            .replace("$3$",
                                                    app.getDcimDir().getAbsolutePath()),
                                    downloadInfoListener);
                        } else {
                            getVideoCount();
                            handleDownloaded(getString(R.string.dialog_downloaded_skipped_2)
                                    .replace("$1$", String.valueOf(curDownload - downloadCount))
                                    .replace("$2$", String.valueOf(downloadCount)),
                                    downloadInfoListener);
                        }

                        // In multiselect mode updateMultiMode runs while the flag is still true,
                        // so selHash is kept. The downloadInfoListener later shares from selHash,
                        // and its own updateMultiMode call, now with the flag false, clears the
                        // set.
                        if (multiselMode) {
                            updateMultiMode();
                            multiselMode = false;
                        } else {
                            videoAdapter.notifyDataSetChanged();
                            imageAdapter.notifyDataSetChanged();
                            eventAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case CHECK_GALLERY_HEALTH:
                    // Thumbnails are checked only when the PTP queue is empty. Otherwise the same
                    // message is sent again after 500 ms, which repeats until the queue drains.
                    if (app.getPtpQueueSize() == 0) {
                        Log.i("GalleryActivity", "CHECK_GALLERY_HEALTH");
                        // Queue empty, good time to check thumbnail
                        // health
                        if (galleryMode == videoMode) { // video mode view
                            // Walks only the rows on screen, reading the holder stored as each
                            // row's tag. If a row has no bitmap and no ImageRef, the adapter is
                            // told to rebind. If it has an ImageRef, loadImage is retried, with
                            // the child index (not the adapter position) as the index argument.
                            int count = imageList.getChildCount();
                            ImageLoaderTask.purgeWorkingHash();
                            for (int index = 0; index < count; index++) {
                                VideoItemView data = (VideoItemView)imageList.getChildAt(index)
                                        .getTag();
                                BitmapDrawable bd = (BitmapDrawable)data.img.getDrawable();
                                if (bd == null || bd.getBitmap() == null) {
                                    if (data.ir == null) {
                                        videoAdapter.notifyDataSetChanged();
                                    } else {
                                        VideoImageAdapter.loadImage(GalleryActivity.this, index,
                                                data);
                                        bd = (BitmapDrawable)data.img.getDrawable();
                                    }
                                }
                            }
                        } else if (galleryMode == eventMode) { // event mode view
                            int count = eventList.getChildCount();
                            ImageLoaderTask.purgeWorkingHash();
                            for (int index = 0; index < count; index++) {
                                EventItemView data = (EventItemView)eventList.getChildAt(index)
                                        .getTag();
                                BitmapDrawable bd = (BitmapDrawable)data.img.getDrawable();
                                if (bd == null || bd.getBitmap() == null) {
                                    if (data.ir == null) {
                                        eventAdapter.notifyDataSetChanged();
                                    } else {
                                        EventImageAdapter.loadImage(GalleryActivity.this, index,
                                                data);
                                        bd = (BitmapDrawable)data.img.getDrawable();
                                    }
                                }
                            }
                        } else {
                            // Photo grid version of the same check, used for photoMode and any
                            // other mode value. It reads ThumbnailData holders and reloads through
                            // CameraImageAdapter.
                            int count = imageGrid.getChildCount();
                            ImageLoaderTask.purgeWorkingHash();
                            for (int index = 0; index < count; index++) {
                                ThumbnailData data = (ThumbnailData)imageGrid.getChildAt(index)
                                        .getTag();
                                BitmapDrawable bd = (BitmapDrawable)data.img.getDrawable();

                                if (bd == null || bd.getBitmap() == null) {
                                    if (data.ir == null) {
                                        imageAdapter.notifyDataSetChanged();
                                    } else {
                                        CameraImageAdapter.loadImage(GalleryActivity.this, index,
                                                data);
                                        bd = (BitmapDrawable)data.img.getDrawable();
                                    }
                                }
                            }
                        }
                    } else {
                        sendEmptyMessageDelayed(CHECK_GALLERY_HEALTH, 500);
                    }
                    break;
                case MSG_PROGRESS_UPDATE:
                    updateProgressBar(msg.arg1);
                    break;
                // The deleted name is removed from both the video adapter and the protocol's video
                // list. Only the video lists are touched here, whatever mode is showing.
                case MSG_REMOVE_ITEM:
                    ((VideoImageAdapter)videoAdapter).remove((String)msg.obj);
                    CameraApplication.getInstance().getJsonProtocol()
                            .removeVideoList((String)msg.obj);
                    videoAdapter.notifyDataSetChanged();
                    break;
                // Appends one loaded page and then clears isLoadingVideo and advances the page, so
                // the next scroll can request the following page. The select-all button and the
                // empty-list notice change only if video is the active view; otherwise a
                // background page would change another view's buttons.
                case MSG_UPDATE_VIDEO_ITEM:
                    ((VideoImageAdapter)videoAdapter).addItem((List<ImageRef>) msg.obj);
                    videoAdapter.notifyDataSetChanged();
                    Log.w(this.getClass().getSimpleName(), "MSG_UPDATE_VIDEO_ITEM: " +
                            "imageList.getFooterViewsCount() = " + imageList.getFooterViewsCount());

                    isLoadingVideo = false;
                    currentVideoPage++;
                    if (galleryMode == videoMode) {
                        if (videoAdapter.getCount() > 0) {
                            updateSelectAllBtn(true);
                        } else {
                            updateSelectAllBtn(false);
                            showInfoButton(R.string.no_files);
                        }
                    }
                    break;

                // Photo counterpart of the video page handling: append, clear the flag, advance
                // the page, and update buttons only when the photo grid is active.
                case MSG_UPDATE_PHOTO_ITEM:
                    ((CameraImageAdapter)imageAdapter).addItem((List<ImageRef>) msg.obj);
                    imageAdapter.notifyDataSetChanged();
                    isLoadingPhoto = false;
                    currentPhotoPage++;
                    if (galleryMode == photoMode) {
                        if (imageAdapter.getCount() > 0) {
                            updateSelectAllBtn(true);
                        } else {
                            updateSelectAllBtn(false);
                            showInfoButton(R.string.no_files);
                        }
                    }
                    break;

                // Event counterpart: append the page, clear isLoadingEvent, advance
                // currentEventPage, and update the buttons only if the event list is showing.
                case MSG_UPDATE_EVENT_ITEM:
                    ((EventImageAdapter)eventAdapter).addItem((List<ImageRef>) msg.obj);
                    eventAdapter.notifyDataSetChanged();
                    Log.w(this.getClass().getSimpleName(), "MSG_UPDATE_EVENT_ITEM: " +
                            "eventList.getFooterViewsCount() = " + eventList.getFooterViewsCount());
                    isLoadingEvent =  false;
                    currentEventPage++;

                    if (galleryMode == eventMode) {
                        if (eventAdapter.getCount() > 0) {
                            updateSelectAllBtn(true);
                        } else {
                            updateSelectAllBtn(false);
                            showInfoButton(R.string.no_files);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Counts the entries in downloadList that are not images.
        private int getVideoCount() {
            int videoCount = 0;
            for (int i = 0; i < downloadList.length; i++) {
                if (!downloadList[i].isImage())
                    videoCount++;
            }
            return videoCount;
        }
    };

    @Override
    public void onClick(View v) {
        // After a watchdog timeout only the base class handles the click.
        if (watchdogTimedOut.get()) {
            super.onClick(v);
            return;
        }
        // The base class always sees the click first. Every branch below is then blocked by a
        // toast while a download is not idle.
        super.onClick(v);

        if (CameraApplication.getInstance().getJsonProtocol().getCancelDownload() != JsonProtocol.DOWNLOAD_IDLE) {
            Toast.makeText(this, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();
        } else if (v == btnMultiselAll) {
            // selectAllItem turns multiselMode on, and updateMultiMode then swaps select-all for
            // the delete, download and share buttons.
            selectAllItem();
            updateMultiMode();
        } else if (v == btnMultiselDel) {
            // Delete only opens the confirmation here. The files are removed in the confirm branch
            // below.
            if (selHash.size() > 0) {
                showDialog(DIALOG_DELETE);
            } else {
                Toast.makeText(this, R.string.gallery_no_file_selected, Toast.LENGTH_LONG).show();
            }
        } else if (v == btnShare) {
            if (selHash.size() > 0) {
                ImageRef ir[] = getDownloadAllList();
                long downloadedFile = 0;
                for (int i = 0; i < ir.length; i++) {
                    if (ir[i].getIsDownloaded()) {
                        ++downloadedFile;
                    }
                }

                if (ir.length == 0) {
                    Toast.makeText(this, R.string.gallery_no_file_selected, Toast.LENGTH_LONG).show();
                    return;
                }

                // When everything selected is already on the phone, sharing starts at once with
                // SHARE_DOWNLOADED. Otherwise the download confirmation opens with
                // SHARE_DOWNLOADING.
                if (ir.length == downloadedFile) {
                    setShareState(SHARE_DOWNLOADED);
                    shareDownloadedFile();
                    updateMultiMode();
                    return;
                }

                // Sums the sizes of every listed file, including ones already on the phone, and
                // compares the total with free space before offering the download.
                long downloadSize = 0;
                for (int i = 0; i < ir.length; i++) {
                    downloadSize += ir[i].getSize();
                }
                if (!isEnoughFreeSpace(downloadSize)) {
                    showInfoButton(R.string.dialog_not_enough_space);
                    return;
                }
                showDialog(DIALOG_DOWNLOAD);
                // The share state is set after the dialog opens. shareDownloadedFile only shares
                // once the state is SHARE_DOWNLOADED, so the actual share waits for the download
                // to finish.
                setShareState(SHARE_DOWNLOADING);
            } else {
                Toast.makeText(this, R.string.gallery_no_file_selected, Toast.LENGTH_LONG).show();
            }
        } else if (v == btnDownload) {
            // Unlike share, free space is checked before the empty-list test, and no share state
            // is set.
            if (selHash.size() > 0) {
                ImageRef ir[] = getDownloadAllList();
                long downloadSize = 0;
                for (int i = 0; i < ir.length; i++) {
                    downloadSize += ir[i].getSize();
                }
                if (!isEnoughFreeSpace(downloadSize)) {
                    showInfoButton(R.string.dialog_not_enough_space);
                    return;
                }
                if (ir.length == 0) {
                    Toast.makeText(this, R.string.gallery_no_file_selected, Toast.LENGTH_LONG).show();
                } else {
                    showDialog(DIALOG_DOWNLOAD);
                }
            } else {
                Toast.makeText(this, R.string.gallery_no_file_selected, Toast.LENGTH_LONG).show();
            }
        } else if (isConfirmButton(v)) {
            if (deleteDialog == true) {
                deleteDialog = false;
                dismissDialog(DIALOG_DELETE);
                // The list comes from getDownloadAllList: the selection in multiselect mode, or
                // the whole active adapter otherwise. The outcome arrives as ID_DEL_FILES in
                // onSucceeded or onFailed.
                json.deleteFiles(this, this, getDownloadAllList());
            } else if (downloadDialog == true) {
                downloadDialog = false;
                dismissDialog(DIALOG_DOWNLOAD);
                if (showDownloadMsg) {
                    showDownloadMsg = false;
                } else {
                    // In the usual path setupDownload prepares the download from the same list the
                    // dialog was counting.
                    setupDownload(getDownloadAllList());
                }
                // The title uses the curDownload and downloadList.length values current at this
                // point. downloadNext then starts the queue, and each later file follows through
                // MSG_DOWNLOAD_NEXT.
                String title = getString(R.string.dialog_downloading)
                        .replace("$1$", String.valueOf(curDownload))
                        .replace("$2$", String.valueOf(downloadList.length));
                downloadNext();
                showProgressBar(title, this);
                updateDownloadProgress();
            } else if (connectFailedDialog == true) {
                connectFailedDialog = false;
                dismissDialog(DIALOG_FAILED);
            } else {
                throw new IllegalStateException("Invalid state");
            }
        } else if (v == btnCamera) {
            // Switching views only changes visibility, button backgrounds, title and select-all.
            // selHash and the loaded pages of every view are kept.
            galleryMode = photoMode;

            imageList.setVisibility(View.GONE);
            imageGrid.setVisibility(View.VISIBLE);
            eventList.setVisibility(View.GONE);
            btnCamera.setBackgroundResource(R.drawable.btn_camera_mode_selected);
            btnVideo.setBackgroundResource(R.drawable.btn_video_mode_not_selected);
            btnEvent.setBackgroundResource(R.drawable.btn_lock_mode_not_selected);
            updateSelectionCount();
            updateSelectAll();

            // Emptiness is judged from the full sorted list, not from the pages already loaded
            // into the adapter.
            if (totalPhotoItems.size() == 0)   //no files
                showInfoButton(R.string.no_files);
        }else if (v == btnVideo) {
            // Shows the video list and hides the grid and event list. The title and select-all are
            // then recomputed for video mode.
            galleryMode = videoMode;

            imageList.setVisibility(View.VISIBLE);
            imageGrid.setVisibility(View.GONE);
            eventList.setVisibility(View.GONE);
            btnCamera.setBackgroundResource(R.drawable.btn_camera_mode_not_selected);
            btnVideo.setBackgroundResource(R.drawable.btn_video_mode_selected);
            btnEvent.setBackgroundResource(R.drawable.btn_lock_mode_not_selected);
            updateSelectionCount();
            updateSelectAll();

            if (totalVideoItems.size() == 0)  //no files
                showInfoButton(R.string.no_files);
        }else if (v == btnEvent){
            // Shows the event list. When event deletion is unsupported, the delete button is also
            // turned off before the title and select-all are refreshed.
            galleryMode = eventMode;
            imageList.setVisibility(View.GONE);
            imageGrid.setVisibility(View.GONE);
            eventList.setVisibility(View.VISIBLE);
            btnCamera.setBackgroundResource(R.drawable.btn_camera_mode_not_selected);
            btnVideo.setBackgroundResource(R.drawable.btn_video_mode_not_selected);
            btnEvent.setBackgroundResource(R.drawable.btn_lock_mode_selected);

            // hide EVENT DELETE button if not support
            if (!Config.EVENT_DELETE_SUPPORT) {
                setBtnMultiselDel(false);
            }

            updateSelectionCount();
            updateSelectAll();

            if (totalEventItems.size() == 0)  //no files
                showInfoButton(R.string.no_files);
        }
    }
    /**
     * Passed to handleDownloaded for the end-of-download dialog. It reacts to the info OK button,
     * matched either by identity or by the tag "btnInvalidOk". It shares first, then resets the
     * selection UI, then closes the dialog.
     */
    final View.OnClickListener downloadInfoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == btnInvalidOk || (v.getTag() != null &&
                    v.getTag().equals("btnInvalidOk"))) {

                shareDownloadedFile();
                updateMultiMode();
                dismissDialog(DIALOG_INFO);
            }
        }
    };
    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        CameraApplication.getInstance().addActivity(this);

        // Every creation starts in video mode, in the application state as well as the static
        // field.
        app.setGalleryMode(videoMode);
        galleryMode = videoMode;

        ModifiedAsyncTask.restart();
        GlobalImageCache.setMaxCacheFraction(this, 6);

        Log.i("GalleryActivity", ">>> onActivityCreate: " + app.isExiting()+", "
                + !StarterActivity.isInited()+","+ !CameraApplication.getInstance()
                .getJsonProtocol().isConnected());

        // While the app is exiting, a no-streaming build sets restart and launches the starter
        // activity again. Nothing else is loaded.
        if (app.isExiting()) {
            if (Config.NO_STREAMING) {
                restart = true;
                app.setExiting(false);
                startCleanActivity(VersionManager.getStarter());
            }
        } else {
            // Connects from here only when the build skips both the Wi-Fi screen and streaming and
            // does no initialisation in the start screen.
            if (Config.NO_WIFI_SCREEN && Config.NO_STREAMING && !Config.INIT_IN_START) {
                app.getJsonProtocol().connect(this, this);
            }

            Log.i("GalleryActivity", ">>> onActivityCreate(check 2): recreate=" + recreate
                    + ", savedInstanceState=" + savedInstanceState);
            if (recreate == true && savedInstanceState != null) {
                // We're recreated due to configuration change, skip traversal to save a little
                // time
            } else {
                // The camera is switched to "file" mode only if a connection already exists. The
                // traversal is requested in both cases.
                if (json.isConnected()) {
                    json.setSwitchMode(this, this, "file");
                }
                // sortIsReady is cleared before the traversal so scroll paging waits for
                // refreshFiles, which runs from the ID_TRAVERSE success callback.
                sortIsReady = false;
                json.traverseFolders(this, this, false, true);
            }

        }
    }

    /**
     * The saved Bundle becomes the non-null savedInstanceState that onActivityCreate checks,
     * together with recreate, before skipping the traversal.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("STUB", "STUB");
    }

    /**
     * Builds all three views whatever the current mode. Each init method overwrites numColumns,
     * spacing and thumbnailSize, so after this call they hold the values from initEventList.
     */
    @Override
    public void onInitOrientationUI(Configuration newConfig) {
        super.onInitOrientationUI(newConfig);

        initImageList();
        initImageGrid();
        initEventList();

        // The mode buttons route to this activity's onClick. The event button is hidden when the
        // build has no event folder.
        btnVideo = (Button)findViewById(R.id.btn_video);
        btnVideo.setOnClickListener(this);
        btnCamera = (Button)findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(this);
        btnEvent =  (Button) findViewById(R.id.btn_lock);
        btnEvent.setOnClickListener(this);
        relLayoutCtrl = (RelativeLayout)findViewById(R.id.layout_ctrl);

        if (!Config.EVENT_FOLDER_SUPPORT) {
            btnEvent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // After finishing when required, recycleResource still runs; it needs the views bound in
        // onInitOrientationUI.
        if (_allDestroyed()) {
            finish();
        }

        recycleResource();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity closes if its instance id no longer matches or the app is exiting.
        // Otherwise only the adapter of the visible view is told to redraw, after select-all is
        // refreshed.
        if (!_idMatch(instanceId)) {
            finish();
        } else if (app.isExiting()) {
            finish();
        } else {
            updateSelectAll();

            if (galleryMode == videoMode) {
                videoAdapter.notifyDataSetChanged();
            } else if (galleryMode == eventMode) {
                eventAdapter.notifyDataSetChanged();
            } else {
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ID_TRAVERSE success callback checks isWorking, so a result arriving after destroy
        // does not refresh the lists.
        isWorking = false;

        // Marks the gallery as exited in the application state before the adapters shared with the
        // protocol object are emptied.
        app.setGalleryMode(app.GALLERY_MODE_EXIT);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(
                CameraViewerApplication.getAppContext());
        SharedPreferences.Editor PE = p.edit();
        // Writes enable_iomx as false to the default preferences, as the video playback paths
        // below also do.
        PE.putBoolean("enable_iomx", false);
        PE.commit();

        ((CameraImageAdapter)imageAdapter).clear();
        ((VideoImageAdapter)videoAdapter).clear();
        ((EventImageAdapter)eventAdapter).clear();

        // In a no-streaming build that is not restarting, the camera is switched to idle and told
        // to exit.
        if (Config.NO_STREAMING) {
            if (!restart) {
                json.setSwitchMode(this, this, "idle");
                json.exit(this, this, toRestart());
            }

            // Unless a restart is wanted, a thread waits 400 ms and then calls performKillProcess.
            if (!toRestart()) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.w(this.getClass().getSimpleName(), "Waiting too long, commiting suicde");
                        performKillProcess();
                    }
                }.start();
            }
        }
        // isFinishing() is false when the system destroys the activity without a finish, such as
        // on a configuration change. The next onActivityCreate then sees recreate true.
        recreate = !isFinishing();

        GlobalImageCache.purge();

        // The cache is trimmed only when hasNoFullImage reports true.
        if (app.hasNoFullImage()) {
            cleanup();
        }
        recycleResource();
    }

    /**
     * Trims the app cache directory on a background thread. It deletes top-level files from oldest
     * to newest until the total from Util.getTotalSize is no more than Config.MAX_CACHE_SIZE. A
     * RuntimeException inside the thread, for example from an empty or missing listing, ends the
     * trim with only a stack trace.
     */
    private void cleanup() {
        if (Util.getTotalSize(app.getCacheDir()) > Config.MAX_CACHE_SIZE) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        long size = Util.getTotalSize(app.getCacheDir());
                        ArrayList<File> flist = new ArrayList<File>();
                        for (File file : app.getCacheDir().listFiles()) {
                            if (file.isFile()) {
                                flist.add(file);
                            }
                        }
                        // newest first, so the oldest files are removed from the end
                        Collections.sort(flist, new Comparator<File>() {
                            @Override
                            public int compare(File lhs, File rhs) {
                                long l = lhs.lastModified();
                                long r = rhs.lastModified();
                                return r > l ? 1 : (r < l ? -1 : 0);
                            }
                        });
                        // Each pass deletes the last, oldest file and subtracts its length. With
                        // files of 3, 2 and 1 MB (the 1 MB file oldest) and a limit of 4 MB, the
                        // size goes from 6 to 5 and then to 3, removing two files.
                        while (size > Config.MAX_CACHE_SIZE) {
                            File f = flist.get(flist.size() - 1);
                            size -= f.length();
                            f.delete();
                            flist.remove(flist.size() - 1);
                        }
                    } catch (RuntimeException re) {
                        re.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @Override
    protected String getDeleteMsg() {
        // The number shown is the size of selHash.
        String msg = getResources().getString(R.string.gallery_delete_des);
        msg = msg.replace("$1$", String.valueOf(selHash.size()));
        return msg;
    }

    @Override
    protected String getDownloadMsg() {
        String msg;
        if (!showDownloadMsg) {

            ImageRef[] files = getDownloadAllList();
            // calculate sizes
            long total = 0;
            for (int i = 0; i < files.length; i++) {
                total += files[i].getSize();
            }
            Log.i("GalleryActivity", "getDownloadMsg: total size=" + total);

            // Integer steps, each truncated. For a total of 62,914,560 bytes: 62,914,560 / 524,288
            // = 120, then 120 / 30 = 4, then (1 + 4) / 2 = 2. Any total under 15,728,640 bytes
            // gives 0.
            total = total / (1024 * 512) / 30;
            total = (1 + total) / 2;

            msg = getResources().getString(R.string.gallery_download_with_vid_msg);
            msg = msg.replace("$1$", String.valueOf(files.length));
            msg = msg.replace("$2$", String.valueOf(total));
        } else {
            msg = getResources().getString(R.string.over_fhd_download);
        }
        return msg;
    }

    /**
     * Takes either the selection or the active adapter's items, then reorders the array in place
     * so images come first and videos after, each group keeping its order. For example [v1, i1,
     * v2] becomes [i1, v1, v2]. The array is newly built by the list getter, so rewriting it
     * touches no shared state.
     */
    private ImageRef[] getDownloadAllList() {
        ImageRef[] irs;
        if (galleryMode == videoMode) {
            irs = getVideoRefList();
        }else if (galleryMode == eventMode) {
            irs = getEventRefList();
        } else {
            irs = getImageRefList();
        }

        ArrayList<ImageRef> imgs = new ArrayList<ImageRef>();
        ArrayList<ImageRef> vids = new ArrayList<ImageRef>();
        int i;
        for (i = 0; i < irs.length; i++) {
            if (irs[i].isImage()) {
                imgs.add(irs[i]);
            } else {
                vids.add(irs[i]);
            }
        }
        for (i = 0; i < imgs.size(); i++) {
            irs[i] = imgs.get(i);
        }
        for (i = 0; i < vids.size(); i++) {
            irs[i + imgs.size()] = vids.get(i);
        }

        return irs;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // On cancel, downloadList is cut to its first curDownload entries and downloadCount is set
        // to match, so the remaining files are dropped. For example, 5 queued with curDownload 2
        // leaves 2. A delete question left with back is no longer open.
        deleteDialog = false;
        if (app.isFileDownloading()) {   // a download is in progress
            JsonProtocol.ImageRef[] downloadList2;
            downloadList2 = new JsonProtocol.ImageRef[curDownload];
            for (int i = 0; i < downloadList2.length; i++) {
                downloadList2[i] = downloadList[i];
            }
            downloadList = downloadList2;
            downloadCount = downloadList.length;
            downloadDialog = false;
            showProgressBar(R.string.dialog_downloading_single, false);
        }
    }

    /**
     * In multiselect mode this returns every entry of selHash, including ones chosen in other
     * views, in the set's iteration order. Otherwise it returns every item loaded into the photo
     * adapter, which may be only the first pages.
     */
    private ImageRef[] getImageRefList() {
        if (multiselMode) {
            ImageRef[] delList = new ImageRef[selHash.size()];
            Iterator<JsonProtocol.ImageRef> i = selHash.iterator();
            int c = 0;
            while (i.hasNext()) {
                delList[c++] = i.next();
            }
            return delList;
        } else {
            ImageRef[] delList = new ImageRef[imageAdapter.getCount()];
            for (int j = 0; j < delList.length; j++) {
                delList[j] = (ImageRef)imageAdapter.getItem(j);
            }
            return delList;
        }
    }

    /**
     * Same rule as the image list, with the video adapter used outside multiselect mode.
     */
    private ImageRef[] getVideoRefList() {
        if (multiselMode) {
            ImageRef[] delList = new ImageRef[selHash.size()];
            Iterator<JsonProtocol.ImageRef> i = selHash.iterator();
            int c = 0;
            while (i.hasNext()) {
                delList[c++] = i.next();
            }
            return delList;
        } else {
            ImageRef[] delList = new ImageRef[videoAdapter.getCount()];
            for (int j = 0; j < delList.length; j++) {
                delList[j] = (ImageRef)videoAdapter.getItem(j);
            }
            return delList;
        }
    }

    /**
     * Same rule again, using the event adapter.
     */
    private ImageRef[] getEventRefList() {
        if (multiselMode) {
            ImageRef[] delList = new ImageRef[selHash.size()];
            Iterator<JsonProtocol.ImageRef> i = selHash.iterator();
            int c = 0;
            while (i.hasNext()) {
                delList[c++] = i.next();
            }
            return delList;
        } else {
            ImageRef[] delList = new ImageRef[eventAdapter.getCount()];
            for (int j = 0; j < delList.length; j++) {
                delList[j] = (ImageRef)eventAdapter.getItem(j);
            }
            return delList;
        }
    }

    /**
     * Enabling shows select-all and hides delete, download and share. Disabling hides only
     * select-all and leaves the other three buttons as they were.
     */
    public void updateSelectAllBtn(boolean enable) {
        if (enable) {
            btnMultiselAll.setVisibility(View.VISIBLE);
            btnMultiselDel.setVisibility(View.INVISIBLE);
            btnDownload.setVisibility(View.INVISIBLE);
            btnShare.setVisibility(View.INVISIBLE);
        } else {
            btnMultiselAll.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Static name of the sub-folder being browsed, or null at the root. It is appended to the
     * title and makes back return to the root listing.
     */
    static private String currentFolder = null;
    /**
     * Entering a folder hides the mode buttons and traverses the folder path built from source
     * folder plus file name. sortIsReady is cleared first so scrolling cannot page from the old
     * lists before refreshFiles runs.
     */
    private void updateFolder(ImageRef irData) {
        btnVideo.setVisibility(View.GONE);
        btnCamera.setVisibility(View.GONE);
        btnEvent.setVisibility(View.GONE);
        currentFolder = irData.getFileName();
        sortIsReady = false;
        json.traverseFolders(this, this, false, true,
                irData.getSrcFolder() + irData.getFileName());
    }

    /**
     * Only the active mode is checked. If that adapter's first item is a folder, the button is
     * left unchanged; an empty adapter hides select-all.
     */
    private void updateSelectAll() {
        if (galleryMode == videoMode) {
            if (videoAdapter.getCount() > 0) {
                ImageRef ir = (ImageRef)videoAdapter.getItem(0);
                if (ir.getType() != JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                    updateSelectAllBtn(true);
                }
            } else {
                updateSelectAllBtn(false);
            }
        }
        if(galleryMode == photoMode) {
            if (imageAdapter.getCount() > 0) {
                ImageRef ir = (ImageRef)imageAdapter.getItem(0);
                if (ir.getType() != JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                    updateSelectAllBtn(true);
                }
            } else {
                updateSelectAllBtn(false);
            }
        }
        if (galleryMode == eventMode) {
            if (eventAdapter.getCount() > 0) {
                ImageRef ir = (ImageRef) eventAdapter.getItem(0);
                if (ir.getType() != JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                    updateSelectAllBtn(true);
                }
            } else {
                updateSelectAllBtn(false);
            }
        }
    }

    /**
     * Syncs the bottom buttons with multiselMode. In multiselect mode delete stays hidden for
     * events without delete support or when disconnected. Leaving multiselect clears selHash. In
     * both cases the title count is refreshed and all three adapters redraw, so selection marks
     * match selHash.
     */
    private void updateMultiMode() {
        if (multiselMode) {
            if ((galleryMode == eventMode && !Config.EVENT_DELETE_SUPPORT) || !json.isConnected()) {
                btnMultiselDel.setVisibility(View.INVISIBLE);
            } else {
                btnMultiselDel.setVisibility(View.VISIBLE);
            }
            btnDownload.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.VISIBLE);
            btnMultiselAll.setVisibility(View.INVISIBLE);
            updateSelectionCount();
        } else { // no multiselMode
            btnMultiselDel.setVisibility(View.INVISIBLE);
            btnDownload.setVisibility(View.INVISIBLE);
            btnShare.setVisibility(View.INVISIBLE);
            btnMultiselAll.setVisibility(View.VISIBLE);
            selHash.clear();

            // update screen icons and status
            updateSelectionCount();
        }

        videoAdapter.notifyDataSetChanged();
        imageAdapter.notifyDataSetChanged();
        eventAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBack() {
        // Back first leaves multiselect mode. While any page is still loading it is refused with a
        // toast, so the lists cannot be cleared under a pending load.
        if (multiselMode) {
            multiselMode = false;
            updateMultiMode();
            return true;
        }

        if (isLoadingEvent == true || isLoadingPhoto == true || isLoadingVideo == true) {
            Toast.makeText(this, R.string.stream_error_capturing_capture, Toast.LENGTH_SHORT).show();
            return true;
        }

        // Back from a sub-folder restores the mode buttons (the event one only if supported),
        // empties the adapters and traverses the root again. Only at the root does the base class
        // handle back.
        if (currentFolder != null ) {
            btnVideo.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.VISIBLE);
            if (Config.EVENT_FOLDER_SUPPORT)
                btnEvent.setVisibility(View.VISIBLE);
            currentFolder = null;
            ((CameraImageAdapter)imageAdapter).clear();
            ((VideoImageAdapter)videoAdapter).clear();
            ((EventImageAdapter)eventAdapter).clear();
            sortIsReady = false;
            json.traverseFolders(this, this, false, true );
            return true;
        }
        return super.onBack();
    }

    @Override
    protected void onLoadingCanceled() {
    }

    @Override
    public void onProgressed(int type, int id, int progress) {
    }

    @Override
    public void onSucceeded(int type, int id, Object result) {
        // The ID_CONNECT success is ignored when there is no Wi-Fi screen.
        switch (id) {
            // For ID_CONNECT the base handling runs only in builds with a Wi-Fi screen.
            case ProtocolTask.ID_CONNECT:
                if (Config.NO_WIFI_SCREEN) {
                    break;
                }
                super.onSucceeded(type, id, result);
                break;
            case ProtocolTask.ID_TRAVERSE:
                // After destroy, a late traversal result neither refreshes the lists nor closes
                // the progress dialog.
                if (isWorking) {
                    refreshFiles(true);
                    dismissDialog(DIALOG_PROGRESS);
                }
                break;
            case ProtocolTask.ID_DEL_FILES:
                dismissDialog(DIALOG_PROGRESS);
                // Walks selHash, the multiselect set, so files deleted by other means are not
                // removed locally here. Each entry goes to the photo, video or event list by its
                // type: image, then video that is neither event nor emergency, then the rest. Its
                // two cache source files and cached data file are deleted if present.
                Iterator<JsonProtocol.ImageRef> i = selHash.iterator();
                while (i.hasNext()) {
                    JsonProtocol.ImageRef ir = i.next();
                    if (ir.isImage()) {
                        ((CameraImageAdapter)imageAdapter).remove(ir);
                        CameraApplication.getInstance().getJsonProtocol().removePhotoList(ir);
                    } else if (!ir.isEventType() && !ir.isEmergencyType()) {   //video files
                        ((VideoImageAdapter)videoAdapter).remove(ir);
                        CameraApplication.getInstance().getJsonProtocol().removeVideoList(ir);
                    } else {
                        ((EventImageAdapter)eventAdapter).remove(ir);
                        CameraApplication.getInstance().getJsonProtocol().removeEventList(ir);
                    }

                    File f = CameraViewerApplication.getCacheSourceFile(ir, true);
                    if (f.exists()) {
                        f.delete();
                    }

                    f = CameraViewerApplication.getCacheSourceFile(ir, false);
                    if (f.exists()) {
                        f.delete();
                    }

                    f = CameraViewerApplication.getCacheSourceData(ir, false);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                // After the set and the adapters are cleared, refreshFiles(true) resets every page
                // to 1 and requests the first pages again. A mode whose load flag is still set
                // skips that request.
                selHash.clear();
                ((CameraImageAdapter)imageAdapter).clear();
                ((VideoImageAdapter)videoAdapter).clear();
                ((EventImageAdapter)eventAdapter).clear();
                refreshFiles(true);

                if (multiselMode) {
                    multiselMode = false;
                    updateMultiMode();
                }
                updateSelectAll();
                break;
            default:
                super.onSucceeded(type, id, result);
                break;
        }
    }

    @Override
    public void onFailed(int type, int id, String failureCode) {
        // Only a delete failure is handled here. Each known failure code gets its own message, the
        // SEAGULL model uses the card-full text for lack of space, and any other code falls back
        // to the generic delete error.
        switch (id) {
            case ProtocolTask.ID_DEL_FILES:
                dismissDialog(DIALOG_PROGRESS);
                if (failureCode == JsonProtocol.FAILED_NOT_ENOUGH_SPACE) {
                    if (Config.APP_MODEL == Config.SEAGULL) {
                        showInfoButton(R.string.card_full);
                    } else {
                        showInfoButton(R.string.stream_error_not_enough_space);
                    }
                } else if (failureCode == JsonProtocol.FAILED_CARD_PROTECTED) {
                    showInfoButton(R.string.card_protected);
                } else if (failureCode == JsonProtocol.FAILED_MAX_FILE_INDEX) {
                    showInfoButton(R.string.max_file_index);
                } else if (failureCode == JsonProtocol.FAILED_INTERNAL_MEMORY_FULL) {
                    showInfoButton(R.string.internal_memory_full);
                } else if (failureCode == JsonProtocol.FAILED_INSERT_SD_CARD) {
                    showInfoButton(R.string.dialog_card_removed);
                } else {
                    showInfoButton(R.string.stream_delete_error);
                }
                break;
            default:
                // Any other failing call is handled by the base screen: a lost connection asks
                // to reconnect.
                super.onFailed(type, id, failureCode);
                break;
        }
    }

    /**
     * Sets up the video list. The thumbnail side is the screen width minus numColumns + 2
     * spacings, divided by the column count. For a 1080-pixel width, 3 columns and 8-pixel spacing
     * that is (1080 − 40) / 3 = 346 pixels.
     */
    private void initImageList() {
        numColumns = getResources().getInteger(R.integer.num_columns_video);
        spacing = getResources().getDimensionPixelOffset(R.dimen.gallery_spacing);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        thumbnailSize = (width - (numColumns + 2) * spacing) / numColumns;

        totalVideoItems = CameraViewerApplication.getInstance().getJsonProtocol().getVideoList();
        videoLoadingView = LayoutInflater.from(this).inflate(R.layout.list_page_load, null);

        imageList = (ListView) findViewById(R.id.video_listView);

        Log.w(this.getClass().getSimpleName(), "initImageList: " +
                "imageList.getFooterViewsCount() = " + imageList.getFooterViewsCount()
                + " imageList.getCount = " + imageList.getCount()
                + " totalVideoItems.size() = " + totalVideoItems.size());

        // The adapter belongs to the protocol object and is configured here with the cache
        // directory and square thumbnail size before the list is attached.
        videoAdapter = json.getVideoAdapter();
        json.getVideoAdapter().setup(this, app.getCacheDir(), thumbnailSize, thumbnailSize);
        imageList.setAdapter(videoAdapter);
        imageList.setVerticalFadingEdgeEnabled(true);

        imageList.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // totalPage is size / pageSize + 1, so 20 videos give 3. Scrolling is ignored past
                // that page or before the lists are sorted.
                int totalPage = totalVideoItems.size() / videoPageSize + 1;
                last_videoItem_position = firstVisibleItem + visibleItemCount - 1;
                Log.e(this.getClass().getSimpleName(), "totalItemCount = " + totalItemCount + " firstVisibleItem = " + firstVisibleItem +
                        " visibleItemCount = " + visibleItemCount + " last_videoItem_position = "
                        + last_videoItem_position + " totalVideoItems.size() = " + totalVideoItems.size() + " total Page = " + totalPage);
                if (currentVideoPage > totalPage || sortIsReady == false) return;

                // load the next page once the last item becomes visible
                if (last_videoItem_position == totalItemCount - 1
                        && isLoadingVideo == false) {
                    isLoadingVideo = true;
                    RemoteDataUtil.setRemoteDataByPage(GalleryActivity.this, currentVideoPage, videoPageSize, totalVideoItems, new LoadStateInterface() {
                        @Override
                        public void onLoadComplete(List<ImageRef> remotData) {
                            // The add, notify, flag reset and page advance go through the handler,
                            // so they run on the thread that created it rather than wherever the
                            // load completes.
                            handler.obtainMessage(MSG_UPDATE_VIDEO_ITEM, remotData).sendToTarget();
                            Log.e(this.getClass().getSimpleName(), "Video onLoadComplete: page = " + currentVideoPage);
                        }
                    });
                }
                Log.w(this.getClass().getSimpleName(), "setOnScrollListener: " +
                        "imageList.getFooterViewsCount() = " + imageList.getFooterViewsCount());
            }
        });

        imageList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v,
                                           int position, long arg3) {
                // Positions past the adapter count belong to extra rows such as footers, so they
                // are ignored. Folders cannot be selected. The first long click turns multiselect
                // on before toggling the row.
                if (position < videoAdapter.getCount()) {
                    VideoItemView data = (VideoItemView)v.getTag();
                    if (data.ir.getType() != JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                        if (!multiselMode) {
                            multiselMode = true;
                            updateMultiMode();
                        }
                        toggleSelectionStatus(v, position, data);
                        Log.e(this.getClass().getSimpleName(), "onItemSelected, pos=" + position +
                                ", loader=" + data.loader + ", srcFile=" +
                                (data.srcFile == null ? "" : data.srcFile.getName()));
                    }
                }
                return true;
            }
        });

        imageList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                if (position < videoAdapter.getCount()) {
                    // In multiselect mode a tap toggles the row, and when the selection becomes
                    // empty the mode ends before the buttons are redrawn.
                    if (multiselMode) {
                        VideoItemView data = (VideoItemView)v.getTag();
                        toggleSelectionStatus(v, position, data);
                        if (selHash.size() == 0) {
                            multiselMode = false;
                        }
                        updateMultiMode();
                    } else {
                        ImageRef ir = (ImageRef)videoAdapter.getItem(position);

                        // Outside multiselect mode a folder opens its contents, an image opens the
                        // full-image screen with its folder-plus-name path, and a video is handled
                        // below only when resolution selection is off.
                        if (ir.getType() == JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                            updateFolder(ir);
                            updateSelectionCount();
                        } else if (ir.isImage()) {
                            Intent i = new Intent(GalleryActivity.this, VersionManager.getFullImage());
                            i.putExtra("com.zenlavik.ctrl.image",
                                    ir.getSrcFolder() + ir.getFileName());
                            startActivity(i, VersionManager.getFullImage());
                        } else if (!Config.VIDEO_RESOLUTION_SELECT_SUPPORT) {
                            // A downloaded video is opened from its DCIM copy as a file URI typed
                            // video/mp4. Otherwise, with playback support, an RTSP URL is built
                            // from the device IP, folder and name. The small version is used when
                            // one exists and getPlayBack() returns 0. The app flags are set before
                            // the player starts.
                            if (ir.getIsDownloaded()) {
                                final File srcFile = CameraViewerApplication.getDcimSourceFile(ir, false);
                                String path = "file://" + srcFile.getAbsolutePath();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                                intent.setDataAndType(Uri.parse(path), "video/mp4");
                                startActivity(intent);
                                app.setProperStop(false);
                                app.setVideoPreviewMode(true);
                            } else if (Config.PLAYBACK_SUPPORT) {
                                SharedPreferences p = PreferenceManager
                                        .getDefaultSharedPreferences(
                                                CameraViewerApplication.getAppContext());
                                SharedPreferences.Editor PE = p.edit();
                                PE.putBoolean("enable_iomx", false);
                                PE.commit();
                                String path;
                                if (ir.getHasSmallVideo() && json.getPlayBack() == 0) {
                                    path = "rtsp://" + CameraViewerApplication.getDeviceIP() + ir.getSrcFolder() + ir.getSmallVideoName();
                                } else {
                                    path = "rtsp://" + CameraViewerApplication.getDeviceIP() + ir.getSrcFolder() + ir.getFileName();
                                }
                                app.setProperStop(false);
                                app.setVideoPreviewMode(true);
                                MediaPlayerActivity.start(GalleryActivity.this, path, ir.getModifiedTime(),
                                        false, true);
                            } else {
                                Toast.makeText(GalleryActivity.this, R.string.gallery_view_video_not_supported,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Column count follows the current orientation. For an orientation that is neither landscape
     * nor portrait, numColumns keeps the value initImageList left, since onInitOrientationUI calls
     * that first.
     */
    private void initImageGrid() {
        Configuration cf = getResources().getConfiguration();
        int ori = cf.orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape column count
            numColumns = getResources().getInteger(R.integer.num_columns_landscape);
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            // portrait column count
            numColumns = getResources().getInteger(R.integer.num_columns_potrait);
        }
        spacing = getResources().getDimensionPixelOffset(R.dimen.gallery_spacing);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        thumbnailSize = (width - (numColumns + 2) * spacing) / numColumns;

        // Grid paging works like the video list: totalPage = size / 15 + 1, and a new page is
        // requested once the last grid cell is visible and no photo load is pending.
        totalPhotoItems = CameraViewerApplication.getInstance().getJsonProtocol().getPhotoList();

        imageGrid = (GridView) findViewById(R.id.gallery);
        imageGrid.setNumColumns(numColumns);

        imageAdapter = json.getImageAdapter();
        json.getImageAdapter().setup(this, app.getCacheDir(), thumbnailSize, thumbnailSize);
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setVerticalFadingEdgeEnabled(true);

        imageGrid.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int totalPage = totalPhotoItems.size() / photoPageSize + 1;
                last_photoItem_position = firstVisibleItem + visibleItemCount - 1;
                Log.e(this.getClass().getSimpleName(), "totalItemCount = " + totalItemCount + " firstVisibleItem = " + firstVisibleItem +
                        " visibleItemCount = " + visibleItemCount + " last_photoItem_position = "
                        + last_photoItem_position + " totalPhotoItems.size() = " + totalPhotoItems.size() + " total Page = " + totalPage);
                if (currentPhotoPage > totalPage || sortIsReady == false) return;

                if (last_photoItem_position == totalItemCount - 1
                        && isLoadingPhoto == false) {
                    isLoadingPhoto = true;
                    RemoteDataUtil.setRemoteDataByPage(GalleryActivity.this, currentPhotoPage, photoPageSize, totalPhotoItems, new LoadStateInterface() {
                        @Override
                        public void onLoadComplete(List<ImageRef> remotData) {
                            handler.obtainMessage(MSG_UPDATE_PHOTO_ITEM, remotData).sendToTarget();
                        }
                    });
                }
            }
        });

        imageGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v,
                                           int position, long arg3) {
                // The grid has no footer rows, so there is no position check. Folder cells still
                // cannot be selected.
                ThumbnailData data = (ThumbnailData)v.getTag();
                if (data.ir.getType() != JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                    if (!multiselMode) {
                        multiselMode = true;
                        updateMultiMode();
                    }
                    toggleSelectionStatus(v, position, data);
                    Log.e(this.getClass().getSimpleName(), "onItemSelected, pos=" + position +
                            ", loader=" + data.loader + ", srcFile=" +
                            (data.srcFile == null ? "" : data.srcFile.getName()));
                }
                return true;
            }
        });

        imageGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Outside multiselect mode, a tap on a video cell in the grid only shows the
                // not-supported toast; folders open and images go to the full-image screen.
                if (multiselMode) {
                    ThumbnailData data = (ThumbnailData)v.getTag();
                    toggleSelectionStatus(v, position, data);
                    if (selHash.size() == 0) {
                        multiselMode = false;
                    }
                    updateMultiMode();
                } else {
                    ImageRef ir = (ImageRef)imageAdapter.getItem(position);

                    if (ir.getType() == JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                        updateFolder(ir);
                        updateSelectionCount();
                    } else if (ir.isImage()) {
                        Intent i = new Intent(GalleryActivity.this, VersionManager.getFullImage());
                        i.putExtra("com.zenlavik.ctrl.image",
                                ir.getSrcFolder() + ir.getFileName());
                        startActivity(i, VersionManager.getFullImage());
                    } else {
                        Toast.makeText(GalleryActivity.this, R.string.gallery_view_video_not_supported,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Mirrors initImageList for the event list, with the same thumbnail formula and ten items per
     * page.
     */
    private void initEventList() {
        numColumns = getResources().getInteger(R.integer.num_columns_video);
        spacing = getResources().getDimensionPixelOffset(R.dimen.gallery_spacing);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        thumbnailSize = (width - (numColumns + 2) * spacing) / numColumns;

        totalEventItems = CameraViewerApplication.getInstance().getJsonProtocol().getEventList();
        eventLoadingView = LayoutInflater.from(this).inflate(R.layout.list_page_load, null);

        eventList = (ListView) findViewById(R.id.event_listView);
        eventAdapter = json.getEventAdapter();
        json.getEventAdapter().setup(this, app.getCacheDir(), thumbnailSize, thumbnailSize);
        eventList.setAdapter(eventAdapter);
        eventList.setVerticalFadingEdgeEnabled(true);

        eventList.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Same page arithmetic as the video list: 25 events give 25 / 10 + 1 = 3 pages.
                int totalPage = totalEventItems.size() / eventPageSize + 1;
                last_eventItem_position = firstVisibleItem + visibleItemCount - 1;
                Log.e(this.getClass().getSimpleName(), "totalItemCount = " + totalItemCount + " firstVisibleItem = " + firstVisibleItem +
                        " visibleItemCount = " + visibleItemCount + " last_videoItem_position = "
                        + last_eventItem_position + " totalVideoItems.size() = " + totalEventItems.size() + " total Page = " + totalPage);
                if (currentEventPage > totalPage || sortIsReady == false) return;

                if (last_eventItem_position == totalItemCount - 1
                        && isLoadingEvent == false) {
                    isLoadingEvent = true;
                    RemoteDataUtil.setRemoteDataByPage(GalleryActivity.this, currentEventPage, eventPageSize, totalEventItems, new LoadStateInterface() {
                        @Override
                        public void onLoadComplete(List<ImageRef> remotData) {
                            handler.obtainMessage(MSG_UPDATE_EVENT_ITEM, remotData).sendToTarget();
                        }
                    });
                }
                Log.w(this.getClass().getSimpleName(), "setOnScrollListener: " +
                        "initEventList.getFooterViewsCount() = " + eventList.getFooterViewsCount());
            }
        });

        eventList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v,
                                           int position, long arg3) {
                // Unlike the video list there is no folder check, so any event row within the
                // adapter can be selected.
                if (position < eventAdapter.getCount()) {
                    EventItemView data = (EventItemView)v.getTag();
                    if (!multiselMode) {
                        multiselMode = true;
                        updateMultiMode();
                    }
                    toggleSelectionStatus(v, position, data);
                    Log.e(this.getClass().getSimpleName(), "onItemSelected, pos=" + position +
                            ", loader=" + data.loader + ", srcFile=" +
                            (data.srcFile == null ? "" : data.srcFile.getName()));
                }
                return true;
            }
        });

        eventList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                if (position < eventAdapter.getCount()) {
                    if (multiselMode) {
                        EventItemView data = (EventItemView)v.getTag();
                        toggleSelectionStatus(v, position, data);
                        if (selHash.size() == 0) {
                            multiselMode = false;
                        }
                        updateMultiMode();
                    } else {
                        // Outside multiselect mode there is no folder branch. Images open full
                        // screen, and videos follow the same downloaded, RTSP or not-supported
                        // choice as the video list.
                        ImageRef ir = (ImageRef)eventAdapter.getItem(position);

                        if (ir.isImage()) {
                            Intent i = new Intent(GalleryActivity.this, VersionManager.getFullImage());
                            i.putExtra("com.zenlavik.ctrl.image",
                                    ir.getSrcFolder() + ir.getFileName());
                            startActivity(i, VersionManager.getFullImage());
                        } else if (!Config.VIDEO_RESOLUTION_SELECT_SUPPORT) {
                            if (ir.getIsDownloaded()) {
                                final File srcFile = CameraViewerApplication.getDcimSourceFile(ir, false);
                                String path = "file://" + srcFile.getAbsolutePath();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                                intent.setDataAndType(Uri.parse(path), "video/mp4");
                                startActivity(intent);
                                app.setProperStop(false);
                                app.setVideoPreviewMode(true);
                            } else if (Config.PLAYBACK_SUPPORT) {
                                SharedPreferences p = PreferenceManager
                                        .getDefaultSharedPreferences(
                                                CameraViewerApplication.getAppContext());
                                SharedPreferences.Editor PE = p.edit();
                                PE.putBoolean("enable_iomx", false);
                                PE.commit();
                                String path;
                                if (ir.getHasSmallVideo() && json.getPlayBack() == 0) {
                                    path = "rtsp://" + CameraViewerApplication.getDeviceIP() + ir.getSrcFolder() + ir.getSmallVideoName();
                                } else {
                                    path = "rtsp://" + CameraViewerApplication.getDeviceIP() + ir.getSrcFolder() + ir.getFileName();
                                }
                                app.setProperStop(false);
                                app.setVideoPreviewMode(true);
                                MediaPlayerActivity.start(GalleryActivity.this, path, ir.getModifiedTime(),
                                        false, true);
                            } else {
                                Toast.makeText(GalleryActivity.this, R.string.gallery_view_video_not_supported,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds every item now loaded in the active adapter, that is the pages fetched so far and not
     * the whole sorted list, to the shared set. Items chosen in other views stay selected.
     */
    private void selectAllItem() {
        multiselMode = true;

        if (galleryMode == videoMode) {
            for (int i = 0; i < videoAdapter.getCount(); i++) {
                JsonProtocol.ImageRef ir = (ImageRef)videoAdapter.getItem(i);
                if (!selHash.contains(ir)) {
                    selHash.add(ir);
                }
            }
        } else if (galleryMode == eventMode) {
            for (int i = 0; i < eventAdapter.getCount(); i++) {
                JsonProtocol.ImageRef ir = (ImageRef)eventAdapter.getItem(i);
                if (!selHash.contains(ir)) {
                    selHash.add(ir);
                }
            }
        } else {
            for (int i = 0; i < imageAdapter.getCount(); i++) {
                JsonProtocol.ImageRef ir = (ImageRef)imageAdapter.getItem(i);
                if (!selHash.contains(ir)) {
                    selHash.add(ir);
                }
            }
        }
    }

    // multiselect handler
    private void toggleSelectionStatus(View view, int position, ThumbnailData data) {
        if (multiselMode) {
            JsonProtocol.ImageRef ir = (ImageRef)imageAdapter.getItem(position);
            if (selHash.contains(ir)) {
                selHash.remove(ir);
            } else {
                selHash.add(ir);
            }

            updateSelectionStatus(view, position, data);
        }
    }

    private void toggleSelectionStatus(View view, int position,
                                       VideoItemView data) {
        if (multiselMode) {
            JsonProtocol.ImageRef ir = (ImageRef)videoAdapter.getItem(position);
            if (selHash.contains(ir)) {
                selHash.remove(ir);
            } else {
                selHash.add(ir);
            }

            updateSelectionStatus(view, position, data);
        }
    }

    private void toggleSelectionStatus(View view, int position,
                                       EventItemView data) {
        if (multiselMode) {
            JsonProtocol.ImageRef ir = (ImageRef)eventAdapter.getItem(position);
            if (selHash.contains(ir)) {
                selHash.remove(ir);
            } else {
                selHash.add(ir);
            }

            updateSelectionStatus(view, position, data);
        }
    }


    void updateDownloadedIcon() {
        ImageRef files[] = getDownloadAllList();
        for (int i = 0; i < files.length; i++) {
            if (files[i] == null) {
                break;
            }
        }
    }

    /**
     * A selected cell shows its tick and the selection color. Otherwise the tick is hidden and the
     * background set to 0, which is fully transparent. The title count is then recomputed.
     */
    void updateSelectionStatus(View view, int position, ThumbnailData data) {
        ImageRef ir = (ImageRef)imageAdapter.getItem(position);
        if (ir != null) {
            if (selHash.contains(ir)) {
                data.selected.setVisibility(View.VISIBLE);
                view.setBackgroundColor(this.getResources().getColor(R.color.selected_img));
            } else {
                data.selected.setVisibility(View.GONE);
                view.setBackgroundColor(0);
            }

            data.img.invalidate();
            updateSelectionCount();
        }
    }

    /**
     * Folder rows hide every badge. A selected row shows only its tick. An unselected row shows
     * download state: small and big badges when resolution selection is on (the small one only if
     * a small video exists), otherwise a single downloaded or download badge.
     */
    void updateSelectionStatus(View view, int position, VideoItemView data) {
        ImageRef ir = (ImageRef)videoAdapter.getItem(position);
        if (ir != null) {
            if (ir.getType() == JsonProtocol.IMAGEREF_TYPE_FOLDER) {
                data.downloaded.setVisibility(View.GONE);
                data.downloadedSmall.setVisibility(View.GONE);
                data.downloadedBig.setVisibility(View.GONE);
                data.selected.setVisibility(View.GONE);
                data.download.setVisibility(View.GONE);
                view.setBackgroundColor(0);
            } else if (selHash.contains(ir)) {
                data.selected.setVisibility(View.VISIBLE);
                data.downloaded.setVisibility(View.GONE);
                data.download.setVisibility(View.GONE);

                data.downloadSmall.setVisibility(View.GONE);
                data.downloadedSmall.setVisibility(View.GONE);
                data.downloadBig.setVisibility(View.GONE);
                data.downloadedBig.setVisibility(View.GONE);
                view.setBackgroundColor(this.getResources().getColor(R.color.selected_img));
            } else {
                data.selected.setVisibility(View.GONE);

                if (Config.VIDEO_RESOLUTION_SELECT_SUPPORT) {
                    if (ir.getIsSmallDownloaded()) {
                        data.downloadSmall.setVisibility(View.GONE);
                        data.downloadedSmall.setVisibility(View.VISIBLE);
                    } else {
                        data.downloadSmall.setVisibility(ir.getHasSmallVideo() ? View.VISIBLE : View.GONE);
                        data.downloadedSmall.setVisibility(View.GONE);
                    }

                    if (ir.getIsDownloaded()) {
                        data.downloadBig.setVisibility(View.GONE);
                        data.downloadedBig.setVisibility(View.VISIBLE);
                    } else{
                        data.downloadBig.setVisibility(View.VISIBLE);
                        data.downloadedBig.setVisibility(View.GONE);
                    }
                    data.download.setVisibility(View.GONE);
                } else {
                    if (ir.getIsDownloaded()) {
                        data.downloaded.setVisibility(View.VISIBLE);
                        data.download.setVisibility(View.GONE);
                    } else {
                        data.downloaded.setVisibility(View.GONE);
                        data.download.setVisibility(View.VISIBLE);
                    }
                    data.downloadSmall.setVisibility(View.GONE);
                    data.downloadBig.setVisibility(View.GONE);
                }
                view.setBackgroundColor(0);
            }

            data.img.invalidate();
            updateSelectionCount();
        }
    }

    /**
     * Same badge rules as the video row, without the folder case.
     */
    void updateSelectionStatus(View view, int position, EventItemView data) {
        ImageRef ir = (ImageRef) eventAdapter.getItem(position);
        if (ir != null) {
            if (selHash.contains(ir)) {
                data.selected.setVisibility(View.VISIBLE);
                data.downloaded.setVisibility(View.GONE);
                data.download.setVisibility(View.GONE);

                data.downloadSmall.setVisibility(View.GONE);
                data.downloadedSmall.setVisibility(View.GONE);
                data.downloadBig.setVisibility(View.GONE);
                data.downloadedBig.setVisibility(View.GONE);
                view.setBackgroundColor(this.getResources().getColor(R.color.selected_img));
            } else {
                data.selected.setVisibility(View.GONE);

                if (Config.VIDEO_RESOLUTION_SELECT_SUPPORT) {
                    if (ir.getIsSmallDownloaded()) {
                        data.downloadSmall.setVisibility(View.GONE);
                        data.downloadedSmall.setVisibility(View.VISIBLE);
                    } else {
                        data.downloadSmall.setVisibility(ir.getHasSmallVideo() ? View.VISIBLE : View.GONE);
                        data.downloadedSmall.setVisibility(View.GONE);
                    }

                    if (ir.getIsDownloaded()) {
                        data.downloadBig.setVisibility(View.GONE);
                        data.downloadedBig.setVisibility(View.VISIBLE);
                    } else{
                        data.downloadBig.setVisibility(View.VISIBLE);
                        data.downloadedBig.setVisibility(View.GONE);
                    }
                    data.download.setVisibility(View.GONE);
                } else {
                    if (ir.getIsDownloaded()) {
                        data.downloaded.setVisibility(View.VISIBLE);
                        data.download.setVisibility(View.GONE);
                    } else {
                        data.downloaded.setVisibility(View.GONE);
                        data.download.setVisibility(View.VISIBLE);
                    }
                    data.downloadSmall.setVisibility(View.GONE);
                    data.downloadBig.setVisibility(View.GONE);
                }
                view.setBackgroundColor(0);
            }

            data.img.invalidate();
            updateSelectionCount();
        }
    }

    /**
     * In multiselect mode the title lists each type that has at least one selected file, as
     * selected over loaded-in-adapter counts. For example 2 of 10 videos and 1 of 15 photos gives
     * the video text, a space, the photo text, a space and the selection text. With only photos
     * selected the title starts with a space. Otherwise the mode title is shown, with the folder
     * name in brackets.
     */
    private void updateSelectionCount() {
        String selection_count = "";
        if (multiselMode) {
            Iterator<JsonProtocol.ImageRef> i = selHash.iterator();
            int imageCount = 0;
            int videoCount = 0;
            int eventCount = 0;

            while (i.hasNext()) {
                JsonProtocol.ImageRef ir = i.next();
                if (ir.isImage()) {
                    ++imageCount;
                } else if (ir.isEventType() ||  ir.isEmergencyType()) {
                    ++eventCount;
                } else {
                    ++videoCount;
                }
            }

            if (videoCount  > 0) {
                selection_count = getString(R.string.gallery_selection_video_count)
                        .replace("$1$", String.valueOf(videoCount))
                        .replace("$2$", String.valueOf(videoAdapter.getCount()));
            }
            if(imageCount > 0)
                selection_count += " " + getString(R.string.gallery_selection_image_count)
                        .replace("$1$", String.valueOf(imageCount))
                        .replace("$2$", String.valueOf(imageAdapter.getCount()));

            if (eventCount > 0)
                selection_count += " " + getString(R.string.gallery_selection_event_count)
                        .replace("$1$", String.valueOf(eventCount))
                        .replace("$2$", String.valueOf(eventAdapter.getCount()));


            selection_count += " " + getString(R.string.gallery_selection);

            ab.setTitle(selection_count, 0);
        } else {
            String listTitle;
            if (galleryMode == videoMode) {
                listTitle = getString(R.string.gallery_video_list_title);
            } else if (galleryMode == eventMode) {
                listTitle =  getString(R.string.gallery_event_list_title);
            } else {
                listTitle = getString(R.string.gallery_photo_list_title);
            }

            if (currentFolder != null)
                listTitle += " (" + currentFolder + ")";
            ab.setTitle(listTitle, 0);
        }
    }

    @Override
    protected void updateDownloadProgress() {
        // Only while the app reports a file download is the title rebuilt from curDownload and the
        // list length, and the bar reset to 0 for the new file.
        if (app.isFileDownloading()) {
            String title = getString(R.string.dialog_downloading)
                    .replace("$1$", String.valueOf(curDownload))
                    .replace("$2$", String.valueOf(downloadList.length));
            updateProgressBarTitle(title);

            updateProgressBar(0);
        }
    }

    @Override
    public void showProgressBar(int msg) {
        showProgressBar(msg, false);
    }

    @Override
    public void onImageDisplayed(ImageView targetView) {
        // Each finished image load posts MSG_DOWNLOAD_NEXT, which advances the download queue on
        // the handler thread.
        handler.sendEmptyMessage(MSG_DOWNLOAD_NEXT);
    }

    @Override
    public void onImageCanceled(ImageView targetView) {
        Log.w(this.getClass().getSimpleName(), "Image loading canceled");
    }

    /**
     * Progress is passed through the handler in arg1 so the bar is updated on the handler's
     * thread.
     */
    @Override
    public void onImageProgressed(int progress) {
        Message msg = handler.obtainMessage();
        msg.arg1 = progress;
        msg.what = MSG_PROGRESS_UPDATE;
        handler.sendMessage(msg);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * The file name travels in obj to MSG_REMOVE_ITEM, which removes it from the video lists on
     * the handler thread.
     */
    @Override
    public void fileDeleted(String fileName) {
        Message msg = handler.obtainMessage();
        msg.obj = fileName;
        msg.what = MSG_REMOVE_ITEM;
        handler.sendMessage(msg);
    }

    /**
     * Row holder for a photo grid cell, stored as the cell's tag. The listeners and the health
     * check read it to reach the views and the ImageRef. Every loader callback, including a
     * progress update, drops the loader reference.
     */
    static class ThumbnailData implements ImageLoaderTask.ImageDisplayedListener {
        ImageView selected;
        ImageView video;
        ImageView img;
        ImageView downloaded;
        TextView itemName;
        String key;
        ImageLoaderTask loader;
        File srcFile;
        ImageRef ir;
        int idx;

        @Override
        public void onImageDisplayed(ImageView targetView) {
            loader = null;
        }

        @Override
        public void onImageCanceled(ImageView targetView) {
            loader = null;
        }

        @Override
        public void onImageProgressed(int progress) {
            loader = null;
        }
    }

    /**
     * Holder for a video row. Besides the shared fields it carries the date, duration and
     * resolution views and the small and big download badges that updateSelectionStatus switches.
     */
    static class VideoItemView implements ImageLoaderTask.ImageDisplayedListener {
        ImageView selected;
        ImageView video;
        ImageView img;
        ImageView downloaded;

        ImageView download;
        TextView itemDate;
        TextView itemDuration;
        TextView itemName;
        TextView itemResolution;
        ImageView durationIcon;

        ImageView resolution;

        ImageView downloadedSmall;
        ImageView downloadedBig;
        ImageView downloadSmall;
        ImageView downloadBig;

        String key;
        ImageLoaderTask loader;
        File srcFile;
        ImageRef ir;
        int idx;

        @Override
        public void onImageDisplayed(ImageView targetView) {
            loader = null;
        }

        @Override
        public void onImageCanceled(ImageView targetView) {
            loader = null;
        }

        @Override
        public void onImageProgressed(int progress) {
            loader = null;
        }
    }

    /**
     * Holder for an event row, like the video holder plus the emergency and event icons.
     */
    static class EventItemView implements ImageLoaderTask.ImageDisplayedListener {
        ImageView selected;
        ImageView video;
        ImageView emergency;
        ImageView event;
        ImageView img;
        ImageView downloaded;

        ImageView download;
        TextView itemDate;
        TextView itemDuration;
        TextView itemName;
        TextView itemResolution;
        ImageView durationIcon;

        ImageView resolution;

        ImageView downloadedSmall;
        ImageView downloadedBig;
        ImageView downloadSmall;
        ImageView downloadBig;

        String key;
        ImageLoaderTask loader;
        File srcFile;
        ImageRef ir;
        int idx;

        @Override
        public void onImageDisplayed(ImageView targetView) {
            loader = null;
        }

        @Override
        public void onImageCanceled(ImageView targetView) {
            loader = null;
        }

        @Override
        public void onImageProgressed(int progress) {
            loader = null;
        }
    }


    /**
     * Reloads the three full lists from the protocol object and sorts them by modified time before
     * sortIsReady is set, so paging never cuts from an unsorted list. The comparators call
     * getFileSort on every comparison. For each mode an initial call resets the page to 1, and a
     * mode with a load still in flight gets no new request.
     */
    private void refreshFiles(boolean initial) {
        totalPhotoItems = CameraViewerApplication.getInstance().getJsonProtocol().getPhotoList();
        totalVideoItems = CameraViewerApplication.getInstance().getJsonProtocol().getVideoList();
        totalEventItems = CameraViewerApplication.getInstance().getJsonProtocol().getEventList();

        Collections.sort(totalPhotoItems, new Comparator<ImageRef>() {
            @Override
            public int compare(ImageRef lhs, ImageRef rhs) {
                // When getFileSort() is 0, the later date compares greater, so the oldest comes
                // first. Any other value puts the newest first. Equal dates compare equal.
                Date date1 = DateUtil.stringToDate(lhs.getModifiedTime());
                Date date2 = DateUtil.stringToDate(rhs.getModifiedTime());
                return  (json.getFileSort() == 0) ? date1.compareTo(date2) : date2.compareTo(date1);
            }
        });
        Collections.sort(totalVideoItems, new Comparator<ImageRef>() {
            @Override
            public int compare(ImageRef lhs, ImageRef rhs) {
                Date date1 = DateUtil.stringToDate(lhs.getModifiedTime());
                Date date2 = DateUtil.stringToDate(rhs.getModifiedTime());
                return  (json.getFileSort() == 0) ? date1.compareTo(date2) : date2.compareTo(date1);
            }
        });
        Collections.sort(totalEventItems, new Comparator<ImageRef>() {
            @Override
            public int compare(ImageRef lhs, ImageRef rhs) {
                Date date1 = DateUtil.stringToDate(lhs.getModifiedTime());
                Date date2 = DateUtil.stringToDate(rhs.getModifiedTime());
                return  (json.getFileSort() == 0) ? date1.compareTo(date2) : date2.compareTo(date1);
            }
        });

        sortIsReady = true;

        if (initial) {  // if initial, page initial by page 1
            currentVideoPage = 1;
        }
        if (isLoadingVideo == false) {
            isLoadingVideo = true;
            RemoteDataUtil.setRemoteDataByPage(GalleryActivity.this, currentVideoPage, videoPageSize, totalVideoItems, new LoadStateInterface() {
                @Override
                public void onLoadComplete(List<ImageRef> remotData) {
                    handler.obtainMessage(MSG_UPDATE_VIDEO_ITEM, remotData).sendToTarget();
                }
            });
        }

        if (initial) {  // if initial, page initial by page 1
            currentPhotoPage = 1;
        }
        if (isLoadingPhoto == false) {
            isLoadingPhoto = true;
            RemoteDataUtil.setRemoteDataByPage(GalleryActivity.this, currentPhotoPage, photoPageSize, totalPhotoItems, new LoadStateInterface() {
                @Override
                public void onLoadComplete(List<ImageRef> remotData) {
                    handler.obtainMessage(MSG_UPDATE_PHOTO_ITEM, remotData).sendToTarget();
                }
            });
        }

        if (initial) {
            currentEventPage = 1;
        }
        if (isLoadingEvent == false) {
            isLoadingEvent = true;
            RemoteDataUtil.setRemoteDataByPage(GalleryActivity.this, currentEventPage, eventPageSize, totalEventItems, new LoadStateInterface() {
                @Override
                public void onLoadComplete(List<ImageRef> remotData) {
                    handler.obtainMessage(MSG_UPDATE_EVENT_ITEM, remotData).sendToTarget();
                }
            });
        }
    }

    /**
     * Callback given to RemoteDataUtil for one page. Every implementation here only posts the page
     * to the handler.
     */
    public interface LoadStateInterface {
        void onLoadComplete(List<JsonProtocol.ImageRef> remotData);
    }

    public static class DateUtil{
        /**
         * The ParsePosition overload returns null on a parse failure instead of throwing; such a
         * text is then taken as the oldest date (the epoch). A new SimpleDateFormat is built per
         * call because instances are not safe to share across threads. It uses the default locale
         * and time zone.
         */
        public static Date stringToDate(String dateString) {
            ParsePosition position = new ParsePosition(0);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateValue = simpleDateFormat.parse(dateString, position);
            return dateValue != null ? dateValue : new Date(0);
        }
    }

    /**
     * The flag must be set before the dialog opens so getDownloadMsg, and later the confirm
     * branch, take the alternate path.
     */
    public void setShowDownloadMsg(boolean enable) {
        this.showDownloadMsg = enable;
        showDialog(DIALOG_DOWNLOAD);
    }

    /**
     * Detaches the callbacks of the control layout and mode button backgrounds, then asks for a
     * garbage collection. It is called from both onPause and onDestroy and assumes those views
     * were bound.
     */
    private void recycleResource() {
        if(relLayoutCtrl.getBackground() != null){
            relLayoutCtrl.getBackground().setCallback(null);
        }
        if(btnVideo.getBackground() != null){
            btnVideo.getBackground().setCallback(null);
        }
        if(btnCamera.getBackground() != null){
            btnCamera.getBackground().setCallback(null);
        }
        if(btnEvent.getBackground() != null){
            btnEvent.getBackground().setCallback(null);
        }
        System.gc();
    }

    /**
     * Shares only when the state is SHARE_DOWNLOADED and something is selected. Each selected file
     * becomes a file URI for its DCIM copy, and after the share chooser is opened the state
     * returns to idle.
     */
    private void shareDownloadedFile() {
        if (getShareState() == SHARE_DOWNLOADED && selHash.size() > 0) {    // share to other applications
            ArrayList<Uri> uris = new ArrayList<Uri>();
            Iterator<JsonProtocol.ImageRef> i = selHash.iterator();
            while (i.hasNext()) {
                uris.add(Uri.parse("file://" + CameraViewerApplication.getDcimSourceFile(i.next(), false).toString()));
            }
            app.setProperStop(false);
            Util.shareMultipleImages(this, uris, getResources().getString(R.string.gallery_share_to));
            setShareState(SHARE_IDLE);
            return;
        }
    }

}
