/*
 * Maps the Parse "Chat" class and builds the queries that page through one ledge's chat stream.
 * Every query starts from getBaseQuery, which keeps only chats whose "ledgeId" pointer matches the
 * ledge with the given object id and whose status is 1, and fetches the sender with them. Each
 * public builder then adds its own updatedAt bound, sort order and limit, giving a latest page,
 * the chats after a known one, or an older page before one. userName, senderId and the delete flag
 * are plain Java fields and are never put into the Parse row.
 */
package com.obnotra.apps.localledge.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Chat")
public class Chat extends ParseObject {
	public static final String SENDERID = "senderId";
	public static final String CONTENT = "content";
	public static final String IMAGE = "image";
	public static final String VIDEO = "video";
	public static final String IMAGETHUMB = "imageThumb";
	public static final String VIDEOTHUMB = "videoThumb";
	public static final String CREATEAT = "createdAt";
	public static final String UPDATEAT = "updatedAt";

	public static final String OBJ_ID = "objectId";

	/**
	 * Client-side only, so it is empty again for any chat freshly loaded from a query.
	 */
	private String userName = "";
	private String senderId = "";

	// Marks that this chat does not belong to the current user and should be
	// removed.
	private boolean isNeedDelete = false;

	/**
	 * Returns up to limitedQuery chats, newest first; with 20 it yields the 20 most recently
	 * updated chats of the ledge.
	 */
	public static ParseQuery<Chat> createQueryLimitedLast(int limitedQuery,
			String ledgeId) {
		ParseQuery<Chat> result = getBaseQuery(ledgeId);
		result.setLimit(limitedQuery);
		result.orderByDescending(Chat.UPDATEAT);
		return result;
	}

	/**
	 * The bound is strict, so targetChat itself is excluded, and it must already carry an
	 * updatedAt from a save or fetch. No limit is set, and ascending order returns the new chats
	 * oldest first.
	 */
	public static ParseQuery<Chat> createQueryFindNewThanAChat(Chat targetChat,
			String ledgeId) {
		ParseQuery<Chat> result = getBaseQuery(ledgeId);
		result.whereGreaterThan(Chat.UPDATEAT, targetChat.getUpdatedAt());
		result.orderByAscending(Chat.UPDATEAT);
		return result;
	}

	/**
	 * Strictly older than targetChat and sorted newest first, so a limit of 20 gives the 20 chats
	 * just before it, nearest first.
	 */
	public static ParseQuery<Chat> createQueryFindOlderThanAChatLimit(
			Chat targetChat, String legdeID, int limit) {
		ParseQuery<Chat> result = getBaseQuery(legdeID);
		result.whereLessThan(Chat.UPDATEAT, targetChat.getUpdatedAt());
		result.setLimit(limit);
		result.orderByDescending(Chat.UPDATEAT);
		return result;
	}

	private static ParseQuery<Chat> getBaseQuery(String ledgeId) {
		ParseQuery<Ledge> ledgeQuery = Ledge.createQueryWithID(ledgeId);
		ParseQuery<Chat> chatQuery = ParseQuery.getQuery(Chat.class);
		// Nested match: a chat passes only if its "ledgeId" pointer refers to a Ledge that the
		// inner objectId query returns.
		chatQuery.whereMatchesQuery("ledgeId", ledgeQuery);
		chatQuery.whereEqualTo("status", 1);
		// Fetches the sender row with each chat so getSender returns a filled user object.
		chatQuery.include(Chat.SENDERID);

		return chatQuery;
	}

	public ParseUser getSender() {
		return (ParseUser) getParseObject("senderId");
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getContent() {
		return getString(CONTENT);
	}

	public void setContent(String value) {
		put(CONTENT, value);
	}

	// "ledgeId" holds a pointer to the ledge, as the chat queries match it
	public String getLedgeId() {
		ParseObject ledge = getParseObject("ledgeId");
		return ledge == null ? null : ledge.getObjectId();
	}

	public void setLedgeID(String value) {
		// createWithoutData builds a pointer holding only the object id, so storing it fetches
		// nothing.
		put("ledgeId", ParseObject.createWithoutData(Ledge.class, value));
	}

	public Date getCreateAt() {
		return getCreatedAt();
	}

	public Date getUpdateAt() {
		return getUpdatedAt();
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public boolean isNeedDelete() {
		return isNeedDelete;
	}

	public void setNeedDelete(boolean isNeedDelete) {
		this.isNeedDelete = isNeedDelete;
	}
}
