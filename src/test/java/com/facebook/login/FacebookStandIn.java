package com.facebook.login;

import android.content.Context;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.obnotra.apps.localledge.R;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.json.JSONObject;

/**
 * The test side of the Facebook stand-in in the backend (backend/adapters/facebook.js). In package
 * com.facebook.login to build the login result the SDK's FacebookActivity hands back.
 */
public final class FacebookStandIn {
	private FacebookStandIn() {}

	/** Sends the SDK's Graph calls to the stand-in, through the SDK's own domain setting, and trusts its certificate (and only it). */
	public static void route(Context context) throws Exception {
		JSONObject graph = new JSONObject(call(context, "graph", null));
		// The SDK calls https://graph.<domain>/...: with "facebook@host:port" that is host:port (user-info "graph.facebook").
		FacebookSdk.setFacebookDomain("facebook@" + new URL(graph.getString("url")).getAuthority());
		final Certificate standIn = CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(graph.getString("certificate").getBytes(StandardCharsets.UTF_8)));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] {new X509TrustManager() {
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (!chain[0].equals(standIn)) {
					throw new CertificateException("not the stand-in's certificate");
				}
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("no client certificates");
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** Facebook's login of a person: a new one for a profile {name, gender, email}, or {id} again. Gives {id, access_token}. */
	public static JSONObject signIn(Context context, JSONObject person) throws Exception {
		return new JSONObject(call(context, "login", person));
	}

	/** What FacebookActivity, started with this login request, returns once Facebook signed the person in. */
	public static Intent result(Intent started, JSONObject signedIn) throws Exception {
		LoginClient.Request request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		AccessToken token = new AccessToken(signedIn.getString("access_token"), request.getApplicationId(),
				signedIn.getString("id"), request.getPermissions(), null, AccessTokenSource.WEB_VIEW, null, null);
		return new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token));
	}

	private static String call(Context context, String path, JSONObject body) throws Exception {
		URL url = new URL(new URL(context.getString(R.string.parse_server_url)), "/facebook/" + path);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
