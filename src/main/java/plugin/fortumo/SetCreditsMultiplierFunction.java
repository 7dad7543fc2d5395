package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

	final class SetCreditsMultiplierFunction
	implements JavaFunction
	{
		private LuaLoader loader;

		SetCreditsMultiplierFunction(LuaLoader luaLoader)
		{
			loader = luaLoader;
		}

		/**
		 * The returned count is the number of values handed back to Lua.
		 */
		public final int invoke(LuaState L)
		{
			// Field kind 1 is used only here. String fields use 0, and "icon" and "type" use 2.
			return LuaLoader.pushArgument(L, "creditsMultiplier", 1);
		}
	}
