package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

    final class LuaLoader$15 implements JavaFunction {
    private LuaLoader loader;

    LuaLoader$15(LuaLoader paramLuaLoader)
    {
      loader = paramLuaLoader;
    }

    /**
     * Reads up to 3 arguments, starting with "consumable". If pushArguments left a Boolean in the
     * slot, it is mirrored as "type": true gives 0, false gives 1.
     */
    public final int invoke(LuaState paramLuaState)
    {
      Object[] arrayOfObject = new Object[1];
      arrayOfObject[0] = null;
      int i = 3;
      int j = LuaLoader.pushArguments(paramLuaState, "consumable", null, i, arrayOfObject);
      if (arrayOfObject[0] != null) {
        if (((Boolean)arrayOfObject[0]).booleanValue()) {
          paramLuaState.pushNumber(0.0D);
        } else {
          paramLuaState.pushNumber(1.0D);
        }
        paramLuaState.setField(1, "type");
      }
      return j;
    }
  }
