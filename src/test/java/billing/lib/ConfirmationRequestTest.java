/*
 * Tests that ConfirmationRequest.confirm writes the server's verdict into the stored payment. Each
 * test starts from a saved pending payment (status 1) that the billing server knows. It then reads
 * the status back from the database.
 */
package billing.lib;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationRequestTest {
    @Rule
    public final BillingFixture env = new BillingFixture();

    private SQLiteDatabase db;
    private PaymentMessage message;

    @Before
    public void savePayment() {
        env.addService();
        ServiceConfig sc = (ServiceConfig) env.fetch(BillingFixture.SECRET);
        db = env.db();
        message = new PaymentMessage.PaymentMessageBuilder(sc).withUserId("user1")
                .withProductInfo(sc.getPrice(0)).build();
        message.setBillingStatus(1); // pending, as once its SMS is sent
        message.save(db);
        // Registers the payment on the server under the same request id, so the server has a
        // record to confirm.
        env.server.addPayment(BillingFixture.SERVICE, "user1", "gold", message.getRequestId());
    }

    private int stored() {
        return PaymentMessage.findById(db, message.getId()).getBillingStatus();
    }

    @Test
    public void paymentIsConfirmedOnceTheServerMarksItPaid() {
        new ConfirmationRequest(env.app, db).confirm(message);
        // The server has not marked it paid yet, so the stored status stays pending at 1.
        assertEquals(1, stored());

        env.server.markPaid(message.getRequestId());
        new ConfirmationRequest(env.app, db).confirm(message);
        assertEquals(2, stored());
    }

    @Test
    public void billFailGivesStatus3() {
        env.server.markFailed(message.getRequestId());
        new ConfirmationRequest(env.app, db).confirm(message);
        // A failed bill on the server is stored as status 3.
        assertEquals(3, stored());
    }
}
