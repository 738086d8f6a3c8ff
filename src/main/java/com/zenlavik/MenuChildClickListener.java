/*
 * Handles taps on a camera setting in the drawer. The setting's values are offered in a
 * single-choice dialog, and the chosen index is applied through the camera protocol and redrawn in
 * its row. The dialog is kept in OptionsPanel.chooser so that Back can close it.
 */
package com.zenlavik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.ctrl.JsonProtocol;

/**
 * Choosing a setting offers its values; the chosen one is set on the camera.
 */
class MenuChildClickListener implements ExpandableListView.OnChildClickListener {
    private final SideMenuFragment fragment;

    MenuChildClickListener(SideMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, final int childPosition, long id) {
        // Only the linked camera's group has children, and they all come from the one childItems
        // list, so childPosition indexes it directly.
        final String key = this.fragment.childItems.get(childPosition);
        final JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
        String[] options = RefreshOptionsTask.options(json, key);
        // childItems lists only keys whose options were non-null when the drawer was rebuilt. The
        // values are translated for display only, and the chosen index still refers to options.
        String[] shown = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            shown[i] = this.fragment.translateValue(options[i]);
        }
        OptionsPanel.chooser = new AlertDialog.Builder(this.fragment.activity).setTitle(key.replace('_', ' '))
                .setSingleChoiceItems(shown, RefreshOptionsTask.current(json, key), (dialog, which) -> {
                    dialog.dismiss();
                    set(json, key, which);
                    SideMenuFragment.updateItem(childPosition);
                }).show();
        return true;
    }

    /**
     * Sets the value locally at once and on the camera through the protocol's command queue.
     */
    private static void set(JsonProtocol json, String key, int which) {
        switch (key) {
            case "video_quality":
                json.setVideoQuality(null, which, false);
                break;
            case "video_stamp":
                json.setVideoStamp(null, which, false);
                break;
            case "video_WDR":
                json.setVideoWDR(null, which, false);
                break;
            case "photo_quality":
                json.setPhotoQuality(null, which, false);
                break;
            case "photo_stamp":
                json.setPhotoStamp(null, which, false);
                break;
            case "microphone":
                json.setMicrophone(null, which, false);
                break;
            // Any key not matched above goes to language. This mirrors RefreshOptionsTask.options
            // and current, so the three switches must name the same keys.
            default:
                json.setLanguage(null, which, false);
        }
    }
}
