package plugin.fortumo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import billing.lib.DatabaseHelper;
import billing.server.BillingServer;
import billing.server.Price;
import mp.lib.model.PaymentMessage;

/** What both plug-in tests set up: a ready SIM, a fresh database, the billing server. */
final class PluginTestSupport {
    static final String SERVICE = "s1";
    static final String SECRET = "secret1";

    private PluginTestSupport() {
    }

    /** A phone with a ready SIM of operator 310/260, seen from the app and from the activity. */
    static void simReady(Context activity) throws Exception {
        // Reading the subscriber id needs READ_PHONE_STATE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The application and the activity each hand out their own TelephonyManager, so both are
        // set.
        for (Context context : new Context[] { RuntimeEnvironment.getApplication(), activity }) {
            ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            phone.setSimState(TelephonyManager.SIM_STATE_READY);
            // The subscriber id starts with the same 310260 as the operator code.
            phone.setSimOperator("310260");
            phone.setSubscriberId("310260000000042");
        }
        // Each test has a new app, so the process-wide helper must not keep the last one's.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so no target object is passed.
        instance.set(null, null);
    }

    /** A server with service s1 (a valid bundle with one priced product, "gold"). */
    static BillingServer startServer() throws Exception {
        BillingServer server = BillingServer.start();
        // Only "gold" has a product name; the tests look the payment up by it.
        server.addService(SERVICE, SECRET).info("Info", "Info").legal("Legal", "Legal")
                .price(new Price("1234", "GOLD", "1.99", "EUR").product("gold").credits("100", "coins"));
        // The plug-ins read the server URL from this property, and tearDown clears it.
        System.setProperty("mp.server", server.url());
        return server;
    }

    /** A payment of "gold" stored as sent by the payment screen, with the given billing status. */
    static PaymentMessage storedPayment(Context context, int billingStatus) {
        PaymentMessage message = new PaymentMessage.PaymentMessageBuilder(SERVICE, SECRET, System.currentTimeMillis())
                .withPriceAndCredit("1.99", "EUR", "100", "coins", null).withProductCode("gold", 1)
                .withUserId("user").build();
        message.setBillingStatus(billingStatus);
        // Saved through the shared helper, with each open matched by a close.
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.openDatabase();
        message.save(db);
        helper.closeDatabase();
        return message;
    }
}
