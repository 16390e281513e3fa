/*
 * Holds app-wide constant values in a class that cannot be instantiated: a temp folder name,
 * distance conversion factors and range limits, a notification id, Parse field and relation keys,
 * image size limits and analytics event names.
 */
package com.obnotra.apps.localledge;

public class Constants {
	private Constants() {
	}

	// ============================================================
	// Global constants
	// ============================================================

	public final static String TEMP_FOLDER = "LocalLedge";

	// ============================================================
	// Distance variables
	// ============================================================
	public final static float MET_TO_FEET = 3.28f;
	/**
	 * Conversion factors between miles, feet and metres; MET_TO_FEET is rounded to two decimal
	 * places.
	 */
	public final static float MILE_TO_FEET = 5280;
	public final static float MILE_TO_MET = 1609.344f;
	/**
	 * CreateLedgeActivity.setUpDistanceSeekBar uses this as both the seek bar maximum and its
	 * starting progress, so a new ledge starts at the widest range; the chosen progress is saved
	 * as the ledge range.
	 */
	public final static Integer MAXIMUM_RADIUS = 264000;
	public final static float EXTEND_RADIUS_SCALE = 25.5f;

	// ============================================================
	// Notification variables
	// ============================================================

	public final static int NOTIFICATION_ID = 1;

	// ============================================================
	// Parse variables
	// ============================================================

	public static final String KEY_CHATS_RELATION = "chatters";
	/**
	 * Key and relation names read and written on Parse objects; they must match the field names
	 * stored on the backend.
	 */
	public static final String KEY_MESSAGING_RELATION = "messagingRelations";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_SUBSCRIPTIONS_RELATION = "subscribers";
	public static final String KEY_SUBSCRIPTION_ONLY = "subscriptionsOnly";
	public static final String PARSE_SHOWN_NAME = "shownName";

	public static final int MAX_IMAGE_SIZE = 800;
	public static final int MAX_IMAGE_THUMB_SIZE = 256;

	/**
	 * Event names passed to the Facebook AppEventsLogger; CreateLedgeActivity logs
	 * EVENT_NAME_CREATE_LEDGE only after a save succeeds.
	 */
	public static final String EVENT_NAME_CREATE_LEDGE = "create_a_ledge";
	public static final String EVENT_NAME_SUBSCRIBE_LEDGE = "subscribe_a_ledge";
	public static final String EVENT_NAME_POST_MESSAGE = "post_a_message";
	public static final String EVENT_NAME_VIEW_LEDGE = "view_a_ledge";
	public static final String EVENT_NAME_SHARE_LEDGE = "share_a_ledge";
}
