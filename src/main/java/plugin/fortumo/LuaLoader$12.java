package plugin.fortumo;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;

import java.util.List;

import billing.lib.ey;

/**
 * Callback for findPaymentHistory. It works like the findService callback but also forwards the
 * payment list from the result.
 */
final class LuaLoader$12 implements ey.c {
    final int initialStatus;
    final CoronaRuntimeTaskDispatcher dispatcher;
    final LuaLoader loader;

    LuaLoader$12(LuaLoader luaLoader, int n, CoronaRuntimeTaskDispatcher coronaRuntimeTaskDispatcher) {
        this.loader = luaLoader;
        this.initialStatus = n;
        this.dispatcher = coronaRuntimeTaskDispatcher;
    }

    @Override
    public final void a(ey.b history) {
        final String serviceId = history.a;
        final int serviceStatus = history.b;
        // The list may be null; pushServiceStatus then produces an empty "payments" table.
        final List historyList = history.c;
        this.loader.activity.runOnUiThread(new LuaCallbackRunnable(this, serviceStatus, serviceId, historyList));
    }
}
