/*
 * Groups one ledge's notifications into an ordered stack for display, with the ledge name as title
 * and the last added notification supplying type and text.
 */
package com.obnotra.apps.localledge.objects;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NotifyItem {
	private Ledge ledge;
	private List<Notification> stack;
	
	private Notification no;
	
	public NotifyItem(Ledge aLedge) {
		this.ledge = aLedge;
		this.stack = new ArrayList<Notification>();
	}
	/**
	 * A linear scan on object id drops duplicates, so adding the same notification twice keeps the
	 * count at one.
	 */
	public void addToStack(Notification newNor) {
		boolean isExist = false;
		for (Notification no : stack) {
			if (no.getObjectId().equals(newNor.getObjectId())) {
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			Log.i("Notifi item (" + getLedgeId() + ")", "add new (" + newNor.getObjectId() + ")");
			stack.add(newNor);
		}
	}
	public String getType() {
		// Throws IndexOutOfBoundsException while the stack is empty, as does getLastContent.
		return stack.get(getCount() - 1).getType();
	}
	public String getLedgeId() {
		return this.ledge.getObjectId();
	}
	public int getCount() {
		return this.stack.size();
	}
	public String getTitle() {
		return ledge.getLedgeName();
	}
	public String getLastContent() {
		return stack.get(getCount() - 1).getContent();
	}
	public Ledge getLedge() {
		return ledge;
	}
}
