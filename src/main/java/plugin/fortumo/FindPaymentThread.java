/*
 * Runs on its own thread to ask MpUtils for the non-consumable payment status of one product under
 * a service id and secret. It then posts a LuaEventRunnable on the activity's UI thread, carrying
 * this thread object and the status as an int.
 */
package plugin.fortumo;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;

import mp.MpUtils;

	final class FindPaymentThread extends Thread {
	  final String serviceId;

	  FindPaymentThread(LuaLoader loader, String serviceId, String appSecret, String productName, int callbackRef, CoronaRuntimeTaskDispatcher dispatcher) {
		  this.loader = loader;
		  this.serviceId = serviceId;
		  this.appSecret = appSecret;
	      this.productName = productName;
		  this.callbackRef = callbackRef;
		  this.dispatcher = dispatcher;
	    }

	  private String appSecret;
	  final String productName;
	  final int callbackRef;
	  final CoronaRuntimeTaskDispatcher dispatcher;
	  final LuaLoader loader;

	   @Override
	   public final void run() {
		// This call is made on the worker thread, and only the resulting int crosses over to the
		// UI thread.
		int billingStatus = MpUtils.getNonConsumablePaymentStatus(loader.activity, serviceId, appSecret, productName);
	    loader.activity.runOnUiThread(new LuaEventRunnable(this, billingStatus));
	  }
}
