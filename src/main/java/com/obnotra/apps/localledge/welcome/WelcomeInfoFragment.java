/*
 * Creates tour page fragments through newInstance, which stores the page index in the arguments.
 * onCreateView reads it back and fills the title and text from the matching entries of the two
 * string arrays.
 */
package com.obnotra.apps.localledge.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnotra.apps.localledge.R;

/**
 * One tour page: the title and text at its index in the tour_titles and tour_texts arrays.
 */
public class WelcomeInfoFragment extends Fragment {
    private static final String ARG_INDEX = "index";

    public static WelcomeInfoFragment newInstance(int index) {
        WelcomeInfoFragment fragment = new WelcomeInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        // The framework keeps arguments when it recreates the fragment, so the index survives
        // recreation.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_welcome_page, container, false);
        // The index must be valid in both tour arrays; index 0 shows their first entries.
        int index = getArguments().getInt(ARG_INDEX);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.f_welcome_page_tv_title);
        TextView tvText = (TextView) rootView.findViewById(R.id.f_welcome_page_tv_text);
        tvTitle.setText(getResources().getStringArray(R.array.tour_titles)[index]);
        tvText.setText(getResources().getStringArray(R.array.tour_texts)[index]);
        return rootView;
    }
}
