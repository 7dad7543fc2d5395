/*
 * Holds the outcome of one payment, filled either from the extras of a payment status Intent or
 * from a stored PaymentMessage, and read through getters. Subclasses can start from the protected
 * empty constructor and fill fields through the protected setters. messageId and date have no
 * setter, so such objects keep 0 and null for them.
 */
package mp;

import android.content.Intent;

import java.util.Date;

import mp.lib.model.PaymentMessage;

/**
 * This class encapsulates a mobile payment response.
 * <p>
 * It can be built from the payment status broadcast intent or from a stored payment message.
 * Receivers of the intent should check for fields' existence, some might not be included.
 * Missing string fields are null, a missing message id is -1.
 * 
 * @see PaymentRequest
 */
public class PaymentResponse
{
	private long messageId;
	/**
	 * Stored as received; elsewhere in the package 1 means pending, 2 successful and 3 failed.
	 */
	private int billingStatus;
	private String productName;
	private String paymentCode;
	private String userId;
	private String serviceId;
	private String creditName;
	private String creditAmount;
	private String priceCurrency;
	private String priceAmount;
	private Date date;
	
	/**
	 * Leaves every field at its Java default, so messageId is 0 here, unlike the -1 the Intent
	 * constructor uses for a missing id.
	 */
	protected PaymentResponse()
	{
	}
	
	/**
	 * Absent extras give messageId -1, billingStatus 0 and null strings; date is never set here,
	 * so getDate returns null for these responses.
	 */
	public PaymentResponse(Intent intent)
	{
		messageId = intent.getLongExtra("com.fortumo.android.result.MESSAGEID", -1);
		billingStatus = intent.getIntExtra("com.fortumo.android.result.BILLINGSTATUS", 0);
		productName = intent.getStringExtra("com.fortumo.android.result.PRODUCT_NAME");
		paymentCode = intent.getStringExtra("com.fortumo.android.result.PAYMENT_CODE");
		userId = intent.getStringExtra("com.fortumo.android.result.USER_ID");
		serviceId = intent.getStringExtra("com.fortumo.android.result.SERVICE_ID");
		creditAmount = intent.getStringExtra("com.fortumo.android.result.CREDIT_AMOUNT");
		creditName = intent.getStringExtra("com.fortumo.android.result.CREDIT_NAME");
		priceCurrency = intent.getStringExtra("com.fortumo.android.result.PRICE_CURRENCY");
		priceAmount = intent.getStringExtra("com.fortumo.android.result.PRICE_AMOUNT");
	}
	
	public PaymentResponse(PaymentMessage message)
	{
		messageId = message.getId();
		billingStatus = message.getBillingStatus();
		productName  = message.getProduct();
		// The payment code is taken from the message's request id, not from a separate field.
		paymentCode = message.getRequestId();
		userId = message.getUserId();
		serviceId = message.getServiceId();
		creditAmount = message.getCreditAmount();
		creditName = message.getCreditName();
		priceCurrency = message.getPriceCurrency();
		priceAmount = message.getPriceAmount();
		// getCreatedAt is read as milliseconds since the epoch, the unit Date(long) expects.
		date = new Date(message.getCreatedAt());
	}

	/**
	 * Non-null only for responses built from a PaymentMessage.
	 */
	public Date getDate()
	{
		return date;
	}
	
	public long getMessageId()
	{
		return messageId;
	}

	public int getBillingStatus()
	{
		return billingStatus;
	}

	public String getProductName()
	{
		return productName;
	}

	public String getPaymentCode()
	{
		return paymentCode;
	}

	public String getUserId()
	{
		return userId;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public String getCreditName()
	{
		return creditName;
	}

	public String getCreditAmount()
	{
		return creditAmount;
	}

	public String getPriceCurrency()
	{
		return priceCurrency;
	}

	public String getPriceAmount()
	{
		return priceAmount;
	}

	protected final void setBillingStatus(int billingStatus)
	{
		this.billingStatus = billingStatus;
	}

	protected final void setProductName(String productName)
	{
		this.productName = productName;
	}

	protected final void setPaymentCode(String paymentCode)
	{
		this.paymentCode = paymentCode;
	}

	protected final void setUserId(String userId)
	{
		this.userId = userId;
	}

	protected final void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}

	protected final void setCreditName(String creditName)
	{
		this.creditName = creditName;
	}

	protected final void setCreditAmount(String creditAmount)
	{
		this.creditAmount = creditAmount;
	}

	protected final void setPriceCurrency(String priceCurrency)
	{
		this.priceCurrency = priceCurrency;
	}

	protected final void setPriceAmount(String priceAmount)
	{
		this.priceAmount = priceAmount;
	}
}
