// Stand-in for the Facebook Audience Network SDK (old API, no ad service here): a small working replacement of the members this app calls.
package com.facebook.ads;

/**
 * Load and click callbacks of an ad, all on the main thread.
 */
public interface AdListener {

	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
