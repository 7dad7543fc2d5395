package mp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;


import billing.lib.DatabaseHelper;
import billing.lib.ConfirmationRequest;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PendingPaymentQueue;

/**
 * Service that carries out scheduled attempts for checking the status of pending billing requests.
 */

public class StatusUpdateService extends IntentService
{
	// @formatter:off
	private final static long[] retryDelays = {  
		// 1 min each
		60 * 1000,    
		60 * 1000,    
		60 * 1000,
		60 * 1000,
		60 * 1000,
		60 * 1000,
		// 3 to 15 min
		3 * 60 * 1000,      
		3 * 60 * 1000,
		3 * 60 * 1000, 
		10 * 60 * 1000,
		10 * 60 * 1000,
		10 * 60 * 1000,
		15 * 60 * 1000,
		// 3 h each
		180 * 60 * 1000,    
		180 * 60 * 1000,
		180 * 60 * 1000,
		180 * 60 * 1000,
		180 * 60 * 1000,
		180 * 60 * 1000,    
		180 * 60 * 1000,
		180 * 60 * 1000,
		180 * 60 * 1000,
		180 * 60 * 1000,    
		180 * 60 * 1000,
		180 * 60 * 1000  
	};
	// @formatter:on

	public StatusUpdateService()
	{
		super(StatusUpdateService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// With broadcasts disabled nothing is checked and no further attempt is scheduled, so the
		// retry chain ends here.
		if (!MpUtils.isPaymentBroadcastEnabled(this))
		{
			return;
		}

		// Loop through pending billing requests

		int counter = intent.getIntExtra("counter", Integer.MAX_VALUE);

		// An intent without "counter" defaults to Integer.MAX_VALUE. counter + 1 then overflows to
		// a negative value, which scheduleAttempt rejects, so no follow-up alarm is set.
		PendingPaymentQueue queue = new PendingPaymentQueue(this);
		
		
		if (queue.getPendingCount() > 0)
		{
			SQLiteDatabase db = DatabaseHelper.getInstance(getApplicationContext()).openDatabase();
			PaymentMessage[] messages = queue.loadPending();
			long currentTime = System.currentTimeMillis();
			for (PaymentMessage message : messages)
			{
				// status 1 = pending, 2 = successful, 3 = failed
				if (message.getBillingStatus() == 1)
				{
					// Check whether payment has expired (36 h after creation)
					long messageExpirationTimeMs = message.getCreatedAt() + 129600000L;
					// Expiry is createdAt + 129600000 ms (36 h). The message fails only once the
					// current time is strictly past that point.
					if (currentTime - messageExpirationTimeMs > 0)
					{
						message.setBillingStatus(3);
					}
					else
					{
						try
						{
							// Fetch payment information from server
							ConfirmationRequest confirmationRequest = new ConfirmationRequest(this, db);
							confirmationRequest.setStopOnFinal(true);
							// Any exception leaves the message pending. The next scheduled attempt
							// checks it again.
							confirmationRequest.confirm(message, null, true, 1, false);
						}
						catch (Exception e)
						{
							// the next scheduled attempt retries the check
						}
					}
					boolean billed = message.getBillingStatus() == 2;
					boolean failed = message.getBillingStatus() == 3;
					
					// Payment no longer pending?
					if (billed || failed)
					{
						// Update payment in database
						message.save(db);
						// Send payment success or fail broadcast
						message.broadcastStatusChange(this);
					}

					// The service gives up only on the last slot, index 24 of 25. The delays add
					// up to 60 min plus 12 × 3 h, about 37 h, so the 36 h expiry usually fires
					// first.
					boolean giveUp = message.getBillingStatus() == 1
							&& counter == retryDelays.length - 1;

					if (giveUp)
					{
						// A message that was given up is saved as failed but is not broadcast.
						message.setBillingStatus(3);
						message.save(db);
					}
				}
			}
			// The database is closed before rebuildQueue(), which reloads the pending set by
			// itself.
			DatabaseHelper.getInstance(getApplicationContext()).closeDatabase();

			// Refresh PendingPaymentQueue from DB.
			queue.rebuildQueue();

			if (queue.getPendingCount() > 0)
			{
				scheduleAttempt(this, counter + 1);
			}
		}
	}

	/**
	 * Schedules the first attempt to check the status of billing requests.
	 */
	public static void schedule(Context context)
	{
		scheduleAttempt(context, 0);
	}

	private static void scheduleAttempt(Context context, int counter)
	{
		// A counter outside 0..24 schedules nothing.
		if (counter >= 0 && counter < retryDelays.length)
		{
			long target = System.currentTimeMillis() + retryDelays[counter];


			// set alarm to update pending payments
			Intent intent = new Intent();
			intent.setClass(context, StatusUpdateService.class);
			intent.putExtra("counter", counter);
			// Request code 0 with FLAG_UPDATE_CURRENT means there is a single alarm. Each new
			// schedule replaces the pending one, including its counter.
			PendingIntent pending = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarms.set(AlarmManager.RTC_WAKEUP, target, pending);
		}
	}
}
