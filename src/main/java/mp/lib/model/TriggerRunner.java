/*
 * Runs a service's DCB actions one at a time on a background thread, polling them from the service
 * config until none are left. Each step resets the message's billing status and saves it, and
 * copies matching runner values into HTTP steps. It then either executes the action or, for an SMS
 * subscription step, parks it in pendingTriggers for the SMS receiver to match. The thread blocks
 * on this runner while a reply's form awaits input from addParam or stop, and on lock while only
 * triggers remain. A FetchException after a confirm step marks the run stopped, and the config's
 * cancel action then runs on a separate thread.
 */
package mp.lib.model;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import billing.lib.DcbSubscription;
import billing.lib.PaymentResponseParser;
import billing.lib.FetchException;
import billing.lib.PrimaryValueHolder;
import billing.lib.WakeLockDcbAction;
import billing.lib.WakeLockDcbStep;
import mp.Statistics;

public final class TriggerRunner extends BaseRunner {
    /**
     * The monitor for the wait while only SMS triggers remain; it is kept apart from the runner's
     * own monitor, which is used for form input.
     */
    final Object lock = new Object();
    /**
     * Subscription steps waiting for a matching SMS, added by the worker thread.
     */
    List<DcbSubscription> pendingTriggers = new ArrayList<DcbSubscription>();
    private volatile boolean stopped;
    private SmsReceiver smsReceiver = null;
    /**
     * Filled only by addParam; start does not copy its map into it. Synchronized because addParam
     * runs on other threads.
     */
    private Map params = Collections.synchronizedMap(new HashMap());

    @Override
    public final void start(final PaymentMessage message, final Map params) {
        super.start(message, params);
        thread = new Thread() {
            @Override
            public final void run() {
                boolean isConfirmAction = false;
                while (!isInterrupted()) {
                    try {
                        // The loop ends once the run is stopped, the config is missing, or no DCB
                        // action is left at the top of a pass.
                        if (!stopped && serviceConfig != null && serviceConfig.getDcbActionCount() > 0) {
                            synchronized (message) {
                                // The status is reset to 0 and saved before each step, under the
                                // message's lock.
                                message.setBillingStatus(0);
                                message.save(db);
                            }

                            Action action = serviceConfig.pollDcbAction();
                            {
                                HashMap eventParams;
                                (eventParams = new HashMap()).put("name", action.getName());
                                eventParams.put("type", action.getClass().getName());
                                Statistics.logEventWithParams("DCB action", eventParams);
                            }
                            String name = action.getName();
                            StringBuilder builder = new StringBuilder();
                            builder.append("Acting upon ").append(action.getName());
                            // Only a step named start, in any case, gets mcc and mnc from the SIM
                            // operator info, and only when a context is set.
                            if (context != null && name.equalsIgnoreCase("start")) {
                                PrimaryValueHolder operatorInfo = PaymentResponseParser.getSimOperatorInfo(context);
                                action.addParam(new Action.ActionParam("mcc", operatorInfo.getPrimary(), true, null));
                                action.addParam(new Action.ActionParam("mnc", operatorInfo.getSecondary(), true, null));
                            }
                            if (action instanceof HttpAction) {
                                currentHttpAction = (HttpAction) action;
                                Set keySet = TriggerRunner.this.params.keySet();
                                // Iterating a synchronized map's key set requires holding the
                                // map's own lock; otherwise addParam could change the map
                                // mid-loop.
                                synchronized (TriggerRunner.this.params) {
                                    HttpAction httpAction = (HttpAction) action;

                                    for (String key : (Set<String>) keySet) {
                                        // Only keys the action already declares are copied,
                                        // replacing the declared param with the runner's value.
                                        // For example, a runner value for pin reaches the step
                                        // only if the step has a pin param.
                                        if (httpAction.getParam(key) != null)
                                            httpAction.addParam(new Action.ActionParam(key, (String) TriggerRunner.this.params.get(key), true, null));
                                    }
                                }
                            }
                            // Remembered so that a later FetchException, in this step or any step
                            // after it, counts as a failed confirm.
                            if ("confirm".equalsIgnoreCase(action.getName())) isConfirmAction = true;

                            // Without a registered receiver, a subscription step is executed like
                            // any other action.
                            if (action instanceof DcbSubscription && smsReceiver != null) {
                                builder.setLength(0);
                                builder.append("Waiting for trigger[").append(action.getName()).append("][").append(((DcbSubscription) action).getKeyword()).append("]");
                                pendingTriggers.add((DcbSubscription) action);
                                smsReceiver.setListener(receiverCallback);
                            } else if (!(action instanceof WakeLockDcbAction) && !(action instanceof WakeLockDcbStep)) {
                                // Extra values are passed as null; HTTP steps already had the
                                // runner's values copied into their params above.
                                action.execute(serviceConfig, message, null, callback);
                            } else {
                                wakeLock.acquire();
                                action.execute(serviceConfig, message, null, callback);
                                wakeLock.release();
                            }

                            // A reply's next action is a form for the person: the steps wait
                            // until its input has come in through addParam (or stop() is called).
                            if (action instanceof HttpAction && ((HttpAction) action).getNextAction() != null) {
                                // The next action is executed while holding the runner's monitor.
                                // An addParam or stop that arrives meanwhile blocks until wait
                                // releases the monitor, so its notifyAll cannot be missed.
                                synchronized (TriggerRunner.this) {
                                    ((HttpAction) action).getNextAction().execute(serviceConfig, message, null, callback);
                                    try {
                                        TriggerRunner.this.wait();
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }

                            // only triggers are left: wait until the receiver wakes us up. The
                            // check is made under lock, so a trigger action queued right after it
                            // still has its notify reach the wait.
                            synchronized (lock) {
                                if (serviceConfig != null && serviceConfig.getDcbActionCount() == 0 && !pendingTriggers.isEmpty()) {
                                    try {
                                        lock.wait();

                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    } catch (FetchException e) {
                        // Only a failure after a confirm step sets stopped; any other failure just
                        // ends the loop.
                        if (isConfirmAction) stopped = true;
                        break;
                    }
                }

                synchronized (message) {
                    // Reached either through the FetchException path after confirm, or through
                    // stop() once a confirm step has run.
                    if (isConfirmAction && stopped) {
                        message.setBillingStatus(0);
                        // Captured in a final local for use by the inner thread.
                        final ServiceConfig config = serviceConfig;
                        // The cancel action runs on its own thread, so this thread goes on to save
                        // the message and finish the wake lock without waiting for it.
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                if (stopped) {
                                    Action cancelAction = config.getCancelAction();
                                    try {
                                        cancelAction.execute(config, message, null, callback);
                                    } catch (FetchException e) {
                                    }
                                }
                            }
                        }).start();
                    }
                }
                // Saved on every exit, after any status reset above.
                message.save(db);
                wakeLock.finish();
            }
        };
        thread.start();
    }

    @Override
    public final void stopReceiver() {
        if (smsReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored, and the field is cleared either way.
                context.getApplicationContext().unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException _ex) {
            }
            smsReceiver = null;
        }
    }

    @Override
    public final void startReceiver() {
        // Does nothing while a receiver is held, so repeated calls register it only once.
        if (smsReceiver != null)
            return;
        smsReceiver = new SmsReceiver();
        // Registered on the application context, the same one stopReceiver unregisters from.
        context.getApplicationContext().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    /** Also lets the steps waiting for a form's input go on. */
    @Override
    public final synchronized void addParam(String key, String value) {
        params.put(key, value);
        notifyAll();
    }

    public final synchronized void stop() {
        // Besides raising the flag, this wakes a worker waiting for form input. A worker waiting
        // on lock is not woken by this notifyAll, since it waits on a different monitor.
        stopped = true;
        notifyAll();
    }

    /**
     * Built with this runner and set as the receiver's listener each time a subscription step is
     * parked.
     */
    private SmsReceiver.DcbMatcher receiverCallback = new SmsReceiver.DcbMatcher(this);

}
