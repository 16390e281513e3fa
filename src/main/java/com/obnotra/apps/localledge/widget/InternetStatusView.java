package com.obnotra.apps.localledge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnotra.apps.localledge.R;

/**
 * Displays an icon next to an internet status text.
 */
public class InternetStatusView extends LinearLayout {

	/**
	 * Creates a status view without attributes; only the layout is inflated.
	 * @param context the context the view runs in
	 */
	public InternetStatusView(Context context) {
		// Neither attrs nor the child views are read here, so getStatusText returns null for views
		// built this way.
		super(context);
		//Inflate the status layout
	    LayoutInflater inflater = LayoutInflater.from(context);
	    inflater.inflate(R.layout.internet_status_view, this);
	    
	}
	
    public InternetStatusView(Context context, AttributeSet attrs) {
    	super(context, attrs);
		initViews(context, attrs);
    }

	public InternetStatusView(Context context, AttributeSet attrs, int defStyle) {
		// The delegated constructor already initializes the views
		this(context, attrs);
	}
	
	//Initialize the left icon and status views
	private void initViews(Context context, AttributeSet attrs){
		//Get the parameters from attrs.xml for this custom view (0: status, 1: left icon)
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.InternetStatusView, 0, 0);
		try {
            status = typedArray.getString(R.styleable.InternetStatusView_status);
            // Without a left icon attribute, the platform delete icon is shown.
            leftIcon = typedArray.getResourceId(R.styleable.InternetStatusView_statusIcon, android.R.drawable.ic_delete);
        } finally {
        	// Recycling in finally returns the TypedArray even if reading an attribute throws.
        	typedArray.recycle();
        }
		
		//Inflate the status layout
	    LayoutInflater inflater = LayoutInflater.from(context);
	    inflater.inflate(R.layout.internet_status_view, this);
	    
	    // These lookups only work after the layout has been inflated into this view.
	    leftIconView = (ImageView) findViewById(R.id.lefticon);
	    statusView = (TextView) findViewById(R.id.status);
	    
	    //Set up the left icon and the right text
	    leftIconView.setBackgroundResource(leftIcon);
	    statusView.setText(status);
	}
	
	/**
	 * Returns the text read from the XML attributes, not whatever statusView currently shows.
	 */
	public String getStatusText(){
		return status;
	}
	
	private int leftIcon;
	private ImageView leftIconView;
	private String status;
    private TextView statusView;
}
