/*
 * Runs the main screen: a three-page view pager with bottom tab buttons, a top bar with search,
 * share, delete-all and overflow-menu actions, and a banner that slides in when the connection is
 * lost. Pages register an OnMainActionListenter through addToListListener. The activity sends most
 * events to every registered listener: connection changes reported by PingServer, page selection,
 * delete-all, reload after a ledge is created, and return to normal mode. A search query goes only
 * to the listener whose index matches the current page. onCreate needs a logged-in Parse user
 * before initialize builds the views, otherwise it opens the login screen; onResume starts pinging
 * and may ask for a review, and onStop stops the ping.
 */
package com.obnotra.apps.localledge;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.adapters.ViewPagerAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.common.GoogleAnaTool;
import com.obnotra.apps.localledge.common.LocalLedgeApplication;
import com.obnotra.apps.localledge.common.PingServer;
import com.obnotra.apps.localledge.common.ViewPagerHost;
import com.obnotra.apps.localledge.dialog.AboutDialog;
import com.obnotra.apps.localledge.dialog.EditScreenNameDialog;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.objects.Configuration;
import com.obnotra.apps.localledge.services.AppLocationService;
import com.obnotra.apps.localledge.widget.InternetStatusView;
import com.mobileapptracker.MobileAppTracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class MainActivity1 extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, ViewPagerHost {
	private static String TAG = "MainActivity";
	/**
	 * Request code for CreateLedgeActivity. onActivityResult reloads the pages only when this code
	 * comes back with RESULT_OK.
	 */
	private final static int addLedgeRequestCode = 0;
	private CustomViewPager viewPager;
	private ViewPagerAdapter viewPagerAdapter;

	private FragmentManager fragmentManager;
	private View bottomBtnNotification;
	private View bottomBtnTheLedge;
	private View bottomBtnMyLedge;
	private TextView tvTabNorTitle;
	private TextView tvTabTheLedgeTitle;
	private TextView tvTabMyLedgeTitle;
	private View addLedgeButton;
	/**
	 * Counter read from shared preferences in onResume. At 20 or more it can trigger the review
	 * prompt.
	 */
	int countMessageI;
	private int posi = 1;
	private View searchBtnMenu_view;
	private ImageView searchBtnMenu;
	private View shareBtnMenu;
	private View recycleBtnMenu;
	private View dotBtnMenu;
	private View divider0;
	private View divider1;
	private View divider2;
	private InternetStatusView internetStatusView;
	private View navigationBack;
	private View navigationBackIcon;
	private TextView navigationTitle;
	private View searchBar;
	private Button btnSearch;
	private EditText edtSearch;
	/**
	 * Listeners are kept in registration order. doSearch indexes this list by page position, so
	 * the order must match the pages.
	 */
	private List<OnMainActionListenter> mainActionListener;
	private ParseUser mCurrentUser;
	/**
	 * Shared across instances and replaced on every feedback request.
	 */
	private static ParseQuery<Configuration> queryConfig;
	private ProgressBar progressBarTopMenu;
	AppLocationService appLocationService;
	private boolean isCheckFacebook = false;

	private PingServer pingServer;
	public MobileAppTracker mobileAppTracker = null;

	private PingServer.OnPingServerResult onPingServerResult = new PingServer.OnPingServerResult() {

		@Override
		public void onReconnect(boolean status) {
			// true hides the offline banner and false shows it. Either way every listener then
			// receives the new status.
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
	 * Set by the first back press and cleared by a runnable posted 2000 ms later.
	 */
	private boolean doubleBackToExitPressedOnce = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main1);
		MobileAppTracker.init(getApplicationContext(), "YOUR_ADVERTISER_ID",
				"YOUR_CONVERSION_KEY");
		mobileAppTracker = MobileAppTracker.getInstance();
		pingServer = new PingServer(this);
		pingServer.setOnPingServerListener(onPingServerResult);
		// Created before the try block so the list already exists when pages call
		// addToListListener and when the ping callback loops over it.
		mainActionListener = new ArrayList<OnMainActionListenter>();
		// If there is no current user, getObjectId throws. The screen then cannot be set up, so
		// it hands over to the login screen and finishes.
		try {
			mCurrentUser = ParseUser.getCurrentUser();
			LocalLedgeApplication.updateParseInstallation(mCurrentUser);
			AppUtil.clearWhenLogOut(mCurrentUser.getObjectId());
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}

		// Analytics start only after setup succeeds, because the failure path returns before this
		// point.
		GoogleAnaTool.start(this);
		GoogleAnaTool.track("/MainActivity");
	}

	/**
	 * Looks up every view, routes all button clicks to onClick, and attaches the pager adapter and
	 * page listener. The listener must be attached before the first page change so
	 * fragmentChangeWithIndex sees it.
	 */
	private void initialize() {
		fragmentManager = getSupportFragmentManager();

		internetStatusView = (InternetStatusView) findViewById(R.id.internet_status_bar);

		viewPager = (CustomViewPager) findViewById(R.id.pager);
		viewPagerAdapter = new ViewPagerAdapter(fragmentManager, this);
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setOnPageChangeListener(this);

		bottomBtnNotification = findViewById(R.id.bottomBtnNotification);
		bottomBtnTheLedge = findViewById(R.id.bottomBtnTheLedge);
		bottomBtnMyLedge = findViewById(R.id.bottomBtnMyLedge);
		bottomBtnNotification.setOnClickListener(this);
		bottomBtnTheLedge.setOnClickListener(this);
		bottomBtnMyLedge.setOnClickListener(this);

		addLedgeButton = findViewById(R.id.addLedgeButton);
		addLedgeButton.setOnClickListener(this);

		searchBtnMenu = (ImageView) findViewById(R.id.searchButtonMenu);
		searchBtnMenu.setOnClickListener(this);

		shareBtnMenu = findViewById(R.id.shareButtonMenu);
		shareBtnMenu.setOnClickListener(this);

		dotBtnMenu = findViewById(R.id.dotaButtonMenu);
		dotBtnMenu.setOnClickListener(this);

		recycleBtnMenu = findViewById(R.id.recycleButton);
		recycleBtnMenu.setOnClickListener(this);

		progressBarTopMenu = (ProgressBar) findViewById(R.id.progressBarMain);

		navigationBack = findViewById(R.id.navigationBackMain);
		navigationBack.setOnClickListener(this);
		navigationBackIcon = findViewById(R.id.navigationBackIcon);
		// The back area stays unclickable until goToSearchMode enables it; goToNormalMode disables
		// it again.
		navigationBack.setClickable(false);
		navigationTitle = (TextView) findViewById(R.id.navigationBackTitle);

		tvTabNorTitle = (TextView) findViewById(R.id.bottomBtnNotificationTitle);
		tvTabTheLedgeTitle = (TextView) findViewById(R.id.bottomBtnTheLedgeTitle);
		tvTabMyLedgeTitle = (TextView) findViewById(R.id.bottomBtnMyLedgeTitle);

		searchBar = findViewById(R.id.searchBarMain);
		btnSearch = (Button) findViewById(R.id.btn_search_bar);
		btnSearch.setOnClickListener(this);
		edtSearch = (EditText) findViewById(R.id.edtSearch);
		// An IME action on an empty or whitespace-only query sends every listener back to normal
		// mode. Returning false keeps the keyboard's default handling.
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (edtSearch.getText().toString().trim().equals("")) {
					for (OnMainActionListenter listener : mainActionListener) {
						listener.onBackToNormalMode();
					}
				}
				return false;
			}
		});

		// Opens on page 1, the middle of the three tabs that fragmentChangeWithIndex handles.
		viewPager.setCurrentItem(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pinging restarts on every resume and pairs with stopPing in onStop, so it runs only
		// while the screen is visible.
		pingServer.startPing("ping");
		mobileAppTracker.setReferralSources(this);
		mobileAppTracker.measureSession();
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), MODE_PRIVATE);
		String countMessage = sharedPref.getString("countMessage", "");
		// The review flag is stored on the Parse user. When it is absent it is set to "0" and
		// saved in the background, so the check at the next step finds a value.
		String isAskReview = ParseUser.getCurrentUser()
				.getString("isAskForReview");
		if (isAskReview == null) {
			ParseUser.getCurrentUser().put("isAskForReview", "0");
			ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					Log.i("eee", "success");
				}
			});

		}
		// A missing preference gives 0. Otherwise the stored text is parsed, so "25" gives 25, and
		// non-numeric text makes Integer.parseInt throw.
		if (countMessage == "") {
			countMessageI = 0;
		} else {
			countMessageI = Integer.parseInt(countMessage);
		}

		// The prompt shows only when the count is at least 20 and the flag is still "0". For
		// example, a count of 20 with flag "0" shows it, while a count of 19 or a flag of "1" does
		// not. Declining only dismisses the dialog, so the prompt returns on a later resume.
		if (countMessageI >= 20
				&& ParseUser.getCurrentUser().getString("isAskForReview")
						.equals("0")) {

			HudHelper.showYesNoDialog("",
					getString(R.string.dl_popup_feedback), this,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Accepting opens the store URL and sets the flag to "1", which stops
							// the prompt for good.
							String urlPlayStore = AppUtil.urlPlayStore;
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(urlPlayStore));
							startActivity(i);
							ParseUser.getCurrentUser().put("isAskForReview",
									"1");
							ParseUser.getCurrentUser().saveInBackground(
									new SaveCallback() {

										@Override
										public void done(ParseException e) {
											Log.i("eee", "success");
										}
									});
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

		}
	}

	@Override
	protected void onStop() {
		Log.i(getClass().getSimpleName(), "onStop");
		pingServer.stopPing();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		HudHelper.dismisIfNeed();
		super.onDestroy();
	}

	/**
	 * Lets other code report lost connectivity. It shows the banner and records false in
	 * PingServer, which getInternetStatus then returns.
	 */
	public void setStatusNoInternet() {
		showNoInternetStatus();
		pingServer.setInternetStatus(false);
	}

	private void showNoInternetStatus() {
		// Posted to the UI thread so these methods can be called from the ping callback or any
		// other thread.
		runOnUiThread(new Runnable() {
			public void run() {
				internetStatusView.setVisibility(View.VISIBLE);
				internetStatusView.startAnimation(inFromTopAnimation());
			}
		});
	}

	private void hideNoInternetStatus() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The view is set to GONE before the slide-out animation starts.
				internetStatusView.setVisibility(View.GONE);
				internetStatusView.startAnimation(outToTopAnimation());
			}
		});
	}

	public boolean getInternetStatus() {
		return pingServer.getInternetStatus();
	}

	@Override
	public void onBackPressed() {
		// The first press shows a toast and arms the flag; a second press within 2000 ms performs
		// the normal back action. For example, presses at 0 s and 1.5 s exit, but presses at 0 s
		// and 2.5 s only show the toast again.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getString(R.string.toast_double_back_exit),
				Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int index, float arg1, int arg2) {

		Log.i(TAG, "onPageScrolled index = " + index);
	}

	@Override
	public void onPageSelected(int index) {
		// Updates the top and bottom bars for the new page, then notifies every listener.
		fragmentChangeWithIndex(index);
		Log.i(TAG, "onPageSelected index = " + index);
		for (OnMainActionListenter listener : mainActionListener) {
			listener.onMainSelected();
		}

	}

	@Override
	public void stopSelectedViewPager() {
		viewPager.setSelected(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancelled create, leaves the pages as they are.
		if (requestCode == addLedgeRequestCode && resultCode == Activity.RESULT_OK) {
			reloadData();
		}
	}

	private void reloadData() {
		for (OnMainActionListenter listener : mainActionListener) {
			listener.onDataChange();
		}
	}

	/**
	 * Page 0 shows the delete-all button and hides add and search. Pages 1 and 2 show add and
	 * search and make delete-all invisible. The tab for the selected page gets the
	 * divider_bottom_selected background and the other two get divider_bottom; any other index
	 * changes nothing.
	 */
	private void fragmentChangeWithIndex(int index) {
		Log.i(getClass().getSimpleName(), "page :" + index + "selected");
		switch (index) {
		case 0:
			recycleBtnMenu.setVisibility(View.VISIBLE);
			addLedgeButton.setVisibility(View.GONE);
			searchBtnMenu.setVisibility(View.GONE);

			bottomBtnNotification
					.setBackgroundResource(R.color.divider_bottom_selected);
			bottomBtnTheLedge.setBackgroundResource(R.color.divider_bottom);
			bottomBtnMyLedge.setBackgroundResource(R.color.divider_bottom);
			break;
		case 1:
			addLedgeButton.setVisibility(View.VISIBLE);
			searchBtnMenu.setVisibility(View.VISIBLE);
			recycleBtnMenu.setVisibility(View.INVISIBLE);
			bottomBtnNotification.setBackgroundResource(R.color.divider_bottom);
			bottomBtnTheLedge
					.setBackgroundResource(R.color.divider_bottom_selected);
			bottomBtnMyLedge.setBackgroundResource(R.color.divider_bottom);
			break;
		case 2:
			addLedgeButton.setVisibility(View.VISIBLE);
			searchBtnMenu.setVisibility(View.VISIBLE);
			recycleBtnMenu.setVisibility(View.INVISIBLE);
			bottomBtnNotification.setBackgroundResource(R.color.divider_bottom);
			bottomBtnTheLedge.setBackgroundResource(R.color.divider_bottom);
			bottomBtnMyLedge
					.setBackgroundResource(R.color.divider_bottom_selected);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search_bar:
			doSearch();
			break;

		case R.id.navigationBackMain:
			Log.i(TAG, "navigation back click");
			goToNormalMode();

			break;
		case R.id.recycleButton:

			// On confirmation the delete-all button is swapped for the top progress bar and every
			// listener gets onRecycle. setRecycleButtonClickEventDone swaps them back.
			HudHelper.showYesNoDialog(getApplicationContext().getResources()
					.getString(R.string.dialog_title),
					getApplicationContext().getResources().getString(
							R.string.dialog_ledge_delete_all),
					MainActivity1.this, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							recycleBtnMenu.setVisibility(View.GONE);
							progressBarTopMenu.setVisibility(View.VISIBLE);

							for (OnMainActionListenter listener : mainActionListener) {
								listener.onRecycle();
							}
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
						}
					});
			break;
		case R.id.addLedgeButton:
			GoogleAnaTool.trackEvent("MainActivity",
					"MainActivity-Action", "BottomAddLedgeButton", 1);
			Intent i1 = new Intent(this, CreateLedgeActivity.class);
			// The result returns through onActivityResult under addLedgeRequestCode.
			startActivityForResult(i1, addLedgeRequestCode);
			break;

		case R.id.shareButtonMenu:
			doShareClick();
			break;
		case R.id.searchButtonMenu:
			showSearch();
			break;
		case R.id.dotaButtonMenu:
			dotButtonClick();
			Log.i(TAG, "dot button click");
			break;

		case R.id.bottomBtnNotification:
			GoogleAnaTool.trackEvent("MainActivity",
				"MainActivity-Action", "BottomNotificationButton", 1);
			
			// Changing the page fires onPageSelected when the index actually changes.
			// goToNormalMode then resets the header and search state.
			viewPager.setCurrentItem(0);
			
			goToNormalMode();

			break;
		case R.id.bottomBtnTheLedge:
			GoogleAnaTool.trackEvent("MainActivity",
					"MainActivity-Action", "BottomTheLedgeButton", 1);
			viewPager.setCurrentItem(1);

			goToNormalMode();

			break;
		case R.id.bottomBtnMyLedge:
			GoogleAnaTool.trackEvent("MainActivity",
					"MainActivity-Action", "BottomMyLedgeButton", 1);
			viewPager.setCurrentItem(2);

			goToNormalMode();

			break;
		default:
			break;
		}

	}

	/**
	 * Sends plain text built by getBodyTextMess through the system chooser.
	 */
	private void doShareClick() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = getBodyTextMess();
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Application");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Undoes the swap made when delete-all was confirmed. It is meant to be called once the pages
	 * have finished recycling.
	 */
	public void setRecycleButtonClickEventDone() {
		recycleBtnMenu.setVisibility(View.VISIBLE);
		progressBarTopMenu.setVisibility(View.GONE);
	}

	/**
	 * Marks search mode in the header by enabling the back area, showing its icon and setting the
	 * title to "Search".
	 */
	public void goToSearchMode() {
		navigationBack.setClickable(true);
		navigationBackIcon.setVisibility(View.VISIBLE);
		navigationTitle.setText("Search");
	}

	/**
	 * Restores the header to the app name, disables the back area, resets the search icon, and
	 * tells every listener to leave search mode.
	 */
	public void goToNormalMode() {

		navigationBack.setClickable(false);
		navigationBackIcon.setVisibility(View.GONE);
		navigationTitle.setText(getResources().getString(R.string.app_name));
		searchBtnMenu.setImageResource(R.drawable.icon_search_ledge_2x);
		for (OnMainActionListenter listener : mainActionListener) {
			listener.onBackToNormalMode();
		}

	}

	/**
	 * An empty query resets the listeners and shows a toast. Otherwise the search bar slides out,
	 * and the query is delivered only when the animation ends, to the listener at the current page
	 * index. This requires a listener to be registered at that index.
	 */
	private void doSearch() {
		final String searchString = edtSearch.getText().toString().trim();
		if (searchString.equals("")) {
			for (OnMainActionListenter listener : mainActionListener) {
				listener.onBackToNormalMode();
			}
			Toast.makeText(
					getApplicationContext(),
					getApplication().getString(
							R.string.toast_please_enter_text_first),
					Toast.LENGTH_SHORT).show();
		} else if (mainActionListener != null) {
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
					// Listeners are registered in page order, so the current page picks its fragment
					mainActionListener
							.get(viewPager.getCurrentItem())
							.onDoSearchFromMain(
									searchString);
					searchBtnMenu
							.setImageResource(R.drawable.icon_search_ledge_2x);
				}
			});
			searchBar.startAnimation(otta);
			// Hidden right away; the slide-out animation still plays over the view.
			searchBar.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Toggles the search bar. When the bar is hidden it slides in, the search icon becomes a back
	 * arrow and the field takes focus. When it is shown it slides out, the field loses focus and
	 * the icon is restored.
	 */
	private void showSearch() {
		if (searchBar.getVisibility() != View.VISIBLE) {
			searchBar.setVisibility(View.VISIBLE);
			searchBar.startAnimation(inFromTopAnimation());
			searchBtnMenu.setImageResource(R.drawable.navigation_back_1);
			edtSearch.requestFocus();
		} else {
			searchBar.startAnimation(outToTopAnimation());
			searchBar.setVisibility(View.INVISIBLE);
			edtSearch.clearFocus();
			searchBtnMenu.setImageResource(R.drawable.icon_search_ledge_2x);
		}
	}

	/**
	 * Builds a new popup menu on each click, anchored to the dot button, and routes each item to
	 * its handler.
	 */
	private void dotButtonClick() {
		View v = findViewById(R.id.dotaButtonMenu);
		PopupMenu menuPopup = new PopupMenu(this, v);
		menuPopup.getMenuInflater().inflate(R.menu.popup_menu,
				menuPopup.getMenu());

		menuPopup
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menuFeedback:
							showFeedback();
							break;
						case R.id.menuHelp:
							showHelp();
							break;
						case R.id.menuAbout:
							showAbout();
							break;
						case R.id.menuEditShownName:
							showEditShownName();
							break;
						case R.id.menuLogout:
							logout();
							break;
						default:
							break;
						}
						// Returning true marks every click as handled, including ids that no case
						// matches.
						return true;
					}
				});
		menuPopup.show();
	}

	protected void showFeedback() {
		loadEmailFeedback();
	}

	/**
	 * Queries Configuration for the feedback_email key. Each result's value overwrites
	 * AppUtil.emailRecievedFeedback, so the last one wins, and an empty result keeps the previous
	 * value. On success it opens an email chooser addressed to that value; on error nothing
	 * happens.
	 */
	public void loadEmailFeedback() {
		queryConfig = Configuration.createQueryGetValueByFeedbackEmail("feedback_email");
		queryConfig.findInBackground(new FindCallback<Configuration>() {

			@Override
			public void done(List<Configuration> configs, ParseException e) {
				if (e == null) {
					for (Configuration config : configs) {
						AppUtil.emailRecievedFeedback = config.getValue();
					}
					Intent email = new Intent(Intent.ACTION_SEND);
					email.putExtra(Intent.EXTRA_EMAIL,
							new String[] { AppUtil.emailRecievedFeedback });

					email.putExtra(Intent.EXTRA_SUBJECT, "Feedback Local Ledge");

					email.setType("message/rfc822");

					startActivity(Intent.createChooser(email,
							"Choose an Email client :"));
				}
			}
		});
	}

	protected void showHelp() {
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
		// Finishes this activity after starting the help screen.
		finish();
	}

	protected void showAbout() {
		AboutDialog dialog = new AboutDialog(this);
		dialog.show();
	}

	protected void showEditShownName() {
		EditScreenNameDialog dialog = new EditScreenNameDialog(this);
		dialog.show();
	}

	protected void logout() {
		// Ends the Parse session before opening the login screen and closing this one.
		ParseUser.logOut();
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		finish();
	}

	public ViewPager getMainViewPager() {
		return viewPager;
	}

	/**
	 * Slides a view from one height above its place down to rest over 500 ms. outToTopAnimation
	 * reverses this over 1000 ms; both accelerate.
	 */
	private Animation inFromTopAnimation() {

		Animation infromTop = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		infromTop.setDuration(500L);
		infromTop.setInterpolator(new AccelerateInterpolator());
		return infromTop;
	}

	private Animation outToTopAnimation() {
		Animation outToTop = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		outToTop.setDuration(1000L);
		outToTop.setInterpolator(new AccelerateInterpolator());
		return outToTop;
	}

	/**
	 * Registration order decides which listener doSearch picks for each page index.
	 */
	public void addToListListener(OnMainActionListenter listener) {
		mainActionListener.add(listener);
	}

	/**
	 * Callbacks that pages implement to react to the events this activity broadcasts.
	 */
	public interface OnMainActionListenter {
		public void onBackToNormalMode();

		public void onRecycle();

		public void onInternetStatusChange(boolean isInternetOn);

		public void onDoSearchDone();

		public void onDoSearchFromMain(String key);

		public void onDataChange();

		public void onMainSelected();
	}

	/**
	 * The share text ends with AppUtil.urlAppShare.
	 */
	protected String getBodyTextMess() {

		return "Have you used LocalLedge, an awesome app? user download here: "
				+ AppUtil.urlAppShare;
	}
}
