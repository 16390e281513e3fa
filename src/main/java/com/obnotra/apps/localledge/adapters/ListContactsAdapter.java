/*
 * Adapts a list of Contact objects to two-line rows, with the name on the first line and the
 * number on the second, and reuses recycled row views.
 */
package com.obnotra.apps.localledge.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnotra.apps.localledge.objects.Contact;

import java.util.List;

/**
 * One row per contact, in list order: name above number. The rows are not focusable, so the
 * list's item click listener gets the clicks.
 */
public class ListContactsAdapter extends BaseAdapter {
	private FragmentActivity activity;
	/**
	 * Held by reference, not copied, and read on every call, so counts and rows follow the list's
	 * current contents.
	 */
	private List<Contact> listContacts;

	public ListContactsAdapter(FragmentActivity activity, List<Contact> listContacts) {
		this.activity = activity;
		this.listContacts = listContacts;
	}

	@Override
	public int getCount() {
		return listContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return listContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id is not stable when the list is reordered or
		// changed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is given; a reused row keeps its views and only gets
		// new texts below.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		Contact contact = listContacts.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(contact.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(contact.getPhoneNumber());
		return convertView;
	}
}
