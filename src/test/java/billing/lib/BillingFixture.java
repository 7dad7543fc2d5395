package billing.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import billing.server.BillingServer;
import billing.server.Price;
import billing.server.Service;
import mp.lib.model.PurchaseRequester;
import mp.lib.model.ServiceConfig;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared setup of the network tests: the billing server stand-in behind mp.server, a ready SIM of
 * operator 240/01 with READ_PHONE_STATE granted, and a DatabaseHelper bound to this test's app.
 */
public final class BillingFixture extends ExternalResource {
    /**
     * addService and fetch both use these values, so a fetch finds the service that was added.
     */
    public static final String SERVICE = "svc1";
    public static final String SECRET = "secret1";

    public BillingServer server;
    public Application app;

    @Override
    protected void before() throws Exception {
        // The helper is process-wide; Robolectric gives each test a new app and files folder.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        server = BillingServer.start();
        // This is set before any fetch. Widget.createDialog reads the property when it is called.
        System.setProperty("mp.server", server.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // "24001" is the operator that the tests treat as mcc 240, mnc 01.
        shadowOf(tm).setSimOperator("24001");
    }

    @Override
    protected void after() {
        server.stop();
        // Clearing the property lets later tests fall back to the default server URL.
        System.clearProperty("mp.server");
    }

    /** The test service: texts that pass validation and one price for product "gold". */
    public Service addService() {
        return server.addService(SERVICE, SECRET).info("Info", "Info").legal("Legal", "Legal")
                .price(new Price("1234", "GOLD", "1.50", "EUR").product("gold").code("p1"));
    }

    public SQLiteDatabase db() {
        return DatabaseHelper.getInstance(app).openDatabase();
    }

    /** Runs the library's service fetch; gives the ServiceConfig or the IOException reported. */
    public Object fetch(String secret) {
        // A one-element array lets the anonymous callback store the result. Any value other than
        // null ends the wait.
        final Object[] result = new Object[1];
        PurchaseRequester requester = new PurchaseRequester();
        requester.setCallback(new PurchaseRequester.PurchaseCallback() {
            @Override
            public void onStatusUpdate(ServiceConfig sc) {
                result[0] = sc;
            }

            @Override
            public void onFailure(IOException e) {
                result[0] = e;
            }
        });
        requester.fetchService(app, SERVICE, secret);
        // Results arrive through the main looper, so the wait idles that looper instead of
        // blocking it.
        await(() -> result[0] != null);
        return result[0];
    }

    /** Idles the main looper until done holds; fails after 10 s. */
    public static void await(Callable<Boolean> done) {
        // The check is polled every 20 ms. If it is still false after 10,000 ms, the test fails.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // assertTrue's AssertionError is an Error, so it is not caught here. Only exceptions
            // from done or sleep are wrapped.
            throw new AssertionError(e);
        }
    }
}
