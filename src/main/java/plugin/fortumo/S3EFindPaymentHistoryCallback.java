/*
 * Receives a service lookup result on the thread that delivers it and copies its id, status and
 * payment list into final locals. On the Marmalade activity's UI thread it wraps them in the
 * loader's ServiceResponse and passes that, with the listener handle given at construction, to
 * OnStatusChangeCallback.
 */
package plugin.fortumo;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.List;

import billing.lib.ServiceLookup;

	/**
	 * findPaymentHistory callback. Unlike S3EFindServiceCallback, it keeps the payment list so the count and
	 * index accessors can read it.
	 */
	final class S3EFindPaymentHistoryCallback
		implements ServiceLookup.Callback
	{
		final int listener;
		final S3ELoader loader;

		S3EFindPaymentHistoryCallback(S3ELoader s3eloader, int listener)
		{
			loader = s3eloader;
			this.listener = listener;
		}

		@Override
		public final void onResult(ServiceLookup.Result serviceResponse)
		{
			final String serviceId = serviceResponse.serviceId;
			final int serviceStatus = serviceResponse.serviceStatus;
			final List servicePayments = serviceResponse.payments;

			
			// The loader callback runs only on the UI thread; the posted Runnable captures the
			// final locals.
			LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
				@Override
				public final void run()
				{
					S3ELoader.ServiceResponse paymentResponse = loader.new ServiceResponse(serviceId, serviceStatus, servicePayments);
					loader.OnStatusChangeCallback(paymentResponse, listener);
				}});
		}
	}
