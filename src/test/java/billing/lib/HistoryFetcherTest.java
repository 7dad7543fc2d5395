/*
 * Tests that HistoryFetcher.requestHistory copies the billing server's payment history into the
 * local PaymentMessage table. It keeps only the given user's payments and stores no duplicates
 * across repeated fetches.
 */
package billing.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import mp.lib.model.PaymentMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryFetcherTest {
    @Rule
    public final BillingFixture env = new BillingFixture();

    @Test
    public void historyIsStoredInMessages() {
        env.addService();
        env.server.addPayment(BillingFixture.SERVICE, "user1", "gold", "100a1");
        env.server.addPayment(BillingFixture.SERVICE, "user1", "gold", "200a2");
        env.server.markPaid("200a2");
        // A payment by another user on the same service; it must not be stored.
        env.server.addPayment(BillingFixture.SERVICE, "other", "gold", "300a3");
        SQLiteDatabase db = env.db();
        HistoryFetcher fetcher = new HistoryFetcher(env.app, BillingFixture.SERVICE, BillingFixture.SECRET, "user1", "android1", db);

        assertTrue(fetcher.requestHistory(5000));
        // A second fetch of the same history, so a duplicate insert would show as a third or
        // fourth row.
        assertTrue(fetcher.requestHistory(5000));

        // Only this user's payments, each once although fetched twice
        Set<String> rows = new TreeSet<String>();
        List<PaymentMessage> stored = PaymentMessage.queryBillable(db);
        for (PaymentMessage m : stored) {
            rows.add(m.getRequestId() + " " + m.getUserId() + " " + m.getPriceAmount() + " " + m.getBillingStatus());
        }
        assertEquals(2, stored.size());
        // The TreeSet sorts the rows. Each carries the 1.50 price of the fixture's gold product,
        // with status 1 for the unpaid 100a1 and status 2 for 200a2, which was marked paid.
        assertEquals("[100a1 user1 1.50 1, 200a2 user1 1.50 2]", rows.toString());
    }
}
