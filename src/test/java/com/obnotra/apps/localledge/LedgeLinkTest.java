package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 7, job 5: a shared link, with the access token of a closed ledge, opens that ledge. */
@RunWith(RobolectricTestRunner.class)
public class LedgeLinkTest {

	static String accessCode(Ledge ledge) throws ParseException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ledgeId", ledge.getObjectId());
		return ParseCloud.callFunction("requestAccessCode", params);
	}

	static void assertOpens(Intent next, Class<?> screen) {
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void aTokenLinkLetsAUserIntoAPrivateLedge() throws Exception {
		String owner = Backend.signUp("owner").getSessionToken();
		Ledge ledge = LedgeOpenTest.ledge("Private");
		String token = accessCode(ledge);
		assertEquals(token, accessCode(ledge));
		ParseUser banned = Backend.signUp("banned");
		String bannedToken = banned.getSessionToken();
		ParseUser guest = Backend.signUp("guest");
		assertEquals("", accessCode(ledge));

		Intent opened = LedgeOpenTest.navigate(LedgeOpenTest.link(ledge.getObjectId() + "&token=" + token));
		assertOpens(opened, LedgeDetailsActivity.class);
		LedgeDetailsActivity screen = Robolectric.buildActivity(LedgeDetailsActivity.class, opened).setup().get();
		Await.until("the chat page", () -> screen.getPermission());
		assertEquals(1, LedgeSubscriber.createSubcriberStatus(guest, ledge).getFirst().getStatus());

		assertOpens(LedgeOpenTest.navigate(LedgeOpenTest.link(ledge.getObjectId() + "&token=wrong")), MainActivity.class);
		Map<String, Object> claim = new HashMap<String, Object>();
		claim.put("userId", banned.getObjectId());
		claim.put("token", token);
		try {
			ParseCloud.callFunction("processAccessCode", claim);
			fail("processAccessCode took another user's id");
		} catch (ParseException expected) {
			assertEquals(ParseException.OPERATION_FORBIDDEN, expected.getCode());
		}

		ParseUser.become(owner);
		LedgeAccessTest.row(banned, ledge, LedgeSubscriber.STATUS_BAN);
		ParseUser.become(bannedToken);
		assertOpens(LedgeOpenTest.navigate(LedgeOpenTest.link(ledge.getObjectId() + "&token=" + token)), MainActivity.class);
		assertEquals(0, LedgeSubscriber.createSubcriberStatus(banned, ledge).getFirst().getStatus());
	}

	@Test
	public void aLoggedOutUserLogsInThenSeesTheLedge() throws Exception {
		ParseUser reader = Backend.signUp("reader");
		Ledge ledge = LedgeOpenTest.ledge("Public");
		ParseUser.logOut();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
				.putBoolean(app.getString(R.string.is_first_opent_app), false).commit(); // the tutorial was seen

		Intent toLogin = LedgeOpenTest.navigate(LedgeOpenTest.link(ledge.getObjectId() + "&token=any"));
		assertOpens(toLogin, LoginActivity.class);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.act_login_et_username)).setText(reader.getUsername());
		((EditText) login.findViewById(R.id.act_login_et_password)).setText("secret1");
		withText(login.getWindow().getDecorView(), login.getString(R.string.label_btn_login)).performClick();
		Await.until("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent opened = shadowOf(login).getNextStartedActivity();
		assertOpens(opened, LedgeDetailsActivity.class);
		LedgeOpenTest.openDetails(opened, ledge);
		assertTrue(login.isFinishing());
	}
}
