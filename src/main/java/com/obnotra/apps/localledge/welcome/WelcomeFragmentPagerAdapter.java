package com.obnotra.apps.localledge.welcome;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Page 0 is the sign-up page; the pages after it are the tour, one per entry of the tour_titles
 * array.
 */
public class WelcomeFragmentPagerAdapter extends FragmentPagerAdapter {
    private static final int TOUR_PAGE_COUNT = 3;

    public WelcomeFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new Welcome0Fragment();
        }
        return WelcomeInfoFragment.newInstance(position - 1);
    }

    @Override
    public int getCount() {
        return 1 + TOUR_PAGE_COUNT;
    }
}
