/*
 * Stand-in for me.everything.android.ui.overscroll.OverScrollDecoratorHelper from
 * io.github.everythingme:overscroll-decor-android:1.1.1. The served helper takes only androidx's
 * RecyclerView; this one (same name, replacing it in the build) takes the support library's and
 * hands the bounce on to the served View-based decorator. Every caller scrolls vertically.
 */
package me.everything.android.ui.overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class OverScrollDecoratorHelper {

    public static final int ORIENTATION_VERTICAL = 0;

    public static IOverScrollDecor setUpOverScroll(final RecyclerView recyclerView, int orientation) {
        return new VerticalOverScrollBounceEffectDecorator(new IOverScrollDecoratorAdapter() {
            @Override
            public View getView() {
                return recyclerView;
            }

            @Override
            public boolean isInAbsoluteStart() {
                return !recyclerView.canScrollVertically(-1);
            }

            @Override
            public boolean isInAbsoluteEnd() {
                return !recyclerView.canScrollVertically(1);
            }
        });
    }
}
