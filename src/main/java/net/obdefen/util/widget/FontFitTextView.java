/*
 * Fits the text to the view's width. Whenever the text or the width changes, refitText starts from
 * the size captured at construction, measures every explicit line on a copy of the paint, and
 * lowers the size one pixel at a time until the widest line fits inside the padding or the 6 sp
 * floor is reached. The view's text size is set only when the result differs from the current one.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the widest line fits its width. The size given in
 * the layout is the largest it uses.
 */
public class FontFitTextView extends TextView {

    // 縮小の下限(sp)
    private static final float MIN_TEXT_SIZE_SP = 6f;

    /**
     * Pixels; stays 0 until init runs, and refitText treats 0 as not ready.
     */
    private float maxTextSize;
    /**
     * 6 sp converted to pixels for this display, for example 12 px at density 2 with normal font
     * scale.
     */
    private float minTextSize;

    public FontFitTextView(Context context) {
        super(context);
        init();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // getWidth is 0 before the first layout, so at that point nothing happens and
        // onSizeChanged does the first fit.
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change in height alone cannot make a line too wide, so it is ignored.
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }

    private void refitText(String text, int width) {
        // Called from TextView's constructor too, before init() has run.
        if (width <= 0 || maxTextSize <= 0) {
            return;
        }
        int available = width - getPaddingLeft() - getPaddingRight();
        // Trial sizes go on a copy, so the paint in use is not touched while searching.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Worked case: max 40 px, min 12 px, with text too wide at every size, stops after 28
        // steps at 12 px, which is applied even though the text still does not fit.
        while (size > minTextSize && widestLine(text, paint) > available) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            // COMPLEX_UNIT_PX because the sizes are already pixels; the default unit would scale
            // them a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private static float widestLine(String text, Paint paint) {
        float widest = 0;
        // Only explicit newlines split lines; wrapping is not considered. Empty text gives a
        // single empty line of width 0.
        for (String line : text.split("\n")) {
            widest = Math.max(widest, paint.measureText(line));
        }
        return widest;
    }
}
