package mp.lib.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.util.HashMap;

import mp.Statistics;
import billing.lib.FetchException;
import billing.lib.PaymentFetcher;
import billing.lib.PaymentResponseParser;
import billing.lib.PrimaryValueHolder;

/**
 * Fetches the service configuration for a payment. When fetching fails, it falls back to the stored bundle
 * and then to the offline configuration, and reports the result to the registered callback.
 */
public final class PurchaseRequester implements PaymentReceiver {

	/**
	 * Receives the fetched service configuration or the failure that stopped the fetch.
	 */
	public interface PurchaseCallback {
		
		/**
		 * Called with the fetched service configuration.
		 * 
		 * @param sc the service configuration
		 */
		void onStatusUpdate(ServiceConfig sc);
		
		/**
		 * Called when no service configuration could be obtained.
		 * @param o the cause of the failure
		 */
		void onFailure(IOException o);
	}

	// Receives the fetch result
	private PurchaseCallback callback;
	
	//-----------------------------------------------------------------------------------------------------------------
	//	PUBLIC API
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public final void setCallback(PurchaseCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void fetchService(final Context context, final String serviceId, final String appId) {
		// With no callback there is nobody to report to, so nothing is fetched.
		if(callback == null) {
			return;
		}
		
		// If flight mode is enabled, the fetch is not started.
		boolean airplaneModeOn;
		// Before API 17 the airplane-mode flag is read from Settings.System; from API 17 on it is
		// read from Settings.Global.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			airplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
		else {
			airplaneModeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		if (airplaneModeOn) {
			callback.onFailure(new FetchException(true, -72, "Airplane mode is enabled."));
			return;
		}
		
		// Without a ready SIM card but with a network connection, the widget configuration is used
		if (Widget.enabled	&&	PaymentResponseParser.isSimReady(context) == false	&& PaymentResponseParser.isNetworkConnected(context) && !PaymentResponseParser.isNook()) {
			callback.onStatusUpdate(Widget.getServiceConfig(serviceId, appId));
			return;
		}
		
		// Fetch from the server. If that fails, try the stored bundle, and if there is none, the offline configuration.
		final PrimaryValueHolder simOperatorInfo = PaymentResponseParser.getSimOperatorInfo(context);
		(new PaymentFetcher(context)).fetch(new PurchaseCallback() {
			@Override
			public final void onStatusUpdate(final ServiceConfig sc) {
				// The callback is re-read at each report because setCallback may replace or clear
				// it while the fetch runs.
				if (callback != null) {
					callback.onStatusUpdate(sc);
				}
			}

			@Override
			public final void onFailure(final IOException failure) {
				if (callback == null) {
					return;
				}
				
				// These failures are reported as they are; any other failure falls back to the stored bundle
				if (failure instanceof FetchException) {
					switch (((FetchException) failure).getCode()) {
					case -9:
					case 1:
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
					case 31:
					case 32:
					case 51:
					case 71:
					case 72:
						callback.onFailure(failure);
						return;
					default :
						break;
					}
				}
				else {
					// Failures other than FetchException are logged with their class name, then
					// take the same stored-bundle fallback as unlisted codes.
					final HashMap<String, String> logParams = new HashMap<String, String>();
					logParams.put("Exception", failure.getClass().toString());
					Statistics.logEventWithParams("Fetching failed (not FortumoException)", logParams);
				}
				final ServiceConfigLoader storedLoader = new ServiceConfigLoader(context, serviceId, appId, simOperatorInfo);
				try {
					final ServiceConfig sc = storedLoader.load();
					// This event is logged whenever the stored loader returns without throwing,
					// including when it returns null.
					Statistics.logEvent("Fetching failed, using stored bundle");
					if (sc != null) {
						if ((sc.getDcbMode() == 1  ||  sc.getDcbMode() == 4)	&&  !PaymentResponseParser.isNetworkConnected(context)) {
							// Payment by phone bill enabled, but no internet connection
							callback.onFailure(new FetchException(true, -74, "An internet connection is required to do the payment."));
							return;
						}
						callback.onStatusUpdate(sc);
					}
				} catch (final FetchException storedFailure) {
					// Only code 4 from the stored loader leads to the offline configuration; every
					// other code goes to the callback unchanged.
					switch (storedFailure.getCode()) {
					case 4:
						// Fall back to the offline configuration
						try {
							final OfflineFetcher offlineFetcher = new OfflineFetcher(context, serviceId, appId);
							final ServiceConfig sc = offlineFetcher.fetch(simOperatorInfo);
							if (sc != null) {
								if (callback != null) {
									callback.onStatusUpdate(sc);
								}
							} else {
								// An offline configuration that yields null is cleared before
								// failure -2 is reported.
								offlineFetcher.clear();
								if (callback != null) {
									callback.onFailure(new FetchException(true, -2, "Offline xml is not valid or does not exist."));
								}
							}
						} catch (final FetchException offlineFailure) {
							if (callback != null) {
								callback.onFailure(offlineFailure);
							}
						}
						break;
					default :
						if (callback != null) {
							callback.onFailure(storedFailure);
						}
						break;
					}
				}
			}
		}, serviceId, appId, simOperatorInfo);
	}
}
