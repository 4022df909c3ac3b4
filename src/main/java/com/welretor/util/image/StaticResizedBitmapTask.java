/*
 * Loads a url's bitmap at a fixed width and height with the manager's loadResizedBitmap and posts
 * it, possibly null, to a Handler for display.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class StaticResizedBitmapTask implements Runnable {
	private BitmapManager manager;
	private final int width;
	private final int height;
	private final String url;
	
	private final Handler handler;

	
	StaticResizedBitmapTask(BitmapManager manager, String url,int width,int height, Handler handler) {
		this.manager = manager;
		this.url = url;
		this.width = width;
		this.height = height;
		this.handler = handler;
	}

	public final void run() {
		// goes through the manager's own private loader, not the public getBitmapForLocal
		Bitmap bitmap = manager.loadResizedBitmap(url,width,height);
		
		// A null result is still sent, so the receiving handler decides what to show instead.
		final Message message = Message.obtain();
		message.obj=bitmap;
		this.handler.sendMessage(message);

	}
}
