/*
 * Drives a ledge's chat page under Robolectric against the backend and checks it from each user's
 * side. `post` saves `Chat` rows directly. `open` replays a tapped chat push through
 * `NotificationReceiver` and `NavigateActivity` to `LedgeDetailsActivity`, then waits for the page
 * to load. The adapter helpers (`list`, `item`, `row`, `text`) read what the page shows.
 * `options`, `profile` and `kickOrBan` tap through the dialogs that `LedgeDetailsActivity` keeps
 * in static fields. The tests cover paging and polling, sending, presence and notification
 * clearing on leaving, and what owners and plain subscribers may do to messages.
 */
package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.obnotra.apps.localledge.fragments.ChattingFragment;
import com.obnotra.apps.localledge.objects.Chat;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeJoining;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.Notification;
import com.obnotra.apps.localledge.receiver.NotificationReceiver;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat page of a ledge, opened as a tapped chat push opens it, and its messages' options. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Set by every `open` call and kept across tests because it is static. The leaving test uses
	 * it to pause, resume and recreate the screen that `open` built, so it must be read after the
	 * last `open`.
	 */
	static ActivityController<LedgeDetailsActivity> controller;

	/** A message as ChattingFragment.sendMessage saves one. */
	static Chat post(ParseUser sender, Ledge ledge, String text) throws ParseException {
		// Written with the same fields the page reads: the ledge, status 1 and the sender. `save`
		// blocks, so the row exists before any page is opened and a failed save fails the test at
		// once.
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
		// The receiver reads the ledge id and the `chat_notify` type from this intent to pick the
		// chat page. That is why both extras are required.
		Intent tap = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
		tap.putExtra("ledgeId", ledge.getObjectId());
		tap.putExtra("type", "chat_notify");
		// The receiver is called directly, so the activity it starts is recorded on the
		// application's shadow, which is where the next line reads it.
		new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), tap);
		Intent navigate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// `NavigateActivity` must run its `setup` for it to start the details screen, whose intent
		// is taken from its shadow.
		Activity nav = Robolectric.buildActivity(NavigateActivity.class, navigate).setup().get();
		controller = Robolectric.buildActivity(LedgeDetailsActivity.class, shadowOf(nav).getNextStartedActivity());
		final LedgeDetailsActivity details = controller.setup().visible().get();
		// Waits for two things: the permission check to pass, and then either rows or the
		// empty-chat header. The second case lets `open` also serve a ledge with no messages, as
		// in the leaving test.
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
		// Passing a null convertView inflates a new row each time, so the views found belong to
		// that position alone.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static ChattingFragment chat(LedgeDetailsActivity a) {
		// Scans the attached fragments and fails the test with an `AssertionError` if no chat page
		// is among them.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChattingFragment) {
				return (ChattingFragment) f;
			}
		}
		throw new AssertionError("no chat page");
	}

	/**
	 * Includes the sender so its id can be read without a further fetch. `getFirst` throws when no
	 * row matches.
	 */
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
		// Makes the owner the current user again, so the page is read as the owner and the message
		// sent at the end is credited to them.
		owner = ParseUser.become(ownerToken);
		final LedgeDetailsActivity a = open(ledge);

		// Only the last 10 of the 12 messages load, oldest first: m0 and m1 are held back, so
		// position 0 is m2 and position 9 is m11.
		assertEquals(10, list(a).getCount());
		assertEquals("m2", item(a, 0).getContent());
		assertEquals("m11", item(a, 9).getContent());
		// Position 9 was sent by another user, so its row uses the incoming layout and shows their
		// `shownName` and the `updatedAt` time in "h:mm a" form.
		View theirs = row(a, 9);
		assertNotNull(theirs.findViewById(R.id.chat_item_incoming_uploaded_image));
		assertEquals(other.getString("shownName"), text(theirs, R.id.sender));
		assertEquals(new SimpleDateFormat("h:mm a").format(item(a, 9).getUpdatedAt()),
				text(theirs, R.id.time_stamp));

		// pull down: the two older ones, then nothing is left; a delete asked for before them deletes its message
		Dialog asked = options(a, 0);
		chat(a).onRefresh();
		Await.until("older messages", () -> list(a).getCount() == 12);
		assertEquals("m0", item(a, 0).getContent());
		asked.findViewById(R.id.dl_mess_option_btn_delete_mess).performClick();
		Await.until("deleted", () -> list(a).getCount() == 11);
		assertEquals("m0", item(a, 0).getContent());
		assertEquals("m3", item(a, 2).getContent());
		// A second pull finds nothing older, and the page answers only with the load-done toast.
		chat(a).onRefresh();
		final String loadDone = a.getString(R.string.toast_load_done);
		Await.until("load done", () -> loadDone.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		// another user's new message comes with the 2-second poll; its web address is a link
		post(other, ledge, "fresh at www.example.com");
		Await.until("the new message", () -> list(a).getCount() == 12);
		assertEquals("fresh at www.example.com", item(a, 11).getContent());
		// One URL span on the content view shows the web address was turned into a link.
		assertEquals(1, ((TextView) row(a, 11).findViewById(R.id.chatContent)).getUrls().length);

		// an empty text is refused
		a.findViewById(R.id.send_button).performClick();
		assertEquals(a.getString(R.string.dialog_send_message_emty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(12, list(a).getCount());

		((EditText) a.findViewById(R.id.f_chat_et_message)).setText("hello there");
		a.findViewById(R.id.send_button).performClick();
		// Checked without waiting: sending adds a pending row at once, before the save returns.
		assertEquals(13, list(a).getCount());
		// The pending row at position 12 is replaced in place by the saved one, which has an
		// object id and is not marked for deletion. The count staying at 13 means the poll did not
		// add the saved message a second time.
		Await.until("the saved message replaces the pending one",
				() -> list(a).getCount() == 13 && item(a, 12).getObjectId() != null && !item(a, 12).isNeedDelete());
		assertEquals(owner.getObjectId(), saved(ledge, "hello there").getParseUser("senderId").getObjectId());
		assertNotNull(row(a, 12).findViewById(R.id.chat_item_outgoing_uploaded_image));
	}

	/** A chat notification of the ledge in the user's stack, as the server adds one. */
	static Notification notification(ParseUser user, Ledge ledge) throws ParseException {
		// The notification is saved first and then added to the user's `notificationRelation`.
		// Saving the user stores the relation, so the notification counts as one of that user's.
		Notification notification = new Notification();
		notification.put("ledgeId", ledge);
		notification.put("content", "someone: hi");
		notification.save();
		user.getRelation("notificationRelation").add(notification);
		user.save();
		return notification;
	}

	/** The user's LedgeJoining statuses in the ledge, oldest first. */
	static String presence(Ledge ledge, ParseUser user) throws ParseException {
		// Joins the status of each row in creation order. For example, rows with statuses 1, 0, 1
		// give "101", so the last character is the newest state.
		String statuses = "";
		for (LedgeJoining row : ParseQuery.getQuery(LedgeJoining.class).whereEqualTo("ledgeRelate", ledge)
				.whereEqualTo("userRelate", user).orderByAscending("createdAt").find()) {
			statuses += row.getInt("status");
		}
		return statuses;
	}

	@Test
	public void leavingTheChatRecordsPresenceAndClearsItsStackedNotifications() throws Exception {
		final ParseUser owner = Backend.signUp("owner");
		Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		Ledge elsewhere = Backend.ledge("Public", 10.77, 106.70);
		notification(owner, ledge);
		Notification there = notification(owner, elsewhere);
		open(ledge);

		// Pausing the screen is what counts as leaving: it must remove the notifications for this
		// ledge, keep the one for the other ledge, and add a status-0 presence row.
		controller.pause();
		Await.until("the chat's notifications are cleared", () -> {
			List<Notification> left = Notification.createQueryGetAllNotification(owner).find();
			return left.size() == 1 && left.get(0).getObjectId().equals(there.getObjectId());
		});
		Await.until("left the chat", () -> presence(ledge, owner).endsWith("0"));
		// Resuming adds a status-1 row after the 0, so the statuses end in "01".
		controller.resume();
		Await.until("back in the chat", () -> presence(ledge, owner).endsWith("01"));
		// turned: the pages the screen restored answer its bottom bar
		controller.recreate();
		controller.get().findViewById(R.id.subcriberBottomBtn).performClick();
		Await.until("the subscriber page", () -> controller.get().findViewById(R.id.txtheadersubcriber).isShown());

		// the function clears only the caller's own notifications
		Backend.signUp("other");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", owner.getObjectId());
		params.put("ledgeId", elsewhere.getObjectId());
		try {
			ParseCloud.callFunction("clearStackNotification", params);
			fail("cleared another user's notifications");
		} catch (ParseException e) {
			// The backend must refuse with `OPERATION_FORBIDDEN`. Any other error code fails the
			// assertion, and success fails the test.
			assertEquals(ParseException.OPERATION_FORBIDDEN, e.getCode());
		}
	}

	/** Taps the message: its options dialog. */
	static Dialog options(LedgeDetailsActivity a, int position) {
		// Taps a newly inflated row for that position. The dialog is read from
		// `LedgeDetailsActivity`'s static field, so it must be showing straight after the click.
		row(a, position).findViewById(R.id.ll_chat_item).performClick();
		assertTrue(LedgeDetailsActivity.messageOptionDialog.isShowing());
		return LedgeDetailsActivity.messageOptionDialog;
	}

	static Dialog profile(LedgeDetailsActivity a, int position) {
		options(a, position).findViewById(R.id.dl_mess_option_btn_show_profile).performClick();
		assertTrue(LedgeDetailsActivity.userProfileDialog.isShowing());
		return LedgeDetailsActivity.userProfileDialog;
	}

	static int visibility(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility();
	}

	/** Kick or ban from the sender's profile, with the reason typed. */
	static void kickOrBan(LedgeDetailsActivity a, int button, String reason) {
		// Always acts on the sender of position 0. The reason dialog is taken as the latest dialog
		// shown after the kick or ban button.
		profile(a, 0).findViewById(button).performClick();
		Dialog asked = ShadowDialog.getLatestDialog();
		((EditText) asked.findViewById(R.id.dl_bk_edt_reason)).setText(reason);
		asked.findViewById(R.id.dl_bk_btn_ok).performClick();
	}

	static String status(Ledge ledge, ParseUser user) throws Exception {
		List<LedgeSubscriber> rows = LedgeSubscriber.createSubcriberStatus(user, ledge).find();
		// Formats the row as "status reason", for example "-1 spamming". When there is not exactly
		// one row it gives "N rows", so a duplicate row makes the caller's comparison fail.
		return rows.size() == 1 ? rows.get(0).getInt("status") + " " + rows.get(0).getString("reason") : rows.size() + " rows";
	}

	@Test
	public void anOwnerReportsKicksAndBansTheSenderAndDeletesTheirMessage() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		String ownerToken = owner.getSessionToken();
		final Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		final ParseUser other = Backend.signUp("other");
		post(other, ledge, "buy now");
		final Chat rude = post(other, ledge, "you fool");
		// The owner becomes current again, so the owner's rights apply. Position 0 is "buy now"
		// and position 1 is "you fool".
		ParseUser.become(ownerToken);
		final LedgeDetailsActivity a = open(ledge);

		Dialog profile = profile(a, 0);
		assertEquals(a.getString(R.string.pf_user_name) + ": " + other.getString("shownName"),
				((TextView) profile.findViewById(R.id.dl_user_profile_tv_name)).getText().toString());
		// Kick and ban are shown because the viewer owns the ledge. The subscriber test expects
		// them `INVISIBLE` instead.
		assertEquals(View.VISIBLE, visibility(profile, R.id.dl_user_profile_btn_kick));
		assertEquals(View.VISIBLE, visibility(profile, R.id.dl_user_profile_btn_ban));
		profile.findViewById(R.id.dl_user_profile_ll_report).performClick();
		// Reason 3 is stored as the reportedType "harassment". The typed comment and the current
		// user as reporter are checked against the saved Report row.
		LedgeDetailsActivity.reportReasonDialog.findViewById(R.id.d_report_rl_reason_3).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		((EditText) report.findViewById(R.id.dl_rp_edt_comment)).setText("insults everyone");
		report.findViewById(R.id.btnOk).performClick();
		final String reported = a.getString(R.string.toast_reported);
		Await.until("reported", () -> reported.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A report sent from the profile also closes the profile dialog.
		assertFalse(profile.isShowing());
		ParseObject row = ParseQuery.getQuery("Report").whereEqualTo("reportedUser", other).getFirst();
		assertEquals("harassment", row.getString("reportedType"));
		assertEquals("insults everyone", row.getString("comment"));
		assertEquals(ParseUser.getCurrentUser().getObjectId(), row.getParseObject("reporter").getObjectId());

		// kick: a new row; then ban: that row changed; each with the reason typed
		kickOrBan(a, R.id.dl_user_profile_btn_kick, "spamming");
		// The kick creates the sender's subscriber row with status -1. The ban then changes that
		// same row to status 0; a second row would make `status` give "2 rows".
		Await.until("kicked", () -> status(ledge, other).equals("-1 spamming"));
		kickOrBan(a, R.id.dl_user_profile_btn_ban, "again");
		Await.until("banned", () -> status(ledge, other).equals("0 again"));

		// Deletes "you fool" at position 1. Only "buy now" must stay on the page, and the backend
		// row must be gone.
		options(a, 1).findViewById(R.id.dl_mess_option_btn_delete_mess).performClick();
		Await.until("deleted", () -> list(a).getCount() == 1);
		assertEquals("buy now", item(a, 0).getContent());
		assertTrue(ParseQuery.getQuery(Chat.class).whereEqualTo("objectId", rude.getObjectId()).find().isEmpty());
	}

	@Test
	public void aSubscriberDeletesOnlyTheirOwnMessagesAndCannotKick() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		post(owner, ledge, "welcome");
		ParseUser reader = Backend.signUp("reader");
		final Chat mine = post(reader, ledge, "thanks");
		// No `become` call here, so the reader, the last user signed up, views the page. Position
		// 0 is the owner's "welcome" and position 1 is the reader's "thanks".
		final LedgeDetailsActivity a = open(ledge);

		// The delete button is `GONE` on another user's message, and kick and ban are `INVISIBLE`
		// on their profile.
		assertEquals(View.GONE, visibility(options(a, 0), R.id.dl_mess_option_btn_delete_mess));
		Dialog theirs = profile(a, 0);
		assertEquals(View.INVISIBLE, visibility(theirs, R.id.dl_user_profile_btn_kick));
		assertEquals(View.INVISIBLE, visibility(theirs, R.id.dl_user_profile_btn_ban));
		// Dismissed so the options dialog for position 1 opens on a clear screen.
		theirs.dismiss();

		Dialog options = options(a, 1);
		assertEquals(View.VISIBLE, visibility(options, R.id.dl_mess_option_btn_delete_mess));
		options.findViewById(R.id.dl_mess_option_btn_delete_mess).performClick();
		Await.until("deleted", () -> list(a).getCount() == 1);
		assertEquals("welcome", item(a, 0).getContent());
		assertTrue(ParseQuery.getQuery(Chat.class).whereEqualTo("objectId", mine.getObjectId()).find().isEmpty());
	}
}
