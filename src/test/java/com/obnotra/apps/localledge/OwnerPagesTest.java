package com.obnotra.apps.localledge;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.obnotra.apps.localledge.LedgeOpenTest.alert;
import static com.obnotra.apps.localledge.LedgeOpenTest.click;
import static com.obnotra.apps.localledge.LedgeOpenTest.ledge;
import static com.obnotra.apps.localledge.LedgeOpenTest.openDetails;
import static com.obnotra.apps.localledge.LedgeOpenTest.tapPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: the owner pages (subscribers, bans, requests, owners) and the invite by SMS. */
@RunWith(RobolectricTestRunner.class)
public class OwnerPagesTest {

	static final Map<String, String> sessions = new HashMap<String, String>();

	/** A new user, who becomes the current user; as() makes them current again. */
	static ParseUser user(String prefix) throws ParseException {
		ParseUser user = Backend.signUp(prefix);
		sessions.put(user.getObjectId(), user.getSessionToken());
		return user;
	}

	static ParseUser as(ParseUser user) throws ParseException {
		return ParseUser.become(sessions.get(user.getObjectId()));
	}

	/** The user subscribes as the app does (Ledge.notifySubChange: the user and the ledge owner may write). */
	static LedgeSubscriber subscribe(ParseUser user, Ledge ledge) throws Exception {
		as(user);
		Ledge mine = new ParseQuery<Ledge>(Ledge.class).get(ledge.getObjectId());
		mine.setCurUserSubStatus(Ledge.CurUserSubStatus.SUB);
		boolean[] done = { false };
		mine.notifySubChange(e -> done[0] = e == null);
		Await.until("the subscription", () -> done[0]);
		return LedgeSubscriber.createSubcriberStatus(user, ledge).getFirst();
	}

	static int status(LedgeSubscriber row) throws ParseException {
		return new ParseQuery<LedgeSubscriber>(LedgeSubscriber.class).get(row.getObjectId()).getStatus();
	}

	/** The named row of a page's list, bound as the list binds it, or null. */
	static View row(LedgeDetailsActivity screen, int listId, String name) {
		ListView list = (ListView) screen.findViewById(listId);
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			if (LedgeOpenTest.find(v, name) != null) {
				return v;
			}
		}
		return null;
	}

	static View awaitRow(LedgeDetailsActivity screen, int listId, String name) {
		Await.until(name + " listed", () -> row(screen, listId, name) != null);
		return row(screen, listId, name);
	}

	/** Kick or ban: the reason dialog, then its OK. */
	static void reason(View button, String reason) {
		button.performClick();
		ReasonBanKickDialog dialog = (ReasonBanKickDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dl_bk_edt_reason)).setText(reason);
		dialog.getOkButton().performClick();
	}

	static String name(ParseUser user) {
		return user.getString("shownName");
	}

	@Test
	public void subscribersAreKickedAndBannedWithAReason() throws Exception {
		ParseUser owner = user("owner");
		Ledge ledge = ledge("Protected");
		ParseUser kicked = user("kicked"), banned = user("banned"), late = user("late");
		LedgeSubscriber kickedRow = subscribe(kicked, ledge), bannedRow = subscribe(banned, ledge);
		as(owner);
		LedgeOpenTest.here();
		MainActivity main = LedgeOpenTest.openMain();
		LedgeDetailsActivity screen = openDetails(LedgeOpenTest.tapRow(main, R.id.f_the_ledge_list_ledge, ledge), ledge);

		screen.findViewById(R.id.subcriberBottomBtn).performClick();
		reason(awaitRow(screen, R.id.listSubs, name(kicked)).findViewById(R.id.btn_subs_kick), "rude");
		Await.until("the kick", () -> status(kickedRow) == -1);
		reason(awaitRow(screen, R.id.listSubs, name(banned)).findViewById(R.id.btn_subs_ban), "spam");
		Await.until("the ban", () -> status(bannedRow) == 0);
		assertEquals("rude", kickedRow.fetch().getString("reason"));
		assertEquals("spam", bannedRow.fetch().getString("reason"));
		Await.until("both rows gone", () -> row(screen, R.id.listSubs, name(kicked)) == null
				&& row(screen, R.id.listSubs, name(banned)) == null);
		assertTrue(screen.findViewById(R.id.txtheadersubcriber).isShown());

		// pull to refresh: a new subscriber shows
		subscribe(late, ledge);
		as(owner);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container_ledge_subcriber);
		fragment(screen, SubcriberFragment.class).onRefresh();
		awaitRow(screen, R.id.listSubs, name(late));
		assertFalse(swipe.isRefreshing());

		// the Ban page shows the new ban at once
		screen.findViewById(R.id.joiningBottomBtn).performClick();
		awaitRow(screen, R.id.listBans, name(banned));
	}

	static <T extends Fragment> T fragment(LedgeDetailsActivity screen, Class<T> page) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return page.cast(f);
			}
		}
		throw new AssertionError(page.getSimpleName() + " not shown");
	}
}
