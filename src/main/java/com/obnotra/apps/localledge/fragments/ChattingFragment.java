/*
 * Runs the chat screen for one ledge: it shows messages, polls the server for new ones, sends text
 * and media messages, and records the user's presence in the ledge. onCreateView reads the ledge
 * id from the hosting LedgeDetailsActivity and builds the views. onResume then starts a Handler
 * loop in which run calls refreshChatPage every TIME_REFRESH_INTEVAL ms; that method loads the
 * latest page first and then only chats newer than the last server chat. Sent text appears at once
 * as a local entry flagged needDelete, which each server refresh removes before merging results by
 * objectId. Presence is saved as LedgeJoining status 1 on resume and periodically while polling,
 * and as status 0 on pause and destroy.
 */
package com.obnotra.apps.localledge.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obnotra.apps.localledge.Constants;
import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.adapters.ChatListAdapter;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.common.Helper;
import com.obnotra.apps.localledge.common.MyMovementMethod;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.obnotra.apps.localledge.common.ulibs.UploadFile;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.objects.Chat;
import com.obnotra.apps.localledge.objects.Contact;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeJoining;
import com.obnotra.apps.localledge.view.CustomSwipeRefreshLayout;
import com.facebook.appevents.AppEventsLogger;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Chat screen for one ledge. It polls the server through this Runnable on handler, shows sent
 * messages at once as pending local entries, and records the user's presence in the ledge with
 * LedgeJoining saves.
 */
public class ChattingFragment extends Fragment implements Runnable, SwipeRefreshLayout.OnRefreshListener, LedgeDetailsActivity.OnMainActionListenter {

    public static final String TAG_APP = ChattingFragment.class.getSimpleName();

    /**
     * Delay in ms between poll ticks. Together with the modulo-120 check in run, this gives a
     * presence refresh roughly every 120 × 2000 ms = 240 s, plus the time each tick takes.
     */
    private static final int TIME_REFRESH_INTEVAL = 2000;

    private CustomSwipeRefreshLayout swipeLayout;

    private Button mSendButton;

    private String ledgeId;
    private String ledgeDescription;
    private BaseAdapter adapterContact;
    private List<Contact> listContacts;
    private List<Chat> listChats;
    private ChatListAdapter adapter;
    private ListView listViewMess;
    private EditText etMessage;
    private TextView txt_header, txt_header_chatting_null;
    private ProgressDialog progressDialog;

    private LedgeDetailsActivity parentActivity;

    /**
     * Set true while a findNew or getLast10ListChat query is outstanding, and reset in its
     * callback. refreshChatPage skips the tick meanwhile, so poll queries never overlap;
     * loadOlderChatLimit does not use this flag.
     */
    private boolean isRefreshing;
    /**
     * Cleared while a text message save is in flight and set again in its callback. run skips the
     * periodic presence save on a 120th tick that falls inside that window.
     */
    public boolean flagChkLoad = true;

    private String lastChatId = "";

    /**
     * Page size for both the initial latest-chats query and each older-chats page loaded by swipe.
     */
    private int maxItem = 10;
    Handler handler = new Handler();

    private int firtListScrollPos = 1;

    /**
     * Poll tick counter, reset to 0 in onResume, so the first periodic presence save from run
     * happens on the 120th tick after resuming.
     */
    private int timeCount = 0;

    /**
     * Holds the last value written to the "countMessage" preference after a successful text send.
     */
    int countChatMessageI = 0;
    private final String DefaultUnameValue = "";

    private PowerManager pm;
    /**
     * Screen-dim wake lock created once in onCreateView and acquired at the start of each media
     * send. The failure branches and the final chat-save callbacks release it.
     */
    public PowerManager.WakeLock wl;

    /**
     * Filled asynchronously by the query in initialize, so it stays null until that query succeeds
     * with at least one result.
     */
    public Ledge ledge;

    /**
     * Users of the ledge's owner relation. It stays null until the second query in initialize
     * succeeds, and keeps its old value if that query fails.
     */
    public List<ParseUser> list_owner;

    public String accessCode = "";

    public Dialog dialog;
    public SubsamplingScaleImageView image_preview;
    /**
     * Cumulative preview rotation in degrees, decreased by 90 on each rotate tap and passed to
     * getPicRes when the picture is built. It is reset to 0 when the dialog is closed or after a
     * picture's full-size file is created.
     */
    public int rotation;
    /**
     * A new instance is made on each tap of the media button. sendMessage's callback sets it back
     * to null, so setUploadFileType and preViewMedia need another tap first.
     */
    public UploadFile uploadFile;
    public int rotaion;
    private ImageView ivUploadMedia;
    private MediaController mediaControls;
    /**
     * Request codes handed to UploadFile; only the camera-picture, camera-video and
     * choose-from-library codes are passed in initialize.
     */
    public static final int KEY_GET_VIDEO_FROM_LIBRARY = 100;
    public static final int KEY_GET_PICTURE_FROM_CAMERA = 101;
    public static final int KEY_GET_PICTURE_FROM_LIBRARY = 102;
    public static final int KEY_GET_VIDEO_FROM_CAMERA = 103;
    public static final int KEY_CHOOSE_FROM_LIBRARY = 104;

    private boolean isShowToast = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The ledge id is read from the activity before initialize runs, because initialize's
        // ledge query is built from ledgeId. The cast means the fragment can only be hosted by
        // LedgeDetailsActivity.
        View v = inflater.inflate(R.layout.fragment_chat, null);
        ledgeDescription = "";

        parentActivity = (LedgeDetailsActivity) getActivity();
        ledgeId = "";
        ledgeId = parentActivity.getLedgeId();

        pm = (PowerManager) parentActivity.getSystemService(Context.POWER_SERVICE);
        // Created here once per view; sendMessageWithFile acquires it for the duration of an
        // upload.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        initialize(v);

        ledgeDescription = parentActivity.getLedgeDescription();

        isRefreshing = false;

        // Publishes the ledge being viewed through a static in AppUtil. onPause and onDestroy
        // reset it to an empty string.
        AppUtil.currentChattingLedgeId = parentActivity.getLedgeId();

        Log.d(TAG_APP, "onCreateView");

        return v;
    }

    /**
     * Wires the swipe layout, list, input field, send button and media button, and starts an async
     * ledge lookup. listChats and adapter are created here, before onResume starts polling, so run
     * always finds them non-null.
     */
    private void initialize(View v) {
        swipeLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        ivUploadMedia = (ImageView) v.findViewById(R.id.f_chat_iv_upload_media);

        ivUploadMedia.setImageDrawable(changeIconWithColor(getActivity(), R.drawable.ic_crop_original_black_24dp, R.color.color_primary));

        Log.e("Chatting fragment", "ledgeId:" + ledgeId);

        // The ledge is fetched with its owner included. On success, a second query over the owner
        // relation fills list_owner; each failure is only printed.
        ParseQuery<Ledge> ledgeQuery = Ledge.createQueryWithID(ledgeId);
        ledgeQuery.include("ledgeOwner");
        ledgeQuery.findInBackground(new FindCallback<Ledge>() {
            @Override
            public void done(List<Ledge> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        if (objects.size() > 0) {
                            // Only the first result is used; an empty result leaves ledge and
                            // list_owner null.
                            ledge = objects.get(0);

                            ParseRelation<ParseUser> relation = ledge.getOwnerRelation();

                            ParseQuery<ParseUser> ownerQuery = relation.getQuery();
                            ownerQuery.findInBackground(new FindCallback<ParseUser>() {
                                @Override
                                public void done(List<ParseUser> parseUsers, ParseException e) {
                                    if (e == null) {
                                        if (parseUsers != null) {
                                            list_owner = parseUsers;
                                        }
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });

        listViewMess = (ListView) v.findViewById(R.id.listMessage);
        listChats = new ArrayList<>();

        adapter = new ChatListAdapter(getActivity(), listChats);
        listViewMess.setAdapter(adapter);

        txt_header = (TextView) v.findViewById(R.id.txt_head_chatting);
        txt_header_chatting_null = (TextView) v.findViewById(R.id.txt_head_chatting_null);

        // Gives the custom swipe layout the list, so it can tell whether the list is scrolled to
        // its top before starting a pull-to-refresh.
        swipeLayout.setChildListViewScroll(listViewMess);
        etMessage = (EditText) v.findViewById(R.id.f_chat_et_message);

        etMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Scrolls to the newest message when the field is tapped. The try block
                    // catches any exception the call throws, for example when the list is empty
                    // and the position is -1.
                    listViewMess.smoothScrollToPosition(listChats.size() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        etMessage.setLinksClickable(true);
        etMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        etMessage.setMovementMethod(MyMovementMethod.getInstance());

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-runs web-URL linkification after every edit, so links typed into the field
                // become clickable through MyMovementMethod.
                Linkify.addLinks(etMessage, Linkify.WEB_URLS);
            }
        });

        mSendButton = (Button) v.findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        ivUploadMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four choices are photo, video, library and cancel. A fresh UploadFile is
                // built each time with this fragment's request codes, replacing any earlier one.
                String[] items = {getString(R.string.media_take_photo), getString(R.string.media_take_video),
                        getString(R.string.media_choose_from_library), getString(R.string.welcome_cancel)
                };

                uploadFile = new UploadFile(getActivity(), KEY_GET_PICTURE_FROM_CAMERA, KEY_GET_VIDEO_FROM_CAMERA, KEY_CHOOSE_FROM_LIBRARY);
                uploadFile.uploadMedia(items);
            }
        });
    }

    // change icon
    public static Drawable changeIconWithColor(Context context, int icon, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, icon);
        drawable.setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    @Override
    public void onResume() {
        Log.i(TAG_APP, "onResume");
        // Resets the toast flag; the code shown here does not read it again.
        isShowToast = false;

        super.onResume();
        // Republishes the ledge id, because onPause cleared it when the user had permission.
        AppUtil.currentChattingLedgeId = parentActivity.getLedgeId();

        try {
            // Polling and the status-1 presence save start only when the activity reports
            // permission. The first tick runs after 1 s; later ticks are scheduled by run itself.
            timeCount = 0;
            if (parentActivity.getPermission()) {
                refreshJoinUser();

                handler.postDelayed(ChattingFragment.this, 1000);
            }
            if (adapter != null) {
                // Reattaches the adapter and jumps to the last row, so a returning user sees the
                // newest messages.
                listViewMess.setAdapter(adapter);
                listViewMess.setSelection(listChats.size() - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG_APP, "onPause");

        // Stops the poll loop before anything else, so no tick runs while the fragment is paused.
        handler.removeCallbacks(ChattingFragment.this);

        firtListScrollPos = listViewMess.getFirstVisiblePosition();

        try {
            // With permission, clears the published ledge id and saves a LedgeJoining with status
            // 0 to mark the user as having left. A save error is only logged.
            if (parentActivity.getPermission()) {
                AppUtil.currentChattingLedgeId = "";
                LedgeJoining joinledge = new LedgeJoining();
                joinledge.putUser(ParseUser.getCurrentUser());
                joinledge.putLedgeRelate(parentActivity.getLedge());
                joinledge.putStatus(0);

                joinledge.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException arg0) {
                        if (arg0 != null) {
                            Log.i(getTag(), "Exception : " + arg0.getMessage());
                        }
                    }
                });

                Log.i(getTag(), "done exit the ledge");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs on every pause, whatever the permission, and asks the server to clear the
        // notifications stacked for this user and ledge.
        onDeleteStackNotificationByLedgeId(parentActivity.getLedgeId());

        super.onPause();
    }

    /**
     * Saves presence status 0 again when the fragment is destroyed, but only once the activity
     * holds a ledge object. No callback is attached, so failures go unseen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        hideKeyboard();
        try {
            if (parentActivity.getLedge() != null) {
                AppUtil.currentChattingLedgeId = "";
                LedgeJoining joinledge = new LedgeJoining();
                joinledge.putUser(ParseUser.getCurrentUser());
                joinledge.putLedgeRelate(parentActivity.getLedge());
                joinledge.putStatus(0);

                joinledge.saveInBackground();

                Log.i("", "done exit the ledge");
            }
        } catch (Exception exx) {
            exx.printStackTrace();
        }
    }

    /**
     * Calls the "clearStackNotification" cloud function with the current user's objectId and the
     * given ledge id. A logged-in user is required, and the result is only logged.
     */
    private void onDeleteStackNotificationByLedgeId(String id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("ledgeId", id);
        ParseCloud.callFunctionInBackground("clearStackNotification", params,
                new FunctionCallback<String>() {

                    @Override
                    public void done(String arg0, ParseException arg1) {
                        if (arg1 == null) {
                            Log.i("Remove notify", "Done remove a notify");
                        } else {
                            Log.i("Remove notify", "Fail remove notify");
                        }

                    }
                });
    }

    /**
     * Hides the soft keyboard using the message field's window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
    }

    /**
     * Needs uploadFile to be non-null, meaning the media button was tapped since the last
     * successful text send cleared it.
     */
    public void setUploadFileType(int fileType) {
        uploadFile.type = fileType;
    }

    /**
     * Shows a dialog to preview the chosen media and send it with an optional caption. An empty or
     * missing path is rejected with a toast before any dialog is built.
     */
    public void preViewMedia() {

        if (uploadFile.pathCurrent == null || uploadFile.pathCurrent.equals("")) {
            Toast.makeText(parentActivity, "Please chose other file from gallery or library!", Toast.LENGTH_SHORT).show();
            return;
        }

        dialog = new Dialog(parentActivity);
        dialog.setContentView(R.layout.dialog_media_upload);
        dialog.setTitle("Send media");
        image_preview = (SubsamplingScaleImageView) dialog.findViewById(R.id.dialog_media_preview_image_content);
        final EditText dia_content = (EditText) dialog.findViewById(R.id.dialog_media_preview_et_message);
        final VideoView video_preview = (VideoView) dialog.findViewById(R.id.dialog_media_preview_video_content);
        ImageView dia_close = (ImageView) dialog.findViewById(R.id.dialog_media_preview_iv_close);
        LinearLayout llRotate = (LinearLayout) dialog.findViewById(R.id.dialog_media_preview_ll_rotate);
        Button btnSubmit = (Button) dialog.findViewById(R.id.dialog_media_preview_btn_submit);


        // The dialog is shown before its content is filled, so the dismiss calls in the branches
        // below close a dialog that is already visible.
        dialog.show();

        // Type 1 shows an image with rotation controls and type 2 a video. Any other type falls
        // back to getCurrentFile, and if that is null the dialog is cancelled.
        if (uploadFile.type == UploadFile.TYPE_PICTURE) {
            image_preview.setVisibility(View.VISIBLE);
            llRotate.setVisibility(View.VISIBLE);
            video_preview.setVisibility(View.GONE);

            if (uploadFile.getPicRes(rotation, Constants.MAX_IMAGE_THUMB_SIZE) == null) {
                dialog.dismiss();

                Toast.makeText(ChattingFragment.this.getActivity(), "Can't upload this file !", Toast.LENGTH_SHORT).show();
            }

            try {
                image_preview.setZoomEnabled(true);
                image_preview.setMaxScale(2);
                image_preview.setImage(ImageSource.bitmap(uploadFile.getResizedBitmap()));

                ImageView rotates_image_click_2 = (ImageView) dialog.findViewById(R.id.dialog_media_preview_iv_rotate);
                rotates_image_click_2.setOnClickListener(new View.OnClickListener() {
                    // Each tap subtracts 90 from the preview angle, starting at the image's
                    // orientation; on reaching -360 it snaps back to 0. From 0, the taps give -90,
                    // -180, -270, 0. The rotation field keeps decreasing without wrapping, so
                    // after four taps it is -360, and that value goes to getPicRes.
                    int in = image_preview.getOrientation();

                    @Override
                    public void onClick(View view) {
                        in -= 90;
                        if (in > -360 && in < 0)
                            image_preview.setRotation(in);
                        else {
                            in = 0;
                            image_preview.setRotation(in);
                        }

                        rotation -= 90;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (uploadFile.type == UploadFile.TYPE_VIDEO) {
            video_preview.setVisibility(View.VISIBLE);
            image_preview.setVisibility(View.GONE);
            llRotate.setVisibility(View.GONE);

            if (uploadFile.getThumbVideo() == null) {
                dialog.dismiss();

                Toast.makeText(ChattingFragment.this.getActivity(), "Can't upload this file !", Toast.LENGTH_SHORT).show();
            }
            // Attaches playback controls anchored to the video view and starts playing the
            // selected path at once.
            MediaController mc = new MediaController(parentActivity);

            mc.setAnchorView(video_preview);
            mc.setMediaPlayer(video_preview);
            video_preview.setMediaController(mc);
            video_preview.setVideoPath(uploadFile.getCurrentPath());
            video_preview.start();

        } else if (uploadFile.getCurrentFile() != null) {
            image_preview.setVisibility(View.VISIBLE);
            video_preview.setVisibility(View.GONE);

            if (uploadFile.getPicRes(rotation, Constants.MAX_IMAGE_THUMB_SIZE) == null) {
                dialog.dismiss();

                Toast.makeText(ChattingFragment.this.getActivity(), "Can't upload this file !", Toast.LENGTH_SHORT).show();
            }

            try {
                image_preview.setZoomEnabled(true);
                image_preview.setMaxScale(2);
                image_preview.setImage(ImageSource.uri(Uri.fromFile(uploadFile.getCurrentFile())));

                ImageView rotates_image_click_2 = (ImageView) dialog.findViewById(R.id.dialog_media_preview_iv_rotate);
                rotates_image_click_2.setOnClickListener(new View.OnClickListener() {
                    int in = image_preview.getOrientation();

                    @Override
                    public void onClick(View view) {
                        in -= 90;
                        if (in > -360 && in < 0)
                            image_preview.setRotation(in);
                        else {
                            in = 0;
                            image_preview.setRotation(in);
                        }

                        rotation -= 90;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(parentActivity, "Please chose picture in gallery!", Toast.LENGTH_SHORT).show();

            dialog.cancel();
        }


        // Only files shorter than 9388608 bytes are sent; the dialog is dismissed after the send
        // starts. Larger files get a toast, and the dialog stays open so the user can close it.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = dia_content.getText().toString();
                if (uploadFile.lengthFile < 9388608L) {
                    sendMessageWithFile(message);

                    dialog.dismiss();

                } else {
                    Toast.makeText(parentActivity, "File too large !. Chose other file ", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dia_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets rotation so the next preview starts unrotated.
                rotation = 0;

                dialog.dismiss();
            }
        });
    }

    /**
     * Sends a media chat in two steps: the file is uploaded first, and the Chat that references it
     * is saved only after that. Unlike text messages, no pending local entry is shown. The chat is
     * appended only after the server save, and only if the poller has not already added an entry
     * with the same objectId.
     */
    private void sendMessageWithFile(String message) {
        HudHelper.showLoadingWithMessage(parentActivity, "Saving message!");
        wl.acquire();

        txt_header_chatting_null.setVisibility(View.GONE);
        final Chat newChat = new Chat();
        newChat.setContent(message);
        newChat.put("ledgeId", ParseObject.createWithoutData(Ledge.class, ledgeId));
        newChat.put("status", 1);
        newChat.put("senderId", ParseUser.getCurrentUser());

        // The message field is cleared, although the caption comes from the dialog's own field.
        etMessage.setText("");

        newChat.setSenderId(ParseUser.getCurrentUser().getObjectId());
        newChat.setNeedDelete(true);

        if (uploadFile == null) {
            return;
        }

        if (uploadFile.type == UploadFile.TYPE_VIDEO) {

            boolean isOk = true;

            try {
                // If the thumbnail cannot be built, the HUD and wake lock are released and a toast
                // is shown, and isOk stops the upload.
                newChat.put("videoThumb", uploadFile.getThumbVideo());
            } catch (Exception ex) {
                HudHelper.hideLoadingMessage();
                wl.release();
                isOk = false;

                Toast.makeText(ChattingFragment.this.getActivity(), "Can't upload this file !", Toast.LENGTH_SHORT).show();

                ex.printStackTrace();
            }
            if (isOk) {
                final ParseFile videoFile = uploadFile.getVideo();
                videoFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            newChat.put("video", videoFile);
                            newChat.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    HudHelper.hideLoadingMessage();
                                    wl.release();
                                    if (e == null) {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(ChattingFragment.this.getActivity());

                                        logger.logEvent("post_a_message");

                                        Log.e("Upload Video: ", "Success");
                                        Log.e("Video ObjectId: ", newChat.getObjectId());

                                        boolean chk = true;

                                        // The poll loop may already have fetched this chat through
                                        // findNew while the save was completing, so its objectId
                                        // is checked against the list before appending.
                                        for (Chat chatS : listChats) {
                                            if (chatS.getObjectId().equals(newChat.getObjectId())) {
                                                chk = false;
                                                break;
                                            }
                                        }

                                        if (chk) {
                                            listChats.add(newChat);
                                            adapter.notifyDataSetChanged();
                                        }

                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            HudHelper.hideLoadingMessage();
                            wl.release();
                            e.printStackTrace();
                        }
                    }
                }, new ProgressCallback() {
                    @Override
                    public void done(Integer integer) {
                        Log.e("Upload video percent: ", "" + integer);
                    }
                });
            }
        } else {

            boolean isOk = true;
            try {
                // The thumbnail and the full image both come from getPicRes with the same
                // rotation. Only the size differs: MAX_IMAGE_THUMB_SIZE here and MAX_IMAGE_SIZE
                // below.
                newChat.put("imageThumb", uploadFile.getPicRes(rotation, Constants.MAX_IMAGE_THUMB_SIZE));
            } catch (Exception ex) {
                HudHelper.hideLoadingMessage();
                wl.release();
                isOk = false;
                ex.printStackTrace();
                Toast.makeText(ChattingFragment.this.getActivity(), "Can't upload this file !", Toast.LENGTH_SHORT).show();
            }

            if (isOk) {
                final ParseFile picFile = uploadFile.getPicRes(rotation, Constants.MAX_IMAGE_SIZE);
                // Reset after the full-size file is built, so the next picture preview starts from
                // 0.
                rotation = 0;

                Log.e("Rotation: ", "" + rotation);

                picFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            newChat.put("image", picFile);
                            newChat.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    HudHelper.hideLoadingMessage();
                                    wl.release();
                                    if (e == null) {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(ChattingFragment.this.getActivity());

                                        logger.logEvent("post_a_message");

                                        Log.e("Upload Image: ", "Success");

                                        boolean chk = true;

                                        for (Chat chatS : listChats) {
                                            if (chatS.getObjectId().equals(newChat.getObjectId())) {
                                                chk = false;
                                                break;
                                            }
                                        }

                                        if (chk) {
                                            listChats.add(newChat);
                                            adapter.notifyDataSetChanged();
                                        }

                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            HudHelper.hideLoadingMessage();
                            wl.release();
                            e.printStackTrace();
                        }
                    }
                }, new ProgressCallback() {
                    @Override
                    public void done(Integer integer) {
                        Log.e("Upload Image percent", "" + integer);
                    }
                });
            }

        }
    }

    /**
     * Sends a text message. An empty field shows an alert. Otherwise the chat is added to the list
     * at once, flagged needDelete, so it appears before the save completes. The next successful
     * poll removes it through removeListSaveOffline, and the server's copy takes its place.
     */
    private void sendMessage() {

        String message = etMessage.getText().toString();

        if (message.equals("")) {
            HudHelper.showAlertWithMessage("Warning!!!", getActivity().getResources().getString(R.string.dialog_send_message_emty), getActivity());
        } else {
            txt_header_chatting_null.setVisibility(View.GONE);
            final Chat newChat = new Chat();
            newChat.setContent(message);
            newChat.put("ledgeId", ParseObject.createWithoutData(Ledge.class, ledgeId));
            newChat.put("status", 1);
            newChat.put("senderId", ParseUser.getCurrentUser());

            etMessage.setText("");

            newChat.setSenderId(ParseUser.getCurrentUser().getObjectId());
            newChat.setNeedDelete(true);

            // A pending entry is ignored by numberCurrentRealChat, so when it is the only entry
            // the next tick still runs the full getLast10ListChat load.
            listChats.add(newChat);
            adapter.notifyDataSetChanged();
            listViewMess.smoothScrollToPosition(listChats.size() - 1);
            etMessage.setText("");
            // flagChkLoad stays false until the save callback below runs, success or failure.
            flagChkLoad = false;
            final UploadFile fileAtSend = uploadFile;
            newChat.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        Log.e("ObjecId: ", newChat.getObjectId());
                        try {

                            AppEventsLogger logger = AppEventsLogger.newLogger(ChattingFragment.this.getActivity());

                            logger.logEvent("post_a_message");

                            SharedPreferences sharedPref = ChattingFragment.this.getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            final String defaultValue = "";
                            // The count is stored as a string. For example, "4" becomes 5 and is
                            // written back as "5". A stored value that is not a number throws, and
                            // the catch below finishes the activity.
                            String chat_count_message = sharedPref.getString("countMessage", defaultValue);
                            // The stored count, or 0 when none is stored yet, goes up by one.
                            countChatMessageI = chat_count_message.equals(defaultValue) ? 1 : Integer.parseInt(chat_count_message) + 1;
                            chat_count_message = "" + countChatMessageI;
                            SharedPreferences.Editor e = sharedPref.edit();
                            e.putString("countMessage", chat_count_message);
                            e.commit();

                            // Clears uploadFile after a text message is saved, unless the media
                            // button made a new one meanwhile; setUploadFileType and preViewMedia
                            // then need a new one from the media button.
                            if (uploadFile == fileAtSend)
                                uploadFile = null;
                        } catch (Exception e) {
                            parentActivity.finish();
                            e.printStackTrace();
                        }
                    } else {
                        // A failed save shows an alert, and confirming it finishes the whole
                        // activity, so the unsaved entry is not left in the list.
                        try {
                            HudHelper.showAlertWithMessageCallBack("", "Save message is fail !", parentActivity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    parentActivity.finish();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    flagChkLoad = true;
                }
            });

        }
    }

    /**
     * One poll tick: it refreshes the chats, saves presence on every 120th tick unless a text save
     * is in flight, and schedules the next tick. Any exception is swallowed. If it happens before
     * postDelayed, no further tick is scheduled until onResume or onCheckSubDone posts one.
     */
    @Override
    public void run() {
        try {
            refreshChatPage();

            timeCount++;
            if ((timeCount) % 120 == 0 && flagChkLoad) {
                refreshJoinUser();
            }
            handler.postDelayed(this, TIME_REFRESH_INTEVAL);
        } catch (Exception exx) {

        }
    }

    /**
     * Marks the user as present with a new LedgeJoining object saved with status 1. It is called
     * from onResume and from every 120th poll tick; a save error is only logged.
     */
    private void refreshJoinUser() {
        LedgeJoining joinledge = new LedgeJoining();
        joinledge.putUser(ParseUser.getCurrentUser());
        joinledge.putLedgeRelate(parentActivity.getLedge());
        joinledge.putStatus(1);

        joinledge.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException arg0) {
                if (arg0 != null) {
                    Log.i(getTag(), "Exception : " + arg0.getMessage());
                }
            }
        });

        Log.i(getTag(), "done join the ledge" + TIME_REFRESH_INTEVAL);
    }

    /**
     * Picks the query for this tick. A null id stops here. An empty id is re-read from the
     * activity and, if it is now set, published to AppUtil. With no real server chats listed, the
     * latest page is loaded; otherwise only newer chats are fetched.
     */
    private void refreshChatPage() {

        if (ledgeId == null) {
            return;
        }

        if (ledgeId.equals("")) {
            ledgeId = parentActivity.getLedgeId();
            if (ledgeId.equals("")) {
                return;
            }

            AppUtil.currentChattingLedgeId = parentActivity.getLedgeId();
        }

        if (!isRefreshing) {
            if (numberCurrentRealChat() == 0) {
                getLast10ListChat();
            } else {
                findNew();
            }
        }
    }

    /**
     * Counts the entries not flagged needDelete, meaning chats that came from the server. For
     * example, three fetched chats plus one pending send give 3.
     */
    public int numberCurrentRealChat() {
        int k = 0;
        for (int i = 0; i < listChats.size(); i++) {
            Chat c = listChats.get(i);
            if (!c.isNeedDelete()) {
                k++;
            }
        }
        return k;
    }

    /**
     * Fetches chats newer than the newest server chat in the list. On a non-empty result, pending
     * local entries are dropped first. Then each result replaces the listed chat with the same
     * objectId or is appended, and the list scrolls to the end. An error or empty result changes
     * nothing.
     */
    private void findNew() {
        isRefreshing = true;
        Chat lastChat = getLastChat();
        ParseQuery<Chat> query = Chat.createQueryFindNewThanAChat(lastChat, ledgeId);
        query.findInBackground(new FindCallback<Chat>() {
            @Override
            public void done(List<Chat> listMessage, ParseException ex) {
                isRefreshing = false;
                if (ex == null && listMessage.size() != 0) {

                    int fpos = listViewMess.getLastVisiblePosition();
                    int last = listViewMess.getCount();
                    Boolean checkNearLast = false;

                    int newCount = listMessage.size();

                    Log.i(TAG_APP, "Done refresh new " + newCount + " chats");

                    removeListSaveOffline();

                    for (Chat chat : listMessage) {

                        // The sender pointer supplies the display name and the sender id.
                        // onCheckUserBanKick later matches that id when removing a user's
                        // messages.
                        ParseUser user = chat.getParseUser("senderId");

                        chat.setUserName(Helper.getShownName(user));
                        checkNearLast = true;

                        chat.setSenderId(user.getObjectId());
                        chat.getUpdatedAt();

                        // replace an already listed chat, otherwise append it
                        boolean flagChk = false;
                        for (int i = 0; i < listChats.size(); i++) {
                            if (listChats.get(i).getObjectId().equals(chat.getObjectId())) {
                                listChats.set(i, chat);
                                flagChk = true;
                                break;
                            }
                        }

                        if (!flagChk) {
                            listChats.add(chat);
                        }

                    }

                    adapter.notifyDataSetChanged();

                    if (checkNearLast) {
                        listViewMess.smoothScrollToPosition(adapter.getCount() - 1);
                    }

                }
            }
        });
    }

    /**
     * Drops every pending local entry flagged needDelete. The iterator's remove avoids the
     * concurrent-modification error that removing inside a for-each loop would raise.
     */
    private void removeListSaveOffline() {
        Iterator<Chat> it = listChats.iterator();
        while (it.hasNext()) {
            Chat o = it.next();
            if (o.isNeedDelete()) {
                it.remove();
            }
        }
    }

    /**
     * Walks back from the end and returns the newest entry not flagged needDelete. For [A, B, P1,
     * P2], where P marks pending entries, it returns B. If every entry is pending it ends on index
     * 0, and an empty list gives null. findNew calls it only when at least one real chat exists.
     */
    private Chat getLastChat() {
        Chat lastChat = null;
        for (int i = listChats.size() - 1; i >= 0; i--) {
            lastChat = listChats.get(i);
            if (!listChats.get(i).isNeedDelete()) {
                break;
            }
        }
        return lastChat;
    }

    /**
     * Loads up to maxItem chats, reverses the query's order, and replaces listChats with the new
     * list. The adapter then gets that list through update, since listChats now points to a
     * different list object. An empty result shows the no-chats header.
     */
    private void getLast10ListChat() {
        isRefreshing = true;
        ParseQuery<Chat> query = Chat.createQueryLimitedLast(maxItem, ledgeId);
        query.findInBackground(new FindCallback<Chat>() {
            @Override
            public void done(List<Chat> listMessage, ParseException ex) {
                isRefreshing = false;
                if (ex == null) {

                    try {
                        Log.i(TAG_APP, "update database");
                        removeListSaveOffline();

                        List<Chat> newList = new ArrayList<>();
                        for (Chat chat : listMessage) {
                            ParseUser user = chat.getParseUser("senderId");
                            chat.setUserName(Helper.getShownName(user));

                            chat.setSenderId(user.getObjectId());

                            newList.add(chat);
                        }
                        listChats = reverseList(newList);

                        if (listChats.size() == 0) {
                            txt_header_chatting_null.setVisibility(View.VISIBLE);
                        } else {
                            txt_header_chatting_null.setVisibility(View.GONE);
                        }

                        if (adapter == null) {
                            adapter = new ChatListAdapter(getActivity(),
                                    listChats);
                            listViewMess.setAdapter(adapter);
                        } else {
                            adapter.update(listChats);
                        }
                        listViewMess.smoothScrollToPosition(adapter.getCount() - 1);
                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Handles the pull-to-refresh: it fetches up to maxItem chats older than the first listed
     * entry. Each result is inserted at index 0, so results [X, Y] give [Y, X, ...old]. The
     * spinner stops on every path, and an empty page shows a done toast.
     */
    private void loadOlderChatLimit() {

        if (listChats.size() == 0) {
            swipeLayout.setRefreshing(false);
        } else {
            ParseQuery<Chat> query = Chat.createQueryFindOlderThanAChatLimit(listChats.get(0), ledgeId, maxItem);
            query.findInBackground(new FindCallback<Chat>() {
                @Override
                public void done(List<Chat> listMessage, ParseException ex) {
                    if (ex == null) {
                        try {
                            if (listMessage.size() == 0) {
                                Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.toast_load_done), Toast.LENGTH_SHORT).show();
                                swipeLayout.setRefreshing(false);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        for (Chat chat : listMessage) {

                            ParseUser user = chat.getParseUser("senderId");

                            chat.setUserName(Helper.getShownName(user));
                            chat.setSenderId(user.getObjectId());

                            listChats.add(0, chat);

                            Log.i("refresh new", "date = " + chat.getUpdatedAt().toGMTString());
                        }

                        adapter.notifyDataSetChanged();

                        // Keeps the user's place. After n older chats are inserted, row n is the
                        // first row shown before the load. For example, with 5 results, selection
                        // jumps to row 5 and then scrolls to row 4; a single result selects row 0.
                        if (listMessage.size() == 1) {
                            listViewMess.setSelection(0);
                        } else {
                            listViewMess.setSelection(listMessage.size());
                            listViewMess.smoothScrollToPosition(listMessage.size() - 1);
                        }

                        swipeLayout.setRefreshing(false);
                    } else {
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Returns a new list in reverse order and leaves the input unchanged; an empty input gives an
     * empty list.
     */
    private List<Chat> reverseList(List<Chat> myList) {
        List<Chat> invertedList = new ArrayList<>();
        for (int i = myList.size() - 1; i >= 0; i--) {
            invertedList.add(myList.get(i));
        }
        return invertedList;
    }

    /**
     * Swipe-layout callback that republishes the ledge id and loads the next older page.
     */
    @Override
    public void onRefresh() {
        Log.i(TAG_APP, "onRefresh swipe layout");

        AppUtil.currentChattingLedgeId = parentActivity.getLedgeId();

        try {
            loadOlderChatLimit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMainTopBtnListClick() {

    }

    @Override
    public void onMainSelected() {

    }

    /**
     * The activity's permission result: true starts polling after 1 s, and false cancels any
     * pending tick.
     */
    @Override
    public void onCheckSubDone(boolean isGotPermistion) {
        if (isGotPermistion) {
            handler.postDelayed(this, 1000);
        } else {
            handler.removeCallbacks(ChattingFragment.this);
        }
    }

    /**
     * Removes every chat sent by the given user. After each removal, i and total are decremented,
     * so the element that shifts into slot i is checked too. In [u, u, v], removing index 0 moves
     * i back to -1, so the second u at index 0 is checked next and removed as well.
     */
    @Override
    public void onCheckUserBanKick(String userId) {
        int total = listChats.size();
        if (listChats != null) {

            for (int i = 0; i < total; i++) {
                Chat chat = listChats.get(i);
                if (chat.getSenderId().equals(userId)) {
                    listChats.remove(i);
                    i--;
                    total--;
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

}
