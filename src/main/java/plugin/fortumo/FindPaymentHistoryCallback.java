/*
 * Receives a ServiceLookup payment-history result started by LuaLoader.findPaymentHistory and
 * passes its service id, status and payment list, with the saved Lua callback reference and
 * dispatcher, to a LuaCallbackRunnable run on the activity's UI thread.
 */
package plugin.fortumo;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;

import java.util.List;

import billing.lib.ServiceLookup;

final class FindPaymentHistoryCallback implements ServiceLookup.Callback {
    /**
     * Registry reference to the Lua callback, or -1 when the second argument was not a function.
     */
    final int callbackRef;
    final CoronaRuntimeTaskDispatcher dispatcher;
    final LuaLoader loader;

    FindPaymentHistoryCallback(LuaLoader luaLoader, int callbackRef, CoronaRuntimeTaskDispatcher coronaRuntimeTaskDispatcher) {
        this.loader = luaLoader;
        this.callbackRef = callbackRef;
        this.dispatcher = coronaRuntimeTaskDispatcher;
    }

    @Override
    public final void onResult(ServiceLookup.Result history) {
        final String serviceId = history.serviceId;
        final int serviceStatus = history.serviceStatus;
        final List historyList = history.payments;
        this.loader.activity.runOnUiThread(new LuaCallbackRunnable(this, serviceStatus, serviceId, historyList));
    }
}
