/*
 * Draws a colored separator strip below each RecyclerView item. getItemOffsets reserves
 * dividerHeight pixels under every item, and onDraw fills exactly that gap for each visible child
 * across the full canvas width. The public constructor takes the height from the divider_height
 * dimension and the color from toolbar_background.
 */
package com.dradano.server.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dradano.server.library.R;

public class SeparatorItemDecoration extends RecyclerView.ItemDecoration {

	private final Paint paint = new Paint();
	private final int dividerHeight;

	private SeparatorItemDecoration(int height, @ColorInt int color) {
		super();
		dividerHeight = height;
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}

	public SeparatorItemDecoration(Context context) {
		this(
                context.getResources().getDimensionPixelSize(R.dimen.divider_height),
                ContextCompat.getColor(context, R.color.toolbar_background)
        );
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		// Only the bottom is overridden; the other sides keep what the superclass set.
		outRect.bottom = dividerHeight;
	}

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		super.onDraw(canvas, parent, state);
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Drawn in onDraw, beneath the items, starting at the child's bottom edge where the
			// reserved gap begins.
			int y = parent.getChildAt(i).getBottom();
			canvas.drawRect(0, y, canvas.getWidth(), y + dividerHeight, paint);
		}
	}
}
