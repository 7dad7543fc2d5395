package plugin.fortumo;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.List;

import billing.lib.ey;

	/**
	 * findPaymentHistory callback. Unlike S3ELoader$1, it keeps the payment list so the count and
	 * index accessors can read it.
	 */
	final class S3ELoader$2
		implements ey.c
	{
		final int listener;
		final S3ELoader loader;

		S3ELoader$2(S3ELoader s3eloader, int i)
		{
			loader = s3eloader;
			listener = i;
		}

		@Override
		public final void a(ey.b serviceresponse)
		{
			final String serviceId = serviceresponse.a;
			final int serviceStatus = serviceresponse.b;
			final List servicePayments = serviceresponse.c;

			
			LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
				@Override
				public final void run()
				{
					S3ELoader.ServiceResponse paymentResposne = loader.new ServiceResponse(serviceId, serviceStatus, servicePayments);
					loader.OnStatusChangeCallback(paymentResposne, listener);
				}});
		}
	}
