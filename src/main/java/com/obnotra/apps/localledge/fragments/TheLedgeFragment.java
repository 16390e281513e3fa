/*
 * Shows the ledges near the device's location, filtered by a distance slider, and lets the main
 * activity run text searches over the same area. onResume reads the location and calls loadData.
 * loadData looks up the country once through the getCountryCode cloud function, which picks miles
 * or metric labels, then starts AppUtil's shared load under a ten-second timeout. When that load
 * finishes, getLedgeList queries ledges within the slider distance and filters them by each
 * ledge's own range. Flags such as isLoadingData, isFirstTime, isOnChangeMode and the static
 * isSearchMode coordinate these asynchronous callbacks with the swipe refresh, world-mode
 * checkbox, slider and search events, and the slider's progress is treated as a distance in feet
 * throughout.
 */
package com.obnotra.apps.localledge.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.Constants;
import com.obnotra.apps.localledge.MainActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.adapters.ListLedgeAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscription;
import com.obnotra.apps.localledge.services.GPSTrackerService;
import com.obnotra.apps.localledge.view.CustomSwipeRefreshLayout;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for subscription changes, swipe refresh, the distance slider and the
 * main activity's search and status events, so all of them work on the same fields below.
 */
public class TheLedgeFragment extends Fragment implements LedgeSubscription.SubscriptionListener, SwipeRefreshLayout.OnRefreshListener, SeekBar.OnSeekBarChangeListener, MainActivity.OnMainActionListenter {

	private final String thisTag = "TheLedgeFragment";

	private GPSTrackerService mGPSTrackerService;
	/**
	 * Static, so it is shared by every instance of this fragment; true while search results are on
	 * screen, and onResume reads it to skip the reload that would replace them.
	 */
	public static boolean isSearchMode;
	private CheckBox cbWorldMode;
	private TextView tvDistance;
	private SeekBar distanceSeekBar;
	private ListView lvLedge;
	private ListLedgeAdapter adapter;
	private List<Ledge> listLedges;
	private TextView tvNoLedge;
	/**
	 * True until the first ledge query ends or a load times out; while true, loadData shows the
	 * initial loading HUD and configLedgeDistanceSeekBar skips its reload.
	 */
	private boolean isFirstTime = true;
	/**
	 * Guards loadData against overlapping loads; cleared by the timeout task, by the getLedgeList
	 * callback, or when the load finishes without a location.
	 */
	private boolean isLoadingData = false;
	/**
	 * Set when world mode is toggled after the first load, so the reload shows its own HUD
	 * message; cleared in the getLedgeList callback.
	 */
	private boolean isOnChangeMode = false;
	/**
	 * Milliseconds loadData waits for AppUtil's load before giving up, i.e. ten seconds.
	 */
	private final static long CONNECTION_TIME_OUT = 10000;
	/**
	 * First visible list row, saved in onPause and restored after the next ledge query; onRefresh
	 * resets it to 0 so a pulled refresh starts at the top.
	 */
	private int lastListScrollPos = 0;

	private MainActivity mainActivity;
	// This is the swipe-to-refresh container
	private CustomSwipeRefreshLayout swipeLayout;

	/**
	 * The timeout task runs on the Timer's own thread and posts through this handler, so its view
	 * updates run on the thread that created the handler.
	 */
	Handler handler = new Handler();
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Set true by the load callback; the timeout task does its cleanup only while this is still
	 * false.
	 */
	private boolean isLoadDone;
	/**
	 * Becomes true once the getCountryCode call succeeds, so the country is looked up once; a
	 * failure leaves it false and the next loadData tries again.
	 */
	private boolean isCheckCountry = false;

	/**
	 * Set only in onResume when the GPS tracker can give a location; the load callback and slider
	 * release check it for null before querying.
	 */
	private ParseGeoPoint mCurrentLocation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_the_ledge, null);
		mainActivity = (MainActivity) getActivity();
		// Reset here because the flag is static and may still hold an earlier instance's search
		// state.
		isSearchMode = false;
		initialize(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new tracker is made on each resume, so the location is read fresh whenever the
		// fragment returns to the foreground.
		mGPSTrackerService = new GPSTrackerService(getActivity());
		// check if GPS enabled
		if (mGPSTrackerService.canGetLocation()) {
			double latitude = mGPSTrackerService.getLatitude();
			double longitude = mGPSTrackerService.getLongitude();
			mCurrentLocation = new ParseGeoPoint(latitude, longitude);
			// Kept in AppUtil's static fields because loadData sends them to the getCountryCode
			// cloud function.
			AppUtil.lat = latitude;
			AppUtil.lng = longitude;
			Log.v(thisTag, "Location - lat:" + latitude + "long:" + longitude);
			// if was in search mode then do not reload list ledge
			if (!isSearchMode)
				loadData();
			updateDistanceSeekBarTv(distanceSeekBar, tvDistance);
		} else {
			// can't get location
			// GPS or Network is not enabled
			// Ask user to enable GPS/network in settings
			mGPSTrackerService.showSettingsAlert();
		}
	}

	/**
	 * Progress is in feet. In the USA it is shown as miles with two decimals. Elsewhere, progress
	 * below 3280 feet (about 1000 meters) is shown as whole meters and anything larger as
	 * kilometers, so 2000 takes the meters branch and 5000 the kilometers branch. AppUtil.bIsUSA
	 * only changes once the country lookup in loadData succeeds.
	 */
	public static void updateDistanceSeekBarTv(SeekBar distanceSeekBar, TextView tvDistance) {
		int progress = distanceSeekBar.getProgress();
		if (AppUtil.bIsUSA) {
			float miles = progress / Constants.MILE_TO_FEET;
			tvDistance.setText(String.format("%.2f", miles) + " miles");
		} else {
			// 1000 meter to feets
			float oneThousandMetersInFeets = 3280;
			if (progress < oneThousandMetersInFeets) {
				tvDistance.setText(String.format("%.0f", progress / Constants.MET_TO_FEET) + " meters");
			} else {
				tvDistance.setText(String.format("%.2f", progress / Constants.MET_TO_FEET / 1000) + " kilometers");
			}
		}
	}

	/**
	 * Starts one full reload. A call made while another load is in flight only stops the refresh
	 * spinner. Otherwise the country lookup runs if it has not succeeded yet, a timeout is
	 * scheduled, and AppUtil.startLoadData begins; its callback then queries the ledge list.
	 */
	private void loadData() {
		if (isLoadingData) {
			swipeLayout.setRefreshing(false);
		} else {
		isLoadingData = true;

		if (!isCheckCountry) {

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("lat", AppUtil.lat);
			params.put("lng", AppUtil.lng);

			// Runs alongside the data load below; the unit flags it sets change the distance label
			// as soon as it answers.
			ParseCloud.callFunctionInBackground("getCountryCode", params, new FunctionCallback<String>() {

				@Override
				public void done(String response, ParseException e) {
					if (e == null) {
						isCheckCountry = true;
						Log.v("response", response);
						// The vn, br and us branches each set their own flag to true without
						// clearing the other two; any other code is stored as is and clears all
						// three, which switches the label to metric.
						if (response.toLowerCase().equals("vn")) {
							AppUtil.bIsVietNam = true;
							AppUtil.setCountryCode("vn");
						} else if (response.toLowerCase().equals("br")) {
							AppUtil.bIsBrazil = true;
							AppUtil.setCountryCode("br");
						} else if (response.toLowerCase().equals("us")) {
							AppUtil.bIsUSA = true;
							AppUtil.setCountryCode("us");
						} else {
							AppUtil.setCountryCode(response.toLowerCase());
							AppUtil.bIsUSA = false;
							AppUtil.bIsBrazil = false;
							AppUtil.bIsVietNam = false;
						}
						updateDistanceSeekBarTv(distanceSeekBar, tvDistance);
					} else {
						isCheckCountry = false;
						e.printStackTrace();
					}
				}
			});
		}

		// If the load has not reported back within the timeout, this stops the spinner, frees the
		// load guard, hides the HUD, ends the first-time state and asks AppUtil to cancel the
		// load.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// post a runnable to the handler
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isLoadDone) {
							swipeLayout.setRefreshing(false);
							isLoadingData = false;
							timer.cancel();
							try {
								HudHelper.hideLoadingMessage();
								isFirstTime = false;
								AppUtil.cancelLoadData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		};
		// use this timer to calculate how long need to request data
		timer = new Timer();
		timer.schedule(timerTask, CONNECTION_TIME_OUT);
		isLoadDone = false;

		// get list ledge info
		if (isFirstTime)
			HudHelper.showLoadingWithMessage(getActivity(), getActivity().getResources().getString(R.string.progress_get_ledge_info));
		if (isOnChangeMode)
			HudHelper.showLoadingWithMessage(getActivity(), getActivity().getResources().getString(R.string.progress_reload));
		// AppUtil's load must finish before getLedgeList runs, because the ledge filter reads the
		// user's own and related ledges from AppUtil.
		AppUtil.startLoadData(new AppUtil.LoadDoneCallBack() {

			@Override
			public void onDone(ParseException e) {

				swipeLayout.setRefreshing(false);
				isLoadDone = true;
				// Cancelling here keeps the timeout from hiding a HUD or cancelling a load that
				// already succeeded, and ends the timer's thread.
				timer.cancel();

				// No distance query is possible without a location, so the guard is cleared and
				// the user is asked to enable location instead.
				if (mCurrentLocation == null) {
					isLoadingData = false;
					HudHelper.hideLoadingMessage();
					mGPSTrackerService.showSettingsAlert();
				} else {
					// get all ledge relative to user and relationship
					try {
						// The slider's current progress, in feet, becomes the query radius.
						float distance = distanceSeekBar.getProgress();
						getLedgeList(distance);
						updateDistanceSeekBarTv(distanceSeekBar, tvDistance);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		}

	}

	protected void onConnectionTimeOut() {
		mainActivity.setStatusNoInternet();

	}

	/**
	 * Queries public ledges not owned by the user within the given radius, converted from feet to
	 * miles, e.g. 10560 feet gives 2.0 miles. The result starts with the user's own ledges from
	 * AppUtil. Each fetched ledge is then added if it is visible outside its range or its distance
	 * in feet is strictly below its range, so a ledge 500 feet away with a 500-foot range is left
	 * out. Clears isSearchMode because the new list replaces any search results.
	 */
	private void getLedgeList(float distanceInFeets) {
		isSearchMode = false;

		double distanceInMiles = distanceInFeets / 5280.0;
		Log.i(thisTag, "getLedgeList with distance = " + distanceInMiles
				+ " miles");

		ParseQuery<Ledge> query = Ledge.createQueryGetAllLedge();
		query.whereWithinMiles("ledgeLocation", mCurrentLocation, distanceInMiles);
		Log.i(getClass().getSimpleName(), "getLedgeList on search ledges with location ("
				+ mCurrentLocation.getLatitude() + ":" + mCurrentLocation.getLongitude() + ")");
		query.whereNotEqualTo("ledgeAccessType", "Private");
		query.whereNotEqualTo("ledgeOwner", ParseUser.getCurrentUser());
		query.findInBackground(new FindCallback<Ledge>() {
			@Override
			public void done(List<Ledge> fetchedLedgeList, ParseException e) {
				// Runs on success and on failure alike, so the guards and the HUD are reset even
				// when the query fails.
				isLoadingData = false;
				Log.e(thisTag, "on result getLedgeList exception: " + (e == null ? "null" : e.getMessage()));
				HudHelper.hideLoadingMessage();
				if (isFirstTime)
					isFirstTime = false;
				if (isOnChangeMode)
					isOnChangeMode = false;
				try {
					// An empty or failed result clears the list entirely, including the user's own
					// ledges, which are added only in the other branch.
					if (fetchedLedgeList == null || fetchedLedgeList.size() == 0) {
						tvNoLedge.setVisibility(View.VISIBLE);
						lvLedge.setAdapter(null);
					} else {
						listLedges = new ArrayList<Ledge>();
						List<Ledge> listRelationLedge = AppUtil.getInstance().getMyListRelationLedge();

						// add ledge owned by current user to the list
						for (Ledge ledge : AppUtil.getInstance().getMyListLedge()) {
							// Keeps only ledges whose owner's object id matches the current
							// user's, since the main query excludes the user's own ledges.
							if (ledge.getLedgeOwner().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
								listLedges.add(ledge);
							}
						}

						// check relationship of ledges
						for (Ledge ledge : fetchedLedgeList) {
							// Reset first so a ledge with no match in the relation list shows
							// UNKNOWN rather than a status left over from an earlier query; the
							// first matching id wins.
							ledge.setCurUserSubStatus(Ledge.CurUserSubStatus.UNKNOWN);
							for (Ledge ledge2 : listRelationLedge) {
								if (ledge.getObjectId().equals(ledge2.getObjectId())) {
									// set current user subcription status
									ledge.setCurUserSubStatus(ledge2.getCurUserSubStatus());
									break;
								}
							}

							int thisLedgeRange = (int) ledge.getLedgeRange();
							// Converted from miles to feet so it can be compared with the ledge
							// range; both values are truncated to ints.
							int distanceToLedge = (int) (mCurrentLocation.distanceInMilesTo(ledge.getLedgeLocation()) * Constants.MILE_TO_FEET);

							Log.e(thisTag, "Range to ledge " + ledge.getLedgeName()
									+ " = " + distanceToLedge + " feets");
							if (ledge.getIsVisibleOutsideRange()) {
								// if show ledge outside range is ON
								listLedges.add(ledge);

							} else {
								if (distanceToLedge < thisLedgeRange)
									listLedges.add(ledge);
							}
						}

						// The "no ledge" text is hidden only when something passed the filters.
						tvNoLedge.setVisibility(listLedges.size() > 0 ? View.GONE : View.VISIBLE);

						// Cached in AppUtil so backToSearch and onBackToNormalMode can restore
						// this list after a search.
						AppUtil.getInstance().setCurrentListLedge(listLedges);
						adapter = new ListLedgeAdapter(getActivity(), listLedges);
						adapter.notifyDataSetChanged();
						lvLedge.setAdapter(adapter);
						// Scrolls to the row saved in onPause, or to row 0 after a pull to
						// refresh.
						lvLedge.setSelection(lastListScrollPos);
					}
					if (e != null) {
						Log.e(getClass().getSimpleName(), e.getMessage());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	/**
	 * Loads the ledges the current user subscribes to through LedgeSubscriber records, marks each
	 * as SUB, saves them with saveMyListLedge and shows them in place of the nearby list. An empty
	 * result only stops the spinner and keeps the current list; an error shows a toast. The HUD is
	 * hidden in each case unless an exception is thrown before that step.
	 */
	public void updateMyListLedge() {
		Log.i(thisTag, "updateMyListLedge");
		HudHelper
				.showLoadingWithMessage(getActivity(), getActivity().getResources().getString(R.string.progress_load));
		ParseQuery<LedgeSubscriber> query = LedgeSubscriber.createQueryGetAllLedgeSubByUser(ParseUser.getCurrentUser());
		query.findInBackground(new FindCallback<LedgeSubscriber>() {
			@Override
			public void done(List<LedgeSubscriber> ledgeSubs, ParseException e) {
				try {
					if (e == null) {
						if (ledgeSubs.size() == 0) {
							Log.w(thisTag, "list my ledge get count = 0");
							swipeLayout.setRefreshing(false);
						}
						else {
							List<Ledge> myLedge = new ArrayList<Ledge>();
							for (LedgeSubscriber subscriber : ledgeSubs) {

								// add to list ledge
								Ledge l = (Ledge) subscriber.getParseObject("ledgeRelate");
								l.setCurUserSubStatus(Ledge.CurUserSubStatus.SUB);
								myLedge.add(l);
							}
							AppUtil.getInstance().saveMyListLedge(myLedge);
							adapter = new ListLedgeAdapter(getActivity(), myLedge);
							lvLedge.setAdapter(adapter);
							adapter.notifyDataSetChanged();

							swipeLayout.setRefreshing(false);
						}
					} else {
						Toast.makeText(
								getActivity(),
								getActivity().getResources().getText(R.string.toast_some_error_occur_when_getting_users_ledge_information),
								Toast.LENGTH_LONG).show();
						Log.e(thisTag, e.getMessage());
						swipeLayout.setRefreshing(false);
					}
					HudHelper.hideLoadingMessage();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		Log.i(thisTag, "onRefresh swipe layout");
		// loadData works asynchronously, so this scroll reset takes effect before the new list
		// arrives.
		loadData();
		lastListScrollPos = 0;
	}

	/**
	 * Restores the nearby list cached by the last getLedgeList; when a cached list exists, adapter
	 * must already be set.
	 */
	public void backToSearch() {
		isSearchMode = false;
		if (AppUtil.getInstance().getCurrentListLedge() != null)
			adapter.updateDataList(AppUtil.getInstance().getCurrentListLedge());
	}

	// reconfigure the distance seek bar when world mode is toggled
	private CompoundButton.OnCheckedChangeListener onWorldModeCheckChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			configLedgeDistanceSeekBar(isChecked);
		}
	};

	/**
	 * configure seekbar and distance textview to match with change of world
	 * mode
	 * 
	 * @param isWorldMode
	 */
	private void configLedgeDistanceSeekBar(boolean isWorldMode) {
		// In world mode the maximum radius is scaled by EXTEND_RADIUS_SCALE; in both modes the
		// thumb moves to the new maximum, so the query range becomes the full allowed distance.
		float currentRange;
		if (isWorldMode) {
			currentRange = Constants.MAXIMUM_RADIUS * Constants.EXTEND_RADIUS_SCALE;
			Log.e(thisTag, "currentRange (in feets) = " + currentRange);

			distanceSeekBar.setMax((int) currentRange);
			distanceSeekBar.setProgress((int) currentRange);
		} else {
			currentRange = Constants.MAXIMUM_RADIUS;
			Log.e(thisTag, "currentRange (in feets) = " + currentRange);
			
			distanceSeekBar.setMax((int) currentRange);
			distanceSeekBar.setProgress((int) currentRange);
		}
		// Needed when the progress value did not change, because the seek bar only calls
		// onProgressChanged on an actual change.
		updateDistanceSeekBarTv(distanceSeekBar, tvDistance);

		// reload ledges for the new distance
		if (!isFirstTime) {
			// Skipped during initialize, while isFirstTime is still true; the first load comes
			// from onResume.
			isOnChangeMode = true;
			loadData();
		}
	}

	/**
	 * initialize layout component and behavior
	 * 
	 * @param v
	 */
	private void initialize(View v) {
		// Look up the SwipeRefreshLayout, which is your
		// CustomSwipeRefreshLayout child
		swipeLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_container_ledge);
		// Set listener for refresh/load indicator
		swipeLayout.setOnRefreshListener(this);
		// Set the scheme of colors to use for the print indicators
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		isSearchMode = false;

		lvLedge = (ListView) v.findViewById(R.id.f_the_ledge_list_ledge);
		// component world mode
		cbWorldMode = (CheckBox) v.findViewById(R.id.f_the_ledge_cb_world_mode);
		cbWorldMode.setOnCheckedChangeListener(onWorldModeCheckChange);
		tvDistance = (TextView) v.findViewById(R.id.f_the_ledge_tv_distance);
		distanceSeekBar = (SeekBar) v.findViewById(R.id.f_the_ledge_distance_seek_bar);
		distanceSeekBar.setOnSeekBarChangeListener(this);

		tvNoLedge = (TextView) v.findViewById(R.id.f_the_ledge_tv_no_ledge);

		// let the swipe layout follow the list view's scrolling
		swipeLayout.setChildListViewScroll(lvLedge);

		// Must run after swipeLayout, distanceSeekBar and tvDistance are found above; it sets the
		// local range without loading because isFirstTime is still true.
		configLedgeDistanceSeekBar(false);

	}

	@Override
	public void onSubscriptionAdded(Ledge ledge) {

	}

	@Override
	public void onSubscriptionRemoved(Ledge ledge) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		try {
			// Refreshes the label on every change, including the programmatic ones from
			// configLedgeDistanceSeekBar; the query waits for onStopTrackingTouch.
			updateDistanceSeekBarTv(distanceSeekBar, tvDistance);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Cleared while the thumb is being dragged and set back in onStopTrackingTouch.
		AppUtil.bIsEnableSliding = false;
		Log.e(thisTag, "onStartTrackingTouch");
	}

	@Override
	public void onPause() {
		HudHelper.dismisIfNeed();
		// Saved so the next getLedgeList can scroll back to the same row.
		lastListScrollPos = lvLedge.getFirstVisiblePosition();
		super.onPause();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		AppUtil.bIsEnableSliding = true;
		Log.e(thisTag, "onStopTrackingTouch");
		// The secondary progress marks the distance used by the last query started from the
		// slider.
		seekBar.setSecondaryProgress(seekBar.getProgress());

		if (mCurrentLocation == null) {
			mGPSTrackerService.showSettingsAlert();
		} else {
			try {
				// Queries directly rather than through loadData, so no timeout or AppUtil reload
				// takes part.
				getLedgeList(seekBar.getProgress());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	@Override
	public void onDoSearchFromMain(String searchString) {
		// Runs an OR of the two search queries limited to the slider radius in miles. It then
		// keeps results that are visible outside their range or within it, here counting a
		// distance equal to the range. Results replace the adapter's data and are stored in
		// AppUtil as the current search, and isSearchMode makes onResume keep them.
		if (searchString == null) {
			Toast.makeText(mainActivity, "Search string is null!", Toast.LENGTH_SHORT).show();
		} else {
			HudHelper.showLoadingWithMessage(getActivity(),
					getActivity().getResources().getString(R.string.progress_search));

			int distance = distanceSeekBar.getProgress();
			double distanceInMile = distance / 5280.0;
			ParseQuery<Ledge> queryPrivate = Ledge.createSearchQueryWithMatchString(searchString);
			ParseQuery<Ledge> queryPublic = Ledge.createSearchQueryWithContaintString(searchString);
			ParseQuery<Ledge> mainParseQuery = ParseQuery.or(Arrays.asList(queryPrivate,
					queryPublic));
			mainParseQuery.whereWithinMiles("ledgeLocation", mCurrentLocation, distanceInMile);
			mainParseQuery.findInBackground(new FindCallback<Ledge>() {
				@Override
				public void done(List<Ledge> listLedge, ParseException e) {
					try {
						HudHelper.hideLoadingMessage();
						// The error test comes first, so a failed query with a null list reaches
						// the alert without touching the list.
						if (e != null || listLedge.size() == 0) {
							HudHelper.showAlertWithMessage("Search result",
									getResources().getString(R.string.toast_search_not_found_ledge), getActivity());
						} else {
							isSearchMode = true;
							// Creates an adapter only when none is shown; it is filled with the
							// filtered results just below.
							if (adapter == null || lvLedge.getAdapter() == null) {
								adapter = new ListLedgeAdapter(getActivity(), listLedge);
								lvLedge.setAdapter(adapter);
							}
							List<Ledge> searchResults = new ArrayList<Ledge>();
							for (Ledge ledge : listLedge) {
								int thisLedgeRange = (int) ledge.getLedgeRange();
								int distanceToLedge = (int) (mCurrentLocation.distanceInMilesTo(ledge.getLedgeLocation()) * Constants.MILE_TO_FEET);
								if (ledge.getIsVisibleOutsideRange()) {
									// if show ledge outside range is ON
									searchResults.add(ledge);
								} else {
									if (distanceToLedge <= thisLedgeRange)
										searchResults.add(ledge);
								}
							}
							adapter.updateDataList(searchResults);
							AppUtil.getInstance().setCurrentSearch(searchResults);
							AppUtil.getInstance().setDoSearch(true);
							Toast.makeText(getActivity(), R.string.toast_search_done, Toast.LENGTH_SHORT)
									.show();
							tvNoLedge.setVisibility(View.GONE);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}

	}

	@Override
	public void onBackToNormalMode() {
		isSearchMode = false;
		Log.i(thisTag, "Main activity notifi back to nomal mode");
		try {
			// Same restore as backToSearch, but any exception, such as from a missing adapter, is
			// caught and logged.
			if (AppUtil.getInstance().getCurrentListLedge() != null)
				adapter.updateDataList(AppUtil.getInstance().getCurrentListLedge());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDoSearchDone() {

	}

	@Override
	public void onRecycle() {

	}

	@Override
	public void onMainSelected() {
		Log.i(thisTag, "onMainSelected");

	}

	@Override
	public void onDataChange() {
		// Any data change reported by the main activity triggers a full reload, subject to
		// loadData's in-flight guard.
		loadData();
	}

	// reload data when the internet connection is recovered
	@Override
	public void onInternetStatusChange(boolean status) {
		// Only a regained connection reloads; a lost connection is ignored here.
		if (status) {
			Log.w(thisTag, "Internet status change:" + status);
			loadData();
		}
	}
}
