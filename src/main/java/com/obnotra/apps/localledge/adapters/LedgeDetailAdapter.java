/*
 * Feeds a five-page ViewPager with fixed fragments (ChattingFragment, SubcriberFragment,
 * BanFragment, RequestFragment, OwnerFragment) and keeps the activity's main action listener
 * pointed at the fragment of the page on screen. The constructor builds the fragments into a list
 * in page order and gives the first one the main action. getItem hands the fragments out by index.
 * instantiateItem swaps in any fragment the fragment manager restored. notifipageSelected, called
 * with a page index, forwards the matching fragment to the activity through
 * setOnMainActionListenter.
 */
package com.obnotra.apps.localledge.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.fragments.BanFragment;
import com.obnotra.apps.localledge.fragments.ChattingFragment;
import com.obnotra.apps.localledge.fragments.OwnerFragment;
import com.obnotra.apps.localledge.fragments.RequestFragment;
import com.obnotra.apps.localledge.fragments.SubcriberFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LedgeDetailAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Must match the list size and the cases in getItem, getPageTitle and notifipageSelected; a
	 * larger value would make getItem return null for the extra page.
	 */
	final int	PAGE_COUNT	= 5;

	private LedgeDetailsActivity	parent;
	public ChattingFragment			chat;
	private SubcriberFragment		sub;
	private BanFragment				ban;
	private RequestFragment			request;
	private OwnerFragment			owner;

	/**
	 * Holds the fragments in page order 0 to 4; instantiateItem depends on that order when it
	 * casts each slot back to its field type.
	 */
	private List<Fragment> list = new ArrayList<Fragment>();

	public LedgeDetailAdapter(LedgeDetailsActivity activity)
	{
		super(activity.getSupportFragmentManager());

		parent = activity;

		chat = new ChattingFragment();
		sub = new SubcriberFragment();
		ban = new BanFragment();
		request = new RequestFragment();
		owner = new OwnerFragment();

		list.add(chat);
		list.add(sub);
		list.add(ban);
		list.add(request);
		list.add(owner);
		
		// Page 0 is shown first, so chat takes the main action before any page-change call
		// arrives.
		parent.setOnMainActionListenter(chat);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// After a recreate the pager shows the fragments it restored, not the ones built above:
		// the fields and the main action follow those.
		if (fragment != list.get(position)) {
			list.set(position, fragment);
			// Every field is refreshed, not only the replaced slot, so no field keeps a fragment
			// the pager no longer shows.
			chat = (ChattingFragment) list.get(0);
			sub = (SubcriberFragment) list.get(1);
			ban = (BanFragment) list.get(2);
			request = (RequestFragment) list.get(3);
			owner = (OwnerFragment) list.get(4);
			// The activity may still hold a constructor-built fragment, so the main action is
			// rebound for the current page; the cast requires the container to be a ViewPager.
			notifipageSelected(((ViewPager) container).getCurrentItem());
		}
		return fragment;
	}
	
	@Override
	public Fragment getItem(int position)
	{
		// Positions outside 0 to 4 fall to default and return null.
		Fragment fragment = null;
		switch (position)
		{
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
		case 4:
			fragment = list.get(4);
			break;

		default:
			break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// Any position outside 0 to 4 gives a null title.
		String str = null;

		Locale.getDefault();
		switch (position)
		{
		case 0:
			str = parent.getString(R.string.lds_title_chat);
			break;
		case 1:
			str = parent.getString(R.string.lds_title_subs);
			break;
		case 2:
			str = parent.getString(R.string.lds_title_ban);
			break;
		case 3:
			str = parent.getString(R.string.lds_title_request);
			break;
		case 4:
			str = parent.getString(R.string.lds_title_owner);
			break;

		default:
			break;
		}
		return str;
	}

	@Override
	public int getCount()
	{
		return PAGE_COUNT;
	}

	/**
	 * Maps a page index to its fragment and hands it to the activity as the main action listener;
	 * an index outside 0 to 4 leaves the current listener as it is.
	 */
	public void notifipageSelected(int position)
	{
		switch (position)
		{
		case 0:
			parent.setOnMainActionListenter(chat);
			break;
		case 1:
			parent.setOnMainActionListenter(sub);
			break;
		case 2:
			parent.setOnMainActionListenter(ban);
			break;
		case 3:
			parent.setOnMainActionListenter(request);
			break;
		case 4:
			parent.setOnMainActionListenter(owner);
			break;

		default:
			break;
		}
	}

}
