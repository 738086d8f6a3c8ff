package com.zenlavik;

import com.zenlavik.widget.FNDialog;

/**
 * Closes a switch dialog once its disconnect text has been read.
 */
class DismissDialogTask implements Runnable {
    private final FNDialog dialog;

    DismissDialogTask(MainActivity activity, FNDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (this.dialog.isOpen()) {
            this.dialog.dismiss();
        }
    }
}
