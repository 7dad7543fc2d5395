/*
 * Fetches the service's zip bundle with a signed request carrying operator codes, brand, locale,
 * subscriber, build channel and the last stored bundle version, and runs it asynchronously. On 200
 * the body is written to a zip in internal storage and the version header is stored in shared
 * preferences. Each XML file the bundle lists is then copied into a folder named after that entry
 * and the operator codes, and its lock flag is cleared. After 200, 304 or an unhandled status, the
 * configuration is loaded from disk, and onResult passes it, or the failure, to the callback.
 * bundleFileName may change inside writeBundle and is reused by extractXmlFiles and the cleanup.
 */
package billing.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mp.Statistics;
import mp.lib.model.ServiceConfig;
import mp.lib.model.ServiceConfigLoader;
import mp.lib.model.PurchaseRequester;

/**
 * Downloads the signed service bundle zip, extracts its XML files to internal storage,
 * stores the bundle version in the shared preferences and loads the service configuration.
 */
public final class PaymentFetcher extends HttpRequester
{
    private PurchaseRequester.PurchaseCallback callback;
    /**
     * Assigned only at the end of onResponse. While null, onResult never reports success.
     */
    private ServiceConfig config = null;
    private String signingKey;
    private String serviceId;
    private PrimaryValueHolder operator;

    // Bundle file name used for write and read operations
    private String bundleFileName = "fortumo_bundle.zip";

    // Whether bundleFileName was replaced because the default exists
    private boolean bundleReplaced;

    // Timestamp when the request was initiated
    private long startTime;

    public PaymentFetcher(Context c)
    {
        super(c);
    }

    /**
     * The arguments are kept in fields because onResponse, extractXmlFiles and onResult use them
     * after the asynchronous request completes.
     */
    public void fetch(PurchaseRequester.PurchaseCallback callback, String serviceId, String signingKey, PrimaryValueHolder operator)
    {
        this.callback = callback;
        this.serviceId = serviceId;
        this.signingKey = signingKey;
        this.operator = operator;

        // Service request URL
        final Locale locale = this.context.getResources().getConfiguration().locale;
        // Language "en" with country "us", for example, gives "en_US".
        final String localeCode = locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toUpperCase();
        SignedUrlBuilder builder = new SignedUrlBuilder(Uri.parse(System.getProperty("mp.server", "https://a.fortumo.com/")).buildUpon());
        builder.appendPath("api");
        builder.appendPath("services");
        builder.appendPath("in-app-library");
        builder.appendPath("android");
        builder.appendPath(serviceId + ".zip");
        builder.addParam("mcc", this.operator.getPrimary());
        builder.addParam("mnc", this.operator.getSecondary());
        builder.addParam("brand", Build.BRAND);
        builder.addParam("locale", localeCode);
        builder.addParam("v", "9.2");

        builder.addParam("os", "android");
        builder.addParam("user", PaymentResponseParser.getSubscriberId(context));

        // Add plugin info if present
        if ("1-m".matches("[0-9]{1,3}-c"))
        {
            builder.addParam("plugin", "corona");
        }
        if ("1-m".matches("[0-9]{1,3}-m"))
        {
            builder.addParam("plugin", "marmalade");
        }
        if ("1-m".matches("[0-9]{1,3}-u"))
        {
            builder.addParam("plugin", "unity");
        }

        // Add channel if possible
        String buildCode = Statistics.getBuildCode(this.context);
        if (buildCode != null)
        {
            builder.addParam("channel", buildCode);
        }

        // Add bundle version if possible
        final String version = ServiceConfigLoader.bundleVersionFor(context, serviceId, this.operator);
        // The stored version is sent only when non-empty, so a first fetch carries no
        // bundleversion parameter.
        if (!TextUtils.isEmpty(version))
        {
            builder.addParam("bundleversion", version);
        }

        // Sign the request
        builder.setSigningKey(signingKey);

        // Execute request
        Request req = new Request(builder.build().toString(), (byte) 0);
        // nanoTime gives the start point for the elapsed time logged in onResponse.
        startTime = System.nanoTime();
        executeAsync(req);
    }

    @Override
    protected void onResponse(Response resp) throws IOException
    {
        // Nanoseconds are divided into milliseconds, so 250,000,000 ns logs "250". The time is
        // logged before the status is checked, so failed fetches are timed too.
        long diff = (System.nanoTime() - startTime) / 1000000L;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundle fetch time (ms)", String.valueOf(diff));
        Statistics.logEventWithParams("Service fetched", params);


        try
        {
            // Response OK?
            if (resp.statusCode == HttpURLConnection.HTTP_OK)
            {

                // Write bundle to local file fortumo_bundle.zip
                writeBundle(resp);

                // Get bundle version from the response header and store it in app's shared prefs
                String version = resp.getHeader("Fortumo-BundleVersion");
                SharedPreferences.Editor versionEditor = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit();
                // The key combines the service id with the same operator codes sent in the
                // request.
                versionEditor.putString(ServiceConfigLoader.bundleVersionKey(serviceId, operator.getPrimary(), operator.getSecondary()), version);
                PrefsUtil.applyOrCommit(versionEditor);

                // Write xml files
                extractXmlFiles();

                // Clean-up
                if (bundleReplaced)
                {
                    // Remove the service-specific bundle once its XML files are extracted
                    String bundlePath = context.getFilesDir().getAbsolutePath() + File.separator + bundleFileName;
                    File bundle = new File(bundlePath);
                    if (bundle.exists())
                    {
                        bundle.delete();
                    }
                }
            }
            // If HTTP status is 304, we will be using the cached Fortumo service bundle
            else if (resp.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                // 404 and 403 become permanent FetchExceptions with codes 2 and 1, which skip
                // config loading. Other statuses are only logged, and loading still runs on
                // whatever is on disk.
                if (resp.statusCode == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    throw new FetchException(true, 2, "Service not found.");
                }
                else if (resp.statusCode == HttpURLConnection.HTTP_FORBIDDEN)
                {
                    throw new FetchException(true, 1, "Wrong in-application secret.");
                }
                else
                {
                    Statistics.logEvent("Fetching failed (reponse status not 200 or 304)");
                }
            }
        }
        finally
        {
            if (resp.content != null) resp.content.close();
        }

        // Parse the service config
        ServiceConfigLoader configLoader = new ServiceConfigLoader(context, serviceId, signingKey, operator);
        // Loading runs after 200, 304 and logged statuses alike. Its exceptions propagate to the
        // requester and reach onResult as the response's exception.
        config = configLoader.load();
    }

    /**
     * Writes the received Zip file to the local bundle file
     */
    private void writeBundle(Response resp) throws IOException
    {
        final String bundlePath = context.getFilesDir().getAbsolutePath() + File.separator + bundleFileName;
        File bundle = new File(bundlePath);

        // When the default file already exists, the name becomes the default with an underscore
        // and the service id inserted before ".zip". The field keeps this name for extraction and
        // cleanup.
        if (bundle.exists())
        {
            // The default bundle already exists: write to a service-specific file instead
            bundleFileName = "fortumo_bundle_" + serviceId + ".zip";
            // replace changes only the file-name part of the absolute path.
            bundle = new File(bundle.getAbsolutePath().replace("fortumo_bundle.zip", bundleFileName));
            bundleReplaced = true;
        }

        OutputStream output = null;

        try
        {
            output = new BufferedOutputStream(new FileOutputStream(bundle), 4096);
            byte data[] = new byte[4096];
            int count;
            // Copies in 4096-byte chunks until read returns -1. FileOutputStream replaces any
            // earlier content.
            while ((count = resp.content.read(data)) != -1)
            {
                output.write(data, 0, count);
            }

        }
        finally
        {
            if (output != null) output.close();
        }
    }

    /**
     * Extracts xml files from the zip Bundle to app's internal storage.
     */
    private void extractXmlFiles() throws IOException
    {
        // Each returned name refers to an entry under the bundle's xml folder, with ".xml"
        // appended.
        final List<String> bundleVersions = ResourceManager.listBundleXmlNames(context, bundleFileName);

        InputStream input = null;
        OutputStream output = null;

        try
        {
            for (String bundleVer : bundleVersions)
            {
                final byte data[] = new byte[4096];
                input = ResourceManager.openResourceWithFallback(context, bundleFileName,
                        File.separator + "xml" + File.separator + bundleVer + ".xml");

                // A missing entry returns null and is skipped without error.
                if (input != null)
                {
                    // Destination is filesDir/<name>/<primary code>/<secondary code>. These parts
                    // come from the bundle and the operator, so the next check confirms the result
                    // stays inside filesDir.
                    final String dstFolderPath = context.getFilesDir().getAbsolutePath() + File.separator +
                            bundleVer + File.separator +
                            operator.getPrimary() + File.separator +
                            operator.getSecondary();
                    File dstFolder = new File(dstFolderPath);

                    if (!isWithin(context.getFilesDir(), dstFolder))
                    {
                        input.close();
                        input = null;
                        continue;
                    }

                    if (!dstFolder.exists()) dstFolder.mkdirs();

                    final String dstFilePath = dstFolderPath + File.separator + "FortumoService.xml";
                    File dstFile = new File(dstFilePath);
                    if (!dstFile.exists())
                    {
                        dstFile.createNewFile();
                    }

                    // An existing FortumoService.xml is overwritten.
                    output = new BufferedOutputStream(new FileOutputStream(dstFile), 4096);
                    int count;
                    while ((count = input.read(data)) != -1)
                    {
                        output.write(data, 0, count);
                    }
                    // Streams are closed and nulled for each entry, so the finally block closes
                    // only what an exception left open.
                    output.close();
                    output = null;
                    input.close();
                    input = null;

                    // Unlock the configuration, so it will be rewritten to the database when it's parsed
                    SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Name "v1" with codes "246" and "01", for example, gives the key
                    // "bundle_version_v1_246_01_locked".
                    editor.putBoolean("bundle_version_" + bundleVer + "_" + operator.getPrimary() + "_" + operator.getSecondary() +
                            "_locked", false);
                    PrefsUtil.applyOrCommit(editor);
                }
            }
        }
        catch (IOException e)
        {
            // The stored version is forgotten, so the next fetch downloads the bundle again.
            new ServiceConfigLoader(context, serviceId, signingKey, operator).forgetBundleVersion();
            // Rethrowing stops onResponse before the config is loaded.
            throw e;
        }
        finally
        {
            if (input != null) input.close();
            if (output != null) output.close();
        }
    }

    /**
     * Tells whether the given file lies inside the given base folder.
     */
    private static boolean isWithin(File base, File f) throws IOException
    {
        // Canonical paths resolve ".." segments. A separator is added to both sides, so a sibling
        // such as files2 does not count as inside files, while base itself does.
        final String basePath = base.getCanonicalPath() + File.separator;
        return (f.getCanonicalPath() + File.separator).startsWith(basePath);
    }

    @Override
    protected void onResult(Response resp)
    {
        try
        {
            // Success needs a loaded config and no exception. An exception goes to onFailure. A
            // null config without an exception gives no callback. Anything the callback throws is
            // wrapped in an IOException of "ClassName: message" and passed to onFailure.
            if (config != null && resp.exception == null && callback != null)
            {
                callback.onStatusUpdate(config);
            }
            else if (resp.exception != null && callback != null)
            {
                callback.onFailure(resp.exception);
            }
        }
        catch (Exception e)
        {
            if (callback != null)
            {
                callback.onFailure(new IOException(e.getClass().getName() + ": " + e.getMessage()));
            }
        }
    }
}
