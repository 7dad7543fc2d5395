/*
 * Lua function that passes its call to LuaLoader.pushArgument under the icon key with code 2 and
 * returns that count.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

 final class SetIconFunction implements JavaFunction {
		private LuaLoader loader;

		SetIconFunction(LuaLoader luaLoader) {
			loader = luaLoader;
		}

		public final int invoke(LuaState L) {
			return LuaLoader.pushArgument(L, "icon", 2);
		}
	}
