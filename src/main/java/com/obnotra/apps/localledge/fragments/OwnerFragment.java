/*
 * Shows the users linked to the current ledge through its owner relation as a list inside a
 * pull-to-refresh container. When the view is created, initialize binds the views, takes the ledge
 * from the hosting LedgeDetailsActivity and starts the first query. Each pull-to-refresh runs the
 * same query again. The query runs in the background, and its callback stops the refresh spinner,
 * then hides the header text and binds a new ListOwnerAdapter when at least one user comes back.
 * The other listener methods from the activity do nothing here.
 */
package com.obnotra.apps.localledge.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.adapters.ListOwnerAdapter;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.view.CustomSwipeRefreshLayout;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.List;

/**
 * initialize casts getActivity() to LedgeDetailsActivity, so this fragment must be hosted by that
 * activity or view creation throws ClassCastException.
 */
public class OwnerFragment extends Fragment implements LedgeDetailsActivity.OnMainActionListenter, SwipeRefreshLayout.OnRefreshListener {

    private ListView list_view;
    private TextView txtheaderOwner;
    /**
     * Holds the last non-empty result of the owner query. It stays null until one arrives, and an
     * empty or failed result does not clear it.
     */
    public List<ParseUser> listUser;
    private LedgeDetailsActivity parent;
    private CustomSwipeRefreshLayout swipeLayout;
    private BaseAdapter adapter;
    private Ledge ledge;
    public String accessCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_owner, null);

        initialize(v);

        return v;
    }

    public void initialize(View v) {

        swipeLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_container_ledge_invite);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        list_view = (ListView) v.findViewById(R.id.listOwner);
        txtheaderOwner = (TextView) v.findViewById(R.id.txtheaderowner);
        swipeLayout.setChildListViewScroll(list_view);

        parent = (LedgeDetailsActivity) getActivity();
        // The ledge is read once here, and every later refresh queries the owner relation of this
        // same object.
        ledge = parent.getLedge();

        getListOwer();
    }


    /**
     * initialize must have set ledge, swipeLayout, txtheaderOwner and list_view before this runs,
     * because the query and its callback use all of them.
     */
    public void getListOwer() {
        ParseRelation<ParseUser> relation = ledge.getOwnerRelation();
        ParseQuery<ParseUser> parseQuery = relation.getQuery();
        // populate user for listLedgeOwner
        parseQuery.include("extraOwners");

        parseQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseUsers, ParseException e) {
                try {
                    // The spinner is stopped first, whatever the outcome, so a failed or empty
                    // load still ends the pull-to-refresh gesture.
                    swipeLayout.setRefreshing(false);
                    if (e == null) {
                        Toast.makeText(parent, getActivity().getResources().getString(R.string.toast_load_done), Toast.LENGTH_SHORT).show();
                        // A null or empty result leaves the header text and the previous adapter
                        // untouched, so a list loaded earlier stays on screen.
                        if (parseUsers != null && parseUsers.size() > 0) {
                            txtheaderOwner.setVisibility(View.GONE);
                            // Both branches replace listUser and bind a fresh adapter, so each
                            // successful load rebuilds the list from scratch.
                            if (listUser == null) {
                                listUser = parseUsers;
                                adapter = new ListOwnerAdapter(listUser, parent);
                                list_view.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            } else {
                                listUser = parseUsers;
                                adapter = new ListOwnerAdapter(listUser, parent);
                                list_view.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }

                        }
                    } else {
                        e.printStackTrace();
                        Toast.makeText(parent, "Not found any owner!", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * The activity's main actions need no response on this tab, which reacts only to
     * pull-to-refresh.
     */
    @Override
    public void onMainSelected() {

    }

    @Override
    public void onMainTopBtnListClick() {

    }

    @Override
    public void onCheckSubDone(boolean isGotPermistion) {

    }

    @Override
    public void onCheckUserBanKick(String userId) {

    }

    /**
     * This fragment keeps no cache check, so a pull-to-refresh always sends a new query.
     */
    @Override
    public void onRefresh() {
        getListOwer();
    }
}
