// Stand-in for the Facebook Audience Network SDK (old API, no ad service here): a small working replacement of the members this app calls.
package com.facebook.ads;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * A native ad that works like a network's test mode: loadAd() serves one plain test ad built
 * from the placement id, delivered later on the main thread through onAdLoaded. Nothing is
 * fetched from a network.
 */
public class NativeAd implements Ad {

	static final int PLACEHOLDER_COLOR = 0xFFB0BEC5;

	/** An ad image; here only a placeholder colour. */
	public static class Image {

		private final int color;

		Image(int color) {
			this.color = color;
		}
	}

	private final String placementId;
	private AdListener adListener;
	private boolean loaded;
	private String adTitle;
	private String adBody;
	private String adCallToAction;
	private Image adIcon;
	private final List<View> registeredViews = new ArrayList<View>();
	private final List<Boolean> registeredWasClickable = new ArrayList<Boolean>();

	public NativeAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Serves the test ad asynchronously on the main thread, as a network reply would arrive. */
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (placementId == null || placementId.length() == 0) {
					if (adListener != null) {
						adListener.onError(NativeAd.this, new AdError(1002, "No placement id"));
					}
					return;
				}
				adTitle = "Test ad";
				adBody = "Test ad for placement " + placementId;
				adCallToAction = "Learn more";
				adIcon = new Image(PLACEHOLDER_COLOR);
				loaded = true;
				if (adListener != null) {
					adListener.onAdLoaded(NativeAd.this);
				}
			}
		});
	}

	public String getAdTitle() {
		return adTitle;
	}

	public String getAdBody() {
		return adBody;
	}

	public String getAdCallToAction() {
		return adCallToAction;
	}

	public Image getAdIcon() {
		return adIcon;
	}

	/** Shows a plain placeholder; no image is downloaded. */
	public static void downloadAndDisplayImage(Image image, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		imageView.setImageDrawable(new ColorDrawable(image != null ? image.color : PLACEHOLDER_COLOR));
	}

	/** Makes each of clickViews report onAdClicked when clicked; replaces an earlier registration. */
	public void registerViewForInteraction(View view, List<View> clickViews) {
		unregisterView();
		if (!loaded || clickViews == null) {
			return;
		}
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adListener != null) {
					adListener.onAdClicked(NativeAd.this);
				}
			}
		};
		for (View clickView : clickViews) {
			if (clickView == null) {
				continue;
			}
			registeredViews.add(clickView);
			registeredWasClickable.add(clickView.isClickable());
			clickView.setOnClickListener(click);
		}
	}

	/** Takes the click handling off the views registered last. */
	public void unregisterView() {
		for (int i = 0; i < registeredViews.size(); i++) {
			View v = registeredViews.get(i);
			v.setOnClickListener(null);
			v.setClickable(registeredWasClickable.get(i));
		}
		registeredViews.clear();
		registeredWasClickable.clear();
	}
}
