/*
 * Checks subscription bookkeeping against the test backend with no screens. One test subscribes
 * and then unsubscribes twice each through Ledge.notifySubChange after the reader signs up, and
 * expects a single stored row whose status follows the last change. The other runs a join request
 * through LedgeSubscriberRequest's status lookup and save. change uses a fresh counter and waits
 * for its first callback, and rows returns every stored row for a ledge and user pair.
 */
package com.obnotra.apps.localledge.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnotra.apps.localledge.Await;
import com.obnotra.apps.localledge.Backend;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest {

	private static void change(Ledge ledge, Ledge.CurUserSubStatus status) {
		final AtomicInteger calls = new AtomicInteger();
		ledge.setCurUserSubStatus(status);
		ledge.notifySubChange(e -> calls.incrementAndGet());
		// The wait ends at the first callback, whether or not it carried an error.
		Await.until("notifySubChange", () -> calls.get() == 1);
	}

	private static List<LedgeSubscriber> rows(Ledge ledge, ParseUser user) throws Exception {
		// Every matching row is returned, not only the first, so a duplicate shows up as a size
		// above one.
		ParseQuery<LedgeSubscriber> query = new ParseQuery<LedgeSubscriber>(LedgeSubscriber.class);
		query.whereEqualTo("ledgeRelate", ledge);
		query.whereEqualTo("userRelate", user);
		return query.find();
	}

	@Test
	public void subscribeAndUnsubscribeEachAnswerOnceAndKeepOneRow() throws Exception {
		Backend.signUp("owner");
		Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		ParseUser reader = Backend.signUp("reader");

		// Subscribing twice must leave one row, with status 1, that the ledge owner may write.
		change(ledge, Ledge.CurUserSubStatus.SUB);
		change(ledge, Ledge.CurUserSubStatus.SUB);
		List<LedgeSubscriber> rows = rows(ledge, reader);
		assertEquals(1, rows.size());
		assertEquals(1, rows.get(0).getInt("status"));
		assertTrue(rows.get(0).getACL().getWriteAccess(ledge.getLedgeOwner()));

		// Unsubscribing keeps that same row and sets its status to -2, even when repeated.
		change(ledge, Ledge.CurUserSubStatus.UNSUB);
		change(ledge, Ledge.CurUserSubStatus.UNSUB);
		rows = rows(ledge, reader);
		assertEquals(1, rows.size());
		assertEquals(-2, rows.get(0).getInt("status"));
	}

	@Test
	public void aJoinRequestIsFoundPendingOnceSent() throws Exception {
		Backend.signUp("owner");
		Ledge ledge = Backend.ledge("Protected", 10.77, 106.70);
		ParseUser asker = Backend.signUp("asker");
		final AtomicReference<Integer> result = new AtomicReference<Integer>();

		// Before any request the lookup reports STATUS_REQUEST; after doRequest the stored request
		// has status 0 and the lookup reports 1.
		LedgeSubscriberRequest.findRequestStatus(asker, ledge, r -> result.set(r), RuntimeEnvironment.getApplication(), "");
		Await.until("no request yet", () -> result.get() != null);
		assertEquals(LedgeSubscriberRequest.STATUS_REQUEST, (int) result.get());

		final AtomicInteger saved = new AtomicInteger();
		LedgeSubscriberRequest.doRequest(asker, ledge, "let me in", e -> saved.incrementAndGet());
		Await.until("request saved", () -> saved.get() == 1);
		LedgeSubscriberRequest sent = new ParseQuery<LedgeSubscriberRequest>(LedgeSubscriberRequest.class)
				.whereEqualTo("ledgeRelate", ledge).getFirst();
		assertEquals("let me in", sent.getComment());
		assertEquals(0, sent.getStatus());

		// Clearing the result first makes the wait see only the second lookup's answer.
		result.set(null);
		LedgeSubscriberRequest.findRequestStatus(asker, ledge, r -> result.set(r), RuntimeEnvironment.getApplication(), "");
		Await.until("the request", () -> result.get() != null);
		assertEquals(1, (int) result.get());
	}
}
