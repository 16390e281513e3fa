/*
 * Creates a ledge from the main screen's "+" button and opens it. `create` builds a fresh
 * `CreateLedgeActivity` from the same opener intent each time, fills the name and description, and
 * taps create. The test first checks the refusals: no location, an empty name, then an empty
 * description. After that it fills tags, privacy and the distance lock, creates the ledge, and
 * checks the saved ledge and the details screen it opens.
 */
package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A ledge made from the main screen's "+" opens in its details screen. */
@RunWith(RobolectricTestRunner.class)
public class LedgeCreateTest {

	static CreateLedgeActivity create(Intent opener, String name, String description) {
		// Each call builds a new activity. The returned instance is what the following assertions
		// and further edits act on.
		CreateLedgeActivity create = Robolectric.buildActivity(CreateLedgeActivity.class, opener).setup().get();
		((EditText) create.findViewById(R.id.act_create_ledge_et_ledge_name)).setText(name);
		((EditText) create.findViewById(R.id.act_create_ledge_et_ledge_description)).setText(description);
		create.findViewById(R.id.act_create_ledge_btn_create).performClick();
		return create;
	}

	@Test
	public void aNewPrivateLedgeOpensForItsOwner() throws Exception {
		ParseUser owner = Backend.signUp("creator");
		MainActivity main = LedgeOpenTest.openMain();
		main.findViewById(R.id.normal_plus).performClick();
		Intent opener = shadowOf(main).getNextStartedActivity();
		LedgeOpenTest.opens(opener, CreateLedgeActivity.class);

		// no location: the settings alert, no loading left, nothing saved
		String lost = Backend.unique("Nowhere");
		CreateLedgeActivity create = create(opener, lost, "somewhere");
		assertEquals(create.getString(R.string.gps_settings_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A progress dialog must not be left showing after the location alert.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}
		assertEquals(0, new ParseQuery<Ledge>(Ledge.class).whereEqualTo("ledgeName", lost).count());

		// After `LedgeOpenTest.here()` the form no longer stops at the location alert, so the
		// empty fields are checked next.
		LedgeOpenTest.here();
		create(opener, "", "");
		assertEquals(create.getString(R.string.toast_ledge_name_missing), ShadowToast.getTextOfLatestToast());
		String name = Backend.unique("Corner");
		create = create(opener, name, "");
		assertEquals(create.getString(R.string.toast_ledge_description_missing), ShadowToast.getTextOfLatestToast());
		// The help button shows the lock-distance help as an alert.
		create.findViewById(R.id.act_create_ledge_btn_help).performClick();
		LedgeOpenTest.alert(create.getString(R.string.lock_distance_help));

		((EditText) create.findViewById(R.id.act_create_ledge_et_ledge_description)).setText("the corner shop");
		((EditText) create.findViewById(R.id.act_create_ledge_et_ledge_tag)).setText("Coffee,tea");
		((Spinner) create.findViewById(R.id.act_create_ledge_spinner_privacy)).setSelection(2);
		((CheckBox) create.findViewById(R.id.act_create_ledge_cb_lock_distance)).setChecked(true);
		// Copied into a variable that is never reassigned so the lambda below can capture it.
		CreateLedgeActivity created = create;
		created.findViewById(R.id.act_create_ledge_btn_create).performClick();
		// `peek` leaves the started intent in place, so `getNextStartedActivity` can still take it
		// on the next line.
		Await.until("the details screen", () -> shadowOf(created).peekNextStartedActivity() != null);
		Intent details = shadowOf(created).getNextStartedActivity();
		assertTrue(created.isFinishing());

		// Loads the ledge by the id that the details intent carries.
		Ledge saved = new ParseQuery<Ledge>(Ledge.class).get(details.getStringExtra("ledgeId"));
		assertEquals(name, saved.getLedgeName());
		assertEquals(owner.getObjectId(), saved.getLedgeOwner().getObjectId());
		// Spinner position 2 is saved as "Private". With the distance lock ticked, the range is
		// `MAXIMUM_RADIUS` and the ledge is not visible outside it.
		assertEquals("Private", saved.getLedgeAccessType());
		assertEquals(Constants.MAXIMUM_RADIUS, saved.getLedgeRange(), 0.01);
		assertFalse(saved.getIsVisibleOutsideRange());
		assertEquals(10.77, saved.getLedgeLocation().getLatitude(), 1e-6);
		// The tags "Coffee,tea" are stored in the searchable field in lower case.
		assertTrue(saved.getSearchable().contains("coffee"));
		// the backend made the owner's own subscriber row before the save returned
		assertEquals(1, LedgeSubscriber.createSubcriberStatus(owner, saved).getFirst().getStatus());
		// only its owner may change it
		assertFalse(saved.getACL().getPublicWriteAccess());
		assertTrue(saved.getACL().getWriteAccess(owner));

		LedgeDetailsActivity screen = LedgeOpenTest.openDetails(details, saved);
		assertEquals(name, screen.toolbar.getTitle().toString());
	}
}
