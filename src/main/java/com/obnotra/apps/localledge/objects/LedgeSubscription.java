/*
 * Keeps the current user's subscribed ledges in one lazily created shared instance, mirrored as a
 * list of ledges, a set of their ids for lookups, and the user's "subscribedLedgesRelation" on
 * Parse. Creation starts a background load of that relation. add and remove update all three and
 * notify listeners, but nothing persists until save writes the id list to SharedPreferences and
 * saves the user. findLocally reads that list back and replaces the current set with it.
 */
package com.obnotra.apps.localledge.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LedgeSubscription {
	private static LedgeSubscription mInstance;
	
	private List<Ledge> mSubscribedLedges = new ArrayList<Ledge>();
	
	private HashSet<String> mLedgeIds = new HashSet<String>();
	
	private ArrayList<SubscriptionListener> mSubscriptionListeners 
		= new ArrayList<SubscriptionListener>();
	
	public static LedgeSubscription get() {
		if (mInstance == null) {
			mInstance = new LedgeSubscription();
		}
		return mInstance;
	}
	
	private LedgeSubscription() {
		fetchSubscriptionsFromParse();
	}
	
	/**
	 * The relation query runs in the background, so right after get() returns the collections may
	 * still be empty and fill in later without listeners being told. An exception while building
	 * the query is printed, and the instance stays empty.
	 */
	private void fetchSubscriptionsFromParse() {
		try {
			ParseRelation<Ledge> relation = ParseUser.getCurrentUser().getRelation("subscribedLedgesRelation");
			ParseQuery<Ledge> subscribedLedgesQuery = relation.getQuery();
			subscribedLedgesQuery.findInBackground(new FindCallback<Ledge>() {
				@Override
				public void done(List<Ledge> ledgeList, ParseException e) {
					if (ledgeList != null && !ledgeList.isEmpty()) {
						for (Ledge ledge : ledgeList) {
							mSubscribedLedges.add(ledge);
							mLedgeIds.add(ledge.getObjectId());
						}
					}
				}
			});
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Read-only view over the live list, so it reflects later add and remove calls.
	 */
	public List<Ledge> getSubscriptions() {
		return Collections.unmodifiableList(mSubscribedLedges);
	}
	
	private void setJSON(JSONObject json) {
		// A missing "subscriptions" key counts as an empty array, so every current subscription is
		// removed.
		JSONArray subscriptions = json.optJSONArray("subscriptions");
		if (subscriptions == null) {
			subscriptions = new JSONArray();
		}
		// Removals are collected first because remove changes mLedgeIds, and changing the set
		// while looping over it would throw ConcurrentModificationException. Each removal and each
		// addition fires the listeners.
		ArrayList<Ledge> toRemove = new ArrayList<Ledge>();
		for (String ledgeId : mLedgeIds) {
			Ledge pointer = Ledge.createWithoutData(Ledge.class, ledgeId);
			toRemove.add(pointer);
		}
		for (Ledge ledge : toRemove) {
			remove(ledge);
		}
		for (int i = 0; i < subscriptions.length(); i++) {
			String ledgeId = subscriptions.optString(i);
			Ledge pointer = Ledge.createWithoutData(Ledge.class, ledgeId);
			this.add(pointer);
		}
	}
	
	/**
	 * Produces {"subscriptions":[id, ...]} from the id set, in set order, which setJSON reads
	 * back.
	 */
	private JSONObject toJSON() {
		JSONArray subscriptions = new JSONArray();
		for (String ledgeId : mLedgeIds) {
			subscriptions.put(ledgeId);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("subscriptions", subscriptions);
		} catch (JSONException e) { throw new RuntimeException(e); }
		return json;
	}
	
	private void saveLocally(final Context context) {
		// The snapshot is taken on the calling thread before the task starts, so later changes are
		// not included. The write runs off the main thread, and any failure is shown as a toast
		// back on it.
		final JSONObject json = toJSON();
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					String jsonString = json.toString();
					SharedPreferences prefs = context.getSharedPreferences(
							"subscriptions.json", Context.MODE_PRIVATE);
					prefs.edit().putString("json", jsonString).commit();
					return null;
				} catch (Exception e) {
					return e;
				}
			}
			@Override
			protected void onPostExecute(Exception e) {
				if (e != null) {
					Toast toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}.execute();
	}
	
	private void saveToParse() {
		ParseUser.getCurrentUser().saveInBackground();
	}
	
	public boolean contains(Ledge ledge) {
		return mLedgeIds.contains(ledge.getObjectId());
	}
	
	public void add(Ledge ledge) {
		mSubscribedLedges.add(ledge);
		mLedgeIds.add(ledge.getObjectId());
		// Only stages the change on the user object; save sends it through saveToParse.
		ParseUser.getCurrentUser().getRelation("subscribedLedgesRelation").add(ledge);
		
		for (SubscriptionListener subscriptionListener : mSubscriptionListeners)
			subscriptionListener.onSubscriptionAdded(ledge);
	}
	
	public void remove(Ledge ledge) {
		mSubscribedLedges.remove(ledge);
		mLedgeIds.remove(ledge.getObjectId());
		ParseUser.getCurrentUser().getRelation("subscribedLedgesRelation").remove(ledge);

		for (SubscriptionListener subscriptionListener : mSubscriptionListeners)
			subscriptionListener.onSubscriptionRemoved(ledge);
	}
	
	public void addListener(SubscriptionListener subscriptionListener) {
		mSubscriptionListeners.add(subscriptionListener);
	}
	
	public void removeListener(SubscriptionListener subscriptionListener) {
		mSubscriptionListeners.remove(subscriptionListener);
	}
	
	/**
	 * Missing data defaults to "{}", which has no subscriptions and so clears the set in setJSON.
	 * Unparsable text yields null and leaves the set untouched.
	 */
	public void findLocally(final Context context) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				String jsonString = context.getSharedPreferences(
						"subscriptions.json", Context.MODE_PRIVATE)
						.getString("json", "{}");
				try {
					return new JSONObject(jsonString);
				} catch (JSONException e) {}
				return null;
			}
			@Override
			protected void onPostExecute(JSONObject json) {
				if (json != null) {
					setJSON(json);
				}				
			}
		}.execute();
	}
	
	public void save(Context context) {
		saveLocally(context);
		saveToParse();
	}
	
	public interface SubscriptionListener {
		void onSubscriptionAdded(Ledge ledge);
		
		void onSubscriptionRemoved(Ledge ledge);
	}
}
