package mp.lib.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import billing.lib.FetchException;
import billing.lib.PrimaryValueHolder;
import billing.lib.ResourceManager;
import billing.lib.ServiceXmlParser;

/**
 * The offline configuration: the multi-country service XML "offline/<serviceId>.xml" in the
 * stored bundle zip (or on the app's classpath), read for the SIM's operator.
 */
public final class OfflineFetcher {
    private final Context context;
    private final String serviceId;
    private final String appId;

    public OfflineFetcher(Context context, String serviceId, String appId) {
        this.context = context;
        this.serviceId = serviceId;
        this.appId = appId;
    }

    /** The configuration for the operator, or null when there is no valid offline XML. */
    public ServiceConfig fetch(PrimaryValueHolder operator) throws FetchException {
        // The leading slash makes the path absolute. A null stream means there is no offline XML
        // for this service, and that is reported as a null config rather than as an error.
        InputStream in = ResourceManager.openResource(context, "/offline/" + serviceId + ".xml");
        if (in == null) {
            return null;
        }
        try {
            return new ServiceXmlParser(appId, serviceId, operator).parseServices(in);
        } finally {
            // The stream is closed on every path, including when the parser throws. A failed close
            // is ignored, so it cannot replace the parse result or the parser's exception.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Drops the stored bundle zip that the invalid offline XML came from. */
    public void clear() {
        // The delete result is not checked, so an absent zip is not an error here.
        new File(context.getFilesDir(), "fortumo_bundle.zip").delete();
    }
}
