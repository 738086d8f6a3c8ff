/*
 * Plays one rtsp location through the application's shared RtspProtocol, with the title from the
 * intent shown above it. start() puts the location and title into the intent and launches the
 * screen. onInitUI reads them back, hooks this activity to the player surface and initialises the
 * protocol. The first resume binds the player service and connects to the location; later resumes
 * restart the player instead. Pausing pauses playback, surface changes attach or detach the video
 * output, and a finishing screen stops the player service when it is destroyed.
 */
package org.videolan.vlc.gui.video;

import android.content.Context;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.zenlavik.cameraviewer.R;
import com.zenlavik.ctrl.RtspProtocol;
import com.zenlavik.foundation.ExtendedActivity;

import org.videolan.vlc.AudioServiceController;

/**
 * Plays one clip of the camera (its rtsp:// address) and shows its title.
 */
public class MediaPlayerActivity extends ExtendedActivity implements SurfaceHolder.Callback {

    /**
     * Set in onInitUI and used without a null check in onResume, onPause and the surface
     * callbacks, so those rely on onInitUI having run first.
     */
    private RtspProtocol rtsp;
    private String location;

    /**
     * Unless dontParse is set, what the player service was playing is stopped first.
     */
    public static void start(Context context, String location, String title, Boolean dontParse, Boolean fromStart) {
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("itemLocation", location);
        intent.putExtra("itemTitle", title);
        // dontParse is unboxed here, so it must not be null. When it is set, the screen opens in a
        // new, separate task and the service keeps playing. Otherwise the service's current
        // playback is stopped before the launch.
        if (dontParse)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        else
            AudioServiceController.getInstance().stop();
        _start(MediaPlayerActivity.class.getSimpleName());
        context.startActivity(intent);
    }

    @Override
    protected boolean isCustomLayout() {
        return true;
    }

    @Override
    protected int getCustomLayout() {
        return R.layout.act_media_player;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.act_media_player;
    }

    @Override
    protected int getActionbarTitle() {
        return 0;
    }

    @Override
    public void onInitUI() {
        super.onInitUI();
        location = getIntent().getStringExtra("itemLocation");
        ((TextView) findViewById(R.id.media_title)).setText(getIntent().getStringExtra("itemTitle"));
        ((SurfaceView) findViewById(R.id.player_surface)).getHolder().addCallback(this);
        rtsp = app.getRtspProtocol();
        rtsp.init();
    }

    @Override
    public void onResume() {
        boolean first = isFirstResume();
        super.onResume();
        // Only the first resume passes the location, when it connects. Every later resume calls
        // restart, which does not take the location again.
        if (first) {
            rtsp.bindService(this, this);
            rtsp.connect(this, this, this, location);
        } else {
            rtsp.restart(this, this, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null getLibVlc() means there is no player yet, so pausing is skipped.
        if (rtsp.getLibVlc() != null)
            rtsp.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The clip is dropped, so the live view connects to the live stream again.
        if (isFinishing())
            AudioServiceController.getInstance().stop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A surface change that comes before the player exists is ignored. Otherwise the new size
        // is passed along with the surface.
        if (rtsp.getLibVlc() != null)
            rtsp.attachSurface(holder.getSurface(), this, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        rtsp.detachSurface();
    }

    @Override
    public void onSucceeded(int type, int id, Object result) {
    }

    @Override
    public void onFailed(int type, int id, String failure) {
        // Any failed task shows the stream_failed info button. Success and progress reports are
        // ignored.
        showInfoButton(R.string.stream_failed);
    }

    @Override
    public void onProgressed(int type, int id, int progress) {
    }
}
