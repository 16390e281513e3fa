/*
 * Maps the Parse "Notification" class, whose ledgeId column points at a ledge, and builds queries
 * for a user's notifications. One query reaches them through the ledges matched by
 * Ledge.createQueryWithUserSub. The others go through the user's "notificationRelation" and can be
 * narrowed to those updated after a given notification.
 */
package com.obnotra.apps.localledge.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

@ParseClassName("Notification")
public class Notification extends ParseObject {

	public static final String LEDGE_ID = "ledgeId";
	public static final String CONTENT = "content";
	public static final String TYPE = "type";
	public static final String USERID = "userId";
	public static final String CREATEAT = "createdAt";
	public static final String UPDATE_AT = "updatedAt";

	public static ParseQuery<Notification> createQueryLimitedLast(int limit,
			ParseUser user) {
		ParseQuery<Ledge> sub = Ledge.createQueryWithUserSub(user);
		ParseQuery<Notification> query1 = ParseQuery.getQuery(Notification.class);
		query1.setLimit(limit);
		query1.whereMatchesQuery(Notification.LEDGE_ID, sub);
		query1.orderByDescending("updatedAt");
		return query1;
	}
	/**
	 * Newest first and capped at limit, while createQueryGetAllNotification is unlimited and
	 * oldest first; both fetch the ledge pointer.
	 */
	public static ParseQuery<Notification> createQueryGetTopNumberNotification(int limit, ParseUser currentUser) {
		ParseRelation<Notification> relation = currentUser.getRelation("notificationRelation");
		ParseQuery<Notification> notificationQuery = relation.getQuery();
		notificationQuery.setLimit(limit);
		notificationQuery.orderByDescending("updatedAt");
		notificationQuery.include(Notification.LEDGE_ID);
		return notificationQuery;
	}
	public static ParseQuery<Notification> createQueryGetAllNotification(ParseUser currentUser) {
		ParseRelation<Notification> relation = currentUser.getRelation("notificationRelation");
		ParseQuery<Notification> notificationQuery = relation.getQuery();
		notificationQuery.orderByAscending("updatedAt");
		notificationQuery.include(Notification.LEDGE_ID);
		return notificationQuery;
	}

	/**
	 * Requires a strictly later updatedAt than no, so no itself is excluded. no must already be
	 * saved, since its updatedAt is the bound.
	 */
	public static ParseQuery<Notification> createQueryGetNotificationNewerThanANotification(Notification no,ParseUser mUser) {
		ParseQuery<Notification> query = createQueryGetAllNotification(mUser);
		query.whereGreaterThan(UPDATE_AT, no.getUpdatedAt());
		return query;
	}
	public String getContent() {
		return getString(CONTENT);
	}
	
	public String getType() {
		return getString(TYPE);
	}

	public String getTitle() {
		return "title";
	}
}
