package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

	final class LuaLoader$16
	implements JavaFunction
	{
		private LuaLoader loader;

		LuaLoader$16(LuaLoader paramLuaLoader)
		{
			loader = paramLuaLoader;
		}

		public final int invoke(LuaState paramLuaState)
		{
			// Field kind 1 is used only here. String fields use 0, and "icon" and "type" use 2.
			int i = 1;
			return LuaLoader.pushArgument(paramLuaState, "creditsMultiplier", i);
		}
	}
