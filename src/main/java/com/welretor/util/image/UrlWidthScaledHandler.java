/*
 * Receives a loaded bitmap on its Looper thread and, while the view still maps to this key, hands
 * it to the manager's resetSize with the view's width before display. A null bitmap falls back to
 * the error bitmap, then the default bitmap.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class UrlWidthScaledHandler extends Handler {
    UrlWidthScaledHandler(BitmapManager manager, ImageView imageView, String key) {
        this.manager = manager;
        this.imageView = imageView;
        this.key = key;
    }

    public final void handleMessage(Message message) {
        String hashkey = manager.imageViewKeys.get(imageView);
        if ((hashkey == null) || (!hashkey.equals(this.key))) return;
        Bitmap bitmap = (Bitmap) message.obj;
        if (bitmap != null) {
            // getMeasuredWidth returns 0 for a view that has not been measured yet, and that 0 is
            // passed to resetSize as is.
            imageView.setImageBitmap(manager.resetSize(bitmap, imageView.getMeasuredWidth(), key));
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
