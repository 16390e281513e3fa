package com.facebook;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric the SDK's Graph calls run on the JDK's HttpURLConnection, which fails every GET once
 * chunked streaming is set ("cannot write to a URLConnection if doOutput=false"); GraphRequest.createConnection
 * sets it on every connection, and Android's own connection ignores it for a GET. This makes the same
 * connection without it.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
