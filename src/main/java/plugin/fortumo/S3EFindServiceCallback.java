/*
 * Receives a service lookup result on the library's callback thread and copies its id and status.
 * It reposts them to the UI thread as a ServiceResponse for the native callback under the stored
 * listener id.
 */
package plugin.fortumo;

import com.ideaworks3d.marmalade.LoaderActivity;

import billing.lib.ServiceLookup;

final class S3EFindServiceCallback
		implements ServiceLookup.Callback
	{
		final int listener;
		final S3ELoader loader;

		S3EFindServiceCallback(S3ELoader s3eloader, int listener)
		{
			loader = s3eloader;
			this.listener = listener;
		}

		@Override
		public final void onResult(ServiceLookup.Result serviceResponse)
		{
			final String serviceId = serviceResponse.serviceId;
			final int serviceStatus = serviceResponse.serviceStatus;
			LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
				@Override
				public final void run()
				{
					// The null payment list makes service_response_getServicePaymentsCount report
					// 0 for this response.
					loader.OnStatusChangeCallback(loader.new ServiceResponse(serviceId, serviceStatus, null), listener);
				}});
		}
	}
