package mp.lib.model;

import android.content.Context;

/**
 * Starts a service fetch for a service/app pair, with results delivered through the registered
 * purchase callback.
 */
public interface PaymentReceiver
{
  public abstract void fetchService(Context context, String serviceId, String appId);

  public abstract void setCallback(PurchaseRequester.PurchaseCallback callback);
}
