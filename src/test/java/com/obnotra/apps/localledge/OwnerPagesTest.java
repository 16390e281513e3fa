/*
 * Drives the ledge details screen's owner pages under Robolectric against the test backend, and
 * checks both what the lists show and what rows the backend then stores. The helpers set up state
 * the way the app itself does: subscribe and request log in as the user and call the model's own
 * network methods, then wait on a flag. Because of this, each test logs the owner back in before
 * acting as owner, so the session user at each step matters. row and awaitRow find a list entry by
 * binding every adapter item fresh and searching it for a user's shown name. reason drives the
 * kick/ban dialog, fragment finds a page so a test can call its onRefresh directly, and Phone
 * feeds contacts to the SMS invite.
 */
package com.obnotra.apps.localledge;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.obnotra.apps.localledge.LedgeOpenTest.alert;
import static com.obnotra.apps.localledge.LedgeOpenTest.click;
import static com.obnotra.apps.localledge.LedgeOpenTest.ledge;
import static com.obnotra.apps.localledge.LedgeOpenTest.openDetails;
import static com.obnotra.apps.localledge.LedgeOpenTest.tapPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.InviteDialog;
import com.obnotra.apps.localledge.dialog.ReasonBanKickDialog;
import com.obnotra.apps.localledge.fragments.RequestFragment;
import com.obnotra.apps.localledge.fragments.SubcriberFragment;
import com.obnotra.apps.localledge.objects.Contact;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner pages (subscribers, bans, requests, owners) and the invite by SMS. */
@RunWith(RobolectricTestRunner.class)
public class OwnerPagesTest {

	/** The user subscribes as the app does (Ledge.notifySubChange: the user and the ledge owner may write). */
	static LedgeSubscriber subscribe(ParseUser user, Ledge ledge) throws Exception {
		Backend.logIn(user);
		// The ledge is re-fetched under this user's session and its sub status set there, so the
		// caller's Ledge object is left unchanged.
		Ledge mine = new ParseQuery<Ledge>(Ledge.class).get(ledge.getObjectId());
		mine.setCurUserSubStatus(Ledge.CurUserSubStatus.SUB);
		// A one-element array lets the lambda set a flag; it turns true only when the callback's
		// error is null, so a failed save never satisfies the wait.
		boolean[] done = { false };
		mine.notifySubChange(e -> done[0] = e == null);
		Await.until("the subscription", () -> done[0]);
		// getFirst throws ParseException when no row matches, so a subscription that stored
		// nothing fails the calling test here.
		return LedgeSubscriber.createSubcriberStatus(user, ledge).getFirst();
	}

	static int status(LedgeSubscriber row) throws ParseException {
		// Reads the status from a fresh query by id, not from the caller's object, so the value is
		// what the screen saved to the backend.
		return new ParseQuery<LedgeSubscriber>(LedgeSubscriber.class).get(row.getObjectId()).getStatus();
	}

	/** The named row of a page's list, bound as the list binds it, or null. */
	static View row(LedgeDetailsActivity screen, int listId, String name) {
		ListView list = (ListView) screen.findViewById(listId);
		// A missing list (page not shown yet) or an unset adapter gives null instead of an
		// exception, so awaitRow can keep polling until the page appears.
		ListAdapter a = list == null ? null : list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// A null convertView makes the adapter build a new view for each item, so the returned
			// view is not one recycled for another row.
			View v = a.getView(i, null, list);
			if (LedgeOpenTest.find(v, name) != null) {
				return v;
			}
		}
		return null;
	}

	static View awaitRow(LedgeDetailsActivity screen, int listId, String name) {
		// The view found inside the predicate is discarded, so the row is bound again once the
		// wait ends.
		Await.until(name + " listed", () -> row(screen, listId, name) != null);
		return row(screen, listId, name);
	}

	/** Kick or ban: the reason dialog, then its OK. */
	static void reason(View button, String reason) {
		button.performClick();
		// This relies on the click having just shown the reason dialog; the text is set before OK
		// because the tests later expect the typed reason on the saved row.
		ReasonBanKickDialog dialog = (ReasonBanKickDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dl_bk_edt_reason)).setText(reason);
		dialog.getOkButton().performClick();
	}

	static String name(ParseUser user) {
		// Rows are matched on this shown name, not on the username.
		return user.getString("shownName");
	}

	@Test
	public void subscribersAreKickedAndBannedWithAReason() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		Ledge ledge = ledge("Protected");
		ParseUser kicked = Backend.signUp("kicked"), banned = Backend.signUp("banned"), late = Backend.signUp("late");
		// Two members subscribe before the screen opens; late subscribes only afterwards, to check
		// that pull to refresh picks up a new row.
		LedgeSubscriber kickedRow = subscribe(kicked, ledge), bannedRow = subscribe(banned, ledge);
		Backend.logIn(owner);
		LedgeOpenTest.here();
		MainActivity main = LedgeOpenTest.openMain();
		LedgeDetailsActivity screen = openDetails(LedgeOpenTest.tapRow(main, R.id.f_the_ledge_list_ledge, ledge), ledge);

		screen.findViewById(R.id.subcriberBottomBtn).performClick();
		// Kick and ban go through the same dialog; the test then waits for the stored status,
		// which it expects to be -1 after a kick and 0 after a ban.
		reason(awaitRow(screen, R.id.listSubs, name(kicked)).findViewById(R.id.btn_subs_kick), "rude");
		Await.until("the kick", () -> status(kickedRow) == -1);
		reason(awaitRow(screen, R.id.listSubs, name(banned)).findViewById(R.id.btn_subs_ban), "spam");
		Await.until("the ban", () -> status(bannedRow) == 0);
		// fetch reloads each row, so the reasons are read back from the backend.
		assertEquals("rude", kickedRow.fetch().getString("reason"));
		assertEquals("spam", bannedRow.fetch().getString("reason"));
		// Kicked and banned users both leave the Subscribers list: once both are gone, the empty
		// header shows and the adapter holds no rows.
		Await.until("no subscriber left", () -> screen.findViewById(R.id.txtheadersubcriber).isShown());
		assertEquals(0, ((ListView) screen.findViewById(R.id.listSubs)).getAdapter().getCount());

		// pull to refresh: a new subscriber shows
		subscribe(late, ledge);
		// subscribe left late logged in, so the owner logs back in before the refresh queries.
		Backend.logIn(owner);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container_ledge_subcriber);
		// The spinner is turned on by hand and onRefresh called directly, as a swipe would do; the
		// refresh must turn it off once the reload lands.
		swipe.setRefreshing(true);
		fragment(screen, SubcriberFragment.class).onRefresh();
		awaitRow(screen, R.id.listSubs, name(late));
		assertFalse(swipe.isRefreshing());

		// the Ban page shows the new ban at once
		screen.findViewById(R.id.joiningBottomBtn).performClick();
		// The ban made on the Subscribers page must already be on the Ban page, with no refresh in
		// between.
		awaitRow(screen, R.id.listBans, name(banned));
	}

	@Test
	public void anUnbannedUserGetsBackIn() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		Ledge ledge = ledge("Public");
		ParseUser banned = Backend.signUp("banned");
		LedgeSubscriber row = subscribe(banned, ledge);
		Backend.logIn(owner);
		// The ban is written straight to the row as owner rather than through the dialog, so only
		// the Ban page's unban is exercised.
		row.setStatus(LedgeSubscriber.STATUS_BAN);
		row.save();
		LedgeDetailsActivity screen = openDetails(tapPush(ledge.getObjectId(), "chat_notify"), ledge);

		screen.findViewById(R.id.joiningBottomBtn).performClick();
		awaitRow(screen, R.id.listBans, name(banned)).findViewById(R.id.btn_ban_unban).performClick();
		// Unbanning deletes the subscriber row instead of changing its status, so the count drops
		// to zero.
		Await.until("the row deleted", () -> LedgeSubscriber.createSubcriberStatus(banned, ledge).count() == 0);
		Await.until("the Ban page empty", () -> screen.findViewById(R.id.txtheaderban).isShown());

		// Reopening the ledge as the unbanned user checks that the details screen opens for them
		// again.
		Backend.logIn(banned);
		openDetails(tapPush(ledge.getObjectId(), "chat_notify"), ledge);
	}

	/** As LedgeDetailsActivity's request dialog sends one. */
	static LedgeSubscriberRequest request(ParseUser user, Ledge ledge, String message) throws Exception {
		Backend.logIn(user);
		boolean[] done = { false };
		LedgeSubscriberRequest.doRequest(user, ledge, message, e -> done[0] = e == null);
		Await.until("the request", () -> done[0]);
		// Queried by user and ledge, so getFirst finds this call's request as long as the user has
		// no earlier one on the ledge.
		return new ParseQuery<LedgeSubscriberRequest>(LedgeSubscriberRequest.class).whereEqualTo("userRequest", user)
				.whereEqualTo("ledgeRelate", ledge).getFirst();
	}

	@Test
	public void anAcceptedRequestLetsTheUserIn() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		Ledge ledge = ledge("Private");
		ParseUser accepted = Backend.signUp("accepted"), ignored = Backend.signUp("ignored"), cheat = Backend.signUp("cheat");
		LedgeSubscriberRequest yes = request(accepted, ledge, "let me in"), no = request(ignored, ledge, "");
		// only an owner's accept lets a user in: a requester's own does not
		LedgeSubscriberRequest own = request(cheat, ledge, "");
		// The stored request allows no public write, but the ledge owner may write it.
		assertFalse(yes.getACL().getPublicWriteAccess());
		assertTrue(yes.getACL().getWriteAccess(owner));
		// The requester's own save of status 1 goes through (it is not expected to throw), yet the
		// count checks below show it creates no subscriber row.
		own.setStatus(1);
		own.save();
		Backend.logIn(owner);
		LedgeDetailsActivity screen = LedgeDetailsTest.open(tapPush(ledge.getObjectId(), "request_notify"));

		// Ignore needs no confirmation and leaves status -1; accept first shows an alert holding
		// the request's message, and OK there sets status 1.
		awaitRow(screen, R.id.listInvite, name(ignored)).findViewById(R.id.btn_request_ignore).performClick();
		Await.until("the ignore", () -> no.fetch().getInt("status") == -1);
		awaitRow(screen, R.id.listInvite, name(accepted)).findViewById(R.id.btn_request_accept).performClick();
		click(alert("let me in"), BUTTON_POSITIVE);
		Await.until("the accept", () -> yes.fetch().getInt("status") == 1);
		Await.until("no request left", () -> screen.findViewById(R.id.txtheaderrequest).isShown());
		// Only the accepted user gets a subscriber row, with status 1; the ignored user and the
		// self-accepted one get none.
		assertEquals(1, LedgeSubscriber.createSubcriberStatus(accepted, ledge).getFirst().getStatus());
		assertEquals(0, LedgeSubscriber.createSubcriberStatus(ignored, ledge).count());
		assertEquals(0, LedgeSubscriber.createSubcriberStatus(cheat, ledge).count());

		// pull to refresh: a request sent since shows
		ParseUser late = Backend.signUp("late");
		request(late, ledge, "");
		Backend.logIn(owner);
		// Unlike the Subscribers refresh, only the new row is checked here, not the spinner.
		fragment(screen, RequestFragment.class).onRefresh();
		awaitRow(screen, R.id.listInvite, name(late));

		Backend.logIn(accepted);
		openDetails(tapPush(ledge.getObjectId(), "chat_notify"), ledge);
	}

	@Test
	public void extraOwnersKickAndTheOwnerRemovesOne() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		Ledge ledge = ledge("Protected");
		ParseUser helper = Backend.signUp("helper"), dropped = Backend.signUp("dropped"), member = Backend.signUp("member");
		LedgeSubscriber memberRow = subscribe(member, ledge);
		subscribe(helper, ledge); // the owner picks extra owners among the subscribers
		subscribe(dropped, ledge);
		Backend.logIn(owner);
		// Both users are added to the owner relation and saved while the owner is logged in.
		ledge.getOwnerRelation().add(helper);
		ledge.getOwnerRelation().add(dropped);
		ledge.save();

		Backend.logIn(helper);
		LedgeDetailsActivity screen = openDetails(tapPush(ledge.getObjectId(), "chat_notify"), ledge);
		// The helper, now an extra owner, sees the owner tab menu and can kick a member with a
		// reason like the owner.
		Await.until("the owner pages", () -> screen.findViewById(R.id.act_ledge_details_tab_menu_owner).isShown());
		screen.findViewById(R.id.subcriberBottomBtn).performClick();
		reason(awaitRow(screen, R.id.listSubs, name(member)).findViewById(R.id.btn_subs_kick), "off topic");
		Await.until("the extra owner's kick", () -> status(memberRow) == -1);

		Backend.logIn(owner);
		LedgeDetailsActivity owned = openDetails(tapPush(ledge.getObjectId(), "chat_notify"), ledge);
		owned.findViewById(R.id.ownerBottomBtn).performClick();
		awaitRow(owned, R.id.listOwner, name(helper));
		awaitRow(owned, R.id.listOwner, name(dropped)).findViewById(R.id.adapter_owner_del).performClick();
		// The confirm alert names the owner by username, not by shown name.
		click(alert("Delete owner " + dropped.getUsername()), BUTTON_POSITIVE);
		Await.until("the owner removed", () -> row(owned, R.id.listOwner, name(dropped)) == null);
		// Queried from the backend after the removal: only the helper is left in the relation.
		List<ParseUser> left = ledge.getOwnerRelation().getQuery().find();
		assertEquals(1, left.size());
		assertEquals(helper.getObjectId(), left.get(0).getObjectId());

		// on the owner's next ledge, where the extra owner only subscribes, the Subscribers page lists them
		Ledge other = ledge("Protected");
		subscribe(helper, other);
		Backend.logIn(owner);
		LedgeDetailsActivity next = openDetails(tapPush(other.getObjectId(), "chat_notify"), other);
		// Waits until the shared owner list in AppUtil is this ledge's list, which is empty,
		// rather than one left from the earlier ledge, before opening the Subscribers page.
		Await.until("this ledge's owners", () -> AppUtil.getInstance().getParseUserOwner() != null
				&& AppUtil.getInstance().getParseUserOwner().isEmpty());
		next.findViewById(R.id.subcriberBottomBtn).performClick();
		awaitRow(next, R.id.listSubs, name(helper));

		// a removed owner may no longer change the ledge's rows
		Backend.logIn(dropped);
		// The member's row is loaded as the removed owner; saving it is expected to fail with
		// OBJECT_NOT_FOUND, the code Parse returns when an ACL refuses an update.
		LedgeSubscriber theirs = new ParseQuery<LedgeSubscriber>(LedgeSubscriber.class).get(memberRow.getObjectId());
		theirs.setStatus(LedgeSubscriber.STATUS_BAN);
		try {
			theirs.save();
			fail("a removed owner banned a member");
		} catch (ParseException expected) {
			assertEquals(ParseException.OBJECT_NOT_FOUND, expected.getCode());
		}
	}

	/** The phone's contacts: one Phone row per {name, number}. */
	public static class Phone extends ContentProvider {
		/**
		 * Each entry is {name, number}; a null number is allowed and passes through to the cursor
		 * as null.
		 */
		final List<String[]> rows = new ArrayList<String[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns come from the caller's projection, while each row supplies four values (row
			// index, name, number, number). MatrixCursor rejects rows of another width, so the
			// app's query must ask for exactly four columns in that order.
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < rows.size(); i++) {
				String[] r = rows.get(i);
				c.addRow(new Object[] { i, r[0], r[1], r[1] });
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void theInviteTextsTheLinkToAContact() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		Ledge ledge = ledge("Protected");
		ParseUser asker = Backend.signUp("asker");
		request(asker, ledge, "");
		Backend.logIn(owner);
		// The access code is read as owner before the screen opens, so the page's loaded code can
		// be compared with it.
		String token = LedgeOpenTest.accessCode(ledge);
		Phone phone = new Phone();
		// The provider is registered before the screen opens so that contact queries reach it; it
		// has no rows at first.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, phone);
		LedgeDetailsActivity screen = openDetails(tapPush(ledge.getObjectId(), "chat_notify"), ledge);
		Await.until("the owner pages", () -> screen.findViewById(R.id.act_ledge_details_tab_menu_owner).isShown());
		View invite = screen.findViewById(R.id.inviteBottomBtn);
		// The first tap shows the page and loads its access code and requests; each later tap
		// opens the InviteDialog.
		invite.performClick();
		Await.until("the access code", () -> token.equals(fragment(screen, RequestFragment.class).accessCode));
		awaitRow(screen, R.id.listInvite, name(asker));

		invite.performClick();
		((InviteDialog) ShadowDialog.getLatestDialog()).getListChoice().performItemClick(null, 0, 0);
		// With no contacts, choosing the first option shows the not-found toast.
		assertEquals(screen.getString(R.string.toast_not_found_any_contacts), ShadowToast.getTextOfLatestToast());

		// One contact with a number and one without, to cover both outcomes of a tap.
		phone.rows.add(new String[] { "Ann", "+15550100" });
		phone.rows.add(new String[] { "Bob", null });
		invite.performClick();
		((InviteDialog) ShadowDialog.getLatestDialog()).getButtonOk().performClick();
		// OK fills the same listInvite list with contacts, replacing the requests shown there.
		ListView contacts = (ListView) screen.findViewById(R.id.listInvite);
		assertEquals("Ann", ((Contact) contacts.getAdapter().getItem(0)).getName());
		contacts.performItemClick(null, 0, 0);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+15550100", sms.getDataString());
		String body = sms.getStringExtra("sms_body");
		// The SMS body must contain the ledge name and end with the invite URL, the ledge id and
		// the access token.
		assertTrue(body, body.contains(ledge.getLedgeName()) && body.endsWith(AppUtil.urlInvite + ledge.getObjectId() + "&token=" + token));
		// Tapping the contact without a number shows a toast instead of starting an SMS.
		contacts.performItemClick(null, 1, 1);
		assertEquals(screen.getString(R.string.toast_not_found_number_for_this_person), ShadowToast.getTextOfLatestToast());

		// pull to refresh brings back the requests: a tap on one texts no contact
		fragment(screen, RequestFragment.class).onRefresh();
		awaitRow(screen, R.id.listInvite, name(asker));
		contacts.performItemClick(null, 0, 0);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	static <T extends Fragment> T fragment(LedgeDetailsActivity screen, Class<T> page) {
		// Returns the first fragment of the given class; null entries fail isInstance, and if none
		// matches, the AssertionError fails the calling test.
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return page.cast(f);
			}
		}
		throw new AssertionError(page.getSimpleName() + " not shown");
	}
}
