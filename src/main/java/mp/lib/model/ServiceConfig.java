/*
 * Holds one payment service's settings: ids, display texts, prices and the actions that carry out
 * carrier billing. The Bundle constructor and toBundle map each field to a fixed key so the config
 * can be passed between components, with actions rebuilt through ActionFactory. Runners start from
 * the CCB action or drain the DCB action queue through pollDcbAction, and getDcbMode decides which
 * of the two applies. validate checks the fields a service must have before use.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import billing.lib.ActionFactory;
import billing.lib.FetchException;

public final class ServiceConfig {

    /**
     * The DCB mode used when no CCB action is set; a value of 1 makes validate require at least
     * one DCB action.
     */
    private int dcbFlag = 0;
    private String serviceId;
    private String appId;
    private String name;
    private boolean sandbox;
    private boolean virtualCreditSales;
    private String creditName;
    /**
     * Defaults to 60 when neither a setter nor the bundle supplies a value.
     */
    private long timeout = 60L;
    private String supportWebsite;
    private String supportEmail;
    private String supportPhone;
    private String infoEnglish;
    private String infoLocal;
    private String legalEnglish;
    private String legalLocal;
    private String pendingEnglish;
    private String pendingLocal;
    private String footer;
    private String footerLinkText;
    private String footerLinkUrl;
    private String alternativeFlow;
    private boolean pendingTextEnabled;
    private boolean ccbEncEnabled;
    private String vat;
    private String confirmationText = null;
    private String confirmationHtml = null;

    /**
     * Holds ProductInfo entries; replaced by the bundle's PRICES list when the config is built
     * from a Bundle.
     */
    private ArrayList prices = new ArrayList();
    /**
     * A FIFO queue: addDcbAction appends and pollDcbAction removes from the head, so actions run
     * in the order they were added.
     */
    private LinkedList dcbActions;
    private Action ccbAction;
    /**
     * Returned by getCcbEncKey only while ccbEncEnabled is true.
     */
    private String ccbEncKey;
    /**
     * Run by TriggerRunner on its own thread after a failed confirm step.
     */
    private Action cancelAction;
    /**
     * Neither written by toBundle nor read by the Bundle constructor, so it is false after a round
     * trip.
     */
    private boolean reverseButtonOrder;
    private boolean subscription;
    private String subscriptionPeriod;


    /**
     * Sets only the two ids, and every other field keeps its default until a setter runs. validate
     * therefore fails until info and legal texts are set.
     */
    public ServiceConfig(String serviceId, String appId) {
        this.serviceId = serviceId;
        this.appId = appId;
        prices = new ArrayList();
        dcbActions = new LinkedList();
    }

    /**
     * A null bundle leaves a config with empty price and action lists and default fields.
     */
    public ServiceConfig(Context ctx, Bundle bundle) {
        prices = new ArrayList();
        dcbActions = new LinkedList();
        if (bundle != null) {
            serviceId = bundle.getString("SERVICEID");
            appId = bundle.getString("APPID");
            name = bundle.getString("NAME");
            sandbox = bundle.getBoolean("IS_SANDBOX");
            subscription = bundle.getBoolean("isSubscription");
            subscriptionPeriod = bundle.getString("subscriptionPeriod");
            // Defaults to false when the key is absent.
            virtualCreditSales = bundle.getBoolean("VIRTUAL_CREDIT_SALES", false);
            vat = bundle.getString("VAT");
            // Uses the same default of 60 as the field, so a bundle without TIMEOUT behaves like a
            // new config.
            timeout = bundle.getLong("TIMEOUT", 60L);
            creditName = bundle.getString("CREDIT_NAME");
            supportWebsite = bundle.getString("SUPPORTWEBSITE");
            supportEmail = bundle.getString("SUPPORTEMAIL");
            supportPhone = bundle.getString("SUPPORTPHONE");
            infoEnglish = bundle.getString("ENGLISHINFO");
            infoLocal = bundle.getString("LOCALINFO");
            legalEnglish = bundle.getString("ENGLISHLEGAL");
            legalLocal = bundle.getString("LOCALLEGAL");
            pendingEnglish = bundle.getString("ENGLISHPENDING");
            pendingLocal = bundle.getString("LOCALPENDING");
            footer = bundle.getString("FOOTER");
            footerLinkText = bundle.getString("FOOTER_LINK_TEXT");
            footerLinkUrl = bundle.getString("FOOTER_LINK_URL");
            alternativeFlow = bundle.getString("ALTERNATIVE_FLOW");
            // Pending text defaults to on when the key is absent.
            pendingTextEnabled = bundle.getBoolean("ENABLE_PENDING_TEXT", true);
            confirmationText = bundle.getString("KEY_CONFIRMATION_TEXT");
            confirmationHtml = bundle.getString("KEY_CONFIRMATION_HTML");

            prices = (ArrayList) bundle.getSerializable("PRICES");
            if (bundle.getBundle("KEY_OFFER_TRIGGER") != null) {
                ActionFactory.fromBundle(ctx, this, bundle.getBundle("KEY_OFFER_TRIGGER"));
            }
            Bundle ccbBundle = bundle.getBundle("KEY_CCB_ACTION");
            if (ccbBundle != null) {
                // A CCB action present here makes getDcbMode report 4 from then on.
                ccbAction = ActionFactory.fromBundle(ctx, this, ccbBundle);
            } else {
                ccbAction = null;
            }

            ccbEncEnabled = bundle.getBoolean("KEY_CCB_ENC_ENABLED", false);
            ccbEncKey = bundle.getString("KEY_CCB_ENC_KEY");

            // PRICE_COUNT is the number of DCB_0, DCB_1, ... bundles, which toBundle writes from
            // the DCB queue's size.
            int dcbCount = bundle.getInt("PRICE_COUNT", 0);
            Bundle cancelBundle = bundle.getBundle("DCB_CANCEL");
            // Restored only when the bundle carries DCB_CANCEL; otherwise it is left null.
            if (cancelBundle != null) cancelAction = ActionFactory.fromBundle(ctx, this, cancelBundle);

            // Rebuilt in index order, so the queue keeps the order toBundle wrote it in.
            for (int i = 0; i < dcbCount; i++) {
                Bundle actionBundle = bundle.getBundle("DCB_" + i);
                Action dcbAction = ActionFactory.fromBundle(ctx, this, actionBundle);
                new StringBuilder().append("Adding ").append(dcbAction.getName()).append(" to dcbActions");
                dcbActions.add(dcbAction);
            }
            // Read after the actions and defaults to 0.
            dcbFlag = bundle.getInt("IS_DCB", 0);
        }
    }

    /**
     * Checks in a fixed order and throws on the first failure, each with code -4: ids first, then
     * info text, then legal text, then DCB actions. For info and legal, either the local or the
     * English text is enough.
     */
    public final void validate() throws FetchException {
        if (TextUtils.isEmpty(serviceId))
            throw new FetchException(true, -4,
                    "Service validation error: service field serviceId is empty");
        if (TextUtils.isEmpty(appId))
            throw new FetchException(true, -4,
                    "Service validation error: service field inAppSecret is empty");

        boolean isInfoEmpty = TextUtils.isEmpty(infoLocal) && TextUtils.isEmpty(infoEnglish);
        if (isInfoEmpty)
            throw new FetchException(true, -4,
                    "Service validation error: service info text should be specified");

        boolean isLegalEmpty = TextUtils.isEmpty(legalLocal) && TextUtils.isEmpty(legalEnglish);
        if (isLegalEmpty)
            throw new FetchException(true, -4,
                    "Service validation error: service legal text should be specified");

        // Uses the raw flag, so a config with a CCB action and a flag of 1 still needs DCB actions
        // to pass.
        if (dcbFlag == 1 && dcbActions.isEmpty())
            throw new FetchException(true, -4,
                    "Service validation error: if dcb active, service dcb actions can't be empty");
    }

    public final boolean isSandbox() {
        return sandbox;
    }

    public final void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public final boolean isPendingTextEnabled() {
        return pendingTextEnabled;
    }

    public final void setPendingTextEnabled(boolean pendingTextEnabled) {
        this.pendingTextEnabled = pendingTextEnabled;
    }

    public final String getAlternativeFlow() {
        return alternativeFlow;
    }

    public final void setAlternativeFlow(String alternativeFlow) {
        this.alternativeFlow = alternativeFlow;
    }

    public final String getServiceId() {
        return serviceId;
    }

    public final String getAppId() {
        return appId;
    }

    public final String getName() {
        return name;
    }

    public final boolean isVirtualCreditSales() {
        return virtualCreditSales;
    }

    public final void setVirtualCreditSales(boolean virtualCreditSales) {
        this.virtualCreditSales = virtualCreditSales;
    }

    public final void setSupportWebsite(String supportWebsite) {
        this.supportWebsite = supportWebsite;
    }

    public final void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public final void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public final String getInfoEnglish() {
        return infoEnglish;
    }

    public final void setInfoEnglish(String infoEnglish) {
        this.infoEnglish = infoEnglish;
    }

    public final String getInfoLocal() {
        return infoLocal;
    }

    public final void setInfoLocal(String infoLocal) {
        this.infoLocal = infoLocal;
    }

    public final String getLegalEnglish() {
        return legalEnglish;
    }

    public final void setLegalEnglish(String legalEnglish) {
        this.legalEnglish = legalEnglish;
    }

    public final String getLegalLocal() {
        return legalLocal;
    }

    public final void setLegalLocal(String legalLocal) {
        this.legalLocal = legalLocal;
    }

    /**
     * Counts the entries of the prices list as stored.
     */
    public final int getPriceCount() {
        return prices.size();
    }

    public final void addPrice(ProductInfo product) {
        prices.add(product);
    }

    /**
     * The index goes straight to the list, so an out-of-range index throws
     * IndexOutOfBoundsException, as ArrayList does.
     */
    public final ProductInfo getPrice(int index) {
        return (ProductInfo) prices.get(index);
    }

    /**
     * The action ActionRunner begins its chain with.
     */
    public final Action getCcbAction() {
        return ccbAction;
    }

    public final void setCcbAction(Action ccbAction) {
        this.ccbAction = ccbAction;
    }

    /**
     * Callers get null while encryption is off, even if a key was set.
     */
    public final String getCcbEncKey() {
        if (ccbEncEnabled) return ccbEncKey;
        return null;
    }

    public final void setCcbEncEnabled(boolean ccbEncEnabled) {
        this.ccbEncEnabled = ccbEncEnabled;
    }

    public final void setCcbEncKey(String encKey) {
        this.ccbEncKey = encKey;
    }

    /**
     * Counts only the actions not yet polled.
     */
    public final int getDcbActionCount() {
        return dcbActions.size();
    }

    public final void addDcbAction(Action action) {
        dcbActions.add(action);
    }

    /**
     * Removes and returns the head, or null when the queue is empty, as LinkedList.poll does. Each
     * call consumes an action, so a polled action is gone from this config.
     */
    public final Action pollDcbAction() {
        return (Action) dcbActions.poll();
    }

    public final void setDcbFlag(int flag) {
        dcbFlag = flag;
    }

    /**
     * A set CCB action overrides the flag: with ccbAction set the mode is 4 whatever dcbFlag
     * holds, and without one a flag of 1 yields 1.
     */
    public final int getDcbMode() {
        if (ccbAction != null)
            return 4;
        else {
            return dcbFlag;
        }
    }

    public final String getVat() {
        return vat;
    }

    public final void setVat(String vat) {
        this.vat = vat;
    }

    public final String getConfirmationText() {
        return confirmationText;
    }

    public final void setConfirmationText(String confirmationText) {
        this.confirmationText = confirmationText;
    }

    /**
     * Writes every field under the key the Bundle constructor reads, and each action as its own
     * nested Bundle.
     */
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("SERVICEID", serviceId);
        bundle.putString("APPID", appId);
        bundle.putString("NAME", name);
        bundle.putBoolean("IS_SANDBOX", sandbox);
        bundle.putBoolean("isSubscription", subscription);
        bundle.putString("subscriptionPeriod", subscriptionPeriod);
        bundle.putBoolean("VIRTUAL_CREDIT_SALES", virtualCreditSales);
        bundle.putString("VAT", vat);
        bundle.putString("CREDIT_NAME", creditName);
        bundle.putLong("TIMEOUT", timeout);
        bundle.putString("SUPPORTWEBSITE", supportWebsite);
        bundle.putString("SUPPORTEMAIL", supportEmail);
        bundle.putString("SUPPORTPHONE", supportPhone);
        bundle.putString("ENGLISHINFO", infoEnglish);
        bundle.putString("LOCALINFO", infoLocal);
        bundle.putString("ENGLISHLEGAL", legalEnglish);
        bundle.putString("LOCALLEGAL", legalLocal);
        bundle.putString("ENGLISHPENDING", pendingEnglish);
        bundle.putString("LOCALPENDING", pendingLocal);
        bundle.putString("FOOTER", footer);
        bundle.putString("FOOTER_LINK_TEXT", footerLinkText);
        bundle.putString("FOOTER_LINK_URL", footerLinkUrl);
        bundle.putString("ALTERNATIVE_FLOW", alternativeFlow);
        bundle.putBoolean("ENABLE_PENDING_TEXT", pendingTextEnabled);
        bundle.putString("KEY_CONFIRMATION_TEXT", confirmationText);
        bundle.putString("KEY_CONFIRMATION_HTML", confirmationHtml);

        bundle.putSerializable("PRICES", prices);

        bundle.putBoolean("KEY_CCB_ENC_ENABLED", ccbEncEnabled);
        bundle.putString("KEY_CCB_ENC_KEY", ccbEncKey);

        // Absent actions leave their keys out, which the constructor reads as no action.
        if (ccbAction != null) bundle.putBundle("KEY_CCB_ACTION", ccbAction.toBundle());
        if (cancelAction != null) bundle.putBundle("DCB_CANCEL", cancelAction.toBundle());
        bundle.putInt("IS_DCB", dcbFlag);
        // Written before the loop, since the loop empties the queue.
        bundle.putInt("PRICE_COUNT", dcbActions.size());
        // Drains the DCB queue: each action is polled and written as DCB_0, DCB_1, ... in queue
        // order. After this call the config holds no DCB actions, and a second call writes a
        // PRICE_COUNT of 0.
        for (int i = 0; dcbActions.size() > 0; i++) {
            Action action = pollDcbAction();
            bundle.putBundle("DCB_" + i, action.toBundle());
        }
        return bundle;
    }

    public final void clearPrices() {
        prices.clear();
    }

    @Override
    public final String toString() {
        return null;
    }

    public final void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public final long getTimeout() {
        return timeout;
    }

    public final void setPendingEnglish(String pendingText) {
        pendingEnglish = pendingText;
    }

    public final String getPendingEnglish() {
        return pendingEnglish;
    }

    public final void setPendingLocal(String pendingText) {
        pendingLocal = pendingText;
    }

    public final String getPendingLocal() {
        return pendingLocal;
    }

    public final void setCancelAction(Action action) {
        this.cancelAction = action;
    }

    public final Action getCancelAction() {
        return cancelAction;
    }

    public final void setConfirmationHtml(String confirmationHtml) {
        this.confirmationHtml = confirmationHtml;
    }

    public final String getConfirmationHtml() {
        return confirmationHtml;
    }

    public final String getFooterLinkText() {
        return footerLinkText;
    }

    public final void setFooterLinkText(String footerLinkText) {
        this.footerLinkText = footerLinkText;
    }

    public final String getFooterLinkUrl() {
        return footerLinkUrl;
    }

    public final void setFooterLinkUrl(String footerLinkUrl) {
        this.footerLinkUrl = footerLinkUrl;
    }

    public final void setFooter(String footer) {
        this.footer = footer;
    }

    public final String getFooter() {
        return footer;
    }

    public final boolean isReverseButtonOrder() {
        return reverseButtonOrder;
    }

    public final void setReverseButtonOrder(boolean reverseButtonOrder) {
        this.reverseButtonOrder = reverseButtonOrder;
    }

    public final boolean isSubscription() {
        return subscription;
    }

    public final void setSubscription(boolean subscription) {
        this.subscription = subscription;
    }

    public final String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public final void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }
}
