package com.zenlavik;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 0 is the 5 second timeout of the Wi-Fi switch or of the camera connection: the switch
 * fails with the disconnect text.
 */
class SwitchTimeoutHandler extends Handler {
    private final MainActivity activity;

    SwitchTimeoutHandler(MainActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 0 && this.activity.switchDialog != null) {
            this.activity.showDisconnectProgress(this.activity.switchDialog, this.activity.messageView.getText().toString());
        }
    }
}
