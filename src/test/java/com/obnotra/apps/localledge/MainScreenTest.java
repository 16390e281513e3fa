/*
 * Drives the main screen end to end under Robolectric against a running backend. Each test signs
 * users up through Backend, saves ledges around a random point inside one country's box, and
 * plants that point as the device's last GPS fix. It then boots StartActivity and follows its
 * intent into MainActivity. Helpers find a ledge's row by object id, tap rows, stars and drawer
 * rows, and drive the search bar, while Await.until polls until the asynchronous backend calls
 * show up in the views. Every test creates its users and ledges and places the fix before calling
 * startMain.
 */
package com.obnotra.apps.localledge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.AboutDialog;
import com.obnotra.apps.localledge.dialog.CreateScreenNameDialog;
import com.obnotra.apps.localledge.dialog.EditScreenNameDialog;
import com.obnotra.apps.localledge.dialog.RequestLedgeDialog;
import com.obnotra.apps.localledge.fragments.TheLedgeFragment;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, from the app's start with a logged-in user, against the live backend. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Randomizes each test's coordinates within its country's box, so ledges saved at other spots
	 * by earlier runs on the shared backend are unlikely to fall in range.
	 */
	static final Random RANDOM = new Random();
	/**
	 * Kept so a test can drive the main screen's lifecycle after setup, as the banner test does
	 * with pause and stop.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;
	/**
	 * The user the screen runs as; tests read its saved fields and subscriber statuses back by its
	 * object id.
	 */
	ParseUser me;

	/**
	 * Runs before each test, because these static fields outlive a test within the process and
	 * would otherwise carry one test's country or search mode into the next.
	 */
	@Before
	public void clearCountry() {
		// static state the app keeps per process
		AppUtil.bIsUSA = AppUtil.bIsBrazil = AppUtil.bIsVietNam = false;
		TheLedgeFragment.isSearchMode = false;
	}

	/** The device's last known GPS fix. */
	static void place(double lat, double lng) {
		// Works through Robolectric's shadow of the system LocationManager, so the app's own
		// location lookups see this fix.
		Context ctx = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Stamps the fix with the current time so it carries a present timestamp rather than zero.
		fix.setTime(System.currentTimeMillis());
		// The provider is enabled as well as given a fix, so code that checks the GPS provider
		// before reading the last location still finds it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** A ledge of the current user, saved with the fields CreateLedgeActivity adds to Backend.ledge's. */
	static Ledge ledge(String access, double lat, double lng, boolean visibleOutsideRange) throws Exception {
		Ledge ledge = Backend.ledge(access, lat, lng);
		// The tag is unique per call, so a search for it matches this ledge alone.
		String tag = Backend.unique("tag");
		ledge.addTagKeywords(new String[] { tag });
		// The searchable list holds both the name and the tag, so a search can hit either one.
		ledge.put("searchable", Arrays.asList(ledge.getSearchableName(), tag));
		ledge.setIsVisibleOutsideRange(visibleOutsideRange);
		ledge.put("subscriberCount", 1);
		ledge.put("joiningCount", 0);
		// One save sends the base fields and these extra ones together, as the current user.
		ledge.save();
		return ledge;
	}

	/**
	 * The current user's subscriber row, as Ledge.notifySubChange saves it, or, for an owner, as the
	 * backend makes it when a ledge is created.
	 */
	static void subscriberRow(Ledge ledge) throws Exception {
		// Counts active (status 1) rows for this ledge and the current user, so the helper never
		// adds a second row where the backend already made one.
		if (new ParseQuery<LedgeSubscriber>(LedgeSubscriber.class).whereEqualTo("ledgeRelate", ledge)
				.whereEqualTo("userRelate", ParseUser.getCurrentUser()).whereEqualTo("status", 1).count() > 0) {
			return; // the backend made it
		}
		// Otherwise it saves one row itself as the current user, which makes the ledge count among
		// that user's own.
		LedgeSubscriber row = new LedgeSubscriber();
		row.put("userRelate", ParseUser.getCurrentUser());
		row.put("ledgeRelate", ledge);
		row.put("status", 1);
		row.save();
	}

	/** StartActivity with a logged-in user, then the MainActivity it starts. */
	MainActivity startMain() {
		// setup runs create, start and resume. With a logged-in user StartActivity starts
		// MainActivity, and getNextStartedActivity takes that intent off the shadow's queue.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// MainActivity is built from the captured intent, so it gets the same extras the real
		// start would pass.
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		main = controller.get();
		return main;
	}

	/**
	 * Compares object ids, not instances, because the adapter holds ledges loaded by the app's own
	 * queries. It returns -1 while there is no adapter yet, so Await can poll it before the first
	 * load.
	 */
	static int position(ListView list, Ledge ledge) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (((Ledge) list.getAdapter().getItem(i)).getObjectId().equals(ledge.getObjectId())) {
				return i;
			}
		}
		return -1;
	}

	static View row(ListView list, Ledge ledge) {
		// Builds a fresh row view with no recycled view. Callers use it only for ledges they have
		// already awaited in the list.
		return list.getAdapter().getView(position(list, ledge), null, list);
	}

	static View star(ListView list, Ledge ledge) {
		return row(list, ledge).findViewById(R.id.lv_ledge_item_ll_subscription);
	}

	<T extends View> T view(int id) {
		// Unchecked cast to whatever view type the caller assigns the result to.
		return (T) main.findViewById(id);
	}

	@Test
	public void listsNearbyLedgesOfOthersAndMyOwnInMilesInTheUs() throws Exception {
		// Latitude 37 to 39 and longitude -100 to -97 fall inside the US, which the test name ties
		// to ranges in miles.
		double lat = 37 + RANDOM.nextDouble() * 2, lng = -100 + RANDOM.nextDouble() * 3;
		Backend.signUp("owner");
		Ledge near = ledge("Public", lat, lng, false);
		Ledge closed = ledge("Private", lat, lng, true);
		Ledge outOfItsRange = ledge("Protected", lat + 0.03, lng, false); // 2 miles, range 1 mile
		Ledge seenFromAfar = ledge("Public", lat + 0.15, lng, true); // 10 miles
		Ledge far = ledge("Public", lat + 0.9, lng, true); // 62 miles
		// This second sign-up makes "me" the current user, so the ledge saved next belongs to me.
		me = Backend.signUp("me");
		Ledge mine = ledge("Private", lat, lng, false);
		subscriberRow(mine);
		place(lat, lng);

		startMain();
		ListView list = view(R.id.f_the_ledge_list_ledge);
		// The list loads asynchronously, so the test waits for a ledge that must appear before it
		// checks the rest.
		Await.until("the ledges around me", () -> position(list, near) >= 0);
		// My own ledge sits first in the list, ahead of the others' ledges.
		assertEquals(0, position(list, mine));
		assertTrue(position(list, seenFromAfar) > 0);
		// The closed ledge is private and not mine, so it stays out even though it is visible
		// outside its range. The protected one is out of its own range, and the far one lies past
		// the default range.
		assertEquals(-1, position(list, closed));
		assertEquals(-1, position(list, outOfItsRange));
		assertEquals(-1, position(list, far));
		TextView distance = view(R.id.f_the_ledge_tv_distance);
		// Fifty miles is the default range shown in the US.
		Await.until("miles", () -> distance.getText().toString().equals("50.00 miles"));

		// the user's place, saved by the main screen
		ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
		// The main screen writes the fix to the user's location field, which is read back with a
		// tolerance of 1e-6 degrees.
		assertEquals(lat, saved.getParseGeoPoint("location").getLatitude(), 1e-6);
		assertTrue(saved.has("country") && saved.has("city")); // blank: Robolectric's geocoder knows no address

		// world mode widens the range to 1275 miles and reloads
		view(R.id.f_the_ledge_cb_world_mode).performClick();
		// The label changes at once on the click, so it is asserted directly, while the reload it
		// starts is awaited.
		assertEquals("1275.00 miles", distance.getText().toString());
		Await.until("the far ledge", () -> position(list, far) >= 0);

		// in the US every fifth row, from the first, carries the test ad of the ads stand-in
		View adRow = list.getAdapter().getView(0, null, list);
		// Row 0 is an ad row, so the wrapper is visible there. The ad's text is filled in later,
		// which is why the title is awaited.
		assertEquals(View.VISIBLE, adRow.findViewById(R.id.item_fb_native_ads_rl_wrapper).getVisibility());
		TextView adTitle = (TextView) adRow.findViewById(R.id.item_fb_native_ads_tv_title);
		Await.until("the test ad", () -> adTitle.getText().toString().equals("Test ad"));
	}

	TheLedgeFragment theLedgeFragment() {
		// Returns the first TheLedgeFragment in the support fragment manager and throws
		// AssertionError when there is none, so the test fails with a clear reason.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof TheLedgeFragment) {
				return (TheLedgeFragment) f;
			}
		}
		throw new AssertionError("no TheLedgeFragment");
	}

	@Test
	public void showsNoLedgeInMetresOrKilometresAndReloadsOnPullAndOnRelease() throws Exception {
		// These coordinates lie in Australia, where the range shows in metres or kilometres.
		double lat = -30 + RANDOM.nextDouble() * 10, lng = 120 + RANDOM.nextDouble() * 25; // Australia
		// Keeps the other user's session token so ParseUser.become can switch back and forth
		// between users without signing in again.
		String other = Backend.signUp("other").getSessionToken();
		me = Backend.signUp("me");
		place(lat, lng);
		startMain();
		TextView noLedge = view(R.id.f_the_ledge_tv_no_ledge);
		TextView distance = view(R.id.f_the_ledge_tv_distance);
		Await.until("no ledge", () -> noLedge.getVisibility() == View.VISIBLE);
		Await.until("kilometres", () -> distance.getText().toString().equals("80.49 kilometers"));

		// Switches to the other user so the two ledges are theirs, then back to me before using
		// the screen.
		String mine = me.getSessionToken();
		ParseUser.become(other);
		Ledge halfAMile = ledge("Public", lat + 0.007, lng, true);
		Ledge closeBy = ledge("Private", lat + 0.001, lng, true); // 110 m; private, so no reload lists it
		ParseUser.become(mine);
		ListView list = view(R.id.f_the_ledge_list_ledge);
		// A search queries the backend, so it finds a ledge that the loaded list does not hold.
		openSearch(halfAMile.getTagKeywords().get(0)); // found though the list was empty
		Await.until("the search hit", () -> position(list, halfAMile) == 0);
		// Back leaves search mode first. onRefresh then stands in for the pull-to-refresh gesture.
		main.onBackPressed();
		theLedgeFragment().onRefresh();
		Await.until("the new ledge", () -> position(list, halfAMile) >= 0);
		assertEquals(View.GONE, noLedge.getVisibility());

		// releasing the bar at 500 m leaves the ledge out
		SeekBar bar = view(R.id.f_the_ledge_distance_seek_bar);
		// setProgress updates the label at once but starts no reload. The reload runs only from
		// onStopTrackingTouch, which a programmatic setProgress never fires, so the test calls it
		// itself.
		bar.setProgress(1640);
		assertEquals("500 meters", distance.getText().toString());
		theLedgeFragment().onStopTrackingTouch(bar);
		Await.until("no ledge within 500 m", () -> noLedge.getVisibility() == View.VISIBLE);
		assertEquals(-1, position(list, halfAMile));
		Await.drained();
		openSearch(closeBy.getTagKeywords().get(0)); // found though the reload emptied the list
		Await.until("the private ledge by tag", () -> position(list, closeBy) == 0);
	}

	/**
	 * Waits for the toolbar menu to be inflated, because performIdentifierAction on an empty menu
	 * does nothing.
	 */
	void openSearch(String text) {
		Toolbar toolbar = view(R.id.a_main_toolbar);
		Await.until("the menu", () -> toolbar.getMenu().size() > 0);
		toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
		assertEquals(View.VISIBLE, view(R.id.searchBarMainTest).getVisibility());
		EditText field = view(R.id.edtSearchtest);
		field.setText(text);
		// Sends the keyboard's search action, as pressing the search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// the search starts when the bar's slide-out ends: run that animation to its end, as frames would
		Animation slide = view(R.id.searchBarMainTest).getAnimation();
		long now = AnimationUtils.currentAnimationTimeMillis();
		// The first call starts the animation at now. The second, a second later, runs it past its
		// end, which fires the listener's end callback and with it the search.
		slide.getTransformation(now, new Transformation());
		slide.getTransformation(now + 1000, new Transformation());
	}

	/** Taps the row of the ledge and opens the details screen that the tap starts. */
	LedgeDetailsActivity open(ListView list, Ledge ledge) {
		// Taps the row's wrapper, the part of the row that carries the click handler.
		row(list, ledge).findViewById(R.id.lv_ledge_item_rl_wrapper).performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(LedgeDetailsActivity.class.getName(), details.getComponent().getClassName());
		// Runs only onCreate, which is enough to read the ledge the details screen resolved from
		// the intent.
		return Robolectric.buildActivity(LedgeDetailsActivity.class, details).create().get();
	}

	@Test
	public void searchesByTagOrNameWithinTheDistanceAndBackLeavesSearch() throws Exception {
		// These coordinates lie in Brazil.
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
		assertEquals(named.getObjectId(), open(list, named).thisLedge.getObjectId());

		// part of a name, from the search icon; a private ledge is found by its exact tag only
		String part = named.getLedgeName().substring(5);
		openSearch(part);
		Await.until("the named ledge alone", () -> list.getAdapter().getCount() == 1 && position(list, named) == 0);
		assertEquals(named.getObjectId(), open(list, named).thisLedge.getObjectId());
		main.onBackPressed();
		// Part of the private ledge's name finds nothing; only its exact tag finds it, on the next
		// search.
		openSearch(hidden.getLedgeName().substring(5));
		Await.until("not found", () -> alertSays("No ledge matches your search."));
		openSearch(hidden.getTagKeywords().get(0));
		Await.until("the private ledge by tag", () -> position(list, hidden) == 0);
	}

	static boolean alertSays(String message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Returns false while no alert has been shown. String.valueOf copes with a null message.
		return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
	}

	AlertDialog latestAlert(AlertDialog before) {
		// Waits for an alert other than the one passed in. With null, any alert counts.
		Await.until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static boolean inMyLedges(Ledge ledge) {
		// Checks the app's in-memory list of my ledges by object id, which the subscribe and
		// unsubscribe flows update.
		for (Ledge l : AppUtil.getInstance().getMyListLedge()) {
			if (l.getObjectId().equals(ledge.getObjectId())) {
				return true;
			}
		}
		return false;
	}

	static int status(Ledge ledge, ParseUser user) throws Exception {
		// Reads the newest subscriber row for the pair. getFirst throws when there is none. The
		// tests expect 1 after subscribing and -2 after unsubscribing.
		return new ParseQuery<LedgeSubscriber>(LedgeSubscriber.class).whereEqualTo("ledgeRelate", ledge)
				.whereEqualTo("userRelate", user).orderByDescending("createdAt").getFirst().getInt("status");
	}

	@Test
	public void rowStarsSubscribeUnsubscribeAndAskToJoin() throws Exception {
		// These coordinates lie in Vietnam.
		double lat = 10 + RANDOM.nextDouble() * 4, lng = 105 + RANDOM.nextDouble() * 2; // Vietnam
		Backend.signUp("owner");
		Ledge open = ledge("Public", lat, lng, true);
		Ledge closed = ledge("Protected", lat, lng, true);
		me = Backend.signUp("me");
		place(lat, lng);
		startMain();
		ListView list = view(R.id.f_the_ledge_list_ledge);
		Await.until("the ledges", () -> position(list, open) >= 0 && position(list, closed) >= 0);

		// subscribe: the confirm dialog, with "do not show again" ticked
		star(list, open).performClick();
		AlertDialog confirm = latestAlert(null);
		shadowOf(confirm).clickOnItem(0);
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Yes"
		Await.until("subscribed", () -> inMyLedges(open));
		// The backend row is checked as well as the app's list.
		assertEquals(1, status(open, me));

		// unsubscribe: yes/no
		star(list, open).performClick();
		AlertDialog yesNo = latestAlert(confirm);
		// On the unsubscribe question, the positive button confirms.
		yesNo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until("unsubscribed", () -> !inMyLedges(open));
		assertEquals(-2, status(open, me));

		// subscribe again: no confirm dialog now
		star(list, open).performClick();
		Await.until("subscribed again", () -> inMyLedges(open));
		// After "do not show again", any dialog shown for this subscribe must be a progress dialog
		// or already closed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue(d instanceof ProgressDialog || !d.isShowing());
		}
		assertEquals(1, status(open, me));

		// a protected ledge: the request dialog, then "already sent"
		star(list, closed).performClick();
		Await.until("the request dialog", () -> ShadowDialog.getLatestDialog() instanceof RequestLedgeDialog);
		Dialog request = ShadowDialog.getLatestDialog();
		((EditText) request.findViewById(R.id.drl_edt_message)).setText("let me in");
		request.findViewById(R.id.drl_btn_ok).performClick();
		Await.until("sent", () -> "Your request to join this ledge was sent.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(request.isShowing());
		LedgeSubscriberRequest sent = new ParseQuery<LedgeSubscriberRequest>(LedgeSubscriberRequest.class)
				.whereEqualTo("ledgeRelate", closed).whereEqualTo("userRequest", me).getFirst();
		assertEquals("let me in", sent.getComment());
		// A second tap on the same protected ledge is refused with an alert and sends no new
		// request.
		star(list, closed).performClick();
		Await.until("already sent", () -> alertSays("You have already asked to join this ledge. Please wait for the owner."));
	}

	View drawerRow(int n) {
		// Walks the drawer's second child, then that child's first child, to reach row n, so it
		// depends on the drawer layout's nesting. The tests use rows 0 to 7, from The Ledge to
		// About.
		ViewGroup drawer = view(R.id.drawer);
		return ((ViewGroup) ((ViewGroup) drawer.getChildAt(1)).getChildAt(0)).getChildAt(n);
	}

	@Test
	public void myLedgesPageListsSearchesUnsubscribesAndOpensTheRightLedge() throws Exception {
		// These coordinates lie in India.
		double lat = 20 + RANDOM.nextDouble() * 4, lng = 75 + RANDOM.nextDouble() * 5; // India
		Backend.signUp("owner");
		Ledge first = ledge("Public", lat, lng, true);
		Ledge second = ledge("Protected", lat + 5, lng, true); // 345 miles away
		Ledge notMine = ledge("Public", lat, lng, true);
		me = Backend.signUp("me");
		Ledge mine = ledge("Private", lat, lng, false);
		subscriberRow(mine);
		subscriberRow(first);
		subscriberRow(second);
		place(lat, lng);
		startMain();
		ListView nearby = view(R.id.f_the_ledge_list_ledge);
		Await.until("the ledges around me", () -> position(nearby, notMine) >= 0);

		drawerRow(1).performClick();
		assertEquals("My Ledges", ((Toolbar) view(R.id.a_main_toolbar)).getTitle().toString());
		ListView list = view(R.id.myListLedge);
		// Three rows are expected: my own ledge and my two subscriptions. Second is listed though
		// it is far outside the nearby range, and the other user's ledge is not.
		Await.until("my ledges", () -> list.getAdapter() != null && list.getCount() == 3);
		assertTrue(position(list, first) >= 0 && position(list, second) >= 0 && position(list, mine) >= 0);

		// unsubscribe: the row leaves the list
		star(list, first).performClick();
		latestAlert(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until("unsubscribed", () -> position(list, first) == -1);
		assertEquals(2, list.getCount());
		assertEquals(-2, status(first, me));

		// a local search; its hit opens that ledge, not the one at its index in the full list
		Ledge target = (Ledge) list.getAdapter().getItem(1);
		openSearch(target.getTagKeywords().get(0));
		Await.until("the hit alone", () -> list.getCount() == 1 && position(list, target) == 0);
		assertEquals(target.getObjectId(), open(list, target).thisLedge.getObjectId());
	}

	@Test
	public void drawerRowsAndToolbarItems() throws Exception {
		me = Backend.signUp("me");
		// A random fix, so the main screen can start and load.
		place(40 + RANDOM.nextDouble() * 5, -5 + RANDOM.nextDouble() * 5);
		startMain();
		Toolbar toolbar = view(R.id.a_main_toolbar);
		Await.until("the menu", () -> toolbar.getMenu().size() > 0);
		Menu menu = toolbar.getMenu();
		ViewPager pager = view(R.id.pagerTest1);

		drawerRow(2).performClick();
		// The drawer's Notifications row maps to pager page 0 and swaps which toolbar items show.
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Notifications", toolbar.getTitle().toString());
		assertFalse(menu.getItem(0).isVisible());
		assertTrue(menu.getItem(2).isVisible());
		menu.performIdentifierAction(R.id.action_recycle, 0);
		Await.until("delete all asks first", () -> alertSays("Delete all notifications?"));
		// The negative button declines the delete question, so nothing is deleted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		drawerRow(1).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("My Ledges", toolbar.getTitle().toString());
		drawerRow(0).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("The Ledge", toolbar.getTitle().toString());
		assertTrue(menu.getItem(0).isVisible());
		assertFalse(menu.getItem(2).isVisible());

		menu.performIdentifierAction(R.id.mnu_main_action_share_app, 0);
		// Sharing goes through a chooser, whose EXTRA_INTENT carries the send intent.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppUtil.urlAppShare));

		drawerRow(4).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		assertTrue(edit instanceof EditScreenNameDialog && edit.isShowing());
		EditText name = (EditText) edit.findViewById(R.id.dl_edit_screen_name_et_sn);
		name.requestFocus();
		// The padded name is saved trimmed, as the next check reads back.
		name.setText("  Robin  ");
		edit.findViewById(R.id.btnOk).performClick();
		Await.until("the name saved", () -> !edit.isShowing());
		assertEquals("Robin", ParseUser.getQuery().get(me.getObjectId()).getString("shownName"));
		// with the network down the error shows and the dialog stays, for a retry
		drawerRow(4).performClick();
		Dialog retry = ShadowDialog.getLatestDialog();
		EditText again = (EditText) retry.findViewById(R.id.dl_edit_screen_name_et_sn);
		again.requestFocus();
		again.setText("Robin Hood");
		assertFailedSave(retry, R.id.btnOk);

		drawerRow(5).performClick();
		// The mail chooser starts asynchronously, so the test waits for it.
		Await.until("the mail chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "feedback@localledge.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		drawerRow(7).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog && ShadowDialog.getLatestDialog().isShowing());

		drawerRow(6).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Opening help also finishes the main screen.
		assertTrue(main.isFinishing());
	}

	/** Taps the screen-name dialog's OK with the network down: the progress goes, an error shows, the dialog stays. */
	static void assertFailedSave(Dialog dialog, int ok) throws Exception {
		// Switches the test network off. The finally block switches it back even when the wait
		// fails, so later steps and tests reach the backend.
		ParseTestSupport.networkDown(true);
		try {
			dialog.findViewById(ok).performClick();
			// The latest dialog after the tap is the progress dialog of the save.
			Dialog saving = ShadowDialog.getLatestDialog();
			Await.until("the failed save", () -> !saving.isShowing());
		} finally {
			ParseTestSupport.networkDown(false);
		}
		assertTrue(dialog.isShowing());
		// The failure reaches the user as a toast holding the I/O error text.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("i/o failure"));
	}

	@Test
	public void firstRunAsksForAScreenName() throws Exception {
		me = Backend.signUp("me");
		// as the sign-up screen leaves it for a new user: no shown name yet
		me.remove("shownName");
		me.save();
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), 0);
		// commit writes synchronously, so the flag is set before MainActivity reads it.
		prefs.edit().putBoolean("isFirstTimeScreenName", true).commit();
		place(50 + RANDOM.nextDouble() * 5, 5 + RANDOM.nextDouble() * 5);
		startMain();
		// Takes the first dialog shown, expected to be the screen-name dialog that opens at start.
		Dialog ask = ShadowDialog.getShownDialogs().get(0);
		assertTrue(ask instanceof CreateScreenNameDialog && ask.isShowing());
		EditText name = (EditText) ask.findViewById(R.id.dl_create_screen_name_et_sn);
		assertEquals("", name.getText().toString());
		name.requestFocus();
		name.setText("x");
		ask.findViewById(R.id.dl_create_screen_name_btn_ok).performClick();
		// A single character is rejected with a toast, and the dialog stays open.
		assertEquals("The screen name must have at least 2 characters.", ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());

		name.setText("Robin");
		assertFailedSave(ask, R.id.dl_create_screen_name_btn_ok);
		// A blank name is accepted and saved as "No Name".
		name.setText("  ");
		ask.findViewById(R.id.dl_create_screen_name_btn_ok).performClick();
		Await.until("the name saved", () -> !ask.isShowing());
		assertEquals("No Name", ParseUser.getQuery().get(me.getObjectId()).getString("shownName"));
		assertFalse(prefs.getBoolean("isFirstTimeScreenName", true));
		// After the name is saved, the main screen starts itself again.
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLedgesReloadWhenCreateLedgeReturnsOk() throws Exception {
		// These coordinates lie in Japan.
		double lat = 34 + RANDOM.nextDouble() * 3, lng = 133 + RANDOM.nextDouble() * 6; // Japan
		Backend.signUp("other");
		Ledge near = ledge("Public", lat, lng, false);
		me = Backend.signUp("me");
		place(lat, lng);
		startMain();
		ListView list = view(R.id.f_the_ledge_list_ledge);
		Await.until("the first load", () -> position(list, near) == 0);

		view(R.id.normal_plus).performClick();
		// The plus button starts CreateLedgeActivity for a result.
		ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CreateLedgeActivity.class.getName(), create.intent.getComponent().getClassName());
		// The ledge is saved here directly in place of running CreateLedgeActivity, then the OK
		// result is delivered as that screen would return it.
		Ledge created = ledge("Public", lat, lng, false);
		subscriberRow(created);
		shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, null);
		// The new ledge is mine, so it must be listed first after the reload.
		Await.until("the new ledge first", () -> position(list, created) == 0);
	}

	@Test
	public void theNoInternetBannerFollowsThePingWhileTheScreenRuns() throws Exception {
		me = Backend.signUp("me");
		place(-35 + RANDOM.nextDouble() * 5, -65 + RANDOM.nextDouble() * 5);
		startMain();
		View banner = view(R.id.internet_status_bar);
		// idle runs the messages this posts to the main looper, which shows the banner.
		main.setStatusNoInternet();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Advancing the clock 5 s lets the delayed ping run. Its answer comes back asynchronously,
		// so hiding the banner is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Await.until("the ping's answer", () -> banner.getVisibility() == View.GONE);

		// Once the screen is paused and stopped, the banner is set again and must stay visible.
		controller.pause().stop();
		main.setStatusNoInternet();
		// Advances 6 s of main-looper time, waits a real second for any background answer, and
		// runs what it posted, so a ping that still ran would have hidden the banner.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
	}
}
