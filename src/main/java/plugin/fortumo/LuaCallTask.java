/*
 * Moves a service lookup result from the thread that runs this Runnable onto the Lua runtime's own
 * thread through the dispatcher of the FindServiceCallback that created it. The status and the
 * service id are captured when the task is built, and the registry reference is read from the
 * source when the task executes.
 */
package plugin.fortumo;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

/**
 * Sends a task to the Lua runtime that calls the function stored under source.callbackRef once
 * with a status event.
 */
final class LuaCallTask implements Runnable {
  final int serviceStatus;
  final String serviceId;

  LuaCallTask(FindServiceCallback source, int serviceStatus, String serviceId) {
    this.source = source;
    this.serviceStatus = serviceStatus;
    this.serviceId = serviceId;
  }

  final FindServiceCallback source;

  @Override
  public final void run() {
    CoronaRuntimeTask task = new CoronaRuntimeTask() {
      public final void executeUsing(CoronaRuntime runtime) {
        try {
          LuaState luaState = runtime.getLuaState();
          // A reference of -1 means no Lua function was stored, so nothing is called.
          if (source.callbackRef != -1) {
            luaState.rawGet(LuaState.REGISTRYINDEX, source.callbackRef);
            // The function is pushed first and then freed from the registry, so each reference can
            // be called at most once.
            luaState.unref(LuaState.REGISTRYINDEX, source.callbackRef);

            LuaLoader.pushServiceStatus(luaState, serviceStatus, serviceId, null);
            // This passes one argument, the event pushed just above, and takes no results.
            luaState.call(1, 0);
          }
        } catch (Exception exception) {
          return;
        }
      }
    };
    // The body of executeUsing runs later, on the runtime's thread, and not here.
    source.dispatcher.send(task);
  }
}
