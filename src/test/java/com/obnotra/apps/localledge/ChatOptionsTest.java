package com.obnotra.apps.localledge;

import static com.obnotra.apps.localledge.ChatTest.item;
import static com.obnotra.apps.localledge.ChatTest.list;
import static com.obnotra.apps.localledge.ChatTest.open;
import static com.obnotra.apps.localledge.ChatTest.post;
import static com.obnotra.apps.localledge.ChatTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.obnotra.apps.localledge.objects.Chat;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A message's options: the sender's profile (report, kick, ban) and delete. */
@RunWith(RobolectricTestRunner.class)
public class ChatOptionsTest {

	/** Taps the message: its options dialog. */
	static Dialog options(LedgeDetailsActivity a, int position) {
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
		profile(a, 0).findViewById(button).performClick();
		Dialog asked = ShadowDialog.getLatestDialog();
		((EditText) asked.findViewById(R.id.dl_bk_edt_reason)).setText(reason);
		asked.findViewById(R.id.dl_bk_btn_ok).performClick();
	}

	static String status(Ledge ledge, ParseUser user) throws Exception {
		List<LedgeSubscriber> rows = LedgeSubscriber.createSubcriberStatus(user, ledge).find();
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
		ParseUser.become(ownerToken);
		final LedgeDetailsActivity a = open(ledge);

		Dialog profile = profile(a, 0);
		assertEquals(a.getString(R.string.pf_user_name) + ": " + other.getString("shownName"),
				((TextView) profile.findViewById(R.id.dl_user_profile_tv_name)).getText().toString());
		assertEquals(View.VISIBLE, visibility(profile, R.id.dl_user_profile_btn_kick));
		assertEquals(View.VISIBLE, visibility(profile, R.id.dl_user_profile_btn_ban));
		profile.findViewById(R.id.dl_user_profile_ll_report).performClick();
		LedgeDetailsActivity.reportReasonDialog.findViewById(R.id.d_report_rl_reason_3).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		((EditText) report.findViewById(R.id.dl_rp_edt_comment)).setText("insults everyone");
		report.findViewById(R.id.btnOk).performClick();
		final String reported = a.getString(R.string.toast_reported);
		Await.until("reported", () -> reported.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(profile.isShowing());
		ParseObject row = ParseQuery.getQuery("Report").whereEqualTo("reportedUser", other).getFirst();
		assertEquals("harassment", row.getString("reportedType"));
		assertEquals("insults everyone", row.getString("comment"));
		assertEquals(ledge.getObjectId(), row.getParseObject("reportedLedge").getObjectId());
		assertEquals(ParseUser.getCurrentUser().getObjectId(), row.getParseObject("reporter").getObjectId());

		// kick: a new row; then ban: that row changed; each with the reason typed
		kickOrBan(a, R.id.dl_user_profile_btn_kick, "spamming");
		Await.until("kicked", () -> status(ledge, other).equals("-1 spamming"));
		kickOrBan(a, R.id.dl_user_profile_btn_ban, "again");
		Await.until("banned", () -> status(ledge, other).equals("0 again"));

		options(a, 1).findViewById(R.id.dl_mess_option_btn_delete_mess).performClick();
		Await.until("deleted", () -> list(a).getCount() == 1);
		assertEquals("buy now", item(a, 0).getContent());
		assertTrue(ParseQuery.getQuery(Chat.class).whereEqualTo("objectId", rude.getObjectId()).find().isEmpty());
	}

	@Test
	public void aSubscriberDeletesOnlyTheirOwnMessagesAndCannotKick() throws Exception {
		final ParseUser owner = Backend.signUp("owner");
		Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		post(owner, ledge, "welcome");
		ParseUser reader = Backend.signUp("reader");
		final Chat mine = post(reader, ledge, "thanks");
		final LedgeDetailsActivity a = open(ledge);

		assertEquals(View.GONE, visibility(options(a, 0), R.id.dl_mess_option_btn_delete_mess));
		Dialog theirs = profile(a, 0);
		assertEquals(View.VISIBLE, visibility(theirs, R.id.dl_user_profile_ll_report));
		assertEquals(View.INVISIBLE, visibility(theirs, R.id.dl_user_profile_btn_kick));
		assertEquals(View.INVISIBLE, visibility(theirs, R.id.dl_user_profile_btn_ban));
		theirs.dismiss();
		Dialog own = profile(a, 1);
		assertEquals(View.GONE, visibility(own, R.id.dl_user_profile_ll_report));
		own.dismiss();

		Dialog options = options(a, 1);
		assertEquals(View.VISIBLE, visibility(options, R.id.dl_mess_option_btn_delete_mess));
		options.findViewById(R.id.dl_mess_option_btn_delete_mess).performClick();
		Await.until("deleted", () -> list(a).getCount() == 1);
		assertEquals("welcome", item(a, 0).getContent());
		assertTrue(ParseQuery.getQuery(Chat.class).whereEqualTo("objectId", mine.getObjectId()).find().isEmpty());
	}
}
