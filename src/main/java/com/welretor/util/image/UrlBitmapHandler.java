/*
 * Applies a downloaded bitmap to an ImageView on the thread whose Looper created this Handler. It
 * acts only while the manager still maps that view to this key. Otherwise it uses the error bitmap
 * if one is set, or the default bitmap.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class UrlBitmapHandler extends Handler {
    UrlBitmapHandler(BitmapManager manager, ImageView imageView, String key) {
        this.manager = manager;
        this.imageView = imageView;
        this.key = key;
    }

    public final void handleMessage(Message message) {
        String key = manager.imageViewKeys.get(imageView);
        // The key is checked when the message arrives, not when the load starts. A view rebound to
        // another key during the download therefore keeps its new image.
        if ((key == null) || (!key.equals(this.key))) return;
        Bitmap bitmap = (Bitmap) message.obj;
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
    private final ImageView imageView;
}
