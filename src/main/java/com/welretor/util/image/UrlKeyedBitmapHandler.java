/*
 * Handles a URL load whose tracking key is the base key followed by a suffix. The same key with
 * different suffixes therefore counts as separate requests. A matching result is shown, and a null
 * bitmap falls back to the error bitmap, then the default bitmap.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class UrlKeyedBitmapHandler extends Handler {
    UrlKeyedBitmapHandler(BitmapManager manager, ImageView imageView, String key, String suffix) {
        this.manager = manager;
        this.imageView = imageView;
        this.key = key;
        this.suffix = suffix;
    }

    public final void handleMessage(Message message) {
        String hashkey = manager.imageViewKeys.get(imageView);
        // A null key counts as "null". For example, key "a" with suffix "_s" must match "a_s".
        if ((hashkey == null) || (!hashkey.equals(key + suffix)))
            return;
        Bitmap bitmap = (Bitmap) message.obj;
        // The suffix only affects the staleness check, and the bitmap itself is set unchanged.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (manager.errorBitmap != null) {
            imageView.setImageBitmap(manager.errorBitmap);
            return;
        }
        imageView.setImageBitmap(manager.defaultBitmap);
    }

    private final String key;
    private BitmapManager manager;
    private final String suffix;
    private final ImageView imageView;

}
