/*
 * Binds a list of Chat messages to a list view, inflating an outgoing layout for the current
 * user's messages and an incoming one for everyone else's. Each bind fills in auto-linked text, a
 * timestamp and the sender name. When the message carries an image or video thumbnail, Picasso
 * loads that picture as well. A missing sender name is fetched from the Parse user table and
 * cached on the Chat, so later binds skip the query. Tapping or long-pressing a row opens an
 * options dialog for profile and delete. Tapping a thumbnail downloads the full media, writes it
 * to a local file and shows it in a popup, a player app or a fallback video dialog. The context
 * must be a LedgeDetailsActivity, since both paths cast it to reach the ledge, owner flags and
 * toolbar.
 */
package com.obnotra.apps.localledge.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.common.Helper;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.obnotra.apps.localledge.common.ulibs.UploadFile;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.dialog.UserProfileDialog;
import com.obnotra.apps.localledge.objects.Chat;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

    public Context context;
    /**
     * Holder of the row getView bound most recently; showPopup works on this one.
     */
    public ViewHolder holder;
    private List<Chat> listChat;
    /**
     * Read once in the constructor, which therefore needs a logged-in Parse user; getItemViewType
     * compares each sender id with it.
     */
    private String currentUserId;
    /**
     * Pattern used for dates that are not today; sdtToday drops the day and month.
     */
    private SimpleDateFormat sdfDay;
    private SimpleDateFormat sdtToday;
    public MediaController mediaControls;
    /**
     * Scratch value for the current bind, reset to null at the start of each media check.
     */
    public ParseFile parseFile;
    /**
     * Set by showPopup and read by the rotate button's listener.
     */
    public SubsamplingScaleImageView ImgView;
    /**
     * Shared by every pending name lookup; each callback writes it and then reads it straight
     * back.
     */
    String userName;
    /**
     * They are 0 and 1, matching the range 0..getViewTypeCount()-1 that view type ids must lie in.
     */
    private final int MY_MESSAGE = 0, FRIEND_MESSAGE = 1;
    LayoutInflater inflater;

    public ChatListAdapter(Context context, List<Chat> listChat) {
        this.context = context;
        this.listChat = listChat;
        currentUserId = ParseUser.getCurrentUser().getObjectId();
        sdfDay = new SimpleDateFormat("h:mm a dd/MM");
        sdtToday = new SimpleDateFormat("h:mm a");
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listChat.size();
    }

    @Override
    public Object getItem(int position) {
        return listChat.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A message counts as the user's own when its sender id equals the id read in the
        // constructor.
        if (listChat.get(position).getSenderId().equals(currentUserId)) {
            return MY_MESSAGE;
        }
        return FRIEND_MESSAGE;
    }

    @Override
    public int getViewTypeCount() {
        // Two types give the list two recycling pools, so a converted view always has the layout
        // its type needs.
        return 2;
    }

    /**
     * Swaps the list reference. Later deletes act on the new list.
     */
    public void update(List<Chat> listNew) {
        this.listChat = listNew;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final String messageText = listChat.get(position).getContent();
        // Rows show the thumbnail files; a thumbnail tap later loads the full image or video file
        // instead.
        final ParseFile imageFile = listChat.get(position).getParseFile("imageThumb");
        final ParseFile videoFile = listChat.get(position).getParseFile("videoThumb");

        if (convertView == null) {
            holder = new ViewHolder();
            // Both layouts share the ids used below except the media views, whose ids differ per
            // layout.
            if (getItemViewType(position) == MY_MESSAGE) {

                convertView = inflater.inflate(R.layout.chat_item_outgoing, null);
                holder.ivUploadedImage = (ImageView) convertView.findViewById(R.id.chat_item_outgoing_uploaded_image);
                holder.ivUploadedVideo = (ImageView) convertView.findViewById(R.id.chat_item_outgoing_uploaded_video);
            } else {
                convertView = inflater.inflate(R.layout.chat_item_incoming, null);
                holder.ivUploadedImage = (ImageView) convertView.findViewById(R.id.chat_item_incoming_uploaded_image);
                holder.ivUploadedVideo = (ImageView) convertView.findViewById(R.id.chat_item_incoming_uploaded_video);
            }
            holder.tvTime = (TextView) convertView.findViewById(R.id.time_stamp);
            holder.tvSender = (TextView) convertView.findViewById(R.id.sender);
            holder.tvContent = (TextView) convertView.findViewById(R.id.chatContent);
            holder.llChatItem = (LinearLayout) convertView.findViewById(R.id.ll_chat_item);
            int mask = Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES;
            // Each setText below links the new text.
            holder.tvContent.setAutoLinkMask(mask);
            // Without LinkMovementMethod the linked spans would be drawn but would not respond to
            // taps.
            holder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Chat chat = listChat.get(position);
        // A recycled row may have hidden the text for a media-only message, so it is shown again
        // before the media check decides.
        holder.tvContent.setVisibility(View.VISIBLE);
        holder.tvContent.setText(messageText);
        // Tells a late sender-name answer whether the row still shows this message.
        holder.tvSender.setTag(chat);
        String sender = chat.getUserName();
        // Listeners are replaced on each bind, so a recycled row acts on the position it now
        // shows.
        holder.llChatItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChatItemClick(position);
            }
        });
        // Opens the same dialog as a tap. Returning true consumes the long press, so no tap follows.
        holder.llChatItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handleChatItemClick(position);

                return true;
            }
        });
        // Null and empty names are treated the same: both fall into the lookup branch.
        if (sender == null) {
            sender = "";
        }

        String timeStamp = getStringDate(chat.getUpdatedAt());
        holder.tvTime.setText(timeStamp);
        if (sender.equals("")) {
            // get name of those chat item
            if (getItemViewType(position) != MY_MESSAGE) {
                ParseQuery<ParseUser> query = ParseQuery.getQuery(ParseUser.class);
                query.whereEqualTo("objectId", listChat.get(position).getSenderId());
                final ViewHolder finalHolder = holder;
                query.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> objects, ParseException e) {
                        // An error or an empty result leaves the row and the Chat unchanged.
                        if (e == null && objects.size() != 0) {
                            userName = Helper.getShownName(objects.get(0));
                            // The row may have been recycled for another message while the query
                            // ran; the text is set only if its tag is still this Chat.
                            if (finalHolder.tvSender.getTag() == chat) {
                                finalHolder.tvSender.setText(userName);
                            }
                            // Caching the name on the Chat means the next bind takes the else
                            // branch and shows it with no query.
                            chat.setUserName(userName);
                        }
                    }
                });
            }
        } else {
            holder.tvSender.setText(sender);
        }

        // Cleared first so a message without media never inherits the previous row's file.
        parseFile = null;
        // The image thumbnail wins when both exist. A video shows its thumbnail in ivUploadedImage
        // and also makes ivUploadedVideo visible.
        if (imageFile != null) {
            parseFile = imageFile;
            holder.ivUploadedImage.setVisibility(View.VISIBLE);
            holder.ivUploadedVideo.setVisibility(View.GONE);
        } else if (videoFile != null) {
            parseFile = videoFile;
            holder.ivUploadedImage.setVisibility(View.VISIBLE);
            holder.ivUploadedVideo.setVisibility(View.VISIBLE);
        }
        if (parseFile != null) {
            Picasso.with(context).load(parseFile.getUrl()).into(holder.ivUploadedImage);

            // A message that carries media but no text shows only the picture.
            if (messageText == null || messageText.equals("")) {
                holder.tvContent.setVisibility(View.GONE);
            }
        } else {
            holder.ivUploadedImage.setVisibility(View.GONE);
            holder.ivUploadedVideo.setVisibility(View.GONE);
        }

        // The click handler needs the full file, not just a thumbnail, so rows whose Chat lacks
        // both image and video get no handler here.
        if ((chat.getParseFile("image") != null || chat.getParseFile("video") != null) && (holder.ivUploadedImage != null))
            holder.ivUploadedImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showMedia(chat);
                }
            });
        return convertView;
    }

    /**
     * Builds a fresh options dialog on each call and stores it in LedgeDetailsActivity's static
     * field, where the delete button and the activity can reach it.
     */
    private void handleChatItemClick(final int position) {

        final Chat chat = listChat.get(position);

        LedgeDetailsActivity.messageOptionDialog = new Dialog(context);
        LedgeDetailsActivity.messageOptionDialog.setContentView(R.layout.dialog_message_option);
        LedgeDetailsActivity.messageOptionDialog.setTitle(R.string.select_option);

        Button btnShowProfile = (Button) LedgeDetailsActivity.messageOptionDialog.findViewById(R.id.dl_mess_option_btn_show_profile);
        Button btnDeleteMess = (Button) LedgeDetailsActivity.messageOptionDialog.findViewById(R.id.dl_mess_option_btn_delete_mess);

        LedgeDetailsActivity.messageOptionDialog.show();

        btnShowProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser sender = chat.getSender();
                boolean isOwner = false;
                // isOwner is true when the current user owns the ledge and is passed on to
                // UserProfileDialog.
                if (((LedgeDetailsActivity) context).getLedge().getLedgeOwner().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                    isOwner = true;
                }
                try {
                    LedgeDetailsActivity.userProfileDialog = new UserProfileDialog(context, sender, ((LedgeDetailsActivity) context).getLedge(), isOwner);
                    LedgeDetailsActivity.userProfileDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        boolean ownerMessageCheck = false;
        // Delete is offered when the activity flags the user as ledge owner or owner, or when the
        // current user sent the message; otherwise the button is hidden.
        if (((LedgeDetailsActivity) context).isOwnerLedge || ((LedgeDetailsActivity) context).isOwner) {
            ownerMessageCheck = true;
        } else {
            ParseUser sender = chat.getSender();
            if (sender.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                ownerMessageCheck = true;
            }
        }

        if (!ownerMessageCheck) {
            btnDeleteMess.setVisibility(View.GONE);
        } else {
            btnDeleteMess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes at once; the outcome is reported later by toast.
                    LedgeDetailsActivity.messageOptionDialog.dismiss();
                    // The message the dialog was opened for, wherever the list has moved it since.
                    Log.e("deleting chat: ", String.valueOf(chat.getContent()));
                    chat.deleteInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Toast.makeText(context, "Delete completed!", Toast.LENGTH_SHORT).show();
                                // Removed only after the server confirms the delete.
                                listChat.remove(chat);
                                notifyDataSetChanged();

                            } else {
                                Toast.makeText(context, "Delete error!", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }


    public void showMedia(final Chat chatting) {
        // Image is checked first, so a Chat with both files opens only the image; with neither,
        // nothing happens.
        if (chatting.getParseFile("image") != null) {
            HudHelper.showLoadingWithMessage(context, "Loading Image !");
            ParseFile parseFileMedia = chatting.getParseFile("image");
            parseFileMedia.getDataInBackground(new GetDataCallback() {

                @Override
                public void done(byte[] data, ParseException e) {
                    // The HUD is hidden before any outcome is handled, so each branch below starts
                    // without it.
                    HudHelper.hideLoadingMessage();
                    if (e == null) {
                        if (data != null) {
                            // The activity's toolbar is the anchor view for the image popup.
                            View toobar = ((LedgeDetailsActivity) context).toolbar;
                            UploadFile uploadFile2 = new UploadFile(context);
                            // UploadFile creates the target file and exposes its path through
                            // getCurrentPath; a null file means nothing is shown.
                            File filePicture = uploadFile2.createFile();
                            if (filePicture != null) {
                                // A file that could not be written is not shown.
                                try (FileOutputStream out = new FileOutputStream(uploadFile2.getCurrentPath())) {
                                    Log.e("Path --: ", uploadFile2.getCurrentPath());
                                    out.write(data);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    Toast.makeText(context, "Load fail !", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                showPopup(filePicture, toobar, 1);
                            }
                        } else {
                            Toast.makeText(context, "Load fail !", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        e.printStackTrace();
                        HudHelper.dismisIfNeed();
                    }
                }
            });

        } else if (chatting.getParseFile("video") != null) {
            HudHelper.showLoadingWithMessage(context, "Loading video !");
            ParseFile parseFileMedia = chatting.getParseFile("video");
            parseFileMedia.getDataInBackground(new GetDataCallback() {

                @Override
                public void done(byte[] data, ParseException e) {
                    HudHelper.hideLoadingMessage();
                    if (e == null) {
                        if (data != null) {
                            UploadFile uploadFile1 = new UploadFile(context);
                            // Same flow as the image branch, but the file comes from
                            // createFileVideo and a null file gives a toast.
                            File fileVideo = uploadFile1.createFileVideo();
                            if (fileVideo != null) {
                                // A file that could not be written is not shown.
                                try (FileOutputStream out = new FileOutputStream(uploadFile1.getCurrentPath())) {
                                    Log.e("Path --: ", uploadFile1.getCurrentPath());
                                    out.write(data);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    Toast.makeText(context, "Load fail !", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                            } else {
                                Toast.makeText(context, "Load fail !", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The file is offered to any installed app that can view it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(fileVideo));
                            // startActivity throws ActivityNotFoundException when no app matches,
                            // so the intent is checked first.
                            if (isCallable(intent)) {
                                context.startActivity(intent);
                            } else {

                                // Cannot open file -> Show with our custom dialog
                                showDialogVideo(context, fileVideo);

                            }

                        }
                    } else {
                        e.printStackTrace();
                    }

                }
            });
        }


    }

    private boolean isCallable(Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones
        // startActivity can pick for an implicit intent.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Plays a local video in a cancelable dialog with close, replay and pause controls plus a
     * MediaController anchored to the VideoView. Playback starts on its own once the video is
     * prepared.
     */
    public void showDialogVideo(Context context, File fileVideo) {
        final Dialog dialog = new Dialog(context);
        // Window features must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_PROGRESS);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_video_player);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.copyFrom(dialog.getWindow().getAttributes());
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        ImageView replay = (ImageView) dialog.findViewById(R.id.replayVideoDialog);
        ImageView pop_pause = (ImageView) dialog.findViewById(R.id.pop_pause);
        final VideoView mVideoView = (VideoView) dialog.findViewById(R.id.pop_video_);
        Button btnClose = (Button) dialog.findViewById(R.id.pop_video_close);
        MediaController mediaController = new MediaController(context);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.VISIBLE);

        mVideoView.setKeepScreenOn(true);
        mVideoView.setMediaController(mediaController);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        replay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("Video vide", "start");
                mVideoView.start();
            }
        });
        // The dialog is shown before the video source is set, so errors from setVideoURI are only
        // printed and the dialog stays open.
        dialog.show();
        try {
            mVideoView.setVideoURI(Uri.parse(fileVideo.getPath()));
            mVideoView.requestFocus();
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        pop_pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mVideoView.pause();
            }
        });
        mVideoView.requestFocus();
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starting here instead of right after setVideoURI waits until the player has
                // loaded the file.
                mVideoView.start();
            }
        });
    }

    /**
     * Shows the saved image in a full-screen popup with zoom, rotate and close controls. The
     * AppUtil singleton records that a popup is open and holds the PopupWindow; the close button
     * clears the flag. Only chkType 1 fills and shows the popup.
     */
    public void showPopup(final File file, View bt, int chkType) {
        AppUtil.getInstance().setChkPopShow(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View imgPopUp = inflater.inflate(R.layout.popup_image_view, null);
        final PopupWindow popupWindow = new PopupWindow(imgPopUp, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImgView = (SubsamplingScaleImageView) imgPopUp.findViewById(R.id.img_view_popup_content);
        final ImageView btnDismiss = (ImageView) imgPopUp.findViewById(R.id.img_view_popup_iv_close);
        ImageView rotates_image_click = (ImageView) imgPopUp.findViewById(R.id.img_view_popup_iv_rotate);
        AppUtil.getInstance().setPopupWindow(popupWindow);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.getInstance().setChkPopShow(false);
                popupWindow.dismiss();

            }
        });
        if (chkType == 1) {
            // This hides ivUploadedVideo on the holder field, that is on the row getView bound
            // last.
            holder.ivUploadedVideo.setVisibility(View.GONE);
            ImgView.setVisibility(View.VISIBLE);
            if (file != null) {
                ImgView.setZoomEnabled(true);
                // Zoom stops at scale 3.
                ImgView.setMaxScale(3F);
                ImgView.setImage(ImageSource.uri(Uri.fromFile(file)));
                rotates_image_click.setOnClickListener(new View.OnClickListener() {
                    // The angle starts from the view's orientation when the listener is made. From
                    // 0, taps give 90, 180 and 270; the fourth reaches 360, fails the range check
                    // and resets to 0.
                    int in = ImgView.getOrientation();

                    @Override
                    public void onClick(View v) {
                        in += 90;
                        if (in < 360 && in > 0)
                            ImgView.setOrientation(in);
                        else {
                            in = 0;
                            ImgView.setOrientation(in);
                        }

                    }
                });
            }

            // The popup matches parent size and drops down from the anchor with no offset.
            popupWindow.showAsDropDown(bt, 0, 0);
        }

    }

    /**
     * Shows the time alone for a date on the current calendar day, and the time with day/month
     * otherwise; a null date gives "...". For example, 14:05 today prints as 2:05 PM, and 14:05 on
     * 3 March of an earlier day prints as 2:05 PM 03/03, with the AM/PM marker following the
     * default locale.
     */
    private String getStringDate(Date updatedAt) {
        String s;
        if (updatedAt == null) {
            s = "...";
        } else {
            Calendar today = Calendar.getInstance();
            Calendar upAt = Calendar.getInstance();

            upAt.setTime(updatedAt);

            if (today.get(Calendar.YEAR) == upAt.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) == upAt.get(Calendar.DAY_OF_YEAR)) {
                s = sdtToday.format(updatedAt);
            } else {
                s = sdfDay.format(updatedAt);
            }
        }
        return s;
    }

    /**
     * Sets the view's path and attaches one MediaController, created on the first call and reused
     * by later ones.
     */
    public void showVideo(File file, VideoView videoView, Context context) {
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(file.getPath());
        if (mediaControls == null)
            mediaControls = new MediaController(context);
        try {
            videoView.setMediaController(mediaControls);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        videoView.requestFocus();

    }

    /**
     * Row views found once at inflation; outgoing and incoming rows fill the media fields from
     * different ids.
     */
    private static class ViewHolder {
        TextView tvTime;//time_stamp
        TextView tvContent;//chatContent
        TextView tvSender;//sender
        ImageView ivUploadedImage;
        ImageView ivUploadedVideo;
        LinearLayout llChatItem;
    }
}
