/*
 * Fetches a url's bitmap at a given width and height through the manager and posts it, null
 * included, to a Handler.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class ResizedBitmapLoadTask implements Runnable {
	private BitmapManager manager;
	private final String url;
	private final Handler handler;
	private final int width;
	private final int height;

	
	ResizedBitmapLoadTask(BitmapManager manager, String url, int width, int height, Handler handler) {
		this.manager = manager;
		this.url = url;
		this.handler = handler;
		this.width = width;
		this.height = height;
	}

	public final void run() {
		// Width and height are passed through unchecked, so zero or negative values reach the
		// manager.
		Bitmap bitmap =manager.getBitmapForLocal(url,width,height);
		final Message message = Message.obtain();
		message.obj=bitmap;
		this.handler.sendMessage(message);
	}
}
