/*
 * Truncates its text to fit the view height, cutting back to a word boundary and appending "...".
 * Text set from outside is kept in fullText and marks the display stale. The next onDraw then
 * calls resetText, which measures with a StaticLayout at the current width and line spacing and
 * replaces the shown text. The programmaticChange flag stops that replacement from overwriting
 * fullText. Listeners hear only when the ellipsized state flips.
 */
package net.quanebex.lnwmobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ビューの高さに収まらないテキストを末尾に省略記号を付けて切り詰めるTextView。
 */
public class EllipsizingTextView extends TextView {
    private static final String ELLIPSIS = "...";

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    /**
     * setMaxLinesで指定された最大行数
     */
    private int maxLines = -1;
    private String fullText;
    private boolean isEllipsized;
    /**
     * Set by outside text changes and setMaxLines, and cleared only at the end of resetText.
     */
    private boolean isStale = true;
    private boolean programmaticChange = false;
    /**
     * These mirror the values given to setLineSpacing so the measuring layout wraps the same way
     * as the real one.
     */
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;
    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Only getMaxLines reads this value; resetText takes its line limit from the view height
        // instead.
        this.maxLines = maxLines;
        isStale = true;
    }

    public void setLineSpacing(float add, float mult) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize is a no-op in EllipsizingTextView. It is performed manually instead.
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                                 final int after) {
        super.onTextChanged(text, start, before, after);
        if (!programmaticChange) {
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // Calls the superclass directly, bypassing the no-op override, so the built-in
            // ellipsizing is turned off and cannot truncate the text a second time.
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return isEllipsized;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    private void resetText() {
        // ビューの高さに収まる行数から1行引いたものを上限とする
        int useMaxLine = getMeasuredHeight() / getLineHeight() - 1;
        String workingText = fullText;
        boolean ellipsized = false;
        // Any height smaller than one line gives 0 / lineHeight - 1 = -1, and truncation is then
        // skipped. For example, a height of 300 with a line height of 50 allows 5 lines.
        if (useMaxLine != -1) {
            Layout layout = createWorkingLayout(workingText);
            if (layout.getLineCount() > useMaxLine) {
                // The text is cut at the end of the last allowed line. Words are then dropped from
                // the end until the text plus "..." fits. If no space is left, the loop stops and
                // the ellipsis is added to what remains.
                int chars = layout.getLineEnd(useMaxLine - 1);
                workingText = fullText.substring(0, chars).trim();
                while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > useMaxLine) {
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + ELLIPSIS;

                ellipsized = true;
            }
        }
        if (!workingText.equals(getText())) {
            // The flag is reset in finally so that later outside edits are still saved to fullText
            // even if setText throws.
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        // Listeners are notified only when the state changes, not on every redraw.
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    private Layout createWorkingLayout(String workingText) {
        // Measures against the content width, excluding padding, with no extra font padding, to
        // match how the text is drawn.
        return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() -
                getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineAdditionalVerticalPadding, false /* includepad */);
    }
}
