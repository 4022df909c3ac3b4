/*
 * Fetches a bitmap for a single url through the manager's one-argument getBitmapForLocal and
 * delivers it, null included, to a Handler in a pooled Message.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class LocalBitmapLoadTask implements Runnable {
	private BitmapManager manager;
	private final String url;
	private final Handler handler;

	
	LocalBitmapLoadTask(BitmapManager manager,String url, Handler handler) {
		this.manager = manager;
		this.url = url;
		this.handler = handler;
	}

	public final void run() {
		Bitmap bitmap =manager.getBitmapForLocal(url);
		
		final Message message = Message.obtain();
		message.obj=bitmap;
		this.handler.sendMessage(message);
	}
}
