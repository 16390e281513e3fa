/*
 * Shows the active subscribers of a ledge in one tab and sorts the ledge's subscriber records into
 * subscribed and banned lists. doRefresh queries every LedgeSubscriber of the ledge and skips
 * records with no readable related user, the current user and any user in the owner list cached in
 * AppUtil. It then splits the rest by status. Both lists are saved to AppUtil under the ledge id,
 * but only the subscribed list is bound to the ListView. Tab selection, pull-to-refresh and a row
 * change reported by the adapter each call doRefresh, and no local cache is kept.
 */
package com.obnotra.apps.localledge.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.adapters.BanAdapter;
import com.obnotra.apps.localledge.adapters.SubscriberAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.view.CustomSwipeRefreshLayout;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreateView must run before doRefresh, because it sets ledgeId, userId and the views the query
 * callback uses.
 */
public class SubcriberFragment extends Fragment implements LedgeDetailsActivity.OnMainActionListenter, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "SubcriberFragment";

    private ListView listViewSubs;
    private String ledgeId;
    private String userId;
    private SubscriberAdapter adapter;
    private CustomSwipeRefreshLayout swipeLayout;
    private TextView txtheadersubcriber;
    private LedgeDetailsActivity parrentActivity;
    /**
     * Owner list copied from AppUtil at the start of each doRefresh. Subscribers whose user id
     * matches one of these owners are left out of both lists.
     */
    public List<ParseUser> listOwner_;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_subcriber, null);

        parrentActivity = (LedgeDetailsActivity) getActivity();
        // The ledge id is read once from the host activity. It is used for the query and as the
        // key of the lists saved in AppUtil.
        ledgeId = parrentActivity.getLedgeId();
        initialize(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void doRefresh() {

        // Taken from AppUtil when the query starts. A null or empty list means no subscriber is
        // excluded as an owner.
        listOwner_ = AppUtil.getInstance().getParseUserOwner();

        ParseQuery<LedgeSubscriber> query = LedgeSubscriber.createQueryGetAllByLedgeID(ledgeId);
        query.findInBackground(new FindCallback<LedgeSubscriber>() {
            @Override
            public void done(List<LedgeSubscriber> ledgeSubscribers, ParseException error) {
                // A pull-to-refresh says load done only once its load has succeeded.
                if (error == null && swipeLayout.isRefreshing())
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_load_done), Toast.LENGTH_SHORT).show();
                swipeLayout.setRefreshing(false);
                if (error == null) {
                    // On error, the message is logged and the list is left as it was.

                    List<LedgeSubscriber> newListSub = new ArrayList<LedgeSubscriber>();
                    List<LedgeSubscriber> newListBan = new ArrayList<LedgeSubscriber>();


                    for (LedgeSubscriber ledgeSubscriber : ledgeSubscribers) {

                        // Any exception while reading the related user, for example a missing
                        // userRelate object, skips just that record.
                        String suberID = "";
                        try {
                            suberID = ledgeSubscriber.getParseObject("userRelate").getObjectId();
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }



                        boolean isOwnerChk = false;

                        // check whether the subscriber is one of the owners
                        if (listOwner_ != null && listOwner_.size() > 0) {
                            for (ParseUser userOwner : listOwner_) {
                                if (userOwner.getObjectId().equals(suberID)) {
                                    isOwnerChk = true;
                                    break;
                                }
                            }
                        }

                        // For example, with current user U and owners A and B, the records for U,
                        // A and B are dropped, and only the other users are sorted by status.
                        if (suberID.equals(userId) || isOwnerChk) {
                        } else {
                            // A status other than STATUS_SUB or STATUS_BAN puts the record in
                            // neither list.
                            int stt = ledgeSubscriber.getInt("status");
                            if (stt == LedgeSubscriber.STATUS_SUB) {
                                newListSub.add(ledgeSubscriber);
                            } else if (stt == LedgeSubscriber.STATUS_BAN) {
                                newListBan.add(ledgeSubscriber);
                            }
                        }
                    }

                    // Both lists are handed to AppUtil even when they are empty.
                    AppUtil.getInstance().saveListSubByLedgeID(ledgeId, newListSub);
                    AppUtil.getInstance().saveListBanByLedgeId(ledgeId, newListBan);

                    if (newListSub.size() != 0) {
                        txtheadersubcriber.setVisibility(View.GONE);

                    } else {
                        txtheadersubcriber.setVisibility(View.VISIBLE);
                    }
                    // A new adapter is built on each load. It receives notifiRefresh, so a row
                    // change starts another full query.
                    adapter = new SubscriberAdapter(newListSub, getActivity(), ledgeId, notifiRefresh);
                    listViewSubs.setAdapter(adapter);
                } else {
                    Log.e(TAG, error.getMessage());
                }
            }
        });
    }

    /**
     * There is no cache to clear here, because doRefresh always queries the server.
     */
    private BanAdapter.NotifiRefresh notifiRefresh = new BanAdapter.NotifiRefresh() {
        @Override
        public void onDataChange() {
            doRefresh();
        }
    };

    /**
     * Each tab selection runs a full query.
     */
    @Override
    public void onMainSelected() {
        doRefresh();
    }

    private void initialize(View v) {

        swipeLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_container_ledge_subcriber);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        listViewSubs = (ListView) v.findViewById(R.id.listSubs);
        txtheadersubcriber = (TextView) v.findViewById(R.id.txtheadersubcriber);
        // This requires a logged-in user. ParseUser.getCurrentUser() returns null when there is
        // none, and this line then throws.
        userId = ParseUser.getCurrentUser().getObjectId();
        swipeLayout.setChildListViewScroll(listViewSubs);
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

    @Override
    public void onRefresh() {
        doRefresh();
    }
}
