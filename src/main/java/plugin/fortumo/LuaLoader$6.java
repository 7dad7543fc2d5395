package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class LuaLoader$6
	implements JavaFunction
{
	private LuaLoader loader;

	LuaLoader$6(LuaLoader paramLuaLoader)
	{
		loader = paramLuaLoader;
	}

	public final int invoke(LuaState paramLuaState)
	{
		// Kind 0, passed inline, the same as the other string fields.
		return LuaLoader.pushArgument(paramLuaState, "productName", 0);
	}
}
