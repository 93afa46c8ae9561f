/*
 * Adds equal spacing on the left, top and right of every RecyclerView item, and none below it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public ItemSpacingDecoration(int spacing) {
        super();
        this.spacing = spacing;
    }

    /**
     * Converts a dimension resource into whole pixels before storing it.
     */
    public ItemSpacingDecoration(Context context, int spacingRes) { this(context.getResources().getDimensionPixelSize(spacingRes)); }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // With spacing 8, each item gets 8 px on the left, top and right and 0 below, so the gap
        // between rows comes only from the top offset.
        outRect.set(spacing, spacing, spacing, 0);
    }
}
