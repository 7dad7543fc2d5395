/*
 * Exercises the background status check on payments saved as pending with status 1. Each test
 * saves messages of a chosen age, registers them on the fixture server, rebuilds the pending
 * queue, and runs the service's handler directly with a retry counter. It then reads the saved
 * status back from the database and collects the status broadcasts. A paid payment ends as 2 with
 * one broadcast and an empty queue; at counter 24, both an old and an unpaid payment end as 3.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import billing.lib.BillingFixture;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PendingPaymentQueue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusUpdateServiceTest {
    /**
     * 3,600,000 ms, so pending(37) dates a message 133,200,000 ms before now.
     */
    private static final long HOUR = 3600 * 1000L;

    @Rule
    public final BillingFixture env = new BillingFixture();

    @Before
    public void enableBroadcast() {
        // Broadcasts are turned on before every test, so broadcasts() sees the status changes.
        MpUtils.enablePaymentBroadcast(env.app, "mp.test.PAYMENT_BROADCAST_PERMISSION");
        env.addService();
    }

    /** A pending payment of "gold" made ageHours ago, saved and known to the server. */
    private PaymentMessage pending(long ageHours) {
        PaymentMessage message = new PaymentMessage.PaymentMessageBuilder(BillingFixture.SERVICE, BillingFixture.SECRET,
                System.currentTimeMillis() - ageHours * HOUR).withUserId("user1").withProductCode("gold", 0).build();
        // Saved as status 1 and known to the server by request id but not yet paid; tests mark it
        // paid when they need to.
        message.setBillingStatus(1);
        message.save(env.db());
        env.server.addPayment(BillingFixture.SERVICE, "user1", "gold", message.getRequestId());
        return message;
    }

    /** Runs the service as the alarm would, after the activity rebuilt the queue. */
    private void runAttempt(int counter) {
        // The service works from the queue, so the queue is rebuilt from the database first. The
        // counter extra is the attempt number.
        new PendingPaymentQueue(env.app).rebuildQueue();
        StatusUpdateService service = Robolectric.buildIntentService(StatusUpdateService.class).create().get();
        // Calling onHandleIntent directly runs the check on the test thread, so its effects can be
        // read as soon as it returns.
        service.onHandleIntent(new Intent(env.app, StatusUpdateService.class).putExtra("counter", counter));
    }

    private int savedStatus(PaymentMessage message) {
        // Reloads the message by id, so the status read is what the service saved, not the test's
        // own copy.
        return PaymentMessage.findById(env.db(), message.getId()).getBillingStatus();
    }

    /** "message_id:billing_status" of every status broadcast. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(env.app).getBroadcastIntents()) {
            sent.add(intent.getStringExtra("message_id") + ":" + intent.getIntExtra("billing_status", -1));
        }
        return sent;
    }

    @Test
    public void paidPendingPaymentIsSavedAndBroadcast() {
        PaymentMessage message = pending(1);
        env.server.markPaid(message.getRequestId());

        runAttempt(0);

        // Expects status 2 saved, exactly one broadcast for that message, and nothing left
        // pending.
        assertEquals(2, savedStatus(message));
        assertEquals(List.of(message.getId() + ":2"), broadcasts());
        assertEquals(0, new PendingPaymentQueue(env.app).getPendingCount());
    }

    @Test
    public void expiredAndGivenUpPaymentsFail() {
        PaymentMessage expired = pending(37);
        PaymentMessage unsettled = pending(1);

        // At attempt 24 the one-hour unpaid message is also given status 3, yet only the 37-hour
        // one is expected among the broadcasts.
        runAttempt(24);

        assertEquals(3, savedStatus(expired));
        assertEquals(3, savedStatus(unsettled));
        assertEquals(List.of(expired.getId() + ":3"), broadcasts());
    }
}
