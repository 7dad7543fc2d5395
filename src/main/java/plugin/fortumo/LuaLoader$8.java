package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class LuaLoader$8
	implements JavaFunction
{
	private LuaLoader loader;

	LuaLoader$8(LuaLoader paramLuaLoader)
	{
		loader = paramLuaLoader;
	}

	public final int invoke(LuaState paramLuaState)
	{
		// Two named fields, serviceId then appSecret, with kind 0 and no output slot.
		return LuaLoader.pushArguments(paramLuaState, "serviceId", "appSecret", 0, null);
	}
}
