/*
 * Stand-in for the unserved se.emilsjolander:android-flipview library (see README): a plain view that
 * shows one page of its adapter at a time, moves to the next or previous page on a vertical fling or
 * drag, and reports flips and pulls past the first or last page to its listeners. No flip animation.
 */
package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        void onFlippedToPage(FlipView v, int position, long id);
    }

    public interface OnOverFlipListener {
        void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious, float overFlipDistance, float flipDistancePerPage);
    }

    private ListAdapter mAdapter;
    private int mCurrentPage = 0;
    private OnFlipListener mOnFlipListener;
    private OnOverFlipListener mOnOverFlipListener;
    private final GestureDetector mGestureDetector;
    private float mDragDistance = 0;
    private boolean mFlipped = false;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage();
        }

        @Override
        public void onInvalidated() {
            showPage();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mDragDistance = 0;
                mFlipped = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mDragDistance -= distanceY;
                overFlip(mDragDistance);
                if (!mFlipped && Math.abs(mDragDistance) > getHeight() / 2f) {
                    flipBy(mDragDistance < 0 ? 1 : -1);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mFlipped && Math.abs(velocityY) > Math.abs(velocityX)) {
                    flipBy(velocityY < 0 ? 1 : -1);
                }
                return true;
            }
        });
        // Quick flips in a row are flips, not double taps.
        mGestureDetector.setOnDoubleTapListener(null);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        showPage();
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mOnFlipListener = listener;
    }

    public void setOnOverFlipListener(OnOverFlipListener listener) {
        mOnOverFlipListener = listener;
    }

    public int getPageCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public void flipTo(int page) {
        if (page < 0 || page >= getPageCount()) {
            throw new IllegalArgumentException("page " + page + " is not between 0 and " + getPageCount());
        }
        mCurrentPage = page;
        showPage();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return mDragDistance != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private void flipBy(int delta) {
        int page = mCurrentPage + delta;
        if (page < 0 || page >= getPageCount()) {
            return;
        }
        mFlipped = true;
        mCurrentPage = page;
        showPage();
        if (mOnFlipListener != null) {
            mOnFlipListener.onFlippedToPage(this, page, mAdapter.getItemId(page));
        }
    }

    private void overFlip(float distance) {
        boolean previous = distance > 0 && mCurrentPage == 0;
        boolean next = distance < 0 && mCurrentPage >= getPageCount() - 1;
        if (mOnOverFlipListener != null && (previous || next)) {
            mOnOverFlipListener.onOverFlip(this, OverFlipMode.RUBBER_BAND, previous, Math.abs(distance), getHeight());
        }
    }

    private void showPage() {
        removeAllViews();
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        mCurrentPage = Math.min(mCurrentPage, count - 1);
        addView(mAdapter.getView(mCurrentPage, null, this));
    }
}
