package com.obnotra.apps.localledge.common.imge;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The Subsampling Scale Image View library's view, taking this package's ImageSource.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

	public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubsamplingScaleImageView(Context context) {
		super(context);
	}

	public void setImage(ImageSource imageSource) {
		super.setImage(imageSource.getSource());
	}
}
