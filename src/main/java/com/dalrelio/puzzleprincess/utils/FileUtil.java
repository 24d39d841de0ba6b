package com.dalrelio.puzzleprincess.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class FileUtil {

    /**
     * Answered in PuzzleActivity.onRequestPermissionsResult.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 456;

    /**
     * Read by PuzzleActivity.saveImage: true lets it write the picture.
     */
    private static boolean permissionWriteGranted;

    /**
     * True when the write permission is held; otherwise asks for it and returns false.
     */
    public static boolean checkPermissionWRITE_EXTERNAL_STORAGE(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer comes later under this request code, so false here only means not held yet.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        return false;
    }

    public static void setPermissionWriteGranted(boolean permissionWriteGranted) {
        FileUtil.permissionWriteGranted = permissionWriteGranted;
    }

    public static boolean isPermissionWriteGranted() {
        return permissionWriteGranted;
    }

    /**
     * A new, not yet existing .jpg file in folderName under the shared pictures folder, or null
     * when that folder cannot be made.
     */
    public static File getNewFile(Context context, String folderName) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        // Checked first because mkdirs returns false for a folder that already exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file;
        int number = 0;
        do {
            // The counter gives a fresh name when one is taken, e.g. puzzle_<millis>_0.jpg, then
            // _1.jpg.
            file = new File(folder, "puzzle_" + System.currentTimeMillis() + "_" + number++ + ".jpg");
        } while (file.exists());
        return file;
    }
}
