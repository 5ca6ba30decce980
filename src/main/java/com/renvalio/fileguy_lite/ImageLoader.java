package com.renvalio.fileguy_lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the small thumbnails of picture and video rows and keeps them by path until clearCache.
 */
public class ImageLoader {

    private final Map<String, Bitmap> cache = new HashMap<>();
    // The row icon's size, 50dp, in pixels: a picture is scaled down no further than this.
    private final int thumbSize;

    public ImageLoader(Context context) {
        this.thumbSize = (int) (50 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the thumbnail of the file at path on imageView; type is "image" or "video". Where none
     * can be made, imageView keeps what it shows.
     */
    public void DisplayImage(String path, ImageView imageView, String type) {
        Bitmap thumb = cache.get(path);
        if (thumb == null) {
            thumb = type.equals("video")
                    ? ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND)
                    : decodeScaled(path);
            if (thumb == null) {
                return;
            }
            cache.put(path, thumb);
        }
        imageView.setImageBitmap(thumb);
    }

    public void clearCache() {
        cache.clear();
    }

    // Decodes the picture scaled down by the largest power of two that keeps it at least
    // thumbSize on its shorter side.
    private Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        while (Math.min(options.outWidth, options.outHeight) / (scale * 2) >= thumbSize) {
            scale *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }
}
