/*
 * Lua function that sets the consumable argument through LuaLoader.pushArguments. When a value
 * comes back, it also writes the matching type field into the table at stack index 1: true gives
 * type 0 and false gives type 1.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

    final class SetConsumableFunction implements JavaFunction {
    private LuaLoader loader;

    SetConsumableFunction(LuaLoader luaLoader)
    {
      loader = luaLoader;
    }

    public final int invoke(LuaState L)
    {
      Object[] argsOut = new Object[1];
      int result = LuaLoader.pushArguments(L, "consumable", null, 3, argsOut);
      if (argsOut[0] != null) {
        if (((Boolean)argsOut[0]).booleanValue()) {
          L.pushNumber(0.0D);
        } else {
          L.pushNumber(1.0D);
        }
        L.setField(1, "type");
      }
      return result;
    }
  }
