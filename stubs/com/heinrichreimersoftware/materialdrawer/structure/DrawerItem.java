// Stand-in for the unserved material-drawer library: a small working replacement of the members this app calls.
package com.heinrichreimersoftware.materialdrawer.structure;

import android.graphics.drawable.Drawable;

/**
 * One row of a DrawerView: an icon and a primary text.
 */
public class DrawerItem {

	/** Called when a row of the drawer is clicked; position counts dividers too. */
	public interface OnItemClickListener {
		void onClick(DrawerItem item, long id, int position);
	}

	private Drawable image;
	private String textPrimary;

	public DrawerItem setImage(Drawable image) {
		this.image = image;
		return this;
	}

	public Drawable getImage() {
		return image;
	}

	public DrawerItem setTextPrimary(String textPrimary) {
		this.textPrimary = textPrimary;
		return this;
	}

	public String getTextPrimary() {
		return textPrimary;
	}
}
