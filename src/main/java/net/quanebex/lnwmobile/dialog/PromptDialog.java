/*
 * Untitled dialog asking for a line of text, prefilled with a default value, that reports the
 * outcome to an OnPromptListener. Submit passes the edited text to onSubmit, while the cancel
 * button, the back key or any other cancellation calls onCancel.
 */
package net.quanebex.lnwmobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;

public class PromptDialog extends Dialog implements android.view.View.OnClickListener, DialogInterface.OnCancelListener {
	
	private TextView mTvMessage;
	private EditText mEtText;
	private Button mBtnSubmit;
	private Button mBtnCancel;
	
	public PromptDialog(Context context, String message, String defaultValue, OnPromptListener l) {
		super(context);
		
		mListener = l;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Catches cancellation by the back key or a touch outside, which never reaches onClick.
		setOnCancelListener(this);
		
		setContentView(R.layout.dialog_prompt);
		
		WindowManager.LayoutParams wm = getWindow().getAttributes();
		wm.width = (int) (Global.METRICS_WIDTH * 0.9);
		getWindow().setAttributes(wm);
		
		mTvMessage = (TextView) findViewById(R.id.tv_message);
		mEtText = (EditText) findViewById(R.id.et_text);
		mBtnSubmit = (Button) findViewById(R.id.btn_submit);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		
		mTvMessage.setText(message);
		mEtText.setText(defaultValue);
		
		mBtnSubmit.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
	}
	
	private OnPromptListener mListener;
	public static interface OnPromptListener {
		public void onSubmit(String text);
		public void onCancel();
	}

	/**
	 * Not called for the buttons: onClick ends with dismiss, which does not fire the cancel
	 * listener, so each button reports exactly once.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
		mListener.onCancel();
	}

	@Override
	public void onClick(View view) {
		if (view == mBtnSubmit)
			mListener.onSubmit(mEtText.getText().toString());
		else if (view == mBtnCancel)
			mListener.onCancel();
		
		// Runs for both buttons, after the listener has read the text.
		dismiss();
	}
}
