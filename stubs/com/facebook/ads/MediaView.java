// Stand-in for the Facebook Audience Network SDK (old API, no ad service here): a small working replacement of the members this app calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Shows an ad's cover: here a plain placeholder colour.
 */
public class MediaView extends View {

	private NativeAd nativeAd;

	public MediaView(Context context) {
		super(context);
	}

	public void setNativeAd(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
		setBackgroundColor(nativeAd != null ? NativeAd.PLACEHOLDER_COLOR : 0);
	}
}
