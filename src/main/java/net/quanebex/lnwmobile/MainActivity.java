/*
 * Hosts the app's one screen and swaps fragments in two containers, frag_body and frag_front, in
 * answer to integer "serial" codes that mostly arrive as in-app broadcasts. moveTo does the
 * swapping, but only while the activity is resumed; earlier requests are queued and replayed in
 * order by onResume. The same receiver also drives popups, camera capture and image picking, whose
 * results onActivityResult relays back as broadcasts. A QR id from a launch link or a scan is held
 * until contents are on screen and a server-status broadcast arrives; it is then used to request
 * an event list, whose titles are offered in a popup. The last serial is kept in the application
 * object and saved across recreation.
 */
package net.quanebex.lnwmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.ImageUtil;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.fragment.ContentsFragment;
import net.quanebex.lnwmobile.fragment.ImageViewFragment;
import net.quanebex.lnwmobile.fragment.IntroFragment;
import net.quanebex.lnwmobile.fragment.LoadingFragment;
import net.quanebex.lnwmobile.fragment.NotificationFragment;
import net.quanebex.lnwmobile.fragment.SettingAboutFragment;
import net.quanebex.lnwmobile.fragment.SettingActivateClientFragment;
import net.quanebex.lnwmobile.fragment.SettingActivateFinishFragment;
import net.quanebex.lnwmobile.fragment.SettingActivateStartFragment;
import net.quanebex.lnwmobile.fragment.SettingActivateWebFragment;
import net.quanebex.lnwmobile.fragment.SettingFragment;
import net.quanebex.lnwmobile.fragment.TutorialFragment;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFLNWEventData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFLNWEventViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class MainActivity extends FragmentActivity implements OZFViewModelDelegate {
	private static final String TAG = MainActivity.class.getName();

    /**
     * Points at the live activity: set in onCreate and cleared in onDestroy. The static listener
     * and the popup callbacks send their broadcasts through it, so they need a created
     * MainActivity.
     */
    public static Context mContext;
	public static Handler mHandler = new Handler();
	/**
	 * onResume turns retry on and connects this shared instance whenever it is not already
	 * connected.
	 */
	private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    private lnwmobileApplication mApplication = null;
	private ContentsFragment mContentsFragment = null;
	private SettingFragment mSettingFragment = null;
	private NotificationFragment mNotificationFragment = null;
	private ImageViewFragment mImageViewFragment = null;
	/**
	 * Fragment shown in frag_front for loading, tutorial or intro. setFrontFragment(null) removes
	 * it.
	 */
	private Fragment mLastFrontFragment = null;
	/**
	 * Settings sub-page stacked over the settings fragment in frag_body under tag
	 * "frag_on_setting". While it is non-null, back returns to the settings root.
	 */
	private Fragment mFragmentOnSetting = null;

	/**
	 * When true, onDestroy kills the whole process rather than only ending the activity.
	 */
	private boolean mAppExit = false;
	/**
	 * True between onResume and onPause. moveTo queues requests while it is false.
	 */
	private boolean mIsActive = false;
	/**
	 * Parallel lists: entry i of each holds one queued moveTo call. Both are guarded by locking
	 * mMoveQueue, and both must be added to and removed from together to keep serials paired with
	 * their intents.
	 */
	private final List<Integer> mMoveQueue = new ArrayList<Integer>();
	private final List<Intent> mMoveIntentQueue = new ArrayList<Intent>();
    /**
     * Time of the first back press in exitAction. It starts at 0, so the first press always shows
     * the toast.
     */
    private long mBackKeyPressedTime = 0;

	/**
	 * Screen serials. These three go to frag_front; 16, 32, 48 and 64 are main screens; 34 to 39
	 * are settings sub-pages. -1 means "none" in intents and saved state, so no serial may use it.
	 */
	public static final int MOVE_LOADING = 0;
	public static final int MOVE_TUTORIAL = 1;
	public static final int MOVE_INTRO = 2;

	public static final int MOVE_CONTENTS = 16;
	public static final int MOVE_SETTING = 32;
	public static final int MOVE_NOTIFICATION = 48;
	public static final int MOVE_IMAGEVIEW = 64;

	public static final int MOVE_SETTING_ABOUT = 34;
	public static final int MOVE_SETTING_ACTIVATE_START = 35;
	public static final int MOVE_SETTING_ACTIVATE_SMS = 36;
	public static final int MOVE_SETTING_ACTIVATE_EMAIL = 37;
	public static final int MOVE_SETTING_ACTIVATE_WEB = 38;
	public static final int MOVE_SETTING_ACTIVATE_FINISH = 39;

    /**
     * Request code that onActivityResult hands to the ZXing result parser.
     */
    public static int REQUEST_QR_READ_DATA = 0xc0de;

	/**
	 * Dialog button that opens settings with "activate" set, which moveTo passes to
	 * SettingFragment.setActivateFlag. It is shown when a QR id arrives before activation.
	 */
	public static DialogInterface.OnClickListener moveSetting = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Global.Broadcast.move);
			intent.putExtra("serial", MainActivity.MOVE_SETTING);
			intent.putExtra("activate", true);
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	};

	public static int REQUEST_EDITOR_PICK_IMAGE = 1;
	public static int REQUEST_EDITOR_CAPTURE_IMAGE = 2;
	/**
	 * File the camera is asked to write to. startCameraActivity sets it, and onActivityResult
	 * reads it and then sets it to null.
	 */
	private File mCaptureImagePath;

    /**
     * Pending QR id, where "" means none. requestEventFlag marks that an id came in, and
     * isViewContents becomes true once contents have been shown. The receiver needs both before it
     * requests the event list.
     */
    private String qrReadID = "";
    private boolean requestEventFlag = false;
    private boolean isViewContents = false;

	private void startCameraActivity() {
		mCaptureImagePath = ImageUtil.createCameraImagePath();
		Log.d(TAG, "captureImagePath="+ mCaptureImagePath);

		// Without a path no camera is started, so no capture result comes back.
		if (mCaptureImagePath == null) {
			Log.w(TAG, "cannot create camera image path");
			return;
		}

		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		Uri mUri = null;
		// From API 23 the camera gets a FileProvider content URI under this authority, which must
		// match the provider the app declares. Older versions get a plain file URI.
		if (Build.VERSION.SDK_INT >= 23) {
			mUri = FileProvider.getUriForFile(this, "net.quanebex.lnwmobile.fileProvider", mCaptureImagePath);
		} else {
			mUri = Uri.fromFile(mCaptureImagePath);
		}


		Log.e(TAG, "captureImagePath="+ mCaptureImagePath);
		Log.e(TAG, "mUri="+ mUri);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,mUri);
		startActivityForResult(intent, REQUEST_EDITOR_CAPTURE_IMAGE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    mContext = this;

		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		mApplication = (lnwmobileApplication) getApplication();

		// On recreation the framework restores the fragments, so the fields are looked up by the
		// same tags moveTo used. This keeps later transactions acting on the live instances and
		// avoids adding duplicates.
		if (savedInstanceState != null) {
			mContentsFragment = (ContentsFragment) getSupportFragmentManager().findFragmentByTag("contents");
			mSettingFragment = (SettingFragment) getSupportFragmentManager().findFragmentByTag("setting");
			mNotificationFragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("notification");
			mImageViewFragment = (ImageViewFragment) getSupportFragmentManager().findFragmentByTag("imageview");
			mFragmentOnSetting = getSupportFragmentManager().findFragmentByTag("frag_on_setting");
			mLastFrontFragment = getSupportFragmentManager().findFragmentByTag("main_front");

			// -1 is used when nothing was saved, which makes the check below start at loading.
			mApplication.setLastMoveSerial(savedInstanceState.getInt("last_move_serial", -1));
			mApplication.setIsInitTutorial(savedInstanceState.getBoolean("is_init_tutorial", false));
		} else {
		    // On a fresh start a non-empty "value" extra is handed to the application as a pending
		    // action.
		    String action = getIntent().getStringExtra("value");
		    if (action != null && !action.isEmpty()) {
		    	mApplication.pushAction(action);
            }
        }

		setContentView(R.layout.activity_main);

		// Only a first launch has no serial. That moveTo runs before onResume, so it is queued and
		// replayed once the activity is resumed.
		if (mApplication.getLastMoveSerial() == -1) {
			mApplication.setLastMoveSerial(MOVE_LOADING);
			moveTo(MOVE_LOADING, null);
		}

		// The receiver stays registered until onDestroy. The senders set this package on their
		// intents.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Global.Broadcast.move);
		filter.addAction(Global.Broadcast.popup);
		filter.addAction(Global.Broadcast.request_capture_image);
		filter.addAction(Global.Broadcast.request_pick_image);
        filter.addAction(Global.Broadcast.server_connection_status);
        filter.addAction(Global.Broadcast.qr_id_clear);
        filter.addAction(Global.Broadcast.qr_id_clear_and_not_permitted);
		registerReceiver(mReceiver, filter);

		// Event-list results come back through didUpdateViewModelWithErrorCode.
		this.ozLNWEventViewModel = OZFLNWEventViewModel.createInstance();
		this.ozLNWEventViewModel.setDelegate(this);

        Uri data = getIntent().getData();

        // For a link like ...?id=42&k=1 the id is "42". With no id parameter qrReadID stays "", so
        // nothing is requested even though the flag is set.
        if (data != null) { // qr read
            requestEventFlag = true;
            String id = data.getQueryParameter("id");
            qrReadID = id != null ? id : "";
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("last_move_serial", mApplication.getLastMoveSerial());
		outState.putBoolean("is_init_tutorial",mApplication.isInitTutorial());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");

		super.onResume();

		mIsActive = true;

		// Moves queued while paused are replayed in arrival order. mIsActive is already true, so
		// each call now runs directly, and remove(0) on both lists keeps them paired.
		synchronized (mMoveQueue) {
			Log.d(TAG, "mMoveQueue"+mMoveQueue);
			while (mMoveQueue.size() > 0) {
				moveTo(mMoveQueue.remove(0), mMoveIntentQueue.remove(0));
			}
		}

		lnwmobileApplication.getInstance().onResumeMainActivity();
		mNetwork.setRetry(true);
		if (!mNetwork.isConnected()) {
			mNetwork.connect();
		}
		// Any request-timeout popup still open is closed when the activity resumes.
		Popup.close(Popup.Catalog.RequestTimeout);
		// Each resume with a pending id has the application check it again.
		if(!qrReadID.equals("")) {
			mApplication.checkQRreadEvent(qrReadID);
		}
	}

	/**
	 * With activation the event list for the pending id is requested, and the result arrives in
	 * didUpdateViewModelWithErrorCode. Without it, a not-permitted broadcast makes the receiver
	 * show the activation popup. Both paths clear the id and the flag, so an id is requested at
	 * most once.
	 */
	private void requestQRReadEventList() {
        if (mApplication.isActivated()) {
            ozLNWEventViewModel.requestLNWEventListWithPartnerUUID(qrReadID);
        } else {
                Intent intent = new Intent(Global.Broadcast.qr_id_clear_and_not_permitted);
                intent.setPackage(getPackageName());
                mContext.sendBroadcast(intent);
        }
        qrReadID = "";
        requestEventFlag = false;
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getStringExtra("value");
		// Unlike onCreate, an empty value is pushed here too; only null is skipped.
		if (action != null) {
			lnwmobileApplication.getInstance().pushAction(action);
		}
		Uri data = intent.getData();

		// Only the id is stored here. The request waits for the receiver's conditions.
		if (data != null) { // qr read
			requestEventFlag = true;
			String id = data.getQueryParameter("id");
			qrReadID = id != null ? id : "";
		}
	}

	@Override
	public void onPause() {
		// Cleared before super.onPause so that moves arriving from here on are queued.
		mIsActive = false;

		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		super.onDestroy();

		unregisterReceiver(mReceiver);

		// Cleared only if it still points to this instance, since a newer instance may already
		// have set it.
		if (mContext == this) {
            mContext = null;
        }
		// Set by exitAction's second press or by an exit popup.
		if (mAppExit) {
			Log.w(TAG, "App Exit.. Bye!");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");

		// Checks run in order. An open sub-page goes back to settings, which rebuilds the settings
		// root. Contents hand the back press to ContentsFragment through contents_back. Settings,
		// notification and image view return to contents. Anything else goes to the two-press
		// exit.
		if (mFragmentOnSetting != null) {
			Intent intent = new Intent(Global.Broadcast.move);
			intent.putExtra("serial", MainActivity.MOVE_SETTING);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} else {
			int serial = mApplication.getLastMoveSerial();
			if (serial == MOVE_CONTENTS) {
				Intent backIntent = new Intent(Global.Broadcast.contents_back);
				backIntent.setPackage(getPackageName());
				sendBroadcast(backIntent);
			} else if (serial == MOVE_SETTING || serial == MOVE_NOTIFICATION || serial == MOVE_IMAGEVIEW) {
				Intent intent = new Intent(Global.Broadcast.move);
				intent.putExtra("serial", MainActivity.MOVE_CONTENTS);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			} else {
				exitAction();
			}
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The display size is stored on every focus change, but only when it is positive.
		if (dm.widthPixels > 0) {
            Global.METRICS_WIDTH = dm.widthPixels;
        }
		if (dm.heightPixels > 0) {
            Global.METRICS_HEIGHT = dm.heightPixels;
        }
		// The content size is computed only once, while both are still zero. It is frag_body's
		// width minus the menu title width; for example 1080 - 200 = 880.
		if (Global.CONTENTS_WIDTH == 0 && Global.CONTENTS_HEIGHT == 0) {
			View v = findViewById(R.id.frag_body);
			Global.CONTENTS_WIDTH = (int) (v.getWidth() - this.getResources().getDimension(R.dimen.fragment_menu_title_width));
            Global.CONTENTS_HEIGHT = v.getHeight();
		}
	}


	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive "+ intent.getAction());

			String action = intent.getAction();
			if (Global.Broadcast.move.equals(action)) {
				// A serial of -1 means none was given, and no move happens.
				int serial = intent.getIntExtra("serial", -1);
				if (serial != -1) {
					moveTo(serial, intent);
				}
				// After a move to contents, this activity's own receiver gets a server-status
				// broadcast. That is where a QR id waiting for contents gets requested.
				if (serial == MainActivity.MOVE_CONTENTS) {
				    isViewContents = true;

                    String strAction = Global.Broadcast.server_connection_status;
                    Intent contentsMoveIntent = new Intent(strAction);
                    contentsMoveIntent.setPackage(getPackageName());
                    mContext.sendBroadcast(contentsMoveIntent);
                }
			} else if (Global.Broadcast.popup.equals(action)) {
				// Catalog defaults to 0. Only when "exit" is true does the button get a listener.
				final int catalog = intent.getIntExtra("catalog", 0);
				final boolean exit = intent.getBooleanExtra("exit", false);
				DialogInterface.OnClickListener settingsAction = null;
				if (exit) {
					settingsAction = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The exit flag is set before finish so onDestroy kills the process.
							// For the client-upgrade popup the store link is then opened with
							// ACTION_VIEW.
							mAppExit = true;
							finish();
							if (Popup.Catalog.PopupNeedClientUpgrade.value() == catalog) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(Global.PLAY_STORE_LINK));
								startActivity(intent);
							}
						}
					};
				}
				Popup.show(Popup.Catalog.indexOf(catalog), settingsAction);
			} else if (Global.Broadcast.request_capture_image.equals(action)) {
				startCameraActivity();
			} else if (Global.Broadcast.request_pick_image.equals(action)) {
				boolean isMultipleMode = intent.getBooleanExtra("multiple", true);
				// The pick activity's action is the package name plus a suffix. For package p with
				// "multiple" left at its default of true, it is
				// "p.imagepick.ACTION_MULTIPLE_PICK".
				String activityName = getPackageName() + ( isMultipleMode?".imagepick.ACTION_MULTIPLE_PICK":".imagepick.ACTION_PICK" );
				Intent pickIntent = new Intent(activityName);
				startActivityForResult(pickIntent, REQUEST_EDITOR_PICK_IMAGE);
			} else if (Global.Broadcast.server_connection_status.equals(action)) {
			    // All three must hold: a QR id arrived, contents were shown, and the id is
			    // non-empty. The flag is cleared first so repeated status broadcasts do not
			    // request it again.
			    if (requestEventFlag && isViewContents) {
		            if (!qrReadID.equalsIgnoreCase("")) {
		                requestEventFlag = false;
                        requestQRReadEventList();
                    }
                }
            } else if (Global.Broadcast.qr_id_clear.equals(action)) {
                requestEventFlag = false;
                qrReadID = "";
            } else if (Global.Broadcast.qr_id_clear_and_not_permitted.equals(action)) {
                // The popup's button broadcasts a move to settings with activation requested.
                Popup.show(Popup.Catalog.PopupNeedActivate, moveSetting);
                requestEventFlag = false;
                qrReadID = "";
            }
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK is dropped, and that includes QR scans.
		if (resultCode != Activity.RESULT_OK) {
            return;
        }
		if (requestCode == REQUEST_EDITOR_PICK_IMAGE) {
			if (data == null) {
                return;
            }
			Intent intent = new Intent(Global.Broadcast.response_insert_image);
			// The picker's "all_path" array is passed on unchanged as "file_paths".
			String[] pathList = data.getStringArrayExtra("all_path");
			intent.putExtra("file_paths", pathList);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} else if (requestCode == REQUEST_EDITOR_CAPTURE_IMAGE) {
			Uri fileUri;

				// The camera may return OK without writing the file, so the file must exist before
				// it is used.
				if (mCaptureImagePath == null || !mCaptureImagePath.exists()) {
					Log.w(TAG, "captureImagePath is NULL or not exists");
					mCaptureImagePath = null;
					return;
				}
				fileUri = Uri.fromFile(mCaptureImagePath);

				// The media scanner is told about the new file, and then its path is sent on as a
				// one-element "file_paths" array.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(fileUri);
				sendBroadcast(intent);
				Intent intent2 = new Intent(Global.Broadcast.response_insert_image);
				intent2.putExtra("file_paths", new String[]{mCaptureImagePath.getAbsolutePath()});
				intent2.setPackage(getPackageName());
				sendBroadcast(intent2);

				mCaptureImagePath = null;
		} else if (requestCode == REQUEST_QR_READ_DATA) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                if (scanResult.getContents() != null) {
                    Log.e("!!!","REQUEST_QR_READ_DATA :: " + scanResult.getContents());
                    // The id is the text between "id=" and the next "&": "x?id=42&k=1" gives "42".
                    // With no "id=" nothing is requested. Unlike a link, a scan requests the list
                    // at once without waiting for contents.
                    String[] parts = scanResult.getContents().split("id=");
                    if (parts.length > 1) {
                        qrReadID = parts[1].split("&")[0];

                        requestQRReadEventList();
                    }
                }
            }
        }
	}

	/**
	 * Two back presses within 2000 ms exit. A first press at 10000 shows the toast; a second at
	 * 11500 is not past 12000, so the app finishes. A press at 12500 would show the toast again
	 * and restart the window.
	 */
	public void exitAction() {
		if (System.currentTimeMillis() > mBackKeyPressedTime+2000) {
			Toast.makeText(this, R.string.MessageOneMoreTouchExit, Toast.LENGTH_SHORT).show();
			mBackKeyPressedTime = System.currentTimeMillis();
		} else {
			mAppExit = true;
			finish();
		}
	}

	public ContentsFragment getContentsFragment() {
		return mContentsFragment;
	}

	/**
	 * Shows the screen for serial and records it as the last serial, except when the request is
	 * queued, the serial is unknown, or a sub-page is asked for without settings open. In those
	 * cases it returns before recording.
	 */
	private void moveTo(int serial, Intent intent) {
		Log.d(TAG, "moveTo "+ serial);

		// The check and the enqueue happen under the same lock that onResume drains, so no request
		// is lost in between.
		synchronized (mMoveQueue) {
			if (!mIsActive) {
				mMoveQueue.add(serial);
				mMoveIntentQueue.add(intent);
				return;
			}
		}

		if (serial == MOVE_LOADING) {
			mLastFrontFragment = new LoadingFragment();
			setFrontFragment(mLastFrontFragment);
		} else if (serial == MOVE_TUTORIAL) {
			mLastFrontFragment = new TutorialFragment();
			setFrontFragment(mLastFrontFragment);
		} else if (serial == MOVE_INTRO) {
			mLastFrontFragment = new IntroFragment();
			setFrontFragment(mLastFrontFragment);
		} else if (serial == MOVE_CONTENTS) {
			// Going to contents clears the front fragment and the image view. It then removes
			// settings, together with any sub-page in the same transaction, or else notification,
			// sliding up. Contents are created only if missing.
			setFrontFragment(null);
			if (mImageViewFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(mImageViewFragment).commit();
				mImageViewFragment = null;
			}
			if (mSettingFragment != null) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (mFragmentOnSetting != null) {
					transaction.remove(mFragmentOnSetting);
					mFragmentOnSetting = null;
				}
				transaction.setCustomAnimations(R.anim.show_from_top, R.anim.hide_to_top).remove(mSettingFragment).commit();
				mSettingFragment = null;
			} else if (mNotificationFragment != null) {
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.show_from_top, R.anim.hide_to_top).remove(mNotificationFragment).commit();
				mNotificationFragment = null;
			}
			if (mContentsFragment == null) {
				mContentsFragment = new ContentsFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.frag_body, mContentsFragment, "contents").commit();
			}
		} else if (serial == MOVE_NOTIFICATION) {
			// From settings the switch is one transaction with no animation. Otherwise a new
			// notification slides in unless "animation" is false. If notification is already open
			// nothing changes, but the serial is still recorded.
			if (mSettingFragment != null) {
				mNotificationFragment = new NotificationFragment();
				getSupportFragmentManager().beginTransaction().remove(mSettingFragment).add(R.id.frag_body, mNotificationFragment, "notification").commit();
				mSettingFragment = null;
			} else if (mNotificationFragment == null) {
				mNotificationFragment = new NotificationFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (intent != null && intent.getBooleanExtra("animation", true)) {
					transaction.setCustomAnimations(R.anim.show_from_top, 0);
				}
				transaction.add(R.id.frag_body, mNotificationFragment, "notification").commit();
			}
		} else if (serial == MOVE_SETTING) {
			// Settings either replace notification, or open fresh with the same animation rule,
			// or, with a sub-page open, are rebuilt without it. If settings are already open with
			// no sub-page, nothing changes.
			if (mNotificationFragment != null) {
				mSettingFragment = new SettingFragment();
				mSettingFragment.setActivateFlag(intent != null && intent.getBooleanExtra("activate", false));
				getSupportFragmentManager().beginTransaction().remove(mNotificationFragment).add(R.id.frag_body, mSettingFragment, "setting").commit();
				mNotificationFragment = null;
			} else if (mSettingFragment == null) {
				mSettingFragment = new SettingFragment();
				mSettingFragment.setActivateFlag(intent != null && intent.getBooleanExtra("activate", false));
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (intent != null && intent.getBooleanExtra("animation", true)) {
					transaction.setCustomAnimations(R.anim.show_from_top, 0);
				}
				transaction.add(R.id.frag_body, mSettingFragment, "setting").commit();
			} else if (mFragmentOnSetting != null) {
				Fragment removable = mSettingFragment;
				mSettingFragment = new SettingFragment();
				mSettingFragment.setActivateFlag(intent != null && intent.getBooleanExtra("activate", false));
				getSupportFragmentManager().beginTransaction().remove(mFragmentOnSetting).remove(removable).add(R.id.frag_body, mSettingFragment, "setting").commit();
				mFragmentOnSetting = null;
			}
		} else if (serial == MOVE_SETTING_ABOUT) {
			// Sub-pages sit on top of settings, so without settings they are ignored and the
			// serial is left as it was.
			if (mSettingFragment == null) {
                return;
            }
			mFragmentOnSetting = new SettingAboutFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.frag_body, mFragmentOnSetting, "frag_on_setting").commit();
		} else if (serial == MOVE_SETTING_ACTIVATE_START) {
			if (mSettingFragment == null) {
                return;
            }
			// The previous sub-page is removed in the same transaction that adds the new one, so
			// only one is ever kept.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (mFragmentOnSetting != null) {
                transaction.remove(mFragmentOnSetting);
            }
			mFragmentOnSetting = new SettingActivateStartFragment();
			transaction.add(R.id.frag_body, mFragmentOnSetting, "frag_on_setting").commit();
		} else if (serial == MOVE_SETTING_ACTIVATE_SMS) {
			if (mSettingFragment == null) {
                return;
            }
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (mFragmentOnSetting != null) {
                transaction.remove(mFragmentOnSetting);
            }
			mFragmentOnSetting = new SettingActivateClientFragment();
			Bundle bundle = new Bundle();
			// SMS and email use the same fragment; only the "activateEmail" argument differs.
			bundle.putBoolean("activateEmail", false);
			mFragmentOnSetting.setArguments(bundle);
			transaction.add(R.id.frag_body, mFragmentOnSetting, "frag_on_setting").commit();
		} else if (serial == MOVE_SETTING_ACTIVATE_EMAIL) {
			if (mSettingFragment == null) {
                return;
            }
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (mFragmentOnSetting != null) {
                transaction.remove(mFragmentOnSetting);
            }
			mFragmentOnSetting = new SettingActivateClientFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("activateEmail", true);
			mFragmentOnSetting.setArguments(bundle);
			transaction.add(R.id.frag_body, mFragmentOnSetting, "frag_on_setting").commit();
		} else if (serial == MOVE_SETTING_ACTIVATE_WEB) {
			if (mSettingFragment == null) {
                return;
            }
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (mFragmentOnSetting != null) {
                transaction.remove(mFragmentOnSetting);
            }
			mFragmentOnSetting = new SettingActivateWebFragment();
			transaction.add(R.id.frag_body, mFragmentOnSetting, "frag_on_setting").commit();
		} else if (serial == MOVE_SETTING_ACTIVATE_FINISH) {
			if (mSettingFragment == null) {
                return;
            }
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (mFragmentOnSetting != null) {
                transaction.remove(mFragmentOnSetting);
            }
			mFragmentOnSetting = new SettingActivateFinishFragment();
			transaction.add(R.id.frag_body, mFragmentOnSetting, "frag_on_setting").commit();
		} else if (serial == MOVE_IMAGEVIEW) {
			// Any open image view is replaced. It shares frag_front with the loading, tutorial and
			// intro fragments, and its url is null when no intent came with the move.
			if (mImageViewFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(mImageViewFragment).commit();
				mImageViewFragment = null;
			}
			Bundle bundle = new Bundle();
			bundle.putString("url", intent != null ? intent.getStringExtra("url") : null);
			mImageViewFragment = new ImageViewFragment();
			mImageViewFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.frag_front, mImageViewFragment, "imageview").commit();
		} else {
			Log.w(TAG, "moveTo : Unsupported Serial");
			// -1 keeps an unknown serial from being recorded as the last screen.
			serial = -1;
		}

		if (serial != -1) {
			mApplication.setLastMoveSerial(serial);
		}
	}

	/**
	 * null removes the current front fragment. Otherwise the given one replaces frag_front under
	 * tag "main_front", the tag onCreate restores from. Callers set mLastFrontFragment first so
	 * that a later removal finds it.
	 */
	private synchronized void setFrontFragment(Fragment fragment) {
		if (fragment == null) {
			if (mLastFrontFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(mLastFrontFragment).commit();
				mLastFrontFragment = null;
			}
		} else {
			getSupportFragmentManager().beginTransaction().replace(R.id.frag_front, fragment, "main_front").commit();
		}
	}

	public void setContentsFragment(ContentsFragment contentsFragment) {
		mContentsFragment = contentsFragment;
	}

    /**
     * Kept in a field so the popup's listener can look up the chosen event by its index.
     */
    private OZFLNWEventData[] eventData;
    private OZFLNWEventViewModel ozLNWEventViewModel;

    @Override
    public void didUpdateViewModelWithErrorCode(OZFViewModel ozViewModel, OZFViewModelErrorCode error) {
        //qr read event list
        if(ozViewModel != this.ozLNWEventViewModel) {
            return;
        }
        this.eventData = this.ozLNWEventViewModel.getEventData();
        if (this.eventData == null || this.eventData.length == 0) {
            Popup.show(Popup.Catalog.PopupEventEmpty, null);
        } else {

            // Titles are in the same order as eventData, so the popup's "which" index maps back to
            // the chosen event.
            String[] eventList = new String[eventData.length];

            for (int i = 0; this.eventData.length > i; i++) {
                eventList[i] = this.eventData[i].getEventTitle();
            }

            Popup.show(Popup.Catalog.PopupQREventList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 더미 OZFContentsElementData 로 생성해서 보냄.
                    OZFContentsElementData cData = OZFContentsElementData.createInstanceWithContentsTypeAndWriterID(OZFContentsType.Event, "");
                    // Asks ContentsFragment to open the chosen event's URL as a QR event page.
                    Intent intent = new Intent(Global.Broadcast.contents_move);
                    intent.putExtra("from_menu", true);
                    intent.putExtra("contentsElementData", cData);
                    intent.putExtra("isFirstShowIndex", false);
                    intent.putExtra("serial", ContentsFragment.CONTENTS_QR_EVENT);
                    intent.putExtra("url", eventData[which].getEventURL());

                    try {
                        // The referer is the base URL plus the view model's QR id, the device UUID
                        // and the event sequence. For example id 42, user u and event 7 give
                        // "?id=42&user=u&event=7". If building it throws, the intent is still
                        // sent, just without a referer.
                        intent.putExtra("referer", Global.HTTP_REQUEST_REFERER_URL + "?id=" + ozLNWEventViewModel.getQrReadID() + "&user=" + Global.getDeviceUUID(mContext) + "&event=" + eventData[which].getEventSeq());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The side title broadcast is sent before contents_move, so the title is set
                    // before the page opens.
                    Intent sideIntent = new Intent(Global.Broadcast.side_set_title);
                    sideIntent.putExtra("title", eventData[which].getEventTitle());
                    sideIntent.setPackage(mContext.getPackageName());
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(sideIntent);
                    mContext.sendBroadcast(intent);
                }
            }, eventList);

        }

    }
}
