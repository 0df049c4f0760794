/*
 * Shows a short Toast next to a view when it is long-pressed, as a tooltip. The static
 * attachToLongClick methods create a Tooltip per view and install a long-click listener. Each time
 * it fires, the listener computes the toast position from the view's screen location and the
 * visible window frame.
 */
package com.dradano.server.library.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.dradano.server.library.service.Utils;

public class Tooltip {

    private final View view;
    private final String tooltip;

    private Tooltip(View view, String tooltip) {
        this.view = view;
        this.tooltip = tooltip;
    }

    private void attachToLongClick() {
        view.setOnLongClickListener((View anchor) -> {
            show();
            // Returning true consumes the long click, so no other long-click handling follows.
            return true;
        });
    }

    private void show() {

        Context context = view.getContext();
        int[] location = new int[2];
        Rect frame = new Rect();
        Point size = new Point(view.getWidth(), view.getHeight());
        Toast toast = Toast.makeText(context, tooltip, Toast.LENGTH_SHORT);

        view.getLocationOnScreen(location);
        view.getWindowVisibleDisplayFrame(frame);

        int shift8dip = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                context.getResources().getDisplayMetrics()
        ));
        int shift11dip = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                11f,
                context.getResources().getDisplayMetrics()
        ));

        boolean isRtl = Utils.isRtl(context);
        // The x offset counts from the edge chosen by the gravity, plus 8dp. In right-to-left
        // layouts it counts from the left to the view's right edge; otherwise it counts from the
        // frame's right edge to the view's left edge. Example: frame.right 1080 and view left 900
        // at density 2 give 180 + 16 = 196.
        int x =
                shift8dip +
                (
                        isRtl ?
                                location[0] + size.x :
                                frame.right - location[0]
                );
        // Places the toast's top half the view's height plus 11dp above the view's top: top 100,
        // height 96 and density 2 give 100 - 48 - 22 = 30.
        int y = location[1] - size.y / 2 - shift11dip;

        toast.setGravity(
                (isRtl ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP,
                x,
                y
        );
        toast.show();
    }

    public static void attachToLongClick(View view, @StringRes int tooltip) {
        attachToLongClick(view, view.getContext().getString(tooltip));
    }

    public static void attachToLongClick(View view, String tooltip) {
        new Tooltip(view, tooltip).attachToLongClick();
    }
}
