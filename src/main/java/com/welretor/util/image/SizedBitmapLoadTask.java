/*
 * Makes one manager lookup from url, path, width and height on the running thread, then posts the
 * bitmap, possibly null, to a Handler as Message.obj.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class SizedBitmapLoadTask implements Runnable {
	private BitmapManager manager;
	private final int width;
	private final int height;
	private final String path;
	private final Handler handler;
	private final String url;

	
	SizedBitmapLoadTask(BitmapManager manager, String url, String path,
			int width, int height, Handler handler) {
		this.manager = manager;
		this.url = url;
		this.path = path;
		this.width = width;
		this.height = height;
		this.handler = handler;
	}

	public final void run() {
		 Bitmap bitmap = manager.getBitmapForLocal(url, path,
				width, height);
		 // Sending hands the pooled Message to the handler's looper thread, not the one running
		 // this task.
		 final Message message = Message.obtain();
		 message.obj=bitmap;
		 this.handler.sendMessage(message);
	}
}
