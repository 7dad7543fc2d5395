/*
 * Counterpart of SetConsumableFunction: it sets type through LuaLoader.pushArguments. When a value
 * comes back, it also writes consumable into the table at stack index 1: false for type 1 and true
 * for any other type.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class SetTypeFunction
	implements JavaFunction
{
	private LuaLoader loader;

	SetTypeFunction(LuaLoader luaLoader)
	{
		loader = luaLoader;
	}

	public final int invoke(LuaState L)
	{
		Object[] argsOut = new Object[1];
		int result = LuaLoader.pushArguments(L, "type", null, 2, argsOut);
		if (argsOut[0] != null)
		{
			if (((Integer)argsOut[0]).intValue() == 1) {
				L.pushBoolean(false);
			}
			else {
				L.pushBoolean(true);
			}
			L.setField(1, "consumable");
		}
		return result;
	}
}
