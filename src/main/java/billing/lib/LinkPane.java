/*
 * Shows a stored HTML string in a WebView with a transparent background, tinted with the
 * platform's primary dark text color. Taps on links starting with the prefix checked in
 * shouldOverrideUrlLoading are passed to the delegate. It supplies no parameter, reads null and
 * always validates. Its saved state is only the source, under one bundle key.
 */
package billing.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Shows HTML content in a transparent WebView; links with the "fortumo:" scheme are passed to the delegate.
 * Holds no user input.
 */
public final class LinkPane extends Pane
{
    private String source;
    private PaymentCallback delegate;

    public LinkPane(final String source)
    {
        this.source = source;
    }

    public LinkPane(final Bundle b)
    {
        // The key matches toBundle, so a pane rebuilt from saved state shows the same source.
        this.source = b.getString("com.fortumo.android.key.SOURCE");
    }

    @Override
    public View createView(final Context ctx, final DialogFactory df)
    {
        WebView web = new WebView(ctx);
        web.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        web.setBackgroundColor(Color.TRANSPARENT);

        // Wrap the content in the platform's primary text color
        final int androidHTMLColor = ctx.getResources().getColor(android.R.color.primary_text_dark);
        // Color components 255, 255 and 255, for example, give "rgb(255,255,255)".
        final String htmlColorText = "rgb(" + Color.red(androidHTMLColor) + "," +
                Color.green(androidHTMLColor) + "," + Color.blue(androidHTMLColor) + ")";

        // The source is placed as it is inside the font element, with an empty base URL and
        // history URL.
        web.loadDataWithBaseURL("",
                "<font color=\"" + htmlColorText + "\">" + source + "</font>",
                "text/html", "UTF-8", "");

        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true tells the WebView the URL was handled. Other URLs, or any URL
                // while no delegate is set, return false and load normally.
                if (url.startsWith("fortumo:") && delegate != null)
                {
                    delegate.onMessage(url);
                    return true;
                }
                return false;
            }
        });
        return web;
    }

    /** Sets the handler for "fortumo:" links. */
    public void setDelegate(final PaymentCallback cb)
    {
        // The client reads this field when a link is tapped, so a delegate set after createView
        // still receives links.
        this.delegate = cb;
    }

    @Override
    public String getParamName() { return null; }

    @Override
    public String readValue(final View parentView) { return null; }

    @Override
    public Bundle saveStateFrom(final View root) { return toBundle(); }

    @Override
    public Bundle toBundle()
    {
        final Bundle b = new Bundle();
        b.putString("com.fortumo.android.key.SOURCE", source);
        return b;
    }

    @Override
    public boolean validate(final View root) { return true; }

    @Override
    public boolean isRemembered() { return false; }
}
