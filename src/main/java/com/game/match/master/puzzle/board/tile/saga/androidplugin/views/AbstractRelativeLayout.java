/*
 * Lays out children on a fixed 1280x720 design grid, scaling each box to the measured size of this
 * layout. Subclasses call getParamsRelative for each child.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin.views;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children are placed in a 1280x720 design space, scaled to this layout's
 * measured size.
 */
public abstract class AbstractRelativeLayout extends RelativeLayout {

    public AbstractRelativeLayout(Context context) {
        super(context);
    }

    // A box of the given size, with x and y as its left and top margins
    protected RelativeLayout.LayoutParams getParamsRelative(int width, int height, int x, int y) {
        // Both scales come from the measured size, so this must run after measurement; before it
        // the size is 0 and every box is 0 by 0.
        float scaleX = getMeasuredWidth() / 1280f;
        float scaleY = getMeasuredHeight() / 720f;
        // On a 1920x1080 layout both scales are 1.5, so a 100x50 box at (200,100) becomes 150x75
        // at (300,150). The int casts truncate fractions.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * scaleX), (int) (height * scaleY));
        params.leftMargin = (int) (x * scaleX);
        params.topMargin = (int) (y * scaleY);
        return params;
    }
}
