/*
 * Lua function that passes its call to LuaLoader.pushArgument under the priceCurrency key with
 * code 0 and returns that count.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class SetPriceCurrencyFunction
	implements JavaFunction
{
	private LuaLoader loader;

	SetPriceCurrencyFunction(LuaLoader luaLoader)
	{
		loader = luaLoader;
	}

	public final int invoke(LuaState L)
	{
		return LuaLoader.pushArgument(L, "priceCurrency", 0);
	}
}
