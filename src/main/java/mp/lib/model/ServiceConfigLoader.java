package mp.lib.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import billing.lib.FetchException;
import billing.lib.PrefsUtil;
import billing.lib.PrimaryValueHolder;
import billing.lib.ServiceResponseParser;

/**
 * The service bundle that PaymentFetcher stored: the service XML extracted for the SIM's operator,
 * and the bundle version sent with the next fetch.
 */
public final class ServiceConfigLoader {
    private final Context context;
    private final String serviceId;
    private final String appId;
    private final PrimaryValueHolder operator;

    public ServiceConfigLoader(Context context, String serviceId, String appId, PrimaryValueHolder operator) {
        this.context = context;
        this.serviceId = serviceId;
        this.appId = appId;
        this.operator = operator;
    }

    /** The prefs key of a service's bundle version for one operator. */
    public static String bundleVersionKey(String serviceId, String mcc, String mnc) {
        // Example: service "svc1" on mcc 240 and mnc 01 gives "bundle_version_svc1_240_01". Each
        // operator has its own key, so a new SIM never reuses another operator's version.
        return "bundle_version_" + serviceId + "_" + mcc + "_" + mnc;
    }

    /** The stored bundle version, or null when none was fetched. */
    public static String bundleVersionFor(Context context, String serviceId, PrimaryValueHolder operator) {
        // This must be the same preferences file as in forgetBundleVersion, or the removal would
        // miss this value.
        return context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE)
                .getString(bundleVersionKey(serviceId, operator.getPrimary(), operator.getSecondary()), null);
    }

    /**
     * Parses the stored service XML; code 4 when there is none.
     */
    public ServiceConfig load() throws FetchException {
        // The path is filesDir/<serviceId>/<primary>/<secondary>/, so bundles for different
        // operators do not overwrite each other.
        File xml = new File(context.getFilesDir(), serviceId + File.separator + operator.getPrimary()
                + File.separator + operator.getSecondary() + File.separator + "FortumoService.xml");
        if (!xml.exists()) {
            // The flag and code 4 match the unreadable-file case below, so callers treat a missing
            // file and an unreadable one alike.
            throw new FetchException(true, 4, "XML not available from the server");
        }
        InputStream in = null;
        try {
            in = new FileInputStream(xml);
            return new ServiceResponseParser(context, serviceId, appId).parseResponse(in);
        } catch (FetchException e) {
            throw e;
        } catch (IOException e) {
            throw new FetchException(true, 4, "XML not readable: " + e.getMessage());
        } finally {
            try {
                // in stays null if the FileInputStream constructor throws, so it is checked before
                // closing.
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Forgets the stored bundle version, so the next fetch downloads the bundle again. */
    public void forgetBundleVersion() {
        PrefsUtil.applyOrCommit(context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit()
                .remove(bundleVersionKey(serviceId, operator.getPrimary(), operator.getSecondary())));
    }
}
