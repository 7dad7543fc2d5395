/*
 * Pull-parses a backend XML response into a ServiceConfig created for the given service and app
 * ids. parseResponse checks the root element's version, then dispatches its status, service and
 * widget children. parseService fills the config from the country, prices, operator, support, text
 * and billing elements. Every loop advances with parser.next() until an END_TAG, and skipElement
 * and logUnexpectedTag move past elements that are not read. Parsing also changes shared state:
 * Widget.enabled, Statistics parameters and ResourceManager translations.
 */
package billing.lib;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import mp.Statistics;
import mp.lib.model.Action;
import mp.lib.model.ProductInfo;
import mp.lib.model.ServiceConfig;
import mp.lib.model.Widget;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ServiceResponseParser {
	/**
	 * The root's version attribute is matched against these values ignoring case. Any other value,
	 * including a missing attribute, aborts with FetchException code -6.
	 */
	private static final String[] supportedVersions = { "6.0", "7.0", "8.0", "9.0" };

	private ServiceConfig service;
	private Context context;

	public ServiceResponseParser(Context context, String serviceId, String appId) {
		this.service = new ServiceConfig(serviceId, appId);
		this.context = context;
	}

	/**
	 * Decodes the backend-provided XML document.
	 * @throws FetchException
	 */
	public final ServiceConfig parseResponse(InputStream in) throws IOException, FetchException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, null);

			// Top-level elements other than mobile_inapp_response are skipped.
			int tag = parser.getEventType();
			while (tag != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("mobile_inapp_response")) {
						String version = parser.getAttributeValue(null, "version");
						boolean supported = false;

						for (String supportedVersion : supportedVersions) {
							if (supportedVersion.equalsIgnoreCase(version)) {
								supported = true;
								break;
							}
						}

						if (!supported) {
							throw new FetchException(true, -6, "small XML has version=" + version + ", supported=" + TextUtils.join(",", supportedVersions));
						}

						tag = parser.next();
						// Each child handler must leave the parser on that child's own END_TAG.
						// Otherwise this loop would take the child's end for the root's end and
						// stop early.
						while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
							if (parser.getEventType() == XmlPullParser.START_TAG) {
								if (parser.getName().equalsIgnoreCase("status")) {
									// A missing or non-numeric code throws NumberFormatException,
									// which the generic catch below turns into FetchException code
									// -5.
									int code = Integer.parseInt(parser.getAttributeValue(null, "code"));
									// A nonzero status aborts with the server's own code and
									// message.
									if (code != 0)
										throw new FetchException(true, code, parser.getAttributeValue(null, "message"));

									skipElement(parser);
								}
								else if (parser.getName().equalsIgnoreCase("service")) {
									parseService(parser);
								}
								else if (parser.getName().equalsIgnoreCase("widget")) {
									// Widget.enabled is static, so this value is seen by every
									// later reader, not only by this config.
									Widget.enabled = ActionFactory.readBoolean(parser, "enabled", true);
									skipElement(parser);
								}
								else {
									logUnexpectedTag(parser, "readMobileInappResponse");
								}
							}
							tag = parser.next();
						}
					}
					else {
						logUnexpectedTag(parser, "readDocument");
					}
				}
				tag = parser.next();
			}

			// validate runs only after the end of the document is reached, before the filled
			// config is returned.
			service.validate();
			return service;
		}
		catch (FetchException e) {
			// Rethrown unchanged so the generic catch below does not wrap it again.
			throw e;
		}
		catch (Exception e) {
			// IOException passes through as declared. Any other failure, such as
			// XmlPullParserException or NumberFormatException, becomes FetchException(false, -5)
			// carrying its message.
			if (e instanceof IOException)
				throw (IOException) e;

			throw new FetchException(false, -5, "reason: " + e.getMessage());
		}
	}

	/**
	 * Reads the service attributes first, while the parser still sits on the service START_TAG,
	 * then walks its children.
	 */
	private void parseService(XmlPullParser parser) throws XmlPullParserException, IOException, FetchException {
		String receivedId = parser.getAttributeValue(null, "id");
		// The stored flag is the inverse of the pending_text_disabled attribute.
		service.setPendingTextEnabled(!ActionFactory.readBoolean(parser, "pending_text_disabled", false));

		int translation = ActionFactory.readInt(parser, "translation", -1);
		// The translation update happens before the ID check, so it takes effect even when the
		// check below then throws.
		if (translation >= 0)
			ResourceManager.updateTranslations(context, translation);

		// A missing or different id aborts with FetchException code -3.
		if (service.getServiceId().equals(receivedId) == false)
			throw new FetchException(true, -3, "Service ID does not match the one received from server. discarding.");

		service.setSandbox(ActionFactory.readBoolean(parser, "isSandbox", false));
		Statistics.addParam("sandbox", service.isSandbox());

		service.setSubscription(ActionFactory.readBoolean(parser, "isSubscription", false));

		int tag = parser.next();
		while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equalsIgnoreCase("country")) {
					// Boolean.parseBoolean yields false for null and for anything other than
					// "true" in any case.
					service.setVirtualCreditSales(Boolean.parseBoolean(parser.getAttributeValue(null, "virtual_credit_sales")));
					service.setCreditName(parser.getAttributeValue(null, "virtual_credit_name"));
					service.setVat(parser.getAttributeValue(null, "vat"));
					service.setTimeout(ActionFactory.readValue(parser, "timeout"));
					skipElement(parser);
				}
				else if (parser.getName().equalsIgnoreCase("prices")) {
					tag = parser.next();
					while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equalsIgnoreCase("price")) {
								// Each price overwrites the subscription period, so the unit of
								// the last price is the one kept.
								service.setSubscriptionPeriod(parser.getAttributeValue(null, "unit"));

								ProductInfo price = new ProductInfo();
								price.setPrice(parser.getAttributeValue(null, "amount"));
								price.setCurrency(parser.getAttributeValue(null, "currency"));
								price.setProductId(parser.getAttributeValue(null, "code"));
								// The vat_included attribute is what sets price.setEnabled.
								price.setEnabled(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));
								price.setProductName(parser.getAttributeValue(null, "display"));

								// The price's children fill the same ProductInfo. It is added to
								// the service only after its END_TAG has been reached.
								tag = parser.next();
								while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
									if (parser.getEventType() == XmlPullParser.START_TAG) {
										if (parser.getName().equalsIgnoreCase("message_profile")) {
											price.setShortCode(parser.getAttributeValue(null, "shortcode"));
											price.setKeyword(parser.getAttributeValue(null, "keyword"));

											tag = parser.next();
											// Within message_profile, only confirmation_profile is
											// read; other children are skipped.
											while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
												if (parser.getEventType() == XmlPullParser.START_TAG) {
													if (parser.getName().equalsIgnoreCase("confirmation_profile")) {
														price.setFailedPattern(parser.getAttributeValue(null, "failed_pattern"));
														price.setConfirmPattern(parser.getAttributeValue(null, "confirmation_pattern"));
														skipElement(parser);
													} else {
														logUnexpectedTag(parser, "readMessageProfile");
													}
												}
												tag = parser.next();
											}
										}
										else if (parser.getName().equalsIgnoreCase("credits")) {
											price.setBaseAmount(parser.getAttributeValue(null, "amount"));
											price.setCreditName(parser.getAttributeValue(null, "name"));
											price.setMessageTemplate(parser.getAttributeValue(null, "display"));
											price.setDescription(parser.getAttributeValue(null, "description"));
											price.setScalable(ActionFactory.readBoolean(parser, "multiplier", true));
											skipElement(parser);
										}
										else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
											price.setOptinShortcode(parser.getAttributeValue(null, "shortcode"));
											price.setOptinKeyword(parser.getAttributeValue(null, "keyword"));
											price.setOptinMtPattern(parser.getAttributeValue(null, "mt_pattern"));
											price.setOptinMoPattern(parser.getAttributeValue(null, "mo_pattern"));
											// The optional attribute is what feeds
											// setOptinRequired.
											price.setOptinRequired(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
											skipElement(parser);
										}
										else if (parser.getName().equalsIgnoreCase("product")) {
											price.setPricePoint(parser.getAttributeValue(null, "name"));
											skipElement(parser);
										}
										else {
											logUnexpectedTag(parser, "readPrice");
										}
									}
									tag = parser.next();
								}

								// A price element with no children is still added, holding only
								// its own attributes.
								this.service.addPrice(price);
							}
							else {
								logUnexpectedTag(parser, "readPrices");
							}
						}
						tag = parser.next();
					}
				}
				else if (parser.getName().equalsIgnoreCase("operator")) {
					// Reset for each operator element. If both confirmation elements appear, the
					// last one sets the order; if neither appears, it stays false.
					boolean reverseButtons = false;

					String billingType = parser.getAttributeValue(null, "billing_type");

					// Billing type: dcb, web, otherwise MO or MT
					if ("dcb".equalsIgnoreCase(billingType)) {
						service.setDcbFlag(1);
						Statistics.addParam("billing type", "dcb");
					} else if ("web".equalsIgnoreCase(billingType)) {
						service.setDcbFlag(3);
						Statistics.addParam("billing type", "web");
					} else {
						// Any billing_type other than dcb or web, a missing one included, sets
						// flag 0. Statistics then reports it as MO only for the value mo, and as
						// MT for everything else.
						service.setDcbFlag(0);
						if ("mo".equalsIgnoreCase(billingType))
							Statistics.addParam("billing type", "MO");
						else
							Statistics.addParam("billing type", "MT");
					}

					tag = parser.next();
					while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equalsIgnoreCase("confirmation_html")) {
								reverseButtons = ActionFactory.readBoolean(parser, "reverse_buttons", false);
								// nextText consumes the element's text and leaves the parser on
								// its END_TAG, which keeps the loop invariant.
								service.setConfirmationHtml(parser.nextText());
							}
							else if (parser.getName().equalsIgnoreCase("confirmation_text")) {
								reverseButtons = ActionFactory.readBoolean(parser, "reverse_buttons", false);
								service.setConfirmationText(parser.nextText());
							}
							else {
								logUnexpectedTag(parser, "readOperator");
							}
						}
						tag = parser.next();
					}
					this.service.setReverseButtonOrder(reverseButtons);
				}
				else if (parser.getName().equalsIgnoreCase("support")) {
					service.setSupportWebsite(parser.getAttributeValue(null, "website"));
					service.setSupportPhone(parser.getAttributeValue(null, "phone"));
					service.setSupportEmail(parser.getAttributeValue(null, "email"));
					skipElement(parser);
				}
				else if (parser.getName().equalsIgnoreCase("info_text")) {
					tag = parser.next();
					while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equalsIgnoreCase("local")) {
								// Local and English variants are stored separately. A repeated
								// element overwrites the earlier text.
								service.setInfoLocal(parser.nextText());
							}
							else if (parser.getName().equalsIgnoreCase("english")) {
								service.setInfoEnglish(parser.nextText());
							}
							else {
								logUnexpectedTag(parser, "readInfoText");
							}
						}
						tag = parser.next();
					}
				}
				else if (parser.getName().equalsIgnoreCase("legal_text")) {
					tag = parser.next();
					while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equalsIgnoreCase("local")) {
								service.setLegalLocal(parser.nextText());
							}
							else if (parser.getName().equalsIgnoreCase("english")) {
								service.setLegalEnglish(parser.nextText());
							}
							else {
								logUnexpectedTag(parser, "readLegalText");
							}
						}
						tag = parser.next();
					}
				}
				else if (parser.getName().equalsIgnoreCase("pending_text")) {
					tag = parser.next();
					while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equalsIgnoreCase("local")) {
								service.setPendingLocal(parser.nextText());
							}
							else if (parser.getName().equalsIgnoreCase("english")) {
								service.setPendingEnglish(parser.nextText());
							}
						}
						tag = parser.next();
					}
				}
				else if (parser.getName().equalsIgnoreCase("footer_text")) {
					// The whole text of footer_text becomes the footer, and the parser stays on
					// its END_TAG.
					this.service.setFooter(parser.nextText());
				}
				else if (parser.getName().equalsIgnoreCase("footer_link")) {
					this.service.setFooterLinkText(parser.getAttributeValue(null, "title"));
					this.service.setFooterLinkUrl(parser.getAttributeValue(null, "url"));
					skipElement(parser);
				}
				else if (parser.getName().equalsIgnoreCase("direct_carrier_billing")) {
					tag = parser.next();
					while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equalsIgnoreCase("action")) {
								// Actions for which ActionFactory returns null are not added to
								// the list of DCB actions.
								Action action = ActionFactory.create(context, service, parser, 1);
								if (action != null) {
									service.addDcbAction(action);
								}
							}
							else {
								logUnexpectedTag(parser, "readDirectCarrierBilling");
							}
						}
						tag = parser.next();
					}
				}
				else if (parser.getName().equalsIgnoreCase("cc_billing")) {
					tag = parser.next();
					while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equalsIgnoreCase("encryption")) {
								String enabled = parser.getAttributeValue(null, "enabled");
								// Encryption is enabled only when the attribute is present and
								// reads "true".
								this.service.setCcbEncEnabled(enabled != null && Boolean.parseBoolean(enabled));

								tag = parser.next();
								while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
									if (parser.getEventType() == XmlPullParser.START_TAG) {
										if (parser.getName().equalsIgnoreCase("key")) {
											this.service.setCcbEncKey(parser.nextText());
										}
										else {
											logUnexpectedTag(parser, "readCreditCardBillingEncryption");
										}
									}
									tag = parser.next();
								}
							}
							else if (parser.getName().equalsIgnoreCase("action")) {
								// Stored even when it is null. A later action element replaces an
								// earlier one.
								Action action = ActionFactory.create(context, service, parser, 3);
								service.setCcbAction(action);
							}
							else {
								logUnexpectedTag(parser, "readCreditCardBilling");
							}
						}
						tag = parser.next();
					}
				}
				else {
					logUnexpectedTag(parser, "readService");
				}
			}
			tag = parser.next();
		}
	}

	/**
	 * Advances to the first END_TAG or the document end. For an element with no child elements,
	 * that is the element's own end tag.
	 */
	private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		int tag = parser.next();
		while (tag != XmlPullParser.END_DOCUMENT && tag != XmlPullParser.END_TAG) {
			tag = parser.next();
		}
	}

	/**
	 * Moves past the unexpected element, so the calling loop resumes at the next sibling.
	 */
	private static void logUnexpectedTag(XmlPullParser p, String from) throws XmlPullParserException, IOException {
		// Unexpected tags are skipped
		skipElement(p);
	}
}
