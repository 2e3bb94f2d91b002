/* Small working replacement for wuman's android-imageloader: fetches images over HTTP in the background, decodes them and keeps them in a memory cache. */
package com.wuman.androidimageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {
	interface Listener {
		/** Called on the main looper when url has been loaded. */
		void onLoaded(String url, Bitmap bitmap);
	}

	private static final int CACHE_BYTES = 8 * 1024 * 1024;
	private static final int TIMEOUT_MS = 15000;

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return Math.max(1, value.getByteCount());
		}
	};
	private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageLoader() {
	}

	Bitmap getCached(String url) {
		return cache.get(url);
	}

	/** Loads url in the background; the listener hears only of a successful load. */
	void load(final String url, final Listener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLoaded(url, bitmap);
					}
				});
			}
		});
	}

	private static Bitmap fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
