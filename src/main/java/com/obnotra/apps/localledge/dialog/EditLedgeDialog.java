/*
 * Edits an existing Ledge's name, description, range, access type, outside-range visibility and
 * tags, and saves only when something changed. initialize snapshots the current values into the
 * curr* fields and strTag and fills the widgets. doUpdate compares each widget against those
 * snapshots and copies changed values onto the ledge. It then either saves in the background or
 * closes without saving, and reports the outcome through the optional UpdateLedgeDone listener.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.CreateLedgeActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.common.Helper;
import com.obnotra.apps.localledge.objects.Ledge;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class EditLedgeDialog extends Dialog implements View.OnClickListener{
	private EditText edtName;
	private EditText edtDescrition;
	private TextView btnUpdate;
	private TextView btnCancel;
	private EditText etLedgeTag;
	private SeekBar distanceSeekBar;
	private TextView tvDistance;
	private Spinner spinnerPrivacy;
	private Ledge ledge;
	/**
	 * The snapshots from initialize that doUpdate compares against to decide which fields changed.
	 */
	private String currAccessType;
	private String currName;
	private String currDes;
	private double currentRange;
	/**
	 * Working copy of the visibility flag; the checkbox listener keeps it as the opposite of the
	 * checkbox's checked state.
	 */
	private boolean isVisibleOutsideRange;
	private CheckBox cb_ledge_visiblity_range_status;
	/**
	 * Tags joined with "," and no spaces, as they were when the dialog opened.
	 */
	String strTag="";

	private UpdateLedgeDone updateLedgeDone;
	
	public EditLedgeDialog(Context context, Ledge ledge) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.dialog_edit_ledge);
		
		this.ledge = ledge;
		
		initialize();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dl_edit_ledge_btn_cancel:
			dismiss();
			break;
		case R.id.dl_edit_ledge_btn_ok:
			doUpdate();
			break;
		default:
			break;
		}
	}

	/**
	 * The name is validated before the description, and only one toast shows per tap. The loading
	 * HUD is shown only after both checks pass, and every path after that hides it.
	 */
	private void doUpdate() {
		String newName = edtName.getText().toString().trim();
		if(newName.equals("")){
			Toast.makeText(getContext(), getContext().getString(R.string.toast_ledge_name_missing), Toast.LENGTH_SHORT).show();;
		}
		else{
			String newDes = 	edtDescrition.getText().toString().trim();
			if(newDes.equals("")){
				Toast.makeText(getContext(), getContext().getString(R.string.toast_ledge_description_missing), Toast.LENGTH_SHORT).show();
			}
			else{
				HudHelper.showLoadingWithMessage(getContext(), getContext().getResources().getString(R.string.progress_update_ledge));
				
				// Counts the fields that are unchanged; six means nothing to save
				int count=0;
				if(newName.equals(currName)){
					count++;
				}
				else{
					// A new name also rebuilds the "searchable" list as the lowercased name
					// followed by each comma-separated tag, lowercased and trimmed. For example,
					// "Cafe" with tags "Food, Drinks" gives [cafe, food, drinks].
					ledge.setLedgeName(newName);
					ledge.setSearchableName(newName.toLowerCase());
					List<String> searchAble= new ArrayList<String>();
					searchAble.add(newName.toLowerCase());
					String[] tags= etLedgeTag.getText().toString().split(",");
					for (String tag : tags) {
						searchAble.add(tag.toLowerCase().trim());
					}
					ledge.put("searchable", searchAble);
					
				}
				if(newDes.equals(currDes)){
					count++;
				}
				else{
					ledge.setLedgeDescription(newDes);
				}
				// Progress is the seek bar's integer position, which is compared with the range
				// stored on the ledge.
				float newRange = distanceSeekBar.getProgress();
				if(newRange==currentRange){
					count++;
				}
				else{
					ledge.setLedgeRange(newRange);
				}
				String newAccess;
				// Positions 0, 1 and 2 map to the same access strings that initialize uses to
				// select the spinner entry.
				if(spinnerPrivacy.getSelectedItemPosition()==0){
					newAccess = "Public";
				}
				else if(spinnerPrivacy.getSelectedItemPosition()==1){
					newAccess = "Protected";
				}
				else{
					newAccess = "Private";
				}
				if(newAccess.equals(currAccessType)){
					count++;
				}
				else{
					ledge.setLedgeAccessType(newAccess);
				}
				
			    // The ledge itself is not modified before this point, so the getter still returns
			    // the stored value.
			    if(isVisibleOutsideRange == ledge.getIsVisibleOutsideRange()){
			    	count++;
			    }
			    else{
			    	ledge.setIsVisibleOutsideRange(isVisibleOutsideRange);
			    }
			    
			    if(strTag.equals(etLedgeTag.getText().toString())){
			    	count++;
			    }
			    else{
			    	// Splitting on "[,]+" treats runs of commas as a single separator for the tag
			    	// keywords. The "searchable" list below is rebuilt with the name first and
			    	// replaces any list set by the name branch above.
			    	String tagsTokenArray[]= etLedgeTag.getText().toString().trim().split("[,]+");
			    	ledge.addTagKeywords(tagsTokenArray);
					List<String> searchAble= new ArrayList<String>();
					String[] tags= etLedgeTag.getText().toString().split(",");
					for (int i = 0; i < tags.length; i++) {
						if(i==0) {
							searchAble.add(newName.toLowerCase().trim());
						}
						searchAble.add(tags[i].toLowerCase().trim());
					}
					ledge.put("searchable", searchAble);
					
			    }
			    
				// All six checks (name, description, range, access, visibility, tags) were
				// unchanged, so nothing is saved and the listener receives false.
				if(count==6){
					if (updateLedgeDone != null) {
						updateLedgeDone.onUpdateLedgeDone(false);
				    }
					HudHelper.hideLoadingMessage();
					dismiss();
				}
				else{
					ledge.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(ParseException arg0) {
							HudHelper.hideLoadingMessage();
							if(arg0==null){
								Toast.makeText(getContext(), getContext().getString(R.string.toast_edit_done), Toast.LENGTH_LONG).show();
							    if (updateLedgeDone != null) {
							    	updateLedgeDone.onUpdateLedgeDone(true);
							    }
							}
							else{
								Toast.makeText(getContext(), getContext().getString(R.string.toast_error_occur_when_trying_to_edit_a_ledge), Toast.LENGTH_LONG).show();
								if (updateLedgeDone != null) {
									updateLedgeDone.onUpdateLedgeDone(false);
								}
							}
							// The dialog closes whether the save succeeded or failed; only the
							// success path reports true.
							dismiss();
						}
					});
				}
			}
		}
	}

	private void initialize() {
		edtName = (EditText) findViewById(R.id.dl_edit_ledge_et_name);		
		edtDescrition = (EditText) findViewById(R.id.dl_edit_ledge_et_description);
		
		btnUpdate = (TextView) findViewById(R.id.dl_edit_ledge_btn_ok);
		btnUpdate.setOnClickListener(this);
		
		btnCancel = (TextView) findViewById(R.id.dl_edit_ledge_btn_cancel);
		btnCancel.setOnClickListener(this);
		
		etLedgeTag=(EditText) findViewById(R.id.d_edit_ledge_et_tag);
		
		cb_ledge_visiblity_range_status = (CheckBox) findViewById(R.id.dl_edit_ledge_cb_lock_distance);
		tvDistance = (TextView) findViewById(R.id.dl_edit_ledge_tv_distance);
		distanceSeekBar = (SeekBar) findViewById(R.id.dl_edit_ledge_distance_seek_bar);
		// Seek bar setup is shared with CreateLedgeActivity's static helper before the stored
		// range is applied below.
		CreateLedgeActivity.setUpDistanceSeekBar(this.distanceSeekBar, this.tvDistance);
		
		findViewById(R.id.dl_edit_ledge_btn_help).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HudHelper.showAlertWithMessageNoIcon("", getContext().getString(R.string.lock_distance_help), v.getContext());
				
			}
		});
		
		spinnerPrivacy = (Spinner) findViewById(R.id.dl_edit_ledge_spinner_privacy);
		final Helper myHelper = new Helper();
		// The adapter is set before setSelection so that positions 0 to 2 refer to its entries.
		// Any access type other than "Public" or "Protected" selects position 2.
		myHelper.setPrivacySpinner(getContext(), spinnerPrivacy);
		
		currAccessType = ledge.getLedgeAccessType();
		if(currAccessType.equals("Public")){
			spinnerPrivacy.setSelection(0);
		}
		else if(currAccessType.equals("Protected")){
			spinnerPrivacy.setSelection(1);
		}
		else{
			spinnerPrivacy.setSelection(2);
		}
		
		currName = ledge.getLedgeName();
		edtName.setText(currName);
		
		currDes = ledge.getLedgeDescription();
		edtDescrition.setText(currDes);
		
		currentRange = ledge.getLedgeRange();
		distanceSeekBar.setProgress((int)currentRange);
		
		isVisibleOutsideRange = ledge.getIsVisibleOutsideRange();
		// The checkbox is shown as a lock: checked means the ledge is not visible outside its
		// range.
		if(isVisibleOutsideRange){
			cb_ledge_visiblity_range_status.setChecked(false);
		}
		else{
			cb_ledge_visiblity_range_status.setChecked(true);
		}
		
		// The listener is attached after setChecked so the initial state does not trigger it and
		// flip the flag. Each user toggle then inverts the field once.
		cb_ledge_visiblity_range_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		isVisibleOutsideRange = !isVisibleOutsideRange;
        	}
		});
		
		List<String> arrStrTag = ledge.getTagKeywords();
		for (int i = 0; i < arrStrTag.size(); i++) {
			strTag=strTag+arrStrTag.get(i);
			if (i != arrStrTag.size() - 1)
				strTag+=",";
		}
		
		etLedgeTag.setText(strTag);
		
	}
	
	public void setOnUpdateLedgeDone(UpdateLedgeDone e) {
		updateLedgeDone = e;
	}
	
	/**
	 * Called with true only after a successful save, and with false when nothing changed or the
	 * save failed.
	 */
	public interface UpdateLedgeDone {
		public void onUpdateLedgeDone(boolean isUpdateDone);
	}

}
