package plugin.fortumo;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.util.List;

/**
 * Carries one request's result from a non-Lua thread into a task that calls the stored Lua
 * listener once on the Corona runtime thread.
 */
final class LuaCallbackRunnable implements Runnable {
	final LuaLoader$12 listener;
	final int requestId;
	final String payload;
	final List extras;
	LuaCallbackRunnable(LuaLoader$12 paramInt, int param, String paramString, List paramList) {
		this.listener = paramInt;
		this.requestId = param;
		this.payload = paramString;
		this.extras = paramList;
	}

	@Override
	public final void run() {
		CoronaRuntimeTask q1 = new CoronaRuntimeTask() {
			private LuaCallbackRunnable owner;

			{
				this.owner = LuaCallbackRunnable.this;
			}

			public final void executeUsing(CoronaRuntime runtime) {
				try {
					LuaState luaState = runtime.getLuaState();

					// A ref of -1 means no listener is stored, so nothing is pushed or called.
					if (this.owner.listener.initialStatus != -1) {
						luaState.rawGet(-10000, this.owner.listener.initialStatus);
						// Pushes the function first, then frees the ref, so the listener can fire
						// only once.
						luaState.unref(-10000, this.owner.listener.initialStatus);
						LuaLoader luaLoader = this.owner.listener.loader;
						LuaLoader.pushServiceStatus(luaState, this.owner.requestId, this.owner.payload, this.owner.extras);
						// One argument, the event built by pushServiceStatus, and no results are kept.
						luaState.call(1, 0);
					}
				} catch (Exception localException) {
					// Errors raised while calling the Lua listener are ignored.
				}
			}
		};
		// Lua state is touched only inside the task, never on this thread.
		this.listener.dispatcher.send(q1);
	}
}
