/*
 * Holds the settings of one purchasable product: price and currency, keyword and shortcode, opt-in
 * data, confirm and failed patterns, and a message template. Fields are filled through setters and
 * read by PaymentMessageBuilder.withProductInfo. When the product is scalable, the multiplier
 * scales both the credited amount and the amount written in the message text.
 */
package mp.lib.model;

import java.io.Serializable;

public final class ProductInfo
  implements Serializable
{
  private String baseAmount;
  private String confirmPattern;
  private String creditName;
  private String currency;
  private boolean enabled;
  private String failedPattern;
  private String description;
  private String keyword;
  private String messageTemplate;
  /**
   * Defaults to 1.0, which leaves amounts unchanged.
   */
  private double multiplier = 1.0D;
  private String optinKeyword;
  private String optinMoPattern;
  private String optinMtPattern;
  private boolean optinRequired;
  private String optinShortcode;
  private String price;
  private String pricePoint;
  private String productId;
  private String productName;
  /**
   * Defaults to true, so amounts are scaled unless the product opts out.
   */
  private boolean scalable = true;
  private String shortCode;

  // base amount scaled by the multiplier when the product is scalable
  public String getBaseAmountFormatted()
  {
    if (this.scalable)
      try
      {
        return Integer.toString((int)Math.floor(Integer.parseInt(this.baseAmount) * this.multiplier));
      }
      catch (NumberFormatException e)
      {
        return this.baseAmount;
      }
    return this.baseAmount;
  }

  /**
   * Replaces the first occurrence of the base amount in the template with the scaled amount, for
   * example "Get 10 coins" with base "10" and multiplier 2 gives "Get 20 coins". The base amount
   * is used as a regular expression, so characters with regex meaning change what matches.
   */
  public String buildMessage()
  {
    String amount;
    if ((!this.scalable) || (this.baseAmount == null))
      return this.messageTemplate;
    amount = getBaseAmountFormatted();
    if (amount != null)
      return this.messageTemplate.replaceFirst(this.baseAmount, amount);
    return this.messageTemplate;
  }

  public String getConfirmPattern()
  {
    return this.confirmPattern;
  }

  public String getOptinShortcode()
  {
    return this.optinShortcode;
  }

  public String getCurrency()
  {
    return this.currency;
  }

  public String getFailedPattern()
  {
    return this.failedPattern;
  }

  public String getDescription()
  {
    return this.description;
  }

  public String getKeyword()
  {
    return this.keyword;
  }

  public double getMultiplier()
  {
    return this.multiplier;
  }

  public String getOptinMtPattern()
  {
    return this.optinMtPattern;
  }

  public String getOptinMoPattern()
  {
    return this.optinMoPattern;
  }

  public String getPrice()
  {
    return this.price;
  }

  public String getPricePoint()
  {
    return this.pricePoint;
  }

  public String getProductId()
  {
    return this.productId;
  }

  public String getProductName()
  {
    return this.productName;
  }

  public String getOptinKeyword()
  {
    return this.optinKeyword;
  }

  public String getCreditName()
  {
    return this.creditName;
  }

  public String getShortCode()
  {
    return this.shortCode;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public boolean isOptinRequired()
  {
    return this.optinRequired;
  }

  public boolean isScalable()
  {
    return this.scalable;
  }

  public void setPricePoint(String pricePoint)
  {
    this.pricePoint = pricePoint;
  }

  public void setProductId(String productId)
  {
    this.productId = productId;
  }

  public void setProductName(String productName)
  {
    this.productName = productName;
  }

  public void setKeyword(String keyword)
  {
    this.keyword = keyword;
  }

  public void setPrice(String price)
  {
    this.price = price;
  }

  public void setCurrency(String currency)
  {
    this.currency = currency;
  }

  public void setShortCode(String shortCode)
  {
    this.shortCode = shortCode;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setOptinKeyword(String optinKeyword)
  {
    this.optinKeyword = optinKeyword;
  }

  public void setCreditName(String creditName)
  {
    this.creditName = creditName;
  }

  public void setBaseAmount(String baseAmount)
  {
    this.baseAmount = baseAmount;
  }

  public void setOptinShortcode(String optinShortcode)
  {
    this.optinShortcode = optinShortcode;
  }

  public void setMessageTemplate(String messageTemplate)
  {
    this.messageTemplate = messageTemplate;
  }

  public void setOptinMtPattern(String optinMtPattern)
  {
    this.optinMtPattern = optinMtPattern;
  }

  public void setOptinMoPattern(String optinMoPattern)
  {
    this.optinMoPattern = optinMoPattern;
  }

  public void setOptinRequired(boolean optinRequired)
  {
    this.optinRequired = optinRequired;
  }

  public void setMultiplier(double multiplier)
  {
    this.multiplier = multiplier;
  }

  public void setScalable(boolean scalable)
  {
    this.scalable = scalable;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setFailedPattern(String failedPattern)
  {
    this.failedPattern = failedPattern;
  }

  public void setConfirmPattern(String confirmPattern)
  {
    this.confirmPattern = confirmPattern;
  }

  public String toString()
  {
    return null;
  }
}
