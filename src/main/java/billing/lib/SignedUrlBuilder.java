/*
 * Builds a URI from path segments and query parameters and can add a "sig" parameter, computed by
 * ActionFactory.hash over the sorted parameters followed by a key. Parameters collect in a
 * case-insensitive sorted map until build appends them.
 */
package billing.lib;

import android.net.Uri;
import android.net.Uri.Builder;

import java.util.Map;
import java.util.TreeMap;

public final class SignedUrlBuilder
{
    private boolean signed;
    private String signingKey;
    private TreeMap<String, String> queryParams;
    private Builder uriBuilder;
    
    public SignedUrlBuilder() {
        // Keys sort without regard to case, and a key that differs from an earlier one only in
        // case replaces that earlier value.
        this.queryParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        this.uriBuilder = new Builder();
    }
    
    public SignedUrlBuilder(final Builder uriBuilder) {
        this.queryParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        this.uriBuilder = uriBuilder;
    }
    
    /**
     * The segment is taken as already encoded, so callers must escape any reserved characters
     * themselves.
     */
    public final SignedUrlBuilder appendPath(final String encodedPath) {
        this.uriBuilder.appendEncodedPath(encodedPath);
        return this;
    }
    
    public final SignedUrlBuilder setSigningKey(final String signingKey) {
        this.signed = true;
        this.signingKey = signingKey;
        return this;
    }
    
    public final SignedUrlBuilder addParam(final String key, final String value) {
        this.queryParams.put(key, value);
        return this;
    }
    
    public final Uri build() {
        for (final Map.Entry<String, String> entry : this.queryParams.entrySet()) {
            this.uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        if (this.signed) {
            final StringBuilder sb = new StringBuilder();
            // The signed text joins key=value pairs in map order with no separator and puts the
            // key at the end, so params A=1 and b=2 with key K give "A=1b=2K". Values go into it
            // raw, while appendQueryParameter above percent-encodes them in the URI.
            for (final Map.Entry<String, String> entry : this.queryParams.entrySet()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue());
            }
            sb.append(this.signingKey);
            final String signedText = sb.toString();
            this.uriBuilder.appendQueryParameter("sig", ActionFactory.hash(signedText));
        }
        return this.uriBuilder.build();
    }
}
