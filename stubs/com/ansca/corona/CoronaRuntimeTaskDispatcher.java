// Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher: only the members the plug-in calls; not
// the real engine.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

/**
 * Runs tasks on the Android main looper with the runtime that owns the given LuaState. A task sent
 * after that runtime has exited is dropped.
 */
public class CoronaRuntimeTaskDispatcher {
    private final LuaState luaState;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CoronaRuntimeTaskDispatcher(LuaState luaState) {
        this.luaState = luaState;
    }

    public void send(final CoronaRuntimeTask task) {
        // Tasks run on the Android main thread here; Corona runs dispatched tasks on its runtime's
        // own thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                CoronaRuntime runtime = CoronaRuntime.forLuaState(luaState);
                if (runtime != null) {
                    task.executeUsing(runtime);
                }
            }
        });
    }
}
