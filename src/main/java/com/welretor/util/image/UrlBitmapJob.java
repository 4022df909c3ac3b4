/*
 * Runnable that fetches a bitmap through the manager by url, key and option, then posts it to the
 * Handler inside a pooled Message. A null result is posted too, and the receiving handler treats
 * it as a failed load.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class UrlBitmapJob implements Runnable {
    UrlBitmapJob(BitmapManager manager, String url, String key, String option, Handler handler) {
        this.manager = manager;
        this.url = url;
        this.key = key;
        this.option = option;
        this.handler = handler;
    }

    public final void run() {
        Bitmap bitmap = manager.getBitmapForUrl(url, key, option);
        Message message = Message.obtain();
        message.obj = bitmap;
        handler.sendMessage(message);
    }

    private final Handler handler;
    private final String key;
    private final String option;
    private BitmapManager manager;
    private final String url;
}
