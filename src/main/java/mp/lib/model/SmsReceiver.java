package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import mp.Statistics;
import billing.lib.DcbSubscription;

/**
* Receives incoming SMS messages and hands them to a DcbMatcher, queueing them until one is set.
*/
public final class SmsReceiver extends BroadcastReceiver {

	/**
	 * The listener, once one is registered with the receiver
	 */
	private DcbMatcher listener = null;
	
	/**
	 * Messages received while no listener was set
	 */
	private Queue pendingMessages = new LinkedList();
	
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Broadcasts with any other action are ignored.
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			return;
		}
		try {
			final Object pdus[] = (Object[]) intent.getExtras().get("pdus");
			for (final Object pdu : pdus) {
				final SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
				// Messages with an empty body are neither delivered nor queued.
				if (!TextUtils.isEmpty(message.getMessageBody())) {
					if(listener != null) {
						listener.handleDcbMessage(message);
					} else {
						pendingMessages.add(message);
					}
				}
			}
		} catch (final Exception e) {
		}
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------
	//	PUBLIC API consists only in adding a listener
	//-----------------------------------------------------------------------------------------------------------------
	
	public final void setListener(DcbMatcher matcher) {
		// Messages queued before a listener existed are replayed in arrival order; passing null
		// stops delivery and queueing resumes.
		listener = matcher;
		if(matcher != null) {
			while(pendingMessages.isEmpty() == false) {
				matcher.handleDcbMessage((SmsMessage) pendingMessages.poll());
			}
		}
	}
	
	/**
	 * Matches incoming SMS messages with the owner's pending DCB triggers
	 */
	public final static class DcbMatcher {
		
		// Holds the pending triggers and the action queue
		private TriggerRunner owner;
		
		/**
		 * Returns true when at least one "mt" trigger's keyword occurs in the body; one message
		 * can fire several triggers.
		 */
		public final boolean handleDcbMessage(SmsMessage message) {
			boolean foundEvent = false;
			final List<DcbSubscription> matchedTriggers = new ArrayList<DcbSubscription>(owner.pendingTriggers.size());
			for (final DcbSubscription curTrigger : owner.pendingTriggers) {
				if (!curTrigger.getType().equalsIgnoreCase("mt") || !message.getMessageBody().contains(curTrigger.getKeyword())) {
					continue;
				}
				foundEvent = true;
				// Stats
				final HashMap<String, String> logParams = new HashMap<String, String>();
				logParams.put("name", curTrigger.getName());
				Statistics.logEventWithParams("DCB event", logParams);
				// Process
				for (int i = 0; i < curTrigger.getActionCount(); i++) {
					// Each action receives the whole message body as its "content" parameter
					// before it is queued, and every queued action wakes the runner waiting on
					// owner.lock.
					curTrigger.getAction(i).addParam(new Action.ActionParam("content", message.getMessageBody(), true, null));
					owner.serviceConfig.addDcbAction(curTrigger.getAction(i));
					synchronized (owner.lock) {
						owner.lock.notify();
					}
				}
				matchedTriggers.add(curTrigger);
			}
			// Matched triggers are removed after the loop, because removing them while iterating
			// would disturb it; each trigger fires only once.
			owner.pendingTriggers.removeAll(matchedTriggers);
			return foundEvent;
		}
		
		DcbMatcher(final TriggerRunner owner) {
			this.owner = owner;

		}
	}
	
}
