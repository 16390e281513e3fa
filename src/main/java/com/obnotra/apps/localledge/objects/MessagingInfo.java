/*
 * Maps the Parse "MessagingInfo" class: a row pairing the sending user in "messenger" with the
 * ledge in "messagedTo", plus a plain query over all such rows.
 */
package com.obnotra.apps.localledge.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName("MessagingInfo")
public class MessagingInfo extends ParseObject{
	public static final String TAG_APP = MessagingInfo.class.getSimpleName();

	public MessagingInfo() {}
	
	public static ParseQuery<MessagingInfo> getMessagingInfoQuery() {
	    return ParseQuery.getQuery(MessagingInfo.class);
	}
	
	public void addFrom(ParseUser _parseUser) {
		put("messenger", _parseUser);
	}
	
	public ParseUser getFrom() {
		return getParseUser("messenger");
	}
	
	public void addTo(Ledge _ledge) {
		put("messagedTo", _ledge);
	}
	
	public Ledge getTo() {
		return (Ledge) getParseObject("messagedTo");
	}
}
