/*
 * A gradient shape with a rectangle erased from it; the spinner layout uses the rectangle to clear
 * the outline behind its floating label. Drawing happens in a separate layer, so the DST_OUT paint
 * removes only this drawable's pixels and not what is already on the canvas.
 */
package com.dradano.server.library.form.fields;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

class FormFieldSpinnerCutoutDrawable extends GradientDrawable
{
    private final Paint cutoutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect cutoutBounds = new Rect();

    FormFieldSpinnerCutoutDrawable()
    {
        super();
        cutoutPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cutoutPaint.setColor(Color.WHITE);
        // DST_OUT keeps the destination only where this paint is absent, so the colour matters
        // only for its opacity.
        cutoutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Two saveLayer overloads: below Lollipop the save flags must be passed explicitly.
        int saveCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ? canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null)
                : canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        canvas.drawRect(cutoutBounds, cutoutPaint);
        // Compositing the layer back is what applies the hole to the real canvas.
        canvas.restoreToCount(saveCount);
    }

    public void setCutout(int left, int top, int right, int bottom)
    {
        // Invalidates only on an actual change, since onLayout calls this on every layout pass.
        if (left != cutoutBounds.left ||
            top != cutoutBounds.top ||
            right != cutoutBounds.right ||
            bottom != cutoutBounds.bottom
        ) {
            cutoutBounds.set(left, top, right, bottom);
            invalidateSelf();
        }
    }
}
