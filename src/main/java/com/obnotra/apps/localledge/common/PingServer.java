package com.obnotra.apps.localledge.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

/**
 * Between startPing and stopPing, calls a cloud function every PING_INTERVAL ms (the next call is
 * scheduled once the previous one has answered) and reports onReconnect only when the server's
 * reachability changes from the stored status. The status starts true.
 */
public class PingServer {
	private static final long PING_INTERVAL = 5000;

	public interface OnPingServerResult {
		void onReconnect(boolean status);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnPingServerResult listener;
	private boolean internetStatus = true;
	private boolean running = false;
	private String functionName;

	private final Runnable pingRunnable = new Runnable() {
		@Override
		public void run() {
			ParseCloud.callFunctionInBackground(functionName, new HashMap<String, Object>(),
					new FunctionCallback<Object>() {
						@Override
						public void done(Object result, ParseException e) {
							if (!running) {
								return;
							}
							// Any answer from the server, even an error, means it is reachable
							boolean status = e == null || e.getCode() != ParseException.CONNECTION_FAILED;
							if (status != internetStatus) {
								internetStatus = status;
								if (listener != null) {
									listener.onReconnect(status);
								}
							}
							handler.removeCallbacks(pingRunnable);
							handler.postDelayed(pingRunnable, PING_INTERVAL);
						}
					});
		}
	};

	/** The activity is not needed: callbacks arrive on the main looper. */
	public PingServer(Activity activity) {
	}

	public void setOnPingServerListener(OnPingServerResult listener) {
		this.listener = listener;
	}

	/** Pings at once, then periodically until stopPing. */
	public void startPing(String functionName) {
		this.functionName = functionName;
		running = true;
		handler.removeCallbacks(pingRunnable);
		handler.post(pingRunnable);
	}

	public void stopPing() {
		running = false;
		handler.removeCallbacks(pingRunnable);
	}

	public void setInternetStatus(boolean status) {
		internetStatus = status;
	}

	public boolean getInternetStatus() {
		return internetStatus;
	}
}
