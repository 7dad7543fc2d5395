package mp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import billing.lib.StringUtil;

/**
 * A value object that holds the parameters for a mobile billing payment request
 * which can be turned into an Intent via {@link #toIntent(Context)}.<br>
 * This class provides a convenient builder implementation: {@link PaymentRequestBuilder}.
 *
 * @see {@link PaymentRequest.PaymentRequestBuilder}
 */
public class PaymentRequest
{
	private int productType;
	private String serviceId;
	private String productName;
	private String displayString;
	private int logoResourceId = -1;
	private double creditsMultiplier = 1.0d;
	private String appSecret;
	private String priceAmount;
	private String priceCurrency;

	/**
	 * Copies every builder field. Only build() calls this, and it validates the copy, so changing
	 * the builder after build() does not affect the request.
	 */
	private PaymentRequest(PaymentRequestBuilder builder)
	{
		this.serviceId = builder.serviceId;
		this.appSecret = builder.appSecret;
		this.productType = builder.productType;
		this.productName = builder.productName;
		this.displayString = builder.displayString;
		this.logoResourceId = builder.logoResourceId;
		this.creditsMultiplier = builder.creditsMultiplier;
		this.priceAmount = builder.priceAmount;
		this.priceCurrency = builder.priceCurrency;
	}

	/**
	 * @param context
	 *            is used as context for Intent construction.
	 * @return Intent suitable to be passed to the startActivityForResult method.
	 */
	public Intent toIntent(Context context)
	{
		// Every extra is written even when its value is null, so the receiving activity sees the
		// key with a null value rather than no key.
		Intent intent = new Intent(context, MpActivity.class);
		intent.putExtra("com.fortumo.android.extra.DISPLAY_STRING", displayString);
		intent.putExtra("com.fortumo.android.extra.PRODUCT_NAME", productName);
		intent.putExtra("com.fortumo.android.extra.PRODUCT_TYPE", productType);
		intent.putExtra("com.fortumo.android.extra.CREDITS_MULT", creditsMultiplier);
		intent.putExtra("com.fortumo.android.extra.LOGO_RESOURCE_ID", logoResourceId);
		intent.putExtra("com.fortumo.android.extra.PRICE_AMOUNT", priceAmount);
		intent.putExtra("com.fortumo.android.extra.PRICE_CURRENCY", priceCurrency);
		
		// Service id and secret are added only as a pair when both are non-empty. build() already
		// rejects empty values, so any built request carries both.
		if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(appSecret))
		{
			intent.putExtra("com.fortumo.android.extra.SERVICE_ID", serviceId);
			intent.putExtra("com.fortumo.android.extra.APP_SECRET", appSecret);
		}
		
		return intent;
	}

	/**
	 * The defaults match the request's own: type 0 (consumable), logo -1 (none) and credits
	 * multiplier 1.0.
	 */
	public static class PaymentRequestBuilder
	{
		private int productType = 0;
		private String serviceId;
		private String productName;
		private String displayString;
		private int logoResourceId = -1;
		private double creditsMultiplier = 1.0d;
		private String appSecret;
		private String priceAmount;
		private String priceCurrency;

		/**
		 * Sets Service Id and Application Secret of the service
		 */
		public PaymentRequestBuilder setService(String serviceId, String appSecret)
		{
			this.serviceId = serviceId;
			this.appSecret = appSecret;
			return this;
		}

		/**
		 * In app product type
		 * 
		 * @param productType
		 *            0 for consumable or 1 for non-consumable products
		 */
		public PaymentRequestBuilder setType(int productType)
		{
			this.productType = productType;
			return this;
		}

		/**
		 * Setting product name is mandatory for non-consumable products and optional for
		 * consumable products. The given name is converted to the id format before it is stored.
		 */
		public PaymentRequestBuilder setProductName(String productName)
		{
			// The converted id is what gets stored. build() checks this converted value, not the
			// raw name, when the type is 1.
			this.productName = StringUtil.toValidId(productName);
			return this;
		}

		/**
		 * This string will be displayed on top of the payment dialog.
		 */
		public PaymentRequestBuilder setDisplayString(String displayString)
		{
			this.displayString = displayString;
			return this;
		}

		/**
		 * Logo (resource id) to be shown in dialog
		 */
		public PaymentRequestBuilder setIcon(int resourceId)
		{
			this.logoResourceId = resourceId;
			return this;
		}

		/**
		 * Optional. Defines multiplier for in-app product credits amount. Default is 1.
		 */
		public PaymentRequestBuilder setCreditsMultiplier(double creditsMultiplier)
		{
			this.creditsMultiplier = creditsMultiplier;
			return this;
		}
		
		public PaymentRequestBuilder setPriceAmount(String priceAmount)
		{
			this.priceAmount = priceAmount;
			return this;
		}
		
		public PaymentRequestBuilder setPriceCurrency(String priceCurrency)
		{
			this.priceCurrency = priceCurrency;
			return this;
		}

		/**
		 * Builds the immutable {@link PaymentRequest} object.
		 */
		public PaymentRequest build()
		{
			// Validation runs on the built copy in this order: service id, then secret, then
			// product name. The first failure is the one thrown.
			PaymentRequest pr = new PaymentRequest(this);
			if (TextUtils.isEmpty(pr.serviceId)) throw new IllegalStateException("No serviceId set");
			if (TextUtils.isEmpty(pr.appSecret)) throw new IllegalStateException("No in-app secret set");
			// type 1 is non-consumable
			if (pr.productType == 1 && TextUtils.isEmpty(pr.productName))
			{
				throw new IllegalStateException("Payment is non-consumable but no valid product name was specified.");
			}
			return pr;
		}
	}
}
