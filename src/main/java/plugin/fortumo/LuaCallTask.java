package plugin.fortumo;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

/**
 * Sends a task to the Lua runtime that calls the function stored under source.initialStatus once
 * with a status event.
 */
final class LuaCallTask implements Runnable {
  final int ref;
  final String eventName;

  LuaCallTask(LuaLoader$11 paramSource, int paramRef, String paramEventName) {
    source = paramSource;
    this.ref = paramRef;
    this.eventName = paramEventName;
  }

  final LuaLoader$11 source;

  @Override
  public final void run() {
    CoronaRuntimeTask localCoronaRuntimeTask = new CoronaRuntimeTask() {
      public final void executeUsing(CoronaRuntime paramCoronaRuntime) {
        try {
          LuaState localLuaState = paramCoronaRuntime.getLuaState();
          // -1 means no function was stored, and nothing is called.
          if (source.initialStatus != -1) {
            localLuaState.rawGet(-10000, source.initialStatus);
            // Released as soon as the function is pushed, so each stored reference serves a single
            // call.
            localLuaState.unref(-10000, source.initialStatus);

            LuaLoader.pushServiceStatus(localLuaState, ref, eventName, null);
            // One argument, the event, is passed and no results are kept. Any exception is caught
            // and dropped.
            localLuaState.call(1, 0);
          }
        } catch (Exception localException) {
          return;
        }
      }
    };
    source.dispatcher.send(localCoronaRuntimeTask);
  }
}
