/*
 * Handles Parse push broadcasts and builds the app's own notifications in place of the library's
 * default one. onPushReceive parses the push JSON into the content, type and userId fields. A push
 * with an empty ledge posts a notification under id 0. A ledge push is first reported to AppUtil,
 * then dropped if that ledge is the chat currently open, and otherwise posted under the ledge's
 * lasting id with a running count from AppNotificationManager. Tapping a notification sends an
 * ACTION_PUSH_OPEN broadcast back to this receiver, which records the open with ParseAnalytics and
 * sends the user to NavigateActivity or StartActivity according to the "type" extra.
 */
package com.obnotra.apps.localledge.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obnotra.apps.localledge.NavigateActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.StartActivity;
import com.obnotra.apps.localledge.common.AppUtil;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends ParsePushBroadcastReceiver {

    public static final String TAG = NotificationReceiver.class.getSimpleName();
    private final static String JK_ALERT = "alert", JK_TYPE = "type",
            JK_LEDGEID = "ledge";
    /**
     * These fields hold the most recently parsed push and are reused across broadcasts. If parsing
     * stops partway, a field keeps its value from an earlier push.
     */
    String content = "";
    String type = "";
    String userId = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.i(TAG, "onReceive");
        Log.i(TAG,
                "onReceive KEY_PUSH_DATA= "
                        + intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
        // super.onReceive has already passed this action on to onPushOpen, so the app-opened
        // analytics event is recorded after navigation has started.
        if (ACTION_PUSH_OPEN.equals(intent.getAction()))
            ParseAnalytics.trackAppOpened(intent);
    }

    private void pushNotifiTypeLedgeChat(Context context, Intent intent,
                                         String ledgeId, int count, String content, String type) {
        // A push with no ledge always uses id 0, so each one replaces the last. Its open intent
        // carries no ledgeId. The caller passes a count of 1, so the sound plays every time.
        if (ledgeId.equals("")) {
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
                    context);
            // The sound is set only for the first push in a stack, so later pushes for the same
            // ledge update the notification silently.
            if (count == 1)
                nBuilder.setDefaults(Notification.DEFAULT_SOUND);
            nBuilder.setContentTitle(context.getResources().getString(
                    R.string.app_name));
            nBuilder.setContentText(content);
            nBuilder.setSmallIcon(getSmallIconId(context, intent));
            nBuilder.setNumber(count);
            int id = 0;

            Intent openIntent = new Intent();
            openIntent.setAction(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
            openIntent.putExtra("type", type);
            PendingIntent pe = PendingIntent.getBroadcast(context, id,
                    openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            nBuilder.setContentIntent(pe);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = nBuilder.build();
            // Only the notification for a push without a ledge is dismissed automatically when
            // tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(id, notification);
        } else if (!AppUtil.currentChattingLedgeId.equals(ledgeId)) {
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
                    context);

            if (count == 1) // only notifi one time in active state when more
                // push coming
                nBuilder.setDefaults(Notification.DEFAULT_SOUND);
            nBuilder.setContentTitle(context.getResources().getString(
                    R.string.app_name));
            nBuilder.setContentText(content);
            nBuilder.setSmallIcon(getSmallIconId(context, intent));
            nBuilder.setNumber(count);
            int id = 0;
            // Here ledgeId is already known to be non-empty, so the id comes from the ledge's
            // stored id. Later pushes for that ledge therefore replace one notification, and the
            // same value serves as the PendingIntent request code.
            if (ledgeId != "")
                id = AppNotificationManager.getInstance(context)
                        .getNotifiIdByLedgeId(ledgeId);

            Intent openIntent = new Intent();
            openIntent.setAction(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
            openIntent.putExtra("ledgeId", ledgeId);
            openIntent.putExtra("type", type);
            // Because each ledge has its own request code, FLAG_UPDATE_CURRENT refreshes that
            // ledge's open intent with the latest extras. FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pe = PendingIntent.getBroadcast(context, id,
                    openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            nBuilder.setContentIntent(pe);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, nBuilder.build());
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Log.i(TAG, "onPushOpen");
        Log.i(TAG, "Action fire = " + intent.getAction());
        // ledgeId is null for notifications that had no ledge, because those open intents never
        // set it.
        Intent navigateIntent = new Intent(context, NavigateActivity.class);
        navigateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        navigateIntent.putExtra("ledgeId", intent.getStringExtra("ledgeId"));
        navigateIntent.putExtra("typeNavigate", "navigate");

        String typeExtra = intent.getStringExtra("type");
        // "request_notify" is passed on to NavigateActivity, and "ads_notify" opens StartActivity
        // instead. Any other type, or no type, opens NavigateActivity with an empty type.
        if ((typeExtra != null) && typeExtra.equals("request_notify")) {
            navigateIntent.putExtra("type", typeExtra);
            context.startActivity(navigateIntent);
        } else if ((typeExtra != null) && typeExtra.equals("ads_notify")) {
            Intent startIntent = new Intent(context, StartActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        } else {
            navigateIntent.putExtra("type", "");
            context.startActivity(navigateIntent);
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Log.i(TAG, "onPushReceive");
        Log.i(TAG,
                "onPushReceive KEY_PUSH_DATA= "
                        + intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));

        AppNotificationManager anp = AppNotificationManager
                .getInstance(context);

        JSONObject json = null;
        try {
            json = new JSONObject(
                    intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
            // "alert" and "type" are required, since getString throws when a key is missing;
            // "user" is optional and defaults to "".
            content = json.getString(JK_ALERT);
            type = json.getString(JK_TYPE);
            userId = json.optString("user", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // A missing "ledge" key throws a JSONException, which is caught below, so nothing is
            // posted but super.onPushReceive still runs.
            if (json.getString(JK_LEDGEID).equals("")) { // Local notification without ledge
                pushNotifiTypeLedgeChat(context, intent, "", 1, content, type);
            } else {
                String ledgeId = json.getString(JK_LEDGEID);
                // AppUtil hears about every ledge push, including the ones suppressed just below.
                AppUtil.getInstance().onServiceRecived(ledgeId, userId);
                if (AppUtil.currentChattingLedgeId.equals(ledgeId))
                    return; // do noting for chat active ledge push
                // The count rises only for pushes that are actually shown, and it sets both the
                // badge number and whether the sound plays.
                int count = anp.getNextCountStackPushByLedgeId(ledgeId);
                pushNotifiTypeLedgeChat(context, intent, ledgeId, count,
                        content, type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base class gets its notification from getNotification, which returns null below.
        super.onPushReceive(context, intent);
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        // Returning null keeps the library from posting its own notification beside the one built
        // in pushNotifiTypeLedgeChat.
        return null;
    }

    @Override
    protected Class<? extends Activity> getActivity(Context context,
                                                    Intent intent) {
        Log.i(TAG, "getActivity");
        // Only logs here; the choice of activity is left to the base class.
        return super.getActivity(context, intent);
    }

}
