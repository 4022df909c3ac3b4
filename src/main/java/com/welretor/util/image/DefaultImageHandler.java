/*
 * Shows a bitmap delivered as Message.obj in one ImageView, but only while the manager still maps
 * that view to this handler's tag; otherwise the result is dropped.
 */
package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class DefaultImageHandler extends Handler {
	private final ImageView imageView;
	private BitmapManager manager;
	private final String tag;

	DefaultImageHandler(BitmapManager manager,ImageView imageView, String tag) {
		this.manager = manager;
		this.imageView = imageView;
		this.tag = tag;
	}

	@Override
	public void handleMessage(Message msg) {
		
		final String key = manager.imageViewKeys.get(imageView);
		if (key != null && key.equals(tag)) {
			if (msg.obj != null) {
				imageView.setImageBitmap((Bitmap) msg.obj);
			} else {
				// With no bitmap, the manager's errorBitmap is preferred and defaultBitmap is the
				// fallback.
				if (manager.errorBitmap != null)
					imageView.setImageBitmap(manager.errorBitmap);
				else
					imageView.setImageBitmap(manager.defaultBitmap);
			}
		}

	}
}
