/*
 * Backs a list view of one ledge's subscribers, each row showing the user name with Kick and Ban
 * buttons. Tapping either button opens a reason dialog, and its OK button runs doKick or doBan.
 * These set the matching LedgeSubscriber's status and reason, save it in the background, and on
 * success remove it from the list and redraw the rows. A successful ban also puts the subscriber
 * at the front of the ban list that AppUtil keeps for this ledgeId. Both paths show a loading HUD
 * first, hide it in the save callback, and then tell the optional NotifiRefresh listener that the
 * data changed.
 */
package com.obnotra.apps.localledge.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.dialog.ReasonBanKickDialog;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.List;

public class SubscriberAdapter extends BaseAdapter {
	/**
	 * Held by reference as passed in, so removals made after a kick or ban also show in the
	 * caller's list.
	 */
	private List<LedgeSubscriber> listSubs;
	private Context context;
	private String ledgeId;
	/**
	 * May be null; it is checked before each call to onDataChange.
	 */
	private BanAdapter.NotifiRefresh notifiRefresh;
	private boolean isDisplayOnly = false;

	public SubscriberAdapter(List<LedgeSubscriber> listAll, Context curContext,
			String ledgeId, BanAdapter.NotifiRefresh notifiListener) {
		this.listSubs = listAll;
		this.context = curContext;
		this.ledgeId = ledgeId;
		this.notifiRefresh = notifiListener;
	}

	@Override
	public int getCount() {
		return listSubs.size();
	}

	@Override
	public Object getItem(int position) {
		return listSubs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id; every position reports 0.
		return 0;
	}

	/**
	 * Cached on the row with setTag, so findViewById runs only when a row is first inflated and
	 * not when it is recycled.
	 */
	static class ViewHolder {
		TextView subscriberName;
		Button btnKick, btnBan;
		ProgressBar indicator;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the root view does not receive layout params from a
			// parent ViewGroup.
			convertView = inflater.inflate(R.layout.subscriber_item, null);
			holder = new ViewHolder();
			holder.subscriberName = (TextView) convertView
					.findViewById(R.id.tv_subs_name);
			holder.btnKick = (Button) convertView.findViewById(R.id.btn_subs_kick);
			holder.btnBan = (Button) convertView.findViewById(R.id.btn_subs_ban);
			holder.indicator = (ProgressBar) convertView
					.findViewById(R.id.rowIndicator);// for indicate process
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Reset on every bind, so a recycled row always shows both buttons.
		holder.btnBan.setVisibility(View.VISIBLE);
		holder.btnKick.setVisibility(View.VISIBLE);
		holder.subscriberName.setText(listSubs.get(position)
				.getUserName());

		// A final copy of the holder, so the anonymous click listeners below can capture it.
		final ViewHolder holderRef = holder;
		holder.btnBan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ReasonBanKickDialog dialog = new ReasonBanKickDialog(
						context,
						context.getResources().getString(R.string.dialog_ban_sure),
						context.getResources().getString(
								R.string.dialog_ban_kick_title_ban));
				dialog.show();
				// The OK listener is attached after show(). It reads the typed reason and looks up
				// the subscriber by position when OK is pressed, so it acts on whatever item is at
				// that position at that moment.
				dialog.getOkButton().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								doBan(holderRef, listSubs.get(
										position).getObjectId(),
										dialog.getReason());
								dialog.dismiss();
							}
						});
			}
		});

		holder.btnKick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ReasonBanKickDialog dialog = new ReasonBanKickDialog(
						context,
						context.getResources().getString(R.string.dialog_kick_sure),
						context.getResources().getString(
								R.string.dialog_ban_kick_title_kick));
				dialog.show();
				dialog.getOkButton().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								doKick(holderRef, listSubs.get(position)
										.getObjectId(), dialog.getReason());
								dialog.dismiss();
							}
						});
			}
		});

		return convertView;
	}

	/**
	 * Scans the list for each subscriber whose objectId matches, sets its status to STATUS_KICK
	 * and stores the reason, then saves it in the background. The HUD is shown once before the
	 * scan and hidden from the save callback.
	 */
	private void doKick(final ViewHolder holder, String objectId, String reason) {
		HudHelper.showLoadingWithMessage(context,
				context.getString(R.string.progress_update_list));
		for (int i = 0; i < listSubs.size(); i++) {
			final LedgeSubscriber ls = listSubs.get(i);
			if (ls.getObjectId().equals(objectId)) {
				ls.put("status", LedgeSubscriber.STATUS_KICK); // change status to -1 when KICK a user
				ls.put("reason", reason);
				ls.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							// The row is removed only after the server save succeeds, so a failed
							// kick leaves it in the list and shows a toast instead.
							listSubs.remove(ls);
							notifyDataSetChanged();
						} else {
							Toast.makeText(
									context,
									context.getString(R.string.toast_error_occur_when_trying_to_kick_this_person),
									Toast.LENGTH_LONG).show();
							Log.e("Kick a person fail", "mess = "
									+ e.getMessage());
						}
						// Runs after both success and failure, so the HUD shown at the start is
						// hidden and the listener is told to refresh either way.
						HudHelper.hideLoadingMessage();
						if (notifiRefresh != null)
							notifiRefresh.onDataChange();
					}
				});
			}
		}
	}

	/**
	 * Same flow as doKick but with STATUS_BAN. On success the subscriber also moves from this list
	 * into AppUtil's ban list for ledgeId.
	 */
	private void doBan(final ViewHolder holder, String objectId,
			final String reason) {
		HudHelper.showLoadingWithMessage(context,
				context.getString(R.string.progress_update_list));
		Log.i("SubscriberAdapter", "btn ban click");
		for (int i = 0; i < listSubs.size(); i++) {
			final LedgeSubscriber ls = listSubs.get(i);
			if (ls.getObjectId().equals(objectId)) {
				ls.getInt("status");
				ls.getString("reason");
				ls.getObjectId();

				ls.put("status", LedgeSubscriber.STATUS_BAN); // change status to 0 when this person ban
										// by ban btn
				ls.put("reason", reason);

				ls.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							// Needs a ban list saved earlier for this ledgeId through
							// saveListBanByLedgeId. Inserting at index 0 keeps the newest ban
							// first.
							AppUtil.getInstance().getListBanByLedgeId(ledgeId)
									.add(0, ls); // add to list ban
							listSubs.remove(ls);
							notifyDataSetChanged();
						} else {
							Log.e("error when ban some one", "ban error mess = "	+ e.getMessage());
							// Any exception from building or showing the toast is caught and
							// printed, so the HUD is still hidden below.
							try {
								Toast.makeText(context,context.getText(R.string.toast_error_occur_when_trying_to_ban_this_person),Toast.LENGTH_SHORT).show();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
						HudHelper.hideLoadingMessage();
						if (notifiRefresh != null)
							notifiRefresh.onDataChange();
					}
				});
			}
		}
	}

}
