/*
 * Worker job that loads a bitmap from a file path through the shared manager and posts the result,
 * even when it is null, as the obj of a pooled Message to the given Handler.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class LocalBitmapTask implements Runnable {
    LocalBitmapTask(BitmapManager manager, String path, Handler handler) {
        this.manager = manager;
        this.path = path;
        this.handler = handler;
    }

    public final void run() {
        Bitmap bitmap = manager.getBitmapForPath(path);
        Message message = Message.obtain();
        message.obj = bitmap;
        handler.sendMessage(message);
    }

    private final Handler handler;
    private final String path;
    private BitmapManager manager;
}
