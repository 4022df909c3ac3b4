package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class ImageRequestHandler extends Handler {
	private final ImageView imageView;
	private BitmapManager manager;
	private final String tag;

	ImageRequestHandler(BitmapManager manager,ImageView imgv , String resId) {
		this.manager = manager;
		this.imageView = imgv;
		this.tag = resId;
	}

	@Override
	public void handleMessage(Message msg) {
		final String key = manager.imageViewKeys.get(imageView);
		if (key != null && key.equals(tag)) {
			if (msg.obj != null) {
				imageView.setImageBitmap((Bitmap) msg.obj);
			} else {
				// A null bitmap shows manager.errorBitmap when set, otherwise manager.defaultBitmap; a matching key
				// never leaves the previous image in place.
				if (manager.errorBitmap != null)
					imageView.setImageBitmap(manager.errorBitmap);
				else
					imageView.setImageBitmap(manager.defaultBitmap);
			}
		}
	}
}
