/*
 * Receives the result of a resource load on the thread whose Looper the Handler was created on. It
 * applies the bitmap only if the manager still maps this ImageView to this resource id. Otherwise
 * the result is treated as stale and dropped.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class ResourceBitmapHandler extends Handler {
    ResourceBitmapHandler(BitmapManager manager, ImageView imageView, int resId) {
        this.manager = manager;
        this.imageView = imageView;
        this.resourceId = resId;
    }

    public final void handleMessage(Message message) {
        String key = manager.imageViewKeys.get(imageView);
        // The id is compared as text, so resId 42 matches only the stored key "42".
        if ((key == null) || (!key.equals(String.valueOf(resourceId)))) return;
        Bitmap bitmap = (Bitmap) message.obj;
        // When the bitmap is null, the view shows the manager's error bitmap if one is set, and
        // its default bitmap if not.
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

    private final int resourceId;
    private BitmapManager manager;
    private final ImageView imageView;
}
