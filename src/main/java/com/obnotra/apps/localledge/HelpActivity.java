package com.obnotra.apps.localledge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The tutorial: the tour pages one after the other. Done marks the app as opened before and goes
 * to MainActivity, since every caller has finished itself.
 */
public class HelpActivity extends Activity {
	private String[] titles, texts;
	private int page = 0;
	private TextView tvTitle, tvText;
	private Button btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		titles = getResources().getStringArray(R.array.tour_titles);
		texts = getResources().getStringArray(R.array.tour_texts);
		tvTitle = (TextView) findViewById(R.id.act_help_tv_title);
		tvText = (TextView) findViewById(R.id.act_help_tv_text);
		btnNext = (Button) findViewById(R.id.act_help_btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (page < titles.length - 1) {
					page++;
					showPage();
				} else {
					finishHelp();
				}
			}
		});
		showPage();
	}

	private void showPage() {
		tvTitle.setText(titles[page]);
		tvText.setText(texts[page]);
		btnNext.setText(page < titles.length - 1 ? R.string.help_next : R.string.help_done);
	}

	/** Stores the first-open flag as false (read with default true at login), then opens the main screen. */
	private void finishHelp() {
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sharedPref.edit();
		e.putBoolean(getString(R.string.is_first_opent_app), false);
		e.commit();

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
