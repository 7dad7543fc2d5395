/*
 * Shows a fixed HTML string as styled text in a link-capable text view from the dialog factory. It
 * supplies no parameter, always validates, and saves only its text under a single bundle key. The
 * Bundle constructor reads that key back.
 */
package billing.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Static label showing HTML-formatted text; holds no user input.
 */
public final class MessagePane extends Pane
{
    private String text;

    protected MessagePane(final String text)
    {
        this.text = text;
    }

    protected MessagePane(final Bundle b)
    {
        this.text = b.getString("com.fortumo.android.key.TEXT");
    }

    @Override
    public View createView(final Context ctx, final DialogFactory df)
    {
        TextView textView = df.createLinkTextView();
        // Html.fromHtml turns the markup into styled text before it is set on the view.
        textView.setText(Html.fromHtml(text));
        return textView;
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
        b.putString("com.fortumo.android.key.TEXT", text);
        return b;
    }

    @Override
    public boolean validate(final View root) { return true; }

    @Override
    public boolean isRemembered() { return false; }
}
