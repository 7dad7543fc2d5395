/*
 * Starts a statistics session, logs one event, sends the session, and polls the fixture server
 * until a body arrives. Exactly one body is expected: a JSON array of one session whose "l" array
 * starts with the event name under "e".
 */
package mp;

import static org.junit.Assert.assertEquals;

import billing.lib.BillingFixture;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Rule
    public final BillingFixture env = new BillingFixture();

    @Test
    public void sessionIsSentWithItsEvents() throws Exception {
        Statistics.startSession(env.app);
        Statistics.logEvent("Payment screen opened");
        Statistics.sendSession(env.app);

        BillingFixture.await(() -> !env.server.statistics().isEmpty());
        assertEquals(1, env.server.statistics().size());
        JSONArray sessions = new JSONArray(env.server.statistics().get(0));
        assertEquals(1, sessions.length());
        assertEquals("Payment screen opened", sessions.getJSONObject(0).getJSONArray("l").getJSONObject(0).getString("e"));
    }
}
