/*
 * Receives a loaded bitmap on its Looper thread and resizes it for the ImageView before showing
 * it. It proceeds only while the manager still maps the view to this key. On failure it shows the
 * error bitmap, or the default bitmap if none is set.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class UrlSizedHandler extends Handler {
    UrlSizedHandler(BitmapManager manager, ImageView imageView, String key, int size) {
        this.manager = manager;
        this.imageView = imageView;
        this.key = key;
        this.size = size;
    }

    public final void handleMessage(Message message) {
        String hashkey = manager.imageViewKeys.get(imageView);
        if ((hashkey == null) || (!hashkey.equals(this.key))) return;
        Bitmap bitmap = (Bitmap) message.obj;
        if (bitmap != null) {
            // The measured width is 0 until the view has been measured. Whatever value it holds
            // goes to resetSizeExt together with key and size.
            imageView.setImageBitmap(manager.resetSizeExt(bitmap, imageView.getMeasuredWidth(), key, size));
            return;
        }
        if (manager.errorBitmap != null) {
            imageView.setImageBitmap(manager.errorBitmap);
            return;
        }
        imageView.setImageBitmap(manager.defaultBitmap);
    }

    private final String key;
    private final int size;
    private BitmapManager manager;
    private final ImageView imageView;
}
