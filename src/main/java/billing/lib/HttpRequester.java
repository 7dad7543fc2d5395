/*
 * Sends HTTP requests through one Apache HTTP client per instance, retries failed attempts, and
 * passes each response to subclass hooks. execute builds a GET or POST from a Request, wraps the
 * body (gzip-decoded when marked so) in a Response, and calls onResponse before returning it, so
 * subclasses read the body inside that hook. An IOException from sending or from onResponse ends
 * the attempt and may lead to a retry. executeAsync runs the same path on a new thread and
 * delivers the result to onResult on the main thread.
 */
package billing.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class HttpRequester {
    protected Context context;
    private HttpClient client;
    /**
     * This is volatile so that cancel, when called from another thread, sees the request most
     * recently built by execute.
     */
    private volatile HttpRequestBase request;

    public static String userAgent;

    private static final int SOCKET_BUFFER_SIZE = 8192;

    /**
     * Redirects are followed and stale-connection checks are off. Timeouts are left for execute to
     * set on each call.
     */
    public HttpRequester(Context context) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        HttpClientParams.setRedirecting(params, true);
        client = new DefaultHttpClient(params);
        this.context = context;
    }

    /**
     * Tries until it gets any HTTP response or runs out of attempts. It does not throw an
     * IOException; it returns a Response holding the exception with status -1 instead.
     */
    protected final Response execute(Request req) {

        // Only the exact string POST selects a form post, and null or any other method sends a
        // GET.
        boolean post = req.method != null && req.method.equals("POST");

        // These timeouts are written into the client shared by every call on this instance, so
        // they stay in force until the next execute changes them.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), req.timeoutMs);
        HttpConnectionParams.setSoTimeout(client.getParams(), req.timeoutMs);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is read once, before the loop, so retries reuse this snapshot instead of
        // checking again.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        for (int attempt = 0;; attempt++) {

            if (post) {

                HttpPost httpPost = new HttpPost(req.url);
                // Each params entry is cast to a String key and value and sent as a UTF-8 form
                // body.
                if (req.params != null && req.params.size() > 0) {
                    List<NameValuePair> values = new ArrayList<NameValuePair>(req.params.size());
                    for (Object o : req.params.entrySet()) {
                        Map.Entry<String, String> e = (Map.Entry<String, String>) o;
                        values.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                    }
                    try {
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(values, "UTF-8");
                        StringBuilder builder = new StringBuilder();
                        String sep = "";
                        httpPost.setEntity(entity);
                        for (NameValuePair v : values) {
                            builder.append(sep).append(v.toString());
                            sep = "&";
                        }
                    } catch (UnsupportedEncodingException e) {

                    }
                }
                request = httpPost;

            } else {

                if (req.params == null || req.params.size() == 0) {
                    request = new HttpGet(req.url);
                } else {
                    Uri.Builder uriBuilder = Uri.parse(req.url).buildUpon();
                    for (Object o : req.params.entrySet()) {
                        Map.Entry<String, String> e = (Map.Entry<String, String>) o;
                        uriBuilder.appendQueryParameter(e.getKey(), e.getValue());
                    }
                    request = new HttpGet(URI.create(uriBuilder.build().toString()));
                }
            }

            if (userAgent != null) {
                request.setHeader("User-Agent", userAgent);
            }

            request.setHeader("Accept-Encoding", "gzip");
            HttpResponse r = null;

            try {
                // Make sure network is connected before attempting request
                if (netInfo != null && netInfo.getState() != NetworkInfo.State.DISCONNECTED) {
                    r = client.execute(request);
                }else{
                    // A disconnected network fails the attempt with a FetchException, which goes
                    // through the same retry decision as a transport error.
                    throw new FetchException(true, -2, "current data connectivity is in disconnected state");
                }

                InputStream stream;

                HttpEntity entity = r.getEntity();
                Header encoding = null;
                if (entity != null) {
                    encoding = entity.getContentEncoding();
                }
                if (encoding != null && "gzip".equals(encoding.getValue())) {
                    stream = new GZIPInputStream(entity.getContent());
                    Response response = new Response(stream, r.getStatusLine().getStatusCode(), r.getAllHeaders());
                    // onResponse runs while the body is still open, so a subclass can read it
                    // there. An IOException thrown by the hook is caught below in the same way as
                    // a send failure.
                    onResponse(response);
                    return response;
                }
                Response response = new Response(entity == null ? null : entity.getContent(),
                        r.getStatusLine().getStatusCode(), r.getAllHeaders());
                onResponse(response);
                return response;
            } catch (IOException e) {

                // With retryCount 3, attempts 0 and 1 may retry and attempt 2 returns the failure,
                // which gives three tries. A retryCount of 0 or 1 gives a single try. A
                // FetchException stops retries early when isPermanent returns true.
                boolean retry = attempt < req.retryCount - 1;
                if (retry && e instanceof FetchException) {
                    retry = !((FetchException) e).isPermanent();
                }
                if (!retry) {
                    return new Response(e);
                }

                // Before the next try, the previous body is drained and closed and the request is
                // aborted. Any error in these steps is ignored.
                try {
                    r.getEntity().consumeContent();
                    r.getEntity().getContent().close();
                } catch (Exception _e) {
                    // ignore
                }
                request.abort();
                try {
                    // An interrupt only cuts the wait short, and the loop still continues to the
                    // next attempt.
                    Thread.sleep(req.retryDelayMs);
                } catch (InterruptedException interrupt) {
                    // ignore
                }
            }
        }
    }

    /**
     * Override to get response status code and headers before it is read
     */
    protected void onResponse(Response response) throws IOException {
    }

    /**
     * The handler is bound to the main looper, so onResult runs on the main thread, while execute
     * and onResponse run on the new background thread.
     */
    public final void executeAsync(final Request req) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public final void run() {
                final Response result = execute(req);
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        onResult(result);
                    }
                });
            }
        }.start();
    }

    protected void onResult(Response response) {
    }

    /**
     * Copies to end of stream in 4096-byte chunks and leaves both streams open.
     */
    protected static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * Joins exactly the first four arguments in order, with no separator, and hashes the result
     * through ActionFactory.hash. Passing fewer than four throws ArrayIndexOutOfBoundsException,
     * and any extra arguments are ignored.
     */
    protected static String buildSignature(String... args) {
        StringBuilder unencodedSignature = new StringBuilder();
        int i = 0;

        while(i < 4) {
            unencodedSignature.append(args[i]);
            ++i;
        }

        return ActionFactory.hash(unencodedSignature.toString());
    }

    public void cancel() {
        request.abort();
    }

    /**
     * Holds the outcome of one execute call. On success it carries the status, headers and open
     * body; on failure it has status -1, null content and the exception.
     */
    public final static class Response {
        public InputStream content;
        public int statusCode;
        public IOException exception;
        private String[] headerNames;
        private String[] headerValues;

        /**
         * Headers are copied into two parallel arrays, with each name and its value at the same
         * index. When headers is null, both arrays stay null.
         */
        private Response(InputStream content, int statusCode, IOException exception, Header[] headers) {
            this.content = content;
            this.statusCode = statusCode;
            this.exception = exception;
            if (headers != null) {
                headerNames = new String[headers.length];
                headerValues = new String[headers.length];
                for (int i = 0; i < headers.length; i++) {
                    headerNames[i] = headers[i].getName();
                    headerValues[i] = headers[i].getValue();
                }
            }
        }

        public Response(InputStream content, int statusCode, Header[] headers) {
            this(content, statusCode, null, headers);
        }

        public Response(IOException exception) {
            this(null, -1, exception, null);
        }

        /**
         * Returns the value of the first header whose name matches regardless of case. It returns
         * null for an empty name, a response without headers, or no match.
         */
        public final String getHeader(String headerName) {
            if (TextUtils.isEmpty(headerName) || headerNames == null || headerValues == null
                    || headerNames.length != headerValues.length) {
                return null;
            }
            for (int i = 0; i < headerNames.length; i++) {
                if (headerName.equals(headerNames[i]) || headerName.equalsIgnoreCase(
                        headerNames[i])) {
                    return headerValues[i];
                }
            }
            return null;
        }
    }

    /**
     * retryCount is the total number of attempts, and timeoutMs is used for both connect and read.
     * Entries in params must be Strings, because execute casts each one.
     */
    public final static class Request {
        protected String url;
        protected Map params;
        protected int retryCount;
        protected int timeoutMs;
        protected int retryDelayMs;
        protected String method;

        /**
         * The defaults are three attempts, a 5000 ms timeout, 2000 ms between attempts, and GET.
         */
        public Request(String url) {
            this(url, null, 3, 5000, 2000, "GET");
        }

        public Request(String url, int retryCount, int connectionTimeoutMs, int retryDelayMs) {
            this(url, null, retryCount, connectionTimeoutMs, retryDelayMs, "GET");
        }

        /**
         * The byte argument is ignored. This gives one attempt with a 10000 ms timeout.
         */
        public Request(String url, byte notSet) {
            this(url, null, 1, 10000, 2000, "GET");
        }

        public Request(String url, Map params, int retryCount, int connectionTimeoutMs, int retryDelayMs, String method) {
            this.url = url;
            this.params = params;
            this.retryCount = retryCount;
            this.timeoutMs = connectionTimeoutMs;
            this.retryDelayMs = retryDelayMs;
            this.method = method;
        }
    }
}
