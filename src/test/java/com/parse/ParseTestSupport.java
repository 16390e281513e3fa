package com.parse;

/**
 * Lives in package com.parse to reach Parse's package-private state. Robolectric builds a new
 * Application (and so runs Parse.initialize again) for every test, but Parse's static state
 * survives between tests in the same sandbox, and a second initialize throws
 * "ParsePlugins is already initialized".
 *
 * Does what Parse.destroy() does, but Parse.destroy() itself throws a NullPointerException under
 * Robolectric: ParseCommandCache only sets its ConnectivityNotifier when ACCESS_NETWORK_STATE is
 * granted (Robolectric grants no permission by default), and onDestroy() uses it unconditionally.
 */
public final class ParseTestSupport {
    private ParseTestSupport() {}

    public static void reset() {
        ParseEventuallyQueue queue = Parse.eventuallyQueue;
        Parse.eventuallyQueue = null;
        if (queue != null) {
            try {
                queue.onDestroy();
            } catch (NullPointerException ignored) {
                // no ConnectivityNotifier was set (see above)
            }
        }
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }

    private static java.net.URL backend;

    /** As when the network goes down (true) and comes back (false): requests go to a closed port and fail at once. */
    public static void networkDown(boolean down) throws java.net.MalformedURLException {
        if (down) {
            backend = ParseRESTCommand.server;
            ParseRESTCommand.server = new java.net.URL("http://127.0.0.1:9/parse/");
        } else {
            ParseRESTCommand.server = backend;
        }
        ParseRequest.setDefaultInitialRetryDelay(down ? 1 : ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }

    /** The threads that run Parse's requests and their continuations, before the answers go to the main looper. */
    public static java.util.concurrent.Executor[] threads() {
        return new java.util.concurrent.Executor[] { ParseRequest.NETWORK_EXECUTOR, bolts.Task.BACKGROUND_EXECUTOR };
    }
}
