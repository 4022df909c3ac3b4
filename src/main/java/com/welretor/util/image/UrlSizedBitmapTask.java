/*
 * Runnable that asks the manager for a bitmap at the given width and height, identified by url,
 * key and option. It sends the bitmap, or null on failure, to the Handler in a Message taken from
 * the pool.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class UrlSizedBitmapTask implements Runnable {
    UrlSizedBitmapTask(BitmapManager manager, String url, String key, String option, int width, int height, Handler handler) {
        this.manager = manager;
        this.url = url;
        this.key = key;
        this.option = option;
        this.width = width;
        this.height = height;
        this.handler = handler;
    }

    public final void run() {
        // The requested size is passed through as is, and the receiving handler sees only the
        // resulting Bitmap or null.
        Bitmap bitmap = manager.getBitmapForUrl(url, key, option, width, height);
        Message message = Message.obtain();
        message.obj = bitmap;
        handler.sendMessage(message);
    }

    private final String key;
    private final int height;
    private final String option;
    private final int width;
    private final Handler handler;
    private BitmapManager manager;
    private final String url;
}
