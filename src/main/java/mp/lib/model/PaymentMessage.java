/*
 * Stores and tracks one payment request as a row of the SQLite "messages" table. Instances come
 * either from the nested builder, which copies service and product settings, or from
 * queryMessages, which maps each row back into an object. save inserts a new row or updates the
 * existing one by id. Billing status changes through applyStatusReply or setBillingStatus, and
 * broadcastStatusChange announces each new status once per instance. generateCode and
 * generateExtendedCode derive the short identifiers that PendingPaymentQueue compares incoming ids
 * against.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mp.MpUtils;
import billing.lib.ActionFactory;
import billing.lib.PaymentResponseParser;

public final class PaymentMessage
{
  /**
   * Reduces hashes to the range 0 to 99999, so every generated code fits in five decimal digits.
   */
  private static BigInteger MODULUS = new BigInteger("100000");
  private int billingStatus = 0;
  private String confirmPattern;
  private long createdAt = 0L;
  private String creditAmount;
  private String creditName;
  private String failedPattern;
  private String keyword = null;
  /**
   * Starts at -1, a value no billing status takes, so the first broadcastStatusChange call on an
   * instance always sends.
   */
  private int lastBroadcastStatus = -1;
  /**
   * Serializes broadcastStatusChange so that the compare-and-send on lastBroadcastStatus runs on
   * one thread at a time.
   */
  private Object lock = new Object();
  private String optinKeyword = null;
  private String optinMoPattern = null;
  private String optinMtPattern = null;
  private int optinStatus = 0;
  private String optinShortcode = null;
  private String priceAmount;
  private String priceCode = null;
  private String priceCurrency;
  private double priceMultiplier = 1.0D;
  private String product = null;
  private int productType = 0;
  private String requestId;
  private String serviceId = null;
  private String serviceName = null;
  private String shortcode = null;
  private String sku = null;
  private String userId = null;
  /**
   * Stays -1 until a row is inserted; isSaved and save use it to choose between insert and update.
   */
  private long id = -1L;
  private String appId = null;

  /**
   * Maps every row matching the where clause into a new PaymentMessage. A closed database yields
   * an empty list, and a missing column stops the scan but keeps the rows already read.
   */
  private static List queryMessages(SQLiteDatabase db, String clause, String[] args, String sort)
  {
    if (!db.isOpen())
      return Collections.emptyList();
    List messages = new ArrayList();
    String[] projection = { "id", "service_id", "app_id", "user_id", "shortcode", "keyword", "pricecode", "product", "service_name", "billing_status", "optin_status", "optin_keyword", "optin_mtpattern", "optin_mopattern", "optin_shortcode", "created_at", "updated_at", "product_type", "credit_name", "credit_amount", "price_currency", "price_amount", "confirm_pattern", "failed_pattern", "sku", "request_id" };
    try
    {
      Cursor cursor = db.query("messages", projection, clause, args, null, null, sort);
      if (cursor != null)
      {
        while (cursor.moveToNext())
        {
          PaymentMessage message = new PaymentMessage();
          message.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
          message.serviceId = cursor.getString(cursor.getColumnIndexOrThrow("service_id"));
          message.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
          message.userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
          message.shortcode = cursor.getString(cursor.getColumnIndexOrThrow("shortcode"));
          message.keyword = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
          message.priceCode = cursor.getString(cursor.getColumnIndexOrThrow("pricecode"));
          message.product = cursor.getString(cursor.getColumnIndexOrThrow("product"));
          message.serviceName = cursor.getString(cursor.getColumnIndexOrThrow("service_name"));
          message.billingStatus = cursor.getInt(cursor.getColumnIndexOrThrow("billing_status"));
          message.optinStatus = cursor.getInt(cursor.getColumnIndexOrThrow("optin_status"));
          message.optinKeyword = cursor.getString(cursor.getColumnIndexOrThrow("optin_keyword"));
          message.optinMtPattern = cursor.getString(cursor.getColumnIndexOrThrow("optin_mtpattern"));
          message.optinMoPattern = cursor.getString(cursor.getColumnIndexOrThrow("optin_mopattern"));
          message.optinShortcode = cursor.getString(cursor.getColumnIndexOrThrow("optin_shortcode"));
          message.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
          cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
          message.productType = cursor.getInt(cursor.getColumnIndexOrThrow("product_type"));
          message.creditName = cursor.getString(cursor.getColumnIndexOrThrow("credit_name"));
          message.creditAmount = cursor.getString(cursor.getColumnIndexOrThrow("credit_amount"));
          message.priceCurrency = cursor.getString(cursor.getColumnIndexOrThrow("price_currency"));
          message.priceAmount = cursor.getString(cursor.getColumnIndexOrThrow("price_amount"));
          message.confirmPattern = cursor.getString(cursor.getColumnIndexOrThrow("confirm_pattern"));
          message.failedPattern = cursor.getString(cursor.getColumnIndexOrThrow("failed_pattern"));
          message.sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));
          message.requestId = cursor.getString(cursor.getColumnIndexOrThrow("request_id"));
          // Rows stored without a request id get one built from the creation time and row id, for
          // example 1000 and 7 give "1000a7". save builds the same form, so both paths agree.
          if (TextUtils.isEmpty(message.requestId))
            message.requestId = (message.createdAt + "a" + message.id);
          messages.add(message);
        }
        cursor.close();
      }
    }
    catch (IllegalArgumentException e)
    {
    }
    // On IllegalArgumentException from getColumnIndexOrThrow, the rows collected before the
    // failure are still returned.
    return messages;
  }

  /**
   * Returns the row with this id, or null when none exists or the database is closed.
   */
  public static PaymentMessage findById(SQLiteDatabase db, long messageId)
  {
    List messages = queryMessages(db, "id = ?", new String[] { String.valueOf(messageId) }, null);
    if (messages.size() > 0)
      return (PaymentMessage)messages.get(0);
    return null;
  }

  /**
   * Finds a stored payment of product type 1 for this service and product, oldest first. A
   * status-2 row wins over a status-1 row; rows with any other status are ignored.
   */
  public static PaymentMessage findByProduct(SQLiteDatabase db, String serviceId, String product)
  {
    // The product is encoded the same way withProductCode stores it, so the equality match in the
    // query can succeed.
    String encProduct = ActionFactory.encodeProduct(product);
    List messages = queryMessages(db, "product = ? AND product_type = ? AND service_id = ?", new String[] { encProduct, "1", serviceId }, "created_at");
    if (messages.size() > 0)
    {
      // confirmed payments take precedence over pending ones
      for (Object item : messages)
      {
        PaymentMessage msg = (PaymentMessage)item;
        if (msg.billingStatus == 2)
          return msg;
      }
      for (Object item : messages)
      {
        PaymentMessage msg = (PaymentMessage)item;
        if (msg.billingStatus == 1)
          return msg;
      }
      return null;
    }
    return null;
  }

  public static List queryBillable(SQLiteDatabase db)
  {
    // Billable means a price is recorded and the status is 2 or 1, newest first.
    return queryMessages(db, "price_amount IS NOT NULL AND (billing_status = ? OR billing_status = ?)", new String[] { "2", "1" }, "created_at DESC");
  }

  public static List queryPending(SQLiteDatabase db)
  {
    // Status 1 is the value applyStatusReply sets on a NOTCONFIRMED reply;
    // PendingPaymentQueue.rebuildQueue rebuilds its entries from this list.
    return queryMessages(db, "billing_status = ?", new String[] { "1" }, null);
  }

  /**
   * True only when serviceId, appId and userId are all non-empty.
   */
  public boolean isComplete()
  {
    if (TextUtils.isEmpty(serviceId))
      return false;
    if (TextUtils.isEmpty(appId))
      return false;
    if (TextUtils.isEmpty(userId))
      return false;
    return true;
  }

  public String getAppId()
  {
    return appId;
  }

  public int getBillingStatus()
  {
    return billingStatus;
  }

  public long getCreatedAt()
  {
    return createdAt;
  }

  public String getCreditAmount()
  {
    return creditAmount;
  }

  public String getCreditName()
  {
    return creditName;
  }

  public long getId()
  {
    return id;
  }

  public String getPriceCode()
  {
    return priceCode;
  }

  public String getOptinMtPattern()
  {
    return optinMtPattern;
  }

  public int getOptinStatus()
  {
    return optinStatus;
  }

  public String getPriceAmount()
  {
    return priceAmount;
  }

  public String getPriceCurrency()
  {
    return priceCurrency;
  }

  public String getProduct()
  {
    return product;
  }

  public String getRequestId()
  {
    return requestId;
  }

  public String getServiceId()
  {
    return serviceId;
  }

  public String getShortcode()
  {
    return shortcode;
  }

  public String getUserId()
  {
    return userId;
  }

  public boolean isSaved()
  {
    return id != -1L;
  }

  // five-digit code, prefixed with "e", derived from the payment's identifiers and price code
  public String generateExtendedCode()
  {
    // String concatenation turns null fields into "null", so missing values still hash
    // deterministically. Adding priceCode makes this code generally differ from generateCode for
    // the same payment.
    String code = ActionFactory.hashToBigInteger(this.serviceId + this.userId + this.requestId + this.priceCode + this.appId).mod(MODULUS).toString(10);
    // Left-pads to five digits, for example a remainder of 42 becomes "00042" and the result
    // "e00042".
    while (code.length() < 5)
      code = "0" + code;
    return "e" + code;
  }

  // five-digit code derived from the payment's identifiers
  public String generateCode()
  {
    // Same hash input as generateExtendedCode minus priceCode, reduced mod 100000 and zero-padded,
    // for example 7 becomes "00007".
    String code = ActionFactory.hashToBigInteger(this.serviceId + this.userId + this.requestId + this.appId).mod(MODULUS).toString(10);
    while (code.length() < 5)
      code = "0" + code;
    return code;
  }

  /**
   * Inserts when the message has no row yet, otherwise delegates to update. Returns false if the
   * database is closed.
   */
  public boolean save(SQLiteDatabase db)
  {
    if (!db.isOpen())
      return false;
    if (!isSaved())
    {
      ContentValues initialValues = new ContentValues();
      initialValues.put("service_id", this.serviceId);
      initialValues.put("app_id", this.appId);
      initialValues.put("user_id", this.userId);
      initialValues.put("shortcode", this.shortcode);
      initialValues.put("keyword", this.keyword);
      initialValues.put("pricecode", this.priceCode);
      initialValues.put("product", this.product);
      initialValues.put("service_name", this.serviceName);
      initialValues.put("billing_status", Integer.valueOf(this.billingStatus));
      initialValues.put("optin_status", Integer.valueOf(this.optinStatus));
      initialValues.put("optin_keyword", this.optinKeyword);
      initialValues.put("optin_shortcode", this.optinShortcode);
      initialValues.put("optin_mtpattern", this.optinMtPattern);
      initialValues.put("optin_mopattern", this.optinMoPattern);
      initialValues.put("created_at", Long.valueOf(this.createdAt));
      initialValues.put("updated_at", Long.valueOf(System.currentTimeMillis()));
      initialValues.put("product_type", Integer.valueOf(this.productType));
      initialValues.put("credit_name", this.creditName);
      initialValues.put("credit_amount", this.creditAmount);
      initialValues.put("price_currency", this.priceCurrency);
      initialValues.put("price_amount", this.priceAmount);
      initialValues.put("confirm_pattern", this.confirmPattern);
      initialValues.put("failed_pattern", this.failedPattern);
      initialValues.put("sku", this.sku);
      initialValues.put("request_id", this.requestId);
      // SQLiteDatabase.insert returns -1 on failure, which leaves isSaved false, so the method
      // returns false.
      this.id = db.insert("messages", null, initialValues);
      // Assigns the fallback request id only after insert, since it needs the new row id; the
      // stored column keeps the empty value.
      if (TextUtils.isEmpty(this.requestId))
        this.requestId = (this.createdAt + "a" + this.id);
      return isSaved();
    }
    return update(db);
  }

  /**
   * Rewrites every column of the row with this id and refreshes updated_at. Returns true only if
   * at least one row changed, so an unsaved message with id -1 gives false.
   */
  public boolean update(SQLiteDatabase db)
  {
    if (!db.isOpen())
      return false;
    ContentValues updateValues = new ContentValues();
    updateValues.put("service_id", this.serviceId);
    updateValues.put("app_id", this.appId);
    updateValues.put("user_id", this.userId);
    updateValues.put("shortcode", this.shortcode);
    updateValues.put("keyword", this.keyword);
    updateValues.put("pricecode", this.priceCode);
    updateValues.put("product", this.product);
    updateValues.put("service_name", this.serviceName);
    updateValues.put("billing_status", Integer.valueOf(this.billingStatus));
    updateValues.put("optin_status", Integer.valueOf(this.optinStatus));
    updateValues.put("optin_keyword", this.optinKeyword);
    updateValues.put("optin_shortcode", this.optinShortcode);
    updateValues.put("optin_mtpattern", this.optinMtPattern);
    updateValues.put("optin_mopattern", this.optinMoPattern);
    updateValues.put("created_at", Long.valueOf(this.createdAt));
    updateValues.put("updated_at", Long.valueOf(System.currentTimeMillis()));
    updateValues.put("product_type", Integer.valueOf(this.productType));
    updateValues.put("credit_name", this.creditName);
    updateValues.put("credit_amount", this.creditAmount);
    updateValues.put("price_currency", this.priceCurrency);
    updateValues.put("price_amount", this.priceAmount);
    updateValues.put("confirm_pattern", this.confirmPattern);
    updateValues.put("failed_pattern", this.failedPattern);
    updateValues.put("sku", this.sku);
    updateValues.put("request_id", this.requestId);
    if (db.update("messages", updateValues, "id = ? ", new String[] { String.valueOf(this.id) }) > 0)
      return true;
    return false;
  }

  /**
   * Sends the opt-in SMS only when the opt-in status is 1 or 3. The text is the first match of
   * optinMoPattern in mo, or optinKeyword when there is no pattern or no match. The status then
   * becomes 2, but the change is in memory only and the caller must save.
   */
  public void sendOptinMessage(String mo)
  {
    if ((this.optinStatus == 1) || (this.optinStatus == 3))
    {
      String msgText = this.optinKeyword;
      if (!TextUtils.isEmpty(this.optinMoPattern))
        try
        {
          Pattern regexp = Pattern.compile(this.optinMoPattern);
          Matcher m = regexp.matcher(mo);
          // An invalid pattern or a failing match is swallowed, so msgText keeps the keyword
          // default.
          if (m.find())
            msgText = m.group();
        }
        catch (PatternSyntaxException ex)
        {
        }
        catch (Exception ignored)
        {
        }
      ActionFactory.send(this.optinShortcode, msgText, null);
      this.optinStatus = 2;
    }
  }

  /**
   * Statuses 2 and 3 are final, and later replies are ignored. Matching is case-insensitive, for
   * example "confirmed" sets 2. Returns true only when a known reply was applied, so the caller
   * knows to save.
   */
  public boolean applyStatusReply(String reply)
  {
    if ((this.billingStatus == 2) || (this.billingStatus == 3))
      return false;
    if (reply.equalsIgnoreCase("CONFIRMED"))
    {
      this.billingStatus = 2;
      return true;
    }
    if (reply.equalsIgnoreCase("BILLFAIL"))
    {
      this.billingStatus = 3;
      return true;
    }
    if (reply.equalsIgnoreCase("NOTCONFIRMED"))
    {
      this.billingStatus = 1;
      return true;
    }
    return false;
  }

  /**
   * Sends an ordered PAYMENT_STATUS_CHANGED broadcast, restricted by the permission name stored in
   * preferences, when broadcasting is enabled and the status differs from the last one this
   * instance sent. Repeating a call with an unchanged status sends nothing.
   */
  public void broadcastStatusChange(Context ctx)
  {
    if (MpUtils.isPaymentBroadcastEnabled(ctx))
      synchronized (this.lock)
      {
        if (this.lastBroadcastStatus != this.billingStatus)
        {
          SharedPreferences prefs = ctx.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
          String perm = prefs.getString("broadcast_permission", "");
          Intent i = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
          Bundle extras = new Bundle();
          extras.putInt("billing_status", this.billingStatus);
          extras.putString("service_id", this.serviceId);
          extras.putString("product_name", this.product);
          extras.putString("credit_amount", this.creditAmount);
          extras.putString("credit_name", this.creditName);
          extras.putString("message_id", String.valueOf(this.id));
          extras.putString("payment_code", this.requestId);
          extras.putString("price_amount", this.priceAmount);
          extras.putString("price_currency", this.priceCurrency);
          extras.putString("user_id", this.userId);
          i.putExtras(extras);
          ctx.sendOrderedBroadcast(i, perm);
          // Recorded inside the lock after sending, so a concurrent caller with the same status
          // sees it and skips.
          this.lastBroadcastStatus = this.billingStatus;
        }
      }
  }

  /**
   * Sends a status-0 broadcast for a product with no stored message, using "-1" as message id and
   * the subscriber id as user. Unlike broadcastStatusChange, it does no duplicate suppression.
   */
  public static void broadcastStatus(Context ctx, String serviceId, String productName)
  {
    if (MpUtils.isPaymentBroadcastEnabled(ctx))
    {
      SharedPreferences prefs = ctx.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
      String perm = prefs.getString("broadcast_permission", "");
      Intent i = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
      Bundle extras = new Bundle();
      extras.putInt("billing_status", 0);
      extras.putString("service_id", serviceId);
      extras.putString("product_name", productName);
      extras.putString("message_id", "-1");
      extras.putString("user_id", PaymentResponseParser.getSubscriberId(ctx));
      i.putExtras(extras);
      ctx.sendOrderedBroadcast(i, perm);
    }
  }

  public void setPriceAmount(String priceAmount)
  {
    this.priceAmount = priceAmount;
  }

  public void setPriceCurrency(String priceCurrency)
  {
    this.priceCurrency = priceCurrency;
  }

  public void setRequestId(String requestId)
  {
    this.requestId = requestId;
  }

  public void setBillingStatus(int status)
  {
    this.billingStatus = status;
  }

  /**
   * Builds a space-separated line from keyword, service, user, sku, product, request id and price
   * code. For example, with multiplier 1.5 and checkId "9" it ends "P m150C9", with multiplier 1
   * it ends "P C9", and with no checkId it ends at "P".
   */
  public String describe(String checkId)
  {
    StringBuilder print = new StringBuilder();
    print.append(this.keyword).append(" ");
    print.append(this.serviceId).append(" ");
    print.append(this.userId).append(" ");
    print.append(TextUtils.isEmpty(this.sku) ? "null" : this.sku).append(" ");
    print.append(TextUtils.isEmpty(this.product) ? "null" : this.product).append(" ");
    print.append(this.requestId).append(" ");
    print.append(this.priceCode);
    if (this.priceMultiplier != 1.0D)
      print.append(" m").append(Math.round(100.0D * this.priceMultiplier));
    else if (checkId != null)
      print.append(" ");
    if (checkId != null)
      print.append("C").append(checkId);
    return print.toString();
  }

  protected void setCreditAmount(String creditAmount)
  {
    this.creditAmount = creditAmount;
  }

  protected void setCreditName(String creditName)
  {
    this.creditName = creditName;
  }

  public double getPriceMultiplier()
  {
    return this.priceMultiplier;
  }

  public String getConfirmPattern()
  {
    return this.confirmPattern;
  }

  public String getFailedPattern()
  {
    return this.failedPattern;
  }

  /**
   * Assembles a PaymentMessage field by field; the instance build returns is the one the builder
   * keeps mutating.
   */
  public static final class PaymentMessageBuilder
  {
    private PaymentMessage msg;
    private ServiceConfig owner;

    /**
     * Stamps the current time as creation time. A non-zero DCB mode sets keyword and shortcode to
     * "unknown" instead of product values.
     */
    public PaymentMessageBuilder(ServiceConfig service)
    {
      this.owner = service;
      this.msg = new PaymentMessage();
      this.msg.createdAt = System.currentTimeMillis();
      this.msg.serviceId = service.getServiceId();
      this.msg.serviceName = service.getName();
      this.msg.appId = service.getAppId();
      if (service.getDcbMode() != 0)
      {
        this.msg.keyword = "unknown";
        this.msg.shortcode = "unknown";
      }
    }

    /**
     * Leaves owner null, so withProductInfo and withProductIndex need the other constructor.
     * Keyword and shortcode are always "unknown" here.
     */
    public PaymentMessageBuilder(String serviceId, String appId, long created)
    {
      this.msg = new PaymentMessage();
      this.msg.createdAt = created;
      this.msg.serviceId = serviceId;
      this.msg.appId = appId;
      this.msg.keyword = "unknown";
      this.msg.shortcode = "unknown";
    }

    /**
     * Overwrites all five fields, including with nulls, unlike withPrice.
     */
    public PaymentMessageBuilder withPriceAndCredit(String priceAmount, String priceCurrency, String creditAmount, String creditName, String sku)
    {
      this.msg.sku = sku;
      this.msg.priceAmount = priceAmount;
      this.msg.priceCurrency = priceCurrency;
      this.msg.creditAmount = creditAmount;
      this.msg.creditName = creditName;
      return this;
    }

    /**
     * Null arguments leave the existing price or currency in place.
     */
    public PaymentMessageBuilder withPrice(String priceAmount, String priceCurrency)
    {
      if (priceAmount != null)
        this.msg.priceAmount = priceAmount;
      if (priceCurrency != null)
        this.msg.priceCurrency = priceCurrency;
      return this;
    }

    /**
     * Copies pricing, credit and pattern data from the product; the multiplier is taken only for
     * scalable products. Opt-in data is copied only when keyword, MT pattern and shortcode are all
     * non-empty. Status 3 means opt-in is required, 1 otherwise, and sendOptinMessage acts on
     * either.
     */
    public PaymentMessageBuilder withProductInfo(ProductInfo product)
    {
      if (this.owner.getDcbMode() != 0)
      {
        this.msg.keyword = "unknown";
        this.msg.shortcode = "unknown";
      }
      else
      {
        this.msg.keyword = product.getKeyword();
        this.msg.shortcode = product.getShortCode();
      }
      this.msg.priceCode = product.getProductId();
      this.msg.priceAmount = product.getPrice();
      this.msg.priceCurrency = product.getCurrency();
      this.msg.creditAmount = product.getBaseAmountFormatted();
      if (product.isScalable())
        this.msg.priceMultiplier = product.getMultiplier();
      this.msg.creditName = product.getCreditName();
      this.msg.confirmPattern = product.getConfirmPattern();
      this.msg.failedPattern = product.getFailedPattern();
      if ((!TextUtils.isEmpty(product.getOptinKeyword())) && (!TextUtils.isEmpty(product.getOptinMtPattern())) && (!TextUtils.isEmpty(product.getOptinShortcode())))
      {
        this.msg.optinKeyword = product.getOptinKeyword();
        this.msg.optinShortcode = product.getOptinShortcode();
        this.msg.optinMtPattern = product.getOptinMtPattern();
        this.msg.optinMoPattern = product.getOptinMoPattern();
        if (product.isOptinRequired())
          this.msg.optinStatus = 3;
        else
          this.msg.optinStatus = 1;
      }
      return this;
    }

    public PaymentMessageBuilder withProductIndex(int index)
    {
      // Resolves the product through the owning service's price list, so the index must be valid
      // for it.
      withProductInfo(this.owner.getPrice(index));
      return this;
    }

    public PaymentMessageBuilder withProductCode(String code, int type)
    {
      // The product is encoded before the type is checked, so a rejected type still leaves product
      // set.
      this.msg.product = ActionFactory.encodeProduct(code);
      // Only types 0, 1 and 2 are accepted; findByProduct looks up type 1.
      if ((type == 0) || (type == 1) || (type == 2))
        this.msg.productType = type;
      else
        throw new IllegalArgumentException("wrong product type");
      return this;
    }

    public PaymentMessageBuilder withUserId(String userId)
    {
      this.msg.userId = userId;
      return this;
    }

    /**
     * Returns the builder's own instance rather than a copy, so later builder calls still change
     * it.
     */
    public PaymentMessage build()
    {
      return this.msg;
    }
  }
}
