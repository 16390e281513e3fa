/*
 * Tests how the backend's notifications and pushes reach users and how the app shows them. Each
 * test signs several users up, builds ledges, subscriber rows and chat messages through
 * LedgeOpenTest and ChatTest, acts as one user, and then checks what the backend recorded for
 * another. Pushes are read from the JSON files kept under backend/run/data/pushes, filtered by
 * recipient and ledge. They are handed to NotificationReceiver as the push broadcast would deliver
 * them, and the notifications it posts are read and tapped through Robolectric's shadows.
 * Backend.logIn changes the current user, and mine calls it too, so tests log in again before
 * acting as a given user.
 */
package com.obnotra.apps.localledge;

import static com.obnotra.apps.localledge.LedgeOpenTest.navigate;
import static com.obnotra.apps.localledge.LedgeOpenTest.opens;
import static com.obnotra.apps.localledge.LedgeOpenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.obnotra.apps.localledge.objects.Chat;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.obnotra.apps.localledge.objects.Notification;
import com.obnotra.apps.localledge.receiver.AppNotificationManager;
import com.obnotra.apps.localledge.receiver.NotificationReceiver;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The server's notifications and pushes, the Notifications page, and the push receiver. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

	/** The app started on this device by the user: Main links the installation to the user. */
	static MainActivity device(ParseUser user) throws Exception {
		// Logs in first, so the installation the main screen saves is linked to this user.
		Backend.logIn(user);
		LedgeOpenTest.here();
		MainActivity main = LedgeOpenTest.openMain();
		// Waits until the installation has an object id and no unsaved changes, meaning the link
		// has reached the backend.
		Await.until("the installation linked", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null
				&& !ParseInstallation.getCurrentInstallation().isDirty());
		return main;
	}

	/** The pushes the backend kept for the ledge that went to the user's installations, oldest first. */
	static List<JSONObject> pushes(ParseUser to, Ledge ledge) throws Exception {
		// Reads every stored push and sorts the files by the two numbers in their names before
		// filtering.
		File[] files = new File("backend/run/data/pushes").listFiles();
		Arrays.sort(files, (a, b) -> Long.compare(order(a), order(b)));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (File f : files) {
			// A push matches when any of its installations belongs to the user and its data names
			// the ledge. break stops one push from being added twice when the user has several
			// installations.
			JSONObject push = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			JSONArray to1 = push.getJSONArray("installations");
			for (int i = 0; i < to1.length(); i++) {
				// optString yields an empty string for an installation with no user, so such
				// entries never match and throw nothing.
				if (to.getObjectId().equals(to1.getJSONObject(i).optString("user"))
						&& ledge.getObjectId().equals(push.getJSONObject("data").getString("ledge"))) {
					found.add(push.getJSONObject("data"));
					break;
				}
			}
		}
		return found;
	}

	static long order(File f) {
		// Parses a name of the form a-b.json into a × 10000 + b; for example, 12-3.json gives
		// 120003. This keeps the order right while b stays below 10000.
		String[] parts = f.getName().replace(".json", "").split("-");
		return Long.parseLong(parts[0]) * 10000 + Long.parseLong(parts[1]);
	}

	static List<JSONObject> awaitPushes(ParseUser to, Ledge ledge, int count) throws Exception {
		// Waits for at least count matching pushes, then reads them again so the caller gets the
		// full list in order.
		Await.until(count + " pushes", () -> pushes(to, ledge).size() >= count);
		return pushes(to, ledge);
	}

	/** Hands a push to the app as Parse's push service does. */
	static void receive(JSONObject data) {
		// Wraps the data in the push-receive action with the JSON as its push-data extra, the form
		// NotificationReceiver reads.
		new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
				.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data.toString()));
	}

	static android.app.Notification shown(int id) {
		// Returns the notification posted under this id in the shadow NotificationManager, or null
		// when none is posted.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static int idOf(Ledge ledge) {
		// The notification id the app's manager assigned to this ledge's stack.
		return AppNotificationManager.getInstance(RuntimeEnvironment.getApplication()).getNotifiIdByLedgeId(ledge.getObjectId());
	}

	/** Taps the notification: its broadcast to the receiver, then the screen it starts. */
	static Intent tap(android.app.Notification n) {
		// Sends the notification's saved content intent straight to the receiver, then takes the
		// activity it started from the application's shadow.
		new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(n.contentIntent).getSavedIntent());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static List<Notification> mine(ParseUser user) throws Exception {
		// Logs in as the user before querying, so the current user changes as a side effect.
		Backend.logIn(user);
		return Notification.createQueryGetAllNotification(ParseUser.getCurrentUser()).find();
	}

	@Test
	public void aMessagePushesTheOthersOneStackPerLedge() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		Ledge ledge = LedgeOpenTest.ledge("Public");
		ParseUser sender = Backend.signUp("sender");
		row(sender, ledge, 1);
		ParseUser reader = Backend.signUp("reader");
		row(reader, ledge, 1);
		// Only the reader runs the app, so only the reader's pushes are received here.
		device(reader);
		ChatTest.post(sender, ledge, "one");
		ChatTest.post(sender, ledge, "two");

		List<JSONObject> got = awaitPushes(reader, ledge, 2);
		String alert = sender.getString("shownName") + " in " + ledge.getLedgeName() + ": two";
		assertEquals(alert, got.get(1).getString("alert"));
		assertEquals("chat_notify", got.get(1).getString("type"));
		// Both pushes go to the same per-ledge stack: the count is 2 and the text is the latest
		// message.
		receive(got.get(0));
		receive(got.get(1));
		android.app.Notification stack = shown(idOf(ledge));
		assertEquals(2, stack.number);
		assertEquals(alert, stack.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

		// rows for the owner and the reader, none for the sender
		assertEquals(sender.getString("shownName") + ": two", mine(owner).get(1).getContent());
		assertEquals(2, mine(reader).size());
		assertEquals(0, mine(sender).size());
		// The mine calls changed the current user, so the reader logs in again before tapping.
		Backend.logIn(reader);

		// a tap opens the ledge's chat; a message there now shows no notification
		Intent details = navigate(tap(stack));
		LedgeOpenTest.openDetails(details, ledge);
		ChatTest.post(sender, ledge, "three");
		// The third message's push arrives while that ledge's chat is open, so no posted
		// notification may end with its text.
		receive(awaitPushes(reader, ledge, 3).get(2));
		for (android.app.Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			assertFalse(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().endsWith(": three"));
		}

		// a push with no ledge: the general notification; an ads one opens the app's start
		receive(new JSONObject().put("alert", "News").put("type", "ads_notify").put("ledge", ""));
		android.app.Notification general = shown(0);
		assertEquals("News", general.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
		opens(tap(general), StartActivity.class);
	}

	@Test
	public void theNotificationsPageGroupsPerLedgeOpensAndClears() throws Exception {
		ParseUser reader = Backend.signUp("reader");
		Ledge owned = LedgeOpenTest.ledge("Protected");
		ParseUser sender = Backend.signUp("sender");
		Ledge chatty = LedgeOpenTest.ledge("Public");
		row(reader, chatty, 1);
		ChatTest.post(sender, chatty, "one");
		ChatTest.post(sender, chatty, "two");
		// The reader owns the protected ledge, so this request from the sender becomes a
		// notification for the reader.
		LedgeSubscriberRequest.doRequest(sender, owned, "me too", null);
		// Three rows are expected: two chat messages and one request.
		Await.until("three notifications", () -> mine(reader).size() == 3);

		MainActivity main = device(reader);
		ViewGroup drawer = (ViewGroup) main.findViewById(R.id.drawer);
		((ViewGroup) ((ViewGroup) drawer.getChildAt(1)).getChildAt(0)).getChildAt(2).performClick();
		ListView list = (ListView) main.findViewById(R.id.listNotification);
		// The two chat rows fold into one group, which shows the latest message and a count of 2,
		// so the page lists two groups.
		Await.until("two groups", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View chats = list.getAdapter().getView(0, null, list);
		assertEquals(chatty.getLedgeName(), ChatTest.text(chats, R.id.tvNotificationTitle));
		assertEquals(sender.getString("shownName") + ": two", ChatTest.text(chats, R.id.tvDesctiption));
		assertEquals("2", ChatTest.text(chats, R.id.tvCountStack));

		// the request's group opens the ledge on its requests page and leaves the list
		list.performItemClick(null, 1, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals("request_notify", details.getStringExtra("TypeNo"));
		// Opening a group deletes its rows on the backend, leaving the two chat rows.
		Await.until("the group cleared", () -> mine(reader).size() == 2);
		LedgeDetailsActivity requests = Robolectric.buildActivity(LedgeDetailsActivity.class, details).setup().get();
		// A request opens the details screen on pager page 3, its requests page.
		Await.until("the requests page", () -> requests.viewPager.getCurrentItem() == 3);

		// delete all, after a yes
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.a_main_toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.action_recycle, 0);
		// The positive button confirms deleting all.
		LedgeOpenTest.click(LedgeOpenTest.alert(main.getString(R.string.dialog_ledge_delete_all)), AlertDialog.BUTTON_POSITIVE);
		Await.until("all deleted", () -> "Deleted 2 notifications".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, mine(reader).size());
		assertEquals(0, list.getAdapter().getCount());

		// only the caller's own notifications
		Backend.logIn(sender);
		try {
			// The cloud function refuses to clear another user's notifications with
			// OPERATION_FORBIDDEN.
			ParseCloud.callFunction("clearNotification", Collections.singletonMap("userId", reader.getObjectId()));
			fail("cleared another user's notifications");
		} catch (ParseException e) {
			assertEquals(ParseException.OPERATION_FORBIDDEN, e.getCode());
		}
	}

	@Test
	public void aRequestReachesTheOwnerAndItsAcceptTheAsker() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		Ledge ledge = LedgeOpenTest.ledge("Private");
		ParseUser member = Backend.signUp("member");
		row(member, ledge, 1);
		ParseUser asker = Backend.signUp("asker");
		// The owner's device runs the app, so the owner's pushes are received here.
		device(owner);
		ChatTest.post(member, ledge, "hi");
		// The member's chat push opens a stack for the ledge before the request arrives.
		receive(awaitPushes(owner, ledge, 1).get(0));
		LedgeSubscriberRequest.doRequest(asker, ledge, "let me in", null);
		JSONObject push = awaitPushes(owner, ledge, 2).get(1);
		assertEquals("request_notify", push.getString("type"));
		assertEquals(asker.getString("shownName") + " asks to join " + ledge.getLedgeName(), push.getString("alert"));
		receive(push); // the same stack: its tap now opens the requests page
		LedgeDetailsActivity details = Robolectric.buildActivity(LedgeDetailsActivity.class, navigate(tap(shown(idOf(ledge))))).setup().get();
		Await.until("the requests page", () -> details.viewPager.getCurrentItem() == 3);

		LedgeSubscriberRequest request = new com.parse.ParseQuery<LedgeSubscriberRequest>(LedgeSubscriberRequest.class)
				.whereEqualTo("ledgeRelate", ledge).getFirst();
		request.setStatus(1); // as ListRequestAdapter.doAccept saves it
		request.save();
		// Accepting the request gives the asker a ledge_notify row.
		Await.until("the asker's notification", () -> mine(asker).size() == 1);
		assertEquals("ledge_notify", mine(asker).get(0).getType());
		// The owner keeps two rows: the chat message and the request.
		assertEquals(2, mine(owner).size());
	}

	@Test
	public void aKickReachesTheOpenChatWhichDropsThatUsersMessages() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		Ledge ledge = LedgeOpenTest.ledge("Public");
		ParseUser member = Backend.signUp("member");
		LedgeSubscriber kicked = row(member, ledge, 1);
		ParseUser viewer = Backend.signUp("viewer");
		row(viewer, ledge, 1);
		ChatTest.post(member, ledge, "from the member");
		ChatTest.post(viewer, ledge, "from the viewer");
		// The count includes the owner along with the two members, so it is awaited at 3.
		Await.until("three subscribers", () -> ledge.fetch().getInt("subscriberCount") == 3);
		device(viewer);
		LedgeDetailsActivity chat = ChatTest.open(ledge);
		Await.until("the chat's messages", () -> ChatTest.list(chat).getCount() == 2);
		ChatTest.controller.pause(); // presence is written on a resume with access known, after the leave is stored
		Await.until("left the chat", () -> ChatTest.presence(ledge, viewer).endsWith("0"));
		ChatTest.controller.resume();
		// After the resume the viewer is back in the chat, so one user is counted as joining.
		Await.until("one in the chat", () -> ledge.fetch().getInt("joiningCount") == 1);

		// The kick is saved as the owner.
		Backend.logIn(owner);
		kicked.put("status", -1); // as SubscriberAdapter.doKick saves it
		kicked.put("reason", "spam");
		kicked.save();
		Backend.logIn(viewer);
		JSONObject push = awaitPushes(viewer, ledge, 1).get(0);
		// The push names the kicked member, whose messages the open chat then removes.
		assertEquals(member.getObjectId(), push.getString("user"));
		receive(push);
		assertEquals(1, ChatTest.list(chat).getCount());
		assertEquals("from the viewer", ((Chat) ChatTest.list(chat).getAdapter().getItem(0)).getContent());
		// A kick posts no notification for the ledge.
		assertNull(shown(idOf(ledge)));
		// The subscriber count drops by the kicked member.
		assertEquals(2, ledge.fetch().getInt("subscriberCount"));

		ChatTest.controller.pause();
		// Pausing takes the viewer out of the chat again, so the joining count returns to 0.
		Await.until("none in the chat", () -> ledge.fetch().getInt("joiningCount") == 0);
		List<Notification> told = mine(member);
		// The kicked member's newest notification tells them of the kick.
		assertEquals("You were kicked", told.get(told.size() - 1).getContent());
	}
}
