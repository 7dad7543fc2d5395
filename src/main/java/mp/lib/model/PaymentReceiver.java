package mp.lib.model;

import android.content.Context;

public interface PaymentReceiver
{
  public abstract void notifyPayment(Context context, String serviceId, String productName);

  public abstract void onStatusUpdate(PurchaseRequester.PurchaseCallback update);
}
