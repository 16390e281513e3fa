package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, job 1: a ledge created from the main screen's "+" opens in its details screen. */
@RunWith(RobolectricTestRunner.class)
public class LedgeCreateTest {

	static void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** StartActivity, logged in, starts Main; its "+" starts CreateLedgeActivity. */
	static Intent openCreate() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent main = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		mainActivity.findViewById(R.id.normal_plus).performClick();
		Intent create = shadowOf(mainActivity).getNextStartedActivity();
		assertEquals(CreateLedgeActivity.class.getName(), create.getComponent().getClassName());
		return create;
	}

	static void fill(CreateLedgeActivity create, String name) {
		((EditText) create.findViewById(R.id.act_create_ledge_et_ledge_name)).setText(name);
		((EditText) create.findViewById(R.id.act_create_ledge_et_ledge_description)).setText("the corner shop");
	}

	@Test
	public void aNewPrivateLedgeOpensForItsOwner() throws Exception {
		ParseUser owner = Backend.signUp("creator");
		Intent opener = openCreate();
		CreateLedgeActivity noFix = Robolectric.buildActivity(CreateLedgeActivity.class, opener).setup().get();
		String lost = Backend.unique("Nowhere");
		fill(noFix, lost);
		noFix.findViewById(R.id.act_create_ledge_btn_create).performClick();
		assertEquals(noFix.getString(R.string.gps_settings_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}
		assertEquals(0, new ParseQuery<Ledge>(Ledge.class).whereEqualTo("ledgeName", lost).count());

		setLocation(10.77, 106.70);
		CreateLedgeActivity create = Robolectric.buildActivity(CreateLedgeActivity.class, opener).setup().get();

		create.findViewById(R.id.act_create_ledge_btn_create).performClick();
		assertEquals(create.getString(R.string.toast_ledge_name_missing), ShadowToast.getTextOfLatestToast());
		String name = Backend.unique("Corner");
		((EditText) create.findViewById(R.id.act_create_ledge_et_ledge_name)).setText(name);
		create.findViewById(R.id.act_create_ledge_btn_create).performClick();
		assertEquals(create.getString(R.string.toast_ledge_description_missing), ShadowToast.getTextOfLatestToast());

		create.findViewById(R.id.act_create_ledge_btn_help).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(create.getString(R.string.lock_distance_help), shadowOf(help).getMessage().toString());
		help.dismiss();

		fill(create, name);
		((EditText) create.findViewById(R.id.act_create_ledge_et_ledge_tag)).setText("Coffee,tea");
		((Spinner) create.findViewById(R.id.act_create_ledge_spinner_privacy)).setSelection(2);
		((CheckBox) create.findViewById(R.id.act_create_ledge_cb_lock_distance)).setChecked(true);
		create.findViewById(R.id.act_create_ledge_btn_create).performClick();
		Await.until("the details screen", () -> shadowOf(create).peekNextStartedActivity() != null);
		Intent details = shadowOf(create).getNextStartedActivity();
		assertEquals(LedgeDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertTrue(create.isFinishing());

		Ledge saved = new ParseQuery<Ledge>(Ledge.class).include("ledgeOwner").get(details.getStringExtra("ledgeId"));
		assertEquals(name, saved.getLedgeName());
		assertEquals(owner.getObjectId(), saved.getLedgeOwner().getObjectId());
		assertEquals("Private", saved.getLedgeAccessType());
		assertEquals(Constants.MAXIMUM_RADIUS, saved.getLedgeRange(), 0.01);
		assertFalse(saved.getIsVisibleOutsideRange());
		assertEquals(10.77, saved.getLedgeLocation().getLatitude(), 1e-6);
		assertTrue(saved.getList("searchable").contains("coffee"));
		LedgeSubscriber own = new ParseQuery<LedgeSubscriber>(LedgeSubscriber.class)
				.whereEqualTo("ledgeRelate", saved).whereEqualTo("userRelate", owner).getFirst();
		assertEquals(1, own.getStatus());

		LedgeDetailsActivity screen = Robolectric.buildActivity(LedgeDetailsActivity.class, details).setup().get();
		Await.until("access to the private ledge", () -> screen.getPermission());
		assertEquals(name, screen.toolbar.getTitle().toString());
		assertNotNull(screen.findViewById(R.id.listMessage));
		assertTrue(screen.findViewById(R.id.listMessage).isShown());
	}
}
