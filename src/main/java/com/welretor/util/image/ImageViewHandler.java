package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class ImageViewHandler extends Handler {
	private final ImageView imageView;
	private final String tag;
	private BitmapManager manager;

	ImageViewHandler(BitmapManager manager,ImageView imgv, String url) {
		this.manager = manager;
		this.imageView = imgv;
		this.tag = url;
	}

	@Override
	public void handleMessage(Message msg) {
		final String key = manager.imageViewKeys.get(imageView);
		// A null or different manager.imageViewKeys entry for this view means the bitmap is dropped and the
		// view is left untouched.
		if (key != null && key.equals(tag)) {
			if (msg.obj != null) {
				imageView.setImageBitmap((Bitmap) msg.obj);
			} else {
				if (manager.errorBitmap != null)
					imageView.setImageBitmap(manager.errorBitmap);
				else
					imageView.setImageBitmap(manager.defaultBitmap);
			}
		}
	}
}
