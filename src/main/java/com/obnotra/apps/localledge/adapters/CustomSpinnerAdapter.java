/*
 * Adapts a list of SpinnerModel items for a spinner, drawing each as a row with the model's text
 * and image. The same spinner_item layout serves both the closed spinner and the dropdown. The
 * list goes to ArrayAdapter, which supplies the count, and is also kept here for getCustomView to
 * read by position.
 */
package com.obnotra.apps.localledge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.objects.SpinnerModel;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    private Context activity;
    private ArrayList<SpinnerModel> spinnerItemList;
    LayoutInflater inflater ;

    /**
     * The raw list must hold SpinnerModel objects; the unchecked assignment compiles either way,
     * and a wrong type fails only when a row is drawn.
     */
    public CustomSpinnerAdapter(Context context, int textViewResourceId, ArrayList objects) {
        super(context, textViewResourceId, objects);
        activity = context;
        spinnerItemList = objects; 
        inflater  = (LayoutInflater) activity .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // Builds the view for each row
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // Inflate the layout for the spinner
        View row  = inflater.inflate(R.layout.spinner_item, parent, false);

        // convertView is ignored, so every call inflates a new row.
        TextView ledgeType = (TextView) row.findViewById(R.id.spinner_text);
        ImageView typeImage = (ImageView) row.findViewById(R.id.spinner_image);

        ledgeType.setText(spinnerItemList.get(position).getLedgeType());
        // getTypeImage must give a drawable resource id.
        typeImage.setImageResource(spinnerItemList.get(position).getTypeImage());

        return row;
    }
}
