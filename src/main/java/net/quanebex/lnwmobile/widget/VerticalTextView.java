/*
 * Draws a TextView's text turned a quarter turn. The constructor picks the turn direction once
 * from the gravity, reading downward unless the vertical gravity is BOTTOM. onMeasure measures the
 * text with the two size constraints exchanged and then swaps the result. onDraw rotates the
 * canvas before drawing the text layout.
 */
package net.quanebex.lnwmobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    private final boolean topDown;
    private Layout mLastLayout;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int gravity = getGravity();
        // BOTTOM selects bottom-up text. It is then replaced by TOP with the horizontal bits kept,
        // so the stored gravity no longer reads BOTTOM.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else {
            topDown = true;
        }
    }

    /**
     * The framework passes the width spec first, so the parameter named heightMeasureSpec holds
     * it. Passing both to super in reverse measures the text as if the view were rotated, and the
     * measured width and height are then exchanged.
     */
    @Override
    protected void onMeasure(int heightMeasureSpec, int widthMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();

        if (topDown) {
            // Moves the origin to the right edge and turns 90 degrees clockwise, so the text lines
            // run from top to bottom.
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        try {
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            getLayout().draw(canvas);
            mLastLayout = getLayout();
        } catch (NullPointerException e) {
            //getLayout() returned null, draw the last known layout instead
            if (mLastLayout != null) {
                mLastLayout.draw(canvas);
            }
            e.printStackTrace();
        }
        canvas.restore();
    }
}
