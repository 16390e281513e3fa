/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and a non-swipeable pager of three
 * pages, with page 0 for notifications, page 1 for the ledge and page 2 for the user's own ledges.
 * Drawer clicks, page changes and menu actions are kept in step through fragmentChangeWithIndex
 * and the shared menu reference. Pages register as OnMainActionListenter through
 * addToListListener, and the activity fans out connectivity changes, searches, recycle requests
 * and data changes to them. A PingServer pings while the activity is between onResume and onStop,
 * and its results drive the animated no-internet bar. On start the user's location is saved to
 * their Parse user, and logging out clears the local app folder before returning to LoginActivity.
 */
package com.obnotra.apps.localledge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.adapters.ViewPagerAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.common.Helper;
import com.obnotra.apps.localledge.common.LocalLedgeApplication;
import com.obnotra.apps.localledge.common.PingServer;
import com.obnotra.apps.localledge.dialog.AboutDialog;
import com.obnotra.apps.localledge.dialog.CreateScreenNameDialog;
import com.obnotra.apps.localledge.dialog.EditScreenNameDialog;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.fragments.TheLedgeFragment;
import com.obnotra.apps.localledge.objects.Configuration;
import com.obnotra.apps.localledge.services.GPSTrackerService;
import com.obnotra.apps.localledge.widget.InternetStatusView;
import com.facebook.appevents.AppEventsLogger;
import com.heinrichreimersoftware.materialdrawer.DrawerView;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerProfile;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends ActionBarActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Callbacks the pages implement so the activity can push events to them; most events go to
	 * every registered listener, but a search goes only to the listener whose list index equals
	 * the current page.
	 */
	public interface OnMainActionListenter {
		void onInternetStatusChange(boolean status);

		void onBackToNormalMode();

		void onDoSearchFromMain(String searchString);

		void onRecycle();

		void onDoSearchDone();

		void onMainSelected();

		void onDataChange();
	}

	private final String TAG = "MainActivity";
	// Application actions
	private static MenuItem menuItem1;
	private ActionBarDrawerToggle drawerToggle;
	public DrawerLayout drawerLayout;
	private DrawerView drawer;
	private ParseUser mCurrentUser;
	private CustomViewPager viewPager;
	private ViewPagerAdapter viewPagerAdapter;
	public InputMethodManager imm;
	private View searchBar;
	private ImageView btnSearch;
	private EditText edtSearch;
	// Internet detect
	private InternetStatusView internetStatusView;
	private PingServer pingServer;
	/**
	 * Receives connectivity results from pingServer: shows or hides the status bar, then tells
	 * every registered page the new status.
	 */
	private PingServer.OnPingServerResult onPingServerResult = new PingServer.OnPingServerResult() {

		@Override
		public void onReconnect(boolean status) {
			if (status) {
				hideNoInternetStatus();
			} else {
				showNoInternetStatus();
			}

			for (OnMainActionListenter listener : mainActionListener) {
				listener.onInternetStatusChange(status);
			}
		}
	};

	/**
	 * Filled by addToListListener; list order matters because doSearch indexes it by the current
	 * page number, so page N's listener must sit at index N for a search to reach the page on
	 * screen.
	 */
	private List<OnMainActionListenter> mainActionListener;
	public Boolean iShowCreaterLedge = false;
	/**
	 * Request code for CreateLedgeActivity, checked in onActivityResult to decide whether the
	 * pages must reload.
	 */
	private static final int addLedgeRequestCode = 0;
	private Toolbar toolbar;
	private static ParseQuery<Configuration> queryConfig;
	private FragmentManager fragmentManager;
	Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// The plus button opens CreateLedgeActivity for a result; a RESULT_OK reply triggers
		// onDataChange on every page.
		findViewById(R.id.normal_plus).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!iShowCreaterLedge) {
							iShowCreaterLedge = true;
							Intent i = new Intent(MainActivity.this,
									CreateLedgeActivity.class);
							startActivityForResult(i, addLedgeRequestCode);
							iShowCreaterLedge = false;
						}

					}
				});
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawer = (DrawerView) findViewById(R.id.drawer);

		// set up toolbar
		try {
			toolbar = (Toolbar) findViewById(R.id.a_main_toolbar);
			toolbar.setTitle(R.string.menu_theledge);
			setSupportActionBar(toolbar);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The toggle links the toolbar's nav icon to the drawer; it also needs syncState in
		// onPostCreate and onConfigurationChanged to keep the icon in the right state.
		drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		drawerLayout, /* DrawerLayout object */
		toolbar, /* nav drawer icon to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description */
		R.string.drawer_close /* "close drawer" description */
		) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {

			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {

			}
		};
		drawerLayout
				.setStatusBarBackgroundColor(getResources().getColor(
						R.color.color_primary_dark));
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.closeDrawer(drawer);

		// Add items to drawer
		drawer.addItem(new DrawerItem()
				.setImage(
						getResources().getDrawable(R.drawable.icon_theledge_3x))
				.setTextPrimary(getString(R.string.menu_theledge)));
		// Drawer order sets the click positions below: 0 the ledge, 1 my ledges, 2 notifications,
		// then a divider, then five more items.
		drawer.addItem(new DrawerItem()
				.setImage(
						getResources()
								.getDrawable(R.drawable.icon_myledges_3x))
				.setTextPrimary(getString(R.string.menu_myledge)));
		drawer.addItem(new DrawerItem()
				.setImage(
						getResources().getDrawable(R.drawable.icon_notification_3x))
				.setTextPrimary(getString(R.string.menu_notification)));
		
		drawer.addDivider();
		drawer.addItem(new DrawerItem()
				.setImage(
						getResources().getDrawable(R.drawable.icon_myledges_3x))
				.setTextPrimary(getString(R.string.menu_edit_profile)));

		drawer.addItem(new DrawerItem()
				.setImage(
						getResources().getDrawable(
								R.drawable.icon_sendfeedback_3x))
				.setTextPrimary(getString(R.string.menu_feed_back)));

		drawer.addItem(new DrawerItem()
				.setImage(
						getResources().getDrawable(R.drawable.icon_help_3x))
				.setTextPrimary(getString(R.string.menu_tutorial)));

		drawer.addItem(new DrawerItem()
				.setImage(
						getResources().getDrawable(R.drawable.icon_about_3x))
				.setTextPrimary(getString(R.string.menu_about)));

		drawer.addItem(new DrawerItem()
				.setImage(
						getResources().getDrawable(R.drawable.icon_logout_3x))
				.setTextPrimary(getString(R.string.menu_log_out)));

		// Starts on "the ledge" to match the pager, which initialize puts on page 1.
		drawer.selectItem(0);
		// Listener for drawer clicks
		drawer.setOnItemClickListener(new DrawerItem.OnItemClickListener() {
			@Override
			public void onClick(DrawerItem item, long id, int position) {
				drawer.selectItem(position);
				// Drawer positions 0 to 2 map to pages 1, 2 and 0; for example tapping
				// notifications (position 2) shows page 0 and only menu item 2. Items 0 and 1 are
				// visible on the two ledge pages. Positions 4 to 8 handle the five items after the
				// divider; position 3 has no branch. This relies on menu having been set by
				// onCreateOptionsMenu.
				if (position == 0) {// the ledge
					drawerLayout.closeDrawer(drawer);
					toolbar.setTitle(getString(R.string.menu_theledge));
					AppUtil.bIsMyLedgeFragment = false;
					menu.getItem(0).setVisible(true);
					menu.getItem(1).setVisible(true);
					menu.getItem(2).setVisible(false);
					viewPager.setCurrentItem(1);
				} else if (position == 1) {
					drawerLayout.closeDrawer(drawer);
					toolbar.setTitle(getString(R.string.menu_myledge));
					AppUtil.bIsMyLedgeFragment = true;
					menu.getItem(0).setVisible(true);
					menu.getItem(1).setVisible(true);
					menu.getItem(2).setVisible(false);
					viewPager.setCurrentItem(2);
				}else if (position == 2) {
					drawerLayout.closeDrawer(drawer);
					toolbar.setTitle(getString(R.string.menu_notification));
					AppUtil.bIsMyLedgeFragment = false;
					menu.getItem(2).setVisible(true);
					menu.getItem(1).setVisible(false);
					menu.getItem(0).setVisible(false);
					viewPager.setCurrentItem(0);
				} else if (position == 4) {
					showEditScreenName();
				} else if (position == 5) {
					Toast.makeText(MainActivity.this,
							R.string.toast_please_wait, Toast.LENGTH_SHORT)
							.show();
					showFeedback();
				} else if (position == 6) {
					showHelp();
				} else if (position == 7) {
					drawerLayout.closeDrawer(drawer);
					showAbout();
				} else if (position == 8) {
					logOut();
				}
			}
		});

		// add PingServer events
		pingServer = new PingServer(this);
		pingServer.setOnPingServerListener(onPingServerResult);

		mainActionListener = new ArrayList<OnMainActionListenter>();

		// If there is no logged-in user, getObjectId throws, the exception is printed, and
		// initialize is skipped, so the pager, search bar and location update are never set up.
		try {
			mCurrentUser = ParseUser.getCurrentUser();
			LocalLedgeApplication.updateParseInstallation(mCurrentUser);
			AppUtil.clearWhenLogOut(mCurrentUser.getObjectId());
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The profile's name comes from mCurrentUser, which may still be null here if the lookup
		// above failed.
		drawer.addProfile(new DrawerProfile().setId(1)
				.setBackground(getResources().getDrawable(R.drawable.accountswitcherheader))
				.setName(Helper.getShownName(mCurrentUser)));
		//
		// Listen for clicks on profiles
		drawer.setOnProfileClickListener(new DrawerProfile.OnProfileClickListener() {
			@Override
			public void onClick(DrawerProfile profile, long id) {
				Toast.makeText(MainActivity.this, "Clicked profile *" + id,
						Toast.LENGTH_SHORT).show();
			}
		});
		//
		// Listen for switches between profiles
		drawer.setOnProfileSwitchListener(new DrawerProfile.OnProfileSwitchListener() {
			@Override
			public void onSwitch(DrawerProfile oldProfile, long oldId,
					DrawerProfile newProfile, long newId) {
				Toast.makeText(MainActivity.this,
						"Switched from profile *" + oldId + " to profile *"
								+ newId, Toast.LENGTH_SHORT).show();
			}
		});

		

	
	}

	@Override
	protected void onResume() {
		super.onResume();
		iShowCreaterLedge = false;
		AppEventsLogger.activateApp(this);
		// Pinging runs only while the activity is visible; it starts on every resume and stops in
		// onStop.
		pingServer.startPing("ping");
	}

	@Override
	protected void onStop() {
		pingServer.stopPing();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == addLedgeRequestCode && resultCode == RESULT_OK) {
			for (OnMainActionListenter listener : mainActionListener) {
				listener.onDataChange();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "---onDestroy---");
		super.onDestroy();
	}

	/**
	 * Builds the pager and search bar and registers their listeners, then opens page 1. After that
	 * it sends the current location and may show the first-time screen name dialog. Paging by
	 * swipe is turned off, so pages change only through setCurrentItem from drawer clicks.
	 */
	private void initialize() {
		fragmentManager = getSupportFragmentManager();
		internetStatusView = (InternetStatusView) findViewById(R.id.internet_status_bar);
		viewPager = (CustomViewPager) findViewById(R.id.pagerTest1);
		viewPagerAdapter = new ViewPagerAdapter(fragmentManager, MainActivity.this);
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setPagingEnabled(false);
		
		searchBar = findViewById(R.id.searchBarMainTest);
		btnSearch = (ImageView) findViewById(R.id.act_main_iv_btn_search);
		btnSearch.setOnClickListener(this);
		edtSearch = (EditText) findViewById(R.id.edtSearchtest);

		// Pressing the keyboard action with blank text returns all pages to normal mode; any other
		// text runs the same path as the search button. Returning false lets the editor also do
		// its default action handling.
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// BACK TO FULL SCREEEN NORMAL MODE
				if (edtSearch.getText().toString().trim().equals("")) {
					for (OnMainActionListenter listener : mainActionListener) {
						listener.onBackToNormalMode();
					}
				} else {
					onClick(btnSearch);
				}
				return false;
			}
		});
		viewPager.setCurrentItem(1);

		updateUserLocation();
		if (isFirstTimeScreenName()) {
			CreateScreenNameDialog dialog = new CreateScreenNameDialog(
					MainActivity.this);
			dialog.show();

		}
	}

	/**
	 * The flag defaults to false, so the screen name dialog appears only after something has
	 * stored true under this key in the preference file.
	 */
	private boolean isFirstTimeScreenName() {
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		return sharedPref.getBoolean("isFirstTimeScreenName",
				false);
	}

	/**
	 * Reads the device position, stores it in AppUtil for other code, and reverse-geocodes one
	 * address to get a lowercase country code and city. If geocoding throws or finds nothing, both
	 * stay empty strings and are saved that way. The user object is saved in the background
	 * without waiting. When location cannot be read, only the settings alert is shown.
	 */
	private void updateUserLocation() {
		GPSTrackerService mGPSTrackerService = new GPSTrackerService(MainActivity.this);
		if (mGPSTrackerService.canGetLocation()) {
			String countryCode = "";
			String city = "";
			double latitude = mGPSTrackerService.getLatitude();
			double longitude = mGPSTrackerService.getLongitude();
			ParseGeoPoint mCurrentLocation = new ParseGeoPoint(latitude,
					longitude);
			AppUtil.lat = latitude;
			AppUtil.lng = longitude;

			Geocoder geocoder = new Geocoder(getBaseContext(),
					Locale.getDefault());
			List<Address> addresses;

			try {
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
				if (addresses.size() > 0) {
					countryCode = addresses.get(0).getCountryCode()
							.toLowerCase();
					city = addresses.get(0).getLocality().toLowerCase();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.e(TAG, "currentLocation: lat:" + latitude + " long:"
					+ longitude + " -city:" + city + " -countryCode:"
					+ countryCode);
			ParseUser currentUser = ParseUser.getCurrentUser();
			currentUser.put("location", mCurrentLocation);
			currentUser.put("country", countryCode);
			currentUser.put("city", city);
			currentUser.saveInBackground();

		} else {
			mGPSTrackerService.showSettingsAlert();
		}
	}

	protected void showEditScreenName() {
		EditScreenNameDialog dialog = new EditScreenNameDialog(this);
		dialog.show();

	}

	private void shareAppClick() {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = getBodyTextMess();
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Share Application");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Clears files in the LocalLedge folder on external storage before logging out of Parse. This
	 * activity then finishes so back does not return to it.
	 */
	protected void logOut() {
		File appFolder = new File(Environment.getExternalStorageDirectory(),
				"/LocalLedge/");
		deleteFilesInFolder(appFolder);

		ParseUser.logOut();
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		this.finish();

	}

	protected void showHelp() {
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
		this.finish();
	}

	protected void showAbout() {
		AboutDialog dialog = new AboutDialog(this);
		dialog.show();

	}

	/***********************************************************
	 * FEEDBACK
	 ***********************************************************/
	protected void showFeedback() {
		loadEmailFeedback();
	}

	/**
	 * Fetches the feedback address from the Parse configuration, then opens an email chooser. Each
	 * returned row overwrites AppUtil.emailRecievedFeedback, so the last one wins. With no rows,
	 * any earlier stored value is used. On a query error nothing is shown.
	 */
	public void loadEmailFeedback() {
		queryConfig = Configuration
				.createQueryGetValueByFeedbackEmail("feedback_email");
		// PARSE QUERY SEARCH ASYN
		queryConfig.findInBackground(new FindCallback<Configuration>() {
			@Override
			public void done(List<Configuration> list, ParseException e) {
				if (e == null) {
					for (Configuration config : list) {
						AppUtil.emailRecievedFeedback = config.getValue();
					}

					Intent email = new Intent(Intent.ACTION_SEND);
					email.putExtra(Intent.EXTRA_EMAIL, new String[] { AppUtil.emailRecievedFeedback });
					email.putExtra(Intent.EXTRA_SUBJECT, "Feedback Local Ledge");
					email.setType("message/rfc822");
					MainActivity.this.startActivity(Intent.createChooser(email, "Choose an Email client :"));

				}
			}
		});
	}

	/**
	 * Deletes each direct child file, then asks the media scanner to drop it from the media store.
	 * If the folder does not exist, listFiles returns null and the exception is caught and
	 * printed.
	 */
	public void deleteFilesInFolder(File directory) {
		try {
			if (directory != null) {
				for (File child : directory.listFiles()) {
					child.delete();
					scanFileInGallery(child.getPath(), true);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After scanning, a non-null content uri for the path is deleted through the content resolver
	 * when isDelete is set, so gallery apps stop listing the removed file.
	 */
	private void scanFileInGallery(String path, final boolean isDelete) {
		try {
			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[] { path }, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {

							if (isDelete) {
								if (uri != null) {
									getApplicationContext()
											.getContentResolver().delete(uri,
													null, null);
								}
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// END FEEDBACK

	private void doSearch() {
		final String search = edtSearch.getText().toString().trim();
		if (search.equals("")) {
			for (OnMainActionListenter listener : mainActionListener) {
				listener.onBackToNormalMode();
			}
			Toast.makeText(
					this.getApplicationContext(),
					getApplication().getString(
							R.string.toast_please_enter_text_first),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (mainActionListener != null) {
			Animation otta = outToTopAnimation();
			otta.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						AppEventsLogger newLogger = AppEventsLogger
								.newLogger(MainActivity.this);
						newLogger.logEvent("fb_mobile_search");
						mainActionListener
								.get(viewPager.getCurrentItem())
								.onDoSearchFromMain(search);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			searchBar.startAnimation(otta);
			searchBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the search bar: showing it focuses the field and opens the keyboard, hiding it
	 * clears focus and closes the keyboard. Either way, pages first return to normal mode.
	 */
	private void showSearch() {
		for (OnMainActionListenter listener : mainActionListener) {
			listener.onBackToNormalMode();
		}
		if (searchBar.getVisibility() != View.VISIBLE) {
			searchBar.setVisibility(View.VISIBLE);
			edtSearch.requestFocus();
			View view = this.getCurrentFocus();
			if (view != null) {
				imm.showSoftInput(view, 0);
			}
		} else {
			searchBar.setVisibility(View.GONE);
			edtSearch.clearFocus();
			View view = this.getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	protected String getBodyTextMess() {
		StringBuilder builder = new StringBuilder();
		builder.append("Have you used LocalLedge, an awesome app? user download here:").append(" ");
		builder.append(AppUtil.urlAppShare);
		return builder.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 2 starts hidden because the pager opens on the ledge page, where only items 0 and 1
		// apply; the drawer handler swaps them later.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		this.menu = menu;
		menu.getItem(2).setVisible(false);
		return true;
	}

	private Menu menu;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuItem1 = item;
		// The drawer toggle gets the first chance at the item so the nav icon opens and closes the
		// drawer before the action switch runs.
		if (drawerToggle.onOptionsItemSelected(menuItem1)) {
			return true;
		}

		// Handle action buttons
		switch (menuItem1.getItemId()) {
		case R.id.action_search: {
			showSearch();
			break;
		}
		case R.id.mnu_main_action_share_app: {
			shareAppClick();
			break;
		}
		case R.id.action_recycle:{
			// Recycling asks for confirmation first; only "yes" sends onRecycle to every page,
			// while "no" just cancels the dialog.
			HudHelper.showYesNoDialog(
					getApplicationContext().getResources().getString(
							R.string.dialog_title),
					getApplicationContext().getResources().getString(
							R.string.dialog_ledge_delete_all), this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							for (OnMainActionListenter listener : mainActionListener) {
								listener.onRecycle();
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			break;
		}
		default: 
			break;
		}

		return super.onOptionsItemSelected(menuItem1);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Runs for each programmatic page change. It re-syncs the drawer selection, plus button and
	 * title, then tells every page that the main view changed.
	 */
	@Override
	public void onPageSelected(int position) {

		fragmentChangeWithIndex(position);

		for (OnMainActionListenter listener : mainActionListener) {
			listener.onMainSelected();
		}
	}

	/**
	 * Reverse of the drawer mapping: page 0 selects drawer item 2 and hides the plus button,
	 * because notifications cannot be created there. Pages 1 and 2 select drawer items 0 and 1 and
	 * show it.
	 */
	private void fragmentChangeWithIndex(int position) {
		switch (position) {
		case 0:
			drawer.selectItem(2);
			findViewById(R.id.normal_plus).setVisibility(View.GONE);
			toolbar.setTitle(getString(R.string.menu_notification));
			break;
		case 1:
			drawer.selectItem(0);
			findViewById(R.id.normal_plus).setVisibility(View.VISIBLE);
			toolbar.setTitle(getString(R.string.menu_theledge));
			break;
		case 2:
			drawer.selectItem(1);
			findViewById(R.id.normal_plus).setVisibility(View.VISIBLE);
			toolbar.setTitle(getString(R.string.menu_myledge));
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Lets other code mark the connection lost right away, updating both the bar and the ping
	 * helper's stored status.
	 */
	public void setStatusNoInternet() {
		showNoInternetStatus();
		pingServer.setInternetStatus(false);
	}

	/**
	 * Posted with runOnUiThread so ping results from a background thread can still change the
	 * view.
	 */
	private void showNoInternetStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				internetStatusView.setVisibility(View.VISIBLE);
				internetStatusView.startAnimation(inFromTopAnimation());
			}
		});
	}

	private void hideNoInternetStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view is set to GONE before the slide-up starts, so the exit movement may not
				// be visible.
				internetStatusView.setVisibility(View.GONE);
				internetStatusView.startAnimation(outToTopAnimation());
			}
		});
	}

	public boolean getInternetStatus() {
		return pingServer.getInternetStatus();
	}

	public ViewPager getMainViewPager() {
		return viewPager;
	}

	/**
	 * Slides a view from one full height above its spot down into place in 100 ms; offsets are
	 * fractions of the view's own size.
	 */
	private Animation inFromTopAnimation() {
		Animation infromTop = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		infromTop.setDuration(100);
		infromTop.setInterpolator(new AccelerateInterpolator());
		return infromTop;
	}

	/**
	 * Reverse slide, from its spot up by one full height, over 1000 ms; doSearch waits for this to
	 * end before dispatching.
	 */
	private Animation outToTopAnimation() {
		Animation outToTop = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		outToTop.setDuration(1000);
		outToTop.setInterpolator(new AccelerateInterpolator());
		return outToTop;
	}

	public void addToListListener(OnMainActionListenter listener) {
		mainActionListener.add(listener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_main_iv_btn_search: {
			imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
			doSearch();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	long lastTimePressed = 0;

	@Override
	public void onBackPressed() {

		// Back is handled in priority order: undo an active ledge search, then close a tracked
		// popup, then the double-press exit, and only otherwise pop the fragment back stack.
		if (AppUtil.getInstance().isDoSearch()) {// If have searched from
													// ledge tab, press back to
													// load all data in ledge
													// tab.
			AppUtil.getInstance().setDoSearch(false);
			try {
				((TheLedgeFragment) viewPagerAdapter.getItem(1)).backToSearch();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (AppUtil.getInstance().isChkPopShow()
				&& AppUtil.getInstance().getPopupWindow() != null) {
			AppUtil.getInstance().getPopupWindow().dismiss();
			AppUtil.getInstance().setPopupWindow(null);
			AppUtil.getInstance().setChkPopShow(false);

		} else if (fragmentManager.getBackStackEntryCount() == 0) {
			// Exit needs two presses within 3 seconds. For example, a press at 10000 ms shows the
			// toast, and a second at 12000 ms is 2000 ms later, so it cancels the toast and ends
			// the process. A second press at 14000 ms instead shows the toast again.
			if (System.currentTimeMillis() - lastTimePressed > 3 * 1000) {
				toast = Toast.makeText(getApplicationContext(),
						R.string.back_pressed, Toast.LENGTH_SHORT);
				toast.show();
				lastTimePressed = System.currentTimeMillis();
			} else {
				if (toast != null) {
					toast.cancel();
				}
				System.exit(0);
			}

		} else {
			fragmentManager.popBackStack();
		}
	}
}
