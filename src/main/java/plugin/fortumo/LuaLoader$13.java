package plugin.fortumo;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;

import mp.MpUtils;

	/**
	 * Worker thread that queries the non-consumable payment status away from the UI thread, then
	 * hands that status to the UI thread in a LuaEventRunnable.
	 */
	final class LuaLoader$13 extends Thread {
	  final String serviceId;

	  LuaLoader$13(LuaLoader paramLoader, String paramServiceId, String paramAppSecret, String paramProductName, int paramCallbackRef, CoronaRuntimeTaskDispatcher paramDispatcher) {
		  loader = paramLoader;
		  serviceId = paramServiceId;
		  appSecret = paramAppSecret;
	      productName = paramProductName;
		  callbackRef = paramCallbackRef;
		  dispatcher = paramDispatcher;
	    }

	  private String appSecret;
	  final String productName;
	  final int callbackRef;
	  final CoronaRuntimeTaskDispatcher dispatcher;
	  final LuaLoader loader;

	   @Override
	   public final void run() {
		// Runs on this worker thread; only the posted LuaEventRunnable touches the UI thread.
		int billingStatus = MpUtils.getNonConsumablePaymentStatus(loader.activity, serviceId, appSecret, productName);
	    loader.activity.runOnUiThread(new LuaEventRunnable(this, billingStatus));
	  }
}
