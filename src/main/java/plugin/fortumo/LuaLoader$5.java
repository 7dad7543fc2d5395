package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class LuaLoader$5
	implements JavaFunction
{
	private LuaLoader loader;

	LuaLoader$5(LuaLoader paramLuaLoader)
	{
		loader = paramLuaLoader;
	}

	public final int invoke(LuaState paramLuaState)
	{
		// Kind 0, matching the other string fields.
		int i = 0;
		return LuaLoader.pushArgument(paramLuaState, "priceCurrency", i);
	}
}
