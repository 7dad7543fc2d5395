package plugin.fortumo;

import com.ideaworks3d.marmalade.LoaderActivity;

import billing.lib.ey;

/**
 * findService callback. It posts only the id and status to the UI thread and drops the payment
 * list.
 */
final class S3ELoader$1
		implements ey.c
	{
		final int listener;
		final S3ELoader loader;

		S3ELoader$1(S3ELoader s3eloader, int i)
		{
			loader = s3eloader;
			listener = i;
		}

		@Override
		public final void a(ey.b serviceresponse)
		{
			final String serviceId = serviceresponse.a;
			final int serviceStatus = serviceresponse.b;
			LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
				@Override
				public final void run()
				{
					loader.OnStatusChangeCallback(loader.new ServiceResponse(serviceId, serviceStatus, null), listener);
				}});
		}
	}
