/*
 * Shows a Spinner inside an outlined box in the Material outlined text-field style, with a label
 * drawn over a gap in the top border and helper text below. The constructor reads stroke width,
 * corner radii, label colour and text appearances. onFinishInflate binds the children with ids
 * input and summary and sizes the label font. onLayout computes the box, the label baseline and
 * the cutout. draw paints the box, then the children, then the label. Adapter items from
 * createListAdapter take padding, text size and colour from the editTextStyle of the android:theme
 * attribute.
 */
package com.dradano.server.library.form.fields;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import com.dradano.server.library.R;
import com.dradano.server.library.service.Utils;

public class FormFieldSpinnerLayout extends LinearLayout
{
    private final FormFieldSpinnerCutoutDrawable drawable = new FormFieldSpinnerCutoutDrawable();
    private final int boxStrokeHalf;
    private final int boxCutoutPadding;
    private final int helperTextAppearance;
    private final int labelTextAppearance;
    private final ItemStyle itemStyle;
    private final TextPaint textPaint = new TextPaint(
        Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG
    );
    /**
     * Bound in onFinishInflate, so layout and drawing need inflation to have finished.
     */
    private Spinner input;
    private TextView helperText;
    /**
     * Null or empty means no label is drawn and the cutout has zero label width.
     */
    private String label = null;
    private Point textPosition = new Point();
    private final Rect rectTemp = new Rect();

    public FormFieldSpinnerLayout(Context context)
    {
        this(context, null);
    }

    public FormFieldSpinnerLayout(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public FormFieldSpinnerLayout(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        Resources resources = getResources();
        int boxStroke = resources.getDimensionPixelSize(R.dimen.mtrl_textinput_box_stroke_width_default);
        // Integer division: an odd stroke such as 3 px gives 1.
        boxStrokeHalf = boxStroke / 2;
        boxCutoutPadding = getResources().getDimensionPixelOffset(R.dimen.mtrl_textinput_box_label_cutout_padding);
        // A LinearLayout skips its own drawing by default, and clearing that flag lets the
        // overridden draw() paint the box and label.
        setWillNotDraw(false);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.FormFieldSpinnerLayout, defStyle, 0);
        drawable.setStroke(
            boxStroke,
            ContextCompat.getColor(context, R.color.mtrl_textinput_default_box_stroke_color)
        );
        drawable.setCornerRadii(getDrawableCornerRadius(
            attributes.getDimension(R.styleable.FormFieldSpinnerLayout_boxCornerRadiusTopStart, 0),
            attributes.getDimension(R.styleable.FormFieldSpinnerLayout_boxCornerRadiusTopEnd, 0),
            attributes.getDimension(R.styleable.FormFieldSpinnerLayout_boxCornerRadiusBottomStart, 0),
            attributes.getDimension(R.styleable.FormFieldSpinnerLayout_boxCornerRadiusBottomEnd, 0)
        ));
        helperTextAppearance = attributes.getResourceId(R.styleable.FormFieldSpinnerLayout_helperTextTextAppearance, 0);
        labelTextAppearance = attributes.getResourceId(R.styleable.FormFieldSpinnerLayout_hintTextAppearance, 0);
        ColorStateList hintTextColor = attributes.getColorStateList(R.styleable.FormFieldSpinnerLayout_android_textColorHint);
        // The label uses the default state colour of textColorHint, or black when the attribute is
        // missing.
        textPaint.setColor(hintTextColor != null ? hintTextColor.getDefaultColor() : Color.BLACK);
        itemStyle = createStyleItem(
            context,
            attributes.getResourceId(R.styleable.FormFieldSpinnerLayout_android_theme, 0)
        );
        attributes.recycle();
    }


    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        input = findViewById(R.id.input);
        helperText = findViewById(R.id.summary);
        // Only the horizontal padding comes from the item style, so helper text lines up with the
        // spinner item text.
        helperText.setPadding(
            itemStyle.padding.left,
            helperText.getPaddingTop(),
            itemStyle.padding.right,
            helperText.getPaddingBottom()
        );
        helperText.setBackground(null);
        if (helperTextAppearance != 0) {
            helperText.setTextAppearance(getContext(), helperTextAppearance);
        }
        // The label size comes from the hint text appearance, or 15 px when that has no textSize.
        textPaint.setTextSize(readTextSizePx(labelTextAppearance, 15));
        textPaint.setTypeface(readTypeface(labelTextAppearance, helperText.getTypeface()));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) input.getLayoutParams();
        // Moves the spinner down by half the label height, because the top border runs through the
        // label's middle; an ascent of 12 px gives a 6 px margin.
        params.topMargin = getLabelTextSize().y / 2;
        input.setLayoutParams(params);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        Point labelSize = getLabelTextSize();
        // The box top sits at half the label height, matching the spinner's top margin, shifted by
        // half the stroke; e.g. height 12 and stroke 2 give top 6 - 1 = 5.
        rectTemp.set(
            input.getLeft() + boxStrokeHalf,
            getLabelTextSize().y / 2 - boxStrokeHalf,
            input.getRight() - boxStrokeHalf,
            input.getBottom() + boxStrokeHalf
        );
        // The y value is the text baseline: box top minus half the label height puts the label's
        // top there, and subtracting the negative ascent moves down to the baseline, e.g. 5 - 6 +
        // 12 = 11.
        textPosition.set(helperText.getCompoundPaddingLeft(), rectTemp.top - labelSize.y / 2 - (int) textPaint.ascent());
        drawable.setBounds(rectTemp);
        // Spans the label width plus padding on each side, starting just above the box top, so
        // only the border segment under the label is erased.
        drawable.setCutout(
            textPosition.x - boxCutoutPadding,
            rectTemp.top - boxCutoutPadding,
            textPosition.x + labelSize.x + boxCutoutPadding,
            rectTemp.top + labelSize.y + boxCutoutPadding
        );
    }


    @Override
    public void draw(Canvas canvas)
    {
        // The box goes first so the spinner and helper text paint over it, and the label goes last
        // into the cleared gap.
        drawable.draw(canvas);
        super.draw(canvas);
        if (label != null && !label.isEmpty()) {
            canvas.drawText(label, textPosition.x, textPosition.y, textPaint);
        }
    }

    public void setHelperText(CharSequence helperText)
    {
        this.helperText.setText(helperText);
        requestLayout();
    }

    public void setLabel(CharSequence label)
    {
        // The label must not be null; an empty string hides it, and requestLayout makes onLayout
        // recompute the cutout.
        this.label = label.toString();
        requestLayout();
    }

    public ArrayAdapter<CharSequence> createListAdapter()
    {
        return new ArrayAdapter<CharSequence>(
            getContext(),
            R.layout.form_field_spinner_item
        ) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
            {
                // The cast requires form_field_spinner_item to have a TextView root.
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setPadding(
                    itemStyle.padding.left,
                    itemStyle.padding.top,
                    itemStyle.padding.right,
                    itemStyle.padding.bottom
                );
                item.setTextColor(itemStyle.textColor);
                // Set in pixels because itemStyle stores pixel sizes from readTextSizePx.
                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemStyle.textSize);
                return item;
            }
        };
    }

    private Typeface readTypeface(int style, Typeface defaultTypeface)
    {
        String fontFamily = null;
        // fontFamily is read only on Jelly Bean and later, so earlier devices always get the
        // default typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            TypedArray texts = getContext().obtainStyledAttributes(style, new int[]{android.R.attr.fontFamily});
            if (texts.hasValue(0)) {
                fontFamily = texts.getString(0);
            }
            texts.recycle();
        }
        return (fontFamily == null || fontFamily.isEmpty())
            ? defaultTypeface : Typeface.create(fontFamily, Typeface.NORMAL);
    }

    private ItemStyle createStyleItem(Context context, @StyleRes int themeResource)
    {
        Rect padding = new Rect();
        int textSize = 16;
        int textColor = Color.BLACK;
        // Without a theme, or with no editTextStyle in it, items get zero padding, 16 px text and
        // black.
        if (themeResource != 0) {
            TypedArray fieldStyle = context.obtainStyledAttributes(themeResource, new int[]{R.attr.editTextStyle});
            if (fieldStyle.hasValue(0)) {
                int style = fieldStyle.getResourceId(0, 0);
                fieldStyle.recycle();
                // The editTextStyle is read through this view's own styleable, which also lists
                // padding, textAppearance and textColor.
                fieldStyle = context.obtainStyledAttributes(style, R.styleable.FormFieldSpinnerLayout);
                padding.set(
                    fieldStyle.getDimensionPixelSize(R.styleable.FormFieldSpinnerLayout_android_paddingLeft, 0),
                    fieldStyle.getDimensionPixelSize(R.styleable.FormFieldSpinnerLayout_android_paddingTop, 0),
                    fieldStyle.getDimensionPixelSize(R.styleable.FormFieldSpinnerLayout_android_paddingRight, 0),
                    fieldStyle.getDimensionPixelSize(R.styleable.FormFieldSpinnerLayout_android_paddingBottom, 0)
                );
                textSize = readTextSizePx(fieldStyle.getResourceId(R.styleable.FormFieldSpinnerLayout_android_textAppearance, 0), 16);
                textColor = fieldStyle.getColor(R.styleable.FormFieldSpinnerLayout_android_textColor, Color.BLACK);
            }
            fieldStyle.recycle();
        }
        return new ItemStyle(padding, textSize, textColor);
    }

    private int readTextSizePx(int textAppearance, int defaultValue)
    {
        TypedArray textAppearanceAttributes = getContext().obtainStyledAttributes(textAppearance, new int[]{android.R.attr.textSize});
        try {
            // When the appearance has no textSize, the default comes back unchanged as a pixel
            // value.
            defaultValue = textAppearanceAttributes.getDimensionPixelSize(0, defaultValue);
        } finally {
            textAppearanceAttributes.recycle();
        }
        return defaultValue;
    }

    private float[] getDrawableCornerRadius(float topStart, float topEnd, float bottomStart, float bottomEnd)
    {
        // GradientDrawable takes x/y radius pairs clockwise from top-left; right-to-left swaps
        // start and end, e.g. topStart 8 and topEnd 0 gives top-left 0 and top-right 8.
        return Utils.isRtl(getContext())
            ? new float[]{topEnd, topEnd, topStart, topStart, bottomStart, bottomStart, bottomEnd, bottomEnd}
                : new float[]{topStart, topStart, topEnd, topEnd, bottomEnd, bottomEnd, bottomStart, bottomStart};
    }

    private Point getLabelTextSize()
    {
        // Width is the rounded-up measured label width, or 0 with no label; height is only the
        // ascent, so descenders are not counted.
        return new Point(
            label == null || label.isEmpty() ? 0 : (int) Math.ceil(
                textPaint.measureText(label, 0, label.length())
            ),
            (int) -textPaint.ascent()
        );
    }

    /**
     * Resolved once in the constructor and shared by the helper text padding and every adapter
     * item view.
     */
    private static class ItemStyle
    {
        private final Rect padding;
        private final Integer textSize;
        private final int textColor;

        private ItemStyle(Rect padding, Integer textSize, int textColor)
        {
            this.padding = padding;
            this.textSize = textSize;
            this.textColor = textColor;
        }
    }
}
