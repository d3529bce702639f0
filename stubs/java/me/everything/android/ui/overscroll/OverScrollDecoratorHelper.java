/*
 * Stand-in for me.everything.android.ui.overscroll.OverScrollDecoratorHelper from
 * io.github.everythingme:overscroll-decor-android:1.1.1. The served helper takes only androidx's
 * RecyclerView; this one (same name, replacing it in the build) takes the support library's and
 * hands the bounce on to the served View-based decorators.
 */
package me.everything.android.ui.overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class OverScrollDecoratorHelper {

    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    public static IOverScrollDecor setUpOverScroll(final RecyclerView recyclerView, final int orientation) {
        if (orientation != ORIENTATION_VERTICAL && orientation != ORIENTATION_HORIZONTAL) {
            throw new IllegalArgumentException("orientation");
        }
        IOverScrollDecoratorAdapter adapter = new IOverScrollDecoratorAdapter() {
            @Override
            public View getView() {
                return recyclerView;
            }

            @Override
            public boolean isInAbsoluteStart() {
                return orientation == ORIENTATION_VERTICAL
                        ? !recyclerView.canScrollVertically(-1) : !recyclerView.canScrollHorizontally(-1);
            }

            @Override
            public boolean isInAbsoluteEnd() {
                return orientation == ORIENTATION_VERTICAL
                        ? !recyclerView.canScrollVertically(1) : !recyclerView.canScrollHorizontally(1);
            }
        };
        return orientation == ORIENTATION_VERTICAL
                ? new VerticalOverScrollBounceEffectDecorator(adapter)
                : new HorizontalOverScrollBounceEffectDecorator(adapter);
    }
}
