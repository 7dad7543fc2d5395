// Stand-in for the Corona engine's CoronaRuntime: only the member the plug-in calls (getLuaState), plus
// what a host needs to create a runtime and end it; not the real engine.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A runtime holding one LuaState. Runtimes that have not exited are kept by their LuaState, so that a
 * CoronaRuntimeTaskDispatcher made from a LuaState finds its runtime.
 */
public class CoronaRuntime {
    private static final Map<LuaState, CoronaRuntime> running = new ConcurrentHashMap<LuaState, CoronaRuntime>();

    private final LuaState luaState;

    /** Host side: a runtime with a new LuaState. */
    public CoronaRuntime() {
        luaState = new LuaState();
        running.put(luaState, this);
    }

    public LuaState getLuaState() {
        return luaState;
    }

    /** Host side: tells the runtime listeners that this runtime is exiting; its tasks are dropped from now on. */
    public void exit() {
        running.remove(luaState);
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
            listener.onExiting(this);
        }
    }

    /** The runtime that owns the LuaState, or null if it has exited. */
    static CoronaRuntime forLuaState(LuaState state) {
        return running.get(state);
    }
}
