/*
 * Looks up the non-consumable payment status on a worker thread and then reports it on the UI
 * thread. It builds an Intent with result extras for the status, the product name and the service
 * id, plus the secret. That Intent is wrapped in PaymentResponseImpl through its Intent
 * constructor and handed to the native OnStatusChangeCallback with the caller's listener id.
 */
package plugin.fortumo;

import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderActivity;

import mp.MpUtils;

	final class S3EFindPaymentThread extends Thread {
		final String appSecret;
		final String productName;
	    final String serviceId;
	    final int callbackRef;
		final S3ELoader loader;

		S3EFindPaymentThread(S3ELoader loader, String serviceId, String appSecret, String productName, int callbackRef) {
			this.loader = loader;
			this.serviceId = serviceId;
			this.appSecret = appSecret;
			this.productName = productName;
			this.callbackRef = callbackRef;
		}

		@Override
		public final void run() {
			// This is final so the anonymous Runnable below can capture it.
			final int billingStatus = MpUtils.getNonConsumablePaymentStatus(LoaderActivity.m_Activity, serviceId,
					appSecret, productName);

			LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					Intent intent = new Intent();

					intent.putExtra("com.fortumo.android.result.BILLINGSTATUS", billingStatus);
				    intent.putExtra("com.fortumo.android.result.PRODUCT_NAME", productName);
				    intent.putExtra("com.fortumo.android.result.SERVICE_ID", serviceId);
					intent.putExtra("com.fortumo.android.extra.APP_SECRET", appSecret);
					// The inner class needs its enclosing loader, hence loader.new. The Intent
					// constructor leaves the message id text null for this response.
					S3ELoader.PaymentResponseImpl paymentResponse = loader.new PaymentResponseImpl(intent);
					loader.OnStatusChangeCallback(paymentResponse, callbackRef);
				}
			});
		}
	}
