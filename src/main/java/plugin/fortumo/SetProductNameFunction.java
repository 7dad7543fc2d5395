/*
 * A Lua function that forwards to LuaLoader.pushArgument with the key productName and field kind
 * 0.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class SetProductNameFunction
	implements JavaFunction
{
	private LuaLoader loader;

	SetProductNameFunction(LuaLoader luaLoader)
	{
		loader = luaLoader;
	}

	public final int invoke(LuaState L)
	{
		return LuaLoader.pushArgument(L, "productName", 0);
	}
}
