/*
 * Carries out one fetch step for the activity held by an ActivityTask. For a named non-consumable
 * product, a stored purchase found by the activity is delivered at once through onPayment.
 * Otherwise the service fetch is posted to the main thread, which also logs a statistics event
 * with the SIM operator codes. The activity's fetcher, fetching flag and product fields are the
 * state it shares.
 */
package mp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

import billing.lib.PaymentResponseParser;
import billing.lib.PrimaryValueHolder;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceConfigLoader;

final class FetchRunnable implements Runnable
{
	final ActivityTask owner;

	FetchRunnable(ActivityTask activityTask)
	{
		owner = activityTask;
	}

	public final void run()
	{
		// startFetch is tried only when no fetcher exists yet; run() carries on to the purchase
		// lookup after a failure report.
		if (owner.activity.fetcher == null && !owner.activity.startFetch())
		{
			owner.activity.onConnectionFailed();
		}

		// type 1 is non-consumable
		final PaymentMessage purchase = owner.activity.productType == 1 &&
				!TextUtils.isEmpty(owner.activity.productName) ? owner.activity.findPurchase() : null;
		if (purchase != null)
		{
			owner.activity.fetching = false;
			owner.activity.onPayment(purchase);
		}
		else
		{
			// Posting to the main looper runs the fetch on the UI thread whichever thread runs
			// this.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				public final void run()
				{
					if (owner.activity.fetcher == null)
					{
						owner.activity.onConnectionFailed();
					}
					else
					{
						owner.activity.fetching = true;

						owner.activity.fetcher.fetchService(owner.activity, owner.activity.serviceId, owner.activity.appSecret);

						Map eventParams = owner.activity.serviceParams();

						PrimaryValueHolder carrier = PaymentResponseParser.getSimOperatorInfo(owner.activity);

						eventParams.put("mcc", carrier.getPrimary());
						eventParams.put("mnc", carrier.getSecondary());

						final String bundleVersion = ServiceConfigLoader.bundleVersionFor(owner.activity, owner.activity.serviceId, carrier);
						if (!TextUtils.isEmpty(bundleVersion))
						{
							eventParams.put("bundle version", bundleVersion);
						}
						
						Statistics.logEventWithParams("Fetching started", eventParams);
						Statistics.addParam("service id", owner.activity.serviceId);
					}
				}
			});
		}
	}
}
