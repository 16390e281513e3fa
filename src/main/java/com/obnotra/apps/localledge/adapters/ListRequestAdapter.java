/*
 * Lists pending subscriber requests for a ledge; each row shows the requester's name with accept
 * and ignore buttons. Accept first shows the request's comment in a yes/no dialog, while ignore
 * acts at once. Both paths find the request by objectId in the backing list, set its status and
 * save it in the background, then on success remove it and refresh the rows. After every save,
 * whether it succeeded or failed, the loading HUD is hidden and the optional NotifiRefresh
 * callback is told the data changed.
 */
package com.obnotra.apps.localledge.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.List;

public class ListRequestAdapter extends BaseAdapter{
	private List<LedgeSubscriberRequest> listRequest;
	private Context context;
	/**
	 * This listener may be null, in which case the change notification is skipped.
	 */
	private BanAdapter.NotifiRefresh notifiRefresh;

	@SuppressLint("LongLogTag")
	public ListRequestAdapter(List<LedgeSubscriberRequest> listRequest,Context context,BanAdapter.NotifiRefresh notifiRefresh){
		this.listRequest= listRequest;
		this.context = context;
		this.notifiRefresh = notifiRefresh;
	}
	@Override
	public int getCount() {
		return listRequest.size();
	}

	@Override
	public Object getItem(int position) {
		return listRequest.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder holder;

		if(view == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.request_item, null);

			holder = new ViewHolder();

			holder.subscriberName= (TextView) view.findViewById(R.id.tv_subs_name);
			holder.btnIgnor = (Button) view.findViewById(R.id.btn_request_ignore);
			holder.btnAccept = (Button) view.findViewById(R.id.btn_request_accept);
			holder.indicator = (ProgressBar) view.findViewById(R.id.rowIndicator);
			view.setTag(holder);
		} else{
			holder = (ViewHolder) view.getTag();
		}
		// Both buttons are made visible on every bind, so a recycled row always shows them.
		holder.btnAccept.setVisibility(View.VISIBLE);
		holder.btnIgnor.setVisibility(View.VISIBLE);
		final LedgeSubscriberRequest lsr = listRequest.get(position);
		holder.subscriberName.setText(lsr.getUserName());
	
		holder.btnAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty comment is shown as "No message", and the request is accepted only if
				// the user confirms.
				HudHelper.showYesNoDialog("User request message",
						lsr.getComment().equals("") ? "No message" : lsr.getComment(), context, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doAccept(holder,lsr.getObjectId());
							}
						});
			}
		});
		// Unlike accept, ignoring a request shows no confirmation dialog.
		holder.btnIgnor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doIgnor(holder,lsr.getObjectId());
			}
		});

		return view;
	}
	/**
	 * Scans for the request with this objectId and saves it with STATUS_IGNOR. Removal happens
	 * later in the callback, so the loop's indices do not shift while it runs. Each entry whose id
	 * matches starts its own save.
	 */
	private void doIgnor(final ViewHolder holder, final String objectId) {

		HudHelper.showLoadingWithMessage(context, context.getString(R.string.progress_update_list));
		for (int i = 0; i < listRequest.size(); i++) {

			final LedgeSubscriberRequest ls = listRequest.get(i);

			if (ls.getObjectId().equals(objectId)) {
				ls.setStatus(LedgeSubscriberRequest.STATUS_IGNOR);
				ls.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException arg0) {
						if (arg0 == null) {
							// Removing by object finds ls wherever it now sits, even if other rows
							// were removed while the save ran.
							listRequest.remove(ls);
							notifyDataSetChanged();
						} else {
							Toast.makeText(
									context,
									context.getText(R.string.toast_error_occur_when_trying_to_kick_this_person),
									Toast.LENGTH_LONG).show();
							Log.e("Kick a person fail",
									"mess = " + arg0.getMessage());
						}
						// This runs on both success and failure, so the HUD does not stay up after
						// a failed save.
						HudHelper.hideLoadingMessage();
						if (notifiRefresh != null)
							notifiRefresh.onDataChange();
					}
				});
			}
		}

	}
	/**
	 * Follows the same flow as doIgnor but sets STATUS_ACCEPT. On failure only a short toast is
	 * shown, and any exception from showing it is caught and printed.
	 */
	private void doAccept(final ViewHolder holder,String objectId) {
		
		HudHelper.showLoadingWithMessage(context, context.getString(R.string.progress_update_list));

		Log.i("ListrequestAdapter", "btn ban click");

		for (int i = 0; i < listRequest.size(); i++) {

			final LedgeSubscriberRequest ls = listRequest.get(i);

			if (ls.getObjectId().equals(objectId)) {
				ls.setStatus(LedgeSubscriberRequest.STATUS_ACCEPT);
				ls.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException arg0) {
						if (arg0 == null) {
							listRequest.remove(ls);
							notifyDataSetChanged();
						} else {
							try {
								Toast.makeText(
										context,
										context.getText(R.string.toast_error_occur_when_trying_to_ban_this_person),
										Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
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

	/**
	 * Caches each row's child views so that recycled rows skip findViewById.
	 */
	private static class ViewHolder{
		TextView subscriberName;
		Button btnIgnor,btnAccept;
		ProgressBar indicator;
	}

}
