/*
 * A WebView that reports scroll changes and detects when scrolling has stopped. Each
 * onScrollChanged passes the new position to the registered callback. startScrollerTask records
 * scrollY and checks it again every newCheck milliseconds, calling the stopped listener once two
 * readings match and rescheduling the check otherwise.
 */
package net.quanebex.lnwmobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

	private OnScrollChangedCallback mOnScrollChangedCallback;
	private OnScrollStoppedListener mOnScrollStoppedListener;
	 
	public ObservableWebView(final Context context)
	{
	    super(context);
	    init();
	}
	
	public ObservableWebView(final Context context, final AttributeSet attrs)
	{
	    super(context, attrs);
	    init();
	}
	  
	public ObservableWebView(final Context context, final AttributeSet attrs, final int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}
	
	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	   super.onScrollChanged(l, t, oldl, oldt);
	   if(mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t);
	}

	public OnScrollChangedCallback getOnScrollChangedCallback() {                         
	   return mOnScrollChangedCallback;
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
	   mOnScrollChangedCallback = onScrollChangedCallback;
	}
	     
	
	private int initialPosition;
	/**
	 * Interval in milliseconds between the position checks of the stop detection.
	 */
	private int newCheck = 100;
	
	public interface OnScrollStoppedListener{
		public void onScrollStopped();
	}

	private Runnable scrollerTask;	 
	public void setOnScrollStoppedListener(OnScrollStoppedListener listener){
	    mOnScrollStoppedListener = listener;
	}
	
	public static interface OnScrollChangedCallback {
	    public void onScroll(int l, int t);                                                                                                                                       
	}
	
	/**
	 * Each call starts its own polling chain; the listener fires once the position stays the same
	 * for one interval.
	 */
	public void startScrollerTask(){
		 initialPosition = getScrollY();
		 postDelayed(scrollerTask, newCheck);
	}
	
	private void init(){ 
		scrollerTask = new Runnable() {

			public void run() {

	            int newPosition = getScrollY();
	            // When two readings are equal the task ends without rescheduling, so each chain
	            // fires the listener at most once.
	            if(initialPosition - newPosition == 0){//has stopped
	 
	                if(mOnScrollStoppedListener!=null){
	 
	                    mOnScrollStoppedListener.onScrollStopped();
	                }
	            }else{
	                initialPosition = getScrollY();
	                ObservableWebView.this.postDelayed(scrollerTask, newCheck);
	            }
	        }
		};
	}
	
 
}
