/*
 * Holds process-wide app state behind a lazily created singleton. This includes cached ledge
 * lists, per-ledge subscriber and ban lists, upload paths, search and popup flags, and many public
 * static settings. startLoadData asks the Parse backend for every LedgeSubscriber tied to the
 * current user, sorts the linked ledges by the user's subscription status, and stores both lists
 * on the singleton before calling back. clearWhenLogOut drops the singleton when a different user
 * signs in, so the next getInstance starts with empty caches. A kick or ban event is passed
 * through onServiceRecived to the one registered OnDataReceivedUserKickBan listener.
 */
package com.obnotra.apps.localledge.common;

import android.util.Log;
import android.widget.PopupWindow;

import com.obnotra.apps.localledge.common.ulibs.UploadFile;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.Notification;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * for help to communicate between other class
 * 
 */
public class AppUtil {
	private static String TAG = "AppUtil";
	/**
	 * Starts empty rather than null; saveMyListLedge replaces it with the list built in
	 * loadListMyLedges.
	 */
	private List<Ledge> myListLedge = new ArrayList<Ledge>();
	/**
	 * Null until the first successful load; afterwards it holds every ledge linked to the user,
	 * whatever the status.
	 */
	private List<Ledge> myListRelationLedge;
	public String pathFileUploadImage = "";
	public String pathFileUploadVideo = "";

	public String getPathFileUploadVideo() {
		return pathFileUploadVideo;
	}

	public void setPathFileUploadVideo(String pathFileUploadVideo) {
		this.pathFileUploadVideo = pathFileUploadVideo;
	}

	public String getPathFileUploadImage() {
		return pathFileUploadImage;
	}

	public void setPathFileUploadImage(String pathFileUploadImage) {
		this.pathFileUploadImage = pathFileUploadImage;
	}

	private static AppUtil appUtil;

	public boolean doSearch = false;

	public boolean isDoSearch() {
		return doSearch;
	}

	public void setDoSearch(boolean doSearch) {
		this.doSearch = doSearch;
	}

	public boolean isLogedFacebookAccount = false;

	/**
	 * Creates the instance on first use, without any locking.
	 */
	static public AppUtil getInstance() {
		if (appUtil == null) {
			appUtil = new AppUtil();
		}
		return appUtil;
	}

	public UploadFile uploadFileUtil;

	public UploadFile getUploadFileUtil() {
		return uploadFileUtil;
	}

	public void setUploadFileUtil(UploadFile uploadFileUtil) {
		this.uploadFileUtil = uploadFileUtil;
	}

	/**
	 * Static, so it outlives a cleared singleton; it is set from the current Parse user each time
	 * a new instance is built.
	 */
	private static String thisUserId;

	private AppUtil() {
		operationCount = 0;
		errorCount = 0;
		try {
			// With no logged-in user getCurrentUser returns null, and the exception is caught,
			// leaving the previous thisUserId in place.
			thisUserId = ParseUser.getCurrentUser().getObjectId();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares against the id captured when the singleton was built. The same id keeps all caches,
	 * and a different id nulls the singleton. A null newUserId throws inside the try and is
	 * caught, so nothing is reset.
	 */
	public static void clearWhenLogOut(String newUserId) {
		try {
			if (!newUserId.equals(thisUserId)) {
				appUtil = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface LoadDoneCallBack {
		public void onDone(ParseException e);
	}

	/**
	 * Both counters are static and are reset to 0 whenever a new singleton is constructed.
	 */
	private static int operationCount = 0;
	private static int errorCount = 0;

	/**
	 * Each counter step follows its load call. Starting from 0, the my-ledges load raises it to 1,
	 * loadListNotification lowers it to 0, and the last step raises it to 1 again.
	 * loadDoneCallBack is invoked only from the my-ledges query callback.
	 */
	public static void startLoadData(final LoadDoneCallBack loadDoneCallBack) {
		loadListMyLedges(loadDoneCallBack);
		operationCount++;

		loadListNotification(loadDoneCallBack);
		operationCount++;
	}

	/**
	 * Kept so cancelLoadData can cancel the in-flight my-ledges query; each load replaces it.
	 */
	private static ParseQuery<LedgeSubscriber> query;

	public static void cancelLoadData() {
		if (query != null) {
			query.cancel();
		}

	}

	public interface LoadListMyLedgeDone {
		public void onDone();
	}

	private static LoadListMyLedgeDone loadListMyLedgeDone;

	public static void setOnLoadListMyLedgeDone(
			LoadListMyLedgeDone loadListMyLedge) {
		loadListMyLedgeDone = loadListMyLedge;
	}

	private static void loadListMyLedges(
			final LoadDoneCallBack loadDoneCallBack) {
		Log.i(TAG, "loadListMyLedges");
		query = LedgeSubscriber.createQueryGetAllLedgeRelateByUser(ParseUser
				.getCurrentUser());
		// The callback writes into appUtil directly, so getInstance must have been called before
		// the result arrives.
		query.findInBackground(new FindCallback<LedgeSubscriber>() {
			@Override
			public void done(List<LedgeSubscriber> ledgeSubs,
					ParseException exception) {
				if (exception == null) {
					List<Ledge> myLedges = new ArrayList<Ledge>();
					List<Ledge> myRelationLedge = new ArrayList<Ledge>();
					// An empty result still saves two empty lists, which clears any earlier cached
					// lists.
					if (ledgeSubs.size() == 0) {
						Log.w(TAG, "list my ledge get count = 0");
					} else {
						for (LedgeSubscriber ledgeSubscriber : ledgeSubs) {
							int status = ledgeSubscriber.getStatus();
							Ledge ledge = (Ledge) ledgeSubscriber
									.getParseObject("ledgeRelate");
							
							// Every linked ledge gets a status flag and goes into myRelationLedge.
							// Only STATUS_SUB ledges also go into myLedges, and any other status
							// value maps to UNKNOWN.
							switch (status) {
							case LedgeSubscriber.STATUS_KICK:
								ledge.setCurUserSubStatus(Ledge.CurUserSubStatus.KICKED);
								break;
							case LedgeSubscriber.STATUS_BAN:
								ledge.setCurUserSubStatus(Ledge.CurUserSubStatus.BANNED);
								break;
							case LedgeSubscriber.STATUS_SUB:
								//add to my ledge
								ledge.setCurUserSubStatus(Ledge.CurUserSubStatus.SUB);
								myLedges.add(ledge);
								break;
							default:
								ledge.setCurUserSubStatus(Ledge.CurUserSubStatus.UNKNOWN);
								break;
							}
							myRelationLedge.add(ledge);
						}

					}
					// cache this in application
					appUtil.saveMyListRelationLedge(myRelationLedge);
					appUtil.saveMyListLedge(myLedges);

					if (loadListMyLedgeDone != null) {
						loadListMyLedgeDone.onDone();
					}
				} else {
					errorCount++;
					AppUtil.exception = exception;
					Log.e(TAG, exception.getMessage());
				}

				// Called after success and failure alike; a null argument means the load
				// succeeded.
				loadDoneCallBack.onDone(exception);
			}

		});
	}

	private static void loadListNotification(
			final LoadDoneCallBack callBack) {
		operationCount--;
	}

	private List<Ledge> currentListLedge;

	public List<Ledge> getCurrentListLedge() {
		return currentListLedge;
	}

	public void setCurrentListLedge(List<Ledge> currentListLedge) {
		this.currentListLedge = currentListLedge;
	}

	// last error from loading the list of my ledges
	private static ParseException exception;

	@SuppressWarnings("unused")
	private List<Ledge> currSearch;

	public List<Ledge> getCurrentSearch() {
		return currSearch;
	}

	public void setCurrentSearch(List<Ledge> currSearch) {
		this.currSearch = currSearch;
	}

	@SuppressWarnings("unused")
	private List<ParseUser> listOwner;

	public void setParseUserOwner(List<ParseUser> listOwner) {
		this.listOwner = listOwner;
	}

	public List<ParseUser> getParseUserOwner() {
		return this.listOwner;
	}

	public List<Ledge> getMyListLedge() {
		return myListLedge;
	}

	public void saveMyListLedge(List<Ledge> newList) {
		this.myListLedge = newList;
	}

	public List<Ledge> getMyListRelationLedge() {
		return myListRelationLedge;
	}

	public void saveMyListRelationLedge(List<Ledge> newList) {
		this.myListRelationLedge = newList;
	}

	private List<Notification> listLastNotification;

	public List<Notification> getListLastNotification() {
		return listLastNotification;
	}

	public void saveListLastNotification(List<Notification> newList) {
		this.listLastNotification = newList;
	}

	public static boolean bIsEnableSliding = true;
	public static boolean bIsDistanceMet = false;
	public static String currentChattingLedgeId = "";

	public static boolean bIsUSA = false;
	// last known position, sent as "lat"/"lng" to the getCountryCode cloud function
	public static double lat, lng;
	public static boolean bIsBrazil = false;
	public static boolean bIsVietNam = false;
	public static String countryCode = "";
	public static String countryName = "";

	public static String getCountryName() {
		return countryName;
	}

	public static void setCountryCode(String countryName) {
		AppUtil.countryName = countryName;
	}

	public static boolean bIsMyLedgeFragment = false;
	public static boolean bIsRememberme = false;// for set boolean
												// rememberme;

	private HashMap<String, List<LedgeSubscriber>> subsCollection = new HashMap<String, List<LedgeSubscriber>>();
	private HashMap<String, List<LedgeSubscriber>> banCollection = new HashMap<String, List<LedgeSubscriber>>();

	/**
	 * Returns null for a ledgeId that has never been saved.
	 */
	public List<LedgeSubscriber> getListBanByLedgeId(String ledgeId) {
		return banCollection.get(ledgeId);
	}

	public void saveListBanByLedgeId(String ledgeID,
			List<LedgeSubscriber> listBan) {
		this.banCollection.put(ledgeID, listBan);
	}

	public List<LedgeSubscriber> getListSubByLengId(String ledgeId) {
		return subsCollection.get(ledgeId);
	}

	public void saveListSubByLedgeID(String ledgeID, List<LedgeSubscriber> listSub) {
		this.subsCollection.put(ledgeID, listSub);
	}

	public static String bCountMessage = "";

	private boolean chkPopShow;
	private PopupWindow popupWindow;

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public void setPopupWindow(PopupWindow popupWindow) {
		this.popupWindow = popupWindow;
	}

	public boolean isChkPopShow() {
		return chkPopShow;
	}

	public void setChkPopShow(boolean chkPopShow) {
		this.chkPopShow = chkPopShow;
	}

	public static String urlInvite = "http://share.example/?id="; //default
																		// URL

	public static String urlInvite1 = "http://share.example/?go=mobile";
	public static String urlInvite2 = "localledge://share.example/?id=";
	public static String urlPlayStore = "https://play.google.com/store/apps/details?id=com.obnotra.apps.localledge";
	public static String urlAppleStore = "https://itunes.apple.com/us/app/localledge/id950445633?ls=1&mt=8";
	public static String urlAppShare = "http://share.example/?go=mobile";
	public static String emailRecievedFeedback = "";
	public static String userId_kick_ban = "";

	/**
	 * Matches thisLedge by objectId and keeps myListLedge in step with its current status. An
	 * absent SUB ledge is appended, and a present UNSUB ledge is removed; every other case leaves
	 * the list unchanged. If the same id appears twice, index ends on the last match, so that one
	 * is removed.
	 */
	public void fixMyledgeWithALedge(Ledge thisLedge) {
		if (myListLedge != null) {
			int index = -1;
			for (int i = 0; i < myListLedge.size(); i++) {
				if (myListLedge.get(i).getObjectId()
						.equals(thisLedge.getObjectId())) {
					index = i;
				}
			}
			if (index == -1) {
				// not found
				if (thisLedge.getCurUserSubStatus()
						== Ledge.CurUserSubStatus.SUB) {
					myListLedge.add(thisLedge);
				}
			} else {
				// found
				if (thisLedge.getCurUserSubStatus()
						== Ledge.CurUserSubStatus.UNSUB) {
					myListLedge.remove(index);
				}
			}
		}
	}

	public interface OnDataReceivedUserKickBan { // interface use for
													// service receiver
		public void onReceived(String ledgeId, String userId);
	}

	private OnDataReceivedUserKickBan dataOnReceivedUserKickBan;

	public static void setOnLoadUserBanKickId(LoadDoneCallBack callback) {
	}

	/**
	 * Does nothing when no listener has been registered through setOnLoadUserBanKickId.
	 */
	public void onServiceRecived(String ledgeId, String userId) {
		if (dataOnReceivedUserKickBan != null) {
			dataOnReceivedUserKickBan.onReceived(ledgeId, userId);
		}
	}

	/**
	 * Replaces any earlier listener; only one is kept at a time.
	 */
	public void setOnLoadUserBanKickId(OnDataReceivedUserKickBan dataReceivedI) {
		dataOnReceivedUserKickBan = dataReceivedI;
	}
}
