package mp.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import billing.lib.DatabaseHelper;

/**
 * Base of the runners that carry a payment out: SmsPurchaseHandler (premium SMS), TriggerRunner
 * (carrier billing) and ActionRunner (card billing). MpService drives them through the
 * PaymentEventHandler calls; a runner reports the payment back through the callback once it is
 * done.
 */
public abstract class BaseRunner implements PaymentEventHandler {
    protected Context context;
    protected SQLiteDatabase db;
    protected ServiceConfig serviceConfig;
    protected PaymentEventHandler.HandlerCallback callback;
    protected Thread thread;
    protected HttpAction currentHttpAction;
    protected PaymentMessage message;
    /** The payments this runner works on; it is its own lock. */
    protected final List<PaymentMessage> pendingMessages = new LinkedList<PaymentMessage>();
    protected final RunnerWakeLock wakeLock = new RunnerWakeLock();
    protected final Completion completion = new Completion();

    public void start(PaymentMessage message, Map params) {
        // Becomes the current payment and joins the pending list; subclasses add the actual work.
        this.message = message;
        synchronized (pendingMessages) {
            pendingMessages.add(message);
        }
    }

    public void stop() {
    }

    public void addParam(String key, String value) {
    }

    /** Queues an action where the runner takes its next one from. */
    public void enqueue(Action action) {
        // Goes into the service configuration's DCB actions, not into a list of this runner.
        serviceConfig.addDcbAction(action);
    }

    protected void startReceiver() {
    }

    protected void stopReceiver() {
    }

    @Override
    public final void onCallbackRegistered(HandlerCallback callback) {
        // MpService registers the callback after onRequest and before onPaymentUpdated.
        this.callback = callback;
    }

    /** A runner works alone: another handler is not kept. */
    @Override
    public final void onHandlerRegistered(PaymentEventHandler handler) {
    }

    @Override
    public final void onInitialize(Context context, DatabaseHelper databaseHelper) {
        this.context = context;
        // Opened here; MpService.onDestroy closes it.
        this.db = databaseHelper.openDatabase();
    }

    @Override
    public final void onMessage(String key, String value) {
        addParam(key, value);
    }

    @Override
    public final void onPaymentUpdated(PaymentMessage message, Map values) {
        // The receiver starts before start(), and a subclass overriding both sees that order.
        startReceiver();
        start(message, values);
    }

    @Override
    public final void onRequest(ServiceConfig service) {
        this.serviceConfig = service;
    }

    @Override
    public final void onReset() {
        // The work stops first, then the receiver.
        stop();
        stopReceiver();
    }

    /**
     * Reports the payment once it has a status; a payment that is not sent yet (status 0) waits,
     * for example for the person's input in a dialog.
     */
    protected final class Completion {
        public void notifyDone() {
            // A local copy, so the status check and the report see the same payment even if
            // start() swaps message.
            PaymentMessage done = message;
            // Status 0 means not sent yet, so nothing is reported.
            if (callback != null && done != null && done.getBillingStatus() != 0) {
                callback.onPayment(done);
            }
        }
    }

    /** Keeps the CPU awake while a step runs; finish() ends the run and reports it. */
    protected final class RunnerWakeLock {
        private PowerManager.WakeLock lock;

        public synchronized void acquire() {
            // Created on the first acquire; context must be set by onInitialize before then.
            if (lock == null) {
                lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mp:runner");
                // Not reference counted: one release frees it however many acquires came before,
                // so three acquires and one release leave it released.
                lock.setReferenceCounted(false);
            }
            lock.acquire();
        }

        public synchronized void release() {
            // The isHeld check lets release run when the lock was never taken or is already
            // released.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

        public void finish() {
            // The lock is released before the payment is reported.
            release();
            completion.notifyDone();
        }
    }
}
