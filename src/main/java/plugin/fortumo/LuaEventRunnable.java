package plugin.fortumo;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

/**
 * Sends one request's billing status, product name and service id to the stored Lua listener on
 * the Corona runtime thread.
 */
final class LuaEventRunnable implements Runnable {
	final FindPaymentThread listener;
	final int billingStatus;
	LuaEventRunnable(FindPaymentThread listener, int billingStatus) {
		this.listener = listener;
		this.billingStatus = billingStatus;
	}

	@Override
	public final void run() {
		CoronaRuntimeTask task = new CoronaRuntimeTask() {
			private LuaEventRunnable owner;

			{
				owner = LuaEventRunnable.this;
			}

			public final void executeUsing(CoronaRuntime runtime) {
				try {
					LuaState luaState = runtime.getLuaState();

					if (owner.listener.callbackRef != -1) {
						luaState.rawGet(LuaState.REGISTRYINDEX, owner.listener.callbackRef);
						// The registry ref is freed right after the push, so a second run finds it
						// unusable.
						luaState.unref(LuaState.REGISTRYINDEX, owner.listener.callbackRef);
						// Only the billing status, productName and serviceId are filled;
						// every other event field is passed as null.
						LuaLoader.pushPaymentStatus(luaState, owner.billingStatus, null, null, null, null, null, null, owner.listener.productName, owner.listener.serviceId, null);
						luaState.call(1, 0);
					}
				} catch (Exception exception) {
					// Errors raised while calling the Lua listener are ignored.
				}
			}
		};
		// The listener runs later, when the runtime executes the task.
		this.listener.dispatcher.send(task);
	}
}
