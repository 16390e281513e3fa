package com.obnotra.apps.localledge.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * This class use for store information about subscription activities of each user.
 * Included {subscriber | ledgeID}
 * */
@ParseClassName("SubscriptionInfo")
public class SubscriptionInfo extends ParseObject {

	public static final String TAG_APP = SubscriptionInfo.class
			.getSimpleName();

	/**
	 * Constructs a query that is ready to retrieve all subscriptions.
	 */
	public static ParseQuery<SubscriptionInfo> getSubscriptionInfoQuery() {
		return ParseQuery.getQuery(SubscriptionInfo.class);
	}

	/**
	 * Only sets both pointers on this object. Nothing is saved here, so the caller must save it
	 * for the subscription to be stored.
	 */
	public void createSubscription(ParseUser _parseUser, Ledge _ledge) {
		addSubscriber(_parseUser);
		addSubscriptionToLedge(_ledge);
	}
	
	public void addSubscriber(ParseUser _parseUser) {
		put("subscriber", _parseUser);
	}

	public ParseUser getSubscriber() {
		return getParseUser("subscriber");
	}
	
	public void addSubscriptionToLedge(Ledge _ledge) {
		put("ledgeSubscribedTo", _ledge);
	}

	public Ledge getSubscriptionToLedge() {
		// Returns null when the field was never set. The cast expects the stored pointer to be a
		// Ledge.
		return (Ledge) getParseObject("ledgeSubscribedTo");
	}
}
