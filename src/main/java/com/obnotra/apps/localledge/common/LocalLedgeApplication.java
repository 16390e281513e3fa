/*
 * Sets up the Parse backend once per process: it registers the app's ParseObject subclasses,
 * points the client at the configured server, installs a default ACL for new objects and
 * initializes Facebook login. A static helper ties the device installation to a user.
 */
package com.obnotra.apps.localledge.common;

import android.app.Application;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.objects.Chat;
import com.obnotra.apps.localledge.objects.ChatModel;
import com.obnotra.apps.localledge.objects.Configuration;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeJoining;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.obnotra.apps.localledge.objects.MessagingInfo;
import com.obnotra.apps.localledge.objects.Notification;
import com.obnotra.apps.localledge.objects.Report;
import com.obnotra.apps.localledge.objects.SubscriptionInfo;
import com.obnotra.apps.localledge.objects.TagModel;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class LocalLedgeApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The subclasses are registered before Parse.initialize, so objects of these class names
		// come back as the typed subclasses.
		ParseObject.registerSubclass(Chat.class);
		ParseObject.registerSubclass(ChatModel.class);
		ParseObject.registerSubclass(Configuration.class);
		ParseObject.registerSubclass(Ledge.class);
		ParseObject.registerSubclass(LedgeJoining.class);
		ParseObject.registerSubclass(LedgeSubscriber.class);
		ParseObject.registerSubclass(LedgeSubscriberRequest.class);
		ParseObject.registerSubclass(MessagingInfo.class);
		ParseObject.registerSubclass(Notification.class);
		ParseObject.registerSubclass(Report.class);
		ParseObject.registerSubclass(SubscriptionInfo.class);
		ParseObject.registerSubclass(TagModel.class);
		// the backend's settings: res/values/parse.xml
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
		// new objects are readable and writable by all, as the app's own ACLs are
		ParseACL defaultACL = new ParseACL();
		defaultACL.setPublicReadAccess(true);
		defaultACL.setPublicWriteAccess(true);
		// The true argument also gives the current user read and write access on each object that
		// gets this default.
		ParseACL.setDefaultACL(defaultACL, true);
		// Runs after Parse.initialize, once the client is configured.
		ParseFacebookUtils.initialize(this);
	}

	// Links this device's installation to the user, whom the server's pushes target.
	public static void updateParseInstallation(ParseUser user) {
		// A null user leaves the installation unchanged.
		if (user != null) {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			installation.put("user", user);
			// Saved without a callback, so a failed save is not reported to the caller.
			installation.saveInBackground();
		}
	}
}
