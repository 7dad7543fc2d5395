/*
 * Runs one payment's confirmation off the calling thread. The payment is marked confirming and
 * saved, the owner sends its SMS, and a server confirmation signals the owner's completion once
 * the status leaves 1. Incomplete payments or failed saves go to status 3, and any exception hands
 * the payment to the owner's callback if one is set.
 */
package mp.lib.model;

import mp.Statistics;
import billing.lib.ConfirmationRequest;

final class ConfirmationThread extends Thread {

	SmsPurchaseHandler owner;
	private PaymentMessage payment;

	ConfirmationThread(final SmsPurchaseHandler owner, final PaymentMessage payment) {
		super();
		this.owner = owner;
		this.payment = payment;
	}

	@Override
	public final void run() {
		try {
			payment.setBillingStatus(1);
			// The completeness check and the save run under the payment's lock, which the owner's
			// SMS receivers also take before they change its status.
			synchronized(payment) {
				if (payment.isComplete()) {
					if (!payment.save(owner.db)) {
						markFailed();
						return;
					}
				}
				else {
					markFailed();
					return;
				}
			}
			payment.broadcastStatusChange(owner.context);
			owner.scheduleDelivery(payment);
			final ConfirmationRequest confirmationRequest = new ConfirmationRequest(owner.context, owner.db);
			confirmationRequest.setStopOnFinal(false);
			confirmationRequest.confirm(payment, new ConfirmationRequest.Callback() {
				@Override
				public final void onConfirmed(final PaymentMessage payment) {
					synchronized(payment) {
						// The server has moved the payment out of the confirming state
						if (payment.getBillingStatus() != 1) {
							Statistics.logEvent("purchase info from server");
							owner.completion.notifyDone();
						}
					}
				}
			}, false, 12, false);
		} catch (final Exception e) {
			if (owner.callback != null) {
				owner.callback.onPayment(payment);
			}
		}
	}

	private void markFailed() {
		synchronized(payment) {
			payment.setBillingStatus(3);
			owner.completion.notifyDone();
		}
	}
}
