/*
 * Plays a walking animation from a sprite sheet laid out as 13 columns by 2 rows. A background
 * thread moves the frame forward every 40 ms, looping through frames 2 to 25. drawAnimation turns
 * the frame number into a source cell, and onDraw copies that cell into the destination rectangle,
 * which drawPosition moves to x and y. Stopping waits for the thread to end and shows frame 1
 * again.
 */
package net.quanebex.lnwmobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import net.quanebex.lnwmobile.R;

public class SpriteView extends View {
	
	/**
	 * Frames are numbered from 1 in row-major order; frame 1 is the still pose and frames 2 to 25
	 * form the loop.
	 */
	private final int horizontalBlock = 13, verticalBlock = 2,
			stopFrame = 1, startFrame = 2, endFrame = 25;
	
	public int x = 0, y = 0, frameWidth, frameHeight;
	
	private Bitmap spriteSheet;
	private Rect src = new Rect(), dst = new Rect();
	/**
	 * volatile, so the sprite thread sees when stopAnimation clears the flag.
	 */
	private volatile boolean go;
	private int frame = 1;
	private SpriteThread spriteThread;
	
	
	public SpriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	public SpriteView(Context context) {
		super(context);
		init();
	}
	
	
	private void init() {
		spriteSheet = BitmapFactory.decodeResource(getResources(), R.drawable.intro_icon_walking_motion_2line);
		frameWidth = spriteSheet.getWidth() / horizontalBlock;
		frameHeight = spriteSheet.getHeight() / verticalBlock;
		dst.left = dst.top = 0;
		dst.right = frameWidth;
		dst.bottom = frameHeight;
		goFirstFrame();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(spriteSheet, src, dst, null);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void goFirstFrame() {
		frame = stopFrame;
		drawAnimation();
	}
	
	
	public void startAnimation() {
		if (!go) {
			go = true;
			spriteThread = new SpriteThread();
			spriteThread.start();
		}
	}
	
	public void stopAnimation() {
		go = false;
		if (spriteThread != null) {
			try {
				// Joining makes sure no late step from the thread overwrites the reset to the
				// still frame.
				spriteThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		goFirstFrame();
	}
	
	public void drawAnimation() {
		// For example, frame 14 gives column 0 and row 1, the first cell of the second row.
		int aFrame = (frame - 1) % horizontalBlock,
				rFrame = (frame - 1) / horizontalBlock;
		src.left = aFrame * frameWidth;
		src.top = rFrame * frameHeight;
		src.right = src.left + frameWidth;
		src.bottom = src.top + frameHeight;
		// Uses postInvalidate because this runs on the sprite thread as well as the UI thread.
		postInvalidate();
	}
	
	
	/**
	 * Callers set the public x and y fields and then call this to move the destination rectangle.
	 */
	public void drawPosition() {
		dst.left = x;
		dst.top = y;
		dst.right = dst.left + frameWidth;
		dst.bottom = dst.top + frameHeight;
		postInvalidate();
	}
	
	
	private class SpriteThread extends Thread {
		
		@Override
		public void run() {
			while (go) {
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				frame++;
				if (endFrame < frame) {
					frame = startFrame;
				}
				
				drawAnimation();
			}
		}
	}
	
}
