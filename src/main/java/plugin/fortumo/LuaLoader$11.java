package plugin.fortumo;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;

import billing.lib.ey;

/**
 * Callback for findService. It carries the Lua callback reference and hands the result to the UI
 * thread.
 */
final class LuaLoader$11 implements ey.c {
    final int initialStatus;
    final CoronaRuntimeTaskDispatcher dispatcher;
    final LuaLoader loader;

    LuaLoader$11(LuaLoader luaLoader, int n, CoronaRuntimeTaskDispatcher coronaRuntimeTaskDispatcher) {
        this.loader = luaLoader;
        this.initialStatus = n;
        this.dispatcher = coronaRuntimeTaskDispatcher;
    }

    @Override
    public final void a(ey.b serviceInfo) {
        final String serviceId = serviceInfo.a;
        final int serviceStatus = serviceInfo.b;
        // Only the service id and status are forwarded; the callback runs on the UI thread.
        this.loader.activity.runOnUiThread(new LuaCallTask(this, serviceStatus, serviceId));
    }
}
