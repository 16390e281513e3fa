/*
 * Binds a list of Ledge objects to rows that show a ledge's name, description, counts, tags,
 * privacy lock and a subscription star for the current Parse user. getView fills each recycled row
 * through a ViewHolder. When a ledge's cached subscription status is still UNKNOWN, getView
 * queries it in the background and stores the answer on the Ledge, so later binds skip the query.
 * Tapping the star goes through starClick, which confirms and then subscribes or unsubscribes, or
 * for a ledge that isn't Public checks for and sends a join request. Tapping the row opens
 * LedgeDetailsActivity for that position, and both star paths also update the shared list from
 * AppUtil.
 */
package com.obnotra.apps.localledge.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.obnotra.apps.localledge.fragments.MyLedgeFragment;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.Ledge.CurUserSubStatus;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest.RequestResultListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class MyLedgeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Ledge> listLedges;
	private Activity mainActivity;
	private Context context;
	/**
	 * The request dialog opened last; its own button handlers dismiss it through this field, so
	 * opening a newer dialog replaces the reference they use.
	 */
	private RequestLedgeDialog dialog;
	/**
	 * The current user's object id, read once at construction and compared with a ledge owner's id
	 * in starClick.
	 */
	private String userId;

	public MyLedgeAdapter(Context context, List<Ledge> listLedge) {
		this.context = context;
		// The context must be an Activity, since it is cast to one for its inflater, and a Parse
		// user must be logged in when the adapter is built.
		mainActivity = (Activity) context;
		inflater = mainActivity.getLayoutInflater();
		this.listLedges = listLedge;
		userId = ParseUser.getCurrentUser().getObjectId();
		Log.e("MyLedgeAdapter", "list MY Ledge size="+listLedge.size());
	}



	/**
	 * Caches a row's child views in the row's tag so a recycled row skips the findViewById
	 * lookups; background and rlWrapper point at the same view.
	 */
	static class ViewHolder {
		View background;
		RelativeLayout rlWrapper;
		RelativeLayout rlAdsWrapper;
		TextView title;
		ImageView lock;
		TextView desctiption;
		TextView subCount;
		TextView joinCount;
		ImageView subscriptionImageView;
		TextView hashTags;
		LinearLayout llImgSubscription;
	}
	
	
	@Override
	public int getCount() {
		return listLedges.size();
	}

	@Override
	public Object getItem(int position) {
		return listLedges.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder = null;
		final TextView mNameView;
		TextView mDescriptionView;
		TextView mSubscribersView;
		TextView mJoinView;
		TextView mKeywordsView;
		
		// A new row is inflated and its views are looked up once; a recycled row brings its holder
		// in the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.item_ledge, null);
			mNameView = (TextView) convertView
					.findViewById(R.id.lv_ledge_item_tv_title);
			mDescriptionView = (TextView) convertView
					.findViewById(R.id.lv_ledge_item_tv_description);
			mSubscribersView = (TextView) convertView
					.findViewById(R.id.activeSubscribersTextView);
			mJoinView = (TextView) convertView
					.findViewById(R.id.activeJoinTextView);
			mKeywordsView = (TextView) convertView
					.findViewById(R.id.searchHashTagsTextView);

			holder = new ViewHolder();
			
			holder.background = convertView
					.findViewById(R.id.lv_ledge_item_rl_wrapper);

			holder.title = mNameView;

			holder.lock = (ImageView) convertView
					.findViewById(R.id.lv_ledge_item_iv_privacy);

			holder.desctiption = mDescriptionView;

			holder.subCount = mSubscribersView;

			holder.joinCount = mJoinView;

			holder.subscriptionImageView = (ImageView) convertView
					.findViewById(R.id.lv_ledge_item_iv_subscription);

			holder.hashTags = mKeywordsView;
			holder.llImgSubscription = (LinearLayout) convertView
					.findViewById(R.id.lv_ledge_item_ll_subscription);

			holder.rlWrapper = (RelativeLayout) convertView
					.findViewById(R.id.lv_ledge_item_rl_wrapper);
			
			holder.rlAdsWrapper = (RelativeLayout) convertView
					.findViewById(R.id.item_fb_native_ads_rl_wrapper);
			// The native ad area in the row layout is hidden for every row built here.
			holder.rlAdsWrapper.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {
			final Ledge ledge = listLedges.get(position);
			
			String ledgeName = ledge.getLedgeName();
			String ledgeDes = ledge.getLedgeDescription();
			holder.title.setText(ledgeName);
			holder.desctiption.setText(ledgeDes);
			holder.subCount.setText(ledge.getSuberCount() + "");
			// The join count is shown with a trailing slash, so 3 reads "3/".
			holder.joinCount.setText(ledge.getJoinCount()
					+ "/");
			// Only the exact strings "Public" and "Protected" get their own icons; any other
			// access type shows the private lock.
			if (ledge.getLedgeAccessType().equals("Public")) {
				holder.lock.setImageResource(R.drawable.lock_public);
			} else if (ledge.getLedgeAccessType().equals("Protected")) {
				holder.lock.setImageResource(R.drawable.lock_protected);
			}else{
				holder.lock.setImageResource(R.drawable.lock_private);
			}
			// The tag list is shown in its toString form, for example [food, bikes]; an empty list
			// prints "[]", which is blanked.
			String ledgeTags = ledge.getTagKeywords().toString();
			if(ledgeTags.isEmpty() || ledgeTags.equals("[]"))
				ledgeTags = "";
			holder.hashTags.setText(ledgeTags);
			// Check sub status
			holder.subscriptionImageView
					.setImageResource(R.drawable.ic_not_subscribed_transparent);
			// Tells a late status answer whether the row still shows this ledge.
			holder.subscriptionImageView.setTag(ledge);
			final ViewHolder finalHolder = holder;
			// The status is cached on the Ledge, so only the first bind of a ledge queries the
			// server; SUB and UNSUB are drawn straight from the cache.
			if (ledge.getCurUserSubStatus() == Ledge.CurUserSubStatus.UNKNOWN) {
				ParseQuery<LedgeSubscriber> query = LedgeSubscriber
						.createQueryGetByLedgeObjAndUserObj(listLedges.get(position),
								ParseUser.getCurrentUser());

				finalHolder.llImgSubscription.setClickable(false);
				query.findInBackground(new FindCallback<LedgeSubscriber>() {
					

					@Override
					public void done(List<LedgeSubscriber> objects,
							ParseException e) {
						// The row shows another ledge by now: its own bind set the star, and this
						// ledge queries again when it is next bound.
						if (finalHolder.subscriptionImageView.getTag() != ledge) {
							return;
						}
						if (e == null) {
							
							// Any subscriber record for this ledge and user means subscribed; none
							// means not subscribed.
							if (objects.size() == 0) {
								finalHolder.subscriptionImageView
										.setImageResource(R.drawable.ic_not_subscribed_transparent);
								ledge.setCurUserSubStatus(CurUserSubStatus.UNSUB);
							} else {
								finalHolder.subscriptionImageView
										.setImageResource(R.drawable.ic_subscribed_small);
								ledge.setCurUserSubStatus(CurUserSubStatus.SUB);
							}
						} else {
							// On an error the status stays UNKNOWN, so the next bind of this ledge
							// queries again.
							Log.e(getClass().getSimpleName(),
									"error when geting row ledge subcriber info");
						}
						// The star is enabled again after either outcome.
						finalHolder.llImgSubscription.setClickable(true);
					}
				});
			} else if (ledge.getCurUserSubStatus() == CurUserSubStatus.SUB) {
				holder.subscriptionImageView
						.setImageResource(R.drawable.ic_subscribed_small);
			} else {
				holder.subscriptionImageView
						.setImageResource(R.drawable.ic_not_subscribed_transparent);
			}

			holder.llImgSubscription.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					starClick(ledge, finalHolder);
				}
			});
			// Setting the listener makes the star clickable again: it stays off while the query runs.
			holder.llImgSubscription.setClickable(ledge.getCurUserSubStatus() != CurUserSubStatus.UNKNOWN);
		}

		// The position is captured on each bind, so a recycled row opens the ledge it shows now.
		holder.rlWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleItemClick(position);
			}
		});
		return convertView;
	}

	
	/**
	 * Opens a dialog that asks for a message, then sends a subscription request for the ledge with
	 * it; back and outside touches are turned off, so only its two buttons close it.
	 */
	private void showWarningPermissionDialog(final Ledge thisLedge) {
		dialog = new RequestLedgeDialog(context, new RequestLedgeDialog.OkClickListener() {
			
			@Override
			public void onOkClick(String message) {
				LedgeSubscriberRequest.doRequest(ParseUser.getCurrentUser(), thisLedge, message,
						new SaveCallback() {

							@Override
							public void done(ParseException arg0) {
								if (arg0 == null) {
									Toast.makeText(
											context,
											context.getResources().getString(
													R.string.request_done_sent),
											Toast.LENGTH_LONG).show();

								} else {
									Log.e("TAG", arg0.getMessage());
									Toast.makeText(context, arg0.getLocalizedMessage(), Toast.LENGTH_LONG).show();
								}
								// The dialog closes whatever the result; a failure is shown in a toast.
								dialog.dismiss();

							}
						});
				
			}
		}, new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				
			}
		});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}

	private String getStringRs(int rId) {
		return context.getResources().getString(rId);
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	/**
	 * Keeps the given list reference rather than a copy, so later changes the caller makes to that
	 * list show on the next redraw.
	 */
	public void updateDataList(List<Ledge> list) {
		listLedges = list;
		notifyDataSetChanged();
		Log.i(getClass().getSimpleName(), "updateDataList list count = " + listLedges.size());
	}
	
	/**
	 * Acts on the cached status: SUB leads to unsubscribe, anything else, UNKNOWN included, to
	 * subscribe. Each change is written to the Ledge before the save and put back if the save
	 * fails.
	 */
	private void starClick(final Ledge ledge, final ViewHolder finalHolder) {
		if (ledge.getCurUserSubStatus() == CurUserSubStatus.SUB) {

			// The owner can't unsubscribe from their own ledge; they only get a warning.
			if (ledge.getLedgeOwner().getObjectId().equals(userId)) {
				HudHelper.showAlertWithMessage(
						getStringRs(R.string.adl_ledge_owner_unsub_warning_title),
						getStringRs(R.string.adl_ledge_owner_unsub_warning_mess), context);
			} else {
				HudHelper.showYesNoDialog(getStringRs(R.string.dialog_title_sub),
						getStringRs(R.string.dialog_mss_subscribe), context,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HudHelper.showLoadingWithMessage(context, getStringRs(R.string.status_loading));
								ledge.setCurUserSubStatus(CurUserSubStatus.UNSUB);

								ledge.notifySubChange(new SaveCallback() {

									@Override
									public void done(ParseException e) {
										HudHelper.hideLoadingMessage();
										if (e == null) {
											finalHolder.subscriptionImageView
													.setImageResource(R.drawable.ic_not_subscribed_transparent);
											// The ledge is matched by object id rather than by
											// reference, so a different Ledge instance with the
											// same id is removed too.
											List<Ledge> myledge = AppUtil.getInstance().getMyListLedge();
											
											for (Ledge ledge2 : myledge) {
												if(ledge.getObjectId().equals(ledge2.getObjectId())){
													myledge.remove(ledge2);
													// Leaving the loop right after the removal keeps the
													// for-each iterator from going on over the changed
													// list, which throws ConcurrentModificationException
													// for standard lists; only the first match is
													// removed.
													break;
												}
											}
											notifyDataSetChanged();
											
										} else {
											Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
											ledge.setCurUserSubStatus(CurUserSubStatus.SUB);
										}

									}
								});
							}
						});
			}
		} else {
			// The yes label is set on the negative button and the no label on the positive one;
			// the yes handler does the subscribing.
			AlertDialog.Builder subscribeConfirmDialog = new AlertDialog.Builder(
					context);
			subscribeConfirmDialog.setMessage(R.string.subscribe_confirm_message);
			subscribeConfirmDialog.setNegativeButton(
					R.string.g_btn_yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Ledges that aren't Public can't be joined directly: the user's
							// current request state is looked up first.
							if (!ledge.getLedgeAccessType().equals("Public")) {
								LedgeSubscriberRequest.findRequestStatus(
										ParseUser.getCurrentUser(), ledge,
										new RequestResultListener() {

											@Override
											public void onResult(int status) {
												// -1 shows an error toast, 0 opens the request
												// dialog, 1 shows the already-requested alert, and
												// any other value does nothing.
												switch (status) {
												case -1:
													Toast.makeText(
															context,
															context.getText(R.string.toast_exception),
															Toast.LENGTH_LONG).show();
													break;
												case 0:
													showWarningPermissionDialog(ledge);
													break;
												case 1:
													HudHelper
															.showAlertWithMessageCallBack(
																	"",
																	context.getResources()
																			.getString(
																					R.string.request_already_dialog),
																	context,
																	new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface arg0,
																				int arg1) {
																			arg0.cancel();

																		}
																	});

													break;
												default:
													break;
												}

											}
										}, context, "");

							} else {
								// A Public ledge is subscribed right away behind a loading
								// indicator.
								HudHelper.showLoadingWithMessage(context, getStringRs(R.string.status_loading));
								
								ledge.setCurUserSubStatus(CurUserSubStatus.SUB);
								ledge.notifySubChange(new SaveCallback() {

									@Override
									public void done(ParseException e) {
										HudHelper.hideLoadingMessage();
										if (e != null) {
											Toast.makeText(
													context,
													e.getLocalizedMessage(),
													Toast.LENGTH_LONG).show();
											ledge.setCurUserSubStatus(CurUserSubStatus.UNSUB);
										} else {

											finalHolder.subscriptionImageView
													.setImageResource(R.drawable.ic_subscribed_small);
											// On success the ledge joins the shared list, the same
											// list the unsubscribe path removes from.
											AppUtil.getInstance().getMyListLedge().add(ledge);
											notifyDataSetChanged();
										}
									}
								});

							}
						}
					});
			subscribeConfirmDialog.setPositiveButton(R.string.g_btn_no,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Nothing will be done if "no" is clicked.
						}
					});
			AlertDialog dialog = subscribeConfirmDialog.create();
			dialog.show();
		}
	}
	
	private void handleItemClick(int position) {
		// Opens the details screen with the ledge's object id and its position in this list as
		// extras.
		Ledge clickedLedge = listLedges.get(position);
		Intent startDetailActivity = new Intent(context, LedgeDetailsActivity.class);
		 
		String ledgeID = clickedLedge.getObjectId();
		startDetailActivity.putExtra("ledgeId", ledgeID);
		startDetailActivity.putExtra("LedgeIndex", position);
		// In search mode the Source extra is "search" and no name is sent; otherwise the name is
		// sent and Source is MyLedgeFragment's simple class name.
		if (MyLedgeFragment.isSearchMode) {
			startDetailActivity.putExtra("Source", "search");
		} else {
			startDetailActivity.putExtra("ledgeName", clickedLedge.getLedgeName());
			startDetailActivity.putExtra("Source", MyLedgeFragment.class.getSimpleName());
		}
		
		context.startActivity(startDetailActivity);
	}
}
