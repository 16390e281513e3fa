package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.EditLedgeDialog;
import com.obnotra.apps.localledge.dialog.ReportDialog;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.Report;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, job 4: the details screen's toolbar menu and bottom buttons. */
@RunWith(RobolectricTestRunner.class)
public class LedgeMenuTest {

	static LedgeDetailsActivity openFromPush(Ledge ledge) {
		LedgeDetailsActivity screen = Robolectric.buildActivity(LedgeDetailsActivity.class,
				LedgeOpenTest.tapPush(ledge.getObjectId(), "chat_notify")).setup().get();
		Await.until("the chat page", () -> screen.getPermission());
		return screen;
	}

	static void menu(LedgeDetailsActivity screen, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = screen.toolbar.getMenu();
		assertTrue(menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theOwnersMenu() throws Exception {
		ParseUser owner = Backend.signUp("owner");
		String ownerToken = owner.getSessionToken();
		Ledge ledge = LedgeOpenTest.ledge("Protected");
		ParseUser kept = Backend.signUp("kept");
		ParseUser dropped = Backend.signUp("dropped");
		ParseUser.become(ownerToken);
		LedgeAccessTest.row(kept, ledge, 1);
		LedgeAccessTest.row(dropped, ledge, 1);
		LedgeDetailsActivity screen = openFromPush(ledge);

		menu(screen, R.id.mnu_ledge_detail_action_subscribe);
		LedgeAccessTest.awaitAlert(screen.getString(R.string.adl_ledge_owner_unsub_warning_mess));

		Await.until("the access code", () -> screen.accessCode.length() > 0);
		menu(screen, R.id.mnu_ledge_detail_action_share_ledge);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.endsWith(AppUtil.urlInvite + ledge.getObjectId() + "&token=" + screen.accessCode));

		menu(screen, R.id.action_description);
		LedgeAccessTest.awaitAlert(ledge.getLedgeDescription());

		menu(screen, R.id.action_report);
		Dialog report = ShadowDialog.getLatestDialog();
		assertTrue(report instanceof ReportDialog);
		report.findViewById(R.id.radio0).performClick();
		((EditText) report.findViewById(R.id.dl_rp_edt_comment)).setText("a fake shop");
		report.findViewById(R.id.btnOk).performClick();
		Await.until("the report", () -> !report.isShowing());
		Report saved = new ParseQuery<Report>(Report.class).whereEqualTo("reportedLedge", ledge).getFirst();
		assertEquals("scam", saved.getString("reportedType"));

		// extra ownership: tick both, untick one; only the ticked one becomes an owner
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		String noList = screen.getString(R.string.request_list_subs_null);
		do {
			ShadowToast.reset();
			menu(screen, R.id.action_extra_ownership);
			Await.until("the ownership dialog", () -> noList.equals(ShadowToast.getTextOfLatestToast())
					|| ShadowAlertDialog.getLatestAlertDialog() != before);
		} while (ShadowAlertDialog.getLatestAlertDialog() == before);
		AlertDialog owners = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter names = owners.getListView().getAdapter();
		for (String name : new String[] { kept.getString("shownName"), dropped.getString("shownName"), dropped.getString("shownName") }) {
			for (int i = 0; i < names.getCount(); i++) {
				if (name.equals(names.getItem(i).toString())) {
					shadowOf(owners).clickOnItem(i);
				}
			}
		}
		click(owners, DialogInterface.BUTTON_NEGATIVE);
		Await.until("the extra owner", () -> ledge.getOwnerRelation().getQuery().find().size() > 0);
		List<ParseUser> extra = ledge.getOwnerRelation().getQuery().find();
		assertEquals(1, extra.size());
		assertEquals(kept.getObjectId(), extra.get(0).getObjectId());

		menu(screen, R.id.action_edit);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertTrue(edit instanceof EditLedgeDialog);
		String renamed = Backend.unique("Renamed");
		((EditText) edit.findViewById(R.id.dl_edit_ledge_et_name)).setText(renamed);
		edit.findViewById(R.id.dl_edit_ledge_btn_ok).performClick();
		Await.until("the new title", () -> renamed.equals(String.valueOf(screen.toolbar.getTitle())));

		int[] buttons = { R.id.subcriberBottomBtn, R.id.joiningBottomBtn, R.id.inviteBottomBtn, R.id.ownerBottomBtn, R.id.chatBottomBtn };
		int[] pages = { 1, 2, 3, 4, 0 };
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			assertEquals(pages[i], screen.viewPager.getCurrentItem());
		}

		menu(screen, R.id.action_delete);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Await.until("the screen to close", () -> screen.isFinishing());
		assertEquals(0, new ParseQuery<Ledge>(Ledge.class).whereEqualTo("objectId", ledge.getObjectId()).count());
		assertEquals(0, new ParseQuery<ParseObject>("LedgeSubscriber").whereEqualTo("ledgeRelate", ledge).count());
	}

	@Test
	public void aReaderSubscribesAndUnsubscribes() throws Exception {
		Backend.signUp("owner");
		Ledge ledge = LedgeOpenTest.ledge("Public");
		ParseUser reader = Backend.signUp("reader");
		LedgeAccessTest.row(reader, ledge, -2); // unsubscribed before: the new row replaces it
		LedgeDetailsActivity screen = openFromPush(ledge);
		Await.until("the owner check", () -> !screen.toolbar.getMenu().findItem(R.id.action_delete).isVisible());
		assertFalse(screen.toolbar.getMenu().findItem(R.id.action_edit).isVisible());

		menu(screen, R.id.mnu_ledge_detail_action_subscribe);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		ParseQuery<LedgeSubscriber> mine = LedgeSubscriber.createSubcriberStatus(reader, ledge);
		Await.until("one subscribed row", () -> mine.count() == 1 && mine.getFirst().getStatus() == 1);

		menu(screen, R.id.mnu_ledge_detail_action_subscribe);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Await.until("the unsubscription", () -> screen.isFinishing());
		assertEquals(-2, mine.getFirst().getStatus());
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
