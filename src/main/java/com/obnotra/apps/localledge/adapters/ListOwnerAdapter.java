/*
 * Lists the owners of a ledge as rows that show a display name and, when the hosting
 * LedgeDetailsActivity reports isOwnerLedge, a delete button. The context passed in must be that
 * activity, because rows and deletes cast it to read isOwnerLedge and the current Ledge. Deleting
 * goes through a yes/no dialog, removes the user from the ledge's owner relation and saves the
 * ledge in the background. Only after a successful save is the user pruned from the shared AppUtil
 * owner cache and from this adapter's list.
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

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.common.Helper;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ListOwnerAdapter extends BaseAdapter{
	/**
	 * This is the same list object the caller passed in, not a copy, so a successful delete
	 * removes the user from the caller's list as well.
	 */
	private List<ParseUser> listOwners;
	private Context context;
	/**
	 * Both public fields are set anew by each delete: ledge comes from the activity, and
	 * newListSub holds the subscribers AppUtil returns for that ledge's id.
	 */
	public Ledge ledge;
	public List<LedgeSubscriber> newListSub;

	@SuppressLint("LongLogTag")
	public ListOwnerAdapter(List<ParseUser> listOwners,Context context){
		this.listOwners= listOwners;
		this.context = context;
	}
	@Override
	public int getCount() {
		return listOwners.size();
	}

	@Override
	public Object getItem(int position) {
		return listOwners.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder ;

		// Child views are inflated and looked up only for a new row; a recycled row reuses the
		// ViewHolder stored in its tag.
		if(view == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_owner_item, null);

			holder = new ViewHolder();

			holder.ownerName= (TextView) view.findViewById(R.id.adapter_owner_name);
			holder.ownerDel = (Button) view.findViewById(R.id.adapter_owner_del);
			view.setTag(holder);
		} else{
			holder = (ViewHolder) view.getTag();
		}
		// Visibility is set on every bind because a recycled row keeps the state of the row it
		// last showed; only an owner sees the delete button.
		holder.ownerDel.setVisibility(View.INVISIBLE);
		if(((LedgeDetailsActivity)context).isOwnerLedge){
			holder.ownerDel.setVisibility(View.VISIBLE);
		}else{
			holder.ownerDel.setVisibility(View.INVISIBLE);
		}
		final ParseUser user = listOwners.get(position);
		holder.ownerName.setText(Helper.getShownName(user));
		// The listener is replaced on each bind so that it captures this row's user and position
		// rather than those of a recycled row.
		holder.ownerDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				HudHelper.showYesNoDialog("Owner manager", "Delete owner " + user.getUsername() , context,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDel(holder, user.getObjectId(), position);
					}
				});
			}
		});


		return view;
	}
	//kiem tra la onwer
	private void refreshOwnerList(final Ledge ledge){

		// Loads every user in the ledge's owner relation, with extraOwners included. The AppUtil
		// owner cache is replaced only when the result is non-empty; a failed or empty query
		// leaves the cache unchanged.
		ParseRelation<ParseUser> relation = ledge.getOwnerRelation();
		ParseQuery<ParseUser> parseQuery = relation.getQuery();
		parseQuery.include("extraOwners");
		parseQuery.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> parseUsers, ParseException e) {
				if(e == null){
					if(parseUsers != null && parseUsers.size() >0){
						AppUtil.getInstance().setParseUserOwner(parseUsers);
					}
				}else{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The relation change only reaches the server through saveInBackground, and the local list and
	 * cache are changed only once that save succeeds.
	 */
	private void doDel(final ViewHolder holder,String objectId,final int position){
		HudHelper.showLoadingWithMessage(context,context.getString(R.string.progress_update_list));

		Log.i("ListrequestAdapter", "btn ban click");
		ledge = ((LedgeDetailsActivity)context).getLedge();
		ParseRelation<ParseUser> relation = ledge.getOwnerRelation();
		relation.remove(listOwners.get(position));

		newListSub = new ArrayList<LedgeSubscriber>();
		newListSub = AppUtil.getInstance().getListSubByLengId(ledge.getObjectId());

		ledge.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				// The loading HUD is dismissed whether the save succeeded or failed.
				HudHelper.dismisIfNeed();
				if(e == null){

					List<ParseUser> l = AppUtil.getInstance().getParseUserOwner();
					// Drops cached owners whose objectId matches the removed user. Any exception
					// here, for example from a null cache, is printed, and the row is still
					// removed below.
					try {
						for(int i=0; i< l.size(); i++ ){
							if(l.get(i).getObjectId().equals(listOwners.get(position).getObjectId())){
								l.remove(i);
							}
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}	
					
					AppUtil.getInstance().setParseUserOwner(l);

					if(AppUtil.getInstance().getParseUserOwner() != null ){
						Log.e("getParseUserOwner:", "" + AppUtil.getInstance().getParseUserOwner().size());
					}
					// position is the index captured when the row was bound.
					listOwners.remove(position);
					notifyDataSetChanged();
					Toast.makeText(context, "Remove owner completed!", Toast.LENGTH_SHORT).show();
					notifyDataSetChanged();
				}else{
					Toast.makeText(context, "Remove owner fail!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}

	private static class ViewHolder{
		TextView ownerName;
		Button ownerDel;
		ProgressBar indicator;
	}

}
