/*
 * Shows NotifyItem entries as rows with a title, the last content and a count, reusing row views
 * through a ViewHolder; updateWithNewList swaps in a whole new list and redraws.
 */
package com.obnotra.apps.localledge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.objects.NotifyItem;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
	private List<NotifyItem> listNotifi;
	private Context context;

	public NotificationAdapter(List<NotifyItem> listNo, Context context) {
		this.context = context;
		listNotifi = listNo;
	}

	@Override
	public int getCount() {
		return listNotifi.size();
	}

	@Override
	public Object getItem(int position) {
		return listNotifi.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are looked up only when a row is first inflated; a recycled row brings its holder
		// in the tag.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.notification_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) v
					.findViewById(R.id.tvNotificationTitle);
			holder.description = (TextView) v
					.findViewById(R.id.tvDesctiption);
			holder.stack = (TextView) v.findViewById(R.id.tvCountStack);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		NotifyItem no = listNotifi.get(position);
		holder.title.setText(no.getTitle());
		holder.description.setText(no.getLastContent());
		// The count is turned into text by concatenation, so 5 shows "5"; setText given a bare int
		// would read it as a resource id.
		holder.stack.setText(no.getCount() + "");
		return v;
	}

	static class ViewHolder {
		TextView title;
		TextView description;
		TextView stack;
	}
	
	public void updateWithNewList(List<NotifyItem> list){
		// The list reference is kept as given, not copied.
		this.listNotifi = list;
		notifyDataSetChanged();
	}
}
