/*
 * Shows a splash screen with a logo that follows orientation. StartMainTask is scheduled on a
 * Timer thread after four seconds, and back needs a second press within two seconds to exit.
 */
package com.zenlavik;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenlavik.camera.R;
import com.zenlavik.util.ScreenScaler;
import com.zenlavik.widget.FNToast;

import java.util.Timer;

public class StartActivity extends Activity {
    boolean backPressed = false;
    private ScreenScaler screenScaler;
    private ImageView logo;

    @Override // android.app.Activity
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Any orientation other than portrait gets the landscape logo.
        this.logo.setImageResource(configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.logo : R.drawable.logo_land);
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_start);
        this.screenScaler = new ScreenScaler(this, 1080, 1920, 1);
        this.screenScaler.scale(findViewById(R.id.layout_start));
        this.logo = (ImageView) findViewById(R.id.logo);
        // The Timer runs StartMainTask on its own background thread, not the UI thread.
        new Timer().schedule(new StartMainTask(this), 4000L);
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back key: require a second press within two seconds to exit
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!this.backPressed) {
                this.backPressed = true;
                FNToast.makeText(this, getString(R.string.msg_back_again), Toast.LENGTH_SHORT).show();
                // StartBackPressResetTask runs on a new Timer thread 2000 ms later. A second press
                // before then finishes the activity.
                new Timer().schedule(new StartBackPressResetTask(this), 2000L);
                return false;
            }
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
