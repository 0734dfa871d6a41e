/*
 * Application singleton that links the push manager, the shared OZFTKInterface connection and a
 * lazily created OZFMainViewModel, and turns their callbacks into app-wide broadcasts. The
 * constructor registers for connection status, onCreate starts push and the receiver, and
 * onResumeMainActivity creates the view model once. A Connected or Continued status then makes
 * this class the view model's delegate and refreshes its data. Push values that arrive before a
 * connection or during early screens are parked in Global.QUEUE_PUSH_VALUE and replayed after the
 * next connected status.
 */
package net.quanebex.lnwmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Timer;
import java.util.TimerTask;

import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFMainViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crashes are announced with a toast using the MessageCrashApp string, and no force-close dialog
 * follows it.
 */
@ReportsCrashes(mailTo="crash-reports@mail.example"
        ,mode = ReportingInteractionMode.TOAST
        ,forceCloseDialogAfterToast = false
        , resToastText = R.string.MessageCrashApp
        , formUri = "http://yourserver.com/yourscript"
)

public class lnwmobileApplication extends MultiDexApplication implements OZFViewModelDelegate, OZFTKInterface.OZFTKInterfaceConnectionDelegate {
    private static final String TAG = lnwmobileApplication.class.getSimpleName();


    private final PushManager mPushManager = PushManager.getInstance();
    /**
     * Set in the constructor so getInstance returns this object from the earliest point the
     * application exists.
     */
    private static lnwmobileApplication ourInstance = null;
    private static final OZFTKInterface ozTKInterface =  OZFTKInterface.sharedInstance();
    /**
     * Stays null until onResumeMainActivity creates it; checkQRreadEvent,
     * checkActivationOnFirstStart, setPushEnabled and isActivated dereference it without a check,
     * so they must only run after that.
     */
    private OZFMainViewModel ozMainViewModel;
    private boolean mBroadcastRegisterd = false;
    private boolean mInitTutorial = false;
    /**
     * Serial of the screen last moved to, -1 until setLastMoveSerial is called; pushAction decides
     * from it whether to defer a push.
     */
    private int mLastDisplaySerial = -1;



    public lnwmobileApplication(){
        super();
        // Registering here, before onCreate, means connection callbacks may arrive while
        // ozMainViewModel is still null, which tkInterfaceDidUpdatedConnectionStatus guards
        // against.
        ozTKInterface.addConnectionDelegate(this);
        ourInstance = this;
        this.mPushManager.setApplication(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPushManager.init();
        registerReceiver();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver();
    }

    @Override
    public void didUpdateViewModelWithErrorCode(OZFViewModel ozViewModel, OZFViewModelErrorCode errorCode) {
        // Checks run in a fixed order: the two sign-in errors show a popup, any other error
        // schedules a retry, and only a None code goes on to read the view model's state.
        if (errorCode == OZFViewModelErrorCode.WrongSignInValue) {
            Popup.show(Popup.Catalog.PopupSignInFail, null);
            return;
        }
        else if (errorCode == OZFViewModelErrorCode.WrongActivateType) {
            Popup.show(Popup.Catalog.PopupSignInWebUser, null);
            return;
        }
        else if (errorCode != OZFViewModelErrorCode.None) {
            // Retries refreshData after 3000 ms on the timer's own thread; cancelling inside run
            // ends that timer once its single task has fired.
            final Timer mLifeTime = new Timer();
            mLifeTime.schedule(new TimerTask() {
                @Override
                public void run() {
                    mLifeTime.cancel();
                    ozMainViewModel.refreshData();
                }
            }, 3000);
            return;
        }
        boolean isMenuDataReceived = ozMainViewModel.isMenuDataReceived();
        boolean isIntroLocationReceived = ozMainViewModel.isIntroLocationReceived();
        if (isMenuDataReceived) {
            // An outdated client takes priority: the popup broadcast carries exit=true and the
            // rest of the update, including activation and badge handling, is skipped.
            if (ozMainViewModel.getCurrentVersionNumber() < ozMainViewModel.getMinimumVersionNumber()) {
                Intent intent = new Intent(Global.Broadcast.popup);
                intent.putExtra("catalog", Popup.Catalog.PopupNeedClientUpgrade.value());
                intent.putExtra("exit", true);
                sendBroadcast(intent);
                return;
            }
            else if (isIntroLocationReceived) {
                //guide line on first
                if(mInitTutorial == false) {
                    // Set before broadcasting so later updates do not send the tutorial move
                    // again; setIsInitTutorial can reset it.
                    mInitTutorial = true;
                    Intent intent = new Intent(Global.Broadcast.move);
                    intent.putExtra("serial", MainActivity.MOVE_TUTORIAL);
                    sendBroadcast(intent);
                }
            }
        }



        // Broadcasts only on a change; since mIsActivated starts false, an initial inactive state
        // sends nothing while the first active one does.
        if (mIsActivated != ozMainViewModel.isActivated()) {
            Log.i(TAG, "Activated Changed = " + ((ozMainViewModel.isActivated()) ? "ON" : "OFF"));
            mIsActivated = ozMainViewModel.isActivated();

            Intent onOffAlterIntent = new Intent(Global.Broadcast.activation_on_updated);
            onOffAlterIntent.putExtra("activated", ozMainViewModel.isActivated());
            sendBroadcast(onOffAlterIntent);
        }



        int notificationValue = ozMainViewModel.getNewNotificationCount();

        // A count of -1 skips the launcher badge broadcast; any other count, e.g. 3, is sent as
        // badge_count for MainActivity.
        if (notificationValue != -1) {
            Intent intentBadgeCount = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

            intentBadgeCount.putExtra("badge_count_package_name", getPackageName());
            intentBadgeCount.putExtra("badge_count_class_name", "net.quanebex.lnwmobile.MainActivity");


            intentBadgeCount.putExtra("badge_count", notificationValue);
            sendBroadcast(intentBadgeCount);
        }


    }

    @Override
    public void tkInterfaceDidUpdatedConnectionStatus(OZFTKInterface ozTKInterface, OZFTKInterface.ConnectionStatus status) {
        if (ozMainViewModel == null) {
            return;
        }

        // Every status but Continued asks for deactivation, including Connected, so a fresh
        // connection deactivates before the refresh below.
        if (status != OZFTKInterface.ConnectionStatus.Continued) {
            ozMainViewModel.requestDeactivate();
        }

        if (status == OZFTKInterface.ConnectionStatus.Connected || status == OZFTKInterface.ConnectionStatus.Continued) {
            // Becoming the delegate here is what routes view model updates into
            // didUpdateViewModelWithErrorCode.
            ozMainViewModel.setDelegate(this);
            ozMainViewModel.refreshData();

            // Replays a push parked while disconnected; pushAction may park it again if the last
            // screen serial is 0, 1 or 2.
            if (Global.QUEUE_PUSH_VALUE != null) {
                pushAction(Global.QUEUE_PUSH_VALUE);
            }
        }
    }

    public static lnwmobileApplication getInstance() {
        return ourInstance;
    }

    public void exit() {
        Log.w(TAG, "App Exit.. Bye!");

        // Ends the current process at once, so onTerminate and the receiver unregistration do not
        // run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void registerReceiver(){
        // The flag, checked under the lock, keeps the receiver from being registered twice or
        // unregistered while not registered, which Android rejects with an exception.
        synchronized (this){
            if(mBroadcastRegisterd){
                return;
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Global.Broadcast.on_receive_push);
            filter.addAction(Global.Broadcast.push_information_updated);
            // This literal action must match the string compared in onReceive.
            filter.addAction("PushManager.INTENT_UPDATE_PUSH_TOKEN");
            registerReceiver(mBroadcastReceiver, filter);

            mBroadcastRegisterd = true;
        }
    }

    public void unregisterReceiver(){
        synchronized (this){
            if(!mBroadcastRegisterd){
                return;
            }
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegisterd = false;
        }
    }

    public int getLastMoveSerial(){
        return mLastDisplaySerial;
    }

    public void setLastMoveSerial(int serial){
        mLastDisplaySerial = serial;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                Log.i(TAG, "ACTION_SCREEN_OFF");
                OZFTKInterface.sharedInstance().setRetry(false);
                OZFTKInterface.sharedInstance().close();
            }
            else if(intent.getAction().equals(Global.Broadcast.on_receive_push)){
                if (ozMainViewModel != null && ozTKInterface.isConnected()) {
                    ozMainViewModel.requestNotification();
                }
            }
            else if (intent.getAction().equals("PushManager.INTENT_UPDATE_PUSH_TOKEN")) {
                // Both a token change and a push information change resend the token and device
                // information.
                updatePushServiceToServer();
            }
            else if (intent.getAction().equals(Global.Broadcast.push_information_updated)) {
                updatePushServiceToServer();
            }
        }
    };

    /**
     * Synchronized so two resumes cannot both create the view model; push init and the
     * notification request run on every resume, while the creation path runs once per process
     * because of mIsStart.
     */
    public synchronized void onResumeMainActivity() {
        mPushManager.init();

        if (ozMainViewModel != null) {
            ozMainViewModel.requestNotification();
        }

        if (mIsStart) {
            return;
        }
        mIsStart = true;
        if (ozMainViewModel == null) {
            ozMainViewModel = OZFMainViewModel.createInstance();
            // Sends the push token right after creation, since earlier calls to
            // updatePushServiceToServer returned early while the view model was null.
            updatePushServiceToServer();
        }
    }

    public void checkQRreadEvent(String qrIdx) {
        OZFTKInterface.ConnectionStatus status = ozTKInterface.getConnectionStatus();
        Intent intent = null;

        switch (status) {
            case Connected:
            case Continued:
                // When connected and activated, broadcasts server_connection_status; when not
                // activated and a QR id is present, shows the activation popup and broadcasts
                // qr_id_clear. Other statuses do nothing, and a null qrIdx in the inactive case
                // throws.
                if (ozMainViewModel.isActivated() == true) {
                    intent = new Intent(Global.Broadcast.server_connection_status);
                    MainActivity.mContext.sendBroadcast(intent);
                } else if (!qrIdx.equalsIgnoreCase("")) {
                    // 서버 접속은 되었지만 로그인 되어지지 않음
                    Popup.show(Popup.Catalog.PopupNeedActivate, MainActivity.moveSetting);
                    intent = new Intent(Global.Broadcast.qr_id_clear);
                    MainActivity.mContext.sendBroadcast(intent);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public void checkActivationOnFirstStart() {
        if (ozMainViewModel.isActivated() == true) {
            return;
        }

        if (Global.QUEUE_PUSH_VALUE != null) {
            return;
        }
    }

    public void pushAction(String value) {
        // Null or empty values are dropped with a warning rather than queued.
        if (value == null || value.isEmpty()) {
            Log.w(TAG, "wrong push value=" + value);
            return;
        }

        // Without a view model or a connection the value is parked, replacing any earlier one, for
        // tkInterfaceDidUpdatedConnectionStatus to replay.
        if (ozMainViewModel == null || !ozTKInterface.isConnected()) {
            Global.QUEUE_PUSH_VALUE = value;
            return;
        }
        switch (getLastMoveSerial()) {
            case 0:
            case 1:
                // intro 모션 중에 push를 받으면 QUEUE_PUSH_VALUE에 저장해 둠.
                // 추후 서버 접속 상태 및 ViewModel 데이터 갱신 처리에서 Push 처리
                Global.QUEUE_PUSH_VALUE = value;
                return;
            case 2:
                // QUEUE_PUSH_VALUE에 저장해두고 16번 화면으로 이동 요청.
                Global.QUEUE_PUSH_VALUE = value;
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", MainActivity.MOVE_CONTENTS);
                sendBroadcast(intent);
                return;
            default:
                break;
        }
        // Cleared before dispatch so the same push is not replayed on the next connection.
        Global.QUEUE_PUSH_VALUE = null;

        // Values have the form code||value, split at the first separator only: "A1||42" gives code
        // A1 and value 42, "A1||4||2" gives value 4||2, and "A1" gives an empty value.
        String[] array = value.split("\\|\\|", 2);
        try {
            notificationAction(array[0], (array.length > 1) ? array[1] : "");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notificationAction(String code, String value) {
        if (ozMainViewModel == null) {
            return;
        }
        // Asks the view model to remove the device notifications matching this code and value,
        // then broadcasts notification_action carrying both.
        ozMainViewModel.requestRemoveAllDeviceNotificationCodeValue(code, value);
        try {
            Intent intent = new Intent();
            intent.putExtra("code", code);
            intent.putExtra("value", value);
            intent.setAction(Global.Broadcast.notification_action);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIsInitTutorial(boolean isInit){
        mInitTutorial = isInit;
    }

    public boolean isInitTutorial(){
        return mInitTutorial;
    }

    /**
     * mIsStart lets onResumeMainActivity create the view model once; mIsActivated holds the last
     * activation state broadcast from didUpdateViewModelWithErrorCode.
     */
    private boolean mIsStart = false;
    private boolean mIsActivated = false;

    private void updatePushServiceToServer() {
        if (ozMainViewModel == null) {
            // Does nothing until the view model exists; onResumeMainActivity calls it again right
            // after creating one.
            return;
        }

        String deviceType = null;
        // Service mode 1 maps to device type A and modes 2 and 3 both to G; any other mode returns
        // without sending anything.
        switch (mPushManager.getServiceMode()) {
            case 1:
                deviceType = "A";
                break;
            case 2:
                deviceType = "G";
                break;
            case 3:
                deviceType = "G";
                break;
            default:
                break;
        }

        if (deviceType == null) {
            return;
        }

        // Falls back to the Firebase instance token when the push manager has none yet.
        if(mPushManager.getToken() == null){
            ozMainViewModel.setPushServiceToken(deviceType, FirebaseInstanceId.getInstance().getToken());
        }
        else {
            ozMainViewModel.setPushServiceToken(deviceType, mPushManager.getToken());
        }

        // After storing the token, the device information update and then a notification request
        // are sent.
        ozMainViewModel.requestUpdateDeviceInformation();
        ozMainViewModel.requestNotification();
    }

    public void setPushEnabled(boolean enabled) {
        // Stores the flag and then reruns updatePushServiceToServer, which resends the token and
        // device information.
        ozMainViewModel.setPushNotificationEnabled(enabled);
        updatePushServiceToServer();
    }

    public boolean isActivated() {
        return ozMainViewModel.isActivated();
    }
}
