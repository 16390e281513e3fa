/*
 * Opens `LedgeDetailsActivity` the ways `LedgeOpenTest`'s helpers provide: an invite link through
 * `navigate`, a tapped push, and a row of the main list. It checks who gets in: a non-member asks
 * to join, kicked and banned users are turned away, an owner sees requests, and a reader
 * subscribes and leaves. It also checks the owner's toolbar menu and the bottom bar. `open` only
 * runs `setup` on the screen. `menu` first runs pending main-looper work, so an item's visibility
 * reflects what the screen posted.
 */
package com.obnotra.apps.localledge;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.obnotra.apps.localledge.LedgeOpenTest.alert;
import static com.obnotra.apps.localledge.LedgeOpenTest.click;
import static com.obnotra.apps.localledge.LedgeOpenTest.latest;
import static com.obnotra.apps.localledge.LedgeOpenTest.ledge;
import static com.obnotra.apps.localledge.LedgeOpenTest.link;
import static com.obnotra.apps.localledge.LedgeOpenTest.navigate;
import static com.obnotra.apps.localledge.LedgeOpenTest.openDetails;
import static com.obnotra.apps.localledge.LedgeOpenTest.tapPush;
import static com.obnotra.apps.localledge.LedgeOpenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.RequestLedgeDialog;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.obnotra.apps.localledge.objects.Report;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Who gets the chat, and the details screen's menu and bottom buttons. */
@RunWith(RobolectricTestRunner.class)
public class LedgeDetailsTest {

	/**
	 * Builds the screen with `setup` only, without making it visible.
	 */
	static LedgeDetailsActivity open(Intent intent) {
		return Robolectric.buildActivity(LedgeDetailsActivity.class, intent).setup().get();
	}

	static void menu(LedgeDetailsActivity screen, int id) {
		// Runs posted main-looper work first, because the toolbar's item visibility can be set by
		// posted work.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = screen.toolbar.getMenu();
		// Asserts the item is visible before acting, so a hidden item fails the test instead of
		// being performed anyway.
		assertTrue(menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void aNonMemberAsksOnceAndTheOwnerSeesTheRequest() throws Exception {
		String owner = Backend.signUp("owner").getSessionToken();
		Ledge ledge = ledge("Protected");
		ParseUser asker = Backend.signUp("asker");

		// The asker is the current user and not a member, so a Protected ledge opened by link
		// shows the request dialog and withholds permission.
		LedgeDetailsActivity first = open(navigate(link(ledge.getObjectId())));
		Await.until("the request dialog", () -> ShadowDialog.getLatestDialog() instanceof RequestLedgeDialog);
		assertFalse(first.getPermission());
		Dialog request = ShadowDialog.getLatestDialog();
		((EditText) request.findViewById(R.id.drl_edt_message)).setText("let me in");
		request.findViewById(R.id.drl_btn_ok).performClick();
		// Sending the request closes the screen. The saved request must carry the typed message.
		Await.until("the request sent", () -> first.isFinishing());
		assertEquals(first.getString(R.string.request_done_sent), ShadowToast.getTextOfLatestToast());
		LedgeSubscriberRequest sent = new ParseQuery<LedgeSubscriberRequest>(LedgeSubscriberRequest.class)
				.whereEqualTo("ledgeRelate", ledge).whereEqualTo("userRequest", asker).getFirst();
		assertEquals("let me in", sent.getComment());

		LedgeDetailsActivity again = open(navigate(link(ledge.getObjectId())));
		// A second visit only says the request was already sent. Confirming closes the screen.
		click(alert(again.getString(R.string.request_already_dialog)), BUTTON_POSITIVE);
		assertTrue(again.isFinishing());

		ParseUser.become(owner);
		// As the owner, a tapped request push opens the page at index 3, and the badge shows the
		// one pending request.
		LedgeDetailsActivity owned = open(tapPush(ledge.getObjectId(), "request_notify"));
		TextView badge = (TextView) owned.findViewById(R.id.tvCountRequest);
		Await.until("the request badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		assertTrue(owned.getPermission());
		assertEquals(3, owned.viewPager.getCurrentItem());
		// the bottom bar at the default 320 dp width: a label a line, and the count beside "Requests"
		shadowOf(Looper.getMainLooper()).idle();
		// Each label must fit on one line. The native graphics mode makes `getLineCount` measure
		// real text, and the badge must get a non-zero width.
		for (int label : new int[] { R.id.chatBottomBtnText, R.id.subcriberBottomBtnTxt, R.id.joiningBottomBtnTxt,
				R.id.inviteBottomBtnTxt, R.id.ownerBottomBtnText }) {
			assertEquals(1, ((TextView) owned.findViewById(label)).getLineCount());
		}
		assertTrue(badge.getWidth() > 0);
	}

	@Test
	public void kickedAndBannedUsersAreTurnedAway() throws Exception {
		String owner = Backend.signUp("owner").getSessionToken();
		Ledge ledge = ledge("Public");
		ParseUser kicked = Backend.signUp("kicked");
		String kickedSession = kicked.getSessionToken();
		ParseUser banned = Backend.signUp("banned");
		String bannedSession = banned.getSessionToken();
		// The owner writes the kick and ban rows, because they are written after becoming the
		// owner's session.
		ParseUser.become(owner);
		row(kicked, ledge, LedgeSubscriber.STATUS_KICK);
		row(banned, ledge, LedgeSubscriber.STATUS_BAN);

		for (String away : new String[] { kickedSession, bannedSession }) {
			ParseUser.become(away);
			LedgeDetailsActivity screen = open(navigate(link(ledge.getObjectId())));
			// Both the kicked and the banned user get the same alert, and confirming it closes the
			// screen.
			click(alert(screen.getString(R.string.toast_sub_unsub_error)), BUTTON_POSITIVE);
			assertTrue(screen.isFinishing());
		}

		// from the list twice: leaving the screen keeps the kick on the list's ledge
		ParseUser.become(kickedSession);
		LedgeOpenTest.here();
		MainActivity main = LedgeOpenTest.openMain();
		for (int i = 0; i < 2; i++) {
			// Each pass opens the ledge from the main list's row. The screen is then paused,
			// stopped and destroyed, so the second pass checks the ledge after a full exit.
			ActivityController<LedgeDetailsActivity> screen = Robolectric.buildActivity(LedgeDetailsActivity.class,
					LedgeOpenTest.tapRow(main, R.id.f_the_ledge_list_ledge, ledge)).setup();
			click(alert(main.getString(R.string.toast_sub_unsub_error)), BUTTON_POSITIVE);
			assertTrue(screen.get().isFinishing());
			screen.pause().stop().destroy();
		}

		try {
			// Made after becoming the kicked user's session. The backend must answer a subscribed
			// row for the banned user with `OPERATION_FORBIDDEN`; any other outcome fails.
			row(banned, ledge, LedgeSubscriber.STATUS_SUB);
			fail("a banned user subscribed again");
		} catch (ParseException expected) {
			assertEquals(ParseException.OPERATION_FORBIDDEN, expected.getCode());
		}
	}

	@Test
	public void theOwnersMenu() throws Exception {
		String owner = Backend.signUp("owner").getSessionToken();
		Ledge ledge = ledge("Protected");
		ParseUser kept = Backend.signUp("kept"), dropped = Backend.signUp("dropped");
		ParseUser.become(owner);
		row(kept, ledge, 1);
		row(dropped, ledge, 1);
		AppUtil.getInstance().setCurrentListLedge(null); // no nearby list loaded: opened from a push
		LedgeDetailsActivity screen = openDetails(tapPush(ledge.getObjectId(), "chat_notify"), ledge);

		// For the owner, the subscribe item only warns that an owner cannot unsubscribe.
		menu(screen, R.id.mnu_ledge_detail_action_subscribe);
		alert(screen.getString(R.string.adl_ledge_owner_unsub_warning_mess));
		menu(screen, R.id.action_description);
		alert(ledge.getLedgeDescription());

		// Sharing needs the access code, which loads asynchronously, so the test waits for it
		// first.
		Await.until("the access code", () -> screen.accessCode.length() > 0);
		menu(screen, R.id.mnu_ledge_detail_action_share_ledge);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// The shared text sits in the chooser's wrapped intent and ends with the invite link built
		// from the ledge id and the access code.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.endsWith(AppUtil.urlInvite + ledge.getObjectId() + "&token=" + screen.accessCode));

		menu(screen, R.id.action_report);
		Dialog report = ShadowDialog.getLatestDialog();
		// The first reason is stored as "scam", and the Report row must not be writable by the
		// public.
		report.findViewById(R.id.radio0).performClick();
		report.findViewById(R.id.btnOk).performClick();
		Await.until("the report", () -> !report.isShowing());
		Report sent = new ParseQuery<Report>(Report.class).whereEqualTo("reportedLedge", ledge).getFirst();
		assertEquals("scam", sent.getString("reportedType"));
		assertFalse(sent.getACL().getPublicWriteAccess());

		// extra ownership: tick both, untick one; only the ticked one becomes an owner
		menu(screen, R.id.action_extra_ownership); // the subscribers loaded long before the report
		Await.until("the ownership dialog", () -> latest(d -> d.getListView() != null) != null);
		AlertDialog owners = latest(d -> d.getListView() != null);
		ListAdapter names = owners.getListView().getAdapter();
		// `kept` is clicked once and `dropped` twice, so `dropped` is ticked and then unticked.
		// Confirming with the negative button must leave only `kept` in the owner relation.
		for (ParseUser user : new ParseUser[] { kept, dropped, dropped }) {
			for (int i = 0; i < names.getCount(); i++) {
				if (user.getString("shownName").equals(names.getItem(i).toString())) {
					shadowOf(owners).clickOnItem(i);
				}
			}
		}
		click(owners, BUTTON_NEGATIVE);
		Await.until("the extra owner", () -> ledge.getOwnerRelation().getQuery().count() > 0);
		List<ParseUser> extra = ledge.getOwnerRelation().getQuery().find();
		assertEquals(1, extra.size());
		assertEquals(kept.getObjectId(), extra.get(0).getObjectId());

		menu(screen, R.id.action_edit);
		Dialog edit = ShadowDialog.getLatestDialog();
		String renamed = Backend.unique("Renamed");
		((EditText) edit.findViewById(R.id.dl_edit_ledge_et_name)).setText(renamed);
		edit.findViewById(R.id.dl_edit_ledge_btn_ok).performClick();
		Await.until("the new title", () -> renamed.equals(String.valueOf(screen.toolbar.getTitle())));

		int[] buttons = { R.id.subcriberBottomBtn, R.id.joiningBottomBtn, R.id.inviteBottomBtn, R.id.ownerBottomBtn, R.id.chatBottomBtn };
		// Each bottom button selects the next page in turn, wrapping to 0: subscriber 1, joining
		// 2, invite 3, owner 4, chat 0.
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			assertEquals((i + 1) % 5, screen.viewPager.getCurrentItem());
		}

		menu(screen, R.id.action_delete);
		// Confirming the delete closes the screen. The ledge and every `LedgeSubscriber` row of it
		// must be gone from the backend.
		click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
		Await.until("the screen to close", () -> screen.isFinishing());
		assertEquals(0, new ParseQuery<Ledge>(Ledge.class).whereEqualTo("objectId", ledge.getObjectId()).count());
		assertEquals(0, new ParseQuery<ParseObject>("LedgeSubscriber").whereEqualTo("ledgeRelate", ledge).count());
	}

	@Test
	public void aReaderSubscribesAndUnsubscribes() throws Exception {
		Backend.signUp("owner");
		Ledge ledge = ledge("Public");
		ParseUser reader = Backend.signUp("reader");
		row(reader, ledge, -2); // unsubscribed before: a new row replaces it
		// The owner list is seeded with the reader. The wait below sees the screen's owner check
		// replace it with an empty list, so the reader is not treated as an owner.
		AppUtil.getInstance().setParseUserOwner(Collections.singletonList(reader)); // another ledge's owners
		LedgeDetailsActivity screen = openDetails(tapPush(ledge.getObjectId(), "chat_notify"), ledge);
		Await.until("the owner check", () -> AppUtil.getInstance().getParseUserOwner().isEmpty());
		assertFalse(screen.toolbar.getMenu().findItem(R.id.action_delete).isVisible());
		assertFalse(screen.toolbar.getMenu().findItem(R.id.action_edit).isVisible());

		menu(screen, R.id.mnu_ledge_detail_action_subscribe);
		// The negative button subscribes. A count of exactly 1 shows the new status-1 row replaced
		// the earlier -2 row instead of being added beside it.
		click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
		ParseQuery<LedgeSubscriber> mine = LedgeSubscriber.createSubcriberStatus(reader, ledge);
		Await.until("one subscribed row", () -> mine.count() == 1 && mine.getFirst().getStatus() == 1);
		Await.drained(); // the screen has the answer too: the menu item now unsubscribes

		menu(screen, R.id.mnu_ledge_detail_action_subscribe);
		// The positive button unsubscribes. The row goes back to -2, the screen closes, and
		// `MainActivity` starts.
		click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
		Await.until("the unsubscription", () -> screen.isFinishing());
		assertEquals(-2, mine.getFirst().getStatus());
		LedgeOpenTest.opens(shadowOf(screen).getNextStartedActivity(), MainActivity.class);
	}
}
