/*
 * Receives payment actions and messages, and supplies the Braintree encryption object.
 */
package billing.lib;

import com.braintreegateway.encryption.Braintree;

import mp.lib.model.Action;

public interface PaymentCallback {
	void onAction(Action action);

	void onMessage(String message);

	Braintree getBraintree();
}
