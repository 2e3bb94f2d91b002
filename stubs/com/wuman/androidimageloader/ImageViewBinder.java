/* Small working replacement for wuman's android-imageloader ImageViewBinder: shows an image url in an ImageView once the loader has it. */
package com.wuman.androidimageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageViewBinder {
	private final ImageLoader loader;

	public ImageViewBinder(ImageLoader loader) {
		this.loader = loader;
	}

	/** The view shows url's image when it arrives, unless the view has been bound to another url meanwhile. */
	public void bind(final ImageView view, final String url) {
		view.setTag(url);
		if (url == null) {
			return;
		}
		Bitmap cached = loader.getCached(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		loader.load(url, new ImageLoader.Listener() {
			@Override
			public void onLoaded(String loadedUrl, Bitmap bitmap) {
				if (url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		});
	}
}
