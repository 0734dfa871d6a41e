/*
 * Tracks one touch sequence at a time over a ListView: a down on a dismissable row records its
 * view and starts velocity tracking, a mostly horizontal move beyond the touch slop turns into a
 * swipe that slides and fades the row, and the up decides whether the row leaves or springs back.
 * While the list is touch-scrolled the scroll listener sets mPaused, which blocks new downs and
 * moves. Dismissals reach the callbacks only after the slide-out animation ends.
 */
package net.quanebex.lnwmobile.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a row of a ListView be swiped sideways out of the list. Set it as the list's touch listener
 * and its scroll listener (makeScrollListener) so that swiping pauses while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private static final long ANIMATION_TIME = 200;

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	private final int mSlop;
	private final int mMinFlingVelocity;

	private boolean mPaused = false;
	private float mDownX;
	private float mDownY;
	private int mDownPosition = ListView.INVALID_POSITION;
	private View mDownView;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		mSlop = configuration.getScaledTouchSlop();
		// A fling must reach sixteen times the platform's minimum fling velocity to count.
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
		mListView = listView;
		mCallbacks = callbacks;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (mPaused) {
					return false;
				}
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mDownPosition = mListView.pointToPosition((int) event.getX(), (int) event.getY());
				if (mDownPosition == ListView.INVALID_POSITION || !mCallbacks.canDismiss(mDownPosition)) {
					mDownView = null;
					return false;
				}
				// Visible rows are the list's children offset by the first visible position; row
				// 12 with row 10 at the top is child 2.
				mDownView = mListView.getChildAt(mDownPosition - mListView.getFirstVisiblePosition());
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
				// Returning false lets the list still handle the down for its own scrolling and
				// clicks.
				return false;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mDownView == null || mPaused) {
					return false;
				}
				mVelocityTracker.addMovement(event);
				float deltaX = event.getRawX() - mDownX;
				if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
					mSwiping = true;
					// Once swiping, the parent may no longer take the gesture, and the list gets a
					// cancel so it drops any press or scroll it had begun.
					mListView.requestDisallowInterceptTouchEvent(true);
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					mListView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				if (mSwiping) {
					mDownView.setTranslationX(deltaX);
					// Alpha falls linearly with distance: on a 1000 px list a 250 px drag gives
					// 0.75, reaching 0 at the full width.
					mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mListView.getWidth()));
					return true;
				}
				return false;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (mDownView == null) {
					return false;
				}
				boolean swiped = mSwiping;
				boolean dismiss = false;
				float deltaX = event.getRawX() - mDownX;
				// Only an up can dismiss; a cancel always springs the row back.
				if (swiped && event.getActionMasked() == MotionEvent.ACTION_UP) {
					mVelocityTracker.addMovement(event);
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocityX = mVelocityTracker.getXVelocity();
					// Dismiss when dragged past half the width, or flung at least
					// mMinFlingVelocity in the drag's direction; on a 1080 px list a 300 px drag
					// needs such a fling, a 600 px drag does not.
					dismiss = Math.abs(deltaX) > mListView.getWidth() / 2
							|| (Math.abs(velocityX) >= mMinFlingVelocity && velocityX * deltaX > 0);
				}
				if (swiped) {
					animateOut(mDownView, mDownPosition, dismiss, deltaX);
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mDownView = null;
				mDownPosition = ListView.INVALID_POSITION;
				mSwiping = false;
				// The up is consumed only after a swipe, so a plain tap passes on to the list.
				return swiped;
			}
		}
		return false;
	}

	/**
	 * Slides the row out and reports it, or back into place; the row's view is restored either way,
	 * since the list reuses it.
	 */
	private void animateOut(final View row, final int position, final boolean dismiss, float deltaX) {
		// Slides off toward the drag's side; a drag of -300 px on a 1080 px list ends at -1080.
		float toX = dismiss ? Math.signum(deltaX) * mListView.getWidth() : 0;
		row.animate().translationX(toX).alpha(dismiss ? 0f : 1f).setDuration(ANIMATION_TIME)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Clears the listener so later animations on this reused row do not repeat
						// the dismissal.
						row.animate().setListener(null);
						row.setTranslationX(0);
						row.setAlpha(1f);
						if (dismiss) {
							mCallbacks.onDismiss(mListView, new int[] { position });
						}
					}
				});
	}
}
