package com.zenlavik.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zenlavik.camera.R;

/**
 * A dialog with a title and a content view. Its message is the text of the content's
 * R.id.txt_second view. One dialog shows at a time: showing one dismisses the current one.
 */
public class FNDialog {
    static FNDialog current;
    private final Dialog dialog;
    private View content;

    public FNDialog(Context context) {
        this.dialog = new Dialog(context);
    }

    public FNDialog cancelable(boolean cancelable) {
        this.dialog.setCancelable(cancelable);
        return this;
    }

    public FNDialog title(String title) {
        this.dialog.setTitle(title);
        return this;
    }

    public FNDialog content(View view) {
        this.content = view;
        this.dialog.setContentView(view);
        return this;
    }

    public void show() {
        if (current != this) {
            dismissCurrent();
        }
        current = this;
        this.dialog.show();
    }

    public boolean isOpen() {
        return this.dialog.isShowing();
    }

    private TextView messageView() {
        return this.content == null ? null : (TextView) this.content.findViewById(R.id.txt_second);
    }

    public String getMessage() {
        TextView view = messageView();
        return view == null ? null : view.getText().toString();
    }

    /**
     * A null title or message keeps the one shown; redraw redraws the content after its views
     * were changed.
     */
    public void update(String title, String message, boolean redraw) {
        if (title != null) {
            this.dialog.setTitle(title);
        }
        if (message != null && messageView() != null) {
            messageView().setText(message);
        }
        if (redraw && this.content != null) {
            this.content.invalidate();
        }
    }

    public void dismiss() {
        if (current == this) {
            current = null;
        }
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    public static void dismissCurrent() {
        if (current != null) {
            current.dismiss();
        }
    }
}
