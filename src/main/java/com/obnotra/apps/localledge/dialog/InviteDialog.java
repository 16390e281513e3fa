/*
 * Shows a list of invite options with a Done button that dismisses the dialog. The constructor
 * builds a single Choice (invite via contacts, with the call icon) and hands the list to
 * DialogListAdapter for the ListView. Callers use getListChoice to attach their own item click
 * handling, since the dialog itself reacts only to Done.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnotra.apps.localledge.R;

import java.util.ArrayList;
import java.util.List;

public class InviteDialog extends Dialog{
	private Button btnOk;
	private ListView listViewChoice;
	private List<Choice> listChoice;
	private DialogListAdapter adapter;

	public InviteDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.dialog_invite);

		btnOk=(Button) findViewById(R.id.dl_btn_done);
		listViewChoice = (ListView)  findViewById(R.id.listViewChoice);
		btnOk.setVisibility(View.VISIBLE);
		
		listChoice = new ArrayList<Choice>();
		
		btnOk.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// This is the only entry, so the list shows one row at position 0.
		listChoice.add(new Choice(context.getResources().getString(R.string.i_invite_via_my_contact),android.R.drawable.ic_menu_call));
		
		adapter = new DialogListAdapter(context,listChoice);
		listViewChoice.setAdapter(adapter);
		

		Log.v("List Choice Size ",listChoice.size()+"");

		
	}

	/**
	 * Returns the ListView itself, not the data, so a caller can register an item click listener
	 * on it.
	 */
	public ListView getListChoice(){
		return this.listViewChoice;
	}
	
	public Button getButtonOk(){
		return this.btnOk;
	}

	private class DialogListAdapter extends BaseAdapter{
		private Context context;
		private List<Choice> listChoice;

		public DialogListAdapter(Context context, List<Choice> listChoice){
			this.context = context;
			this.listChoice = listChoice;
		}

		public int getCount() {
			return listChoice.size();
		}

		public Object getItem(int position) {
			return listChoice.get(position);
		}

		/**
		 * The row position doubles as its id, because the items have no ids of their own.
		 */
		public long getItemId(int position) {
			return position;
		}


		/**
		 * A new row is inflated on every call and convertView is not reused. Each row shows the
		 * icon and title of the Choice at that position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater)  context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.dialog_invite_item, null);
			
			ImageView imv=(ImageView) v.findViewById(R.id.imv_icon_item);
			TextView tvTitle = (TextView) v.findViewById(R.id.tv_dl_item_title);
			imv.setImageResource(listChoice.get(position).imgId);
			tvTitle.setText(listChoice.get(position).title);
			return v;
		}

	}

	/**
	 * Pairs a row title with a drawable resource id for its icon.
	 */
	private class Choice{
		public String title;
		public int imgId;

		public Choice(String title, int id){
			this.title = title;
			imgId = id;
		}
	}

	
	
	
}
