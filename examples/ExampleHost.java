import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.concurrent.Callable;

import billing.server.BillingServer;
import billing.server.Price;
import mp.MpActivity;
import mp.MpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * What the examples share: the phone (Robolectric, a ready SIM), the billing service (the
 * stand-in, with the example's service), Android's part in starting the payment screen and its
 * service, and the person who pays on that screen.
 */
abstract class ExampleHost {
    final Application app = RuntimeEnvironment.getApplication();
    BillingServer server;
    private MpService paymentService;

    void startPhoneAndServer() throws Exception {
        server = BillingServer.start();
        server.addService("example", "example-secret").info("Pay with your phone bill.", "Pay with your phone bill.")
                .legal("Terms apply.", "Terms apply.")
                .price(new Price("1234", "GOLD", "1.50", "EUR").vatIncluded(true).product("gold").credits("100", "coins"));
        // Points the library at this server's address.
        System.setProperty("mp.server", server.url());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimOperator("24001");
        paymentService = Robolectric.setupService(MpService.class);
        // Binding to MpService hands back this one instance's binder, so bound calls and the
        // starts replayed below reach the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MpService.class),
                paymentService.onBind(null));
    }

    /** Opens the payment screen the game asked for and pays, as the person would. */
    void payOnTheScreenStartedBy(Activity game) {
        // The game starts the screen for a result; this polls until the shadow has recorded that
        // start.
        Intent screenIntent = waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
            return started == null ? null : started.intent;
        });
        System.out.println("host: the game opened the payment screen");
        MpActivity screen = Robolectric.buildActivity(MpActivity.class, screenIntent).setup().get();
        // The screen is ready to pay once its latest dialog is showing and holds the view with id
        // 8.
        Dialog pay = waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(8) != null ? ShadowDialog.getLatestDialog() : null);
        Intent serviceStart;
        // Robolectric only records started services, so each queued start is delivered by hand to
        // the one service, in the order it was made.
        while ((serviceStart = shadowOf(app).getNextStartedService()) != null) {
            paymentService.onStartCommand(serviceStart, 0, 1);
        }
        System.out.println("person: sees \"" + ((android.widget.TextView) pay.findViewById(8)).getText() + "\" and taps buy");
        pay.findViewById(4).performClick();
        ShadowSmsManager.TextSmsParams sms = waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // The premium SMS reaches the billing service, which bills it: keyword, service, user,
        // sku, product and payment code, as the library writes them.
        String[] fields = sms.getText().split(" ");
        System.out.println("billing service: premium SMS to " + sms.getDestinationAddress() + ", billed");
        // With the order keyword, service, user, sku, product, code, the fields used are 1
        // (service), 2 (user), 4 (product) and 5 (payment code).
        server.addPayment(fields[1], fields[2], fields[4], fields[5]);
        server.markPaid(fields[5]);
        // The screen finishing is the sign that it has set the result read below.
        waitFor(() -> screen.isFinishing() ? screen : null);
        System.out.println("host: the payment screen closed with billing status "
                + shadowOf(screen).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    /** Runs the main looper until the value is there; gives up after 20 s. */
    static <T> T waitFor(Callable<T> value) {
        long end = System.currentTimeMillis() + 20000;
        try {
            T result;
            // Both null and Boolean.FALSE mean "not yet", so a Callable<Boolean> condition can be
            // waited on the same way as a value.
            while ((result = value.call()) == null || Boolean.FALSE.equals(result)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the example did not get that far");
                }
                // Idling runs what has been posted to the main looper; the sleep gives background
                // threads time to post more.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the listeners that are still on their way run. */
    static void settle() {
        // Always idles for the full 3 s, unless the thread is interrupted.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
