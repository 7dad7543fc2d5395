// Stand-in for JNLua's NamedJavaFunction: only the members the plug-in calls; not the real library.
package com.naef.jnlua;

/**
 * A Java function with the name under which LuaState.register puts it into a module table.
 */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
