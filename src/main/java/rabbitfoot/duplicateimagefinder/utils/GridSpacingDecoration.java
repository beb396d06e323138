package rabbitfoot.duplicateimagefinder.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal spacing between the cells of a grid with spanCount columns, and around its edges when
 * includeEdge is set.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount, spacing;
    private final boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // Each cell takes its share of the gaps on both sides so that all columns stay equal.
        if (includeEdge) {
            // Example with spanCount 3 and spacing 30: left/right are 30/10, 20/20 and 10/30, so
            // each cell loses 40 and neighbours meet at 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            // With the same numbers and no edges: 0/20, 10/10 and 20/0, so each cell loses 20.
            // Multiplying before dividing limits rounding.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) outRect.top = spacing;
        }
    }
}
