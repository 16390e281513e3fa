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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.RequestLedgeDialog;
import com.obnotra.apps.localledge.fragments.TheLedgeFragment;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Ledge page of the main screen, from the app's start with a logged-in user, against the live backend. */
@RunWith(RobolectricTestRunner.class)
public class TheLedgePageTest {
	static final Random RANDOM = new Random();
	ActivityController<MainActivity> controller;
	MainActivity main;
	ParseUser me;

	@Before
	public void clearCountry() {
		// static state the app keeps per process
		AppUtil.bIsUSA = AppUtil.bIsBrazil = AppUtil.bIsVietNam = false;
		TheLedgeFragment.isSearchMode = false;
	}

	/** The device's last known GPS fix. */
	static void place(double lat, double lng) {
		Context ctx = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** A ledge of the current user, saved with the fields CreateLedgeActivity adds to Backend.ledge's. */
	static Ledge ledge(String access, double lat, double lng, boolean visibleOutsideRange) throws Exception {
		Ledge ledge = Backend.ledge(access, lat, lng);
		String tag = Backend.unique("tag");
		ledge.addTagKeywords(new String[] { tag });
		ledge.put("searchable", Arrays.asList(ledge.getSearchableName(), tag));
		ledge.setIsVisibleOutsideRange(visibleOutsideRange);
		ledge.put("subscriberCount", 1);
		ledge.put("joiningCount", 0);
		ledge.save();
		return ledge;
	}

	/** The owner's own subscriber row, as the backend makes it when a ledge is created. */
	static void ownRow(Ledge ledge) throws Exception {
		LedgeSubscriber row = new LedgeSubscriber();
		row.put("userRelate", ParseUser.getCurrentUser());
		row.put("ledgeRelate", ledge);
		row.put("status", 1);
		row.save();
	}

	/** StartActivity with a logged-in user, then the MainActivity it starts. */
	MainActivity startMain() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		main = controller.get();
		return main;
	}

	static int position(ListView list, Ledge ledge) {
		if (list.getAdapter() == null) {
			return -1;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Ledge) list.getAdapter().getItem(i)).getObjectId().equals(ledge.getObjectId())) {
				return i;
			}
		}
		return -1;
	}

	static View row(ListView list, Ledge ledge) {
		return list.getAdapter().getView(position(list, ledge), null, list);
	}

	<T extends View> T view(int id) {
		return (T) main.findViewById(id);
	}

	@Test
	public void listsNearbyLedgesOfOthersAndMyOwnInMilesInTheUs() throws Exception {
		double lat = 37 + RANDOM.nextDouble() * 2, lng = -100 + RANDOM.nextDouble() * 3;
		Backend.signUp("owner");
		Ledge near = ledge("Public", lat, lng, false);
		Ledge closed = ledge("Private", lat, lng, true);
		Ledge outOfItsRange = ledge("Protected", lat + 0.03, lng, false); // 2 miles, range 1 mile
		Ledge seenFromAfar = ledge("Public", lat + 0.15, lng, true); // 10 miles
		Ledge far = ledge("Public", lat + 0.9, lng, true); // 62 miles
		me = Backend.signUp("me");
		Ledge mine = ledge("Private", lat, lng, false);
		ownRow(mine);
		place(lat, lng);

		startMain();
		ListView list = view(R.id.f_the_ledge_list_ledge);
		Await.until("the ledges around me", () -> position(list, near) >= 0);
		assertEquals(0, position(list, mine));
		assertTrue(position(list, seenFromAfar) > 0);
		assertEquals(-1, position(list, closed));
		assertEquals(-1, position(list, outOfItsRange));
		assertEquals(-1, position(list, far));
		TextView distance = view(R.id.f_the_ledge_tv_distance);
		Await.until("miles", () -> distance.getText().toString().equals("50.00 miles"));
		assertEquals(View.GONE, view(R.id.f_the_ledge_tv_no_ledge).getVisibility());

		// the user's place, saved by the main screen
		ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
		ParseGeoPoint where = saved.getParseGeoPoint("location");
		assertEquals(lat, where.getLatitude(), 1e-6);
		// Robolectric's geocoder knows no address, so country and city are saved blank
		assertEquals("", saved.getString("country"));
		assertEquals("", saved.getString("city"));

		// world mode widens the range to 1275 miles and reloads
		CheckBox world = view(R.id.f_the_ledge_cb_world_mode);
		world.performClick();
		assertEquals("1275.00 miles", distance.getText().toString());
		Await.until("the far ledge", () -> position(list, far) >= 0);

		// in the US every fifth row, from the first, carries the test ad of the ads stand-in
		View adRow = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, adRow.findViewById(R.id.item_fb_native_ads_rl_wrapper).getVisibility());
		TextView adTitle = (TextView) adRow.findViewById(R.id.item_fb_native_ads_tv_title);
		Await.until("the test ad", () -> adTitle.getText().toString().equals("Test ad"));
		assertEquals(View.GONE, row(list, near).findViewById(R.id.item_fb_native_ads_rl_wrapper).getVisibility());
	}

	TheLedgeFragment theLedgeFragment() {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof TheLedgeFragment) {
				return (TheLedgeFragment) f;
			}
		}
		throw new AssertionError("no TheLedgeFragment");
	}

	@Test
	public void showsNoLedgeInMetresOrKilometresAndReloadsOnPullAndOnRelease() throws Exception {
		double lat = -30 + RANDOM.nextDouble() * 10, lng = 120 + RANDOM.nextDouble() * 25; // Australia
		String other = Backend.signUp("other").getSessionToken();
		me = Backend.signUp("me");
		place(lat, lng);
		startMain();
		TextView noLedge = view(R.id.f_the_ledge_tv_no_ledge);
		TextView distance = view(R.id.f_the_ledge_tv_distance);
		Await.until("no ledge", () -> noLedge.getVisibility() == View.VISIBLE);
		Await.until("kilometres", () -> distance.getText().toString().equals("80.49 kilometers"));

		String mine = me.getSessionToken();
		ParseUser.become(other);
		Ledge halfAMile = ledge("Public", lat + 0.007, lng, true);
		ParseUser.become(mine);
		theLedgeFragment().onRefresh();
		ListView list = view(R.id.f_the_ledge_list_ledge);
		Await.until("the new ledge", () -> position(list, halfAMile) >= 0);
		assertEquals(View.GONE, noLedge.getVisibility());

		// releasing the bar at 500 m leaves the ledge out
		SeekBar bar = view(R.id.f_the_ledge_distance_seek_bar);
		bar.setProgress(1640);
		assertEquals("500 meters", distance.getText().toString());
		theLedgeFragment().onStopTrackingTouch(bar);
		Await.until("no ledge within 500 m", () -> noLedge.getVisibility() == View.VISIBLE);
		assertEquals(-1, position(list, halfAMile));
	}

	void openSearch(String text) {
		Toolbar toolbar = view(R.id.a_main_toolbar);
		Await.until("the menu", () -> toolbar.getMenu().size() > 0);
		toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
		assertEquals(View.VISIBLE, view(R.id.searchBarMainTest).getVisibility());
		EditText field = view(R.id.edtSearchtest);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// the search starts when the bar's slide-out ends: run that animation to its end, as frames would
		Animation slide = view(R.id.searchBarMainTest).getAnimation();
		long now = AnimationUtils.currentAnimationTimeMillis();
		slide.getTransformation(now, new Transformation());
		slide.getTransformation(now + 1000, new Transformation());
	}

	/** Taps the row of the ledge and opens the details screen that the tap starts. */
	LedgeDetailsActivity open(ListView list, Ledge ledge) {
		row(list, ledge).findViewById(R.id.lv_ledge_item_rl_wrapper).performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(LedgeDetailsActivity.class.getName(), details.getComponent().getClassName());
		return Robolectric.buildActivity(LedgeDetailsActivity.class, details).create().get();
	}

	@Test
	public void searchesByTagOrNameWithinTheDistanceAndBackLeavesSearch() throws Exception {
		double lat = -12 + RANDOM.nextDouble() * 4, lng = -50 + RANDOM.nextDouble() * 4; // Brazil
		Backend.signUp("owner");
		Ledge tagged = ledge("Public", lat, lng, true);
		Ledge named = ledge("Protected", lat + 0.01, lng, true);
		Ledge hidden = ledge("Private", lat, lng, true);
		me = Backend.signUp("me");
		place(lat, lng);
		startMain();
		ListView list = view(R.id.f_the_ledge_list_ledge);
		Await.until("the ledges", () -> position(list, tagged) >= 0 && position(list, named) >= 0);

		// an exact tag, from the keyboard's search action
		openSearch(tagged.getTagKeywords().get(0).toUpperCase());
		Await.until("the tag's ledge alone", () -> list.getAdapter().getCount() == 1 && position(list, tagged) == 0);
		assertEquals("Search done.", ShadowToast.getTextOfLatestToast());
		// Back leaves search mode: the full list again, and a tap opens the tapped ledge
		main.onBackPressed();
		assertTrue(position(list, named) >= 0);
		assertEquals(named.getObjectId(), open(list, named).thisLedge.getObjectId());

		// part of a name, from the search icon; a private ledge is found by its exact tag only
		String part = named.getLedgeName().substring(5);
		openSearch(part);
		Await.until("the named ledge alone", () -> list.getAdapter().getCount() == 1 && position(list, named) == 0);
		assertEquals(named.getObjectId(), open(list, named).thisLedge.getObjectId());
		main.onBackPressed();
		openSearch(hidden.getLedgeName().substring(5));
		Await.until("not found", () -> alertSays("No ledge matches your search."));
		openSearch(hidden.getTagKeywords().get(0));
		Await.until("the private ledge by tag", () -> position(list, hidden) == 0);
	}

	static boolean alertSays(String message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
	}

	AlertDialog latestAlert(AlertDialog before) {
		Await.until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static boolean inMyLedges(Ledge ledge) {
		for (Ledge l : AppUtil.getInstance().getMyListLedge()) {
			if (l.getObjectId().equals(ledge.getObjectId())) {
				return true;
			}
		}
		return false;
	}

	static int status(Ledge ledge, ParseUser user) throws Exception {
		ParseQuery<LedgeSubscriber> q = new ParseQuery<LedgeSubscriber>(LedgeSubscriber.class);
		q.whereEqualTo("ledgeRelate", ledge);
		q.whereEqualTo("userRelate", user);
		q.orderByDescending("createdAt");
		LedgeSubscriber row = q.getFirst();
		return row.getInt("status");
	}

	@Test
	public void rowStarsSubscribeUnsubscribeAndAskToJoin() throws Exception {
		double lat = 10 + RANDOM.nextDouble() * 4, lng = 105 + RANDOM.nextDouble() * 2; // Vietnam
		Backend.signUp("owner");
		Ledge open = ledge("Public", lat, lng, true);
		Ledge closed = ledge("Protected", lat, lng, true);
		me = Backend.signUp("me");
		place(lat, lng);
		startMain();
		ListView list = view(R.id.f_the_ledge_list_ledge);
		Await.until("the ledges", () -> position(list, open) >= 0 && position(list, closed) >= 0);
		Await.until("the star", () -> row(list, open).findViewById(R.id.lv_ledge_item_ll_subscription).isClickable());

		// subscribe: the confirm dialog, with "do not show again" ticked
		row(list, open).findViewById(R.id.lv_ledge_item_ll_subscription).performClick();
		AlertDialog confirm = latestAlert(null);
		shadowOf(confirm).clickOnItem(0);
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Yes"
		Await.until("subscribed", () -> inMyLedges(open));
		assertEquals(1, status(open, me));

		// unsubscribe: yes/no
		row(list, open).findViewById(R.id.lv_ledge_item_ll_subscription).performClick();
		AlertDialog yesNo = latestAlert(confirm);
		yesNo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until("unsubscribed", () -> !inMyLedges(open));
		assertEquals(-2, status(open, me));

		// subscribe again: no confirm dialog now
		row(list, open).findViewById(R.id.lv_ledge_item_ll_subscription).performClick();
		Await.until("subscribed again", () -> inMyLedges(open));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue(d instanceof ProgressDialog || !d.isShowing());
		}
		assertEquals(1, status(open, me));

		// a protected ledge: the request dialog, then "already sent"
		row(list, closed).findViewById(R.id.lv_ledge_item_ll_subscription).performClick();
		Await.until("the request dialog", () -> ShadowDialog.getLatestDialog() instanceof RequestLedgeDialog);
		Dialog request = ShadowDialog.getLatestDialog();
		((EditText) request.findViewById(R.id.drl_edt_message)).setText("let me in");
		request.findViewById(R.id.drl_btn_ok).performClick();
		Await.until("sent", () -> "Your request to join this ledge was sent.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(request.isShowing());
		LedgeSubscriberRequest sent = new ParseQuery<LedgeSubscriberRequest>(LedgeSubscriberRequest.class)
				.whereEqualTo("ledgeRelate", closed).whereEqualTo("userRequest", me).getFirst();
		assertEquals("let me in", sent.getComment());
		row(list, closed).findViewById(R.id.lv_ledge_item_ll_subscription).performClick();
		Await.until("already sent", () -> alertSays("You have already asked to join this ledge. Please wait for the owner."));
	}
}
