package net.quanebex.lnwmobile.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose paging by touch can be switched off and whose smooth scroll takes a set time.
 */
public class SwipeViewPager extends ViewPager {
	private static final String TAG = SwipeViewPager.class.getSimpleName();

	private boolean mPagingEnabled = true;

	public SwipeViewPager(Context context) {
		super(context);
	}

	public SwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mPagingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mPagingEnabled && super.onInterceptTouchEvent(ev);
	}

	/**
	 * ViewPager keeps its Scroller in a private field, so one with a fixed duration is put there.
	 */
	public void setScrollDuration(final int duration) {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);
			scrollerField.set(this, new Scroller(getContext(), (Interpolator) interpolatorField.get(null)) {
				@Override
				public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
					super.startScroll(startX, startY, dx, dy, duration);
				}
			});
		} catch (Exception e) {
			Log.w(TAG, "scroll duration not set", e);
		}
	}
}
