// Stand-in for the unserved material-drawer library: a small working replacement of the members this app calls.
package com.heinrichreimersoftware.materialdrawer;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerProfile;

/**
 * The drawer panel: a profile header (background + name) above a scrolling list of rows
 * (icon + primary text) and dividers. Built in code. Layout: child 0 is the header, child 1 a
 * ScrollView whose only child is a vertical LinearLayout holding one view per row, so row N is
 * that layout's child N; item rows are clickable, dividers are not.
 */
public class DrawerView extends LinearLayout {

	private static final int COLOR_SELECTED = 0x1F000000;
	private static final int COLOR_TEXT = 0xDE000000;
	private static final int COLOR_DIVIDER = 0x1F000000;

	private final FrameLayout header;
	private final ImageView headerBackground;
	private final TextView headerName;
	private final LinearLayout headerSwitch;
	private final LinearLayout rows;

	/** One entry per row; null marks a divider. */
	private final List<DrawerItem> items = new ArrayList<DrawerItem>();
	private final List<DrawerProfile> profiles = new ArrayList<DrawerProfile>();
	private DrawerProfile currentProfile;
	private int selectedPosition = -1;

	private DrawerItem.OnItemClickListener itemClickListener;
	private DrawerProfile.OnProfileClickListener profileClickListener;
	private DrawerProfile.OnProfileSwitchListener profileSwitchListener;

	public DrawerView(Context context) {
		this(context, null);
	}

	public DrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		// Touches on empty parts of the panel must not reach the content below it.
		setClickable(true);

		header = new FrameLayout(context);
		header.setVisibility(GONE);
		header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentProfile != null && profileClickListener != null) {
					profileClickListener.onClick(currentProfile, currentProfile.getId());
				}
			}
		});
		headerBackground = new ImageView(context);
		headerBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		header.addView(headerBackground, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		headerName = new TextView(context);
		headerName.setTextColor(Color.WHITE);
		headerName.setTypeface(Typeface.DEFAULT_BOLD);
		headerName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		headerName.setPadding(dp(16), dp(16), dp(16), dp(16));
		header.addView(headerName, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT));
		// The other profiles, each a small label that switches to it.
		headerSwitch = new LinearLayout(context);
		headerSwitch.setOrientation(HORIZONTAL);
		header.addView(headerSwitch, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(148)));

		ScrollView scroll = new ScrollView(context);
		rows = new LinearLayout(context);
		rows.setOrientation(VERTICAL);
		rows.setPadding(0, dp(8), 0, dp(8));
		scroll.addView(rows, new ScrollView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	public void addItem(DrawerItem item) {
		final int position = items.size();
		items.add(item);

		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dp(48));
		row.setPadding(dp(16), 0, dp(16), 0);
		ImageView icon = new ImageView(getContext());
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setImageDrawable(item.getImage());
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
		iconParams.rightMargin = dp(32);
		row.addView(icon, iconParams);
		TextView text = new TextView(getContext());
		text.setTextColor(COLOR_TEXT);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text.setSingleLine(true);
		text.setText(item.getTextPrimary());
		row.addView(text, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onClick(items.get(position), position, position);
				}
			}
		});
		rows.addView(row, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		updateSelection();
	}

	/** Adds a thin line; it takes a position but cannot be clicked or selected. */
	public void addDivider() {
		items.add(null);
		FrameLayout row = new FrameLayout(getContext());
		row.setPadding(0, dp(8), 0, dp(8));
		View line = new View(getContext());
		line.setBackgroundColor(COLOR_DIVIDER);
		row.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
		rows.addView(row, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Highlights the row at position (and marks it selected); the others lose it. */
	public void selectItem(int position) {
		selectedPosition = position;
		updateSelection();
	}

	public void addProfile(DrawerProfile profile) {
		profiles.add(profile);
		if (currentProfile == null) {
			currentProfile = profile;
		}
		updateHeader();
	}

	public void setOnItemClickListener(DrawerItem.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnProfileClickListener(DrawerProfile.OnProfileClickListener listener) {
		profileClickListener = listener;
	}

	public void setOnProfileSwitchListener(DrawerProfile.OnProfileSwitchListener listener) {
		profileSwitchListener = listener;
	}

	private void updateSelection() {
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (items.get(i) == null) {
				continue;
			}
			View row = rows.getChildAt(i);
			boolean selected = i == selectedPosition;
			row.setSelected(selected);
			row.setBackgroundColor(selected ? COLOR_SELECTED : Color.TRANSPARENT);
		}
	}

	private void updateHeader() {
		header.setVisibility(currentProfile == null ? GONE : VISIBLE);
		if (currentProfile == null) {
			return;
		}
		headerBackground.setImageDrawable(currentProfile.getBackground());
		headerName.setText(currentProfile.getName());
		headerSwitch.removeAllViews();
		for (final DrawerProfile other : profiles) {
			if (other == currentProfile) {
				continue;
			}
			TextView label = new TextView(getContext());
			label.setTextColor(Color.WHITE);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			label.setPadding(dp(8), dp(8), dp(8), dp(8));
			label.setText(other.getName());
			label.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTo(other);
				}
			});
			headerSwitch.addView(label);
		}
	}

	private void switchTo(DrawerProfile profile) {
		DrawerProfile old = currentProfile;
		currentProfile = profile;
		updateHeader();
		if (profileSwitchListener != null) {
			profileSwitchListener.onSwitch(old, old.getId(), profile, profile.getId());
		}
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
