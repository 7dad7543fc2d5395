/*
 * Declares the callback contracts for the payment flow. A handler is driven through setup,
 * incoming key/value messages, payment updates, service requests and reset. It receives a nested
 * callback through which it reports errors, dialog builders, payments and status changes back to
 * its owner. These declarations do not fix the call order; onCallbackRegistered only supplies the
 * channel results return on.
 */
package mp.lib.model;

import android.content.Context;

import java.util.Map;

import billing.lib.BaseDialog;
import billing.lib.FetchException;
import billing.lib.DatabaseHelper;

public abstract interface PaymentEventHandler
{
  public abstract void onCallbackRegistered(HandlerCallback callback);

  public abstract void onHandlerRegistered(PaymentEventHandler handler);

  public abstract void onInitialize(Context context, DatabaseHelper databaseHelper);

  public abstract void onMessage(String key, String value);

  public abstract void onPaymentUpdated(PaymentMessage message, Map values);

  public abstract void onRequest(ServiceConfig service);

  public abstract void onReset();

  public static abstract interface HandlerCallback
  {
    public abstract void onError(FetchException error);

    public abstract void onActionBuilder(BaseDialog builder);

    public abstract void onPayment(PaymentMessage message);

    public abstract void onStatusChanged(HttpAction action, PaymentMessage message, int requestId);
  }
}
