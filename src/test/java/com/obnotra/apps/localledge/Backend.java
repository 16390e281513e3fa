package com.obnotra.apps.localledge;

import com.obnotra.apps.localledge.objects.Ledge;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import java.util.HashMap;
import java.util.Map;

/** Test data on the live backend: each test makes its own users and ledges, under unique names. */
public final class Backend {
	private static final Map<String, String> SESSIONS = new HashMap<String, String>();

	private Backend() {}

	public static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	/** Signs up a new user, who becomes the current user. */
	public static ParseUser signUp(String prefix) throws ParseException {
		ParseUser user = new ParseUser();
		String name = unique(prefix);
		user.setUsername(name);
		user.setPassword("secret1");
		user.setEmail(name + "@example.com");
		user.put("shownName", name);
		user.signUp();
		SESSIONS.put(user.getObjectId(), user.getSessionToken());
		return user;
	}

	/** Makes a user signed up here the current user again (the one replaced loses its session token). */
	public static ParseUser logIn(ParseUser user) throws ParseException {
		return ParseUser.become(SESSIONS.get(user.getObjectId()));
	}

	/** A ledge of the current user, saved as CreateLedgeActivity saves one. */
	public static Ledge ledge(String accessType, double lat, double lng) throws ParseException {
		Ledge ledge = new Ledge();
		String name = unique("ledge");
		ledge.setLedgeName(name);
		ledge.setSearchableName(name);
		ledge.setLedgeDescription("about " + name);
		ledge.setLedgeAccessType(accessType);
		ledge.setLedgeRange(5280);
		ledge.setLedgeLocation(new ParseGeoPoint(lat, lng));
		ledge.setLedgeOwner(ParseUser.getCurrentUser());
		ledge.put("status", 1);
		ParseACL acl = new ParseACL();
		acl.setPublicReadAccess(true);
		acl.setWriteAccess(ParseUser.getCurrentUser(), true);
		ledge.setACL(acl);
		ledge.save();
		return ledge;
	}
}
