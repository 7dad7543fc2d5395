package mp.lib.model;

import android.content.Context;

import java.util.Map;

import billing.lib.BillingError;
import billing.lib.BillingFailure;
import billing.lib.DatabaseHelper;

public abstract interface PaymentEventHandler
{
  public abstract void onCallbackRegistered(HandlerCallback callback);

  public abstract void onHandlerRegistered(PaymentHandler handler);

  public abstract void onInitialize(Context context, DatabaseHelper databaseHelper);

  public abstract void onMessage(String first, String second);

  public abstract void onPaymentUpdated(PaymentMessage message, Map values);

  public abstract void onRequest(ServiceInfo service);

  public abstract void onReset();

  public static abstract interface HandlerCallback
  {
    public abstract void onError(BillingError error);

    public abstract void onFailure(BillingFailure failure);

    public abstract void onPayment(PaymentMessage message);

    public abstract void onStatusChanged(PaymentChannel channel, PaymentMessage message, int status);
  }
}
