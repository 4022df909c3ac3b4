package com.welretor.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class TaggedImageHandler extends Handler {
	
	private BitmapManager manager;
	private final ImageView imageView;
	private final String keyPrefix;
	private final String keySuffix;

	TaggedImageHandler(BitmapManager manager,ImageView imageView,
			String keyPrefix, String keySuffix) {
		this.manager = manager;
		this.imageView = imageView;
		this.keyPrefix = keyPrefix;
		this.keySuffix = keySuffix;
	}

	@Override
	public void handleMessage(Message msg) {
		final String key = manager.imageViewKeys.get(imageView);
		// Applies the result only if manager.imageViewKeys holds exactly keyPrefix + keySuffix for this view,
		// e.g. "a" + "b" matches "ab"; otherwise the result is discarded.
		if (key != null && key.equals(keyPrefix + keySuffix)) {
			if (msg.obj != null) {
				imageView.setImageBitmap((Bitmap) msg.obj);
			} else {
				if (manager.errorBitmap != null)
					this.imageView.setImageBitmap(manager.errorBitmap);
				else
					this.imageView.setImageBitmap(manager.defaultBitmap);
			}
		}
	}

}
