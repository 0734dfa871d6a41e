/*
 * A RelativeLayout that holds two children, a back panel (child 0) and a front panel (child 1),
 * and slides the front panel sideways like a drawer by scrolling it. onMeasure grabs the children
 * once, and init() sizes them from the screen width and the margin. dispatchTouchEvent sends
 * touches to the panel in front until it sees a mostly horizontal drag. From then on it drags the
 * front panel itself, and on release it snaps the panel open or closed. Snapping runs a background
 * thread that posts easing steps to the UI handler. moveSlideViewX is the only place that sets the
 * current offset and fires onOpened or onClosed.
 */
package net.quanebex.lnwmobile.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class SlidingView extends RelativeLayout {
	
	private static final String TAG = SlidingView.class.getName(); 
	
	/*
	 * Child View บนสุดที่เราจะเลื่อนซ้ายขวา
	 */
	private View mSlideView;
	
	/*
	 * Child View ที่อยู่ด้านหลัง Child View บนสุด
	 */
	private View mBehindView;
	
	/*
	 * สถานะของ SlideView ว่าเปิด หรือ ปิด อยู่ 
	 * - true เปิดอยู่
	 * - false ปิดอยู่
	 */
	private boolean mSlideViewOpened;
	
	private Thread mAnimationThread;
	private boolean mEnable = true;
	private boolean mSlideComplete = true;
	
	/*
	 * เลื่อนที่ไหนก็ได้
	 */
	private boolean mOnlyTouchMargin = false;
	
	private boolean mIsOnTouchMargin = false;
	
	/*
	 * สถานะทิศทางการเปิดไปทางด้าน ขวา หรือ ซ้าย
	 * - true เปิดไปทางซ้าย
	 * - false เปิดไปทางขวา
	 */
	private boolean mDirectionLeft = true;
	
	private boolean mInit = false;
	
	private boolean mGestureSlideHorizontal = false;
	private int mSlideMargin = 0;
	private int mGoX = 0;

	private double mSpeed = 3.0;
	private volatile boolean mAnimationRun = false;
	
	private int mSlideViewOpenX = 0;
	private int mSlideViewCloseX;
	private int mSlideViewCurrentX;
	
	private String mInitAfterEvent = null;

	private DisplayMetrics mMetrics;
	
	private int mDragStartX;
	private int mDragStartY;
	private int mSlideViewDragStartX;
	
	/**
	 * Every 20 ms this posts one easing step to the UI thread. Each step moves the panel 1/mSpeed
	 * of the remaining distance toward mGoX, rounded up. For example, from 0 toward 300 at speed 3
	 * it goes to 100, then 167, then 212. The loop ends when a step produces the same position as
	 * the one before.
	 */
	private Runnable mAnimationRunnable = new Runnable() {
		private int goX;
		
		public void run() {
			while (mAnimationRun) {
				// Steps are not posted while the user drags horizontally, so the finger keeps
				// control; the thread just keeps sleeping.
				if (!mGestureSlideHorizontal && mSlideView != null) {
					handler.post(new Runnable() {
						
						public void run() {
							int oldGoX = goX;
							goX = (int) Math.ceil(mSlideViewCurrentX + (mGoX - mSlideViewCurrentX) / mSpeed);
							moveSlideViewX(goX);
							if (goX == oldGoX) {
								mAnimationRun = false;
							}
						}
					});
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private OnDrawerListener mListener = null;
	
	/**
	 * The Handler binds to the thread that builds the view, so posted steps run on the UI thread
	 * when the view is inflated there.
	 */
	final Handler handler = new Handler();
	
	public SlidingView(Context context) {
		this(context, null);
	}
	
	public SlidingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SlidingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMetrics = context.getResources().getDisplayMetrics();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// init() sets mInit, so the children are captured and sized only on the first measure.
		if (!mInit) {
			if (getChildCount() != 2) {
				Log.e(TAG, "onMeasure: must be contained two Views in SlidingView");
			}
			mBehindView = getChildAt(0);
			mSlideView = getChildAt(1);
			init();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mEnable) {
			// When disabled there is no dragging, and each event goes straight to the panel in
			// front: the front panel when open, the back panel otherwise.
			return (mSlideViewOpened ? mSlideView : mBehindView).dispatchTouchEvent(ev);
		}
		int action = ev.getAction();
		int mDragEndX;
		int mDragEndY;
		boolean handle = true;
		mDragEndX = (int) ev.getRawX();
		mDragEndY = (int) ev.getRawY();
		if (action == MotionEvent.ACTION_DOWN) {
			mDragStartX = mDragEndX;
			mDragStartY = mDragEndY;
			mSlideComplete = false;
			mSlideViewDragStartX = mSlideViewCurrentX;
			if (mOnlyTouchMargin) {
				// With left opening, a touch counts as a margin touch if it lies in the strip
				// mSlideMargin wide that starts at the front panel's current offset. Otherwise it
				// must lie in the last mSlideMargin pixels of the front panel's width.
				if (mDirectionLeft && (mSlideViewCurrentX < ev.getX() && ev.getX() < mSlideViewCurrentX + mSlideMargin)
					|| !mDirectionLeft && (mSlideView.getWidth() - mSlideMargin < ev.getX())) {
					
					mIsOnTouchMargin = true;
				}
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (!mSlideComplete) {
				if (mOnlyTouchMargin) {
					// In margin mode a drag starts after 10 dp of horizontal travel from a margin
					// touch. At density 2 that means more than 20 px.
					if (mIsOnTouchMargin && (Math.abs(mDragEndX - mDragStartX) > toPixel(10))) {
						mGestureSlideHorizontal = true;
					}
				} else {
					// In anywhere mode a drag needs more than 30 dp sideways and less than 20 dp
					// vertically. At density 2 that is over 60 px across and under 40 px down.
					if (Math.abs(mDragEndY - mDragStartY) < toPixel(20) && Math.abs(mDragEndX - mDragStartX) > toPixel(30)) {
						mGestureSlideHorizontal = true;
					}
				}
			}
			if (mGestureSlideHorizontal) {
				// The offset follows the finger from where the panel was at touch-down. It is
				// clamped between 0 (open) and mSlideViewCloseX (closed), and the bounds swap
				// because the close offset is negative for right opening.
				int mSlideViewMoveX = mSlideViewDragStartX + (mDragEndX - mDragStartX);
				if (mDirectionLeft) {
					if (mSlideViewMoveX > mSlideViewCloseX) {
						mSlideViewMoveX = mSlideViewCloseX;
					} else if (mSlideViewMoveX < 0) {
						mSlideViewMoveX = 0;
					}
				} else {
					if (mSlideViewMoveX < mSlideViewCloseX) {
						mSlideViewMoveX = mSlideViewCloseX;
					} else if (mSlideViewMoveX > 0) {
						mSlideViewMoveX = 0;
					}
				}
				moveSlideViewX(mSlideViewMoveX);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			mIsOnTouchMargin = false;
			if (mGestureSlideHorizontal) {
				mGestureSlideHorizontal = false;
				// A release more than 30 dp from the start picks a side by the drag direction:
				// moving toward the closed side closes the panel, anything else opens it. A
				// shorter drag snaps back to the state it had before.
				if (Math.abs(mDragStartX - mDragEndX) > toPixel(30)) {
					if (mDirectionLeft && mDragStartX < mDragEndX || !mDirectionLeft && mDragStartX > mDragEndX) {
						slideClose();
					} else {
						slideOpen();
					}
				} else {
					if (mSlideViewOpened) {
						slideOpen();
					} else {
						slideClose();
					}
				}
				// The up event that ends a drag is consumed and never reaches either child.
				return true;
			}
		}
		// When not dragging, the event is forwarded. While closed in margin mode, a touch on the
		// strip also goes to the front panel, and its result is ANDed with the back panel's.
		if (!mGestureSlideHorizontal) {
			boolean childHandle = true;
			boolean slideDispatched = mSlideViewOpened;
			try {
				if (mSlideViewOpened) {
					childHandle = mSlideView.dispatchTouchEvent(ev);
				} else {
					childHandle = mBehindView.dispatchTouchEvent(ev);
					if (mOnlyTouchMargin) {
						if (mDirectionLeft && (mSlideViewCurrentX < ev.getX() && ev.getX() < mSlideViewCurrentX + mSlideMargin)
								|| !mDirectionLeft && (mSlideView.getWidth() - mSlideMargin < ev.getX())) {
							slideDispatched = true;
							childHandle = mSlideView.dispatchTouchEvent(ev) && childHandle;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Once the down event hit the strip, the front panel gets every event even if it was
			// not dispatched above, and the method reports the event as handled whatever the
			// children returned.
			if (mOnlyTouchMargin && mIsOnTouchMargin) {
				if (!slideDispatched) {
					mSlideView.dispatchTouchEvent(ev);
				}
			} else {
				handle = childHandle;
			}
		}
		return handle;
	}
	
	
	public void setOnDrawerListener(OnDrawerListener listener) {
		this.mListener = listener;
	}
	
	public boolean isSlideViewOpened() {
		return mSlideViewOpened;
	}
	
	public boolean isDirectionLeft() {
		return mDirectionLeft;
	}
	
	public void setEnable(boolean enable) {
		this.mEnable = enable;
	}
	
	/**
	 * After the first measure, each setter runs init() again, which also brings an open panel back
	 * to closed.
	 */
	public void setDirectionLeft(boolean directionLeft) {
		this.mDirectionLeft = directionLeft;
		if (mInit) {
			init();
		}
	}
	
	public void setSlideMargin(int slideMargin) {
		this.mSlideMargin = slideMargin;
		if (mInit) {
			init();
		}
	}
	
	public void setOnlyMarginTouch(boolean onlyMarginTouch) {
		this.mOnlyTouchMargin = onlyMarginTouch;
		if (mInit) {
			init();
		}
	}
	
	
	public interface OnDrawerListener {
		public void onClosed();
		public void onOpened();
	}
	
	/**
	 * The close offset is the screen width minus the margin, negated when opening right. For
	 * example, a 1080 px screen with a 100 px margin gives 980, or -980. The back panel gets that
	 * width and is shifted by the margin when opening right.
	 */
	private void init() {
		mSlideViewCloseX = mMetrics.widthPixels - mSlideMargin;
		mSlideViewCloseX = mDirectionLeft ? mSlideViewCloseX : -mSlideViewCloseX;
		
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) mBehindView.getLayoutParams();
		layoutParams.width = mMetrics.widthPixels - mSlideMargin;
		if (!mDirectionLeft) {
			layoutParams.leftMargin = mSlideMargin;
		} else {
			layoutParams.leftMargin = 0;
		}
		mBehindView.setLayoutParams(layoutParams);
		
		mGoX = mSlideViewCloseX;
		// On a later init() an open panel is first jumped shut at the new close offset, and only
		// then is the flag cleared.
		if (mInit && mSlideViewOpened) {
			close();
		}
		mSlideViewOpened = false;
		
		layoutParams = (LayoutParams) mSlideView.getLayoutParams();
		// The front panel is made 10 dp wider than the screen. A fixed width is widened only on
		// the first init(), so later calls do not add the 10 dp again.
		if (layoutParams.width == LayoutParams.MATCH_PARENT) {
			layoutParams.width = mMetrics.widthPixels + toPixel(10);
		} else if (!mInit) {
			layoutParams.width += toPixel(10);
		}
		mSlideView.setLayoutParams(layoutParams);
		
		if (!mInit) {
			mInit = true;
			// A request made before init() is replayed here. Only the most recent one is kept,
			// because each call overwrites mInitAfterEvent.
			if (mInitAfterEvent != null) {
				if (mInitAfterEvent.equals("open")) {
					open();
				} else if (mInitAfterEvent.equals("close")) {
					close();
				} else if (mInitAfterEvent.equals("slideOpen")) {
					slideOpen();
				} else if (mInitAfterEvent.equals("slideClose")) {
					slideClose();
				}
				mInitAfterEvent = null;
			}
		}
	}
	
	/**
	 * Sets the target and starts the easing thread if none is running; a thread that is already
	 * running picks up the new mGoX. Before the first measure, the request is saved for init().
	 */
	public void slideOpen() {
		if (mInit) {
			mGoX = mSlideViewOpenX;
			mSlideComplete = false;
			startAnimation();
		} else {
			mInitAfterEvent = "slideOpen";
		}
	}
	
	public void slideClose() {
		if (mInit) {
			mGoX = mSlideViewCloseX;
			mSlideComplete = false;
			startAnimation();
		} else {
			mInitAfterEvent = "slideClose";
		}
	}
	
	/**
	 * Jumps with no animation. Because mSlideComplete is false and the offset lands on the open
	 * position, moveSlideViewX fires onOpened.
	 */
	public void open() {
		if (mInit) {
			mGoX = mSlideViewOpenX;
			mSlideComplete = false;
			moveSlideViewX(mGoX);
		} else {
			mInitAfterEvent = "open";
		}
	}
	
	public void close() {
		if (mInit) {
			mGoX = mSlideViewCloseX;
			mSlideComplete = false;
			moveSlideViewX(mGoX);
		} else {
			mInitAfterEvent = "close";
		}
	}
	
	/**
	 * Within 4 px of an end, during an animation or jump but not a drag, the offset snaps to that
	 * end and the listener fires. Setting mSlideComplete stops it firing again. scrollTo gets the
	 * negated offset so the content moves by dragX.
	 */
	private void moveSlideViewX (int dragX) {
		if (!mSlideComplete && !mGestureSlideHorizontal &&
				Math.abs(mSlideViewCloseX - dragX) < 4) {
			dragX = mSlideViewCloseX;
			if (mListener != null && !mSlideComplete) {
				mListener.onClosed();
			}
			mSlideComplete = true;
			mSlideViewOpened = false;
		} else if (!mSlideComplete && !mGestureSlideHorizontal &&
				Math.abs(mSlideViewOpenX - dragX) < 4) {
			
			dragX = mSlideViewOpenX;
			if (mListener != null && !mSlideComplete) {
				mListener.onOpened();
			}
			mSlideComplete = true;
			mSlideViewOpened = true;
		}
		mSlideViewCurrentX = dragX;
		
		mSlideView.scrollTo(-dragX, mSlideView.getScrollY());
		
	}

	
	private void startAnimation() {
		// Only one animation thread runs at a time; a second call just relies on the changed mGoX.
		if (!mAnimationRun) {
			mAnimationRun = true;
			mAnimationThread = new Thread(mAnimationRunnable);
			mAnimationThread.start();
		}
	}
	
	private int toPixel(int dp) {
		// Converts dp to px with the screen density and drops the fraction.
		return (int) (dp * mMetrics.density);
	}
	
}
