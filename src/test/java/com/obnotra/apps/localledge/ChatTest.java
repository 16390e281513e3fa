package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.obnotra.apps.localledge.fragments.ChattingFragment;
import com.obnotra.apps.localledge.objects.Chat;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeJoingin;
import com.obnotra.apps.localledge.objects.Notification;
import com.obnotra.apps.localledge.receiver.NotificationReceiver;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat page of a ledge, opened as a tapped chat push opens it, against the live backend. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	static ActivityController<LedgeDetailsActivity> controller;

	/** A message as ChattingFragment.sendMessage saves one. */
	static Chat post(ParseUser sender, Ledge ledge, String text) throws ParseException {
		Chat chat = new Chat();
		chat.setContent(text);
		chat.put("ledgeId", ledge);
		chat.put("status", 1);
		chat.put("senderId", sender);
		chat.save();
		return chat;
	}

	/** Taps a chat push of the ledge: NotificationReceiver, NavigateActivity, then the ledge's chat page. */
	static LedgeDetailsActivity open(Ledge ledge) {
		Intent tap = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
		tap.putExtra("ledgeId", ledge.getObjectId());
		tap.putExtra("type", "chat_notify");
		new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), tap);
		Intent navigate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity nav = Robolectric.buildActivity(NavigateActivity.class, navigate).setup().get();
		controller = Robolectric.buildActivity(LedgeDetailsActivity.class, shadowOf(nav).getNextStartedActivity());
		final LedgeDetailsActivity details = controller.setup().visible().get();
		Await.until("the chat page loads", () -> details.getPermission() && (list(details).getCount() > 0
				|| details.findViewById(R.id.txt_head_chatting_null).getVisibility() == View.VISIBLE));
		return details;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listMessage);
	}

	static Chat item(Activity a, int position) {
		return (Chat) list(a).getAdapter().getItem(position);
	}

	static View row(Activity a, int position) {
		return list(a).getAdapter().getView(position, null, list(a));
	}

	static ChattingFragment chat(LedgeDetailsActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChattingFragment) {
				return (ChattingFragment) f;
			}
		}
		throw new AssertionError("no chat page");
	}

	static Chat saved(Ledge ledge, String text) throws ParseException {
		return ParseQuery.getQuery(Chat.class).whereEqualTo("ledgeId", ledge).whereEqualTo("content", text)
				.include("senderId").getFirst();
	}

	@Test
	public void theChatShowsLastMessagesPollsNewOnesLoadsOlderAndSends() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		String ownerToken = owner.getSessionToken();
		Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		ParseUser other = Backend.signUp("other");
		for (int i = 0; i < 12; i++) {
			post(other, ledge, "m" + i);
		}
		owner = ParseUser.become(ownerToken);
		final LedgeDetailsActivity a = open(ledge);

		assertEquals(10, list(a).getCount());
		assertEquals("m2", item(a, 0).getContent());
		assertEquals("m11", item(a, 9).getContent());
		View theirs = row(a, 9);
		assertNotNull(theirs.findViewById(R.id.chat_item_incoming_uploaded_image));
		assertEquals(other.getString("shownName"), ((TextView) theirs.findViewById(R.id.sender)).getText().toString());
		assertEquals("m11", ((TextView) theirs.findViewById(R.id.chatContent)).getText().toString());
		assertEquals(new SimpleDateFormat("h:mm a").format(item(a, 9).getUpdatedAt()),
				((TextView) theirs.findViewById(R.id.time_stamp)).getText().toString());

		// pull down: the two older ones, then nothing is left
		chat(a).onRefresh();
		Await.until("older messages", () -> list(a).getCount() == 12);
		assertEquals("m0", item(a, 0).getContent());
		assertEquals("m2", item(a, 2).getContent());
		chat(a).onRefresh();
		final String loadDone = a.getString(R.string.toast_load_done);
		Await.until("load done", () -> loadDone.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		// another user's new message comes with the 2-second poll
		post(other, ledge, "fresh");
		Await.until("the new message", () -> list(a).getCount() == 13);
		assertEquals("fresh", item(a, 12).getContent());

		// an empty text is refused
		a.findViewById(R.id.send_button).performClick();
		assertEquals(a.getString(R.string.dialog_send_message_emty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(13, list(a).getCount());

		((EditText) a.findViewById(R.id.f_chat_et_message)).setText("hello there");
		a.findViewById(R.id.send_button).performClick();
		assertEquals(14, list(a).getCount());
		assertEquals("", ((EditText) a.findViewById(R.id.f_chat_et_message)).getText().toString());
		Await.until("the saved message replaces the pending one",
				() -> list(a).getCount() == 14 && item(a, 13).getObjectId() != null && !item(a, 13).isNeedDelete());
		Chat mine = saved(ledge, "hello there");
		assertEquals(owner.getObjectId(), mine.getParseUser("senderId").getObjectId());
		assertEquals(ledge.getObjectId(), mine.getParseObject("ledgeId").getObjectId());
		View own = row(a, 13);
		assertNotNull(own.findViewById(R.id.chat_item_outgoing_uploaded_image));
		assertEquals(owner.getString("shownName"), ((TextView) own.findViewById(R.id.sender)).getText().toString());
	}

	/** The user's LedgeJoining statuses in the ledge, oldest first. */
	static String presence(Ledge ledge, ParseUser user) throws ParseException {
		String statuses = "";
		for (LedgeJoingin row : ParseQuery.getQuery(LedgeJoingin.class).whereEqualTo("ledgeRelate", ledge)
				.whereEqualTo("userRelate", user).orderByAscending("createdAt").find()) {
			statuses += row.getInt("status");
		}
		return statuses;
	}

	@Test
	public void leavingTheChatRecordsPresenceAndClearsItsStackedNotifications() throws Exception {
		final ParseUser owner = Backend.signUp("owner");
		String ownerToken = owner.getSessionToken();
		Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		Ledge elsewhere = Backend.ledge("Public", 10.77, 106.70);
		Notification here = new Notification();
		here.put("ledgeId", ledge);
		here.put("content", "x: hi");
		here.save();
		Notification there = new Notification();
		there.put("ledgeId", elsewhere);
		there.put("content", "x: hey");
		there.save();
		owner.getRelation("notificationRelation").add(here);
		owner.getRelation("notificationRelation").add(there);
		owner.save();
		final LedgeDetailsActivity a = open(ledge);

		controller.pause();
		Await.until("the chat's notifications are cleared", () -> {
			List<Notification> left = Notification.createQueryGetAllNotification(owner).find();
			return left.size() == 1 && left.get(0).getObjectId().equals(there.getObjectId());
		});
		Await.until("left the chat", () -> presence(ledge, owner).equals("0"));
		controller.resume();
		Await.until("back in the chat", () -> presence(ledge, owner).equals("01"));

		// the function clears only the caller's own notifications
		ParseUser other = Backend.signUp("other");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", owner.getObjectId());
		params.put("ledgeId", elsewhere.getObjectId());
		try {
			ParseCloud.callFunction("clearStackNotification", params);
			fail("cleared another user's notifications");
		} catch (ParseException e) {
			assertEquals(ParseException.OPERATION_FORBIDDEN, e.getCode());
		}
		params.put("userId", other.getObjectId());
		assertTrue(ParseCloud.<String>callFunction("clearStackNotification", params).length() > 0);
		ParseUser.become(ownerToken);
		assertEquals(1, Notification.createQueryGetAllNotification(owner).find().size());
	}
}
