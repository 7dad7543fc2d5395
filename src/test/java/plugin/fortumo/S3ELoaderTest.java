/*
 * Drives the plug-in's S3ELoader through the calls the Marmalade glue makes, against a Robolectric
 * LoaderActivity stored in LoaderActivity.m_Activity, a ready SIM and a local billing server that
 * each test starts afresh. A test builds a request object with the create and set calls, hands it
 * over with a listener number to findService, findPaymentHistory, findPayment or makePayment, and
 * then waits until the Game subclass has collected enough callbacks. Each callback's response
 * object is then read back through the plug-in's response getters, so the request, the callback
 * and the getters are all checked in one pass.
 */
package plugin.fortumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static plugin.fortumo.PluginTestSupport.SECRET;
import static plugin.fortumo.PluginTestSupport.SERVICE;
import static plugin.fortumo.PluginTestSupport.storedPayment;
import static billing.lib.BillingFixture.await;

import android.content.Intent;
import android.os.Looper;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import billing.lib.DatabaseHelper;
import billing.lib.PaymentResponseParser;
import billing.server.BillingServer;
import mp.lib.model.PaymentMessage;

/** The native plug-in as the Marmalade glue calls it; results come back through OnStatusChangeCallback. */
@RunWith(RobolectricTestRunner.class)
public class S3ELoaderTest {
    /** The native side: keeps what OnStatusChangeCallback receives. */
    static final class Game extends S3ELoader {
        /**
         * Both lists grow together in OnStatusChangeCallback, so the same index in each belongs to
         * the same callback, and the tests rely on that pairing.
         */
        final List<Object> results = new ArrayList<Object>();
        final List<Integer> listeners = new ArrayList<Integer>();

        @Override
        public void OnStatusChangeCallback(Object postData, int listener) {
            results.add(postData);
            listeners.add(listener);
        }
    }

    private BillingServer server;
    private Game game;

    @Before
    public void setUp() throws Exception {
        // The activity must be in the static field before simReady runs, because simReady sets up
        // the activity's telephony service as well as the application's.
        LoaderActivity.m_Activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        PluginTestSupport.simReady(LoaderActivity.m_Activity);
        // startServer also sets the mp.server property to this server's URL, which is how the
        // plug-in finds it.
        server = PluginTestSupport.startServer();
        game = new Game();
    }

    @After
    public void tearDown() {
        // Terminating stops the status reports, as terminateStopsTheReportsAndInitStartsThemAgain
        // shows, so a finished game no longer collects broadcasts; clearing mp.server removes the
        // URL that startServer set.
        game.terminate();
        server.stop();
        System.clearProperty("mp.server");
    }

    private Object serviceRequest(String serviceId, String appSecret) {
        Object request = game.service_request_create();
        game.service_request_setService(request, serviceId, appSecret);
        // longer than the 2 s default, for a slow first request
        game.service_request_setTimeout(request, 5000);
        return request;
    }

    private void waitForResults(final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is at least count rather than exactly count, so an extra callback
                // cannot keep the wait going.
                return game.results.size() >= count;
            }
        });
    }

    /**
     * Joins listener, service id, status and payment count into one string so that a single
     * assertEquals checks all four; for example "1 s1 1 0" means listener 1, service s1, status 1
     * and no payments.
     */
    private String serviceResult(int index) {
        Object response = game.results.get(index);
        return game.listeners.get(index) + " " + game.service_response_getServiceId(response) + " "
                + game.service_response_getServiceStatus(response) + " " + game.service_response_getServicePaymentsCount(response);
    }

    @Test
    public void findServiceReportsAvailableAndRefusedServices() throws Exception {
        game.findService(serviceRequest(SERVICE, SECRET), 1);
        // Waiting after each call means the first result is already in before the second request
        // starts, so index 0 belongs to listener 1 and index 1 to listener 2.
        waitForResults(1);
        game.findService(serviceRequest(SERVICE, "wrong"), 2);
        waitForResults(2);
        assertEquals("1 s1 1 0", serviceResult(0));
        assertEquals("2 s1 2 0", serviceResult(1));
    }

    @Test
    public void findServiceIsUnknownWhenTheServerDoesNotAnswerInTime() throws Exception {
        // The socket is bound to an ephemeral loopback port with a backlog of one and never
        // accepts, so the plug-in can connect but no answer ever comes, and only the request
        // timeout ends the call.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            System.setProperty("mp.server", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            Object request = serviceRequest(SERVICE, SECRET);
            game.service_request_setTimeout(request, 300);
            long start = System.currentTimeMillis();
            game.findService(request, 3);
            waitForResults(1);
            // The 1500 ms bound shows that the 300 ms timeout was applied rather than the 5000 ms
            // one set by serviceRequest; the status in the result is then 0.
            assertTrue(System.currentTimeMillis() - start < 1500);
            assertEquals("3 s1 0 0", serviceResult(0));
        } finally {
            silent.close();
        }
    }

    @Test
    public void findPaymentHistoryGivesTheUsersPayments() throws Exception {
        // The user id is the subscriber id the plug-in reads from the SIM, so the server records
        // the paid "gold" payment under the same user that the plug-in asks about.
        String user = PaymentResponseParser.getSubscriberId(LoaderActivity.m_Activity);
        String code = server.markPaid(server.addPayment(SERVICE, user, "gold", null).getRequestId()).getPaymentCode();
        // A payment for service s2 is stored in the local database for the same user; the expected
        // count of 1 shows that it is not reported for s1.
        PaymentMessage other = new PaymentMessage.PaymentMessageBuilder("s2", "secret2", 1000L)
                .withPriceAndCredit("0.99", "EUR", "10", "hay", null).withProductCode("hay", 1).withUserId(user).build();
        other.setBillingStatus(2);
        other.save(DatabaseHelper.getInstance(LoaderActivity.m_Activity).openDatabase());
        DatabaseHelper.getInstance(LoaderActivity.m_Activity).closeDatabase();
        game.findPaymentHistory(serviceRequest(SERVICE, SECRET), 4);
        waitForResults(1);
        assertEquals("4 s1 1 1", serviceResult(0));
        Object payment = game.service_response_getServicePaymentAtIndex(game.results.get(0), 0);
        assertEquals("2 gold 1.99 EUR 100 coins " + code + " s1 " + user,
                game.payment_response_getBillingStatus(payment) + " " + game.payment_response_getProductName(payment) + " "
                + game.payment_response_getPriceAmount(payment) + " " + game.payment_response_getPriceCurrency(payment) + " "
                + game.payment_response_getCreditAmount(payment) + " " + game.payment_response_getCreditName(payment) + " "
                + game.payment_response_getPaymentCode(payment) + " " + game.payment_response_getServiceId(payment) + " "
                + game.payment_response_getUserId(payment));
        // The message id comes from the local store, so only its being a positive number is
        // checked.
        assertTrue(Long.parseLong(game.payment_response_getMessageId(payment)) > 0);
    }

    @Test
    public void findPaymentReportsTheProductsBillingStatus() throws Exception {
        String user = PaymentResponseParser.getSubscriberId(LoaderActivity.m_Activity);
        server.markPaid(server.addPayment(SERVICE, user, "gold", null).getRequestId());
        Object request = game.payment_request_create();
        game.payment_request_setService(request, SERVICE, SECRET);
        game.payment_request_setType(request, 1);
        game.payment_request_setProductName(request, "gold");
        game.findPayment(request, 5);
        waitForResults(1);
        Object payment = game.results.get(0);
        assertEquals("5 2 gold s1", game.listeners.get(0) + " " + game.payment_response_getBillingStatus(payment) + " "
                + game.payment_response_getProductName(payment) + " " + game.payment_response_getServiceId(payment));
    }

    @Test
    public void paymentRequestSettersReachThePaymentScreen() {
        Object request = game.payment_request_create();
        game.payment_request_setService(request, SERVICE, SECRET);
        game.payment_request_setConsumable(request, false);
        game.payment_request_setCreditsMultiplier(request, 2.5);
        game.payment_request_setDisplayString(request, "Gold pack");
        game.payment_request_setIcon(request, 7);
        game.payment_request_setPriceAmount(request, "1.99");
        game.payment_request_setPriceCurrency(request, "EUR");
        game.payment_request_setProductName(request, "gold pack");
        // The string checks the mapping from setters to extras: consumable false becomes
        // PRODUCT_TYPE 1, "gold pack" arrives as "gold_pack", and UI_FINISH_KEY names the
        // preference that statusBroadcastIsReportedAndAgainWhenThePaymentScreenFinishes sets.
        assertEquals(0, game.makePayment(request));
        Intent intent = shadowOf(LoaderActivity.m_Activity).getNextStartedActivityForResult().intent;
        String extra = "com.fortumo.android.extra.";
        assertEquals("s1 secret1 1 2.5 Gold pack 7 1.99 EUR gold_pack plugin.fortumo.UI_STATE_CHANGE",
                intent.getStringExtra(extra + "SERVICE_ID") + " " + intent.getStringExtra(extra + "APP_SECRET") + " "
                + intent.getIntExtra(extra + "PRODUCT_TYPE", -1) + " " + intent.getDoubleExtra(extra + "CREDITS_MULT", 0) + " "
                + intent.getStringExtra(extra + "DISPLAY_STRING") + " " + intent.getIntExtra(extra + "LOGO_RESOURCE_ID", 0) + " "
                + intent.getStringExtra(extra + "PRICE_AMOUNT") + " " + intent.getStringExtra(extra + "PRICE_CURRENCY") + " "
                + intent.getStringExtra(extra + "PRODUCT_NAME") + " " + intent.getStringExtra(extra + "UI_FINISH_KEY"));
    }

    @Test
    public void makePaymentIsBlockedForOneSecond() throws Exception {
        Object request = game.payment_request_create();
        game.payment_request_setService(request, SERVICE, SECRET);
        assertEquals(0, game.makePayment(request));
        // A second call within a second returns -1 and starts no screen, so only one started
        // activity is found; after sleeping 1200 ms the same request is accepted again.
        assertEquals(-1, game.makePayment(request));
        assertNotNull(shadowOf(LoaderActivity.m_Activity).getNextStartedActivityForResult());
        assertNull(shadowOf(LoaderActivity.m_Activity).getNextStartedActivityForResult());
        Thread.sleep(1200);
        assertEquals(0, game.makePayment(request));
    }

    @Test
    public void statusBroadcastIsReportedAndAgainWhenThePaymentScreenFinishes() throws Exception {
        PaymentMessage message = storedPayment(LoaderActivity.m_Activity, 2);
        // The broadcast of a stored payment arrives with listener -1 and carries the stored
        // fields, including its message id.
        message.broadcastStatusChange(LoaderActivity.m_Activity);
        waitForResults(1);
        Object payment = game.results.get(0);
        assertEquals("-1 2 gold 1.99 EUR 100 coins s1 user " + message.getId(), game.listeners.get(0) + " "
                + game.payment_response_getBillingStatus(payment) + " " + game.payment_response_getProductName(payment) + " "
                + game.payment_response_getPriceAmount(payment) + " " + game.payment_response_getPriceCurrency(payment) + " "
                + game.payment_response_getCreditAmount(payment) + " " + game.payment_response_getCreditName(payment) + " "
                + game.payment_response_getServiceId(payment) + " " + game.payment_response_getUserId(payment) + " "
                + game.payment_response_getMessageId(payment));

        // Writing true under the UI_FINISH_KEY into the plug-in's shared preferences stands for
        // the payment screen finishing; the plug-in then reports again with listener 0 and a
        // response equal to the first one.
        LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", 0).edit()
                .putBoolean("plugin.fortumo.UI_STATE_CHANGE", true).commit();
        waitForResults(2);
        assertEquals(Integer.valueOf(0), game.listeners.get(1));
        assertEquals(payment, game.results.get(1));
    }

    @Test
    public void terminateStopsTheReportsAndInitStartsThemAgain() throws Exception {
        assertEquals(0, game.terminate());
        storedPayment(LoaderActivity.m_Activity, 1).broadcastStatusChange(LoaderActivity.m_Activity);
        // Idling the main looper runs any pending broadcast delivery, so an empty list means
        // nothing was reported, not that a report is still on its way.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.results.isEmpty());

        game.init();
        storedPayment(LoaderActivity.m_Activity, 2).broadcastStatusChange(LoaderActivity.m_Activity);
        waitForResults(1);
        assertEquals(2, game.payment_response_getBillingStatus(game.results.get(0)));
    }

    /**
     * Returns the message of the RuntimeException the call throws, and fails the test if nothing
     * is thrown.
     */
    private static String error(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void emptyIdsAndNonConsumableWithoutProductNameAreRefused() {
        String noService = "Unable to find service for the request. serviceId and appSecret cannot be empty.";
        // Null and empty values are refused alike, for both the service id and the secret, with
        // the same message from findService and from findPaymentHistory.
        assertEquals(noService, error(() -> game.findService(serviceRequest("", SECRET), 0)));
        assertEquals(noService, error(() -> game.findService(serviceRequest(SERVICE, null), 0)));
        assertEquals(noService, error(() -> game.findPaymentHistory(serviceRequest(null, SECRET), 0)));
        assertEquals(noService, error(() -> game.findPaymentHistory(serviceRequest(SERVICE, ""), 0)));

        Object request = game.payment_request_create();
        game.payment_request_setService(request, SERVICE, SECRET);
        // Even with a valid service set, findPayment refuses a request with no product name; for
        // makePayment the missing name is refused only once the request is marked non-consumable,
        // and no screen is started.
        assertEquals("Unable to find payment for the request. productName, serviceId and appSecret cannot be empty.",
                error(() -> game.findPayment(request, 0)));
        game.payment_request_setConsumable(request, false);
        assertEquals("Payment is non-consumable but no valid product name was specified.",
                error(() -> game.makePayment(request)));
        assertNull(shadowOf(LoaderActivity.m_Activity).getNextStartedActivityForResult());
    }
}
