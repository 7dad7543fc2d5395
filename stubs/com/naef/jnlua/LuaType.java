// Stand-in for JNLua's LuaType: only the constant the plug-in uses; not the real library.
package com.naef.jnlua;

import org.luaj.vm2.LuaValue;

/**
 * Lua value types, as LuaState.checkType expects them. Each constant carries LuaJ's type code.
 */
public enum LuaType {
    /**
     * JNLua's LuaType also has NIL, STRING, TABLE and others; this stub has only FUNCTION.
     */
    FUNCTION(LuaValue.TFUNCTION);

    final int code;

    LuaType(int code) {
        this.code = code;
    }
}
