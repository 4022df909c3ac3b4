/*
 * Like the plain resource task, but it asks the manager for the resource at a requested width and
 * height. It then posts the bitmap, or null, as the obj of a pooled Message to the Handler.
 */
package com.welretor.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class ResourceScaledBitmapTask implements Runnable {
    ResourceScaledBitmapTask(BitmapManager manager, Context context, int resId, int width, int height, Handler handler) {
        this.manager = manager;
        this.context = context;
        this.resourceId = resId;
        this.width = width;
        this.height = height;
        this.handler = handler;
    }

    public final void run() {
        // Width and height pass through unchanged, and the manager alone decides how they shape
        // the decoded bitmap.
        Bitmap bitmap = manager.getBitmapForResource(context, resourceId, width, height);
        Message message = Message.obtain();
        message.obj = bitmap;
        handler.sendMessage(message);
    }

    private final Context context;
    private final int height;
    private final Handler handler;
    private BitmapManager manager;
    private final int resourceId;
    private final int width;
}
