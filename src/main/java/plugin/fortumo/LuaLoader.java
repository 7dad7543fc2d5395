/*
 * Builds a Lua library for Corona apps that looks up payment services, queries a payment or the
 * payment history, and launches the mp payment activity, then reports payment status back to Lua
 * listeners. invoke registers the functions and constants; findService and findPaymentHistory hand
 * work to ServiceLookup with callback objects, findPayment starts a FindPaymentThread, and
 * makePayment builds and launches the payment intent. Status arrives through a permission-guarded
 * broadcast receiver and through a shared-preferences listener that watches for the payment UI
 * finishing; both post a StatusListenerRunnable to the UI thread, which works on pendingStatus and
 * the two listener references kept here. onExiting removes the receiver and preference listener
 * and frees both references.
 */
package plugin.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.List;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;
import billing.lib.DatabaseHelper;
import billing.lib.PrefsUtil;
import billing.lib.ServiceLookup;
import billing.lib.StringUtil;
import mp.lib.model.PaymentMessage;

public class LuaLoader implements CoronaRuntimeListener, JavaFunction
{
    /**
     * Guards creation and removal of statusReceiver and prefsListener, which are started and
     * stopped from the Lua thread and from the runtime task in StatusListenerRunnable.
     */
    private Object lock;
    /**
     * Status held back by StatusListenerRunnable until the payment UI reports it has finished;
     * makePayment clears it before each new payment so an old status is not delivered for it.
     */
    volatile PaymentStatusInfo pendingStatus;

    /**
     * Registry reference of the function set through setStatusChangeListener, -1 when none; it
     * gets the statuses that no pending complete listener takes.
     */
    volatile int statusListenerRef;
    /**
     * Registry reference of the callback given to the latest makePayment, -1 when none;
     * StatusListenerRunnable releases it after calling it once.
     */
    volatile int completeListenerRef;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private String paymentPermission;

    private BroadcastReceiver statusReceiver;

    /**
     * Set when the payment activity is launched and cleared by a background thread about one
     * second later; makePayment does nothing while it is set.
     */
    private volatile boolean paymentInProgress;

    CoronaActivity activity;

    /**
     * Copy of a payment status broadcast's extras, taken once so it can be handed between the
     * receiver, the UI thread and the runtime thread.
     */
    static final class PaymentStatusInfo
    {
        final int billingStatus;
        final String creditAmount;
        final String creditName;
        final String messageId;
        final String paymentCode;
        final String priceAmount;
        final String priceCurrency;
        final String productName;
        final String serviceId;
        final String userId;

        /**
         * Bundle.getInt gives 0 for a missing billing_status and getString gives null for a
         * missing key; pushPaymentStatus later leaves null fields out of the Lua table.
         */
        PaymentStatusInfo(Bundle info)
        {
            this.billingStatus = info.getInt("billing_status");
            this.creditAmount = info.getString("credit_amount");
            this.creditName = info.getString("credit_name");
            this.messageId = info.getString("message_id");
            this.paymentCode = info.getString("payment_code");
            this.priceAmount = info.getString("price_amount");
            this.priceCurrency = info.getString("price_currency");
            this.productName = info.getString("product_name");
            info.getString("sku");
            this.serviceId = info.getString("service_id");
            this.userId = info.getString("user_id");
        }
    }

    /**
     * Requires a current Corona activity, enables the payment broadcast under a package-scoped
     * permission, and subscribes to runtime events so onExiting can clean up.
     */
    public LuaLoader()
    {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (null == activity)
            throw new IllegalArgumentException("Activity cannot be null.");
        this.activity = activity;
        this.completeListenerRef = -1;
        this.statusListenerRef = -1;
        this.prefsListener = null;
        // For a package named com.example.app this yields
        // com.example.app.PAYMENT_BROADCAST_PERMISSION; the same string is required of senders
        // when the status receiver is registered.
        this.paymentPermission = this.activity.getPackageName() + ".PAYMENT_BROADCAST_PERMISSION";
        this.lock = new Object();
        this.paymentInProgress = false;
        MpUtils.enablePaymentBroadcast(this.activity, this.paymentPermission);
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new FindServiceFunction(),
                new FindPaymentFunction(),
                new FindPaymentHistoryFunction(),
                new MakePaymentFunction(),
                new NewPaymentRequestFunction(),
                new LoggingFunction(),
                new StatusListenerFunction()
        };
        // Argument 1 is the module name; register creates the library table under that name and
        // leaves it on top of the stack, which is why each constant is stored at index -2 right
        // after its value is pushed.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        // Push plugin version
        L.pushString("9.2");
        L.setField(-2, "VERSION");

        // Push billing status for callback
        L.pushInteger(0);
        L.setField(-2, "BILLING_STATUS_NOT_SENT");

        L.pushInteger(1);
        L.setField(-2, "BILLING_STATUS_PENDING");

        L.pushInteger(2);
        L.setField(-2, "BILLING_STATUS_BILLED");

        L.pushInteger(3);
        L.setField(-2, "BILLING_STATUS_FAILED");

        L.pushInteger(4);
        L.setField(-2, "BILLING_STATUS_USE_ALTERNATIVE_METHOD");

        // Push service statuses for findService callback
        L.pushInteger(0);
        L.setField(-2, "SERVICE_STATUS_UNKNOWN");

        L.pushInteger(1);
        L.setField(-2, "SERVICE_STATUS_AVAILABLE");

        L.pushInteger(2);
        L.setField(-2, "SERVICE_STATUS_UNAVAILABLE");

        // Push product type constants
        L.pushInteger(0);
        L.setField(-2, "PRODUCT_TYPE_CONSUMABLE");

        L.pushInteger(1);
        L.setField(-2, "PRODUCT_TYPE_NON_CONSUMABLE");

        L.pushInteger(2);
        L.setField(-2, "PRODUCT_TYPE_SUBSCRIPTION");

        // Returns the library table left on the stack by register.
        return 1;
    }

    @Override
    public void onLoaded( CoronaRuntime runtime )
    {
    }

    @Override
    public void onStarted( CoronaRuntime runtime )
    {
    }

    @Override
    public void onSuspended( CoronaRuntime runtime )
    {
    }

    @Override
    public void onResumed( CoronaRuntime runtime )
    {
    }

    @Override
    public void onExiting( CoronaRuntime runtime )
    {
        LuaState state = runtime.getLuaState();

        // clean up receiver and shared prefs listener before exiting
        stopStatusReceiver();
        stopPrefsListener();

        // Both references are freed with the runtime's own Lua state and reset to -1 so any later
        // check treats them as absent.
        if (-1 != this.completeListenerRef) {
            state.unref(LuaState.REGISTRYINDEX, this.completeListenerRef);
            this.completeListenerRef = -1;
        }

        if (-1 != this.statusListenerRef) {
            state.unref(LuaState.REGISTRYINDEX, this.statusListenerRef);
            this.statusListenerRef = -1;
        }
    }

    /**
	 * Push values table with payment status information.
	 * @param L Lua state
	 */
	static void pushPaymentStatus(
            LuaState L,
            int billingStatus,
            String creditAmount,
            String creditName,
            String messageId,
            String paymentCode,
            String priceAmount,
            String priceCurrency,
            String productName,
            String serviceId,
            String userId) {
        // keys and values are parallel arrays; a null value leaves its key out of the table, and
        // the sku slot is always null, so no sku field is ever set.
        String[] keys =   { "creditAmount", "creditName", "messageId", "paymentCode", "priceAmount", "priceCurrency", "productName", "sku", "serviceId", "userId" };
        String[] values = { creditAmount,   creditName,   messageId,   paymentCode,   priceAmount,   priceCurrency,   productName,   null,  serviceId,   userId };

		L.newTable();
		// The table's absolute index is kept so the value pushes in the loop do not shift the
		// target of setField.
		int t = L.getTop();

		// 'billingStatus' is a required argument
		L.pushNumber(billingStatus);
		L.setField(t, "billingStatus");

		for (int i = 0; i < keys.length; i++) {
		    if (null == values[i])
                continue;

            L.pushString(values[i]);
			L.setField(t, keys[i]);
		}
	}

    /**
     * Push table with service status and the list of payments stored as array entries under "payments".
     * @param L Lua state
     */
    @SuppressWarnings("unchecked")
    static void pushServiceStatus(LuaState L, int serviceStatus, String serviceId, List paymentList) {
        L.newTable();
        int t = L.getTop();
        L.pushNumber(serviceStatus);
        L.setField(t, "serviceStatus");
        L.pushString(serviceId);
        L.setField(t, "serviceId");

        L.newTable();
        int paymentsTable = L.getTop();
        if (paymentList != null) {
            // Each PaymentResponse becomes one status table built by pushPaymentStatus, its
            // numeric message id turned into a string to match the string message_id read from
            // broadcasts.
            for (PaymentResponse response : (List<PaymentResponse>) paymentList) {
                pushPaymentStatus(L, response.getBillingStatus(), response.getCreditAmount(), response.getCreditName(),
                        Long.toString(response.getMessageId()), response.getPaymentCode(), response.getPriceAmount(),
                        response.getPriceCurrency(), response.getProductName(), response.getServiceId(),
                        response.getUserId());
                // ref stores the status table on top into paymentsTable under the next free
                // integer key and pops it, so in this new table entries get keys 1, 2, 3 in list
                // order.
                L.ref(paymentsTable);
            }
        }
        // Moves the payments table on top into field payments, leaving only the outer table on the
        // stack for the caller.
        L.setField(t, "payments");
    }

    private void startStatusReceiver(LuaState L) {
	    // The dispatcher comes from the caller's Lua state; only the one captured when the
	    // receiver is first created is used for its broadcasts.
	    final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
	    synchronized(lock) {
            // At most one receiver is registered; calls while it exists do nothing.
            if (null == this.statusReceiver) {
                this.statusReceiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        PaymentStatusInfo status = new PaymentStatusInfo(intent.getExtras());
                        // call complete listener if UI was shown to user
                        SharedPreferences prefs = activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
                        // The flag tells StatusListenerRunnable whether the payment UI has already
                        // finished, which decides between delivering the status now and parking it
                        // in pendingStatus.
                        boolean uiStateChange = prefs.getBoolean("plugin.fortumo.UI_STATE_CHANGE", false);
                        activity.runOnUiThread(new StatusListenerRunnable(LuaLoader.this, uiStateChange, status, dispatcher));
                    }
                };
                // Giving paymentPermission as the broadcast permission means only senders holding
                // that permission reach this receiver.
                activity.registerReceiver(this.statusReceiver, new IntentFilter("mp.info.PAYMENT_STATUS_CHANGED"), this.paymentPermission, null);
            }
	    }
    }

    /**
     * Nulling the field after unregistering lets startStatusReceiver register a fresh receiver
     * later; calling it with none registered does nothing.
     */
    final void stopStatusReceiver() {
    	synchronized(lock) {
	        if (null != this.statusReceiver) {
	            activity.unregisterReceiver(this.statusReceiver);
	            this.statusReceiver = null;
	        }
	    }
    }

    private void stopPrefsListener() {
    	synchronized(lock) {
	        if (null != this.prefsListener) {
	            activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this.prefsListener);
	            this.prefsListener = null;
	        }
    	}
    }

	private void requirePermission(String permString) {
    	if (PackageManager.PERMISSION_GRANTED == this.activity.checkCallingOrSelfPermission(permString))
            return;
    	@SuppressWarnings("unused")
		String msg = String.format("Required permission \"%s\" is NOT granted.", permString);
    }

    private int setStatusListener(LuaState L) {
        // The old listener is always released first, so passing a non-function such as nil simply
        // removes it.
        if (-1 != this.statusListenerRef) {
            L.unref(LuaState.REGISTRYINDEX, this.statusListenerRef);
            this.statusListenerRef = -1;
        }

        try {
            // checkType raises when argument 1 is not a function; the exception is swallowed and
            // the reference stays -1.
            L.checkType(1, LuaType.FUNCTION);
            L.pushValue(1);
            this.statusListenerRef = L.ref(LuaState.REGISTRYINDEX);
        }
        catch (Exception e) {
            // do nothing
        }

        // stop status receiver when no listener is set, otherwise make sure it is running
        if (-1 == this.statusListenerRef && -1 == this.completeListenerRef)
            stopStatusReceiver();
        else
            startStatusReceiver(L);

        return 0;
    }

    private int findService(LuaState L) {
        // Built on the calling Lua thread so the callback can later send work back into this
        // runtime.
        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

        // -1 stands for no callback; FindServiceCallback carries the value either way.
        int callbackRef = -1;

        try {
            L.checkType(2, LuaType.FUNCTION);
            L.pushValue(2);
            callbackRef = L.ref(LuaState.REGISTRYINDEX);
        }
        catch (Exception e) {
            // do nothing
        }

        L.getField(1, "timeout");
        // toInteger gives 0 for a missing or non-numeric timeout, which the request replaces with
        // 2000; a timeout of 5000 is passed through as 5000.
        int timeout = L.toInteger(-1);
        L.pop(1);  // timeout

        // get serviceId and appSecret
        L.getField(1, "serviceId");
        String serviceId = L.toString(-1);
        L.pop(1);  // service

        L.getField(1, "appSecret");
        String appSecret = L.toString(-1);
        L.pop(1);  // appSecret

        // Both values must be non-empty; otherwise the call fails with IllegalArgumentException
        // and no lookup starts.
        if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(appSecret)) {
            ServiceLookup.findService(this.activity,
                    new ServiceLookup.Request(serviceId, appSecret, timeout == 0 ? 2000 : timeout), // Set request with default timeout
                    new FindServiceCallback(this, callbackRef, dispatcher));
        }
        else {
            throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
        }
        return 0;
    }

    final class FindServiceFunction implements NamedJavaFunction {

        @Override
        public final String getName() {
            return "findService";
        }

        @Override
        public final int invoke(LuaState L) {
            return findService(L);
        }
    }

    private int findPaymentHistory(LuaState L) {
        // Argument handling matches findService: optional callback at argument 2 and serviceId,
        // appSecret and timeout read from the table at argument 1.
        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

        int callbackRef = -1;

        try {
            L.checkType(2, LuaType.FUNCTION);
            L.pushValue(2);
            callbackRef = L.ref(LuaState.REGISTRYINDEX);
        }
        catch (Exception e) {
            // do nothing
        }

        L.getField(1, "timeout");
        int timeout = L.toInteger(-1);
        L.pop(1);  // timeout

        // get serviceId and appSecret
        L.getField(1, "serviceId");
        String serviceId = L.toString(-1);
        L.pop(1);  // service

        L.getField(1, "appSecret");
        String appSecret = L.toString(-1);
        L.pop(1);  // appSecret

        if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(appSecret)) {
            // FindPaymentHistoryCallback later forwards the payment list along with the service id
            // and status.
            ServiceLookup.findPaymentHistory(this.activity,
                    new ServiceLookup.Request(serviceId, appSecret, timeout == 0 ? 2000 : timeout), // Set request with default timeout
                    new FindPaymentHistoryCallback(this, callbackRef, dispatcher));
        }
        else {
            throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
        }
        return 0;
    }

    final class FindPaymentHistoryFunction implements NamedJavaFunction {

        @Override
        public final String getName() {
            return "findPaymentHistory";
        }

        @Override
        public final int invoke(LuaState L) {
            return findPaymentHistory(L);
        }
    }

    private int findPayment(LuaState L) {
        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

        int callbackRef = -1;

        try {
            L.checkType(2, LuaType.FUNCTION);
            L.pushValue(2);
            callbackRef = L.ref(LuaState.REGISTRYINDEX);
        }
        catch (Exception e) {
            // do nothing
        }

        // get product name and sanitize it
        L.getField(1, "productName");
        // The name is passed through StringUtil.toValidId before the emptiness check, so the value that is checked
        // is the converted name.
        final String productName = StringUtil.toValidId(L.toString(-1));
        L.pop(1);  // productName

        // get serviceId and appSecret
        L.getField(1, "serviceId");
        String serviceId = L.toString(-1);
        L.pop(1);  // service

        L.getField(1, "appSecret");
        String appSecret = L.toString(-1);
        L.pop(1);  // appSecret

        // All three values must be non-empty; the lookup then runs on its own FindPaymentThread
        // instead of through ServiceLookup.
        if (!TextUtils.isEmpty(productName) && !TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(appSecret)) {
            new FindPaymentThread(this, serviceId, appSecret, productName, callbackRef, dispatcher).start();
        }
        else {
            throw new IllegalArgumentException("Unable to find payment for the request. productName, serviceId and appSecret cannot be empty.");
        }

        return 0;
    }

    final class FindPaymentFunction implements NamedJavaFunction {

        @Override
        public final String getName() {
            return "findPayment";
        }

        @Override
        public final int invoke(LuaState L) {
            return findPayment(L);
        }
    }

    private int makePayment(LuaState L) {
        // Blocks a second launch during the one-second window opened at the end of this method;
        // such a call returns nothing and leaves the current listener in place.
        if (paymentInProgress)
            return 0;

        // Only one complete listener exists at a time; the previous one is dropped even if it
        // never fired.
        if (-1 != this.completeListenerRef) {
            L.unref(LuaState.REGISTRYINDEX, this.completeListenerRef);
            this.completeListenerRef = -1;
        }

        // A status parked for an earlier payment must not be delivered as this payment's result.
        pendingStatus = null;

        SharedPreferences.Editor prefsEditor = this.activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit();
        // Resetting the flag before launch means the preference listener below only reacts once
        // the payment UI sets it to true again for this payment.
        prefsEditor.putBoolean("plugin.fortumo.UI_STATE_CHANGE", false);
        PrefsUtil.applyOrCommit(prefsEditor);

        try {
            // The complete listener is optional; without a function, status goes only to the
            // status listener.
            L.checkType(2, LuaType.FUNCTION);
            L.pushValue(2);
            this.completeListenerRef = L.ref(LuaState.REGISTRYINDEX);
        }
        catch (Exception e) {
            // do nothing
        }

        // get requested payment parameters
        // most of the data should be mapped one to one to fortumo payment request object
        L.getField(1, "consumable");
        // toBoolean gives false for nil, so a table not made by newPaymentRequest (which defaults
        // consumable to true) counts as non-consumable and must carry productName.
        boolean consumable = L.toBoolean(-1);
        L.pop(1);  // consumable

        L.getField(1, "displayString");
        String displayString = L.toString(-1);
        L.pop(1);  // displayString

        L.getField(1, "creditsMultiplier");
        double creditsMultiplier = L.toNumber(-1);
        L.pop(1);  // creditsMultiplier

        L.getField(1, "icon");
        // Rounded to the nearest integer, so 2.6 becomes 3; newPaymentRequest defaults it to -1.
        int icon = (int)Math.round(L.toNumber(-1));
        L.pop(1);  // icon

        L.getField(1, "priceAmount");
        String priceAmount = L.toString(-1);
        L.pop(1);  // priceAmount

        L.getField(1, "priceCurrency");
        String priceCurrency = L.toString(-1);
        L.pop(1);  // priceCurrency

        L.getField(1, "type");
        int type = L.toInteger(-1);
        L.pop(1);  // type

        L.getField(1, "productName");
        String productName = L.toString(-1);
        L.pop(1);  // productName

        L.getField(1, "serviceId");
        String serviceId = L.toString(-1);
        L.pop(1);  // serviceId

        L.getField(1, "appSecret");
		String appSecret = L.toString(-1);
        L.pop(1);  // appSecret

        // requesting non-consumable payment without setting product name is not acceptable
		if (consumable == false && TextUtils.isEmpty(productName))
		    throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");

        // Only null is rejected here, so empty strings pass, unlike findService, which requires
        // both to be non-empty.
        if (null == serviceId || null == appSecret)
            throw new IllegalArgumentException("serviceId and appSecret must be specified.");

        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        // A non-consumable request left at type 0 is raised to 1: consumable false with type 0
        // gives 1, consumable true with type 0 stays 0, and any other type, such as 2, is kept.
        if (consumable == false && type == 0)
            builder.setType(1);
        else
            builder.setType(type);
        builder.setDisplayString(displayString);
        builder.setCreditsMultiplier(creditsMultiplier);
        builder.setIcon(icon);
        builder.setPriceAmount(priceAmount);
        builder.setPriceCurrency(priceCurrency);
        builder.setProductName(productName);
        builder.setService(serviceId, appSecret);

        // validate needed permissions
        requirePermission("android.permission.INTERNET");
        requirePermission("android.permission.ACCESS_NETWORK_STATE");
        requirePermission("android.permission.READ_PHONE_STATE");
        requirePermission("android.permission.RECEIVE_SMS");
        requirePermission("android.permission.SEND_SMS");

        // Start payment activity
        Intent intent = builder.build().toIntent(this.activity);
        // Specify what preference value should be used to indicate UI state change
        intent.putExtra("com.fortumo.android.extra.UI_FINISH_KEY", "plugin.fortumo.UI_STATE_CHANGE");

        // remove prev listener is set and set new status listener to check UI state change
        stopPrefsListener();
        // The listener captures this dispatcher and reads pendingStatus, so a status parked by
        // StatusListenerRunnable is reposted through this call's runtime.
        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
        synchronized(lock) {
            if (null == this.prefsListener) {
                this.prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                        // Only the flag turning true counts; resets to false, like the one at the
                        // start of this method, are ignored.
                        if (!key.equals("plugin.fortumo.UI_STATE_CHANGE"))
                            return;
                        if (!prefs.getBoolean("plugin.fortumo.UI_STATE_CHANGE", false))
                            return;

                        // get current status
                        PaymentStatusInfo status = pendingStatus;
                        if (status == null)
                            return;

                        try {
                            // A missing or non-numeric message id throws NumberFormatException,
                            // caught at the end, and nothing is delivered.
                            long messageId = Long.valueOf(status.messageId);
                            if (messageId <= 0)
                                return;

                            // get billing message from db
                            DatabaseHelper dbInstance = DatabaseHelper.getInstance(activity.getApplicationContext());
                            SQLiteDatabase dbReadable = dbInstance.openDatabase();
                            try {
                                // The parked status is delivered only if its stored message exists
                                // and still has the same billing status; otherwise this change
                                // delivers nothing.
                                PaymentMessage message = PaymentMessage.findById(dbReadable, messageId);
                                if (message != null && message.getBillingStatus() == status.billingStatus)
                                    // spawn the runnable to complete the status call on Corona's thread
                                    activity.runOnUiThread(new StatusListenerRunnable(LuaLoader.this, true, status, dispatcher));
                            } catch (Exception e) { }
                            finally {
                                // The database is closed on every path, including when findById
                                // throws.
                                dbInstance.closeDatabase();
                            }
                        } catch (NumberFormatException e) { }
                    }
                };
                activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this.prefsListener);
            }
        }

        // stop status receiver when no listener is set, otherwise make sure it is running
        if (-1 == this.statusListenerRef && -1 == this.completeListenerRef)
            stopStatusReceiver();
        else
            startStatusReceiver(L);

        // Set just before launch; the thread below clears it after about one second, even if its
        // sleep is interrupted.
        this.paymentInProgress = true;
        this.activity.startActivityForResult(intent, 234567);
        (new Thread() {
            @Override
            public final void run() {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    // do nothing
                }

                paymentInProgress = false;
            }
        }).start();

        return 0;
    }

    final class MakePaymentFunction implements NamedJavaFunction {

        @Override
        public final String getName() {
            return "makePayment";
        }

        @Override
        public final int invoke(LuaState L) {
            return makePayment(L);
        }
    }

    /**
     * Copies the Lua arguments at stack index 2 onward into fields of the request table at index
     * 1. Null keys are skipped without using an argument slot. For argType 0, a nil argument
     * stores nil; otherwise the check functions raise a Lua error on a wrong type.
     */
    static int pushArguments(LuaState L, String firstKey, String secondKey, int argType, Object[] argsOut) {
        // argsCount counts only non-null keys, so it gives both the Lua argument offset and the
        // argsOut slot; keys (null, "b") read argument 2 into field b and argsOut[0].
        String[] fieldKeys = { firstKey, secondKey };
        int argsCount = 0;
        for (int i = 0; i < fieldKeys.length; ++i) {
            final String fieldKey;
            if (null != (fieldKey = fieldKeys[i])) {
                // A nil string argument stores nil in the field and leaves the matching argsOut
                // slot unchanged.
                if (argType == 0 && L.isNil(2 + argsCount))
                    L.pushNil();
                else
                    // check needed param
                    switch (argType) {
                        case 0:
                            if (argsOut != null)
                                argsOut[argsCount] = L.checkString(2 + argsCount);
                            L.pushString(L.checkString(2 + argsCount));
                            break;
                        // Types 1 and 2 are handled alike: argsOut gets the checkInteger value
                        // while the field gets the full number from checkNumber.
                        case 2:
                        case 1:
                            if (argsOut != null)
                                argsOut[argsCount] = new Integer(L.checkInteger(2 + argsCount));
                            L.pushNumber(L.checkNumber(2 + argsCount));
                            break;
                        case 3:
                            if (argsOut != null)
                                argsOut[argsCount] = new Boolean(L.checkBoolean(2 + argsCount));
                            L.pushBoolean(L.checkBoolean(2 + argsCount));
                            break;
                        // An unknown type stores nil without reading the argument, yet still uses
                        // up an argument slot.
                        default:
                            L.pushNil();
                    }

                // The target is index 1, so the request table must be the first argument.
                L.setField(1, fieldKey);

                ++argsCount;
            }
        }
        return 0;
    }

    /**
     * Single-key form: argument 2 goes into fieldKey and no copy is kept.
     */
    static int pushArgument(LuaState L, String fieldKey, int argType) {
        return pushArguments(L, fieldKey, null, argType, null);
    }

    final class NewPaymentRequestFunction implements NamedJavaFunction {

        @Override
        public final String getName() {
            return "newPaymentRequest";
        }

        @Override
        public final int invoke(LuaState L) {
            // Builds a new table on each call with the defaults makePayment reads back: consumable
            // true, type 0, creditsMultiplier 1, icon -1.
            L.newTable();
            int retField = L.getTop();
            // set default payment values
            L.pushBoolean(true);
            L.setField(retField, "consumable");

            L.pushInteger(0);
            L.setField(retField, "type");

            L.pushNumber(1);
            L.setField(retField, "creditsMultiplier");

            L.pushNumber(-1);
            L.setField(retField, "icon");

            // set callback functions
            L.pushJavaFunction(new SetConsumableFunction(LuaLoader.this));
            L.setField(retField, "setConsumable");

            L.pushJavaFunction(new SetCreditsMultiplierFunction(LuaLoader.this));
            L.setField(retField, "setCreditsMultiplier");

            L.pushJavaFunction(new SetDisplayStringFunction(LuaLoader.this));
            L.setField(retField, "setDisplayString");

            L.pushJavaFunction(new SetIconFunction(LuaLoader.this));
            L.setField(retField, "setIcon");

            L.pushJavaFunction(new SetPriceAmountFunction(LuaLoader.this));
            L.setField(retField, "setPriceAmount");

            L.pushJavaFunction(new SetPriceCurrencyFunction(LuaLoader.this));
            L.setField(retField, "setPriceCurrency");

            L.pushJavaFunction(new SetProductNameFunction(LuaLoader.this));
            L.setField(retField, "setProductName");

            L.pushJavaFunction(new SetTypeFunction(LuaLoader.this));
            L.setField(retField, "setType");

            L.pushJavaFunction(new SetServiceFunction(LuaLoader.this));
            L.setField(retField, "setService");
            return 1;
        }
    }

    final class StatusListenerFunction implements NamedJavaFunction {

        @Override
        public final String getName() {
            return "setStatusChangeListener";
        }

        @Override
        public final int invoke(LuaState L) {
            return setStatusListener(L);
        }
    }

    final class LoggingFunction implements NamedJavaFunction {

        @Override
        public final String getName() {
            return "setLoggingEnabled";
        }

        @Override
        public final int invoke(LuaState L) {
            return 0;
        }
    }
}
