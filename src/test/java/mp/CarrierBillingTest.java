/*
 * Covers carrier billing end to end. The start step receives the SIM's country and network codes,
 * and an incoming SMS that matches the event pattern triggers confirm. A separate check shows that
 * one PausableCountdown's signal does not release a thread waiting on another.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Map;

import billing.lib.BillingFixture;
import billing.lib.PausableCountdown;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarrierBillingTest {
    @Rule
    public final BillingFixture env = new BillingFixture();
    private final PaymentScreen screen = new PaymentScreen(env);

    @Test
    public void carrierPaymentRunsItsStepsAndTriggerSms() {
        env.addService().billingType("dcb")
                .dcbXml(screen.action("start", "<param name=\"payment_code\"/><param name=\"sig\"/>"))
                .step("start", "<events><event type=\"mt\" pattern=\"PIN\">"
                        + screen.action("confirm", "<param name=\"payment_code\"/>") + "</event></events>");
        screen.start("gold");
        screen.awaitDialogWith(8).findViewById(4).performClick();

        BillingFixture.await(() -> env.server.stepParams("start") != null);
        Map<String, String> start = env.server.stepParams("start");
        // The fixture's operator 24001 splits into mcc 240 and mnc 01, which arrives as 1.
        assertEquals("240", start.get("mcc"));
        assertEquals("1", start.get("mnc"));
        env.server.markPaid(start.get("payment_code"));
        // The SMS matches the event pattern PIN, so its full text goes to the confirm step as
        // content.
        screen.sms("Your PIN is 4711");

        Intent result = screen.result();
        assertEquals(2, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals(start.get("payment_code"), result.getStringExtra(MpActivity.RESULT_PAYMENT_CODE));
        assertEquals("Your PIN is 4711", env.server.stepParams("confirm").get("content"));
    }

    @Test(timeout = 5000)
    public void paymentClockIsNotEndedByAnotherPaymentsClock() throws Exception {
        // A long 60 s clock, so only a signal can end the wait within the 5 s test timeout.
        final PausableCountdown clock = new PausableCountdown(60000L);
        Thread waiting = new Thread(() -> {
            try {
                clock.await();
            } catch (InterruptedException e) {
            }
        });
        // The test polls until the thread is in TIMED_WAITING, so the other clock's signal comes
        // only after await is blocked.
        waiting.start();
        while (waiting.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);

        new PausableCountdown(1000L).signal();
        // 300 ms gives a wrongly released thread time to end; it must still be alive.
        waiting.join(300);
        assertTrue(waiting.isAlive());
        // Signalling its own clock ends the wait, so join returns well within the timeout.
        clock.signal();
        waiting.join();
    }
}
