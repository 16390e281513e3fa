/*
 * Maps the Parse "LedgeSubscriber" class, one row per user–ledge link with a numeric status, and
 * builds the queries the app runs over it. The static factories return unsent ParseQuery objects
 * filtered on the ledge pointer, the user pointer and sometimes the active status, and callers run
 * them. findRequestStatus runs its own query and reduces the outcome to a status code for a
 * listener. The instance accessors read the rows those queries return.
 */
package com.obnotra.apps.localledge.objects;

import android.content.Context;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;
import java.util.Locale;

@ParseClassName("LedgeSubscriber")
public class LedgeSubscriber extends ParseObject {
	public final static String TAG_APP = LedgeSubscriber.class
			.getSimpleName().toUpperCase(Locale.ENGLISH);
	public static final String LEDGE_RELATE = "ledgeRelate";
	public static final String SUBSCRIBER = "userRelate";
	public static final String STATUS = "status";
	public static final String REASON = "reason";
	public static final String CREATEAT = "createAt";
	public static final String UPDATEAT = "updateAt";

	/**
	 * Values of the status column; findRequestStatus also reuses them as result codes.
	 */
	public static final int STATUS_KICK = -1;
	public static final int STATUS_BAN = 0;
	public static final int STATUS_SUB = 1;

	/**
	 * Any status is matched, with the ledge found through the id query and each subscriber user
	 * fetched in the same request so getUserName can read it.
	 */
	public static ParseQuery<LedgeSubscriber> createQueryGetAllByLedgeID(
			String ledgeID) {
		ParseQuery<Ledge> ledgeQuery = Ledge.createQueryWithID(ledgeID);
		ParseQuery<LedgeSubscriber> query = new ParseQuery<LedgeSubscriber>(
				LedgeSubscriber.class);
		query.whereMatchesQuery(LEDGE_RELATE, ledgeQuery);
		query.include(SUBSCRIBER);
		return query;
	}

	public static ParseQuery<LedgeSubscriber> createQueryGetByLedgeObj(
			Ledge ledge) {
		ParseQuery<LedgeSubscriber> query = new ParseQuery<LedgeSubscriber>(
				LedgeSubscriber.class);
		query.whereEqualTo(LEDGE_RELATE, ledge);
		query.whereEqualTo(STATUS, STATUS_SUB);
		query.include(SUBSCRIBER);
		return query;
	}

	/**
	 * There is no status filter, so the caller gets the pair's row whatever its status and can
	 * read getStatus to tell kicked, banned and subscribed apart.
	 */
	public static ParseQuery<LedgeSubscriber> createSubcriberStatus(
			ParseUser mUser, Ledge mLedge) {
		ParseQuery<LedgeSubscriber> query = new ParseQuery<LedgeSubscriber>(
				LedgeSubscriber.class);
		query.whereEqualTo(SUBSCRIBER, mUser);
		query.whereEqualTo(LEDGE_RELATE, mLedge);
		query.include(SUBSCRIBER);
		
		return query;
	}
	public static ParseQuery<LedgeSubscriber> createQueryGetAllLedgeSubByUser(
			ParseUser mUser) {
		ParseQuery<LedgeSubscriber> query = new ParseQuery<LedgeSubscriber>(
				LedgeSubscriber.class);
		query.whereEqualTo(SUBSCRIBER, mUser);
		query.whereEqualTo(STATUS, STATUS_SUB);
		query.include(LEDGE_RELATE);
		return query;
	}
	/**
	 * Every link row of the user, any status, most recently changed first by Parse's built-in
	 * updatedAt field.
	 */
	public static ParseQuery<LedgeSubscriber> createQueryGetAllLedgeRelateByUser(
			ParseUser mUser) {
		ParseQuery<LedgeSubscriber> query = new ParseQuery<LedgeSubscriber>(
				LedgeSubscriber.class);
		query.whereEqualTo(SUBSCRIBER, mUser);
		query.orderByDescending("updatedAt");
		query.include(LEDGE_RELATE);
		return query;
	}
	public static ParseQuery<LedgeSubscriber> createQueryGetByLedgeObjAndUserObj(
			Ledge ledge, ParseUser user) {
		ParseQuery<LedgeSubscriber> query = new ParseQuery<LedgeSubscriber>(
				LedgeSubscriber.class);
		query.whereEqualTo(LEDGE_RELATE, ledge);
		query.whereEqualTo(STATUS, STATUS_SUB);
		query.whereEqualTo(SUBSCRIBER, user);
		return query;
	}

	public static ParseQuery<LedgeSubscriber> createQueryGetByLedgeIdAndUserObj(
			String ledgeId, ParseUser user) {

		ParseQuery<Ledge> ledgeQuery = Ledge.createQueryWithID(ledgeId);
		ParseQuery<LedgeSubscriber> query = new ParseQuery<LedgeSubscriber>(
				LedgeSubscriber.class);
		query.whereMatchesQuery(LEDGE_RELATE, ledgeQuery);
		query.whereEqualTo(SUBSCRIBER, user);
		return query;
	}

	public Date getCreateAt() {
		return getCreatedAt();
	}

	public Date getUpdateAt() {
		return getUpdatedAt();
	}

	/**
	 * The loading HUD is shown before the query starts and hidden first in the callback on success
	 * and failure. The listener then gets STATUS_SUB when at least one active row exists for the
	 * pair, STATUS_BAN when none does, and STATUS_KICK when the query fails. A user whose only row
	 * is kicked therefore also yields STATUS_BAN.
	 */
	public static void findRequestStatus(ParseUser mUser, Ledge mLedge,
			final LedgeSubscriberRequest.RequestResultListener listener, Context context,
			String loadingMessage) {
		HudHelper.showLoadingWithMessage(context, context.getResources()
				.getString(R.string.request_loading_message));
		ParseQuery<LedgeSubscriber> query = new ParseQuery<LedgeSubscriber>(
				LedgeSubscriber.class);
		query.whereEqualTo(SUBSCRIBER, mUser);
		query.whereEqualTo(LEDGE_RELATE, mLedge);
		query.whereEqualTo(STATUS, STATUS_SUB);

		query.findInBackground(new FindCallback<LedgeSubscriber>() {
			@Override
			public void done(List<LedgeSubscriber> list, ParseException arg1) {
				HudHelper.hideLoadingMessage();
				if (arg1 == null) {
					if (list.size() == 0) {
						listener.onResult(STATUS_BAN);
					} else {
						listener.onResult(STATUS_SUB);;
					}
				} else {
					listener.onResult(STATUS_KICK);
				}
			}
		});
	}

	public String getSubcriberId() {
		ParseUser subscriber = getParseUser(SUBSCRIBER);
		return subscriber == null ? null : subscriber.getObjectId();
	}

	/**
	 * Tries shownName, then showName, then name on the subscriber, treating null and empty alike.
	 * For example, shownName "" and showName null fall through to name. The subscriber must be
	 * set, or getParseObject returns null and the call throws.
	 */
	public String getUserName() {
		String tmpName = getParseObject(SUBSCRIBER).getString("shownName");
		if (tmpName == null || tmpName.equals("")) {
			tmpName = getParseObject(SUBSCRIBER).getString("showName");
		}
		if (tmpName == null || tmpName.equals("")) {
			tmpName = getParseObject(SUBSCRIBER).getString("name");
		}
		return tmpName;
	}

	//Setter
	public void setLedge(Ledge ledge) {
		put(LEDGE_RELATE, ledge);
	}

	public void setUser(ParseUser mUser) {
		put(SUBSCRIBER, mUser);
	}

	public void setStatus(int status) {
		put(STATUS, status);
	}

	public int getStatus() {
		return getInt(STATUS);
	}
}
