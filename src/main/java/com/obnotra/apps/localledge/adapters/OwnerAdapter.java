/*
 * Lists owner names, each with a radio button, and keeps at most one name checked by storing its
 * position and redrawing every row after a click. getView takes each row's name and checked state
 * from the list and that field, so recycled views stay correct. The context must be a
 * LedgeDetailsActivity, whose isOwnerLedge flag hides the buttons.
 */
package com.obnotra.apps.localledge.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;

import java.util.List;

public class OwnerAdapter extends BaseAdapter {

    private List<String> listOwnerNames;
    private Context context;
    // The one checked name's position, or -1.
    private int checkedPosition = -1;

    @SuppressLint("LongLogTag")
    public OwnerAdapter(List<String> list, Context context) {
        this.listOwnerNames = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listOwnerNames.size();
    }

    @Override
    public Object getItem(int position) {
        return listOwnerNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_owner, null);
            holder = new ViewHolder();
            holder.ownerName = (TextView) convertView
                    .findViewById(R.id.adapter_owner_name);
            holder.rdButton = (RadioButton) convertView
                    .findViewById(R.id.adapter_owner_radio);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // When the activity's flag is set the button is made invisible rather than gone, so the
        // name keeps its place in the row.
        if (((LedgeDetailsActivity) context).isOwnerLedge) {
            holder.rdButton.setVisibility(RadioButton.INVISIBLE);
        }
        holder.ownerName.setText(listOwnerNames.get(position));
        // The checked state follows the name, not the view, so a recycled row shows its own.
        holder.rdButton.setChecked(position == checkedPosition);
        final ViewHolder finalHolder = holder;
        // A click checks this name alone: the other rows are bound again unchecked.
        holder.rdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the clicked button at once gives feedback before the redraw; the rebind
                // then keeps it checked because checkedPosition now matches.
                finalHolder.rdButton.setChecked(true);
                checkedPosition = position;
                notifyDataSetChanged();

            }
        });
        return convertView;
    }

    /**
     * Holds a row's name label and radio button in the row's tag, so a recycled row skips the
     * lookups.
     */
    private static class ViewHolder {
        TextView ownerName;
        RadioButton rdButton;
    }

}
