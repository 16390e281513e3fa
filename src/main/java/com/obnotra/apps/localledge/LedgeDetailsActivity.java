/*
 * Shows one ledge in a paged view with a five-button bottom bar and an options menu, and runs its
 * subscribe, join-request, share, edit, delete, report and extra-ownership actions. initialize()
 * gets the ledge in one of two ways: from a list cached in AppUtil, using an index from the
 * intent, or by a Parse query on an id from the intent. configThisLedge() then sets up the
 * toolbar, loads subscribers, settles the user's subscription status and calls onCheckSubsDone(),
 * which grants access or sends the user into the request flow. Most of this work finishes in Parse
 * background callbacks that write shared fields such as thisLedge, listSub, relationOwnerList,
 * isOwner and isSubThis, so later steps rely on those callbacks having run. Fragments learn about
 * page changes, permission results and kick/ban events through the single OnMainActionListenter
 * registered here. Media picked for chat comes back through onActivityResult and is size-checked
 * before preview.
 */
package com.obnotra.apps.localledge;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.adapters.LedgeDetailAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.common.AppUtil.OnDataReceivedUserKickBan;
import com.obnotra.apps.localledge.common.GoogleAnaTool;
import com.obnotra.apps.localledge.common.Helper;
import com.obnotra.apps.localledge.common.ulibs.UploadFile;
import com.obnotra.apps.localledge.customview.MyViewPager;
import com.obnotra.apps.localledge.dialog.EditLedgeDialog;
import com.obnotra.apps.localledge.dialog.EditLedgeDialog.UpdateLedgeDone;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.dialog.ReportDialog;
import com.obnotra.apps.localledge.dialog.ReportReasonDialog;
import com.obnotra.apps.localledge.dialog.RequestLedgeDialog;
import com.obnotra.apps.localledge.dialog.RequestLedgeDialog.OkClickListener;
import com.obnotra.apps.localledge.dialog.UserProfileDialog;
import com.obnotra.apps.localledge.fragments.ChattingFragment;
import com.obnotra.apps.localledge.fragments.MyLedgeFragment;
import com.obnotra.apps.localledge.fragments.TheLedgeFragment;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.Ledge.CurUserSubStatus;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest.RequestResultListener;
import com.obnotra.apps.localledge.objects.Notification;
import com.obnotra.apps.localledge.receiver.AppNotificationManager;
import com.facebook.appevents.AppEventsLogger;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

import net.yanzm.mth.MaterialTabHost;

/**
 * Acts as its own pager listener and as the click listener for all five bottom buttons. It also
 * receives kick/ban ids from AppUtil; it registers for them in onCreate and unregisters in
 * onDestroy.
 */
public class LedgeDetailsActivity extends ActionBarActivity implements
		ViewPager.OnPageChangeListener, OnClickListener, OnDataReceivedUserKickBan  {
	
	/**
	 * Value of the "Source" extra that makes initialize() take the ledge from AppUtil's current
	 * search results, at the index given by "LedgeIndex".
	 */
	public static final String ModeSearch = "search";
	private static final String TAG = "LedgeDetailsActivity";
	
	/**
	 * Menu saved by onCreateOptionsMenu. Background callbacks change its items by position: item 0
	 * gets the subscribed icon, and items 2 to 4 are hidden in chkIsOwner. It is null until the
	 * menu has been created.
	 */
	public Menu menuD; 
	
	// views 
	private TextView btnBottomChatTxt, btnBottomSubTxt, btnBottomJoinTxt;
	private ImageView btnBottomChatIndicator, btnBottomSubIndicator, btnBottomJoinIndicator;
	private TextView btnBottomInviteTxt;
	private ImageView btnBottomInviteIndicator;
	private ImageView btnBottomOwnerIndicator;
	private TextView btnBottomOwnerTxt;
	private View btnBottomOwnerBtn;
    private TextView tvNumRequest;

	public MyViewPager viewPager;
	/**
	 * Position of the ledge in the cached list named by the Source extra. It is -1 when the
	 * "LedgeIndex" extra is absent.
	 */
	private int ledgeIndex;

	/**
	 * Set to null when the ownership dialog is cancelled or a selection throws. Nothing in this
	 * class reads it.
	 */
	public ParseRelation<ParseUser> relationOwnerListTmp;
	/**
	 * Owner relation of thisLedge. showOwnerShip adds the chosen users to it before saving the
	 * ledge, and it is re-read from the ledge after each load or save.
	 */
	public ParseRelation<ParseUser> relationOwnerList;
	/**
	 * isOwnerLedge is true when the current user is the ledge's ledgeOwner. isOwner is set by
	 * chkIsOwner when the user is in the owner relation, and this class only ever assigns it true.
	 */
	public boolean isOwnerLedge, isOwner;

	/**
	 * Result of onCheckSubsDone. Fragments read it through getPermission() and receive it in
	 * onCheckSubDone.
	 */
	private boolean isGotPermistion;
	/**
	 * Local copy of the user's subscription. onPause writes it back to thisLedge as SUB or UNSUB.
	 */
	private boolean isSubThis;
	private MenuItem menuItem1;
	private String currentUserId;
	private String ledgeDescription;
	private LedgeDetailAdapter ledgeDetailAdapter;

	public Ledge thisLedge;
	public String ledgeId;

	private View btnBottomChat;
	private View btnBottomInvite;
	private View btnBottomJoin;
	private View btnBottomSub;
	private View tabMenuOwner;
	
	/**
	 * Pending join requests for this ledge. Null means not yet loaded, and doGetListRequest only
	 * queries while it is null.
	 */
	private List<LedgeSubscriberRequest> listRequest; 
	private TextView tvTitle;

	/**
	 * Type values from the "TypeNo" and "type" extras. Either one equal to "request_notify" makes
	 * onCheckSubsDone open page 3.
	 */
	private String typeNo,type;
	private String source;
	MaterialTabHost tabHost;
	/**
	 * True when the ledge object is expected to come from an in-app list. NavigateActivity and
	 * LoginActivity sources set it false because they carry only an id.
	 */
	boolean isRedirectFromApp;
	/**
	 * Titles longer than this are cut to 19 characters plus "..." in the toolbar.
	 */
	private static final int maxCharNumberLedgeName = 20; 
	
	boolean isAlreadyExtraOwner;
	public Toolbar toolbar ;
	
	/**
	 * userId_kick_ban is only reset to "" in initialize. userKickBanId holds the last id delivered
	 * by onReceived or set through setUserKickBanId.
	 */
	private String userId_kick_ban,userKickBanId;
	
	/**
	 * initialize() must run after setContentView because it looks up the layout's views and the
	 * pager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ledge_details);
		initialize();
		GoogleAnaTool.start(this);
		GoogleAnaTool.track("/MainActivity");
		// Registers this activity for kick/ban callbacks; onDestroy clears the registration again.
		AppUtil.getInstance().setOnLoadUserBanKickId(this);
		AppEventsLogger.newLogger(this).logEvent("view_a_ledge");
	}
	
	@Override
	public void onBackPressed() {
	
		// Back first closes the shared popup if one is open, and only after that finishes the
		// activity.
		if ( AppUtil.getInstance().isChkPopShow() && AppUtil.getInstance().getPopupWindow() != null ){
			AppUtil.getInstance().getPopupWindow().dismiss();
			AppUtil.getInstance().setPopupWindow(null);
			AppUtil.getInstance().setChkPopShow(false);
		}else{
			finish();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
		
		// Kicked and banned statuses are left alone so they are not overwritten by isSubThis,
		// which is false for those users. Only other statuses are written back as SUB or UNSUB.
		if (thisLedge != null && thisLedge.getCurUserSubStatus() != CurUserSubStatus.KICKED
				&& thisLedge.getCurUserSubStatus() != CurUserSubStatus.BANNED) {
			thisLedge.setCurUserSubStatus(isSubThis ? CurUserSubStatus.SUB : CurUserSubStatus.UNSUB);
		}
		// Closes any loading or alert HUD so it does not stay on screen after the activity leaves
		// the foreground.
		HudHelper.dismisIfNeed();
	}

	public boolean flagPrgress = true;
	/**
	 * Clears chat notifications tied to the given ledge id. Any exception from the notification
	 * manager is caught and printed so it cannot stop initialize() part way.
	 */
	protected void notifiUserReadLastestChat(String ledgeID) {
		try {
			AppNotificationManager.getInstance(getApplicationContext()).dismissNortifiChatRelateLedge(ledgeID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if ( flagPrgress){
			AlertDialog.Builder dia = new Builder(this);
			dia.setIcon(R.drawable.icon_app);
			dia.setTitle("You have a message in progress running");
			dia.setCancelable(true);
			dia.setPositiveButton("Wait", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onResume();
				}
			});
			dia.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ledge_detail, menu);
		// menuD must be stored before the two calls below: getListRelationOwner can change
		// menuD.getItem(0) synchronously when thisLedge is already loaded, and setSubscriptionStar
		// changes it in its callback.
		menuD = menu;
		getListRelationOwner();
		setSubscriptionStar();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The selected item is kept because the subscribe and unsubscribe callbacks later swap its
		// icon. Those flows only start from the subscribe item, so that is the item they change.
		menuItem1 = item;

		switch (menuItem1.getItemId()) {
		case R.id.mnu_ledge_detail_action_subscribe:
			subscribeHandle();
			break;
		
		case R.id.mnu_ledge_detail_action_share_ledge:
			shareLedgeClick();
			break;
		
		case R.id.action_extra_ownership:
			showOwnerShip();
			break;
			
		case R.id.action_edit:
			doPopupMenuEdit();
			break;
			
		case R.id.action_delete:
			doPopupMenuDelete();
			break;
			
		case R.id.action_report:
			menuReportClick();
			break;
			
		case R.id.action_description:
			showDescription();
			break;

		}
		return super.onOptionsItemSelected(menuItem1);
	}
	
	private void showDescription() {
		// Uses thisLedge directly, so it needs the ledge to be loaded.
		HudHelper.showAlertWithMessageNoIcon(thisLedge.getLedgeName(),
				thisLedge.getLedgeDescription(),
				this);
	}

	/**
	 * Scratch field reused by the candidate loop and by each dialog click. It holds whichever user
	 * was handled last.
	 */
	ParseUser newUser;
	public List<ParseUser> listUserIsOwner;
	
	List<ParseUser> ownerCandidates = new ArrayList<>();
	/**
	 * Builds a multi-choice list of the ledge's subscribers who are neither the current user nor
	 * already in extraOwners, and saves the checked ones into the owner relation. It needs
	 * listSub, which configThisLedge fills asynchronously; until then only a toast appears.
	 * Example: listSub holds A (the current user), B and C, and extraOwners holds C, so only B is
	 * offered. Exceptions thrown while building the dialog are logged as an owner-management
	 * error.
	 */
	private void showOwnerShip() {
	
		try {
			builderAlertDialog = new Builder(this);
			builderAlertDialog.setIcon(R.drawable.icon_app);
			builderAlertDialog.setTitle(R.string.select_ownership);
			if ( listSub == null ) {
				Toast.makeText(this, R.string.request_list_subs_null, Toast.LENGTH_SHORT).show();
			}else{
				Log.v("list subscribe count ", ""+listSub.size());
			
				ParseRelation<ParseUser> relation =thisLedge.getRelation("extraOwners");
				ParseQuery<ParseUser> query = relation.getQuery();
		        // The extraOwners relation is queried directly. Its result is only used to leave
		        // out users who are already extra owners.
		        query.include("extraOwners");
		        
		        strArr = new ArrayList<String>();
		        pUOwner = new ArrayList<ParseUser>();
		        // keep the selectable users in step with the shown names
		        ownerCandidates.clear();
		        
				// Everything after this point runs in the query callback, so strArr, pUOwner and
				// ownerCandidates are only complete once the callback fires.
				query.findInBackground(new FindCallback<ParseUser>() {

					@Override
					public void done(List<ParseUser> arg1, ParseException e) {
						HudHelper.dismisIfNeed();
						if (e == null) {
							List<ParseUser> listParseUser = arg1;
							// Compares object ids rather than ParseUser instances, because the
							// subscriber's userRelate user and the relation's users are separate
							// objects.
							for (int i = 0; i < listSub.size(); i++) {
								LedgeSubscriber subscriber = listSub.get(i);
								newUser = subscriber.getParseUser("userRelate");
								isAlreadyExtraOwner = false;
								for (int j = 0; j < listParseUser.size(); j++) {
									ParseUser extraUser = listParseUser.get(j);
									if (extraUser.getObjectId().equals(
											newUser.getObjectId())) {
										isAlreadyExtraOwner = true;
									}
								}
								if (!newUser.getObjectId().equals(
										currentUserId)
										&& !isAlreadyExtraOwner) {
									
									// ownerCandidates and strArr are filled in the same order, so the
									// dialog's selectIndex maps straight to a user.
									ownerCandidates.add(newUser);
									
									strArr.add(Helper.getShownName(newUser));
								}
							}
							
							
							// listStr is rebuilt only when there is at least one candidate. With
							// none, the check further down shows the no-subscriber toast and the
							// dialog is not shown.
							if( strArr!= null&& strArr.size()>0 ){
								listStr = new CharSequence[strArr.size()];
								int i =0;
								for(String str : strArr ){
									listStr[i]= str;
									i ++;
								}
							}
							builderAlertDialog.setMultiChoiceItems(listStr, null, new DialogInterface.OnMultiChoiceClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int selectIndex, boolean isChecked) {
									// selectIndex is the row position in listStr, which matches
									// ownerCandidates because both lists were filled in one pass.
									newUser= ownerCandidates.get(selectIndex);
									try {
										// Checking adds the user and unchecking removes it, so
										// pUOwner ends up holding exactly the rows left checked
										// when the commit button is tapped.
										if (isChecked)
											pUOwner.add(newUser);
										else
											pUOwner.remove(newUser);
									} catch (ConcurrentModificationException e) {
										dialog.dismiss();
										relationOwnerListTmp = null;
										e.printStackTrace();
									}
									
								}
							});

							if(  strArr!= null && strArr.size() >0 ){
								
								// The positive button carries the Cancel label and discards the
								// choice. The negative button below carries the OK label and
								// commits it.
								builderAlertDialog.setPositiveButton(R.string.g_btn_cancel, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										relationOwnerListTmp = null;
										dialog.dismiss();
									}
								});
								
								builderAlertDialog.setNegativeButton(R.string.g_btn_ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Adding to the relation only changes the local ledge
										// object. The saveInBackground below sends the change to
										// the server.
										for( ParseUser user :pUOwner ){
											
												relationOwnerList.add(user);
											}
											
											if ( relationOwnerList != null) {
												HudHelper.showLoadingWithMessage(LedgeDetailsActivity.this, "Update...");
												thisLedge.saveInBackground(new SaveCallback() {
													
													@Override
													public void done(ParseException arg0) {
														HudHelper.dismisIfNeed();
														if( arg0 == null ){
		
															// After a successful save, refreshOwnerList reloads
															// the owners into listUserIsOwner and AppUtil. The
															// relation is then re-read, and listStr is cleared
															// so the next opening starts from new data.
															refreshOwnerList();
															HudHelper.hideLoadingMessage();
															relationOwnerList = thisLedge.getOwnerRelation();
															listStr = null;
														}else{
															arg0.printStackTrace();
														}
													}
												});
											}else
												Toast.makeText(getParent(), "Nothing to update!", Toast.LENGTH_SHORT).show();
									}
								});
								try {
									
									builderAlertDialog.show();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}else
								Toast.makeText(LedgeDetailsActivity.this, R.string.no_subscriber, Toast.LENGTH_SHORT).show();
						} else {
							e.printStackTrace();
							Toast.makeText(LedgeDetailsActivity.this,
									e.getLocalizedMessage(), Toast.LENGTH_SHORT)
									.show();
						}

					}
				});
	
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Manage Owner error:"+e.getLocalizedMessage());
		}
	}
	
	public ArrayList<ParseUser> pUOwner ;
	public ArrayList<String> strArr ;
	public CharSequence[] listStr ;

	public AlertDialog.Builder builderAlertDialog;

	public String getLedgeId() {
		// Falls back to the id from the intent while the ledge is still being fetched.
		return thisLedge != null ? thisLedge.getObjectId() : ledgeId;
	}

	public String getLedgeDescription() {
		// Returns an empty string rather than null when the ledge is not loaded.
		return thisLedge != null ? thisLedge.getLedgeDescription() : "";
	}
	
	public Ledge getLedge(){
		return thisLedge;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	
	}

	public String accessCode ="";
	/**
	 * The adapter is told first, then the listener, then the bottom indicators are updated, so
	 * fragments see the new page before the bar changes.
	 */
	@Override
	public void onPageSelected(int iSelected) {
		
		ledgeDetailAdapter.notifipageSelected(iSelected);

		if( mainActionListenter != null ){
			mainActionListenter.onMainSelected();
		}
		
		updateUI(iSelected);
	}

	/**
	 * Shows exactly one indicator: page 0 is chat, 1 subscribers, 2 joining, 3 invite and 4 owner.
	 * Any other index leaves the indicators as they were.
	 */
	private void updateUI(int iSelected) {
		
		if( iSelected ==0 ){
			
			btnBottomOwnerIndicator.setVisibility(View.INVISIBLE);
			btnBottomChatIndicator.setVisibility(View.VISIBLE);
			btnBottomInviteIndicator.setVisibility(View.INVISIBLE);
			btnBottomJoinIndicator.setVisibility(View.INVISIBLE);
			btnBottomSubIndicator.setVisibility(View.INVISIBLE);
			
		}else if( iSelected == 1 ){
			 
			btnBottomChatIndicator.setVisibility(View.INVISIBLE);
			btnBottomInviteIndicator.setVisibility(View.INVISIBLE);
			btnBottomJoinIndicator.setVisibility(View.INVISIBLE);
			btnBottomSubIndicator.setVisibility(View.VISIBLE);
			btnBottomOwnerIndicator.setVisibility(View.INVISIBLE);
		
			// Hides the keyboard on the subscriber page. getCurrentFocus() can return null when no
			// view has focus, and the catch absorbs the resulting exception.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			try {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else if( iSelected == 2 ){

			btnBottomChatIndicator.setVisibility(View.INVISIBLE);
			btnBottomSubIndicator.setVisibility(View.INVISIBLE);
			btnBottomJoinIndicator.setVisibility(View.VISIBLE);
			btnBottomInviteIndicator.setVisibility(View.INVISIBLE);
			btnBottomOwnerIndicator.setVisibility(View.INVISIBLE);

		}else if( iSelected == 3 ){

			btnBottomOwnerIndicator.setVisibility(View.INVISIBLE);
			btnBottomChatIndicator.setVisibility(View.INVISIBLE);
			btnBottomSubIndicator.setVisibility(View.INVISIBLE);
			btnBottomJoinIndicator.setVisibility(View.INVISIBLE);
			btnBottomInviteIndicator.setVisibility(View.VISIBLE);
			
		}else if( iSelected == 4 ){
			
			btnBottomChatIndicator.setVisibility(View.INVISIBLE);
			btnBottomSubIndicator.setVisibility(View.INVISIBLE);
			btnBottomJoinIndicator.setVisibility(View.INVISIBLE);
			btnBottomInviteIndicator.setVisibility(View.INVISIBLE);
			btnBottomOwnerIndicator.setVisibility(View.VISIBLE);

		}
		
	}

	/**
	 * Sends the invite text through the system share chooser, then logs a share event.
	 */
	public void shareLedgeClick() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = getShareLedgeMess();
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Application");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
		
		AppEventsLogger.newLogger(this).logEvent("share_a_ledge");
	}
	
	protected String getShareLedgeMess() {
		
		// A Public ledge gets the invite URL plus the ledge id. Any other access type also gets
		// "&token=" followed by accessCode. accessCode is filled later by the requestAccessCode
		// cloud call in configThisLedge and stays "" until then, so a link made before it returns
		// ends in "&token=".
		return thisLedge.getLedgeAccessType().equals("Public") ? "You have been invited to a Ledge called \"" + getLedge().getLedgeName()
				+ "\" with a link to the ledge. " + AppUtil.urlInvite
				+ getLedgeId() : "You have been invited to a Ledge called \""
				+ getLedge().getLedgeName()
				+ "\" with a link to the ledge. " + AppUtil.urlInvite
				+ getLedgeId() + "&token=" + accessCode;
	}
	
	@SuppressWarnings("unused")
	private void shareAppClick() { 
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = getShareAppMess();
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Application");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via")); 
	}
	
	protected String getShareAppMess() {
		
		return "Have you used LocalLedge, an awesome app? user download here: "
				+ AppUtil.urlAppShare;
	}
	
	protected void doPopupMenuEdit() {
		// The edit dialog changes thisLedge itself. The callback only updates the toolbar title
		// when something changed.
		EditLedgeDialog dialog = new EditLedgeDialog(this, thisLedge);
		dialog.setOnUpdateLedgeDone(new UpdateLedgeDone() {
			
			@Override
			public void onUpdateLedgeDone(boolean isSomethingChange) {
				if ( isSomethingChange ) {
					
					String title = thisLedge.getLedgeName();
					
					// Example: a 25-character name becomes its first 19 characters plus "...". A
					// name of exactly 20 characters is shown in full.
					if ( title.length() > maxCharNumberLedgeName){
						title = title.substring(0, 19)+"...";
					}
					toolbar.setTitle(title);
				}
			}
		});
		dialog.show();
	}
	
	protected void doPopupMenuDelete() {
		// Asks for confirmation first. The ledge is only deleted on the server after the user
		// agrees.
		HudHelper.showYesNoDialog(getResources().getString(R.string.dialog_title_warning),
				getResources().getString(R.string.dialog_mss_delete_ledge),
				this,
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				Log.w(TAG, "Do user op delete ledge \"" + thisLedge.getLedgeName() + "\"");
				
				thisLedge.deleteInBackground(new DeleteCallback() {
					
					@Override
					public void done(ParseException iE) {
						if( iE == null ){
							// On success the ledge is removed from both cached lists so list
							// screens no longer show it, and the activity closes. On failure the
							// activity stays open with a toast.
							if (AppUtil.getInstance().getCurrentListLedge() != null)
								AppUtil.getInstance().getCurrentListLedge().remove(thisLedge);
							if (AppUtil.getInstance().getMyListLedge() != null)
								AppUtil.getInstance().getMyListLedge().remove(thisLedge);
							finish();
						}else{
							Toast.makeText(LedgeDetailsActivity.this, getResources().getString(R.string.toast_delete_ledge_fail), Toast.LENGTH_LONG).show();
						}
						
					}
				});
			}
		});
	}

	/**
	 * The ledge owner gets a warning instead of unsubscribing. A subscribed user goes to the
	 * unsubscribe confirmation. Otherwise a non-Public ledge starts a join request, and a Public
	 * ledge subscribes, with a confirmation dialog first unless the user turned it off.
	 */
	private void subscribeHandle() {
		ParseUser ledgeOwner = thisLedge.getParseUser("ledgeOwner");
		if (ledgeOwner.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
			HudHelper.showAlertWithMessage(getString(R.string.adl_ledge_owner_unsub_warning_title),
					getString(R.string.adl_ledge_owner_unsub_warning_mess),
					this); 
		} else {
			
			if (isSubThis) {
				unSubscribeLedge();
			} else {

				if (!(thisLedge.getLedgeAccessType().equals("Public"))) {
					sendRequestLedge();
				} else {
					if (isShowSubcribeConfirmDialog()) {
						showSubscribeConfirmDialog();
					} else {
						subscribeLedge();
						
					}
				}
			}
		}
	}

	private void unSubscribeLedge() {
		HudHelper.showYesNoDialog(getResources().getString(
				R.string.dialog_title_sub), getResources().getString(
				R.string.dialog_mss_subscribe), this,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						HudHelper.showLoadingWithMessage(
								LedgeDetailsActivity.this,
								getStringRs(R.string.status_loading));

						// The status is set to UNSUB before saving, so notifySubChange sends the
						// new value. The failure branch puts back SUB and isSubThis.
						thisLedge.setCurUserSubStatus(Ledge.CurUserSubStatus.UNSUB);
						thisLedge.notifySubChange(new SaveCallback() {

							@Override
							public void done(ParseException iE) {

								HudHelper.hideLoadingMessage();

								if (iE == null) {

									// update data in UI
									menuItem1.setIcon(R.drawable.ic_not_subscribed);
									isSubThis = false; 
									// On success the ledge leaves the user's list and MainActivity
									// is started fresh, because the user can no longer stay in
									// this ledge.
									AppUtil.getInstance().getMyListLedge().remove(thisLedge);
									Intent i = new Intent(LedgeDetailsActivity.this, MainActivity.class);
									LedgeDetailsActivity.this.startActivity(i);
									LedgeDetailsActivity.this.finish();
								} else {  

									iE.printStackTrace();
									thisLedge
											.setCurUserSubStatus(Ledge.CurUserSubStatus.SUB);
									isSubThis = true;
									Toast.makeText(
											getApplicationContext(),
											getStringRs(R.string.toast_sub_unsub_error),
											Toast.LENGTH_SHORT).show();
									Log.e("LedgeDetailsActivity",
											"UnSUb fail with message :"
													+ iE.getMessage());
								}
							}
						});
					}
				});
	}
	
	/**
	 * findRequestStatus reports 0 when no request exists, which opens the request dialog; 1 when
	 * one is pending, which shows an alert; and -1 on error, which shows a toast. Any other value
	 * does nothing.
	 */
	private void sendRequestLedge() {

		LedgeSubscriberRequest.findRequestStatus(ParseUser.getCurrentUser(),
				thisLedge, new RequestResultListener() {

					@Override
					public void onResult(int result) {

						switch (result) {
						case 0:

							showWarningPermissionDialog(thisLedge);

							break;

						case 1:

							HudHelper
									.showAlertWithMessageCallBack("",
											getApplicationContext().getResources()
													.getString(R.string.request_already_dialog),
											getApplicationContext(),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();

												}
											});

							
							break;
						case -1:

							Toast.makeText(
									getApplicationContext(),
									getApplicationContext().getString(
											R.string.toast_exception),
									Toast.LENGTH_LONG).show();

							break;
						}
					}
				}, getApplicationContext(), "");
	} 
	
	/**
	 * Confirmation before a Public subscribe. The checkbox from R.array.doNotShowAgain stores the
	 * opposite of its checked state straight away, so ticking it turns the dialog off even if the
	 * user then taps No.
	 */
	private void showSubscribeConfirmDialog() {
		
		AlertDialog.Builder subscribeConfirmDialog = new AlertDialog.Builder(this);
		subscribeConfirmDialog.setCustomTitle(getWindow().getLayoutInflater().inflate(R.layout.dialog_subscribe_confirm_title, null));
		subscribeConfirmDialog.setMultiChoiceItems(R.array.doNotShowAgain, null, 
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int iWhich, boolean iIsChecked) {
						saveShowSubscribeConfirmDialog(!iIsChecked);
					}
				});
		// The Yes label sits on the negative button and starts the subscribe. The No label on the
		// positive button only closes the dialog.
		subscribeConfirmDialog.setNegativeButton(R.string.g_btn_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				subscribeLedge();
			}
		});
		subscribeConfirmDialog.setPositiveButton(R.string.g_btn_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
 
			}
		});
		subscribeConfirmDialog.create().show();

	}
	
	private void subscribeLedge() {

		HudHelper.showLoadingWithMessage(this, getStringRs(R.string.status_loading));				

		// Same optimistic pattern as unsubscribe: SUB is set before saving and switched to UNSUB
		// if the save fails.
		thisLedge.setCurUserSubStatus(CurUserSubStatus.SUB);
		thisLedge.notifySubChange(new SaveCallback() {

			@Override
			public void done(ParseException iE) {

				HudHelper.hideLoadingMessage();
				if (iE != null) {
					Log.i("after sub/unsub error", "message :"
							+ iE.getMessage());
					thisLedge.setCurUserSubStatus(Ledge.CurUserSubStatus.UNSUB);
					Toast.makeText(getApplicationContext(),
							iE.getLocalizedMessage(), Toast.LENGTH_SHORT)
							.show();
				} else {

					AppEventsLogger.newLogger(LedgeDetailsActivity.this).logEvent("subscribe_a_ledge");
					// update data in UI
					menuItem1.setIcon(R.drawable.ic_subscribed);
					isSubThis = true;
					try {
						// The cached list may not have been loaded yet, so a NullPointerException
						// here is caught and the subscribe still counts as done.
						AppUtil.getInstance().getMyListLedge().add(thisLedge);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					
				}
			}
		});
	}

	private boolean isShowSubcribeConfirmDialog() {
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// Defaults to true, so the confirmation shows until the user ticks the checkbox.
		return sharedPref.getBoolean("showSubscribeConfirmDialog", true);
	}

	private void saveShowSubscribeConfirmDialog(boolean iIsShow) {
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("showSubscribeConfirmDialog", iIsShow);
		// commit() writes synchronously, so the setting is stored before the dialog closes.
		editor.commit();
	}

	/**
	 * Used by the menu subscribe path. The dialog stays up until the request save returns and is
	 * then closed whatever the result. The activity stays open, unlike the no-argument version,
	 * which finishes it.
	 */
	private void showWarningPermissionDialog(final Ledge thisLedge) {

		
			dialog1 = new RequestLedgeDialog(this,
					new OkClickListener() {

						@Override
						public void onOkClick(String message) {
							
							LedgeSubscriberRequest.doRequest(
									ParseUser.getCurrentUser(),
									thisLedge, message,
									new SaveCallback() {

										@Override
										public void done(ParseException iE) {

											if (iE == null) {
												AppEventsLogger.newLogger(LedgeDetailsActivity.this).logEvent("subscribe_a_ledge");
												Toast.makeText(
														getApplicationContext(),
														getApplicationContext()
																.getResources()
																.getString(
																		R.string.request_done_sent),
														Toast.LENGTH_LONG)
														.show();

											} else {

												Log.e("TAG", iE.getMessage());
											}
											dialog1.dismiss();
										}
									});
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog1.dismiss();
							
						}
					});

			dialog1.setCancelable(false);
			dialog1.setCanceledOnTouchOutside(false);
			dialog1.show();
		
	}

	/**
	 * dialog belongs to the no-argument request dialog and dialog1 to the menu-triggered one, so
	 * each callback closes its own dialog.
	 */
	private RequestLedgeDialog dialog,dialog1;
	private void initialize() {
		
		// Needs a logged-in Parse user. getCurrentUser() returning null would throw here.
		currentUserId = ParseUser.getCurrentUser().getObjectId();
		isGotPermistion = false;

		if( getSupportActionBar() != null ){
			getSupportActionBar().setElevation(0);
		}

		tabHost = (MaterialTabHost) findViewById(R.id.tabhost);
		tabHost.setType(MaterialTabHost.Type.FullScreenWidth);
		
		viewPager = (MyViewPager) findViewById(R.id.pager);

		ledgeDetailAdapter = new LedgeDetailAdapter(this);
		viewPager.setAdapter(ledgeDetailAdapter);
		viewPager.setOnPageChangeListener(this);
		
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(this);

		tabMenuOwner = findViewById(R.id.act_ledge_details_tab_menu_owner);
		
		btnBottomChat = findViewById(R.id.chatBottomBtn);
		btnBottomChatTxt = ((TextView) findViewById(R.id.chatBottomBtnText));
		btnBottomChatIndicator = (ImageView) findViewById(R.id.chatBottomBtnIndicator);
		
		btnBottomSub = findViewById(R.id.subcriberBottomBtn);
		btnBottomSubTxt = ((TextView) findViewById(R.id.subcriberBottomBtnTxt));
		btnBottomSubIndicator = (ImageView) findViewById(R.id.subcriberBottomBtnIndicator);
		
		btnBottomJoin = findViewById(R.id.joiningBottomBtn);
		btnBottomJoinTxt = ((TextView) findViewById(R.id.joiningBottomBtnTxt));
		btnBottomJoinIndicator = (ImageView) findViewById(R.id.joiningBottomBtnIndicator);
		
		btnBottomInvite = findViewById(R.id.inviteBottomBtn); 
		btnBottomInviteTxt = (TextView) findViewById(R.id.inviteBottomBtnTxt);
		btnBottomInviteIndicator = (ImageView) findViewById(R.id.inviteBottomBtnIndicator);
		
		btnBottomOwnerIndicator = (ImageView) findViewById(R.id.ownerBottomBtnIndicator);
		btnBottomOwnerTxt = (TextView) findViewById(R.id.ownerBottomBtnText);
		btnBottomOwnerBtn = findViewById(R.id.ownerBottomBtn);
		tvNumRequest = (TextView) findViewById(R.id.tvCountRequest);
		
		btnBottomChat.setOnClickListener(this);
		btnBottomSub.setOnClickListener(this);
		btnBottomJoin.setOnClickListener(this);
		btnBottomInvite.setOnClickListener(this);
		btnBottomOwnerBtn.setOnClickListener(this);
		
		// read the ledge source from the intent
		isRedirectFromApp = true;
		// The default -1 makes list.get throw, and the catch below absorbs it, leaving thisLedge
		// null.
		ledgeIndex = getIntent().getIntExtra("LedgeIndex", -1);
		typeNo = "";
		type="";
		userId_kick_ban ="";
		source  = getIntent().getStringExtra("Source");
		
		type= getIntent().getStringExtra("type");
		userId_kick_ban= "";
		
		// A missing cached list or an out-of-range index throws inside this try, so the activity
		// goes on with thisLedge unset.
		try {
			if ( source.equals(TheLedgeFragment.class.getSimpleName())) {
				thisLedge = AppUtil.getInstance().getCurrentListLedge().get(ledgeIndex);
			} else if ( source.equals(MyLedgeFragment.class.getSimpleName())) {
				List<Ledge> list = AppUtil.getInstance().getMyListLedge();
				thisLedge = list.get(ledgeIndex);
			} else if ( source.equals(ModeSearch)) {
				thisLedge = AppUtil.getInstance().getCurrentSearch().get(ledgeIndex);
			}else if( source.equals(NavigateActivity.class.getSimpleName()) ){
				ledgeId = getIntent().getStringExtra("ledgeId");
				isRedirectFromApp = false;
			}else if( source.equals(LoginActivity.class.getSimpleName())){
				ledgeId = getIntent().getStringExtra("ledgeId");
				isRedirectFromApp = false;
			}else if (source.equals(Notification.class.getSimpleName())) {
				ledgeId = getIntent().getStringExtra("ledgeId");
				typeNo = getIntent().getStringExtra("TypeNo");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ( thisLedge != null) {
			notifiUserReadLastestChat(thisLedge.getObjectId());
		} else
			notifiUserReadLastestChat(ledgeId);
		
		
		// List sources already hold the Ledge object, so they configure at once. Id-only sources
		// query the server first. A null or empty ledgeId on an id-only source runs neither
		// branch.
		if ( isRedirectFromApp && ! source.equals(Notification.class.getSimpleName())) {
			
			try {
					configThisLedge();	
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}else if( ledgeId != null && ! ledgeId.equals("")){
			
			HudHelper.showLoadingWithMessage(this, getResources().getString(R.string.progress_get_ledge_info));
			ParseQuery<Ledge> query = Ledge.createQueryWithID(ledgeId);
			query.findInBackground(new FindCallback<Ledge>() {

				@Override
				public void done(List<Ledge> returnedListLedge, ParseException iE) {

					boolean isFound = false;
					if (iE == null) {
						if (returnedListLedge.size() > 0) {
							isFound = true;
							thisLedge = returnedListLedge.get(0);
						}

					} else {
						iE.printStackTrace();
					}

					HudHelper.hideLoadingMessage();

					// An id with no matching ledge, or a failed query, shows an alert whose button
					// closes the activity.
					if (isFound == false) {

						HudHelper.showAlertWithMessageCallBack(LedgeDetailsActivity.this.getResources()
								.getString(R.string.dialog_title), LedgeDetailsActivity.this.getResources()
								.getString(R.string.dialog_ledge_found_fail_mess),
								LedgeDetailsActivity.this, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
					
					} else {

						try {
							
							// The relation is taken before configThisLedge so relationOwnerList is
							// ready as soon as the fetched ledge is configured.
							getListRelationUserOwner();
							configThisLedge();
							
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

				}
			});

		}
		
		// Runs right away, so while the ledge is still being fetched the owner id stays "" and
		// isOwnerLedge is false. getListRelationOwner sets it again once the ledge is known.
		String thisLedgeOwner = "";
		if( thisLedge != null ){
			thisLedgeOwner = thisLedge.getLedgeOwner().getObjectId();
			notifiUserReadLastestChat(thisLedge.getObjectId());
		}else{
			notifiUserReadLastestChat(ledgeId);
		}
		
		if( thisLedgeOwner.equals(currentUserId)){
			isOwnerLedge = true;
		}else
			isOwnerLedge = false;
		
	}

	@Override
	public void onClick(View v) {
		// Each bottom button selects its page, and onPageSelected then updates the indicators.
		int id = v.getId();
		switch (id) {
		case R.id.chatBottomBtn:
			viewPager.setCurrentItem(0);
			break;
		case R.id.subcriberBottomBtn:
			viewPager.setCurrentItem(1);
			break;
		case R.id.joiningBottomBtn:
			viewPager.setCurrentItem(2);
			break;
		case R.id.inviteBottomBtn:
			// A second tap on the requests page opens the invite.
			if (viewPager.getCurrentItem() == 3 && mainActionListenter != null) mainActionListenter.onMainTopBtnListClick();
			viewPager.setCurrentItem(3);
			break;
		case R.id.ownerBottomBtn:
			viewPager.setCurrentItem(4);
			break;
		}
	}

	/**
	 * Static fields, so a value set here outlives this activity instance and is shared by every
	 * instance.
	 */
	public static UserProfileDialog userProfileDialog;
	public static ReportReasonDialog reportReasonDialog;
	public static Dialog messageOptionDialog;

	private void menuReportClick() {
		// Opens the report dialog for this ledge.
		ReportDialog dialog = new ReportDialog(this, ReportDialog.TYPE_REPORT_LEDGE, thisLedge,null, 0);
		dialog.show();
	}
	
	/**
	 * Subscriber rows for this ledge, filled asynchronously by configThisLedge and read by
	 * showOwnerShip. Null until that query succeeds.
	 */
	private List<LedgeSubscriber> listSub;
	
	/**
	 * Works out the user's ownership and updates the menu and owner tab. If the ledge is not
	 * loaded yet, it is fetched first, with ledgeOwner included so its id is available. The main
	 * owner gets the subscribed icon and the owner tab. Anyone else goes through chkIsOwner, which
	 * checks the extra-owner relation. menuD must already be set.
	 */
	public void getListRelationOwner(){
		if (thisLedge == null) {
			String ledgeID = getLedgeId();
			ParseQuery<Ledge> ledgeQuery = Ledge.createQueryWithID(ledgeID);
			ledgeQuery.include("ledgeOwner");
			ledgeQuery.findInBackground(new FindCallback<Ledge>() {
 
				@Override
				public void done(List<Ledge> arg0, ParseException arg1) {
					if (arg1 == null) {
						if (arg0 != null && arg0.size() > 0) {
							
							thisLedge = arg0.get(0);
							
							refreshOwnerList();
							
							Log.e("this ledge = null" , "Object id = "+thisLedge.getParseUser("ledgeOwner").getObjectId());

							if (thisLedge.getParseUser("ledgeOwner")
									.getObjectId()
									.equals(ParseUser.getCurrentUser()
											.getObjectId())) {
								
								Log.e("this ledge = null" ,"true");
								isOwnerLedge = true;
								menuD.getItem(0).setIcon(
										R.drawable.ic_subscribed);
								tabMenuOwner.setVisibility(View.VISIBLE);
							}
							else {
								isOwnerLedge = false;
								chkIsOwner();
								getListRelationUserOwner();
							}
							relationOwnerList = thisLedge
									.getOwnerRelation();
						}
					} else
						arg1.printStackTrace();
				}

			});
		} else {

			refreshOwnerList();

			Log.e("this ledge != null" , "Object id = "+thisLedge.getParseUser("ledgeOwner").getObjectId());
			
			if (thisLedge.getParseUser("ledgeOwner").getObjectId()
					.equals(ParseUser.getCurrentUser().getObjectId()))
			{
				
				Log.e("this ledge = null" ,"true");
				
				isOwnerLedge = true;
				menuD.getItem(0).setIcon(R.drawable.ic_subscribed);
				tabMenuOwner.setVisibility(View.VISIBLE);
				getListRelationUserOwner();
			}
			else {  
				isOwnerLedge = false;
				chkIsOwner();
				getListRelationUserOwner();
			}
			relationOwnerList = thisLedge.getOwnerRelation();
			
		}
	}
	
	/**
	 * Makes sure relationOwnerList comes from the current ledge, fetching the ledge by id first
	 * when it is not loaded.
	 */
	public void getListRelationUserOwner (){
		
		if( getLedge() ==null){
			// get again this object.
			String ledgeID = getLedgeId();
			ParseQuery<Ledge> ledgeQuery = Ledge.createQueryWithID(ledgeID);
			ledgeQuery.include("ledgeOwner");
			ledgeQuery.findInBackground(new FindCallback<Ledge>() {
 
				@Override
				public void done(List<Ledge> arg0, ParseException arg1) {
					if (arg1 == null) {
						if (arg0 != null && arg0.size() > 0) {
							
							thisLedge = arg0.get(0);
							relationOwnerList = thisLedge.getOwnerRelation();
						}
					}else arg1.printStackTrace();
				}
			});
		}else{
				relationOwnerList = thisLedge.getOwnerRelation();
				
		}
	}
	
	/**
	 * Loads the users in the owner relation into AppUtil and sets isOwner when the current user is
	 * among them. Owners can swipe between pages and see the owner tab; others cannot swipe and
	 * lose the tab. Menu items 2 to 4 are hidden in both cases, and only owners get the subscribed
	 * icon on item 0.
	 */
	private void chkIsOwner() {
			ParseRelation<ParseUser> relation = thisLedge.getOwnerRelation();
			ParseQuery<ParseUser> parseQuery = relation.getQuery();
	        parseQuery.include("extraOwners");
	        parseQuery.findInBackground(new FindCallback<ParseUser>() {
				
				@Override
				public void done(List<ParseUser> arg0, ParseException arg1) {
					if( arg1 == null ){
						AppUtil.getInstance().setParseUserOwner(arg0);
						if( arg0 != null && arg0.size() > 0 ){
							listUserIsOwner = arg0;
							for ( ParseUser pa : listUserIsOwner) {
								if (pa.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
									isOwner = true;
									break;
								}
							} 
						}
						
						if ( isOwner) {
							viewPager.setSwipeAble(true);
							menuD.getItem(0).setIcon(R.drawable.ic_subscribed);
							menuD.getItem(2).setVisible(false);
							menuD.getItem(3).setVisible(false);
                            menuD.getItem(4).setVisible(false);
							tabMenuOwner.setVisibility(View.VISIBLE);
				          } else {
				        	  viewPager.setSwipeAble(false);
				        	  menuD.getItem(2).setVisible(false);
				        	  menuD.getItem(3).setVisible(false);
	                            menuD.getItem(4).setVisible(false);
				        	  tabMenuOwner.setVisibility(View.GONE);
				          }
					}else arg1.printStackTrace();
				}
			});   
	}
	
	/**
	 * Same owner query as chkIsOwner, but it only stores data and does not touch the UI. AppUtil
	 * receives even an empty result, while listUserIsOwner keeps its previous list when the result
	 * is empty.
	 */
	public  void refreshOwnerList() {
			ParseRelation<ParseUser> relation = thisLedge.getOwnerRelation();
			ParseQuery<ParseUser> parseQuery = relation.getQuery();
	        parseQuery.include("extraOwners");
	        parseQuery.findInBackground(new FindCallback<ParseUser>() {
				
				@Override
				public void done(List<ParseUser> arg0, ParseException arg1) {
					if( arg1 == null ){
						AppUtil.getInstance().setParseUserOwner(arg0);
						if( arg0 != null && arg0.size() > 0 ){
							listUserIsOwner = arg0;
						}
					}else arg1.printStackTrace();
				}
			});   
	}

	/**
	 * Needs thisLedge to be set. The toolbar becomes the action bar here, so the toolbar field is
	 * null until this runs.
	 */
	private void configThisLedge() {
		String title = thisLedge.getLedgeName();

		if (title.length() > maxCharNumberLedgeName) {
			title = title.substring(0, 19) + "...";
		}
		toolbar= (Toolbar)findViewById(R.id.toolbarledgedetails);
		toolbar.setTitle(title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });
		
		// An owner counts as subscribed with no subscriber query. onCheckSubsDone runs at once,
		// and the listener is told the current permission.
		if( isOwner){

			isSubThis = true;
			thisLedge.setCurUserSubStatus(CurUserSubStatus.SUB);
			onCheckSubsDone();
			
			if (mainActionListenter != null) {
				mainActionListenter.onCheckSubDone(isGotPermistion);
			}

			// get list subscribe 
			ParseQuery<LedgeSubscriber> query = LedgeSubscriber
					.createQueryGetByLedgeObj(thisLedge);
			
			query.findInBackground(new FindCallback<LedgeSubscriber>() {

				@Override
				public void done(List<LedgeSubscriber> sub, ParseException arg1) {
					if( arg1 == null ){
						listSub = sub;
					}
				}
			}); 

		}else{
			
			// get list subscribe
			 ParseQuery<LedgeSubscriber> query = LedgeSubscriber.createQueryGetByLedgeObj(thisLedge);
		        query.findInBackground(new FindCallback<LedgeSubscriber>() {
		    		
		    		@Override
		    		public void done(List<LedgeSubscriber> arg0, ParseException arg1) {
		    			if( arg1==null ){
		    				listSub = arg0;
		    				
		    			}
		    		}
		    	});   
		        
			// UNKNOWN means the list that supplied this ledge never loaded the user's status. The
			// user's subscriber row decides it: 1 subscribed, -1 kicked, 0 banned, none unsubscribed.
			if (thisLedge.getCurUserSubStatus() == CurUserSubStatus.UNKNOWN ) {
				// check for ensuring that we are not subscribe to this ledge
				Log.e(this.getClass().getSimpleName(), "error cant not find sub status of this ledge");
				tabMenuOwner.setVisibility(View.GONE);
				ParseQuery<LedgeSubscriber> query1 = LedgeSubscriber.createSubcriberStatus(ParseUser.getCurrentUser(), thisLedge);
				query1.findInBackground(new FindCallback<LedgeSubscriber>() {
			
					@Override
					public void done(List<LedgeSubscriber> arg0, ParseException arg1) {
						if (arg1 == null) {
							// An empty result becomes -2, which matches none of the status
							// constants and so leads to UNSUB. isSubThis is true only for the
							// STATUS_SUB value.
							int status = arg0.size() == 0 ? -2 : arg0.get(0).getStatus();
							isSubThis = status == LedgeSubscriber.STATUS_SUB;
							if( isSubThis ){
								thisLedge.setCurUserSubStatus(CurUserSubStatus.SUB);
							}else if (status == LedgeSubscriber.STATUS_KICK)
								thisLedge.setCurUserSubStatus(CurUserSubStatus.KICKED);
							else if (status == LedgeSubscriber.STATUS_BAN)
								thisLedge.setCurUserSubStatus(CurUserSubStatus.BANNED);
							else
								thisLedge.setCurUserSubStatus(CurUserSubStatus.UNSUB);
							onCheckSubsDone();
							if( mainActionListenter != null  ){
								mainActionListenter.onCheckSubDone(isGotPermistion);
							}
							AppUtil.getInstance().fixMyledgeWithALedge(thisLedge);
						} else {
							Log.e(getClass().getSimpleName(), "error when geting row ledge subcriber info");
						}
					}
				});

			} else
			{
				// The status is already known, so no query is needed. Unlike the other two paths,
				// this one does not call the listener's onCheckSubDone.
				if ( thisLedge.getCurUserSubStatus() == CurUserSubStatus.SUB ){
					isSubThis = true;
				}else
						isSubThis = false;
				
				onCheckSubsDone();
			}
				
			}
		
		// get code access
			  HashMap<String, Object> params = new HashMap<String, Object>();
			  try {
				 params.put("ledgeId",thisLedge.getObjectId());
 			} catch (Exception e1) {
 				e1.printStackTrace();
			}
			ParseCloud.callFunctionInBackground("requestAccessCode", params, new FunctionCallback<String>() {
				  @Override
				  public void done(String accessTK, ParseException e) {
				    if (e == null) {
				    Log.v("AccessCode", accessTK);
                        accessCode =accessTK;
				    }else
						Log.v("Log ", ""+e);
				  }
				});	
		}

    /**
     * Zero hides the request badge. Any other value, negative ones included, is shown as text.
     */
    public void setCountRequest(int countRequest) {
        if (countRequest == 0) {
            tvNumRequest.setVisibility(View.GONE);
        } else {
            tvNumRequest.setVisibility(View.VISIBLE);
            tvNumRequest.setText("" + countRequest);
        }
    }

	/**
	 * The user gets access when they are an owner or subscriber, or when the ledge is Public, and
	 * provided they are not kicked or banned. Example: a Public ledge with status BANNED gives
	 * isGotPermistion false and an alert whose button closes the activity; the request check below
	 * then runs as well. The request list is always loaded first so the badge fills in.
	 */
	private void onCheckSubsDone() {
		Log.i("LedgeDetailsActivity", "onCheckSubsDone");
		
		doGetListRequest();
		
		if (isOwner || isSubThis || thisLedge.getLedgeAccessType().equals("Public")) {

			if(thisLedge.getCurUserSubStatus() == CurUserSubStatus.KICKED || thisLedge.getCurUserSubStatus() == CurUserSubStatus.BANNED ){
				isGotPermistion = false;
				
				HudHelper.showAlertWithMessageCallBack(
						"",
						getResources()
								.getString(R.string.toast_sub_unsub_error),
						this, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								finish();

							}
						});
				
			}else{
				
				isGotPermistion = true;
				Log.i("LedgeDetailsActivity", "got permistion to ledge"+ thisLedge.getLedgeName());
			}

		}else {

			isGotPermistion = false;

			Log.i("LedgeDetailsActivity", "not got permistion to ledge"+ thisLedge.getLedgeName());

		}

		// Without access, the request status decides what happens next: 0 opens the request
		// dialog, which closes the activity when done or cancelled, and 1 shows an alert that also
		// closes it.
		if (isGotPermistion == false) {
			
			LedgeSubscriberRequest.findRequestStatus(ParseUser.getCurrentUser(),thisLedge, new RequestResultListener() {

				@Override
				public void onResult(int result) {

					switch (result) {
					case 0:

						showWarningPermissionDialog();

						break;

					case 1:

						HudHelper.showAlertWithMessageCallBack(
								"",
								getResources()
										.getString(R.string.request_already_dialog),
								LedgeDetailsActivity
										.this,
								new DialogInterface.OnClickListener() {
									 
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.cancel();
										finish();
									}
								});
						break;
					case -1:

						Toast.makeText(getApplicationContext(),
								getApplicationContext().getString(
										R.string.toast_exception),
								Toast.LENGTH_LONG).show();

						break;
					}
				}
			}, this, "");
		}
	

		// Arriving from a request notification jumps to page 3. Only typeNo is cleared here, and
		// type keeps its value.
		if ((typeNo != null && typeNo.equals("request_notify")) ||  ( type != null && type.equals("request_notify")) ) {
			viewPager.setCurrentItem(3);
			typeNo = "";
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the kick/ban callback so AppUtil stops calling into this destroyed activity.
		super.onDestroy();
		AppUtil.getInstance().setOnLoadUserBanKickId((AppUtil.OnDataReceivedUserKickBan) null);
	}

	/**
	 * Shown when the user has no access. Sending the request and cancelling both finish the
	 * activity, since the user cannot view the ledge.
	 */
	private void showWarningPermissionDialog() {

		dialog = new RequestLedgeDialog(this, new OkClickListener() {

			@Override
			public void onOkClick(String message) {
				
				LedgeSubscriberRequest.doRequest(
						ParseUser.getCurrentUser(),
						thisLedge, message,
						new SaveCallback() {

							@Override
							public void done(ParseException iE) {

								if (iE == null) {
									
									Toast.makeText(
											getApplicationContext(),
											getApplicationContext()
													.getResources()
													.getString(
															R.string.request_done_sent),
											Toast.LENGTH_LONG).show();
									
								} else {
									Log.e("LedgeDetailsActivity", iE.getMessage());
									
								}

							 
								dialog.dismiss();
								finish();
							}
						});
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	/**
	 * Permission worked out by the latest onCheckSubsDone. It is false until that has run.
	 */
	public boolean getPermission() {
		return isGotPermistion;
	}

	private String getStringRs(int id) {
		return getResources().getString(id);
	}

	/**
	 * Callbacks for the hosted fragments: onMainSelected on every page change, onCheckSubDone
	 * after the status check, onMainTopBtnListClick on a repeat tap of the invite button, and
	 * onCheckUserBanKick when a kick/ban event matches this ledge.
	 */
	public interface OnMainActionListenter {
		void onMainSelected();

		void onCheckSubDone(boolean isGotPermistion);

		void onMainTopBtnListClick();
		
		void onCheckUserBanKick(String userId);
	}

	/**
	 * Holds one listener only; setting a new one replaces the previous one.
	 */
	private OnMainActionListenter mainActionListenter;

	public void setOnMainActionListenter(
			OnMainActionListenter mainActionListenter) {
		this.mainActionListenter = mainActionListenter;
	}

	/**
	 * Loads the pending requests once and shows how many there are on the badge. After a failed
	 * fetch listRequest stays null, so the next onCheckSubsDone tries again. Later counts come
	 * through setCountRequest.
	 */
	private void doGetListRequest() {
		if (listRequest == null ) {
			HudHelper.showLoadingWithMessage(this, getString(R.string.progress_update_list));
			LedgeSubscriberRequest.doGetListRequest(getLedge(), new  FindCallback<LedgeSubscriberRequest>() {

				@Override
				public void done(List<LedgeSubscriberRequest> arg0, ParseException arg1) {
					HudHelper.hideLoadingMessage();
					if (arg1 == null ) {
						listRequest = arg0;
						Log.v("ListRequestAdapter ", ""+ listRequest.size());
					
						if ( listRequest.size() == 0) {
							tvNumRequest.setVisibility(View.GONE);
						}else{
							tvNumRequest.setVisibility(View.VISIBLE);
							tvNumRequest.setText(""+listRequest.size());
						}

					} else {
						Toast.makeText(getApplicationContext(),
								getApplicationContext().getString(R.string.toast_error),
								Toast.LENGTH_LONG).show();

					}
				}
			});

		}
	}

	/**
	 * Acts only when both ids are present, the user id is not empty and the ledge id matches
	 * thisLedge. thisLedge must be loaded by then.
	 */
	@Override
	public void onReceived(String ledgeId, String userId) {
		
		Log.i("recive ", "Ledgeid = "+ledgeId + " userId ="+userId);
		
		if( ledgeId != null && userId != null ){
			if( !userId.equals("") && thisLedge.getObjectId().equals(ledgeId)){
				userKickBanId =userId;
				if( mainActionListenter != null ){
					mainActionListenter.onCheckUserBanKick(userId);
				}
			}
		}
		
	}
	
	public String getUserKickBanId(){
		return userKickBanId;
	}
	public void setUserKickBanId(String str){
		userKickBanId =str;
	}

	/**
	 * Sends picked or captured media to the chat fragment held by the adapter. Library results get
	 * their path from data through getPathPickFile. Camera results do not read data and use the
	 * path uploadFile already holds.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case ChattingFragment.KEY_GET_VIDEO_FROM_LIBRARY:

			if (resultCode == RESULT_OK) {

				if (data != null) {
					ledgeDetailAdapter.chat.uploadFile.getPathPickFile(data);
					File file = new File(
							ledgeDetailAdapter.chat.uploadFile.getCurrentPath());
					// The check is strict less-than, so a file of exactly 8,388,608 bytes is
					// rejected. An unreadable file shows the same too-large toast.
					if (file.canRead() && file.length() < 8388608L) { // 8*1024*1024
						ledgeDetailAdapter.chat.preViewMedia();
					} else {
						Toast.makeText(LedgeDetailsActivity.this,
								R.string.media_choose_too_large,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LedgeDetailsActivity.this,
							R.string.media_choose_cant_take, Toast.LENGTH_SHORT)
							.show();
				}
			}

			break;
		case ChattingFragment.KEY_GET_PICTURE_FROM_CAMERA:

			if (resultCode == RESULT_OK) {

				File file = new File(
						ledgeDetailAdapter.chat.uploadFile.getCurrentPath());
				if (file.canRead() && file.length() < 8388608L) {
					ledgeDetailAdapter.chat.preViewMedia();
				} else
					Toast.makeText(LedgeDetailsActivity.this,
							R.string.media_choose_too_large, Toast.LENGTH_SHORT)
							.show();
			}

			break;
		case ChattingFragment.KEY_GET_PICTURE_FROM_LIBRARY:

			if (resultCode == RESULT_OK) {

				if (data != null) {
					ledgeDetailAdapter.chat.uploadFile.getPathPickFile(data);

					File file = new File(
							ledgeDetailAdapter.chat.uploadFile.getCurrentPath());
					if (file.canRead() && file.length() < 8388608L){
						ledgeDetailAdapter.chat.preViewMedia();

					} else {
						Toast.makeText(LedgeDetailsActivity.this,
								R.string.media_choose_too_large,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LedgeDetailsActivity.this,
							R.string.media_choose_cant_take, Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;

		case ChattingFragment.KEY_GET_VIDEO_FROM_CAMERA:

			if (resultCode == RESULT_OK) {

				File file = new File(
						ledgeDetailAdapter.chat.uploadFile.getCurrentPath());
				if (file.canRead() && file.length() < 8388608L) {

					ledgeDetailAdapter.chat.preViewMedia();
				} else
					Toast.makeText(LedgeDetailsActivity.this,
							R.string.media_choose_too_large, Toast.LENGTH_SHORT)
							.show();

			}
			break;
		case ChattingFragment.KEY_CHOOSE_FROM_LIBRARY:

			if (resultCode == RESULT_OK) {

				if (data != null) {

					// The URI text is read before getPathPickFile so the upload type is set before
					// the path is resolved and previewed.
					String data1 = data.getData().toString();
					Log.e(TAG, "onActivityResult:" + data1);
					// The upload type comes from a substring match on the returned URI: TYPE_PICTURE for
					// "image", TYPE_VIDEO for "video". Any other URI leaves the previous type in place.
					if (data1.contains("image")) {
						Log.e(TAG, "onActivityResult: type images");
						ledgeDetailAdapter.chat
								.setUploadFileType(UploadFile.TYPE_PICTURE);
					} else if (data1.contains("video")) {
						Log.e(TAG, "onActivityResult: type video");
						ledgeDetailAdapter.chat
								.setUploadFileType(UploadFile.TYPE_VIDEO);
					}
					ledgeDetailAdapter.chat.uploadFile.getPathPickFile(data);

					File file = new File(
							ledgeDetailAdapter.chat.uploadFile.getCurrentPath());
					if (file.canRead() && file.length() < 8388608L) {

						ledgeDetailAdapter.chat.preViewMedia();
					} else
						Toast.makeText(LedgeDetailsActivity.this,
								R.string.media_choose_too_large,
								Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LedgeDetailsActivity.this,
							R.string.media_choose_cant_take, Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle ledgeData) {
		
		super.onRestoreInstanceState(ledgeData);
	}
	
	/**
	 * Any subscriber row for this user, whatever its status, gives menu item 0 the subscribed
	 * icon. With no row the icon is left unchanged.
	 */
	private void setSubscriptionStar() {
		ParseQuery<LedgeSubscriber> query = LedgeSubscriber.createQueryGetByLedgeObjAndUserObj(thisLedge, ParseUser.getCurrentUser());
	query.findInBackground(new FindCallback<LedgeSubscriber>() {
			
			@Override
			public void done(List<LedgeSubscriber> arg0, ParseException arg1) {
				if( arg1 == null ){
					if ( arg0.size() != 0 ){
						 menuD.getItem(0).setIcon(R.drawable.ic_subscribed);
					}
				}else
					Log.e("LedgeDetailsActivity---",arg1.getLocalizedMessage());
					
				
			}
		});
		
	}
}
