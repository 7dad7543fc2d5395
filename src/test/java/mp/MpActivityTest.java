/*
 * Drives the payment activity end to end under Robolectric, through PaymentScreen and the
 * BillingFixture rule. Each test registers a service on the fixture's server and opens the screen
 * for a product. It then acts on the dialogs or the server, waits for the activity to finish, and
 * checks the result code, the result extras and the last status broadcast. The flows covered are
 * premium SMS, cancelling, a fetch with no network, payment on a web page, switching prices across
 * a rotation, and non-consumable products.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import billing.lib.BillingFixture;
import billing.lib.PaymentResponseParser;
import billing.lib.ResourceManager;
import billing.server.Price;
import mp.lib.model.PaymentMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MpActivityTest {
    @Rule
    public final BillingFixture env = new BillingFixture();
    /**
     * Built from the same env the rule manages, so open() and the dialog waits act on the app and
     * server each test configures.
     */
    private final PaymentScreen screen = new PaymentScreen(env);

    /**
     * Takes the newest broadcast the app sent and fails unless it is the payment status change. It
     * returns that broadcast's billing_status extra, or -1 when the extra is absent. An empty
     * broadcast list throws, so call it only after a broadcast is expected.
     */
    private int lastBroadcastStatus() {
        List<Intent> sent = shadowOf(env.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("mp.info.PAYMENT_STATUS_CHANGED", last.getAction());
        return last.getIntExtra("billing_status", -1);
    }

    @Test
    public void premiumSmsPaymentEndsWithResultAndBroadcast() {
        env.addService();
        final MpActivity activity = screen.open(0, "gold");
        // Waits until the shown dialog holds view 8, whose text other tests read for the price, so
        // the click below goes to the pay dialog and not to an earlier one.
        Dialog pay = screen.awaitDialogWith(8);
        // Hands MpService the start command the activity issued, as the system would, before the
        // pay click.
        screen.deliverServiceStart();

        // Clicking view 4 sends the premium SMS. The send shows up only later, so the next line
        // polls for it instead of checking at once.
        pay.findViewById(4).performClick();

        BillingFixture.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("1234", sms.getDestinationAddress());
        // The sent message is saved as billable with status 1. Its user id and request id are what
        // the server needs to match the payment.
        List<PaymentMessage> pending = PaymentMessage.queryBillable(env.db());
        assertEquals(1, pending.get(0).getBillingStatus());
        PaymentMessage message = pending.get(0);
        // Registering the payment and marking it paid on the server is what lets the activity
        // finish with status 2.
        env.server.addPayment(BillingFixture.SERVICE, message.getUserId(), "gold", message.getRequestId());
        env.server.markPaid(message.getRequestId());

        // Expected outcome: RESULT_OK, status 2, the product name, the request id as the payment
        // code, and 1.50, the service's gold price, plus a matching status 2 broadcast.
        BillingFixture.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("gold", result.getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
        assertEquals(message.getRequestId(), result.getStringExtra(MpActivity.RESULT_PAYMENT_CODE));
        assertEquals("1.50", result.getStringExtra(MpActivity.RESULT_PRICE_AMOUNT));
        assertEquals(2, lastBroadcastStatus());
    }

    @Test
    public void cancelReportsStatusZero() {
        env.addService();
        MpActivity activity = screen.open(0, "gold");
        Dialog pay = screen.awaitDialogWith(8);

        // Cancelling the pay dialog should end the activity with RESULT_CANCELED and broadcast
        // status 0.
        pay.cancel();

        BillingFixture.await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, lastBroadcastStatus());
    }

    @Test
    public void failedFetchWithoutNetworkEndsWithStatusZero() {
        // With no active network the service fetch fails. The activity then shows the no-data
        // toast, returns RESULT_OK with status 0 and broadcasts 0.
        shadowOf(env.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        env.addService();
        MpActivity activity = screen.open(0, "gold");

        BillingFixture.await(activity::isFinishing);
        assertEquals(ResourceManager.getString(activity, "fetching_fail_no_data"), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals(0, lastBroadcastStatus());
    }

    @Test
    public void widgetPaysAfterFailedFetchAndForWebBilling() {
        MpActivity activity = screen.open(0, "gold"); // the service is unknown: the fetch fails with the network up
        // With no registered service the screen shows a dialog holding a WebView as view 9 rather
        // than the pay dialog.
        WebView page = (WebView) screen.awaitDialogWith(9).findViewById(9);
        // The page's path holds the user and request id; the person pays there, the server then knows both.
        List<String> ids = Uri.parse(shadowOf(page).getLastLoadedUrl()).getPathSegments();
        env.addService();
        // Path segments 4 and 5 are used as the user id and the request id. The service is
        // registered only now, after the first fetch has already failed.
        env.server.addPayment(BillingFixture.SERVICE, ids.get(4), "gold", ids.get(5));
        env.server.markPaid(ids.get(5));

        // Simulates the page navigating to its finish URL. This makes the activity check the
        // payment and finish with the ids taken from the path.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fortumo:finish");

        BillingFixture.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals(ids.get(5), shadowOf(activity).getResultIntent().getStringExtra(MpActivity.RESULT_PAYMENT_CODE));
        assertEquals("1.50", shadowOf(activity).getResultIntent().getStringExtra(MpActivity.RESULT_PRICE_AMOUNT));
        assertEquals(2, lastBroadcastStatus());

        // The service is registered again with billing type web, and that open is expected to show
        // the WebView dialog too, even though the fetch now succeeds.
        env.addService().billingType("web");
        screen.open(0, "gold");
        screen.awaitDialogWith(9);
    }

    @Test
    public void priceListChangesThePriceAndRotationKeepsIt() {
        // Virtual credits plus two extra prices; the pay dialog is first expected to show 3.00
        // EUR.
        env.addService().virtualCredits("coins").price(new Price("1234", "SILVER", "3.00", "EUR").credits("30", "coins"))
                .price(new Price("1234", "BRONZE", "5.00", "EUR").credits("50", "coins"));
        MpActivity activity = screen.open(0, "gold");
        Dialog pay = screen.awaitDialogWith(8);
        assertTrue(((TextView) pay.findViewById(8)).getText().toString().contains("3.00 EUR"));

        // View 7 opens the price list. Item 2 is expected to select the 5.00 EUR price while the
        // pay dialog stays open.
        pay.findViewById(7).performClick();
        AlertDialog prices = (AlertDialog) ShadowDialog.getLatestDialog();
        prices.getListView().performItemClick(null, 2, 2);

        assertTrue(pay.isShowing());
        // Android prepares a managed dialog on every show; Robolectric's showDialog only when it creates it.
        activity.onPrepareDialog(2, pay);
        assertTrue(((TextView) pay.findViewById(8)).getText().toString().contains("5.00 EUR"));

        // Turning the screen keeps the loaded service and the chosen price
        MpActivity rotated = screen.controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        pay = screen.awaitDialogWith(8);
        rotated.onPrepareDialog(2, pay);
        assertTrue(((TextView) pay.findViewById(8)).getText().toString().contains("5.00 EUR"));
    }

    @Test
    public void nonConsumableIsRefusedWithCreditsAndReturnedWhenBought() {
        env.addService().virtualCredits("coins");
        // Product type 1 is refused when the service uses virtual credits: the activity shows the
        // toast, cancels, and broadcasts status 0.
        MpActivity activity = screen.open(1, "gold");
        BillingFixture.await(activity::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("non-consumable payments are not supported"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, lastBroadcastStatus());

        // The service is registered again without credits. The server already holds a paid payment
        // for this device's subscriber id, with no request id.
        env.addService();
        String androidId = PaymentResponseParser.getSubscriberId(env.app);
        env.server.markPaid(env.server.addPayment(BillingFixture.SERVICE, androidId, "gold", null).getRequestId());
        // This open should finish with status 2 straight from the server's record. The loop then
        // checks that no dialog with view 8 was shown in either open.
        activity = screen.open(1, "gold");
        BillingFixture.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNull("no pay dialog", shown.findViewById(8));
        }
    }
}
