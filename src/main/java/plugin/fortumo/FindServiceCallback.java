/*
 * Receives the result of a ServiceLookup.findService request started by LuaLoader.findService and
 * posts its service id and status, with the saved callback reference and dispatcher, to a
 * LuaCallTask on the activity's UI thread.
 */
package plugin.fortumo;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;

import billing.lib.ServiceLookup;

final class FindServiceCallback implements ServiceLookup.Callback {
    /**
     * Registry reference of findService's second argument, or -1 when it was not a function.
     */
    final int callbackRef;
    final CoronaRuntimeTaskDispatcher dispatcher;
    final LuaLoader loader;

    FindServiceCallback(LuaLoader luaLoader, int callbackRef, CoronaRuntimeTaskDispatcher coronaRuntimeTaskDispatcher) {
        this.loader = luaLoader;
        this.callbackRef = callbackRef;
        this.dispatcher = coronaRuntimeTaskDispatcher;
    }

    @Override
    public final void onResult(ServiceLookup.Result serviceInfo) {
        final String serviceId = serviceInfo.serviceId;
        final int serviceStatus = serviceInfo.serviceStatus;
        this.loader.activity.runOnUiThread(new LuaCallTask(this, serviceStatus, serviceId));
    }
}
