package mp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import billing.lib.BaseDialog;
import billing.lib.DatabaseHelper;
import billing.lib.FetchException;
import billing.lib.PausableCountdown;
import mp.lib.model.Action;
import mp.lib.model.ActionRunner;
import mp.lib.model.BaseRunner;
import mp.lib.model.HttpAction;
import mp.lib.model.PaymentEventHandler;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceConfig;
import mp.lib.model.SmsPurchaseHandler;
import mp.lib.model.TriggerRunner;

/**
 * Carries a payment out for MpActivity. It holds the service configuration that the activity
 * starts it with, runs the payment with the runner of the service's billing type (premium SMS,
 * carrier billing or card billing) and calls the activity back on the main thread. A payment that
 * is not settled within the service's timeout is reported as it stands; the clock stops while a
 * dialog waits for the person.
 */
public final class MpService extends Service {

    public final class LocalBinder extends Binder {
        public MpService getService(MpActivity activity) {
            // Binding is local, so the caller gets this instance directly.
            return MpService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Bound to the main looper, so the activity is called on the main thread whichever thread
     * reports.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Synchronized because submitParams writes it while action threads read it.
     */
    private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());
    private PaymentEventHandler.HandlerCallback callback;
    private ServiceConfig serviceConfig;
    private BaseRunner runner;
    private PaymentMessage message;
    private PausableCountdown countdown;
    /**
     * Guards onPayment so a payment is reported once; sendPayment sets it back to false.
     */
    private boolean reported;

    /**
     * Hands the runners' reports to the activity on the main thread. The payment is reported, and
     * its status broadcast, only once.
     */
    private final PaymentEventHandler.HandlerCallback reporter = new PaymentEventHandler.HandlerCallback() {
        @Override
        public void onError(final FetchException error) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }

        @Override
        public void onActionBuilder(final BaseDialog builder) {
            if (countdown != null) {
                // The clock stops while a dialog waits; submitParams or run resumes it.
                countdown.pause();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onActionBuilder(builder);
                }
            });
        }

        @Override
        public void onPayment(final PaymentMessage payment) {
            // Check and set under one lock, so the clock thread and a runner reporting together
            // still report once.
            synchronized (MpService.this) {
                if (reported) {
                    return;
                }
                reported = true;
            }
            if (countdown != null) {
                // If this wakes the clock thread, that thread's own onPayment call returns at the
                // reported check.
                countdown.signal();
            }
            if (payment != null) {
                payment.broadcastStatusChange(MpService.this);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onPayment(payment);
                }
            });
        }

        @Override
        public void onStatusChanged(final HttpAction action, final PaymentMessage payment, final int requestId) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onStatusChanged(action, payment, requestId);
                }
            });
        }
    };

    private void post(final Runnable call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // callback is read at delivery time; reports posted while no activity is attached
                // are dropped.
                if (callback != null) {
                    call.run();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start with the extra replaces the configuration; otherwise the previous one
        // stays.
        if (intent != null && intent.hasExtra("com.fortumo.android.extra.SERVICE")) {
            serviceConfig = new ServiceConfig(this, intent.getBundleExtra("com.fortumo.android.extra.SERVICE"));
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runner != null) {
            runner.onReset();
            // Closes the database opened in the runner's onInitialize.
            DatabaseHelper.getInstance(this).closeDatabase();
            runner = null;
        }
        if (countdown != null) {
            countdown.signal();
        }
        super.onDestroy();
    }

    public void setCallback(PaymentEventHandler.HandlerCallback callback) {
        this.callback = callback;
    }

    public PaymentEventHandler.HandlerCallback getCallback() {
        return callback;
    }

    /**
     * Pays with the runner of the service's billing type: 1 carrier billing, 4 card billing, any
     * other premium SMS.
     */
    public void sendPayment(final PaymentMessage message) {
        this.message = message;
        reported = false;
        // serviceConfig must already be set by onStartCommand.
        int mode = serviceConfig.getDcbMode();
        // For example, mode 1 gives TriggerRunner, mode 4 ActionRunner, and 0 or 2
        // SmsPurchaseHandler.
        runner = mode == 1 ? new TriggerRunner() : mode == 4 ? new ActionRunner() : new SmsPurchaseHandler();
        // The configuration and the reporter are in place before onPaymentUpdated starts the run,
        // so the first report has a receiver.
        runner.onInitialize(this, DatabaseHelper.getInstance(this));
        runner.onRequest(serviceConfig);
        runner.onCallbackRegistered(reporter);
        // The timeout is in seconds; 30 gives 30000 ms. The long multiply keeps large values from
        // overflowing int.
        countdown = new PausableCountdown(serviceConfig.getTimeout() * 1000L);
        // Local copy, so this thread waits on this payment's countdown even if a later sendPayment
        // replaces the field.
        final PausableCountdown clock = countdown;
        new Thread() {
            @Override
            public void run() {
                try {
                    clock.await();
                } catch (InterruptedException e) {
                    // Interrupted: nothing is reported.
                    return;
                }
                // On expiry the payment is reported as it stands; if it was already reported, this
                // returns at once.
                reporter.onPayment(message);
            }
        }.start();
        runner.onPaymentUpdated(message, params);
    }

    /** Stops the runner and reports the payment with the status it has reached. */
    public void cancelPayment(PaymentMessage message) {
        if (runner != null) {
            runner.onReset();
        }
        // If the payment was already reported, this does nothing.
        reporter.onPayment(message);
    }

    /** Runs an action that a step or a dialog produced. */
    public void executeAction(final Action action) {
        run(action, message, 0);
    }

    /** Runs a dialog's HTTP step; the reply is reported with the given request id. */
    public void executeHttpAction(HttpAction action, PaymentMessage message, int requestId) {
        run(action, message, requestId);
    }

    /**
     * Hands the person's input to the runner and to the steps that follow, and restarts the clock.
     * A runner waiting for the input on its own monitor goes on once all of it is in.
     */
    public void submitParams(Map params) {
        BaseRunner runner = this.runner;
        // Every entry is handed over inside one lock on the runner; with no runner, this service
        // is the lock.
        synchronized (runner != null ? runner : this) {
            for (Object item : params.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                // Keys and values must be Strings, or the casts throw.
                this.params.put((String) entry.getKey(), (String) entry.getValue());
                if (runner != null) {
                    runner.onMessage((String) entry.getKey(), (String) entry.getValue());
                }
            }
        }
        if (countdown != null) {
            countdown.resume();
        }
    }

    private void run(final Action action, final PaymentMessage payment, final int requestId) {
        if (countdown != null) {
            // The person acted, so the clock runs again.
            countdown.resume();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // The action gets the shared params, including submitted input.
                    action.execute(serviceConfig, payment, params, reporter);
                    if (payment != null) {
                        // Saved after the action so its changes persist; the database is opened
                        // and closed around each save.
                        payment.save(DatabaseHelper.getInstance(MpService.this).openDatabase());
                        DatabaseHelper.getInstance(MpService.this).closeDatabase();
                    }
                    if (action instanceof HttpAction) {
                        // Reported only after the action and the save succeed; executeAction
                        // passes request id 0.
                        reporter.onStatusChanged((HttpAction) action, payment, requestId);
                    }
                } catch (FetchException e) {
                    // On failure the payment is not saved and no status change is reported.
                    reporter.onError(e);
                }
            }
        }.start();
    }
}
