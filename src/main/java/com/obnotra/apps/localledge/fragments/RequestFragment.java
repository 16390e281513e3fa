/*
 * Runs one tab of the ledge details screen, which lists pending subscriber requests for the ledge
 * and also lets the user invite phone contacts by SMS. The request list is cached in listRequest:
 * doGetListRequest queries the server only when it is null, and pull-to-refresh and adapter row
 * changes clear it first. The same ListView shows either the requests or, after the invite dialog,
 * the phone contacts, and its item click listener is switched to match. On view creation a cloud
 * function is asked for an access code, which is later added to invite links for ledges whose
 * access type is not "Public".
 */
package com.obnotra.apps.localledge.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.adapters.BanAdapter;
import com.obnotra.apps.localledge.adapters.ListContactsAdapter;
import com.obnotra.apps.localledge.adapters.ListRequestAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.dialog.InviteDialog;
import com.obnotra.apps.localledge.objects.Contact;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.obnotra.apps.localledge.view.CustomSwipeRefreshLayout;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * initialize casts the host to LedgeDetailsActivity, so this fragment must be attached to that
 * activity. The activity drives it through onMainSelected and onMainTopBtnListClick.
 */
public class RequestFragment extends Fragment implements LedgeDetailsActivity.OnMainActionListenter, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "RequestFragment";

    private ListView listInvite;
    /**
     * Null means no usable load yet. It is set by a successful query and set back to null to force
     * a reload.
     */
    private List<LedgeSubscriberRequest> listRequest;

    /**
     * Holds the rows shown in contacts mode. itemContactsListener indexes into it by list
     * position, so it must match the adapter bound to listInvite.
     */
    private List<Contact> listContacts;
    /**
     * Holds whichever adapter is currently bound to listInvite, either the request adapter or the
     * contacts adapter.
     */
    private BaseAdapter adapter;
    private InviteDialog dialog;
    private LedgeDetailsActivity parent;
    private CustomSwipeRefreshLayout swipeLayout;
    private TextView txtheaderrequest;
    /**
     * Filled asynchronously by the requestAccessCode callback in initialize. Invite links built
     * before that reply arrives, or after a failed call, use this initial value.
     */
    public String accessCode = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invite, null);
        initialize(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // The loading HUD is hidden on both resume and pause, so it does not linger while the tab
        // is inactive or when the user returns to it.
        HudHelper.hideLoadingMessage();
    }

    @Override
    public void onPause() {
        super.onPause();
        HudHelper.hideLoadingMessage();
    }

    /**
     * The server is queried only while listRequest is null. Once a load has succeeded, a tab
     * selection just rebinds the cached list; pull-to-refresh and notifiRefresh clear it first.
     */
    private void doGetListRequest() {
        if (listRequest == null) {
            // Shows a loading HUD for the length of the query. The callback hides it on both
            // success and error.
            HudHelper.showLoadingWithMessage(parent, "");
            LedgeSubscriberRequest.doGetListRequest(parent.getLedge(), new FindCallback<LedgeSubscriberRequest>() {
                @Override
                public void done(List<LedgeSubscriberRequest> requests, ParseException error) {
                    // A pull-to-refresh says load done only once its load has succeeded.
                    if (error == null && swipeLayout.isRefreshing())
                        Toast.makeText(parent, parent.getResources().getString(R.string.toast_load_done), Toast.LENGTH_SHORT).show();
                    // The spinner is cleared only after the toast check above, because
                    // isRefreshing is what tells a pull-to-refresh apart from a tab selection.
                    swipeLayout.setRefreshing(false);
                    HudHelper.hideLoadingMessage();
                    if (error == null) {
                        listRequest = requests;
                        // The adapter receives notifiRefresh, so a change to one of its rows can
                        // start a fresh query.
                        adapter = new ListRequestAdapter(listRequest, parent, notifiRefresh);
                        listInvite.setAdapter(adapter);
                        // Removes the contacts click listener in case the list was showing
                        // contacts before this load.
                        listInvite.setOnItemClickListener(null);
                        if (listRequest.size() != 0) {
                            txtheaderrequest.setVisibility(View.GONE);
                            // Reports the request count to the activity; for example, three
                            // requests give setCountRequest(3). An empty result reports 0 and
                            // shows the header text instead.
                            parent.setCountRequest(listRequest.size());
                        } else if (listRequest.size() == 0) {
                            txtheaderrequest.setVisibility(View.VISIBLE);
                            parent.setCountRequest(0);
                        }
                    } else {
                        // On error listRequest stays null, so the next tab selection queries
                        // again.
                        Toast.makeText(parent, "Error", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // This is the cached path. No query runs, so the spinner is stopped here and the
            // cached list is rebound, which also switches the view back from contacts mode.
            swipeLayout.setRefreshing(false);
            if (listRequest.size() != 0) {
                txtheaderrequest.setVisibility(View.GONE);
                parent.setCountRequest(listRequest.size());
            } else if (listRequest.size() == 0) {
                txtheaderrequest.setVisibility(View.VISIBLE);
                parent.setCountRequest(0);
            }
            adapter = new ListRequestAdapter(listRequest, parent, notifiRefresh);
            listInvite.setAdapter(adapter);
            listInvite.setOnItemClickListener(null);
        }
    }

    /**
     * Opens the invite dialog. Picking any row or pressing OK loads the phone contacts into the
     * list and closes the dialog.
     */
    public void showDialog() {
        dialog = new InviteDialog(getActivity());
        dialog.show();
        dialog.getListChoice().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {

                switch (i) {
                    case 0:
                        getContacts2();
                        break;
                    default:
                        getContacts2();
                        break;
                }
                dialog.dismiss();
            }
        });

        dialog.getButtonOk().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                getContacts2();

                dialog.dismiss();
            }
        });
    }

    protected void onLoadContacts() {

        Log.i("InviteFragment", "ongetContacts selected");

        ContentResolver cr = getActivity().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        while (cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            System.out.println(id + "   " + name + "     ");
        }
        cur.close();
    }

    @Override
    public void onMainSelected() {
        // Called when this tab is selected. It rebinds the cached list when there is one and
        // queries only when there is none.
        Log.i(TAG, "onMainSelected");
        doGetListRequest();
    }

    private void getContacts2() {
        // Reads one row per phone number, sorted by display name, so a contact with two numbers
        // appears twice. This needs the READ_CONTACTS permission, and without it the provider
        // throws SecurityException.
        Cursor c = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        listContacts = new ArrayList<Contact>();
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNo = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            Contact con = new Contact(name, phoneNo, "");
            listContacts.add(con);
        }
        c.close();
        // Replaces the request adapter with the contacts adapter. listRequest is kept, so the next
        // tab selection rebinds it and a refresh reloads it.
        adapter = new ListContactsAdapter(getActivity(), listContacts);
        listInvite.setAdapter(adapter);

        listInvite.setOnItemClickListener(itemContactsListener);

        // An empty contacts list is still bound, which clears the request rows from view, and only
        // a toast explains why.
        if (listContacts.size() == 0) {
            Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.toast_not_found_any_contacts), Toast.LENGTH_LONG).show();
        }
    }

    private void getContacts() {

        ContentResolver cr = getActivity().getContentResolver();
        // Query contacts
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {

                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    // Query details of individual contact
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(
                                pCur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
                        Toast.makeText(getActivity(), "Name: " + name + ", Phone No: " + phoneNo, Toast.LENGTH_SHORT).show();
                    }
                    pCur.close();
                }
            }
        }

    }

    /**
     * Builds the SMS text from the ledge name, AppUtil.urlInvite and the ledge id. For any access
     * type other than "Public" it appends "&token=" and the current accessCode. getLedgeAccessType
     * must not return null, since equals is called on its result.
     */
    protected String getBodyTextMess() {
        String textBody = "";

        if (parent.getLedge().getLedgeAccessType().equals("Public")) {
            textBody = "You have been invited to a Ledge called \"" + parent.getLedge().getLedgeName()
                    + "\" with a link to the ledge. " + AppUtil.urlInvite + parent.getLedgeId();
        } else {
            textBody = "You have been invited to a Ledge called \"" + parent.getLedge().getLedgeName()
                    + "\" with a link to the ledge. " + AppUtil.urlInvite + parent.getLedgeId() + "&token=" + accessCode;
        }
        return textBody;
    }

    /**
     * This listener is active only in contacts mode, where each list position maps straight into
     * listContacts.
     */
    private AdapterView.OnItemClickListener itemContactsListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {

            Log.i("on itemContactsListener", "[psition = " + position);

            Log.i(getClass().getSimpleName(), "mobile number");
            Contact con = listContacts.get(position);

            // A contact whose number is empty gets a toast instead of the SMS screen.
            if (!con.getPhoneNumber().equals("")) {
                // ACTION_SENDTO with an smsto: URI opens an SMS app addressed to this number. The
                // invite text is prefilled through sms_body, and the user still has to send it.
                Uri uri = Uri.parse("smsto:" + con.getPhoneNumber());
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                String smsTExt = getBodyTextMess();
                // sms_body is the pre inserted message
                smsIntent.putExtra("sms_body", smsTExt);
                startActivity(smsIntent);
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_not_found_number_for_this_person), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Adapter callback after a row changes. It drops the cached list, so doGetListRequest queries
     * again.
     */
    private BanAdapter.NotifiRefresh notifiRefresh = new BanAdapter.NotifiRefresh() {
        @Override
        public void onDataChange() {
            listRequest = null;
            doGetListRequest();
        }
    };

    /**
     * Binds the views and the host, then asks the requestAccessCode cloud function for a code for
     * this ledge's objectId. It does not load the request list, which waits for onMainSelected or
     * a pull-to-refresh.
     */
    private void initialize(View v) {

        swipeLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_container_ledge_invite);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        txtheaderrequest = (TextView) v.findViewById(R.id.txtheaderrequest);
        listInvite = (ListView) v.findViewById(R.id.listInvite);
        swipeLayout.setChildListViewScroll(listInvite);

        parent = (LedgeDetailsActivity) getActivity();
        Ledge ledge = parent.getLedge();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ledgeId", ledge.getObjectId());
        ParseCloud.callFunctionInBackground("requestAccessCode", params, new FunctionCallback<String>() {
            public void done(String accessTokenCode, ParseException e) {
                if (e == null) {
                    Log.v("AccessCode", "access code received");
                    accessCode = accessTokenCode;
                } else {
                    Log.v("Log ", "" + e);
                }
            }
        });

    }

    @Override
    public void onMainTopBtnListClick() {
        // The activity's top list button opens the invite dialog.
        showDialog();
    }

    @Override
    public void onCheckSubDone(boolean isGotPermistion) {

    }

    @Override
    public void onRefresh() {
        // Clearing the cache makes doGetListRequest query the server instead of rebinding the old
        // list.
        listRequest = null;
        doGetListRequest();
    }

    @Override
    public void onCheckUserBanKick(String userId) {

    }

}
