package com.welretor.util.image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads bitmaps from the web, local files and app resources into ImageViews. The load* calls run
 * on the main thread: each binds the view to its key, shows defaultBitmap and runs a task on the
 * pool; the task calls a getter here and posts the result to a handler made on the calling thread,
 * which sets it only while the view is still bound to that key. The getters run on the pool and
 * return null on any failure.
 */
public class BitmapManager {
	/** The key each ImageView is bound to now; read and written on the main thread only. */
	final Map<ImageView, String> imageViewKeys = new WeakHashMap<ImageView, String>();
	/** Shown while a view loads, and on failure when there is no errorBitmap. */
	Bitmap defaultBitmap;
	/** Shown on failure. */
	Bitmap errorBitmap;

	final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Map<String, SoftReference<Bitmap>> memoryCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	private final String cachePath;

	public interface BitmapManangerCallback {
		/** Called on the main thread when the load failed, before the fallback bitmap is set. */
		void loadBitmapBefor(ImageView imageView);

		/** Called on the main thread when the bitmap arrived, before it is set. */
		void loadBitmapAfter(ImageView imageView);
	}

	/**
	 * @param cachePath the folder that holds the local copies of web images
	 */
	public BitmapManager(String cachePath) {
		this.cachePath = cachePath;
	}

	public void setDefaultBitmap(Bitmap bitmap) {
		this.defaultBitmap = bitmap;
	}

	public void setErrorBitmap(Bitmap bitmap) {
		this.errorBitmap = bitmap;
	}

	public void loadBitmap(String url, ImageView imageView) {
		bind(imageView, url);
		pool.execute(new LocalBitmapLoadTask(this, url, new ImageViewHandler(this, imageView, url)));
	}

	public void loadBitmap(String url, String path, ImageView imageView) {
		bind(imageView, url);
		pool.execute(new BitmapLoadTask(this, url, path, new DefaultImageHandler(this, imageView, url)));
	}

	public void loadBitmap(String url, int width, int height, ImageView imageView) {
		bind(imageView, url);
		pool.execute(new ResizedBitmapLoadTask(this, url, width, height, new ImageViewHandler(this, imageView, url)));
	}

	public void loadBitmap(String url, String path, int width, int height, ImageView imageView) {
		bind(imageView, url);
		pool.execute(new SizedBitmapLoadTask(this, url, path, width, height,
				new DefaultImageHandler(this, imageView, url)));
	}

	public void loadLocalBitmap(String path, ImageView imageView) {
		bind(imageView, path);
		pool.execute(new LocalBitmapTask(this, path, new UrlBitmapHandler(this, imageView, path)));
	}

	public void loadBitmap(Context context, int resId, ImageView imageView) {
		bind(imageView, String.valueOf(resId));
		pool.execute(new ResourceBitmapTask(this, context, resId, new ResourceBitmapHandler(this, imageView, resId)));
	}

	public void loadBitmap(Context context, int resId, int width, int height, ImageView imageView) {
		bind(imageView, String.valueOf(resId));
		pool.execute(new ResourceScaledBitmapTask(this, context, resId, width, height,
				new ImageRequestHandler(this, imageView, String.valueOf(resId))));
	}

	/**
	 * @param option names the variant of the image kept under key, such as "_s"
	 */
	public void loadBitmap(String url, String key, String option, ImageView imageView) {
		bind(imageView, key + option);
		pool.execute(new UrlBitmapTask(this, url, key, option, new UrlBitmapHandler(this, imageView, key + option)));
	}

	public void loadBitmap(String url, String key, String option, ImageView imageView,
			BitmapManangerCallback callback) {
		bind(imageView, key + option);
		pool.execute(new UrlBitmapTask(this, url, key, option,
				new UrlBitmapCallbackHandler(this, imageView, key + option, callback)));
	}

	public void loadBitmap(String url, String key, String option, int width, int height, ImageView imageView) {
		bind(imageView, key + option);
		pool.execute(new UrlScaledBitmapTask(this, url, key, option, width, height,
				new UrlKeyedBitmapHandler(this, imageView, key, option)));
	}

	public void loadBitmapFitWidth(String url, String key, String option, ImageView imageView) {
		bind(imageView, key + option);
		pool.execute(new UrlBitmapTask(this, url, key, option, new UrlWidthScaledHandler(this, imageView, key + option)));
	}

	/**
	 * @param size the width to fit while the view has no measured width
	 */
	public void loadBitmapFitWidth(String url, String key, String option, int size, ImageView imageView) {
		bind(imageView, key + option);
		pool.execute(new UrlBitmapTask(this, url, key, option,
				new UrlSizedHandler(this, imageView, key + option, size)));
	}

	private void bind(ImageView imageView, String key) {
		imageViewKeys.put(imageView, key);
		imageView.setImageBitmap(defaultBitmap);
	}

	public Bitmap getBitmapForLocal(String url) {
		return getBitmapForLocal(url, cacheFile(url));
	}

	public Bitmap getBitmapForLocal(String url, int width, int height) {
		return loadResizedBitmap(url, width, height);
	}

	public Bitmap getBitmapForLocal(String url, String path) {
		return getBitmapForLocal(url, path, 0, 0);
	}

	/**
	 * The file path is the local copy of url; when it is missing, url is downloaded into it first.
	 */
	public Bitmap getBitmapForLocal(String url, String path, int width, int height) {
		File file = new File(path);
		if (!file.exists()) {
			boolean done = false;
			try {
				file.getAbsoluteFile().getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					done = download(url, out);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (!done)
					file.delete();
			}
			if (!done)
				return null;
		}
		return decodeFile(path, width, height);
	}

	Bitmap loadResizedBitmap(String url, int width, int height) {
		return getBitmapForLocal(url, cacheFile(url), width, height);
	}

	public Bitmap getBitmapForPath(String path) {
		return decodeFile(path, 0, 0);
	}

	public Bitmap getBitmapForResource(Context context, int resId) {
		return getBitmapForResource(context, resId, 0, 0);
	}

	public Bitmap getBitmapForResource(Context context, int resId, int width, int height) {
		try {
			BitmapFactory.Options options = bounds();
			BitmapFactory.decodeResource(context.getResources(), resId, options);
			return BitmapFactory.decodeResource(context.getResources(), resId, sampled(options, width, height));
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap getBitmapForUrl(String url, String key, String option) {
		return getBitmapForUrl(url, key, option, 0, 0);
	}

	/**
	 * Kept in memory under key + option; a kept bitmap is returned with no download.
	 */
	public Bitmap getBitmapForUrl(String url, String key, String option, int width, int height) {
		SoftReference<Bitmap> kept = memoryCache.get(key + option);
		Bitmap bitmap = kept == null ? null : kept.get();
		if (bitmap != null)
			return bitmap;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!download(url, out))
				return null;
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = bounds();
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, sampled(options, width, height));
			if (bitmap != null)
				memoryCache.put(key + option, new SoftReference<Bitmap>(bitmap));
			return bitmap;
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Scales bitmap to width, keeping its aspect ratio, and keeps it in memory under key. A width
	 * of 0 (the view is not laid out yet) gives the bitmap as it is.
	 */
	Bitmap resetSize(Bitmap bitmap, int width, String key) {
		if (width <= 0)
			return bitmap;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
		memoryCache.put(key, new SoftReference<Bitmap>(scaled));
		return scaled;
	}

	Bitmap resetSizeExt(Bitmap bitmap, int width, String key, int size) {
		return resetSize(bitmap, width > 0 ? width : size, key);
	}

	private String cacheFile(String url) {
		return new File(cachePath, String.valueOf(url.hashCode())).getPath();
	}

	/** Only 200 is a success; returns false, writing nothing, on any other answer. */
	private static boolean download(String url, OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15 * 1000);
		connection.setReadTimeout(15 * 1000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1)
					out.write(buffer, 0, length);
			} finally {
				in.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private static Bitmap decodeFile(String path, int width, int height) {
		try {
			BitmapFactory.Options options = bounds();
			BitmapFactory.decodeFile(path, options);
			return BitmapFactory.decodeFile(path, sampled(options, width, height));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	private static BitmapFactory.Options bounds() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		return options;
	}

	/**
	 * Turns the bounds in options into a power-of-two inSampleSize that leaves the bitmap no
	 * smaller than width x height; 1 unless both are above 0.
	 */
	private static BitmapFactory.Options sampled(BitmapFactory.Options options, int width, int height) {
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		if (width > 0 && height > 0)
			while (options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height)
				options.inSampleSize *= 2;
		return options;
	}
}
