/*
 * Carries a payment-history lookup result (service status, service id and payment list) to the
 * Corona runtime, where it calls the Lua listener stored in the registry and then releases its
 * registry reference.
 */
package plugin.fortumo;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.util.List;

final class LuaCallbackRunnable implements Runnable {
	final FindPaymentHistoryCallback listener;
	final int serviceStatus;
	final String serviceId;
	final List payments;
	LuaCallbackRunnable(FindPaymentHistoryCallback listener, int serviceStatus, String serviceId, List payments) {
		this.listener = listener;
		this.serviceStatus = serviceStatus;
		this.serviceId = serviceId;
		this.payments = payments;
	}

	@Override
	public final void run() {
		// The task keeps this runnable as owner, so executeUsing can read the result fields when
		// it runs.
		CoronaRuntimeTask task = new CoronaRuntimeTask() {
			private LuaCallbackRunnable owner;

			{
				this.owner = LuaCallbackRunnable.this;
			}

			public final void executeUsing(CoronaRuntime runtime) {
				try {
					LuaState luaState = runtime.getLuaState();

					// A callbackRef of -1 means no listener is stored, so nothing is pushed or
					// called.
					if (this.owner.listener.callbackRef != -1) {
						luaState.rawGet(LuaState.REGISTRYINDEX, this.owner.listener.callbackRef);
						// Releasing the registry slot right after rawGet still leaves the function
						// on the stack for the call below.
						luaState.unref(LuaState.REGISTRYINDEX, this.owner.listener.callbackRef);
						LuaLoader.pushServiceStatus(luaState, this.owner.serviceStatus, this.owner.serviceId, this.owner.payments);
						// One argument, the event built by pushServiceStatus, and no results are kept.
						luaState.call(1, 0);
					}
				} catch (Exception exception) {
					// Errors raised while calling the Lua listener are ignored.
				}
			}
		};
		// run() only hands the task to the listener's dispatcher; the Lua listener is called when
		// that task executes.
		this.listener.dispatcher.send(task);
	}
}
