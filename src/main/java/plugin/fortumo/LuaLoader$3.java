package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

 final class LuaLoader$3 implements JavaFunction {
		private LuaLoader loader;

		LuaLoader$3(LuaLoader paramLuaLoader) {
			loader = paramLuaLoader;
		}

		public final int invoke(LuaState paramLuaState) {
			// Kind 2, shared with "type". String fields use 0.
			int i = 2;
			return LuaLoader.pushArgument(paramLuaState, "icon", i);
		}
	}
