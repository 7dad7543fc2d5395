package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class LuaLoader$4 implements JavaFunction {
	private LuaLoader loader;

	LuaLoader$4(LuaLoader paramLuaLoader)
	{
		loader = paramLuaLoader;
	}

	public final int invoke(LuaState paramLuaState)
	{
		// Kind 0, as for priceCurrency and productName.
		int i = 0;
		return LuaLoader.pushArgument(paramLuaState, "priceAmount", i);
	}
}
