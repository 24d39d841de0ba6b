package com.dalrelio.puzzleprincess.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Level pictures, kept in the "img" asset folder and named by the level number plus ".jpg".
 */
public class Common {

    private static final String FOLDER = "img";

    /**
     * Decodes img/assetName, sampled down to about the size of the view; a view that has no size
     * yet gets the full picture. Returns null when the asset cannot be read.
     */
    public static Bitmap getPicFromAsset(ImageView imageView, String assetName, AssetManager am) {
        String path = FOLDER + "/" + assetName;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first pass reads only the picture's size, not its pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = am.open(path)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            options.inSampleSize = 1;
            if (width > 0 && height > 0) {
                // Uses the smaller ratio. For example, 1200x900 into 400x300 gives 3. max(1, …)
                // covers a picture smaller than the view, where the ratio is 0.
                options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
            }
            options.inJustDecodeBounds = false;
            // Opened again because the first decode has consumed the stream.
            try (InputStream in = am.open(path)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            Log.e("Common", "cannot read " + path, e);
            return null;
        }
    }

    public static void setPicFromAsset(ImageView imageView, String assetName, AssetManager am) {
        imageView.setImageBitmap(getPicFromAsset(imageView, assetName, am));
    }
}
