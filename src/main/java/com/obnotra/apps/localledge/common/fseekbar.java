package com.obnotra.apps.localledge.common;

public interface fseekbar {
	void stopSelectedViewPager();
}
