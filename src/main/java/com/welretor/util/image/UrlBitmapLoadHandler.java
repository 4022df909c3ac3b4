/*
 * Receives a URL load result on its Looper thread and sets it on the ImageView. It first drops the
 * result if the view's current key in imageViewKeys no longer equals this key, which guards reused
 * views against stale downloads.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class UrlBitmapLoadHandler extends Handler {
    UrlBitmapLoadHandler(BitmapManager manager, ImageView imageView, String key) {
        this.manager = manager;
        this.imageView = imageView;
        this.key = key;
    }

    public final void handleMessage(Message message) {
        String hashkey = manager.imageViewKeys.get(imageView);
        if ((hashkey == null) || (!hashkey.equals(this.key))) return;
        Bitmap bitmap = (Bitmap) message.obj;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // A null bitmap means the load failed. The error bitmap is preferred, and the default
        // bitmap is used only when no error bitmap is set.
        if (manager.errorBitmap != null) {
            imageView.setImageBitmap(manager.errorBitmap);
            return;
        }
        imageView.setImageBitmap(manager.defaultBitmap);
    }

    private BitmapManager manager;
    private final String key;
    private final ImageView imageView;
}
