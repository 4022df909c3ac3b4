/*
 * Loads a bitmap through the manager for a url and path on whatever thread runs it, then posts the
 * result to the given Handler.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class BitmapLoadTask implements Runnable {
	private BitmapManager manager;
	private final String url;
	private final String path;
	private final Handler handler;

	BitmapLoadTask(BitmapManager manager, String url, String path,
			Handler handler) {
		this.manager = manager;
		this.url = url;
		this.path = path;
		this.handler = handler;
	}

	public final void run() {
		Bitmap bitmap = manager.getBitmapForLocal(url, path);
		
		// The pooled Message is sent even when the bitmap is null.
		final Message message = Message.obtain();
		message.obj=bitmap;
  
		this.handler.sendMessage(message);

	}

}
