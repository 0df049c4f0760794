/*
 * Replaces a text range with a rounded, colored bubble whose text is drawn at the span's own text
 * size. getSize and draw both call measureWidth, which sets the right edge of the one shared
 * bounds rectangle from the text width at textSize plus padding on both sides. Both restore the
 * paint's text size afterwards.
 */
package com.dradano.server.library.service.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

public class TextBubbleSpan extends ReplacementSpan {

	private final int backgroundColor;
	private final int textColor;
	private final int padding;
	private final int margin;
	private final float textSize;
	private final float rounding;

	/**
	 * Scratch rectangle shared by getSize and draw. measureWidth writes only its right edge
	 * relative to the current left, so the width it returns is always the text width plus twice
	 * the padding.
	 */
	private final RectF bounds = new RectF();

	public TextBubbleSpan(
            int textSize,
            int textColor,
            int backgroundColor,
            int padding,
            int margin,
            float rounding
    ) {
		super();

		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.padding = padding;
		this.margin = margin;
		this.textSize = textSize;
		this.rounding = rounding;
	}

	@Override
	public int getSize(
			Paint paint,
            CharSequence text,
            int start,
            int end,
            FontMetricsInt fm
    ) {
		// Example: margin 4, a text width of 30 at textSize, and padding 6 give 4*2 + 30 + 12 = 50
		// pixels. fm is left untouched, so the line height is set by the surrounding text.
		return Math.round(margin * 2 + measureWidth(paint, text, start, end).width());
	}

	@Override
	public void draw(
            @NonNull Canvas canvas,
            CharSequence text,
            int start,
            int end,
            float x,
            int top,
            int y,
            int bottom,
            @NonNull Paint paint
    ) {
        bounds.left = x;
        bounds.top = top;
        bounds.bottom = bottom;

        measureWidth(paint, text, start, end);
        bounds.offset(margin, 0);
        // Pulls the top up by half the line height, which moves the vertical center up by a
        // quarter line: top 0 and bottom 40 give top -20 and centerY 10.
        bounds.top -= bounds.height() / 2;

        float centerY = bounds.centerY();
        float fTop = centerY - textSize / 2;
        // The bubble is made textSize tall around that center, then grown by padding above and
        // below.
        bounds.top = fTop;
        bounds.bottom = fTop + textSize;
        bounds.top -= padding;
        bounds.bottom += padding;

        paint.setColor(backgroundColor);
        canvas.drawRoundRect(bounds, rounding, rounding, paint);

        // The text is drawn at textSize, and afterwards the paint's previous size is put back for
        // the surrounding text.
        float previousTextSize = paint.getTextSize();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        FontMetrics fontMetrics = paint.getFontMetrics();
        canvas.drawText(
        		text,
                start,
                end,
                bounds.left + padding,
                centerY - fontMetrics.ascent * 1.5f - textSize,
                paint
        );
        paint.setTextSize(previousTextSize);
	}

	private RectF measureWidth(Paint paint, CharSequence text, int start, int end) {
	    float previousTextSize = paint.getTextSize();
	    paint.setTextSize(textSize);
	    bounds.right = bounds.left + paint.measureText(text, start, end) + padding * 2;
	    paint.setTextSize(previousTextSize);
	    return bounds;
    }
}
