// Stand-in for the unserved material-drawer library: a small working replacement of the members this app calls.
package com.heinrichreimersoftware.materialdrawer.structure;

import android.graphics.drawable.Drawable;

/**
 * A profile shown in the header of a DrawerView: a background and a name.
 */
public class DrawerProfile {

	/** Called when the header of the current profile is clicked. */
	public interface OnProfileClickListener {
		void onClick(DrawerProfile profile, long id);
	}

	/** Called when another profile is picked in the header. */
	public interface OnProfileSwitchListener {
		void onSwitch(DrawerProfile oldProfile, long oldId, DrawerProfile newProfile, long newId);
	}

	private long id;
	private Drawable background;
	private String name;

	public DrawerProfile setId(long id) {
		this.id = id;
		return this;
	}

	public long getId() {
		return id;
	}

	public DrawerProfile setBackground(Drawable background) {
		this.background = background;
		return this;
	}

	public Drawable getBackground() {
		return background;
	}

	public DrawerProfile setName(String name) {
		this.name = name;
		return this;
	}

	public String getName() {
		return name;
	}
}
