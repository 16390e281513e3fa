/*
 * Supplies the main screen's three-page pager. Its fragments are built once in the constructor, in
 * the order notifications, the ledge, my ledge, and getItem returns them by position. There is one
 * constructor for each activity class. Only the MainActivity constructor also registers each
 * fragment with that activity's listener list through addToMainListener, which needs mainActivity
 * to be set first.
 */
package com.obnotra.apps.localledge.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.obnotra.apps.localledge.MainActivity;
import com.obnotra.apps.localledge.MainActivity1;
import com.obnotra.apps.localledge.fragments.MyLedgeFragment;
import com.obnotra.apps.localledge.fragments.NotificationsFragment;
import com.obnotra.apps.localledge.fragments.TheLedgeFragment;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> list = new ArrayList<Fragment>();
	/**
	 * getCount returns this fixed value, so the pager only asks for positions 0 to 2.
	 */
	final int PAGE_COUNT = 3;
	private NotificationsFragment notificationFrag;
	private MyLedgeFragment myLedgeFrag;
	private TheLedgeFragment theLedgeFrag;
	private MainActivity mainActivity;
	private MainActivity1 mainActivity1;

	public ViewPagerAdapter(FragmentManager fm, MainActivity1 main1) {
		super(fm);
		mainActivity1 = main1;
		notificationFrag = new NotificationsFragment();
		theLedgeFrag = new TheLedgeFragment();
		myLedgeFrag = new MyLedgeFragment();
		list.add(notificationFrag);
		list.add(theLedgeFrag);
		list.add(myLedgeFrag);
	}

	public ViewPagerAdapter(FragmentManager fm, MainActivity main) {
		super(fm);
		this.mainActivity=main;
		notificationFrag = new NotificationsFragment();
		theLedgeFrag = new TheLedgeFragment();
		myLedgeFrag = new MyLedgeFragment();
		list.add(notificationFrag);
		list.add(theLedgeFrag);
		list.add(myLedgeFrag);
		
		// add to main list listener
		
		addToMainListener(notificationFrag);
		addToMainListener(theLedgeFrag);
		addToMainListener(myLedgeFrag);
	}
	
	private void addToMainListener(MainActivity.OnMainActionListenter listener){
		// Uses mainActivity, which only the MainActivity constructor sets.
		mainActivity.addToListListener(listener);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the same instance built in the constructor each time rather than creating a new
		// fragment per call.
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = list.get(0);
			break;

		case 1:
			fragment = list.get(1);
			break;

		case 2:
			fragment = list.get(2);
			break;

		case 3:
			fragment = list.get(3);
			break;

		}
		return fragment;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

}
