/*
 * Gives the activities an abstract base and two RecyclerView item decorations. One leaves a fixed
 * gap below each row. The other reserves a one-pixel strip below each row and paints it in a
 * colour taken from resources. Both set their gap in getItemOffsets; the divider also paints in
 * onDraw.
 */
package com.smart.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Root of the framework's activities, with the list decorations the screens share.
 */
public abstract class SmartSuperMaster extends AppCompatActivity {

    /**
     * Leaves the given space below every row.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private final int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set, so a space of 16 leaves 16 pixels between consecutive
            // rows and also after the last one.
            outRect.bottom = space;
        }
    }

    /**
     * Draws a one pixel line of the given colour below every row.
     */
    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {
        private final Paint paint = new Paint();

        public DividerItemDecoration(Context context, int colorResId) {
            paint.setColor(ContextCompat.getColor(context, colorResId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // This one-pixel offset is the strip that onDraw paints into, so the line sits in the
            // gap rather than over a row.
            outRect.bottom = 1;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // Spans the list's width minus its left and right padding, from the child's bottom
                // edge to one pixel below it; onDraw runs before the children are drawn.
                c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + 1, paint);
            }
        }
    }
}
