/*
 * Keeps one lasting Android notification id per ledge id, plus an in-memory count of the pushes
 * stacked into that ledge's notification. Ids are stored in a private SharedPreferences file. Each
 * new ledge id takes the next value of a stored running index, so later calls for the same ledge
 * return the same id. Counts live only in this singleton's map: getNextCountStackPushByLedgeId
 * raises a ledge's count, and dismissNortifiChatRelateLedge cancels the ledge's notification and
 * sets its count back to 0.
 */
package com.obnotra.apps.localledge.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class AppNotificationManager {
    private final static String TAG = AppNotificationManager.class
            .getSimpleName();
    private Context context;
    /**
     * Counts are not persisted, so they start again from zero in a new process while the stored
     * ids remain.
     */
    private HashMap<String, Integer> countCollection;// Key value with ledge and count notify
    private static final String APP_SHARE_PREF_NOTIFICATION = "APP_NOR_SHARE_REF";
    private static final String NOR_COUNT = "NOR_INDEX"; // Use for rotation
    // id notification
    public static final String NORTIFY_TYPE_LEDGE = "ledge_notify";
    public static final String NORTIFY_TYPE_CHAT = "chat_notify";

    private AppNotificationManager(Context _context) {
        context = _context;
        countCollection = new HashMap<String, Integer>();
    }

    private static AppNotificationManager apn;

    // Singleton pattern
    public static AppNotificationManager getInstance(Context _context) {
        // The context from the first call is kept for the life of the process; contexts passed in
        // later calls are ignored.
        if (apn == null)
            apn = new AppNotificationManager(_context);
        return apn;
    }

    public void dismissNortifiChatRelateLedge(String ledgeId) {
        try {
            NotificationManager nm = getNotificationManager();
            // The id lookup stores a new id when the ledge has none yet, so dismissing a ledge
            // that was never notified still uses up one index value.
            nm.cancel(getNotifiIdByLedgeId(ledgeId));
            countCollection.put(ledgeId, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public enum NotifyType {
        CHAT, LEDGE
    }

    public int getNotifiIdByLedgeId(String ledgeId) {
        SharedPreferences sharePref = getSharePreference();
        SharedPreferences.Editor editor = sharePref.edit();
        // Stored ids start at 1 because the index is incremented before use, so 0 can mean "no id
        // yet". For example, the first ledge seen gets 1 and the second gets 2, and asking again
        // for the first ledge returns 1.
        int result = sharePref.getInt(ledgeId, 0);
        Log.i(TAG, "getNotificationId get result =" + " " + result
                + "=>old ledge push");
        if (result == 0) {
            Log.i(TAG, "getNotificationId get result = 0=>new ledge push get by ++ index");
            int nor_index = sharePref.getInt(NOR_COUNT, 0);
            nor_index++;
            editor.putInt(NOR_COUNT, nor_index);
            result = nor_index;
            editor.putInt(ledgeId, result);
            editor.commit();
        }
        return result;
    }

    public int getNextCountStackPushByLedgeId(String ledgeId) {
        int result = 0;
        // A ledge with no entry counts from 0, so its first push returns 1; after a dismissal the
        // next push also returns 1.
        if (countCollection.get(ledgeId) != null)
            result = countCollection.get(ledgeId);
        result++;
        countCollection.put(ledgeId, result);
        return result;
    }

    public void putCountStackPushByLedgeId(String ledgeId, int count) {
        countCollection.put(ledgeId, count);
    }

    private SharedPreferences getSharePreference() {
        return context.getSharedPreferences(APP_SHARE_PREF_NOTIFICATION,
                Context.MODE_PRIVATE);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
