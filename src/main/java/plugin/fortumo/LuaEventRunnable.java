package plugin.fortumo;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

/**
 * Sends one request's billing status, product name and service id to the stored Lua listener on
 * the Corona runtime thread.
 */
final class LuaEventRunnable implements Runnable {
	final LuaLoader$13 listener;
	final int requestId;
	LuaEventRunnable(LuaLoader$13 paramInt, int param) {
		this.listener = paramInt;
		this.requestId = param;
	}

	@Override
	public final void run() {
		CoronaRuntimeTask t1 = new CoronaRuntimeTask() {
			private LuaEventRunnable owner;

			{
				owner = LuaEventRunnable.this;
			}

			public final void executeUsing(CoronaRuntime runtime) {
				try {
					LuaState luaState = runtime.getLuaState();

					if (owner.listener.callbackRef != -1) {
						luaState.rawGet(-10000, owner.listener.callbackRef);
						// The registry ref is freed right after the push, so a second run finds it
						// unusable.
						luaState.unref(-10000, owner.listener.callbackRef);
						LuaLoader luaLoader = owner.listener.loader;
						// Only requestId (the billing status), productName and serviceId are filled;
						// every other event field is passed as null.
						LuaLoader.pushPaymentStatus(luaState, owner.requestId, null, null, null, null, null, null, owner.listener.productName, owner.listener.serviceId, null);
						luaState.call(1, 0);
					}
				} catch (Exception localException) {
					// Errors raised while calling the Lua listener are ignored.
				}
			}
		};
		// The listener runs later, when the runtime executes the task.
		this.listener.dispatcher.send(t1);
	}
}
