// Stand-in for the Facebook Audience Network SDK (old API, no ad service here): a small working replacement of the members this app calls.
package com.facebook.ads;

/**
 * An ad, as handed to an AdListener.
 */
public interface Ad {
}
