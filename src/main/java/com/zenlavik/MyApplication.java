/*
 * Sets up app-wide state when the process starts: the default shared preferences and the storage
 * paths the app uses. The static fields stay null until onCreate runs.
 */
package com.zenlavik;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zenlavik.camera.R;
import com.zenlavik.video.VideoApplication;

import java.io.File;

public class MyApplication extends VideoApplication {
    public static String dcimPath;
    public static String cacheDir;
    public static String filesDir;
    public static String thumbsDir;
    private static SharedPreferences preferences;

    public static SharedPreferences getPreferences() {
        // Returns null if called before onCreate has run.
        return preferences;
    }

    @Override // com.zenlavik.video.VideoApplication, android.app.Application
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Strips "!", spaces and "." from the folder name before appending it under DCIM. For
        // example, "Go Cam 2.0!" becomes "GoCam20".
        dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + getString(R.string.folder_name).replace("!", "").replace(" ", "").replace(".", "");
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null) {
            cacheDir = externalCacheDir.getPath();
        } else {
            // Fallback used when getExternalCacheDir returns null. filesDir and thumbsDir are
            // built under whichever path was chosen.
            cacheDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/cache";
        }
        filesDir = cacheDir + "/files";
        thumbsDir = cacheDir + "/thumbs";
    }
}
