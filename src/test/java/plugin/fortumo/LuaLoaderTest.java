/*
 * Runs the plug-in's Lua API inside a real Lua state. setUp builds the host activity, readies the
 * SIM, starts the billing server and preloads LuaLoader, so scripts can require the module into a
 * global. Each test runs a script through run(), lets callbacks write a global, polls for it with
 * await, and compares the string. Results are built by joining fields with spaces, so one
 * assertion checks many fields; nil fields go through tostring first.
 */
package plugin.fortumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static plugin.fortumo.PluginTestSupport.SECRET;
import static plugin.fortumo.PluginTestSupport.SERVICE;
import static plugin.fortumo.PluginTestSupport.storedPayment;
import static billing.lib.BillingFixture.await;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import billing.lib.PaymentResponseParser;
import billing.server.BillingServer;
import mp.lib.model.PaymentMessage;

/** The Lua plug-in as a game uses it: Lua scripts that require "plugin.fortumo". */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * Lua table fields for the service id and secret, spliced into the request tables of the
     * scripts.
     */
    private static final String IDS = "serviceId = '" + SERVICE + "', appSecret = '" + SECRET + "'";
    /** Longer than the 2 s default, for a slow first request. */
    private static final String TIMEOUT = ", timeout = 5000";

    private BillingServer server;
    private CoronaActivity activity;
    private CoronaRuntime runtime;
    /**
     * Every script run and every global read goes through this state on the test thread.
     */
    private LuaState lua;

    @Before
    public void setUp() throws Exception {
        // The activity must exist before it is handed to the host environment that the runtime and
        // loader use.
        activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        PluginTestSupport.simReady(activity);
        server = PluginTestSupport.startServer();
        // The host's part: the activity, a runtime, and LuaLoader preloaded for require.
        CoronaEnvironment.setCoronaActivity(activity);
        runtime = new CoronaRuntime();
        lua = runtime.getLuaState();
        // Stack trace: package, then preload on top. Pushing the function puts preload at -2, so
        // setField(-2) stores the function under the module name and pops it. pop(2) then drops
        // preload and package, leaving the stack empty.
        lua.getGlobal("package");
        lua.getField(-1, "preload");
        lua.pushJavaFunction(new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                // Delegates to a new LuaLoader and returns its count of pushed values as the
                // result of require.
                return new LuaLoader().invoke(L);
            }
        });
        lua.setField(-2, "plugin.fortumo");
        lua.pop(2);
        // Every test starts with the module already in a global, so scripts call its functions
        // directly.
        run("fortumo = require 'plugin.fortumo'");
    }

    @After
    public void tearDown() {
        // The runtime exits first so what the plug-in registered is torn down. The server then
        // stops and the mp.server system property is cleared for the next test.
        runtime.exit();
        server.stop();
        System.clearProperty("mp.server");
    }

    private void run(String script) {
        // Compiles the chunk under the name "test" and calls it with no arguments and no results.
        lua.load(script, "test");
        lua.call(0, 0);
    }

    private String global(String name) {
        lua.getGlobal(name);
        // The helpers treat null as unset, so a global that is still nil reads as null here.
        String value = lua.toString(-1);
        lua.pop(1);
        return value;
    }

    private void waitForGlobal(final String name) throws Exception {
        // Polls until the global has a value, because the callbacks that set it arrive after run()
        // returns.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return global(name) != null;
            }
        });
    }

    @Test
    public void requireGivesTheFunctionsAndConstants() {
        // Collects the Lua type of each of the seven functions, then appends VERSION and the
        // status, service and product constants. There is no separator inside each group, so
        // constants 0 to 4 read as "01234".
        run("local names = {}\n"
                + "for _, f in ipairs({'findService', 'findPayment', 'findPaymentHistory', 'makePayment',"
                + " 'newPaymentRequest', 'setLoggingEnabled', 'setStatusChangeListener'}) do\n"
                + "  names[#names + 1] = type(fortumo[f]) end\n"
                + "result = table.concat(names, ' ') .. ' ' .. fortumo.VERSION .. ' ' .. fortumo.BILLING_STATUS_NOT_SENT"
                + " .. fortumo.BILLING_STATUS_PENDING .. fortumo.BILLING_STATUS_BILLED .. fortumo.BILLING_STATUS_FAILED"
                + " .. fortumo.BILLING_STATUS_USE_ALTERNATIVE_METHOD .. ' ' .. fortumo.SERVICE_STATUS_UNKNOWN"
                + " .. fortumo.SERVICE_STATUS_AVAILABLE .. fortumo.SERVICE_STATUS_UNAVAILABLE .. ' '"
                + " .. fortumo.PRODUCT_TYPE_CONSUMABLE .. fortumo.PRODUCT_TYPE_NON_CONSUMABLE .. fortumo.PRODUCT_TYPE_SUBSCRIPTION");
        // Seven "function" words, version 9.2, billing statuses 0 to 4, service statuses 0 to 2,
        // and product types 0 to 2.
        assertEquals("function function function function function function function 9.2 01234 012 012", global("result"));
    }

    @Test
    public void findServiceReportsAvailableAndRefusedServices() throws Exception {
        // Three lookups share one status table: the known service, the right service with a wrong
        // secret, and an unknown id. done() sets result only once all three callbacks have
        // written.
        run("status = {}\n"
                + "local function find(key, request)\n"
                + "  fortumo.findService(request, function(e) status[key] = e.serviceId .. ' ' .. e.serviceStatus .. ' ' .. #e.payments end)\n"
                + "end\n"
                + "find('known', {" + IDS + TIMEOUT + "})\n"
                + "find('secret', {serviceId = '" + SERVICE + "', appSecret = 'wrong'" + TIMEOUT + "})\n"
                + "find('unknown', {serviceId = 'nosuch', appSecret = 'x'" + TIMEOUT + "})\n"
                + "function done() result = status.known and status.secret and status.unknown and"
                + " (status.known .. ', ' .. status.secret .. ', ' .. status.unknown) end");
        // done() is rerun on every poll because result is computed from status, not set by any
        // callback.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                run("done()");
                return global("result") != null;
            }
        });
        // The known service is expected at status 1 and the other two at status 2, each with no
        // payments.
        assertEquals("s1 1 0, s1 2 0, nosuch 2 0", global("result"));
    }

    @Test
    public void findPaymentHistoryGivesTheUsersPayments() throws Exception {
        String user = PaymentResponseParser.getSubscriberId(activity);
        server.markPaid(server.addPayment(SERVICE, user, "gold", null).getRequestId());
        // The server holds one paid gold payment for this device's subscriber id. The history
        // callback should list it with its price, its credits and the same user id.
        run("fortumo.findPaymentHistory({" + IDS + TIMEOUT + "}, function(e)\n"
                + "  local p = e.payments[1]\n"
                + "  result = e.serviceId .. ' ' .. e.serviceStatus .. ' ' .. #e.payments .. ' ' .. p.productName .. ' '"
                + " .. p.billingStatus .. ' ' .. p.priceAmount .. ' ' .. p.priceCurrency .. ' ' .. p.creditAmount .. ' '"
                + " .. p.creditName .. ' ' .. p.userId\n"
                + "end)");
        waitForGlobal("result");
        // Service status 1, one payment, billed status 2; 1.99 EUR and 100 coins are the server's
        // values for gold.
        assertEquals("s1 1 1 gold 2 1.99 EUR 100 coins " + user, global("result"));
    }

    @Test
    public void findPaymentReportsTheProductsBillingStatus() throws Exception {
        String user = PaymentResponseParser.getSubscriberId(activity);
        server.markPaid(server.addPayment(SERVICE, user, "gold", null).getRequestId());
        // Called without the longer timeout. The callback is expected to give status 2 and the
        // product name but no currency, which tostring renders as nil.
        run("fortumo.findPayment({productName = 'gold', " + IDS + "}, function(e)\n"
                + "  result = e.billingStatus .. ' ' .. tostring(e.productName) .. ' ' .. e.serviceId .. ' ' .. tostring(e.priceCurrency)\n"
                + "end)");
        waitForGlobal("result");
        assertEquals("2 gold s1 nil", global("result"));
    }

    @Test
    public void paymentRequestHasDefaultsAndSettersWriteTheirFields() {
        // The defaults are captured before any setter runs: consumable true, type 0, multiplier 1,
        // icon -1.
        run("local r = fortumo.newPaymentRequest()\n"
                + "local defaults = tostring(r.consumable) .. ' ' .. r.type .. ' ' .. r.creditsMultiplier .. ' ' .. r.icon\n"
                + "r:setDisplayString('Gold pack'); r:setIcon(7); r:setPriceAmount('1.99'); r:setPriceCurrency('EUR')\n"
                + "r:setProductName('gold'); r:setCreditsMultiplier(2.5); r:setService('" + SERVICE + "', '" + SECRET + "')\n"
                + "result = defaults .. ', ' .. r.displayString .. ' ' .. r.icon .. ' ' .. type(r.setIcon) .. ' ' .. r.priceAmount"
                + " .. ' ' .. r.priceCurrency .. ' ' .. r.productName .. ' ' .. r.creditsMultiplier .. ' ' .. r.serviceId"
                + " .. ' ' .. r.appSecret");
        // type(r.setIcon) still being "function" shows that setIcon wrote the icon field without
        // replacing the method.
        assertEquals("true 0 1 -1, Gold pack 7 function 1.99 EUR gold 2.5 s1 secret1", global("result"));
    }

    @Test
    public void setTypeAndSetConsumableMirrorEachOther() {
        // Checks that the two fields stay in step: non-consumable gives consumable false,
        // subscription gives consumable true, and setConsumable(false) sets type 1.
        run("local r = fortumo.newPaymentRequest()\n"
                + "r:setType(fortumo.PRODUCT_TYPE_NON_CONSUMABLE)\n"
                + "local nonConsumable = tostring(r.consumable)\n"
                + "r:setType(fortumo.PRODUCT_TYPE_SUBSCRIPTION)\n"
                + "local subscription = tostring(r.consumable)\n"
                + "r:setConsumable(false)\n"
                + "result = nonConsumable .. ' ' .. subscription .. ' ' .. r.type");
        assertEquals("false true 1", global("result"));
    }

    @Test
    public void statusBroadcastsReachTheListenerUntilItIsCleared() throws Exception {
        // The listener writes status, product name and message id into result.
        run("fortumo.setStatusChangeListener(function(e) result = e.billingStatus .. ' ' .. e.productName .. ' ' .. e.messageId end)");
        // A stored payment with status 2, broadcast from the activity, should reach the listener.
        PaymentMessage message = storedPayment(activity, 2);
        message.broadcastStatusChange(activity);
        waitForGlobal("result");
        assertEquals("2 gold " + message.getId(), global("result"));

        // After the listener is cleared, a status 1 broadcast is sent and the main looper idled.
        // Any delivery has then run before the check that result stayed nil.
        run("result = nil; fortumo.setStatusChangeListener(nil)");
        storedPayment(activity, 1).broadcastStatusChange(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(global("result"));
    }

    private boolean statusReceiverRegistered() {
        // True when any receiver on the application listens for the payment status change action.
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction("mp.info.PAYMENT_STATUS_CHANGED")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void exitingRuntimeStopsTheStatusReceiver() {
        // Setting a listener registers that receiver, and runtime.exit() is expected to unregister
        // it.
        run("fortumo.setStatusChangeListener(function(e) end)");
        assertTrue(statusReceiverRegistered());
        runtime.exit();
        assertFalse(statusReceiverRegistered());
    }

    @Test
    public void emptyIdsAndNonConsumableWithoutProductNameRaiseErrors() {
        // pcall returns false and the error. The error is turned into a string so all six messages
        // can be joined with newlines and split back apart in Java.
        run("local function err(f, request) local ok, e = pcall(f, request, function() end); return tostring(e) end\n"
                + "errors = {\n"
                + "  err(fortumo.findService, {serviceId = '', appSecret = 'x'}),\n"
                + "  err(fortumo.findService, {serviceId = 'x'}),\n"
                + "  err(fortumo.findPaymentHistory, {serviceId = '', appSecret = 'x'}),\n"
                + "  err(fortumo.findPaymentHistory, {serviceId = 'x', appSecret = ''}),\n"
                + "  err(fortumo.findPayment, {serviceId = 'x', appSecret = 'y'}),\n"
                + "  err(fortumo.makePayment, {consumable = false, " + IDS + "}) }\n"
                + "result = table.concat(errors, '\\n')");
        String[] errors = global("result").split("\n");
        assertEquals(6, errors.length);
        // The first four are an empty or missing id or secret for findService and
        // findPaymentHistory. The fifth is findPayment without productName, and the sixth is
        // makePayment with consumable false and no product name.
        for (int i = 0; i < 4; i++) {
            assertTrue(errors[i], errors[i].contains("serviceId and appSecret cannot be empty"));
        }
        assertTrue(errors[4], errors[4].contains("productName, serviceId and appSecret cannot be empty"));
        assertTrue(errors[5], errors[5].contains("Payment is non-consumable but no valid product name was specified."));
    }

    @Test
    public void makePaymentIgnoresASecondCallWithinASecond() {
        // Both makePayment calls run within the same second, so only the first should start the
        // payment activity for result.
        run("local r = fortumo.newPaymentRequest()\n"
                + "r:setService('" + SERVICE + "', '" + SECRET + "')\n"
                + "fortumo.makePayment(r)\n"
                + "fortumo.makePayment(r)");
        // getNextStartedActivityForResult consumes each started intent, so a second non-null would
        // mean the repeat call was not ignored.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
