/*
 * Runs a chain of charging actions for one payment message on a single background thread. The
 * chain begins at the service config's CCB action and follows each HttpAction's next action. When
 * a chain ends, the action queued first by enqueue is taken, and the message is saved after every
 * step. Values given to start and addParam share one map that is handed to every action. The loop
 * ends on stop, interrupt, a missing action or config, or a FetchException, which is reported to
 * the callback.
 */
package mp.lib.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import billing.lib.FetchException;
import billing.lib.WakeLockCcbAction;

public final class ActionRunner extends BaseRunner {
    /**
     * Volatile so that a stop() called from another thread is seen at the worker's next loop
     * check.
     */
    private volatile boolean stopped;
    /**
     * A concurrent queue, since enqueue runs on callers' threads while the worker thread polls it.
     */
    private Queue actionQueue = new ConcurrentLinkedQueue();
    /**
     * Synchronized because addParam can write to it while the worker thread passes the map to
     * actions.
     */
    private Map params = Collections.synchronizedMap(new HashMap());


    @Override
    public final void addParam(String key, String value) {
        params.put(key, value);
    }

    @Override
    public final void enqueue(Action action) {
        actionQueue.add(action);
    }

    @Override
    public final void start(final PaymentMessage message, final Map values) {
        super.start(message, values);
        params.putAll(values);
        thread = new Thread() {
            @Override
            public final void run() {
                Action nextAction = serviceConfig.getCcbAction();
                while (!isInterrupted()) {
                    try {
                        if (stopped || serviceConfig == null || nextAction == null)
                            break;

                        StringBuilder sb = new StringBuilder();

                        sb.append("Acting upon ").append(nextAction.getName());
                        if (nextAction instanceof HttpAction) {
                            // params holds the values passed to start() and those addParam adds.
                            nextAction.execute(serviceConfig, message, params, callback);
                            // The callback hears about a step only when the reply carried an error
                            // code or a text; a step with neither reports nothing.
                            if (callback != null && (((HttpAction) nextAction).getResultMessage() != null || ((HttpAction) nextAction).getResultCode() != null)) {
                                callback.onStatusChanged((HttpAction) nextAction, null, 0);
                            }
                            nextAction = ((HttpAction) nextAction).getNextAction();
                        } else if (nextAction instanceof WakeLockCcbAction) {
                            // The wake lock is held only for the duration of this step's execute.
                            wakeLock.acquire();
                            nextAction.execute(serviceConfig, message, params, callback);
                            nextAction = null;
                            wakeLock.release();
                        } else {
                            nextAction.execute(serviceConfig, message, params, callback);
                            nextAction = null;
                        }

                        // Queued actions are taken only once the current chain has no next step.
                        // For example, A with next B, plus a queued C, runs A, then B, then C. An
                        // action enqueued after the loop has exited is not run.
                        if (nextAction == null && actionQueue.size() > 0) {
                            nextAction = (Action) actionQueue.poll();
                        }

                        message.save(db);
                    } catch (FetchException e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                        // Setting stopped here makes the block after the loop reset the billing
                        // status to 0.
                        ActionRunner.this.stop();
                        break;
                    }
                }

                // The status change is made under the message's lock, as TriggerRunner also does
                // when it changes the status.
                synchronized (message) {
                    if (stopped) {
                        message.setBillingStatus(0);
                    }
                }
                wakeLock.finish();
            }
        };
        thread.start();
    }

    /**
     * Only raises the flag. The worker sees it at its next loop check, so an action that is
     * already executing runs to its end.
     */
    public final void stop() {
        stopped = true;
    }

    /**
     * This runner registers no receiver, so both hooks are empty.
     */
    @Override
    protected final void startReceiver() {
    }

    @Override
    protected final void stopReceiver() {
    }

}
