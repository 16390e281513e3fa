package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.obnotra.apps.localledge.dialog.RequestLedgeDialog;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, job 3: who gets the chat, who is asked to request access, who is turned away. */
@RunWith(RobolectricTestRunner.class)
public class LedgeAccessTest {

	static LedgeDetailsActivity openByLink(Ledge ledge) {
		return Robolectric.buildActivity(LedgeDetailsActivity.class,
				LedgeOpenTest.navigate(LedgeOpenTest.link(ledge.getObjectId()))).setup().get();
	}

	/** The shown alert with this message (other dialogs may show above it). */
	static AlertDialog awaitAlert(String message) {
		final AlertDialog[] found = new AlertDialog[1];
		Await.until(message, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void ok(AlertDialog alert) {
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static LedgeSubscriber row(ParseUser user, Ledge ledge, int status) throws ParseException {
		LedgeSubscriber row = new LedgeSubscriber();
		row.setUser(user);
		row.setLedge(ledge);
		row.setStatus(status);
		row.save();
		return row;
	}

	@Test
	public void aNonMemberAsksOnceAndTheOwnerSeesTheRequest() throws Exception {
		String owner = Backend.signUp("owner").getSessionToken();
		Ledge ledge = LedgeOpenTest.ledge("Protected");
		ParseUser asker = Backend.signUp("asker");

		LedgeDetailsActivity first = openByLink(ledge);
		Await.until("the request dialog", () -> ShadowDialog.getLatestDialog() instanceof RequestLedgeDialog);
		assertFalse(first.getPermission());
		Dialog request = ShadowDialog.getLatestDialog();
		((EditText) request.findViewById(R.id.drl_edt_message)).setText("let me in");
		request.findViewById(R.id.drl_btn_ok).performClick();
		Await.until("the request sent", () -> first.isFinishing());
		assertEquals(first.getString(R.string.request_done_sent), ShadowToast.getTextOfLatestToast());
		LedgeSubscriberRequest sent = new ParseQuery<LedgeSubscriberRequest>(LedgeSubscriberRequest.class)
				.whereEqualTo("ledgeRelate", ledge).include("userRequest").getFirst();
		assertEquals(asker.getObjectId(), sent.getUserRequest().getObjectId());
		assertEquals("let me in", sent.getComment());

		LedgeDetailsActivity again = openByLink(ledge);
		ok(awaitAlert(again.getString(R.string.request_already_dialog)));
		assertTrue(again.isFinishing());

		ParseUser.become(owner);
		LedgeDetailsActivity owned = Robolectric.buildActivity(LedgeDetailsActivity.class,
				LedgeOpenTest.tapPush(ledge.getObjectId(), "request_notify")).setup().get();
		TextView badge = (TextView) owned.findViewById(R.id.tvCountRequest);
		Await.until("the request badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		assertTrue(owned.getPermission());
		assertEquals(3, owned.viewPager.getCurrentItem());
		assertEquals(View.VISIBLE, owned.findViewById(R.id.act_ledge_details_tab_menu_owner).getVisibility());
	}

	@Test
	public void kickedAndBannedUsersAreTurnedAway() throws Exception {
		String owner = Backend.signUp("owner").getSessionToken();
		Ledge ledge = LedgeOpenTest.ledge("Public");
		ParseUser kicked = Backend.signUp("kicked");
		String kickedToken = kicked.getSessionToken();
		ParseUser banned = Backend.signUp("banned");
		String bannedToken = banned.getSessionToken();
		ParseUser.become(owner);
		row(kicked, ledge, LedgeSubscriber.STATUS_KICK);
		LedgeSubscriber ban = row(banned, ledge, LedgeSubscriber.STATUS_BAN);

		for (String away : new String[] { kickedToken, bannedToken }) {
			ParseUser.become(away);
			LedgeDetailsActivity screen = openByLink(ledge);
			ok(awaitAlert(screen.getString(R.string.toast_sub_unsub_error)));
			assertTrue(screen.isFinishing());
			assertFalse(screen.getPermission());
		}

		// a banned user cannot subscribe again, neither with a new row nor by changing the ban
		try {
			row(banned, ledge, LedgeSubscriber.STATUS_SUB);
			fail("a banned user subscribed");
		} catch (ParseException expected) {
			assertEquals(ParseException.OPERATION_FORBIDDEN, expected.getCode());
		}
		ban.setStatus(LedgeSubscriber.STATUS_SUB);
		try {
			ban.save();
			fail("a ban was lifted by its user");
		} catch (ParseException expected) {
			assertEquals(ParseException.OPERATION_FORBIDDEN, expected.getCode());
		}
	}
}
