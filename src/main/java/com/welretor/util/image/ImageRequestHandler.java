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
		final String path = (String) manager.b.get(imageView);
		if (path != null && path.equals(tag)) {
			if (msg.obj != null) {
				imageView.setImageBitmap((Bitmap) msg.obj);
			} else {
				// A null bitmap shows manager.d when set, otherwise manager.c; a matching key
				// never leaves the previous image in place.
				if (manager.d != null)
					imageView.setImageBitmap(manager.d);
				else
					imageView.setImageBitmap(manager.c);
			}
		}
	}
}
