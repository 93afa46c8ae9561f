/*
 * Holds four rectangles, size, bounds, padding and margin, each as a pixel Rect paired with a dip
 * Rect. Every setter writes the pixel Rect and then calls toDips to overwrite its dip twin, so a
 * pair stays in step only through the setters. All Rects start empty and keep that state until
 * their setter runs.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;

import com.mopub.common.util.Dips;

/**
 * A set of rects with raw pixel and dip representations
 * of the same data.
 */
public class DipRects {
    private final Context context;
    private final float scale;
    private final Rect rawSize;
    private final Rect rawPadding;
    private final Rect paddingDp;
    private final Rect sizeDp;
    private final Rect rawBounds;
    private final Rect boundsDp;
    private final Rect rawMargin;
    private final Rect marginDp;

    public DipRects(Context context, float scale) {
        // Conversions read the application context, so the instance does not hold on to the
        // context passed in.
        this.context = context.getApplicationContext();
        this.scale = scale;
        this.rawSize = new Rect();
        this.sizeDp = new Rect();
        this.rawBounds = new Rect();
        this.boundsDp = new Rect();
        this.rawPadding = new Rect();
        this.paddingDp = new Rect();
        this.rawMargin = new Rect();
        this.marginDp = new Rect();
    }

    /**
     * Each edge is converted on its own, so the dip width comes from converting left and right
     * separately, not from converting the pixel width.
     */
    private void toDips(Rect raw, Rect dips) {
        dips.set(
                Dips.pixelsToIntDips(raw.left, context),
                Dips.pixelsToIntDips(raw.top, context),
                Dips.pixelsToIntDips(raw.right, context),
                Dips.pixelsToIntDips(raw.bottom, context)
        );
    }

    /**
     * Every getter here returns the stored Rect itself, so a caller's edits change this object's
     * state and do not refresh the paired Rect.
     */
    public Rect getRawMargin() {
        return rawMargin;
    }

    public Rect getRawPadding() {
        return rawPadding;
    }

    public Rect getMarginDp() {
        return marginDp;
    }

    public Rect getSizeDp() {
        return sizeDp;
    }

    public void setSize(int width, int height) {
        rawSize.set(
                0,
                0,
                width,
                height
        );
        toDips(rawSize, sizeDp);
    }

    public void setBounds(int x, int y, int w, int h) {
        // Width and height become offsets from x and y: x=10 and w=50 give left 10 and right 60.
        // Padding and margin use the same encoding.
        rawBounds.set(
                x,
                y,
                x + w,
                y + h
        );
        toDips(rawBounds, boundsDp);
    }

    public Rect getRawBounds() {
        return rawBounds;
    }

    public void setPadding(int x, int y, int w, int h) {
        rawPadding.set(
                x,
                y,
                x + w,
                y + h
        );
        toDips(rawPadding, paddingDp);
    }

    public Rect getPaddingDp() {
        return paddingDp;
    }

    public Rect getBoundsDp() {
        return boundsDp;
    }

    public void setMargin(int x, int y, int w, int h) {
        rawMargin.set(
                x,
                y,
                x + w,
                y + h
        );
        toDips(rawMargin, marginDp);
    }
}
