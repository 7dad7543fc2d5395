/*
 * Drives an SMS payment. start hands the payment to a ConfirmationThread, which calls
 * scheduleDelivery to send the payment SMS with a broadcast that reports its send result.
 * startReceiver registers two receivers on the application context: one matches incoming SMS text
 * against pending payments still in status 1, and the other marks the matching pending payment
 * failed when its send did not succeed. Both signal completion on a final status, and stop
 * unregisters them.
 */
package mp.lib.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mp.Statistics;
import billing.lib.ActionFactory;
import billing.lib.PaymentResponseParser;

/* mo is sent so we want mt as an answer */
public final class SmsPurchaseHandler extends BaseRunner {
	
	/**
	 * Intent listener, for the receipt of the confirmation SMS after the mobile-originating confirmation SMS was send
	 */
	private BroadcastReceiver smsReceiver = null;

	/**
	 * Intent listener for the send result of the payment SMS; a failed send aborts the payment.
	 */
	private BroadcastReceiver deliveryReceiver = null;
	
	//-----------------------------------------------------------------------------------------------------------------
	//	INITIAL STEP: CONFIRAMTION PROCESSING
	//-----------------------------------------------------------------------------------------------------------------
	
	
	@Override
	public final void start(final PaymentMessage payment, final Map params) {
		super.start(payment, params);
		// The thread keeps this handler as its owner and reads its db, context, callback and
		// completion fields.
		thread = new ConfirmationThread(this, payment);
		thread.start();
	}

	@Override
	public final void stop() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException. That
		// exception is ignored so both fields are still cleared below.
		try {
			if (smsReceiver != null) {
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			}
			if (deliveryReceiver != null) {
				context.getApplicationContext().unregisterReceiver(deliveryReceiver);
			}
		} catch (final IllegalArgumentException e) {
		}
		smsReceiver = null;
		deliveryReceiver = null;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	//	SMS listener handling the REPLY to the payment SMS, and the listener for the send result of the payment SMS.
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public final void startReceiver() {
		// Returns while either receiver is set, so repeated calls never register duplicates; stop
		// clears both so they can be registered again.
		if (smsReceiver != null  ||  deliveryReceiver != null) {
			return;
		}
		// Incoming SMS receiver
		smsReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(final Context context, final Intent intent) {
				try {
					// The pending list is copied under its lock, so matched payments can be
					// removed from pendingMessages without disturbing this iteration.
					final List<PaymentMessage> messages = new LinkedList<PaymentMessage>();
					synchronized(pendingMessages) {
						messages.addAll(pendingMessages);
					}
					// One broadcast can carry several PDUs, for example a long message split into
					// parts, and each part is checked on its own.
					final Object pdus[] = (Object[]) intent.getExtras().get("pdus");
					for (final Object pdu : pdus) {
						final SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
						if (!TextUtils.isEmpty(message.getMessageBody())) {
							for (final PaymentMessage payment : messages) {
								// Only payments still in status 1 are matched, so a payment
								// already marked paid or failed by an earlier PDU is skipped.
								if (payment.getBillingStatus() == 1) {
									final String smsText = message.getMessageBody();
									// The code and confirm pattern are tested before the opt-in
									// and failure checks, so a text that holds both a success and
									// a failure marker counts as paid.
									if (smsText.contains(payment.generateCode())  ||  (!TextUtils.isEmpty(payment.getConfirmPattern())  &&  smsText.contains(payment.getConfirmPattern()))) {
										final HashMap<String, String> logParams = new HashMap<String, String>();
										logParams.put("service id", payment.getServiceId());
										Statistics.logEventWithParams("purchase sms received", logParams);
										// Paid successfully:
										synchronized(payment) {
											payment.setBillingStatus(2);
											payment.save(db);
										}
										completion.notifyDone();
										synchronized(pendingMessages) {
											pendingMessages.remove(payment);
										}
									}
									else if ((payment.getOptinStatus() == 1   ||   payment.getOptinStatus() == 3) &&
										     !TextUtils.isEmpty(payment.getOptinMtPattern())  &&  smsText.contains(payment.getOptinMtPattern())) {
										// An opt-in reply leaves the status at 1, so the payment
										// stays pending and can still be matched by a later SMS.
										synchronized(payment) {             
											payment.sendOptinMessage(smsText);
											payment.save(db);
										}
									}
									else if (smsText.contains(payment.generateExtendedCode())  ||  (!TextUtils.isEmpty(payment.getFailedPattern())  &&  smsText.contains(payment.getFailedPattern()))) {
										// Payment failed:
										synchronized(payment) {
											payment.setBillingStatus(3);
											payment.save(db);
										}
										// Besides setting status 3, a failure calls clear on the
										// offline fetcher and forgetBundleVersion on the loader
										// for this service and app.
										new OfflineFetcher(context, payment.getServiceId(), payment.getAppId()).clear();
										new ServiceConfigLoader(context, payment.getServiceId(), payment.getAppId(), PaymentResponseParser.getSimOperatorInfo(context)).forgetBundleVersion();
										synchronized(pendingMessages) {
											pendingMessages.remove(payment);
										}
										completion.notifyDone();
									}
								}
							}
						} 
					}
				} catch (final Exception e) {
				}
			}
		};
		final IntentFilter smsIntentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		smsIntentFilter.setPriority(999);
		context.getApplicationContext().registerReceiver(smsReceiver, smsIntentFilter);
		// SMS delivery report receiver
		deliveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// An intent without the message ID extra gets the default of -1 and is ignored.
				final long messageId = intent.getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1L);
				if (messageId == -1L) {
					return;
				}
				final int resultCode = getResultCode();
				// Only failed send results are handled; a successful send leaves the payment
				// waiting for its reply SMS.
				if (resultCode != Activity.RESULT_OK) {
					boolean matchFound = false;
					synchronized(pendingMessages) {
						for (final PaymentMessage payment : pendingMessages) {
							if (payment.getId() == messageId) {
								synchronized(payment) {
									payment.setBillingStatus(3);
									if (payment.isSaved()) {
										payment.save(db);
									}
									matchFound = true;
								}
								break;
							}
						}
					}
					// Completion is signalled outside the pendingMessages lock, and only when a
					// payment matched the ID.
					if (matchFound) {
						completion.notifyDone();
					}
				}
			}
		};
		context.getApplicationContext().registerReceiver(deliveryReceiver, new IntentFilter("com.fortumo.android.intent.MESSAGE_DELIVERY"));
	}

	protected final void scheduleDelivery(final PaymentMessage payment) {
		final String statCode = Statistics.getBuildCode(context);
		final Intent deliveryIntent = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY");
		deliveryIntent.putExtra("com.fortumo.android.extra.MESSAGE_ID", payment.getId());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action and
		// replaces its extras, so a later call overwrites the message ID of an earlier unsent one.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		ActionFactory.send(payment.getShortcode(), payment.describe(statCode),  pendingIntent);
	}

	/**
	 * Parameters are ignored by this handler.
	 */
	@Override
	public final void addParam(final String key, final String value) {

	}
}
