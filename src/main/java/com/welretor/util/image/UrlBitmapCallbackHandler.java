/*
 * Handles a URL load result on the thread whose Looper created it and also notifies an optional
 * callback. It ignores results for an ImageView the manager now maps to another key. Otherwise it
 * shows the bitmap, or falls back to the error bitmap and then the default bitmap.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class UrlBitmapCallbackHandler extends Handler {
    UrlBitmapCallbackHandler(BitmapManager manager, ImageView imageView, String key, BitmapManager.BitmapManangerCallback callback) {
        this.manager = manager;
        this.imageView = imageView;
        this.key = key;
        this.callback = callback;
    }

    public final void handleMessage(Message message) {
        String key = manager.imageViewKeys.get(imageView);
        if ((key == null) || (!key.equals(this.key))) return;
        Bitmap bitmap = (Bitmap) message.obj;
        if (bitmap != null) {
            // On success loadBitmapAfter runs before the bitmap is set, so the callback still sees
            // the view's previous image.
            if (this.callback != null) this.callback.loadBitmapAfter(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        // loadBitmapBefor acts as the failure hook here and runs before the fallback image is
        // applied.
        if (this.callback != null) this.callback.loadBitmapBefor(imageView);
        if (manager.errorBitmap != null) {
            imageView.setImageBitmap(manager.errorBitmap);
            return;
        }
        imageView.setImageBitmap(manager.defaultBitmap);
    }

    private final BitmapManager.BitmapManangerCallback callback;
    private final String key;
    private BitmapManager manager;
    private final ImageView imageView;
}
