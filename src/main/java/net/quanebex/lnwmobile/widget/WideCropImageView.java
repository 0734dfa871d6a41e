package net.quanebex.lnwmobile.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

public class WideCropImageView extends NetworkImageView {

    public WideCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WideCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WideCropImageView(Context context) {
        super(context);
    }

    /**
     * Fills the view width and centers the image vertically, cropping top and bottom. Example: a
     * 400x200 content area and a 200x150 image give scale 2, a scaled height of 300, and dy =
     * (200-300)*0.5+0.5 = -49.5, truncated to -49.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);

        Matrix matrix = getImageMatrix();

        Drawable d = getDrawable();
        if (d == null)
            return changed;
        final int intrinsicWidth = d.getIntrinsicWidth();
        final int intrinsicHeight = d.getIntrinsicHeight();

        final int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int vheight = getHeight() - getPaddingTop() - getPaddingBottom();

        // The bounds are set to the intrinsic size so the matrix maps from the drawable's own
        // pixels.
        d.setBounds(0, 0, intrinsicWidth, intrinsicHeight);

        // Scale to fill the width, center vertically
        final float scale = (float) vwidth / (float) intrinsicWidth;

        matrix.setScale(scale, scale);
        matrix.postTranslate((int) (0.5f), (int) ((vheight - (float) intrinsicHeight * scale) * 0.5f + 0.5f));

        setImageMatrix(matrix);

        // setScaleType only acts on a change, so switching to MATRIX forces the view to take up
        // the new matrix; the view then stays in MATRIX so the matrix is kept.
        ImageView.ScaleType type = getScaleType();
        if (type != ImageView.ScaleType.MATRIX)
            setScaleType(ImageView.ScaleType.MATRIX);
        return changed;
    }
}
