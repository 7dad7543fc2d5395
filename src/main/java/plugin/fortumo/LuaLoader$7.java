package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class LuaLoader$7
	implements JavaFunction
{
	private LuaLoader loader;

	LuaLoader$7(LuaLoader paramLuaLoader)
	{
		loader = paramLuaLoader;
	}

	public final int invoke(LuaState paramLuaState)
	{
		Object[] arrayOfObject = new Object[1];
		arrayOfObject[0] = null;
		int i =	LuaLoader.pushArguments(paramLuaState, "type", null, 2, arrayOfObject);
		if (arrayOfObject[0] != null)
		{
			// Type 1 becomes consumable false and any other type becomes true, the inverse of
			// setConsumable.
			if (((Integer)arrayOfObject[0]).intValue() == 1) {
				paramLuaState.pushBoolean(false);
			}
			else {
				paramLuaState.pushBoolean(true);
			}
			paramLuaState.setField(1, "consumable");
		}
		return i;
	}
}
