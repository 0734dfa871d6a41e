/*
 * Shows the app's alert dialogs one at a time from a catalog of popup types. Callers use show(),
 * showConfirm() or close(), which only post work to the handler taken from MainActivity, so every
 * dialog is built, shown and dismissed later, in post order, on that handler's thread. All three
 * share one slot, mLastDialog and mLastType, which holds the most recent dialog. ShowRunnable
 * builds most dialogs: it drops new requests while a network or timeout popup is up, or within ten
 * seconds of one being acknowledged. It then cancels the previous dialog and records the new one.
 */
package net.quanebex.lnwmobile.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.dialog.PromptDialog;
import net.quanebex.lnwmobile.dialog.PromptDialog.OnPromptListener;

public class Popup {
	
	private static final String TAG = "Popup";
	
	/**
	 * Each type's code equals its position in the declaration, from Error at 0 to PopupQREventList
	 * at 64, so value() gives the same number as ordinal() for every entry.
	 */
	public static enum Catalog  {
		Error(0),	
		NetworkNotConnected(1), 
		NotPermitted(2),
		FoundIntroMapMarker(3),
		ReadyFunction(4),
		DataLoadFail(5),
		PopupNeedClientUpgrade(6),
		RequestTimeout(7),
		PopupWillDeactivate(8),
		PopupSendGeoLocation(9),
		PopupRemoveGeoLocation(10),
		PopupCheckNickname(11),
		PopupReactivatedNickname(12),
		PopupUsableNickname(13),
		PopupWrongNicknamePIN(14),
		PopupInvalidInput(15),
		PopupSignInFail(16),
		PopupRequestTimeoutNotRetry(17),
		PopupCommentWriteCancel(18),
		PopupCommentDelete(19),
		PopupImageDelete(20),
		PopupContentPostingCancel(21),
		PopupContentPostingConfirm(22),
		PopupContentDeleteConfirm(23),
		PopupWarningLowQualityMoidfy(24),
		PopupCheckNicknameLength(25),
		PopupCheckNicknamePINLength(26),
		PopupNotSamePIN(27),
		PopupFoundBlockWord(28),
		PopupConvertPhoneNumber(29),
		PopupSMSCodeSend(30),
		PopupNoPost(31),
		PopupInputSearchKeyword(32),
		PopupSelectRatingPoint(33),
		PopupRemoveSomeImage(34),
		PopupCannotAddImage(35),
		PopupCancelPost(36),
		PopupWrongSignInInformation(37),
		PopupInvalidPhoneNumber(38),
		PopupInvalidEmail(39),
		PopupWebUserNickname(40),
		PopupWebUserEmail(41),
		PopupSetNicknameByEmail(42),
		PopupSignInWebUser(43),
		PopupHiddenPostWrite(44),
		PopupUploadCancel(45),
		PopupProfileImageChangeFail(46),
		PopupBookmarkRemoveWhenAccessDenied(47),
		PopupNeedActivate(48),
		PopupConfirmRemoveItem(49),
		PopupFoundInvalidWordNickname(50),
		PopupNotInputEmail(51),
		PopupNotInputID(52),
		PopupNotInputNickname(53),
		PopupNotInputPW(54),
		PopupNotInputPhoneNumber(55),
		PopupInvalidAuthCode(56),
		PopupNotInputAuthCode(57),
		PopupCustomMessage(58),
		PopupCustomConfirm(59),
		PopupCustomPrompt(60),
		PopupConfirmPushMessage(61),
		PopupAddressList(62),
		PopupEventEmpty(63),
		PopupQREventList(64);
		
		private int mNum = 0;
		
		private Catalog(int num) {
			this.mNum = num;
		}
		
		/**
		 * Gives the numeric code of a type; indexOf() turns a code back into a type.
		 */
		public int value() {
			return this.mNum;
		}
		
		/**
		 * Scans all 65 entries in order and returns the first whose code matches, for example
		 * indexOf(7) returns RequestTimeout. Any code outside 0 to 64, such as -1 or 65, returns
		 * null, so callers must check before passing the result to show().
		 */
		public static Catalog indexOf(int index) {
			for(Catalog e : Catalog.values()) {
				if (e.value() == index) {
					return e;
				}
			}
			return null;
		}
	}
	
	/**
	 * Read once, when Popup is initialized; replacing MainActivity.mHandler later does not change
	 * the handler used here.
	 */
	private final static Handler mHandler = MainActivity.mHandler;
	/**
	 * Time in milliseconds of the last OK click on a network or timeout popup. It stays 0 until
	 * the first such click, which keeps the ten-second window closed at start.
	 */
	private static long mShowNetworkPopupTime = 0;
	/**
	 * Never cleared when a dialog closes, so every reader also checks isShowing() instead of
	 * trusting a non-null value.
	 */
	private static Dialog mLastDialog = null;
	/**
	 * Type recorded with mLastDialog; close() compares against it to decide whether the visible
	 * dialog is the one to dismiss.
	 */
	private static Catalog mLastType = null;
	
	/**
	 * Same as the three-argument show() with no message arguments. Types that format arguments
	 * then fall back to blank strings.
	 */
	public static void show(Catalog catalog, OnClickListener listener) {
		Popup.show(catalog, listener, null);
	}
	
	/**
	 * Returns at once; the dialog appears only when the handler runs ShowRunnable. A close()
	 * called afterwards is posted behind it, so it sees this dialog already recorded.
	 */
	public static void show(Catalog catalog, OnClickListener listener, String[] strArray) {
		mHandler.post(new ShowRunnable(catalog, listener, strArray));
	}
	
	/**
	 * Shows a PromptDialog through the same handler but does not use ShowRunnable. No network
	 * guard applies and the previous dialog is not cancelled first. The prompt is recorded under
	 * PopupCustomConfirm, the same type a catalog custom confirm uses. close(PopupCustomConfirm)
	 * therefore dismisses whichever of the two was shown last.
	 */
	public static void showConfirm(final String message, final String defaultText, final OnPromptListener mListener) {
		mHandler.post(new Runnable() {
			public void run() {
				PromptDialog builder = new PromptDialog(MainActivity.mContext, message, defaultText, mListener);
				builder.show();
				mLastDialog = builder;
				mLastType = Catalog.PopupCustomConfirm;
				
			}
		});
	}
	
	/**
	 * Dismisses only when the most recent dialog has this type and is still visible. A request for
	 * any other type, or a dialog already replaced by a newer one, does nothing; the recorded slot
	 * is left as it is.
	 */
	public static void close(final Catalog popupType) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mLastType == popupType && mLastDialog != null && mLastDialog.isShowing()) {
					mLastDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Carries one show request onto the handler; all checks and dialog building happen in run(),
	 * not when show() is called.
	 */
	private static class ShowRunnable implements Runnable {
		
		private final Catalog mCatalog;
		private final OnClickListener mListener;
		private final String[] mStrArray;
		
		public ShowRunnable(Catalog catalog, OnClickListener listener, String[] strArray) {
			// A null type becomes Error, so a failed Catalog.indexOf() still shows the
			// unknown-error dialog instead of failing in the switch.
			mCatalog = catalog == null ? Catalog.Error: catalog;
			mListener = listener;
			mStrArray = strArray;
		}
		
		/**
		 * Steps run in a fixed order: the guard checks, the context check, cancelling the old
		 * dialog, building the new one, then showing and recording it. Each early return leaves
		 * mLastDialog and mLastType unchanged, and the caller's listener is never called.
		 */
		public void run() {
			
			// 네트워크 오류 팝업이 떠 있으면 새 팝업을 띄우지 않음
				
			if (mLastDialog != null && mLastDialog.isShowing()){ 
				// Any incoming type is dropped here, even another network or timeout popup, so at
				// most one such popup is visible and it cannot be replaced until it closes.
				if(mLastType == Catalog.NetworkNotConnected || mLastType == Catalog.RequestTimeout) {
					return;
				}
			}
			
			// Drops network and timeout popups for ten seconds after the user acknowledged one.
			// Example: OK clicked at 1,000,000 ms; a RequestTimeout posted at 1,009,999 ms is
			// dropped, and one posted at 1,010,001 ms is shown.
			if ((mCatalog == Catalog.NetworkNotConnected || mCatalog == Catalog.RequestTimeout) && isFrequencyNetworkPopup()) {
				return;
			}
			
			// Without a context no dialog can be built; the request is only logged and skipped.
			Context context = MainActivity.mContext;
			if (context == null) {
				Log.w(TAG, "POPUP SKIP :: MainActivity Class has not Context");
				return;
			}
			
			// 기존 팝업 제거 
			if(mLastDialog != null && mLastDialog.isShowing()) {
				// The old dialog is cancelled before the switch. A network or timeout popup
				// skipped by the 10-second check has already returned above.
				try {
					mLastDialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Every branch of the switch either assigns d or returns, so d is non-null when show()
			// is reached.
			Dialog d = null;
							
			switch (mCatalog) {
				
 				// Also the target of a null type passed to show().
 				case Error: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupUnknownError))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				// OK is wrapped in NetworkDelayListener, so only a button click starts the
				// ten-second window. Closing the dialog with Back or a touch outside it does not
				// start it.
				case NetworkNotConnected: {
					
					// Same ten-second test as before the switch.
					if (isFrequencyNetworkPopup()) {
						return;
					} else {
						d = new AlertDialog.Builder(context)
								.setMessage(context.getString(R.string.PopupNetworkNotConnected))
								.setNeutralButton("OK", new NetworkDelayListener(mListener))
								.create();
					}
					
					break;
				}
				// Both buttons report to the same listener; the caller tells them apart by the
				// which value, BUTTON_POSITIVE or BUTTON_NEGATIVE. setCancelable(false) together
				// with the Back-consuming key listener leaves the two buttons as the only way out.
				case FoundIntroMapMarker: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupFoundIntroMapMarker))
							.setCancelable(false)
							.setOnKeyListener(mDisableBackKeyListener)
							.setPositiveButton(context.getString(R.string.ButtonSearch), mListener)
							.setNegativeButton(context.getString(R.string.ButtonStart), mListener)
							.create();	
					break;
				}
				case ReadyFunction: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNotReady))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case DataLoadFail: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupDataLoadFail))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case NotPermitted: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNotPermitted))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				// Built like NetworkNotConnected, so a timeout popup and a disconnection popup
				// share one suppression window.
				case RequestTimeout: {
					
					if (isFrequencyNetworkPopup()) {
						return;
					}
					
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupRequestTimeout))
							.setNeutralButton("OK", new NetworkDelayListener(mListener))
							.create();
					break;
				}
				case PopupNeedClientUpgrade: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNeedClientUpgrade))
							.setCancelable(false)
							.setNeutralButton("OK", mListener)
							.create();
					break;
				} 
				case PopupInvalidInput: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupInvalidInput))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupSignInFail: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupSignInFail))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupCheckNickname: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupCheckNickname))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupUsableNickname: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupUsableNickname))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupWrongNicknamePIN: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupWrongNicknamePIN))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				// Not one of the two network types, so neither the showing-guard nor the
				// ten-second window applies to it.
				case PopupRequestTimeoutNotRetry: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNetworkFail))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}		
				// This and the next three cases share one layout: a confirm/cancel pair that Back
				// cannot dismiss, both buttons reporting to mListener.
				case PopupWillDeactivate: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupWillDeactivate))
							.setCancelable(false)
							.setOnKeyListener(mDisableBackKeyListener)
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;
				}
				case PopupReactivatedNickname: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupReactivateNickname))
							.setCancelable(false)
							.setOnKeyListener(mDisableBackKeyListener)
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;
				}
				case PopupSendGeoLocation: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupSendGeoLocation))
							.setCancelable(false)
							.setOnKeyListener(mDisableBackKeyListener)
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;
				}	
				case PopupRemoveGeoLocation: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupRemoveGeoLocation))
							.setCancelable(false)
							.setOnKeyListener(mDisableBackKeyListener)
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;
				}
				
				// Uses only the first argument. A null or empty array falls back to a single blank
				// string, so format always has a value for its first placeholder.
				case PopupSMSCodeSend: {
					String []strArrays = {""};
					if (mStrArray != null && mStrArray.length >= 1) {
						strArrays = mStrArray;
					}
					
					d = new AlertDialog.Builder(context)
							.setMessage(String.format(context.getString(R.string.PopupAuthCodeWaitingTime), strArrays[0]))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				case PopupWarningLowQualityMoidfy: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupWarningLowQualityModify))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}						
				// Needs two arguments. Example: {"2", "10"} fills both placeholders, while {"2"}
				// has fewer than two and is replaced entirely by two blanks. Extra elements beyond
				// two are ignored by format.
				case PopupCheckNicknameLength: {
					String []strArrays = {"", ""};
					if (mStrArray != null && mStrArray.length >= 2) {
						strArrays = mStrArray;
					}
					
					d = new AlertDialog.Builder(context)
							.setMessage(String.format(context.getString(R.string.PopupCheckNicknameLength), strArrays[0], strArrays[1]))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				// Same two-argument fallback as PopupCheckNicknameLength.
				case PopupCheckNicknamePINLength: {
					String []strArrays = {"", ""};
					if (mStrArray != null && mStrArray.length >= 2) {
						strArrays = mStrArray;
					}
					
					d = new AlertDialog.Builder(context)
							.setMessage(String.format(context.getString(R.string.PopupCheckNicknamePINLength), strArrays[0], strArrays[1]))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				case PopupNotSamePIN: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNotSameNicknamePIN))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				case PopupFoundBlockWord: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupFoundBlockWord))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}		
				
				case PopupConvertPhoneNumber: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupCheckPhoneNumber))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupNoPost: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNoHavePost))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupInputSearchKeyword: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNoHaveSearchText))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupCannotAddImage: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupCannotAddImage))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupRemoveSomeImage: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupRemoveLastImage))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupCancelPost: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupContentPostingStopped))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupWrongSignInInformation: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupWebSignInFail))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				case PopupInvalidPhoneNumber: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupInvalidPhoneNumber))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				case PopupInvalidEmail: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupInvalidEmail))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupWebUserNickname: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupWebUserNickname))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}			
				case PopupWebUserEmail: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupWebUserEmail))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}				
				case PopupSetNicknameByEmail: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupSetNicknameByEmail))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}				
				case PopupSignInWebUser: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupSignInWebUser))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}		
				
				case PopupUploadCancel: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupUploadCancel))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				case PopupProfileImageChangeFail: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupProfileImageChangeFail))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				// Cancel has no listener, so it only closes the dialog; mListener hears only the
				// confirm click.
				case PopupNeedActivate: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNeedActivate))
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), null)
							.create();
					break;
				}					
				case PopupFoundInvalidWordNickname: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupFoundInvalidWordNickname))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}				
				case PopupNotInputEmail: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNotInputEmail))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}		
				case PopupNotInputID: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNotInputID))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}		
				case PopupNotInputNickname: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNotInputNickname))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				case PopupNotInputPW: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNotInputPW))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}				
				case PopupNotInputPhoneNumber: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNotInputPhoneNumber))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				case PopupInvalidAuthCode: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupInvalidAuthCode))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
				case PopupNotInputAuthCode: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupNotInputAuthCode))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}	
				case PopupContentPostingCancel: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupContentPostingCancel))
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;	
				}
				case PopupContentPostingConfirm: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupContentPostingConfirm))
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;	
				}
				case PopupContentDeleteConfirm: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupContentDeleteConfirm))
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;	
				}	
				// Not cancelable, so Back and outside touches do not close it; only the two
				// buttons do.
				case PopupCommentWriteCancel: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupCommentWriteCancel))
							.setCancelable(false)
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;	
				}		
				// The first argument is formatted into the message, with a blank string used when
				// none is given.
				case PopupCommentDelete: {
					String []strArrays = {""};
					if (mStrArray != null && mStrArray.length >= 1) {
						strArrays = mStrArray;
					}	
					
					d = new AlertDialog.Builder(context)
							.setMessage(String.format(context.getString(R.string.PopupCommentDelete), strArrays[0]))
							.setCancelable(false)
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;	
				}	
				case PopupImageDelete: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupImageRemoveConfirm))
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;	
				}					
				// Item indices reach mListener as which: 0 to 4 for one to five marks, 5 for the
				// no-point choice. The Cancel button dismisses without notifying mListener.
				case PopupSelectRatingPoint: {
				
					CharSequence cs [] = {
						"⚑",
						"⚑⚑",
						"⚑⚑⚑",
						"⚑⚑⚑⚑",
						"⚑⚑⚑⚑⚑",
						context.getString(R.string.ButtonNoPointConfirm)
					};
					
					d = new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.MessageSelectCommentPoint))
					.setItems(cs, mListener)
					.setNegativeButton(context.getString(R.string.ButtonCancel), new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
					})
					.create();
					
					break;
				}
				
				case PopupHiddenPostWrite: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupHiddenPostWrite))
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;	
				}
				
				case PopupConfirmRemoveItem: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupConfirmRemoveItem))
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();
					break;
				}
				
				case PopupBookmarkRemoveWhenAccessDenied: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupBookmarkRemoveWhenAccessDenied))
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();			
					break;
				}
				
				// The first argument is used as the whole message, not as a format argument, so a
				// "%" in it is shown as written. The dialog is recorded as PopupCustomConfirm, the
				// same type showConfirm() uses.
				case PopupCustomConfirm: {
										
					String []strArrays = {""};
					if (mStrArray != null && mStrArray.length >= 1) {
						strArrays = mStrArray;
					}					
					
					d = new AlertDialog.Builder(context)
							.setMessage(strArrays[0])
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.setCancelable(false)
							.create();				
					
					break;
				}

				// Like PopupCustomConfirm but with a single OK button; the caller's text is shown
				// as given and the dialog cannot be cancelled.
				case PopupCustomMessage: {
					
					String []strArrays = {""};
					if (mStrArray != null && mStrArray.length >= 1) {
						strArrays = mStrArray;
					}					
					
					d = new AlertDialog.Builder(context)
							.setMessage(strArrays[0])
							.setNeutralButton("OK", mListener)
							.setCancelable(false)
							.create();		
					
					break;
				}
				
				case PopupConfirmPushMessage: {

					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupConfirmPushMessage))
							.setPositiveButton(context.getString(R.string.ButtonConfirm), mListener)
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();			
					break;
				}
				
				// The items are mStrArray exactly as passed, with no fallback. A tap on an item
				// passes its index to mListener as which, and Cancel reaches the same listener
				// with BUTTON_NEGATIVE.
				case PopupAddressList: {

					d = new AlertDialog.Builder(context)
							.setItems(mStrArray, mListener)
							.setTitle(context.getString(R.string.PopupAddressList))
							.setNegativeButton(context.getString(R.string.ButtonCancel), mListener)
							.create();

					break;
				}
				
				case PopupEventEmpty : {
					
					d = new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.MessageNotice))
							.setMessage(context.getString(R.string.PopupEventEmpty))
							.setNeutralButton(context.getString(R.string.ButtonConfirm), mListener)
							.create();					
					break;
				}
				
				// A null or empty array becomes one blank item. Cancel has no listener and only
				// closes the dialog, which cannot otherwise be cancelled.
				case PopupQREventList : {
					
					String []strArrays = {""};
					if (mStrArray != null && mStrArray.length >= 1) {
						strArrays = mStrArray;
					}
					
					d = new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.MessageSelectEvent))
							.setCancelable(false)
							.setNeutralButton(context.getString(R.string.ButtonCancel), null)
							.setItems(strArrays, mListener)
							.create();					
					break;
				}
				
				// Catalog types with no case of their own land here and show the unknown-error
				// message; PopupCustomPrompt, for one, has no case above.
				default: {
					d = new AlertDialog.Builder(context)
							.setMessage(context.getString(R.string.PopupUnknownError))
							.setNeutralButton("OK", mListener)
							.create();
					break;
				}
			}
			
			// A failure in show() is only printed; d is still recorded below, so a later close()
			// or guard check calls isShowing() on it.
			try {
				d.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mLastDialog = d;
			mLastType = mCatalog;		
		}
		
		/**
		 * True while the current time is at most 10000 ms past the last acknowledgement, the
		 * boundary included. With mShowNetworkPopupTime still 0 the current time far exceeds
		 * 10000, so the result is false.
		 */
		private boolean isFrequencyNetworkPopup() {
			
			if (System.currentTimeMillis() <= mShowNetworkPopupTime + 10000) {
				return true;
			}
			return false;
		}
		
		/**
		 * Records the click time first and then forwards the same dialog and which to the caller's
		 * listener, if any. Its own mListener field shadows the one in ShowRunnable.
		 */
		private class NetworkDelayListener implements OnClickListener {

			private OnClickListener mListener = null;
			
			public NetworkDelayListener(OnClickListener listener) {
				this.mListener = listener;
			}
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mShowNetworkPopupTime = System.currentTimeMillis();
				if (mListener != null) {
					mListener.onClick(dialog, which);
				}
			}
			
		}
	}
	
	/**
	 * Consumes only Back. Combined with setCancelable(false), the dialog then
	 * closes only through its buttons.
	 */
	private final static OnKeyListener mDisableBackKeyListener = new OnKeyListener() {
		// Returns true for both the down and the up event of Back and false for every other key,
		// which keep their normal handling.
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
	};
}
