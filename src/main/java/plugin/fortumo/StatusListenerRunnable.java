/*
 * Delivers one payment status to Lua or holds it back. Instances are posted to the UI thread by
 * LuaLoader's broadcast receiver and by its preference listener; run either parks the status in
 * the loader's pendingStatus or sends a task to the Corona runtime thread. That task prefers the
 * complete listener over the status listener, builds the status table with
 * LuaLoader.pushPaymentStatus and calls the chosen listener with it.
 */
package plugin.fortumo;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;

final class StatusListenerRunnable implements Runnable {
    private boolean uiStateChange;
    final LuaLoader.PaymentStatusInfo status;
    private CoronaRuntimeTaskDispatcher dispatcher;
    final LuaLoader loader;

    StatusListenerRunnable(LuaLoader luaLoader, boolean uiStateChange, LuaLoader.PaymentStatusInfo paymentStatusInfo, CoronaRuntimeTaskDispatcher coronaRuntimeTaskDispatcher) {
        this.loader = luaLoader;
        this.uiStateChange = uiStateChange;
        this.status = paymentStatusInfo;
        this.dispatcher = coronaRuntimeTaskDispatcher;
    }

    @Override
    public final void run() {
        // While a makePayment callback waits and the payment UI has not finished, the status is
        // parked; the preference listener later rereads it and reposts it with uiStateChange true.
        if (this.loader.completeListenerRef != -1 && !this.uiStateChange) {
            this.loader.pendingStatus = this.status;
            return;
        }
        // A status being delivered is no longer pending, so the preference listener cannot repost
        // it.
        this.loader.pendingStatus = null;
        CoronaRuntimeTask coronaRuntimeTask = new CoronaRuntimeTask(){
            private StatusListenerRunnable outer;
            {
                this.outer = StatusListenerRunnable.this;
            }

            @Override
            public final void executeUsing(CoronaRuntime coronaRuntime) {
                try {
                    boolean listenerPushed = false;
                    LuaState luaState = coronaRuntime.getLuaState();
                    if (this.outer.loader.completeListenerRef != -1) {
                        // The complete listener is fetched first, and its reference is released
                        // before the call, so it fires at most once.
                        luaState.rawGet(LuaState.REGISTRYINDEX, this.outer.loader.completeListenerRef);
                        listenerPushed = true;
                        if (this.outer.loader.completeListenerRef != -1) {
                            luaState.unref(LuaState.REGISTRYINDEX, this.outer.loader.completeListenerRef);
                            this.outer.loader.completeListenerRef = -1;
                        }
                    } else if (this.outer.loader.statusListenerRef != -1) {
                        luaState.rawGet(LuaState.REGISTRYINDEX, this.outer.loader.statusListenerRef);
                        listenerPushed = true;
                    }
                    // With neither listener left, the broadcast receiver is removed; makePayment
                    // or setStatusChangeListener starts it again.
                    if (this.outer.loader.completeListenerRef == -1 && this.outer.loader.statusListenerRef == -1) {
                        this.outer.loader.stopStatusReceiver();
                    }
                    if (listenerPushed) {
                        LuaLoader.pushPaymentStatus(luaState, this.outer.status.billingStatus, this.outer.status.creditAmount, this.outer.status.creditName, this.outer.status.messageId, this.outer.status.paymentCode, this.outer.status.priceAmount, this.outer.status.priceCurrency, this.outer.status.productName, this.outer.status.serviceId, this.outer.status.userId);
                        // Calls the listener with one argument, the status table, and no results;
                        // any error is caught below and only printed.
                        luaState.call(1, 0);
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };
        this.dispatcher.send(coronaRuntimeTask);
    }
}
