/*
 * Checks the static non-consumable status lookup for the device's subscriber id and a product. It
 * returns 0 while the server's payment for that user is unpaid and 2 once the payment is marked
 * paid.
 */
package mp;

import static org.junit.Assert.assertEquals;

import billing.lib.BillingFixture;
import billing.lib.PaymentResponseParser;
import billing.server.Payment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MpUtilsTest {
    @Rule
    public final BillingFixture env = new BillingFixture();

    @Test
    public void nonConsumableIsPurchasedOnceTheServerMarksItPaid() {
        env.addService();
        String androidId = PaymentResponseParser.getSubscriberId(env.app);
        Payment payment = env.server.addPayment(BillingFixture.SERVICE, androidId, "gold", null);

        // Both queries hit the same payment, so markPaid is the only thing that changes the
        // answer.
        assertEquals(0, MpUtils.getNonConsumablePaymentStatus(env.app, BillingFixture.SERVICE, BillingFixture.SECRET, "gold"));

        env.server.markPaid(payment.getRequestId());
        assertEquals(2, MpUtils.getNonConsumablePaymentStatus(env.app, BillingFixture.SERVICE, BillingFixture.SECRET, "gold"));
    }
}
