/*
 * Narrows a GridLayout's column count after its first layout pass so that the columns fit the
 * width it actually gets.
 */
package com.bralelio.appimage.utils;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;

public class UIUtils {
    public static void reflowClippingGridLayout(final GridLayout layout) {
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes the check run once; setColumnCount
                        // below triggers another layout that would otherwise call it again.
                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int cc = layout.getColumnCount();
                        if (layout.getChildCount() <= 0)
                            return;

                        int itemWidth = layout.getChildAt(0).getWidth();
                        // A first child of width 0 makes this false, so the division below never
                        // divides by zero; width 500, item 120 and 5 columns give 4 columns.
                        if (layout.getWidth() < cc * itemWidth) {
                            for (int i = 0; i < layout.getChildCount(); i++) {
                                View child = layout.getChildAt(i);
                                GridLayout.LayoutParams params = (GridLayout.LayoutParams)child.getLayoutParams();
                                // Undefined column specs let GridLayout auto-place the children
                                // into the new, smaller column count.
                                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
                                child.setLayoutParams(params);
                            }

                            layout.setColumnCount((int)Math.floor(layout.getWidth() / itemWidth));
                        }
                    }
                });
    }
}
