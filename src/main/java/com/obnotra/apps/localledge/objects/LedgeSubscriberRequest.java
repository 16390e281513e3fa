/*
 * Maps the Parse "LedgeSubscriberRequest" class: a user's request to join a ledge, with a message
 * and a pending, accepted or ignored status. doRequest saves a new pending row whose access list
 * lets the ledge owner change it. doGetListRequest loads a ledge's pending rows for review, and
 * findRequestStatus checks whether the user already has one pending. RequestResultListener is the
 * callback shape shared with LedgeSubscriber.findRequestStatus.
 */
package com.obnotra.apps.localledge.objects;

import android.content.Context;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

@ParseClassName("LedgeSubscriberRequest")
public class LedgeSubscriberRequest extends ParseObject {
	public static final String USER = "userRequest";
	public static final String STATUS = "status";
	public static final String MESSAGE = "message";
	public static final String LEDGE_RELATE = "ledgeRelate";

	public static final int STATUS_REQUEST = 0;
	public static final int STATUS_ACCEPT = 1;
	public static final int STATUS_IGNOR = -1;
	public interface RequestResultListener {
		void onResult(int result);
	}

	public ParseUser getUserRequest() {
		return (ParseUser) getParseObject(USER);
	}

	public Ledge getLedgeRelate() {
		return (Ledge) getParseObject(LEDGE_RELATE);
	}

	public void setUserRequest(ParseUser mUser) {
		this.put(USER, mUser);
	}
	public void setLedgeRelate(Ledge mLedge) {
		this.put(LEDGE_RELATE, mLedge);
	}

	/**
	 * Shows the loading HUD, then looks only for pending rows of this user and ledge. After hiding
	 * the HUD it passes 0 (STATUS_REQUEST) when there are none, 1 when at least one exists, and -1
	 * when the query fails.
	 */
	public static void findRequestStatus(ParseUser mUser, Ledge mLedge,
			final RequestResultListener listener,Context context,String loadingMessage) {
		HudHelper.showLoadingWithMessage(context, context.getResources().getString(
				R.string.request_loading_message));
		ParseQuery<LedgeSubscriberRequest> query = new ParseQuery<LedgeSubscriberRequest>(
				LedgeSubscriberRequest.class);
		query.whereEqualTo(USER, mUser);
		query.whereEqualTo(LEDGE_RELATE, mLedge);
		query.whereEqualTo(STATUS, STATUS_REQUEST);

		query.findInBackground(new FindCallback<LedgeSubscriberRequest>() {
			@Override
			public void done(List<LedgeSubscriberRequest> list, ParseException arg1) {
				HudHelper.hideLoadingMessage();
				if (arg1 == null) {
					if (list.size() == 0) {
						listener.onResult(STATUS_REQUEST);
					} else {
						listener.onResult(1);;
					}
				} else {
					listener.onResult(-1);
				}
			}
		});
	}

	public static final String LEDGESUBSCRIBERREQUEST_ID = "";

	/**
	 * Public write is turned off and the ledge owner is granted write access, so the owner can set
	 * the status later; the save runs in the background and reports to callback.
	 */
	public static void doRequest(ParseUser mUser, Ledge mLedge, String message,
			SaveCallback callback) {
		LedgeSubscriberRequest request = new LedgeSubscriberRequest();
		request.setLedgeRelate(mLedge);
		request.setUserRequest(mUser);
		request.setStatus(STATUS_REQUEST);
		request.putComment(message);
		// getACL gives a copy of the default ACL, which the save sends only once it is set back
		ParseACL acl = request.getACL();
		acl.setPublicReadAccess(true);
		acl.setPublicWriteAccess(false);
		acl.setWriteAccess(mLedge.getLedgeOwner(), true);
		request.setACL(acl);
		request.saveInBackground(callback);
	}

	/**
	 * Pending requests of one ledge, with the requesting user and the ledge fetched alongside so
	 * getUserName and getLedgeRelate work on the results without another fetch.
	 */
	public static void doGetListRequest(Ledge mLedge,
			FindCallback<LedgeSubscriberRequest> callback) {
		ParseQuery<LedgeSubscriberRequest> query = new ParseQuery<LedgeSubscriberRequest>(
				LedgeSubscriberRequest.class);
		query.whereEqualTo(LEDGE_RELATE, mLedge);
		query.whereEqualTo(STATUS, STATUS_REQUEST);
		query.include(LEDGE_RELATE);
		query.include(USER);
		query.include("objectId");
		query.findInBackground(callback);
	}

	/**
	 * Same fallback as LedgeSubscriber.getUserName, applied to the requesting user: shownName,
	 * then showName, then name, skipping null or empty values.
	 */
	public String getUserName() {
		String tmpName = getUserRequest().getString("shownName");
		if (tmpName == null || tmpName.equals("")) {
			tmpName = getUserRequest().getString("showName");
		}
		if (tmpName == null || tmpName.equals("")) {
			tmpName = getUserRequest().getString("name");
		}
		return tmpName;
	}

	public void setStatus(int status) {
		put(STATUS, status);
	}
	public int getStatus() {
		return getInt(STATUS);
	}
	public String getledgesubscriberrequestId() {
		return getObjectId();
	}
	/**
	 * Returns an empty string instead of null when no message was stored.
	 */
	public String getComment() {
		String result = getString(MESSAGE);
		if (result == null) {
			result = "";
		}
		return result;
	}
	public void putComment(String message) {
    	put(MESSAGE, message);
    }
}
