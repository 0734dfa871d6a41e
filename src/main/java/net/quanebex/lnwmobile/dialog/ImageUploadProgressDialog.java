/*
 * Untitled dialog showing two labelled progress bars, sized to 90% of Global.METRICS_WIDTH;
 * callers update each label, maximum and progress independently through the paired setters.
 */
package net.quanebex.lnwmobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;

public class ImageUploadProgressDialog extends Dialog {
	
	private final TextView mTvFirstLabel;
	private final ProgressBar mPbFirstProgress;
	
	private final TextView mTvSecondLabel;
	private final ProgressBar mPbSecondProgress;
	
	public ImageUploadProgressDialog(Context context) {
		super(context);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_two_progress);
		
		// The width is overridden after the content is set; for a width of 1080 it becomes
		// (int)(972.0) = 972 pixels.
		WindowManager.LayoutParams wm = getWindow().getAttributes();
		wm.width = (int) (Global.METRICS_WIDTH * 0.9);
		getWindow().setAttributes(wm);
		
		// These ids must exist in dialog_two_progress, since the fields are final and the setters
		// use them without checks.
		mTvFirstLabel = (TextView) findViewById(R.id.tv_label1);
		mPbFirstProgress = (ProgressBar) findViewById(R.id.pb_count1);
		mTvSecondLabel = (TextView) findViewById(R.id.tv_label2);
		mPbSecondProgress = (ProgressBar) findViewById(R.id.pb_count2);
	}
	
	public void setFirstLabel(String str) {
		mTvFirstLabel.setText(str);
	}
	
	public void setSecondLabel(String str) {
		mTvSecondLabel.setText(str);
	}
	
	public void setFirstMax(int max) {
		mPbFirstProgress.setMax(max);
	}
	
	public void setSecondMax(int max) {
		mPbSecondProgress.setMax(max);
	}
	
	public void setFirstProgress(int progress) {
		mPbFirstProgress.setProgress(progress);
	}
	
	public void setSecondProgress(int progress) {
		mPbSecondProgress.setProgress(progress);
	}
}
