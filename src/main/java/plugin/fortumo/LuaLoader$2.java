package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

final class LuaLoader$2 implements JavaFunction {
	private LuaLoader loader;

	LuaLoader$2(LuaLoader paramLuaLoader) {
		loader = paramLuaLoader;
	}

	public final int invoke(LuaState paramLuaState) {
		// Kind 0, the same as the other string fields such as priceAmount.
		int i = 0;
		return LuaLoader.pushArgument(paramLuaState, "displayString", i);
	}
}
