/*
 * Binds a list of Ledge objects to rows showing name, description, counts, access type, tags and
 * the current user's subscription star; when the AppUtil country flags allow it, rows at positions
 * 0, 5, 10 and so on also show a native ad. getView inflates or reuses a row through ViewHolder,
 * and loadLvItemData fills it, asking Parse in the background for the subscription status while
 * that status is still UNKNOWN. A tap on the row opens LedgeDetailsActivity. A tap on the star
 * runs subscriptionStarClick, which either unsubscribes after a yes/no dialog or goes through
 * subscribeLedge: public ledges subscribe directly, others send a request, and both can first show
 * a confirm dialog whose choice lives in SharedPreferences. Successful changes also update the
 * list returned by AppUtil.getInstance().getMyListLedge().
 */
package com.obnotra.apps.localledge.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.dialog.RequestLedgeDialog;
import com.obnotra.apps.localledge.fragments.TheLedgeFragment;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.appevents.AppEventsLogger;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ListLedgeAdapter extends BaseAdapter
{
	private String								thisTag				= "ListLedgeAdapter";
	/**
	 * Replaced wholesale by updateDataList; positions index straight into it, ad rows included, so
	 * no ledge is skipped to make room for an ad.
	 */
	private List<Ledge>							listLedges;
	private Context								context;
	private LayoutInflater						inflater;
	private String								userId;
	/**
	 * Kept in a field so the save callback and the cancel button can dismiss it; each
	 * showWarningPermissionDialogProtectedLedge call replaces it.
	 */
	private RequestLedgeDialog					dialog;
	private Activity							mainActivity;

	/**
	 * It will be true, if country = Brazil, VietNam or USA.
	 */
	private boolean isShowAds = AppUtil.bIsBrazil || AppUtil.bIsVietNam || AppUtil.bIsUSA;
	
	private AdChoicesView						adChoicesView;	
	
    /**
     * Only the most recently requested ad; showNativeAd unregisters it before creating a new one,
     * and onAdLoaded ignores any ad that is not this one.
     */
    private NativeAd							nativeAd;
	
	/**
	 * The two values getItemViewType returns; each must stay below the count from
	 * getViewTypeCount.
	 */
	private final int TYPE_LEDGE = 0;
	private final int TYPE_FACEBOOK_ADS = 1;
	
	public ListLedgeAdapter(Context _context, List<Ledge> _listledge)
	{
		this.context = _context;
		// The context must be an Activity, or this cast throws.
		mainActivity = (Activity) context;
		inflater = mainActivity.getLayoutInflater();
		listLedges = _listledge;		
		// A signed-in ParseUser is required here; its id is later compared with the ledge owner to
		// stop the owner from unsubscribing.
		userId = ParseUser.getCurrentUser().getObjectId();		
		Log.e(thisTag, "list Ledge size=" + _listledge.size());
	}

	public int getCount()
	{
		return listLedges.size();
	}

	public Object getItem(int position)
	{
		return listLedges.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public int getViewTypeCount()
	{
		int typeCount = 1;
		
		// Two view types only when ads are on, matching the two values getItemViewType can then
		// return.
		if (isShowAds){
			typeCount = 2;
		}
		
		return typeCount;
	}

	public int getItemViewType(int position)
	{
		int type = TYPE_LEDGE;
		
		// every fifth row carries an ad
		if (isShowAds){
			// Position 0 counts, so with 12 ledges the rows at positions 0, 5 and 10 get the ad
			// type.
			if (position%5 == 0){
				type = TYPE_FACEBOOK_ADS;
			}
		}		
		
		return type;
	}
	
	/**
	 * Requests a fresh native ad for the row in holder and fills the ad views once it loads. The
	 * holder must come from a row inflated as the ad type, since only those have the ad views
	 * looked up.
	 */
	private void showNativeAd(final ViewHolder holder){
		if(nativeAd != null){
			nativeAd.unregisterView();
		}
		
		// Create a native ad request with a unique placement ID (generate your own on the Facebook app settings).
        // Use different ID for each ad placement in your app.
        nativeAd = new NativeAd(context, getStringRs(R.string.facebook_ads_placement_id));     

        // Set a listener to get notified when the ad was loaded.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {            	            	
            	// A newer request has replaced nativeAd, so filling the row with this older ad
            	// would overwrite the current one.
            	if (ad != nativeAd) {           	
                    return;
                }
            	
	            // Fetch a Native Ad icon and download it
	            NativeAd.Image iconForAd = nativeAd.getAdIcon();
	
	            String titleForAd = nativeAd.getAdTitle();
	            String textForAdBody = nativeAd.getAdBody();
	            String titleForAdButton = nativeAd.getAdCallToAction();
	
	            NativeAd.downloadAndDisplayImage(iconForAd, holder.ivAdsIcon);
	            
	            // Set the length of ad's title to 20 characters
	            if (titleForAd.length()>20){
	            	// Example: a 25-character title keeps its first 20 characters plus "...", 23
	            	// characters in all.
	            	titleForAd = titleForAd.substring(0, 20) + "...";
	            }
	            
	            holder.tvAdsTitle.setText(titleForAd);
	            holder.tvAdsDesc.setText(textForAdBody);
	            holder.tvAdsBtn.setText(titleForAdButton);
	
	            // Create a MediaView for the ad.
	            MediaView coverImage = new MediaView(context);
	            coverImage.setNativeAd(nativeAd);
	
	            List<View> clickableList = new ArrayList<View>();
	            clickableList.add(holder.tvAdsTitle);
	            clickableList.add(holder.tvAdsDesc);
	            clickableList.add(holder.ivAdsIcon);
	            clickableList.add(holder.tvAdsBtn);
	            // The wrapper and the four views in clickableList become the ad's clickable area.
	            nativeAd.registerViewForInteraction(holder.rlAdsWrapper, clickableList);	                
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
        });
        
        // Initiate a request to load an ad.
        nativeAd.loadAd();
        
        // Each ad gets its own AdChoicesView; a recycled row drops the one of its earlier ad.
        adChoicesView = new AdChoicesView(context, nativeAd, false);
        holder.llAdChoices.removeAllViews();
        
        // A failure while adding the view is only printed, and the row is still shown.
        try{
        	holder.llAdChoices.addView(adChoicesView, 0);
        } catch (Exception e){
        	e.printStackTrace();
        }        
	}
	
	/**
	 * Returns the row for position, reusing view when one is given. The ad views are looked up
	 * only when a row is first inflated as the ad type; reuse stays correct because the list
	 * recycles views by the type from getItemViewType.
	 */
	public View getView(final int position, View view, ViewGroup viewGroup)
	{
		ViewHolder holder = null;
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_ledge, null);
            
            holder.rlLedgeWrapper = (RelativeLayout) view.findViewById(R.id.lv_ledge_item_rl_wrapper);
            // The ledge part shows on every row; on an ad row the ad wrapper is made visible as
            // well.
            holder.rlLedgeWrapper.setVisibility(View.VISIBLE);
            
            holder.rlAdsWrapper = (RelativeLayout) view.findViewById(R.id.item_fb_native_ads_rl_wrapper);
            
            holder.title = (TextView)view.findViewById(R.id.lv_ledge_item_tv_title);
            holder.ivPrivacy = (ImageView)view.findViewById(R.id.lv_ledge_item_iv_privacy);
            holder.description = (TextView)view.findViewById(R.id.lv_ledge_item_tv_description);                    
            holder.subCount = (TextView)view.findViewById(R.id.activeSubscribersTextView);
            holder.joinCount = (TextView)view.findViewById(R.id.activeJoinTextView);
            holder.hashTags = (TextView)view.findViewById(R.id.searchHashTagsTextView);
            holder.subscriptionStar = (ImageView)view.findViewById(R.id.lv_ledge_item_iv_subscription);
            holder.llSubscriptionStar = (LinearLayout) view.findViewById(R.id.lv_ledge_item_ll_subscription);
            
            if(getItemViewType(position) == TYPE_FACEBOOK_ADS){
            	holder.rlAdsWrapper.setVisibility(View.VISIBLE);
            	
	            holder.tvAdsTitle = (TextView) view.findViewById(R.id.item_fb_native_ads_tv_title);
	            holder.tvAdsDesc = (TextView) view.findViewById(R.id.item_fb_native_ads_tv_description); 
	            holder.ivAdsIcon = (ImageView) view.findViewById(R.id.item_fb_native_ads_iv_icon); 
	            holder.tvAdsBtn = (TextView) view.findViewById(R.id.item_fb_native_ads_tv_btn); 
	            holder.llAdChoices = (LinearLayout) view.findViewById(R.id.item_fb_native_ads_ll_adchoices); 
            } else {
            	holder.rlAdsWrapper.setVisibility(View.GONE);
            }
            
            view.setTag(holder);
        } else
        {

        	// A recycled row gets back the holder that was stored in its tag when it was first
        	// inflated.
        	holder = (ViewHolder) view.getTag();

        }
        
        if(holder != null){
        	// A failure while binding is printed, and the row is still returned.
        	try {
        		loadLvItemData(holder, position);
				// Set again on every bind so the click opens the ledge at the current position,
				// not the one the row first showed.
				holder.rlLedgeWrapper.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleItemClick(position);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        // Ad rows request a new ad on each bind, including when scrolled back into view.
        if(getItemViewType(position) == TYPE_FACEBOOK_ADS){
        	showNativeAd(holder);
        }
        
		return view;
	}
	
	/**
	 * Fills holder from the ledge at ledgePosition and wires the star to that ledge.
	 */
	private void loadLvItemData(ViewHolder holder, final int ledgePosition){
		final Ledge ledge = listLedges.get(ledgePosition);
		
		holder.title.setText(ledge.getLedgeName());
		holder.description.setText(ledge.getLedgeDescription());
		holder.subCount.setText("" + ledge.getSuberCount());
		holder.joinCount.setText(ledge.getJoinCount() +"/");

		// Any access type other than Public or Protected shows the private lock.
		if (ledge.getLedgeAccessType().equals("Public")){
			holder.ivPrivacy.setImageResource(R.drawable.lock_public);
		} else if (ledge.getLedgeAccessType().equals("Protected")){
			holder.ivPrivacy.setImageResource(R.drawable.lock_protected);
		} else {
			holder.ivPrivacy.setImageResource(R.drawable.lock_private);
        }

		String ledgeTags = ledge.getTagKeywords().toString();
		// When the tag list's text is "[]", an empty string is shown instead.
		if (ledgeTags.isEmpty() || ledgeTags.equals("[]")) {
			ledgeTags = "";

        }
		holder.hashTags.setText(ledgeTags);
		
		// Reset to unsubscribed first so a recycled row never keeps the previous ledge's star
		// while the status query runs.
		holder.subscriptionStar.setImageResource(R.drawable.ic_not_subscribed_transparent);			
		// Tells a late status answer whether the row still shows this ledge.
		holder.subscriptionStar.setTag(ledge);

		final ViewHolder finalHolder = holder;
		
		// Only UNKNOWN triggers a query; SUB and UNSUB are stored on the Ledge object, so a later
		// bind of the same object draws the star without asking the server.
		if (ledge.getCurUserSubStatus() == Ledge.CurUserSubStatus.UNKNOWN) {
			ParseQuery<LedgeSubscriber> query = LedgeSubscriber
					.createQueryGetByLedgeObjAndUserObj(listLedges
							.get(ledgePosition), ParseUser.getCurrentUser());
			// get data from server, disable to touch on subscription star until
			// loading is done
			finalHolder.llSubscriptionStar.setClickable(false);
			query.findInBackground(new FindCallback<LedgeSubscriber>() {
				@Override
				public void done(List<LedgeSubscriber> listSub,
						ParseException e) {
					// The row shows another ledge by now: its own bind set the star, and this
					// ledge queries again when it is next bound.
					if (finalHolder.subscriptionStar.getTag() != ledge) {
						return;
					}
					if (e == null) {						
						if (listSub.size() == 0) { // no row found -> UNSUB
							finalHolder.subscriptionStar
									.setImageResource(R.drawable.ic_not_subscribed_transparent);
							ledge
									.setCurUserSubStatus(Ledge.CurUserSubStatus.UNSUB);
						} else { // we found a row -> SUB
							finalHolder.subscriptionStar
									.setImageResource(R.drawable.ic_subscribed_small);
							ledge
									.setCurUserSubStatus(Ledge.CurUserSubStatus.SUB);
						}
					} else {
						// On failure the status stays UNKNOWN, so the next bind of this ledge
						// queries again; the star still becomes clickable below.
						Log.e(getClass().getSimpleName(),
								"error when geting row ledge subcriber info");
					}
					finalHolder.llSubscriptionStar.setClickable(true);
				}
			});
		} else if (ledge.getCurUserSubStatus() == Ledge.CurUserSubStatus.SUB) {
			holder.subscriptionStar
					.setImageResource(R.drawable.ic_subscribed_small);
		} else {
			holder.subscriptionStar
					.setImageResource(R.drawable.ic_not_subscribed_transparent);
		}		
		
		holder.llSubscriptionStar
		.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				subscriptionStarClick(ledge, finalHolder);
			}
		});
		// Setting the listener makes the star clickable again: it stays off while the query runs.
		holder.llSubscriptionStar.setClickable(ledge.getCurUserSubStatus() != Ledge.CurUserSubStatus.UNKNOWN);
	}
	
	/**
	 * Opens LedgeDetailsActivity for the tapped ledge; Source is "search" while
	 * TheLedgeFragment.isSearchMode is set and that fragment's simple class name otherwise.
	 */
	private void handleItemClick(int ledgePosition){
		Ledge ledge = listLedges.get(ledgePosition);
		Intent intent = new Intent(context, LedgeDetailsActivity.class);
		intent.putExtra("ledgeId", ledge.getObjectId());
		intent.putExtra("LedgeIndex", ledgePosition);
		intent.putExtra("ledgeName", ledge.getLedgeName());
		if (TheLedgeFragment.isSearchMode)
			intent.putExtra("Source", "search");
		else
			intent.putExtra("Source", TheLedgeFragment.class.getSimpleName());
		context.startActivity(intent);
	}

    /**
     * Non-cancelable dialog that sends a subscription request with the user's message. The dialog
     * closes after the save callback, whether or not the save succeeded; a failure shows a toast.
     */
    private void showWarningPermissionDialogProtectedLedge(final Ledge thisLedge) {
        dialog = new RequestLedgeDialog(context,
                new RequestLedgeDialog.OkClickListener() {

                    @Override
                    public void onOkClick(String message) {

                        LedgeSubscriberRequest.doRequest(ParseUser
                                .getCurrentUser(), thisLedge, message,
                                new SaveCallback() {

                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            AppEventsLogger
                                                    .newLogger(context)
                                                    .logEvent("subscribe_a_ledge");

                                            Toast.makeText(context,
                                                    context.getResources().getString(R.string.request_done_sent),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Log.e("TAG", e.getMessage());
                                            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        }

                                        dialog.dismiss();
                                    }
                                });

                    }
                }, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
	
	/**
	 * Holds a row's views after a single findViewById pass; the ad fields stay null on rows
	 * inflated as the ledge type.
	 */
	class ViewHolder {
		TextView title;
		ImageView ivPrivacy;
		TextView description;		
		TextView subCount;		
		TextView joinCount;
		ImageView subscriptionStar;
		TextView hashTags;
		LinearLayout llSubscriptionStar;
		TextView tvAdsTitle;
		TextView tvAdsDesc;
		ImageView ivAdsIcon;
		TextView tvAdsBtn;
		RelativeLayout rlAdsWrapper;
		LinearLayout llAdChoices;
		RelativeLayout rlLedgeWrapper; 
	}
	
	private String getStringRs(int id) {
		return context.getResources().getString(id);
	}
	
	/**
	 * Swaps in a new list and redraws; from then on getView positions index into this list.
	 */
	public void updateDataList(List<Ledge> ledges)
	{
		listLedges = ledges;
		notifyDataSetChanged();

		Log.i(getClass().getSimpleName(), "updateDataList size = "
				+ this.listLedges.size());
	}
	
	/**
	 * A subscribed user who is not the owner can unsubscribe after a yes/no dialog, and the owner
	 * gets only a warning; any status other than SUB, including UNKNOWN after a failed query, goes
	 * to subscribeLedge.
	 */
	private void subscriptionStarClick(final Ledge ledge, final ViewHolder finalHolder){
		if (ledge.getCurUserSubStatus() == Ledge.CurUserSubStatus.SUB) {
			// if this user is owner of ledge -> disallow them to Unsub
			if (ledge.getLedgeOwner().getObjectId().equals(userId)) {
				HudHelper.showAlertWithMessage(
						getStringRs(R.string.adl_ledge_owner_unsub_warning_title),
						getStringRs(R.string.adl_ledge_owner_unsub_warning_mess),
						context);
			} else {
				// dialog confirm's unsub / sub
				HudHelper.showYesNoDialog(
						getStringRs(R.string.dialog_title_sub),
						getStringRs(R.string.dialog_mss_subscribe), context,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								HudHelper.showLoadingWithMessage(
										context, getStringRs(R.string.status_loading));
								// The status changes before the save starts, and the error branch
								// puts SUB back.
								ledge.setCurUserSubStatus(Ledge.CurUserSubStatus.UNSUB);
								ledge.notifySubChange(new SaveCallback() {

									public void done(ParseException e) {
									    if (e == null) {
											HudHelper.hideLoadingMessage();
											finalHolder.subscriptionStar
													.setImageResource(R.drawable.ic_not_subscribed_transparent);

											// remove item unsub
											List<Ledge> myledge = AppUtil
													.getInstance()
													.getMyListLedge();
											// The loop stops at the first match by object id, so
											// it never iterates further after removing from the
											// list.
											for (Ledge lg : myledge) {
												if (ledge.getObjectId().equals(
														lg.getObjectId())) {
													myledge.remove(lg);
													break;
												}
											}
										} else {
											HudHelper.hideLoadingMessage();
											Toast.makeText(context,
													e.getLocalizedMessage(),
													Toast.LENGTH_LONG).show();
											ledge
													.setCurUserSubStatus(Ledge.CurUserSubStatus.SUB);
										}
									}
								});
							}
						});

			}
		} else {
			// subscribe the Ledge
			subscribeLedge(ledge, finalHolder);

		}
	}
	
	/**
	 * Asks before subscribing. The checkbox from R.array.doNotShowAgain stores the opposite of its
	 * state, so ticking it saves false and later taps skip this dialog. Yes sits on the negative
	 * button and no on the positive one; yes sends a request for a non-public ledge and subscribes
	 * a public one directly.
	 */
	private void showSubscribeConfirmDialog(final Ledge ledge,
			final ViewHolder finalHolder) {
		AlertDialog.Builder subscribeConfirmDialog = new AlertDialog.Builder(
				context);

		subscribeConfirmDialog.setCustomTitle(inflater.inflate(
				R.layout.dialog_subscribe_confirm_title, null));

		subscribeConfirmDialog.setMultiChoiceItems(
				R.array.doNotShowAgain,
				null,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						saveShowSubscribeConfirmDialog(!isChecked);
					}
				});

		subscribeConfirmDialog.setNegativeButton(R.string.g_btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (!ledge.getLedgeAccessType().equals("Public")) {
							showWarningPermissionDialogProtectedLedge(ledge);
						} else {
							doSubPublicLedge(ledge, finalHolder);
						}

					}
				});
		subscribeConfirmDialog.setPositiveButton(R.string.g_btn_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
		subscribeConfirmDialog.create().show();
	}
	
	/**
	 * Public ledges subscribe at once, after the optional confirm. For others, findRequestStatus
	 * answers -1 with an error toast, 0 with the request dialog (after the optional confirm) and 1
	 * with the already-requested alert; any other value does nothing.
	 */
	private void subscribeLedge(final Ledge ledge, final ViewHolder finalHolder) {
		if (!ledge.getLedgeAccessType().equals("Public")) {

			LedgeSubscriberRequest.findRequestStatus(ParseUser
					.getCurrentUser(), ledge,
					new LedgeSubscriberRequest.RequestResultListener() {

						@Override
						public void onResult(int result) {
							switch (result) {
							case -1:
								Toast.makeText(
										context,
										context.getText(R.string.toast_exception),
										Toast.LENGTH_LONG).show();
								break;
							case 0:
								// action : ask request on ledge
								if (isShowSubcribeConfirmDialog()) {
									showSubscribeConfirmDialog(ledge,
											finalHolder);
								} else {
									showWarningPermissionDialogProtectedLedge(ledge);
								}
								break;
							case 1:
								// action : dialog alert
								HudHelper.showAlertWithMessageCallBack(
										"",
										context.getResources().getString(
												R.string.request_already_dialog),
										context,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										});
								break;
							default:
								break;
							}

						}

					}, context, "");
		} else {

			if (isShowSubcribeConfirmDialog()) {
				showSubscribeConfirmDialog(ledge, finalHolder);
			} else {
				doSubPublicLedge(ledge, finalHolder);
			}

		}
	}
	
	/**
	 * Marks the ledge SUB before the save and shows a loading message until it answers; a failure
	 * puts UNSUB back, while success logs the subscribe event, fills the star and appends the
	 * ledge to AppUtil's list.
	 */
	private void doSubPublicLedge(final Ledge ledge,
			final ViewHolder finalHolder) {
		HudHelper.showLoadingWithMessage(context,
				getStringRs(R.string.status_loading));

		ledge.setCurUserSubStatus(Ledge.CurUserSubStatus.SUB);
		ledge.notifySubChange(new SaveCallback() {

			public void done(ParseException e) {
				HudHelper.hideLoadingMessage();
				if (e != null) {
					Toast.makeText(context, e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
					ledge.setCurUserSubStatus(Ledge.CurUserSubStatus.UNSUB);

				} else {
					AppEventsLogger.newLogger(context).logEvent(
							"subscribe_a_ledge");

					finalHolder.subscriptionStar
							.setImageResource(R.drawable.ic_subscribed_small);
					// add new subscribed ledge
					AppUtil.getInstance().getMyListLedge().add(ledge);
				}
			}
		});
	}
	
	/**
	 * Defaults to true, so the confirm dialog shows until the user ticks its checkbox.
	 */
	private boolean isShowSubcribeConfirmDialog() {
		SharedPreferences sharedPref = context.getSharedPreferences(context
				.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		return sharedPref.getBoolean(
				"showSubscribeConfirmDialog", true);
	}
	
	private void saveShowSubscribeConfirmDialog(boolean isShow) {
		SharedPreferences sharedPref = context.getSharedPreferences(context
				.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("showSubscribeConfirmDialog", isShow);
		// commit writes before returning, so the next isShowSubcribeConfirmDialog call sees the
		// new value.
		editor.commit();
	}
}
