/*
 * A Lua function that forwards to LuaLoader.pushArguments with the keys serviceId and appSecret,
 * kind 0, and null.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class SetServiceFunction
	implements JavaFunction
{
	private LuaLoader loader;

	SetServiceFunction(LuaLoader luaLoader)
	{
		loader = luaLoader;
	}

	public final int invoke(LuaState L)
	{
		return LuaLoader.pushArguments(L, "serviceId", "appSecret", 0, null);
	}
}
