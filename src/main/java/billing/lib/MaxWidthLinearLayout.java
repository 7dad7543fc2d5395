package billing.lib;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A subclass of LinearLayout that overrides the maximum allowed width of
 * the LinearLayout.
 */
public final class MaxWidthLinearLayout extends LinearLayout {
    /**
     * Integer.MAX_VALUE leaves the width unclamped until setMaxWidth is called.
     */
    private int maxWidth = Integer.MAX_VALUE;

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    /**
     * Sets the maximum width of the linear layout.
     *
     * @param maxWidth the maximum width
     */
    public final void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Clamp the width spec size to the maximum allowed width.
        int maxWidth = this.maxWidth;
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        // Only the size is clamped and the mode is kept, so an EXACTLY spec of 800 with maxWidth
        // 600 becomes EXACTLY 600.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                Math.min(widthSpecSize, maxWidth), widthSpecMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
