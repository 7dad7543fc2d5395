package mp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import billing.lib.BillingFixture;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The payment screen driven as the person and the system drive it: MpService bound, MpActivity
 * started from a payment request's intent, dialogs waited for, an SMS delivered.
 */
public final class PaymentScreen {
    private final BillingFixture env;
    public MpService service;
    public MpActivity activity;
    public ActivityController<MpActivity> controller;

    public PaymentScreen(BillingFixture env) {
        this.env = env;
    }

    /** An HTTP step of the test service: {@code <action>} posting to the stand-in, with params. */
    public String action(String name, String params) {
        return "<action type=\"http_request\" name=\"" + name + "\" url=\""
                + env.server.stepUrl(BillingFixture.SERVICE, name) + "\" method=\"POST\">" + params + "</action>";
    }

    /** Starts the payment screen for a product, with MpService bound as the system binds it. */
    public MpActivity open(int productType, String product) {
        // SMS permissions are granted so that premium SMS sending and incoming SMS handling can
        // run.
        shadowOf(env.app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        MpUtils.enablePaymentBroadcast(env.app, "mp.test.PAYMENT_BROADCAST_PERMISSION");
        service = Robolectric.setupService(MpService.class);
        // Binding to MpService returns this instance's binder, so the activity talks to the
        // service the test holds.
        shadowOf(env.app).setComponentNameAndServiceForBindService(
                new ComponentName(env.app, MpService.class), service.onBind(null));
        Intent intent = new PaymentRequest.PaymentRequestBuilder().setService(BillingFixture.SERVICE, BillingFixture.SECRET)
                .setType(productType).setProductName(product).build().toIntent(env.app);
        // setup() takes the activity through create, start and resume, so it is showing.
        controller = Robolectric.buildActivity(MpActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Acts as the system: MpService gets the start command that the activity sent it. */
    public void deliverServiceStart() {
        // A one-slot array lets the lambda hand back the intent it found.
        final Intent[] started = new Intent[1];
        BillingFixture.await(() -> {
            // Drains started services until one carries the service extra. The ones before it are
            // consumed and skipped.
            while ((started[0] = shadowOf(env.app).getNextStartedService()) != null) {
                if (started[0].hasExtra("com.fortumo.android.extra.SERVICE")) return true;
            }
            return false;
        });
        // Start id 1, as for the first start of the service.
        service.onStartCommand(started[0], 0, 1);
    }

    /** Starts the payment of a product and hands MpService the service the activity fetched. */
    public void start(String product) {
        open(0, product);
        deliverServiceStart();
        // Card billing starts the payment half a second after the fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for the shown dialog to be one the test holds true. */
    public Dialog awaitDialog(Predicate<Dialog> shows) {
        // Looks only at the latest dialog, and only while it is showing; earlier dialogs are
        // ignored.
        BillingFixture.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows.test(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for a shown dialog that holds every given view id.
     */
    public Dialog awaitDialogWith(int... viewIds) {
        return awaitDialog(d -> {
            for (int id : viewIds) {
                if (d.findViewById(id) == null) return false;
            }
            return true;
        });
    }

    /** The views of that type in the dialog, in screen order. */
    public static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Depth-first, with each parent before its children, which gives the order the views were
     * added in.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Delivers an incoming SMS (one UCS-2 SMS-DELIVER pdu from 1234) as the system does. */
    public void sms(String text) {
        // UTF-16BE takes two bytes per char: "Your PIN is 4711" gives 32 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The last header byte is the body's length in bytes.
        pdu.writeBytes(new byte[] { 0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x62, 0x21, 0x31, 0, 0, 0, 0, (byte) body.length });
        pdu.writeBytes(body);
        env.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu.toByteArray() }));
    }

    /** Waits for the activity to finish and gives its result; the service then ends as it would. */
    public Intent result() {
        BillingFixture.await(activity::isFinishing);
        // The activity has already finished; MpService is then destroyed, as the system would do
        // once it is unbound.
        service.onDestroy();
        return shadowOf(activity).getResultIntent();
    }
}
