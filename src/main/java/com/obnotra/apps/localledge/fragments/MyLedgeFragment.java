/*
 * Lists the user's own ledges held in AppUtil and filters them locally when the main activity
 * forwards a search. The fragment registers itself with AppUtil, and onDone rebuilds the adapter
 * when AppUtil reports that the ledge list has loaded. onResume and a visible setUserVisibleHint
 * also attach an adapter once both the cached list and the list view exist. A search builds a
 * filtered list, stores it in AppUtil as the current search and shows it. onBackToNormalMode,
 * onMainSelected and onDoSearchDone put the full list back.
 */
package com.obnotra.apps.localledge.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.obnotra.apps.localledge.MainActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.adapters.MyLedgeAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.objects.Ledge;

import java.util.ArrayList;
import java.util.List;

public class MyLedgeFragment extends Fragment implements
		MainActivity.OnMainActionListenter, AppUtil.LoadListMyLedgeDone {
	/**
	 * Static, so there is one value for all instances. It is set true when a search runs, and
	 * false on view creation and on return to normal mode.
	 */
	public static boolean isSearchMode;
	private MyLedgeAdapter myLedgeAdapter;
	private ListView listViewLedge;
	private List<Ledge> listMyLedges;
	private boolean subscriptionsOnly = true;
	private String class_tag = this.getClass().getSimpleName();
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.fragment_my_ledge, null);
        
        initialize(v);
        isSearchMode = false;
        // Each view creation registers the current instance, so AppUtil calls onDone on it when
        // the ledge list finishes loading.
        AppUtil.setOnLoadListMyLedgeDone(this);
        Log.i(class_tag, "onCreateView");
		return v;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.w(class_tag, "onResume MyLedgeFrag");
		// An adapter is attached only when none is set yet, so coming back to the fragment keeps a
		// displayed search result instead of the full list.
		if (listViewLedge.getAdapter()  == null && AppUtil.getInstance().getMyListLedge() != null) {
			myLedgeAdapter = new MyLedgeAdapter(getActivity(), AppUtil.getInstance().getMyListLedge());
			listViewLedge.setAdapter(myLedgeAdapter);
		}

    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	Log.w(class_tag, "setUserVisibleHint bool = " + isVisibleToUser);
    	// This can be called before onCreateView, while listViewLedge is still null, hence the
    	// check. Becoming visible always replaces any search result with the full list.
    	if (isVisibleToUser) {
    		List<Ledge> listLedge = AppUtil.getInstance().getMyListLedge();
    		if (listLedge != null && listViewLedge != null) {
    			myLedgeAdapter = new MyLedgeAdapter(getActivity(), listLedge);
    			listViewLedge.setAdapter(myLedgeAdapter);
    		}
    	}
    	super.setUserVisibleHint(isVisibleToUser);
    }
    
    private void initialize(View v) {
		listViewLedge = (ListView) v.findViewById(R.id.myListLedge);
	}
    
	
	@Override
	public void onDoSearchFromMain(String textSearch) {
		// Called from main activity
		isSearchMode = true;
		// Handle search local in my ledge
		List<Ledge> listLedge = AppUtil.getInstance().getMyListLedge();
		List<String> listSearchable;
		List<Ledge> newList = new ArrayList<Ledge>();
		List<Ledge> searchResultLedges = new ArrayList<Ledge>();
		int sizeListLedge = listLedge.size();
		int sizeSearchable;
		
		// A ledge matches if any of its searchable strings contains the query, ignoring case. For
		// example, "Caf" matches a ledge whose searchable list holds "cafe". The break adds each
		// ledge at most once.
		for (int i=0; i<sizeListLedge; i++) {
			Ledge ledge = listLedge.get(i);
			listSearchable = ledge.getSearchable();
			sizeSearchable = listSearchable.size();
			for (int j=0; j< sizeSearchable; j++) {
				if (listSearchable.get(j).toLowerCase().contains(textSearch.toLowerCase())) {
					searchResultLedges.add(ledge);
					break;
				}
			}
		}
		
		// With no match only an alert is shown, and the list keeps whatever it displayed before.
		if (searchResultLedges.size() == 0) {
			HudHelper.showAlertWithMessage("Search result",
					getResources().getString(R.string.toast_search_not_found_ledge),
					getActivity());
		} else {
			AppUtil.getInstance().setCurrentSearch(searchResultLedges);
			myLedgeAdapter = new MyLedgeAdapter(getActivity(), searchResultLedges);
			myLedgeAdapter.notifyDataSetChanged();
			listViewLedge.setAdapter(myLedgeAdapter);
			Toast.makeText(getActivity(),
					getResources().getString(R.string.toast_search_done),
					Toast.LENGTH_SHORT).show();
		}
		InputMethodManager inputMethodManager = 
			    (InputMethodManager) getActivity().getSystemService(
			      Activity.INPUT_METHOD_SERVICE);
		// getCurrentFocus can return null when no view holds focus. The catch stops that from
		// interrupting the search.
		try {
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
					.getWindowToken(), 0);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackToNormalMode() {
		// Main activity notifi to my ledge return to normal mode load list again
		isSearchMode = false;
		Log.i("Myledge", "Main activity notifi back to nomal mode");
		// update adapter
		try {
			if (AppUtil.getInstance().getMyListLedge() != null) {
				// The existing adapter is reused. If none has been created yet, the resulting
				// exception is caught and printed.
				myLedgeAdapter.updateDataList(AppUtil.getInstance().getMyListLedge());
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onMainSelected() {
		Log.i(class_tag, "onMainSelected");
		try {
			if (AppUtil.getInstance().getMyListLedge() != null) {
				myLedgeAdapter.updateDataList(AppUtil.getInstance().getMyListLedge());
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public void onRecycle() {
		
	}


	@Override
	public void onDataChange() {
		
	}


	@Override
	public void onDone() {
		// This runs on AppUtil's load-done callback. If the view is not there, the exception is
		// caught and printed.
		try {
			myLedgeAdapter = new MyLedgeAdapter(getActivity(), AppUtil.getInstance().getMyListLedge());
			listViewLedge.setAdapter(myLedgeAdapter);
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public void onInternetStatusChange(boolean status) {
		// Do nothing now
	}
	

	@Override
	public void onDoSearchDone() {
		// Load List Ledge into Adapter and set
		if (AppUtil.getInstance().getMyListLedge() != null) {
			// After a search completes, the full cached list replaces any filtered result.
			myLedgeAdapter = new MyLedgeAdapter(getActivity(), AppUtil.getInstance().getMyListLedge());
			listViewLedge.setAdapter(myLedgeAdapter);
			myLedgeAdapter.notifyDataSetChanged();
		}
	}
}
