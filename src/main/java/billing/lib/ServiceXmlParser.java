/*
 * Parses a services XML stream into a ServiceConfig for one service id, keeping only the country
 * whose mcc code equals the holder's primary value and only the prices whose operators match its
 * secondary value. parseServices checks the root element's version and hands status and service
 * elements to checkStatus and readServiceInfo. These share the pull parser and the match and
 * disabled flags as fields, so each helper relies on where the previous one left the parser. After
 * the walk, the flags decide which FetchException is thrown, or the filled config is validated and
 * returned.
 */
package billing.lib;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import lombok.SneakyThrows;

import mp.lib.model.ProductInfo;
import mp.lib.model.ServiceConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ServiceXmlParser {
	
	/**
	 * Created anew on each parseServices call; every helper reads attributes from its current
	 * event, so it must be positioned on the right start tag.
	 */
	private XmlPullParser xmlParser;
	private ServiceConfig serviceInfo;
	/**
	 * Supplies the codes to match: the primary value is compared with mcc codes and the secondary
	 * value with mnc codes.
	 */
	private PrimaryValueHolder networkInfo;
	/**
	 * Set once any mcc code of a country equals the primary value; both the service walk and the
	 * root walk stop as soon as it is true.
	 */
	private boolean mccMatched = false;
	/**
	 * Reset at each country and set either by a matching mnc code or by a message profile with
	 * all_operators="true".
	 */
	private boolean mncMatched = false;
	/**
	 * Taken from the disabled attribute of the country being read and cleared again when that
	 * country's mcc does not match.
	 */
	private boolean serviceDisabled;
	
	/** The reason why the service is disabled (only applies if {@link #serviceDisabled} is true) */
	private String disabledReason;
	
	/** List of the supported big XML versions (i.e. use this parser with these versions) */
	private static final String[] SUPPORTED_VERSIONS = new String[]{"7.0","8.0"};
	
	public ServiceXmlParser(String appId, String serviceId, PrimaryValueHolder operator) {
		serviceInfo = new ServiceConfig(serviceId, appId);
		this.networkInfo = operator;
	}
	
	@SneakyThrows
	public ServiceConfig parseServices(InputStream xmlStream) {
		ServiceConfig ret;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			xmlParser = factory.newPullParser();
			// Passing a null encoding lets the parser detect the encoding from the stream itself.
			xmlParser.setInput(xmlStream, null);
			
			serviceDisabled = false;
			disabledReason = null;
			
			for(int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
				if ( xmlParser.getEventType() == XmlPullParser.START_TAG ) {
					if ( xmlParser.getName().equalsIgnoreCase("services_api_response") ) {
						// Look for the version in the big XML

						String xmlVersion = xmlParser.getAttributeValue(null, "version");
						// A missing version attribute gives null, which equalsIgnoreCase never
						// matches, so it is treated as unsupported; for example version="8.0"
						// passes while "6.0" throws code -6.
						boolean supported = false;
						for(String ver : SUPPORTED_VERSIONS) {
							if(ver.equalsIgnoreCase(xmlVersion)) {
								supported = true;
								break;
							}
						}
						
						if(!supported) {
							throw new FetchException (true, -6, "big XML has version=" + xmlVersion + ", supported=" + Arrays.toString(SUPPORTED_VERSIONS));
						}
						
						eventType = xmlParser.getEventType();
						// Walks the root's children until the first end tag; status and service
						// elements are consumed by the helpers, which leave the parser on an end
						// tag that the next() below steps past.
						while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
							if ( xmlParser.getEventType() == XmlPullParser.START_TAG ) {
								if ( xmlParser.getName().equalsIgnoreCase("status") )
									checkStatus();
								else if ( xmlParser.getName().equalsIgnoreCase("service") ) {
									readServiceInfo();
									// Stops reading further service elements once the matching
									// country has been found.
									if(mccMatched) break;
								}
							}
							eventType = xmlParser.next();
						}
						// Ends the outer walk as well, leaving serviceInfo filled from the matched
						// country.
						if(mccMatched) break;
					}
				}
			}
			
			// The checks run in this order, so a matched country with disabled="true" yields code
			// -9 with its disabled_reason text even when the mnc also matched.
			if(serviceDisabled)
				throw new FetchException(true, -9, disabledReason, false);
			if(!mccMatched)
				throw new FetchException(true, 5, "No country with mcc=" + networkInfo.getPrimary() + " found");
			if(!mncMatched)
				throw new FetchException(true, 7, "No network with mnc=" + networkInfo.getSecondary() + " found");

			ret = serviceInfo;
			ret.validate();
		}
		catch (IOException e) { throw e; }
		catch (XmlPullParserException e) {
			throw new FetchException(true, -5, "xppe: " + e.getMessage());
		}
		catch (Exception e) {
			// Any other exception raised in the try block makes the method return null.
			ret = null;
		}
		
		return ret;
	}

	@SneakyThrows
	private void checkStatus() {
		String statusText, statusCode;
		int code = 0;
		
		statusText = xmlParser.getAttributeValue(null, "status");
		statusCode = xmlParser.getAttributeValue(null, "code");
		try {
			code = Integer.parseInt(statusCode);
		}
		catch (Exception e) {
			throw new FetchException(true, -5, "couldn't getServiceInfoFromBigXml XML");
		}
		
		if ( code != 0 ) {
			throw new FetchException(true, code, statusText);
		}
		
		// The empty loop only advances the parser to the next end tag so the caller's next()
		// continues after the status element.
		for(int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG; eventType = xmlParser.next()) {
		}
	}
	
	@SneakyThrows
	private void readServiceInfo() {
		String receivedId = xmlParser.getAttributeValue(null, "id");
		
		// The flag is inverted, so a missing pending_text_disabled attribute (default false)
		// leaves pending text enabled.
		serviceInfo.setPendingTextEnabled(!ActionFactory.readBoolean(xmlParser, "pending_text_disabled", false));
		
		if ( !serviceInfo.getServiceId().equals(receivedId) ) {
			throw new FetchException(true, -3, "Service ID does not match the one received from server. discarding.");
		}
		
		for(int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG; eventType = xmlParser.next()) {
			if( xmlParser.getEventType() == XmlPullParser.START_TAG ) {
				if ( xmlParser.getName().equalsIgnoreCase("countries") ) {
					for(int eventType2 = xmlParser.getEventType(); eventType2 != XmlPullParser.END_DOCUMENT && eventType2 != XmlPullParser.END_TAG; eventType2 = xmlParser.next()) {
						if( xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equalsIgnoreCase("country") ) {
							serviceInfo.setVirtualCreditSales(Boolean.parseBoolean(xmlParser.getAttributeValue(null, "virtual_credit_sales")));
							serviceInfo.setVat(xmlParser.getAttributeValue(null, "vat"));
							serviceInfo.setTimeout(ActionFactory.readValue(xmlParser, "timeout"));
							
							String disabledStr = xmlParser.getAttributeValue(null, "disabled");
							// TextUtils.equals accepts null, so a missing attribute counts as not
							// disabled; only the exact lower-case "true" disables.
							serviceDisabled = TextUtils.equals(disabledStr, "true");
							
							// Cleared per country so an mnc match inside an earlier country does
							// not carry into this one.
							mncMatched = false;
							int countryEvent = xmlParser.getEventType();
							// Cleared so a country without footer_text does not keep the footer of
							// a previous country.
							serviceInfo.setFooter(null);
							
							while(countryEvent != XmlPullParser.END_DOCUMENT && countryEvent != XmlPullParser.END_TAG) {
								if( xmlParser.getEventType() == XmlPullParser.START_TAG ) {
									if ( xmlParser.getName().equalsIgnoreCase("prices") ) {
										
										for(int eventType3 = xmlParser.getEventType(); eventType3 != XmlPullParser.END_DOCUMENT && eventType3 != XmlPullParser.END_TAG; eventType3 = xmlParser.next()) {
											if( xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equalsIgnoreCase("price") ) {
												ProductInfo newPrice = new ProductInfo();
												
												try {
													newPrice.setPrice(xmlParser.getAttributeValue(null, "amount"));
													newPrice.setCurrency(xmlParser.getAttributeValue(null, "currency"));
													newPrice.setProductId(xmlParser.getAttributeValue(null, "code"));
													newPrice.setProductName(xmlParser.getAttributeValue(null, "display"));
													// The enabled flag comes from vat_included;
													// Boolean.parseBoolean yields false for a missing
													// value or anything other than "true" in any case.
													newPrice.setEnabled(Boolean.parseBoolean(xmlParser.getAttributeValue(null, "vat_included")));
												}
												catch (Exception e) {
													throw new FetchException(true, -5, "Malformed price tag in XML");
												}
												
												for(int eventType4 = xmlParser.getEventType(); eventType4 != XmlPullParser.END_DOCUMENT && eventType4 != XmlPullParser.END_TAG; eventType4 = xmlParser.next()) {
													if( xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equalsIgnoreCase("message_profile") ) {
														try {
															// A true value keeps mncMatched set for the rest of
															// this country, because it is reset only when the
															// next country starts.
															boolean allOps = Boolean.parseBoolean(xmlParser.getAttributeValue(null, "all_operators"));
															if(allOps)
																mncMatched = true;
														} catch(Exception e) {}
														
														String keyword = xmlParser.getAttributeValue(null, "keyword");
														String shortcode = xmlParser.getAttributeValue(null, "shortcode");
														
														for(int eventType5 = xmlParser.getEventType(); eventType5 != XmlPullParser.END_DOCUMENT && eventType5 != XmlPullParser.END_TAG; eventType5 = xmlParser.next()) {
															if( xmlParser.getEventType() == XmlPullParser.START_TAG ) {
																
																if ( xmlParser.getName().equalsIgnoreCase("operators") ) {
																	
																	for(int eventType6 = xmlParser.getEventType(); eventType6 != XmlPullParser.END_DOCUMENT && eventType6 != XmlPullParser.END_TAG; eventType6 = xmlParser.next()) {
																		
																		if ( xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equalsIgnoreCase("operator") ) {
																			String paymentMethod = null;
																			String creditsName = null, creditsAmnt = null, creditsDisp = null, creditsDesc = null;
																			String confirmText = null;
																			String confirmHtml = null;
																			boolean multiplier = true;
																			boolean reverseButtons = false;
	
																			paymentMethod = xmlParser.getAttributeValue(null, "alt_payment_method");
																			xmlParser.getAttributeValue(null, "billing_type");
																			
																			for(int eventType7 = xmlParser.getEventType(); eventType7 != XmlPullParser.END_DOCUMENT && eventType7 != XmlPullParser.END_TAG; eventType7 = xmlParser.next()) {
																				if( xmlParser.getEventType() == XmlPullParser.START_TAG ) {
																					
																					if ( xmlParser.getName().equalsIgnoreCase("mnc_codes") ) {
																						for(int eventType8 = xmlParser.getEventType(); eventType8 != XmlPullParser.END_DOCUMENT && eventType8 != XmlPullParser.END_TAG; eventType8 = xmlParser.next()) {
																							if( xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equalsIgnoreCase("mnc") ) {
																								int itemCode = 0;
																								try {
																									itemCode = Integer.valueOf(xmlParser.getAttributeValue(null, "code"));
																									// Integer.valueOf drops leading zeros, so code "01"
																									// matches a secondary value of 1; a missing or
																									// non-numeric code throws -5.
																									if(itemCode == networkInfo.getSecondaryInt())
																										mncMatched = true;
																								}
																								catch (Exception e) {
																									throw new FetchException(true, -5, "malformed mnc code");
																								}
																								// Moves to the mnc end tag so the enclosing loop
																								// does not stop early on it.
																								skipElement();
																							}
																						}
																					}
																					else if ( xmlParser.getName().equalsIgnoreCase("credits") ) {
																						creditsName = xmlParser.getAttributeValue(null, "name");
																						creditsAmnt = xmlParser.getAttributeValue(null, "amount");
																						creditsDisp = xmlParser.getAttributeValue(null, "display");
																						creditsDesc = xmlParser.getAttributeValue(null, "description");
																						multiplier = ActionFactory.readBoolean(xmlParser, "multiplier", true);
																						skipElement();
																					}
																					else if ( xmlParser.getName().equalsIgnoreCase("confirmation_text") ) {
																						reverseButtons = ActionFactory.readBoolean(xmlParser, "reverse_buttons", false);
																						// nextText leaves the parser on the closing tag of
																						// confirmation_text, which the loop's next() then
																						// steps past.
																						confirmText = xmlParser.nextText();
																					}
																					else if ( xmlParser.getName().equalsIgnoreCase("confirmation_html") ) {
																						reverseButtons = ActionFactory.readBoolean(xmlParser, "reverse_buttons", false);
																						confirmHtml = xmlParser.nextText();
																					} else if ( xmlParser.getName().equalsIgnoreCase("opt_in_profile")) {																					
																						readOptinProfile(newPrice);
																					}
																				}
																			}
	
																			// The operator's values are copied only when
																			// mncMatched is already true, whether through this
																			// operator's mnc codes, an earlier operator in the
																			// same country or all_operators.
																			if ( mncMatched ) {
																				serviceInfo.setConfirmationText(confirmText);
																				serviceInfo.setConfirmationHtml(confirmHtml);
																				serviceInfo.setDcbFlag(0);
																				serviceInfo.setAlternativeFlow(paymentMethod);
																				
																				newPrice.setCreditName(creditsName);
																				newPrice.setBaseAmount(creditsAmnt);
																				newPrice.setMessageTemplate(creditsDisp);
																				newPrice.setScalable(multiplier);
																				newPrice.setDescription(creditsDesc);
																				serviceInfo.setReverseButtonOrder(reverseButtons);
																			}
																		}
																	}
																}
																else if ( xmlParser.getName().equalsIgnoreCase("confirmation_profile") ) {
																	String failedPattern = xmlParser.getAttributeValue(null, "failed_pattern");
																	String confirmPattern = xmlParser.getAttributeValue(null, "confirmation_pattern");

																	newPrice.setFailedPattern(failedPattern);
																	newPrice.setConfirmPattern(confirmPattern);
																	skipElement();
																}
																else if ( xmlParser.getName().equalsIgnoreCase("opt_in_profile") ) {
																	readOptinProfile(newPrice);
																}
															}
														}
														
														// Keyword and shortcode are stored only for a
														// matching network, as are the operator values
														// above.
														if ( mncMatched ) {
															newPrice.setKeyword(keyword);
															newPrice.setShortCode(shortcode);
														}
													}
												}
												
												// A price built while no mnc had matched is dropped
												// here.
												if ( mncMatched ) {
													serviceInfo.addPrice(newPrice);
												}
											}
										}
									}
									else if ( xmlParser.getName().equalsIgnoreCase("mcc_codes") ) {
										for(int eventType3 = xmlParser.getEventType(); eventType3 != XmlPullParser.END_DOCUMENT && eventType3 != XmlPullParser.END_TAG; eventType3 = xmlParser.next()) {
											if( xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equalsIgnoreCase("mcc") ) {
												int itemCode = 0;
												try {
													itemCode = Integer.valueOf(xmlParser.getAttributeValue(null, "code"));
													// For example mcc code "310" sets the flag when the
													// primary value is 310; the country's remaining
													// children are still read before the return below.
													if(itemCode == networkInfo.getPrimaryInt())
														mccMatched = true;
												}
												catch (Exception e) {
													throw new FetchException(true, -5, "malformed mcc code");
												}
												skipElement();
											}
										}
									}
									else if ( xmlParser.getName().equalsIgnoreCase("info_text") ) {
										// Steps off the start tag first so the loop ends on the
										// info_text closing tag instead of treating it as a child.
										int next = xmlParser.next();
										while(next != XmlPullParser.END_DOCUMENT && next != XmlPullParser.END_TAG) {
											if( xmlParser.getEventType() == XmlPullParser.START_TAG ) {
												if ( xmlParser.getName().equalsIgnoreCase("local") ) {
													serviceInfo.setInfoLocal(xmlParser.nextText());
												} else if ( xmlParser.getName().equalsIgnoreCase("english") ) {
													serviceInfo.setInfoEnglish(xmlParser.nextText());
												}
											}
											next = xmlParser.next();
										}
									}
									else if ( xmlParser.getName().equalsIgnoreCase("legal_text") ) {
										int next = xmlParser.next();
										while(next != XmlPullParser.END_DOCUMENT && next != XmlPullParser.END_TAG) {
											if( xmlParser.getEventType() == XmlPullParser.START_TAG ) {
												if ( xmlParser.getName().equalsIgnoreCase("local") ) {
													serviceInfo.setLegalLocal(xmlParser.nextText());
												} else if ( xmlParser.getName().equalsIgnoreCase("english") ) {
													serviceInfo.setLegalEnglish(xmlParser.nextText());
												}
											}
											next = xmlParser.next();
										}
									}
									else if ( xmlParser.getName().equalsIgnoreCase("pending_text") ) {
										int next = xmlParser.next();
										while(next != XmlPullParser.END_DOCUMENT && next != XmlPullParser.END_TAG) {
											if( xmlParser.getEventType() == XmlPullParser.START_TAG ) {
												if ( xmlParser.getName().equalsIgnoreCase("local") ) {
													serviceInfo.setPendingLocal(xmlParser.nextText());
												} else if ( xmlParser.getName().equalsIgnoreCase("english") ) {
													serviceInfo.setPendingEnglish(xmlParser.nextText());
												}
											}
											next = xmlParser.next();
										}
									}
									else if ( xmlParser.getName().equalsIgnoreCase("footer_text") ) {
										serviceInfo.setFooter(xmlParser.nextText());
									}
									else if ( xmlParser.getName().equalsIgnoreCase("support") ) {
										serviceInfo.setSupportEmail(xmlParser.getAttributeValue(null, "email"));
										serviceInfo.setSupportPhone(xmlParser.getAttributeValue(null, "phone"));
										serviceInfo.setSupportWebsite(xmlParser.getAttributeValue(null, "website"));
										skipElement();
									}
									else if ( xmlParser.getName().equalsIgnoreCase("disabled_reason") ) {
										// Kept in a field so parseServices can report it with code
										// -9 when the matched country is disabled.
										disabledReason = xmlParser.nextText();
									}
								}
								countryEvent = xmlParser.next();
							}
							
							// Returning keeps the prices and texts of the matched country;
							// otherwise the prices and disabled state gathered from this country
							// are discarded before the next one is read.
							if ( mccMatched ) {
								return;
							}
							else {
								serviceInfo.clearPrices();
								serviceDisabled = false;
								disabledReason = null;
							}
						}
					}
				}
			}
		}
	}
	
	@SneakyThrows
	private void skipElement()
	{
		// Advances to the first end tag, which for an element without children is its own end tag;
		// it also stops at the end of the document.
		int eventType = xmlParser.next();
		
		while(eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
			eventType = xmlParser.next();
		}
	}
	
	/** Call this method when you stand on the 'opt_in_profile' tag. */
	private void readOptinProfile(ProductInfo newPrice)
	{
		newPrice.setOptinShortcode(xmlParser.getAttributeValue(null, "shortcode"));				
		newPrice.setOptinKeyword(xmlParser.getAttributeValue(null, "keyword"));
		newPrice.setOptinMtPattern(xmlParser.getAttributeValue(null, "mt_pattern"));
		boolean optional = Boolean.parseBoolean(xmlParser.getAttributeValue(null, "optional"));
		// The parsed value of the optional attribute is passed as is to setOptinRequired, and a
		// missing attribute gives false.
		newPrice.setOptinRequired(optional);
		newPrice.setOptinMoPattern(xmlParser.getAttributeValue(null, "mo_pattern"));
		// Leaves the parser on the element's end tag so the caller's loop continues after it.
		skipElement();
	}
}
