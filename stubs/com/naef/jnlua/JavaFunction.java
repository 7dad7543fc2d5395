// Stand-in for JNLua's JavaFunction: only the member the plug-in calls; not the real library.
package com.naef.jnlua;

/**
 * A Java function that Lua can call. It reads its arguments from the LuaState stack (index 1 is the
 * first argument), pushes its results and returns how many it pushed.
 */
public interface JavaFunction {
    int invoke(LuaState L);
}
