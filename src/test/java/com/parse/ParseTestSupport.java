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

    /** The threads that run Parse's requests and their continuations, before the answers go to the main looper. */
    public static java.util.concurrent.Executor[] threads() {
        return new java.util.concurrent.Executor[] { ParseRequest.NETWORK_EXECUTOR, bolts.Task.BACKGROUND_EXECUTOR };
    }
}
