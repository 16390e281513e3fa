// Stand-in for the Facebook Audience Network SDK (old API, no ad service here): a small working replacement of the members this app calls.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The small "AdChoices" mark shown beside an ad.
 */
public class AdChoicesView extends TextView {

	public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
		super(context);
		setText("AdChoices");
		setTextColor(Color.GRAY);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
	}
}
