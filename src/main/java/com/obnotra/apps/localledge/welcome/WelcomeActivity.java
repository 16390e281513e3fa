/*
 * Hosts the welcome ViewPager, its circle indicator and a bar of login and sign-up buttons.
 * setPager attaches the adapter and indicator, then hides the indicator and the bar; the
 * page-selected handling shows them on any page after the first and hides them again on page 0.
 * The pager is static so that Welcome0Fragment can change pages, which means setPager must run
 * before a fragment's "learn more" link is used. Resume and pause report app activation and
 * deactivation to Facebook App Events.
 */
package com.obnotra.apps.localledge.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obnotra.apps.localledge.LoginActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.view.CirclePageIndicator;
import com.facebook.appevents.AppEventsLogger;

public class WelcomeActivity extends FragmentActivity {
    /**
     * Static and set in setPager, so it always points to the pager of the most recently created
     * WelcomeActivity.
     */
    static ViewPager mPager;
    WelcomeFragmentPagerAdapter mAdapter;
    CirclePageIndicator mIndicator;
    LinearLayout llLoginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        setPager();
        Initialize();

    }

    private void setPager() {
        mAdapter = new WelcomeFragmentPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.act_welcome_pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (CirclePageIndicator) findViewById(R.id.act_welcome_indicator);
        mIndicator.setViewPager(mPager);
        // Hidden at the start because the pager opens on page 0, which matches the state
        // onPageSelected sets for page 0.
        mIndicator.setVisibility(LinearLayout.INVISIBLE);

        llLoginBtn = (LinearLayout) findViewById(R.id.act_welcome_ll_btn);
        // Hide button at first
        llLoginBtn.setVisibility(LinearLayout.INVISIBLE);

        mIndicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position,
                                               float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // For example, selecting page 2 shows both the indicator and the bar, and
                        // going back to page 0 hides both.
                        if (position != 0) { // Show indicator on every screen after the first
                            mIndicator.setVisibility(LinearLayout.VISIBLE);
                            llLoginBtn.setVisibility(LinearLayout.VISIBLE);
                        } else {
                            mIndicator.setVisibility(LinearLayout.INVISIBLE);
                            llLoginBtn.setVisibility(LinearLayout.INVISIBLE);
                        }

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
    }

    private void Initialize() {
        Button btnLogin, btnSignUp;
        btnLogin = (Button) findViewById(R.id.act_welcome_btn_login);
        btnSignUp = (Button) findViewById(R.id.act_welcome_btn_signup);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login opens its own screen, while sign-up stays within the pager.
                Intent i = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up returns to the first page instead of opening a screen, and selecting
                // page 0 hides this bar and the indicator again.
                mPager.setCurrentItem(0, true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }
}
