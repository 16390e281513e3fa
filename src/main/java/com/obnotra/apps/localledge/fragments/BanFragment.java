/*
 * Shows the banned subscribers of the ledge that the host LedgeDetailsActivity supplies. On resume
 * it uses the ban list cached in AppUtil for that ledge id, or fetches it when none is cached. A
 * fetch can also come from pull-to-refresh, from selecting this tab in the host, or from the
 * adapter's data-change callback. Each fetch queries every subscriber of the ledge, keeps those
 * with status STATUS_BAN, writes them back to the AppUtil cache and rebuilds the adapter. The
 * header text is shown only when the ban list is empty.
 */
package com.obnotra.apps.localledge.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.adapters.BanAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.view.CustomSwipeRefreshLayout;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class BanFragment extends Fragment implements
		LedgeDetailsActivity.OnMainActionListenter, SwipeRefreshLayout.OnRefreshListener {
	
	private static final String TAG = "BanFragment";
	
	private LedgeDetailsActivity parrentActivity;
	private String ledgeId;
	
	private TextView txtheaderban;
	
	private BanAdapter adapter;
	private ListView listViewBans;
	private CustomSwipeRefreshLayout swipeLayout;
	
	/**
	 * Handed to each BanAdapter, so a change the adapter reports runs doRefresh and reloads the
	 * whole ban list from the server.
	 */
	private BanAdapter.NotifiRefresh notifiRefresh = new BanAdapter.NotifiRefresh() {
		
		@Override
		public void onDataChange() {
			doRefresh();
		}
	};
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.fragment_ban, null);
        
        // The cast requires the host to be LedgeDetailsActivity, and ledgeId is read here so it is
        // set before onResume uses it.
        parrentActivity = (LedgeDetailsActivity) getActivity();
        ledgeId = parrentActivity.getLedgeId();
        
        initialize(v);
        
		return v;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// On the first resume, a null cached list means nothing is loaded for this ledge, so it is
    	// fetched. A non-null but empty list counts as loaded and just shows the header.
    	if (adapter == null) {
    		if (AppUtil.getInstance().getListBanByLedgeId(ledgeId) != null){
    			if (AppUtil.getInstance().getListBanByLedgeId(ledgeId).size() != 0) {
    				txtheaderban.setVisibility(View.GONE);
    			} else {
    				txtheaderban.setVisibility(View.VISIBLE);
    			}
    			adapter = new BanAdapter(AppUtil.getInstance().getListBanByLedgeId(ledgeId), getActivity(), ledgeId, notifiRefresh);
		    	listViewBans.setAdapter(adapter);
    		} else {
    			doRefresh();
    		}
    	} 
    	else {
    		// The adapter field outlives view recreation, so it is set on the current ListView
    		// again, and the header follows the cached list size.
    		if (AppUtil.getInstance().getListBanByLedgeId(ledgeId).size() != 0) {
    			txtheaderban.setVisibility(View.GONE);
			} else {
				txtheaderban.setVisibility(View.VISIBLE);
			}
    		listViewBans.setAdapter(adapter);
    		adapter.notifyDataSetChanged();
    	}
    }
    
    // refresh data
    protected void doRefresh() {
    	// The query returns subscribers of every status; the ban filter runs on the client below.
    	ParseQuery<LedgeSubscriber> query = LedgeSubscriber.createQueryGetAllByLedgeID(ledgeId);
    	query.findInBackground(new FindCallback<LedgeSubscriber>()
		{

					@Override
					public void done(List<LedgeSubscriber> arg0, ParseException e) {
						// A pull-to-refresh says load done only once its load has succeeded.
						if (e == null && swipeLayout.isRefreshing())
							Toast.makeText(getActivity(),
									getActivity().getResources().getText(R.string.toast_load_done), Toast.LENGTH_SHORT).show();
						// The spinner stops whether the load succeeded or failed.
						swipeLayout.setRefreshing(false);
						if (e == null)
						{
							String id;
							List<LedgeSubscriber> newListBan = new ArrayList<LedgeSubscriber>();
							for (LedgeSubscriber x : arg0)
							{
								id = x.getParseObject("userRelate").getObjectId();
								// Only STATUS_BAN entries are kept; for example, 5 subscribers
								// with 2 banned give a list of 2.
								if (x.getInt("status") == LedgeSubscriber.STATUS_BAN)
								{
									newListBan.add(x);
								}
							}
							// The cache is replaced even when empty, so onResume afterwards finds
							// a non-null list for this ledge.
							AppUtil.getInstance().saveListBanByLedgeId(ledgeId, newListBan);
							if (newListBan.size() != 0) {
								txtheaderban.setVisibility(View.GONE);
							} else {
								txtheaderban.setVisibility(View.VISIBLE);
							}
							// Each successful load builds a new adapter instead of updating the
							// previous one.
							adapter = new BanAdapter(newListBan, getActivity(), ledgeId, notifiRefresh);
							listViewBans.setAdapter(adapter);
						} else {
							// On failure the error is only logged, and the list keeps what it
							// showed before.
							Log.e(TAG, e.getMessage());
						}
					}
		});
    	
    }
    
    private void initialize(View v) {
    	swipeLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_container_ledge_ban);
	    swipeLayout.setOnRefreshListener(this);
	    swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
	            android.R.color.holo_green_light, 
	            android.R.color.holo_orange_light, 
	            android.R.color.holo_red_light);
		listViewBans = (ListView) v.findViewById(R.id.listBans);
		txtheaderban = (TextView) v.findViewById(R.id.txtheaderban);
		swipeLayout.setChildListViewScroll(listViewBans);
    }
    
	
	@Override
	public void onMainTopBtnListClick() {
		// Do nothing
	}
	
	@Override
	public void onMainSelected() {
		// Selecting this tab always reloads from the server, not from the cache.
		doRefresh();
	}

	@Override
	public void onCheckSubDone(boolean isGotPermistion) {
		// Do nothing
	}

	@Override
	public void onRefresh() {
		doRefresh();
	}

	@Override
	public void onCheckUserBanKick(String UserID) {
		
	}
	
}
