/*
 * Two unrelated UI helpers. setPrivacySpinner fills a spinner through a CustomSpinnerAdapter with
 * the three access-type choices, each a label string paired with a lock icon. getShownName picks a
 * display name for a Parse user.
 */
package com.obnotra.apps.localledge.common;

import android.content.Context;
import android.widget.Spinner;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.adapters.CustomSpinnerAdapter;
import com.obnotra.apps.localledge.objects.SpinnerModel;
import com.parse.ParseUser;

import java.util.ArrayList;

public class Helper {

	public void setPrivacySpinner(Context myContext, Spinner spinnerPrivacy) {
		ArrayList<SpinnerModel> arrSpinner = new ArrayList<SpinnerModel>();
		
		// Items are added in the order public, protected, private, so positions 0, 1 and 2 follow
		// that order.
		SpinnerModel sched1 = new SpinnerModel();
		sched1.setLedgeType(myContext.getResources().getString(R.string.accessType01));
		sched1.setTypeImage(R.drawable.lock_public);
		arrSpinner.add(sched1);

		SpinnerModel sched2 = new SpinnerModel();
		sched2.setLedgeType(myContext.getResources().getString(R.string.accessType02));
		sched2.setTypeImage(R.drawable.lock_protected);
		arrSpinner.add(sched2);

		SpinnerModel sched3 = new SpinnerModel();
		sched3.setLedgeType(myContext.getResources().getString(R.string.accessType03));
		sched3.setTypeImage(R.drawable.lock_private);
		arrSpinner.add(sched3);

		CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(myContext,
				R.layout.spinner_item, arrSpinner);

		spinnerPrivacy.setAdapter(adapter);
	}

	/**
	 * Tries shownName, then showName, then name, moving on whenever a value is null or empty. For
	 * example, a user with an empty shownName and a null showName ends up with name. Any
	 * exception, such as one from a null user, is caught, and the result is then "".
	 */
	public static String getShownName(ParseUser thisUser) {
		String shownName = null;
		try {
			// get showname
			shownName = thisUser.getString("shownName");
			if (shownName == null || shownName.equals("")) {
				shownName = thisUser.getString("showName");
			}
			if (shownName == null || shownName.equals("")) {
				shownName = thisUser.getString("name");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Callers always get a non-null string: "" when the user has no name.
		return shownName == null ? "" : shownName;
	}
}
