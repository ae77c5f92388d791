/*
 * Adds space between RecyclerView items in one of two modes chosen by orientation. In vertical
 * mode each item gets a bottom offset the height of the theme's list divider, and onDrawOver
 * paints that divider in the gap under each visible child. In horizontal mode no divider is drawn.
 * Instead, getItemOffsets spreads the spacing across a grid of spanCount columns so cells come out
 * equally wide, with the first row flush to the top.
 */
package com.branenex.offersrings.appwall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The divider drawn in vertical mode is the theme's list divider.
     */
    private final int[] attrs = new int[]{android.R.attr.listDivider};
    /**
     * Read from the current theme in the constructor. Its intrinsic height sets both the vertical
     * offset and the height of the drawn strip.
     */
    private Drawable divider;
    /**
     * Gap in pixels between grid cells, used only in horizontal mode, where spanCount is the
     * number of columns it is divided across.
     */
    private int spacing;
    private int spanCount;
    private int orientation;

    public DividerItemDecoration(Context context, int orientation, int spacePixels, int spanCount) {
        final TypedArray a = context.obtainStyledAttributes(attrs);
        divider = a.getDrawable(0);
        // The TypedArray must be recycled once read, and the drawable already taken from it stays
        // usable.
        a.recycle();
        setOrientation(orientation);
        this.spacing = spacePixels;
        this.spanCount = spanCount;
    }

    public void setOrientation(int orientation) {
        // Only the two LinearLayoutManager constants are accepted. Any other value throws,
        // including when passed to the constructor.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * Draws across the parent's padded width, starting just below each child's bottom margin, so
     * the strip fills the bottom offset that getItemOffsets reserves.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            // With width 1000, spacing 20 and 4 columns, x = (1000 - 60) / 4 = 235 and extraWidth
            // = 250 - 235 = 15. The left/right offsets across the row are then 0/15, 5/10, 10/5
            // and 15/0, so every gap sums to 20 and every cell ends up 235 wide.
            int n = spacing;
            float x = (parent.getWidth() - (float) n * (spanCount - 1)) / spanCount;
            int s = (int) x;
            // extraWidth is how much wider each equal grid column is than the target cell width s.
            // Each outer column gives it up entirely on its inner side.
            int extraWidth = parent.getWidth() / spanCount - s;
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            // Top decoration
            if (position < spanCount) {
                outRect.top = 0;
            } else {
                outRect.top = n;
            }
            // Left & right decoration
            // The column is worked out from the position alone, so a cell measured on its own gets
            // the same offsets as in a full pass.
            if (position % spanCount == 0) {
                outRect.left = 0;
                outRect.right = extraWidth;
            } else if ((position + 1) % spanCount == 0) {
                outRect.right = 0;
                outRect.left = extraWidth;
            } else if (position % spanCount == 1) {
                outRect.left = n - extraWidth;

                if ((position + 2) % spanCount == 0) {
                    outRect.right = n - extraWidth;
                } else {
                    outRect.right = n / 2;
                }
            } else if ((position + 2) % spanCount == 0) {
                outRect.left = n / 2;
                outRect.right = n - extraWidth;
            } else {
                outRect.left = n / 2;
                outRect.right = n / 2;
            }

            outRect.bottom = 0;
        }
    }

    /**
     * Painted after the children, so the divider lies on top of them. Horizontal mode draws
     * nothing here.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        }
    }
}
