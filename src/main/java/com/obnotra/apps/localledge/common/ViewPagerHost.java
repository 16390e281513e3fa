/*
 * Declares one callback, stopSelectedViewPager, with no behavior defined here.
 */
package com.obnotra.apps.localledge.common;

public interface ViewPagerHost {
	void stopSelectedViewPager();
}
