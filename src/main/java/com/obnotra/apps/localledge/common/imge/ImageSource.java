package com.obnotra.apps.localledge.common.imge;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Image source for SubsamplingScaleImageView: wraps the Subsampling Scale Image View library's
 * ImageSource.
 */
public final class ImageSource {
	private final com.davemorrissey.labs.subscaleview.ImageSource source;

	private ImageSource(com.davemorrissey.labs.subscaleview.ImageSource source) {
		this.source = source;
	}

	public static ImageSource bitmap(Bitmap bitmap) {
		return new ImageSource(com.davemorrissey.labs.subscaleview.ImageSource.bitmap(bitmap));
	}

	public static ImageSource uri(Uri uri) {
		return new ImageSource(com.davemorrissey.labs.subscaleview.ImageSource.uri(uri));
	}

	com.davemorrissey.labs.subscaleview.ImageSource getSource() {
		return source;
	}
}
