/*
 * Maps the Parse "Ledge" class: the ledge's name, description, access type, range, location, owner
 * and status fields, plus query builders for listing, lookup by id, subscription and search.
 * getUri and getLedgeId convert between a ledge and a "ledge/<id>" path. Relation helpers change a
 * relation and start a background save immediately. curUserSubStatus lives only on the client; it
 * must be set before notifySubChange, which turns it into a LedgeSubscriber row for the current
 * user.
 */
package com.obnotra.apps.localledge.objects;

import android.net.Uri;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@ParseClassName("Ledge")
public class Ledge extends ParseObject {
	/**
	 * Evaluates to "LEDGE"; the fixed English locale keeps the upper-casing the same on every
	 * device locale.
	 */
	public static final String TAG_APP = Ledge.class.getSimpleName()
			.toUpperCase(Locale.ENGLISH);

	// Field names
	public static final String LEDGE_NAME = "ledgeName";
	public static final String LEDGE_SEARCHABLE_NAME = "ledgeSearchableName";
	public static final String LEDGE_DES = "ledgeDescription";
	public static final String LEDGE_ACCESS_TYPE = "ledgeAccessType";
	public static final String LEDGE_RANGE = "LedgeRange";
	public static final String LEDGE_LOCATION = "ledgeLocation";
	public static final String LEDGE_OWNER = "ledgeOwner";
	public static final String LEDGE_ID = "ledgeId";
	public static final String STATUS = "status";
	public static final String SUBER_RELATE = "subscriberRelation";
	public static final String OWNER_EXTRA = "extraOwners";
	public static final String KEYWORD = "keywords";
	public static final String SEARCHABLE = "searchable";
	public static final String SUBER_COUNT = "subscriberCount";
	public static final String JOINING_COUNT = "joiningCount";
	public static final String SUBS_DATA = "subsData";

	// Field Value
	public static final String ACCESS_TYPE_PUBLIC = "Public";
	public static final String ACCESS_TYPE_PRIVATE = "Private";
	public static final String ACCESS_TYPE_PROTECTED = "Protected";
	
	/**
	 * No filter or limit is applied, so this lists all ledges, most recently updated first.
	 */
	public static ParseQuery<Ledge> createQueryGetAllLedge() {
		ParseQuery<Ledge> result = new ParseQuery<Ledge>(Ledge.class);
		result.orderByDescending("updatedAt");
		return result;
	}

	/**
	 * Built from the class name string and carries no constraints.
	 */
	public static ParseQuery<Ledge> createQueryInner() {
		ParseQuery<Ledge> result = new ParseQuery<Ledge>("Ledge");
		return result;
	}

	/**
	 * Used as the inner query of Chat.getBaseQuery; object ids are unique, so it matches at most
	 * one ledge.
	 */
	public static ParseQuery<Ledge> createQueryWithID(String ledgeId) {
		ParseQuery<Ledge> result = new ParseQuery<Ledge>(Ledge.class);
		result.whereEqualTo("objectId", ledgeId);
		return result;
	}

	/**
	 * Keeps ledges whose subsData value matches a LedgeSubscriber returned for the given user.
	 */
	public static ParseQuery<Ledge> createQueryWithUserSub(ParseUser user) {
		// Create query that include Ledge that current user is subscribing too.
		ParseQuery<LedgeSubscriber> queryLedgeSub = LedgeSubscriber
				.createQueryGetAllLedgeSubByUser(user);
		ParseQuery<Ledge> result = new ParseQuery<Ledge>(Ledge.class);
		result.whereMatchesQuery(Ledge.SUBS_DATA, queryLedgeSub);

		return result;
	}

	/**
	 * Equality against an array field matches when the array contains the value. The input is
	 * lowercased, e.g. "Cafe" becomes "cafe", so only lowercase entries of "searchable" can be
	 * found.
	 */
	public static ParseQuery<Ledge> createSearchQueryWithMatchString(
			String searchString) {
		ParseQuery<Ledge> result = new ParseQuery<Ledge>(Ledge.class);
		result.whereEqualTo(Ledge.SEARCHABLE, searchString.toLowerCase());
		return result;
	}

	/**
	 * Substring search on the lowercase searchable name, with Private ledges left out of the
	 * results.
	 */
	public static ParseQuery<Ledge> createSearchQueryWithContaintString(
			String searchString) {
		ParseQuery<Ledge> result = new ParseQuery<Ledge>(Ledge.class);
		result.whereContains(Ledge.LEDGE_SEARCHABLE_NAME,
				searchString.toLowerCase());
		result.whereNotEqualTo(Ledge.LEDGE_ACCESS_TYPE,
				Ledge.ACCESS_TYPE_PRIVATE);
		return result;
	}

	public Uri getUri() {
		Uri.Builder builder = new Uri.Builder();
		// The path for a ledge will look like: /ledge/objectId
		builder.scheme("localledge");
		builder.path("ledge/" + getObjectId());
		return builder.build();
	}

	/**
	 * Reverses getUri: the path must have exactly two segments, the first "ledge", e.g.
	 * "ledge/abc123" gives "abc123". Any other shape throws RuntimeException.
	 */
	public static String getLedgeId(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments.size() != 2 || !"ledge".equals(pathSegments.get(0))) {
			throw new RuntimeException("Invalid URI for ledge: " + uri);
		}
		return pathSegments.get(1);
	}

	// This enum represents Ledge subscription status of current user.
	public static enum CurUserSubStatus {
		UNKNOWN, SUB, UNSUB, BANNED, KICKED
	}

	/**
	 * Not stored in the Parse row; it stays UNKNOWN until a caller sets it, and notifySubChange
	 * reads it.
	 */
	private CurUserSubStatus curUserSubStatus = CurUserSubStatus.UNKNOWN;

	public CurUserSubStatus getCurUserSubStatus() {
		return curUserSubStatus;
	}

	public void setCurUserSubStatus(CurUserSubStatus curUserSubStatus) {
		this.curUserSubStatus = curUserSubStatus;
	}

	// ===============================VISIBLE================================\\
	public Boolean getIsVisibleOutsideRange() {
		return getBoolean("isVisibleOutsideRange");
	}

	public void setIsVisibleOutsideRange(Boolean _value) {
		put("isVisibleOutsideRange", _value);
	}

	public boolean getIsAlwaysSubscribed() {
		return getBoolean("alwaysSubscribed");
	}

	// =============================SUBSCRIPTION INFO========================= \\
	public SubscriptionInfo getSubscriptionInfo() {
		return (SubscriptionInfo) getParseObject("subscriptionInfo");
	}

	public void setSubscriptionInfo(SubscriptionInfo _subscriptionInfo) {
		put("subscriptionInfo", _subscriptionInfo);
	}

	/**
	 * Counts SubscriptionInfo rows subscribed to the ledge passed in, not necessarily this one. It
	 * blocks the calling thread until the server answers. On a ParseException the trace is printed
	 * and 0 is returned.
	 */
	public int getSubscriberCount(Ledge _ledge) {

		int count = 0;

		// Create a query on subscriptionInfo to find subscribers in background.
		ParseQuery<SubscriptionInfo> querySubscriptionCount = SubscriptionInfo
				.getSubscriptionInfoQuery();
		
		querySubscriptionCount.whereEqualTo("subscribedTo", _ledge);
		// waits for the count, which is returned
		try {
			count = querySubscriptionCount.count();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return count;
	}

	// ==============================BASIC DATA==============================\\

	public ParseRelation<ParseUser> getSuberRelation() {
		return getRelation(SUBER_RELATE);
	}

	public ParseRelation<ParseUser> getOwnerRelation() {
		return getRelation(OWNER_EXTRA);
	}

	public String getLedgeName() {
		return getString(LEDGE_NAME);
	}

	public void setLedgeName(String _value) {
		put(LEDGE_NAME, _value);
	}

	public String getSearchableName() {
		return getString(LEDGE_SEARCHABLE_NAME);
	}

	public void setSearchableName(String _value) {
		put(LEDGE_SEARCHABLE_NAME, _value);
	}

	public String getLedgeDescription() {
		return getString(LEDGE_DES);
	}

	public void setLedgeDescription(String _value) {
		put(LEDGE_DES, _value);
	}

	public String getLedgeMoTD() {
		String result = getString("ledgeMoTD");
		// A missing message becomes an empty string, so callers never receive null.
		if (result == null) {
			result = "";
		}
		return result;
	}

	public void setLedgeMoTD(String _value) {
		put("ledgeMoTD", _value);
	}

	public String getLedgeAccessType() {
		return getString(LEDGE_ACCESS_TYPE);
	}

	public void setLedgeAccessType(String _value) {
		put(LEDGE_ACCESS_TYPE, _value);
	}

	public double getLedgeRange() {
		return getDouble(LEDGE_RANGE);
	}

	/**
	 * Stored from a float but read back through getDouble.
	 */
	public void setLedgeRange(float _value) {
		put(LEDGE_RANGE, _value);
	}

	public int getLedgeStatus() {
		return getInt(STATUS);
	}

	public void setStatus(int _value) {
		put(STATUS, _value);
	}

	public ParseUser getLedgeOwner() {
		return getParseUser(LEDGE_OWNER);
	}

	public void setLedgeOwner(ParseUser _value) {
		put(LEDGE_OWNER, _value);
	}

	public ChatModel getLedgeChatRoom() {
		return (ChatModel) getParseObject("ledgeChatRoom");
	}

	public void setLedgeChatRoom(ChatModel _chatRoom) {
		// Any exception from put is printed and swallowed, leaving the field as it was.
		try {
			put("ledgeChatRoom", _chatRoom);
		} catch (Exception _exc) {
			_exc.printStackTrace();
		}
	}

	public ParseGeoPoint getLedgeLocation() {
		return getParseGeoPoint(LEDGE_LOCATION);
	}

	public void setLedgeLocation(ParseGeoPoint _value) {
		try {
			put(LEDGE_LOCATION, _value);
		} catch (Exception _exc) {
			_exc.printStackTrace();
		}

	}

	// =============Subscribers Relation ====================\\
	public ParseRelation<ParseUser> getSubscribersRelation() {
		return getRelation("subscribers");
	}

	public ParseRelation<ParseUser> getChattersRelation() {
		return getRelation("chatters");
	}

	// Tags
	public ParseRelation<TagModel> getTagsRelation() {
		return getRelation("tagsRelation");
	}

	/**
	 * Replaces the whole "searchable" array. Entries must be lowercase to match
	 * createSearchQueryWithMatchString.
	 */
	public void addSearchable(String[] str) {
		put(SEARCHABLE, Arrays.asList(str));
	}

	public List<String> getSearchable() {
		return getList(SEARCHABLE);
	}

	// KEYWORD
	public void addTagKeywords(String[] _tags) {
		put(KEYWORD, Arrays.asList(_tags));
	}

	public List<String> getTagKeywords() {
		return getList(KEYWORD);
	}

	/**
	 * Each relation change starts its own background save with no callback, so a failed save goes
	 * unreported to the caller.
	 */
	public void addSubscriber(ParseUser _user) {
		getSubscribersRelation().add(_user);
		saveInBackground();
	}

	public void removeSubscriber(ParseUser _user) {
		getSubscribersRelation().remove(_user);
		saveInBackground();
	}

	public void addChatter(ParseUser _user) {
		getChattersRelation().add(_user);
		saveInBackground();
	}

	public void removeChatter(ParseUser _user) {
		getChattersRelation().remove(_user);
		saveInBackground();
	}

	public List<String> getSubscribers() {

		return getList("subscribers");
	}

	public void addChatters(ParseUser[] _user) {
		put("chatters", Arrays.asList(_user));
	}

	// =======================TAGS==================================-
	public void addTagRelation(TagModel _tagModel) {
		getTagsRelation().add(_tagModel);
		saveInBackground();
	}

	public void removeTagRelation(TagModel _tagModel) {
		getTagsRelation().remove(_tagModel);
		saveInBackground();
	}

	// ====================SUBSCRIBER AND JOINING COUNT=========================\\
	public int getSuberCount() {
		// getInt yields 0 when the field is absent.
		return getInt(SUBER_COUNT);
	}

	public int getJoinCount() {
		return getInt(JOINING_COUNT);
	}

	// Saves the current user's subscription state for this ledge.
	public void notifySubChange(SaveCallback callback) {
		// Looks up the first LedgeSubscriber row for this ledge and the current user. The decision
		// is made inside the asynchronous callback, using curUserSubStatus as it is when the
		// lookup finishes.
		ParseQuery<LedgeSubscriber> queryUsersLedges = LedgeSubscriber
				.createQueryGetByLedgeObjAndUserObj(this,
						ParseUser.getCurrentUser());
		queryUsersLedges
				.getFirstInBackground(new GetCallback<LedgeSubscriber>() {
					@Override
					public void done(LedgeSubscriber arg0, ParseException arg1) {
						// With no mapping row, a row is created only when the status is SUB. It
						// gets status 1, full access for the current user, read and write for the
						// ledge owner, and public read. With no row and UNSUB, or a row and SUB,
						// nothing is saved and callback is told so at once.
						if (arg0 == null) {
							if (curUserSubStatus == CurUserSubStatus.SUB) {
								LedgeSubscriber lb = new LedgeSubscriber();
								lb.put("userRelate",
										ParseUser.getCurrentUser());
								lb.put("ledgeRelate",
										Ledge.this);
								lb.put("status", LedgeSubscriber.STATUS_SUB);

								// Constructing the ACL with the current user grants that user read
								// and write.
								ParseACL p = new ParseACL(
										ParseUser.getCurrentUser());
								p.setWriteAccess(getLedgeOwner(), true);
								p.setReadAccess(getLedgeOwner(), true);

								p.setPublicReadAccess(true);
								lb.setACL(p);

								lb.saveInBackground(callback);
							} else callback.done(null);
						} else {
							if (curUserSubStatus == CurUserSubStatus.UNSUB) {
								// Mapping found; mark it as unsubscribed.
								arg0.put("status", -2);
								arg0.saveInBackground(callback);
							} else callback.done(null);
						}
					}

				});

	}
}
