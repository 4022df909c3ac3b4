/*
 * Sets a loaded bitmap on its ImageView when the message arrives on this Handler's Looper thread,
 * as long as the manager still maps the view to the same key. Otherwise the result is discarded,
 * and a null bitmap falls back to the error or default bitmap.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class UrlBitmapSetHandler extends Handler {
    UrlBitmapSetHandler(BitmapManager manager, ImageView imageView, String key) {
        this.manager = manager;
        this.imageView = imageView;
        this.key = key;
    }

    public final void handleMessage(Message message) {
        String hashkey = manager.imageViewKeys.get(imageView);
        // A null entry means the view is no longer tracked, so nothing is drawn even when a bitmap
        // arrived.
        if ((hashkey == null) || (!hashkey.equals(this.key))) return;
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
