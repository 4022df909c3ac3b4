/*
 * Runnable that loads a drawable resource through the manager using the supplied Context. It hands
 * the bitmap to the Handler in a Message obtained from the pool. A null result is still sent, so
 * the receiver always learns that the load finished.
 */
package com.welretor.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class ResourceBitmapTask implements Runnable {
    ResourceBitmapTask(BitmapManager manager, Context context, int resId, Handler handler) {
        this.manager = manager;
        this.context = context;
        this.resourceId = resId;
        this.handler = handler;
    }

    public final void run() {
        Bitmap bitmap = manager.getBitmapForResource(context, resourceId);
        Message message = Message.obtain();
        message.obj = bitmap;
        handler.sendMessage(message);
    }

    private final Context context;
    private final Handler handler;
    private final int resourceId;
    private BitmapManager manager;
}
