/*
 * Shows the current user's notifications grouped into one NotifyItem per ledge, and polls the
 * server while the fragment is resumed. onResume posts this Runnable on a Handler after one
 * second, and run reposts itself every five seconds until onPause removes it. Pull-to-refresh
 * calls the same refreshNotification. Until a load returns results, each query fetches all
 * notifications; after that it fetches only those newer than the last one received. Each
 * notification is stacked onto its ledge's item or starts a new item. Tapping an item opens
 * LedgeDetailsActivity and asks a cloud function to clear that ledge's stack, while the host's
 * recycle action asks another cloud function to clear everything.
 */
package com.obnotra.apps.localledge.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.MainActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.adapters.NotificationAdapter;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.Notification;
import com.obnotra.apps.localledge.objects.NotifyItem;
import com.obnotra.apps.localledge.view.CustomSwipeRefreshLayout;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationsFragment extends Fragment implements Runnable,
		MainActivity.OnMainActionListenter, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "NotificationsFragment";
	
	/**
	 * Delay between polls in milliseconds, so 5000 is five seconds.
	 */
	private static final long TIME_REFRESH_INTEVAL = 5000;
	
	private String lastNotifiId = "";
	private CustomSwipeRefreshLayout swipeLayout;
	private ListView listNotification;
	private TextView txtnotifi;
	
	/**
	 * The grouped items, changed in place by addToList and passed to every adapter built here.
	 */
	private List<NotifyItem> listNotifyItems;
	private NotificationAdapter adapter;		
	private MainActivity parent;
	ParseUser currentUser;
	private String userId;
	
	private boolean forceChange;
	/**
	 * Stays true until the first successful non-empty load. Until then, each poll fetches every
	 * notification.
	 */
	private boolean isFirstTime;
	/**
	 * Set before a query starts and cleared in its callback, so polls and pull-to-refresh never
	 * run two queries at once.
	 */
	private boolean isRefreshing;
	private MenuItem menuItem1;
	private MenuItem menuItem2;
	private MenuItem menuItem3;
	
	/**
	 * The last element of the most recent non-empty result, used as the lower bound for the next
	 * query.
	 */
	private Notification lastNo;
	
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.fragment_notification, null);
        
        initialize(v);
        
		return v;
	}
	
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * fragment, so run executes on that thread.
     */
    Handler handler = new Handler();
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The first poll runs after 1000 ms. Later polls are scheduled by run itself.
    	handler.postDelayed(this, 1000);
    	if (listNotification != null)
    	{
    		// A new adapter is built over the same item list, so grouped items survive a pause and
    		// resume.
    		adapter = new NotificationAdapter(
    	            listNotifyItems, parent);
	    	listNotification.setAdapter(adapter);
    	}
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.menu_main, menu);
		// Items are taken by position from menu_main: index 0 is hidden, and 1 and 2 are shown.
		menuItem1 = menu.getItem(0);
		menuItem2 = menu.getItem(1);
		menuItem3 = menu.getItem(2);
		menuItem1.setVisible(false);
		menuItem2.setVisible(true);
		menuItem3.setVisible(true);
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Stops future polls. A query already in flight still completes and updates the list.
    	handler.removeCallbacks(this);
    }
    
    private void initialize(View v) {
		forceChange = false;
		isFirstTime = true;
		parent = (MainActivity) getActivity();
    	swipeLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_container_notification);
	    swipeLayout.setOnRefreshListener(this);
	    swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
	            android.R.color.holo_green_light, 
	            android.R.color.holo_orange_light, 
	            android.R.color.holo_red_light);
	    
	    listNotifyItems = new ArrayList<NotifyItem>();
	    listNotification = (ListView) v.findViewById(R.id.listNotification);
	    swipeLayout.setChildListViewScroll(listNotification);
	    listNotification.setOnItemClickListener(this);
	    txtnotifi = (TextView) v.findViewById(R.id.txtshowNotification);
	    // Read once at view creation and sent with both cloud calls.
	    userId = ParseUser.getCurrentUser().getObjectId();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NotifyItem no = (NotifyItem) adapter.getItem(position);
		Ledge ledge = no.getLedge();
		if (ledge == null) {
			HudHelper.showAlertWithMessage(getActivity().getResources().getString(R.string.dialog_title),
					getActivity().getResources().getString(R.string.dialog_ledge_not_exist),
					getActivity());
		} else {
			Intent intent = new Intent(getActivity(), LedgeDetailsActivity.class);
			intent.putExtra("ledgeId", ledge.getObjectId());
			intent.putExtra("Source", Notification.class.getSimpleName());
			intent.putExtra("TypeNo", no.getType());
			startActivity(intent);
			// The item is removed locally only after the cloud function succeeds. A failure leaves
			// it in place.
			onDeleteStackNotificationByLedgeId(ledge.getObjectId(), no);
		}
		
		
	}
	
	private void onDeleteStackNotificationByLedgeId(String ledgeId, final NotifyItem item) {
		// The cloud function receives the user id and ledge id under these keys.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userId);
		params.put("ledgeId", ledgeId);


		ParseCloud.callFunctionInBackground("clearStackNotification", params, new FunctionCallback<String>() {
		  @Override
		  public void done(String result, ParseException e) {
		    if (e == null) {
		    	try {
		    		listNotifyItems.remove(item);
		    		adapter.notifyDataSetChanged();
		        } catch (Exception e2) {
		        	e2.printStackTrace();
				}
			      
		      Log.i(TAG, "Done remove a notify");
		    } else {
		    	Log.i(TAG, "Fail remove notify");
		    }
		  }
		});
	}
	

	@Override
	public void run() {
		// Reposting before refreshing keeps the five-second cadence even when refreshNotification
		// returns early, as it does while a query is still running.
		handler.postDelayed(this, TIME_REFRESH_INTEVAL);
		refreshNotification();
	}


	@Override
	public void onRefresh() {
		refreshNotification();
	}

	private void refreshNotification() {
		// If a pull-to-refresh arrives here, its spinner stays on until the running query's
		// callback turns it off.
		if (isRefreshing) {
			return;
		}
		
		try {
			currentUser = ParseUser.getCurrentUser();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// With no logged-in user nothing is queried, and isRefreshing stays false.
		if (currentUser == null) {
			return;
		}
		
		ParseQuery<Notification> query;
		
		// For example, if the first call returns 3 notifications, lastNo becomes the third and the
		// next poll asks only for ones newer than it. If the first call returns none, the full
		// fetch repeats.
		if (!isFirstTime && lastNo != null) {
			query = Notification.createQueryGetNotificationNewerThanANotification(lastNo, currentUser);
		} else {
			query = Notification.createQueryGetAllNotification(currentUser);
		}
			
		isRefreshing = true;
		query.findInBackground(new FindCallback<Notification>() 
		{
			@Override
			public void done(List<Notification> arg0, ParseException error) {
				// Cleared first, so the next poll can run even after an error or an empty result.
				isRefreshing = false;
				swipeLayout.setRefreshing(false);
				try {
					if (error == null) {
						// An empty result leaves lastNo, isFirstTime and the list unchanged.
						if (arg0.size() == 0) {
							return;
						}
						
						Log.i(TAG, "found " + arg0.size() + " Notification");
						lastNo = arg0.get(arg0.size() - 1);
						updateToListNortifyItems(arg0);
						if (isFirstTime) isFirstTime = false;
					} else {
						Log.e(TAG, error.getMessage());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	protected void updateToListNortifyItems(List<Notification> listNo) {
		for (Notification no : listNo) {
			addToList(no);
		}
		
		// The first load creates the adapter. Later loads update the existing one and hide the
		// empty-state text.
		if (listNotification.getAdapter() == null || adapter == null) {
			adapter = new NotificationAdapter(
		            listNotifyItems, parent);
		    listNotification.setAdapter(adapter);
		} else {
			adapter.updateWithNewList(listNotifyItems);
			txtnotifi.setVisibility(View.GONE);
		}
	}
	
	// Add to list
	private void addToList(Notification no) {
		// if new notification then add to list.
		// else stack this notification 
		Ledge ledge = (Ledge) no.getParseObject("ledgeId");
		// Notifications without a ledge are dropped.
		if (ledge == null || ledge.getObjectId() == null)
		{
			return;
		}
		boolean isFound = false;
		// Grouping uses a linear scan by ledge id. For example, two notifications for ledge A and
		// one for B give two items, with A holding a stack of two. New ledges are appended at the
		// end.
		for (NotifyItem item : listNotifyItems) {
			if (item.getLedgeId().equals(ledge.getObjectId())) {
				Log.i(TAG, "found old item id = " + item.getLedgeId() + "    getting item = " + ledge.getObjectId());
				isFound = true;
				item.addToStack(no);
				break;
			}
		}
		
		if (!isFound) {
			Log.i(TAG, "Not found add new");
			NotifyItem ni = new NotifyItem(ledge);
			ni.addToStack(no);
			listNotifyItems.add(ni);
		}
		
	}

	@Override
	public void onDoSearchFromMain(String textSearch) {

	}

	@Override
	public void onBackToNormalMode() {
		// Do nothing
	}

	@Override
	public void onMainSelected() {
	}

	@Override
	public void onRecycle() {
		// Call webservice delete all notification of current user
		// After done clear list in this fragement
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userId);

		// On success the string returned by the server is shown as a toast, and the local list is
		// emptied.
		ParseCloud.callFunctionInBackground("clearNotification", params, new FunctionCallback<String>() {
		  public void done(String strRet, ParseException e) {
		    if (e == null) {
		    	Toast.makeText(getActivity(), strRet, Toast.LENGTH_LONG).show();
		    	try {
		    		// clear  list
		    		listNotifyItems.clear();
		    		// The field now points to a new empty list, so later addToList calls fill that
		    		// list.
		    		listNotifyItems = new ArrayList<NotifyItem>();
		    		adapter.notifyDataSetChanged();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			    
		    } else {
		    	Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.toast_some_error_occur_when_clear_notification), Toast.LENGTH_LONG).show();
		    }
		  }
		});
		
	}

	@Override
	public void onDataChange() {
		
	}


	@Override
	public void onInternetStatusChange(boolean status) {
		// Do nthing now
	}

	
	@Override
	public void onDoSearchDone() {
		// Do nothing
	}
}
