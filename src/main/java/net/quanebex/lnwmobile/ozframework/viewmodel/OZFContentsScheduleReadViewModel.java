/*
 * Backs the read screen for one schedule post, identified by its sequence number. Creating an
 * instance immediately records a view log with a hashed device id and a device description.
 * refreshData() then finds the schedule model for the element's contents type, registers this
 * instance as its delegate and asks the model to load that schedule. The model answers through the
 * two schedule callbacks, which pass a mapped error code to the view delegate; after that, the
 * getters read straight from the model's loaded data. requestDelete() goes through a separate
 * contents model for the same type.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsFunctionButtonStatus;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsLogModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsScheduleModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsScheduleModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;

public class OZFContentsScheduleReadViewModel extends OZFContentsReadViewModel implements OZFContentsModelDelegate, OZFContentsFunctionButtonInterface,
        OZFContentsScheduleModelDelegate
{
    private static final String TAG = OZFContentsScheduleReadViewModel.class.getSimpleName();

    // client data
    private static final OZFClientSessionModel mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
    /**
     * These static references are fetched once, when the class loads, and every instance shares
     * them.
     */
    private static final OZFContentsLogModel mContentsLogModel = OZFContentsLogModel.sharedInstance();
    private static final OZFSystemModel mSystemModel = OZFSystemModel.sharedInstance();

    // private values
    private OZFContentsScheduleModel scheduleModel;              // Model
    /**
     * Callbacks compare against this value to drop responses for other schedules, and
     * requestDelete treats 0 as "no post".
     */
    private int scheduleSeq = 0;                                // 게시글SEQ
    private OZFContentsElementData mListContentsElementData;    // Source OZFContentsElementData
    /**
     * Supplies the contents type used to look up models. refreshData returns early when it is
     * null, but requestDelete dereferences it without a check, so it must be non-null before a
     * delete.
     */
    private OZFContentsElementData mContentsElementData;        // OZFContentsElementData
    private boolean shouldAddLog = false;                       // 일정 로그 유무

    ////////////////////////////////////////////////////////////////////////////
    // 팩토리 메서드 및 생성자 //

    /** 일정읽기 전용 Instance 생성자 메소드 */
    public static OZFContentsScheduleReadViewModel createInstanceWithContentsElementDataAndScheduleSeq(OZFContentsElementData elementData, int seq) {
        return new OZFContentsScheduleReadViewModel(elementData, seq);
    }

    /** Constructor */
    private OZFContentsScheduleReadViewModel(OZFContentsElementData elementData, int seq) {
        super();

        this.mContentsElementData = elementData;
        this.scheduleSeq = seq;

        // Only the MD5 hash of the device identifier goes into the log, not the identifier itself.
        String deviceMD5String = OZFUtils.getMD5HashOfString(mSystemModel.getDeviceIdentify());
        // Produces a string shaped like "bundle/appVersion; deviceName; osName/osVersion;", with
        // the parts joined by "; " and a trailing ";".
        String logString = new StringBuilder()
                .append(mSystemModel.getBundleName()).append("/").append(mSystemModel.getApplicationVersion())
                .append("; ")
                .append(mSystemModel.getDeviceName())
                .append("; ")
                .append(mSystemModel.getSystemOSName()).append("/").append(mSystemModel.getSystemOSVersion())
                .append(";")
                .toString();

        // This runs once per construction, so each new instance for the same post adds another log
        // entry. It uses the seq argument, which was stored just above.
        mContentsLogModel.addLogWithContentsTypePostSeqDeviceMD5DeviceInfo(this.mContentsElementData.mContentsType, seq, deviceMD5String, logString);
    }



    ////////////////////////////////////////////////////////////////////////////
    // Getter & Setter //

    /** 일정 제목 */
    @Override
    public String getSubject() {
        // scheduleModel stays null until refreshData finds the model, and the read data reflects
        // this schedule only after the model's callback. Every getter here that goes through
        // scheduleModel shares this precondition.
        return scheduleModel.getScheduleReadData().getSubject();
    }

    /** 일정 내용 */
    @Override
    public String getContent() {
        return scheduleModel.getScheduleReadData().getContent();
    }



    ////////////////////////////////////////////////////////////////////////////
    // OZFViewModel Override Method 정의 //
    @Override
    public void refreshData() {
        //  Data 처리
        if (mContentsElementData == null) {
            Log.w(TAG, "ContentsElementData is NULL");
            return;
        }

        // The lookup is by contents type through the list-model registry, and the cast assumes the
        // model registered for this type is a schedule model.
        scheduleModel = (OZFContentsScheduleModel)OZFModelManager.sharedInstance().getContentsListModelByContentsType(mContentsElementData.mContentsType);

        if(scheduleModel == null) {
            Log.w(TAG, "Cannot Find Model By ContentsType " + mContentsElementData.mContentsType.name());
            return;
        }

        // Registering before the request means the answer cannot reach the model before this
        // instance is listening. Either schedule callback unregisters it again.
        scheduleModel.addDelegate(this);

        for(OZFModelDelegate dd : scheduleModel.getDelegates()) {
            Log.e("!!!", "OZFModelDelegate :: " + dd);
        }

        // 일정 상세 데이터 획득
        scheduleModel.requestScheduleReadWithScheduleSeq(this.scheduleSeq);
    }

    @Override
    public void destroyInstance() {
        // scheduleModel is null if refreshData never ran or never found a model, so removal is
        // skipped in that case.
        if (scheduleModel != null) {
            scheduleModel.removeDelegate(this);
        }
        super.destroyInstance();
    }


    ////////////////////////////////////////////////////////////////////////////
    // OZFContentsFunctionButtonInterface 프로토콜 //
    @Override
    public OZFContentsFunctionButtonStatus getURLCopyButtonStatus() {
        // URL copying is always disabled for schedule posts.
        return OZFContentsFunctionButtonStatus.Disable;
    }



    ////////////////////////////////////////////////////////////////////////////
    @Override
    public OZFContentsElementData getContentsElementData() {
        return mContentsElementData;
    }

    public int getScheduleSeq() {
        return this.scheduleSeq;
    }

    public int getScheduleOriginalSeq() {
        // todo 상태값 체크
        return scheduleModel.getScheduleReadData().getScheduleOriginalSeq();
    }

    public Date getStartDate() {
        return scheduleModel.getScheduleReadData().getStartDate();
    }

    public Date getEndDate() {
        return scheduleModel.getScheduleReadData().getEndDate();
    }

    public boolean getScheduleDateOver() {
        return scheduleModel.getScheduleReadData().getScheduleDateOver();
    }

    public boolean getHaveFile() {
        return scheduleModel.getScheduleReadData().getHaveFile();
    }

    public int getSharedCount() {
        return scheduleModel.getScheduleReadData().getSharedCount();
    }

    public String getSharedUserNickNameOfIndex(int index) {
        // The index goes straight to the model without a range check, so callers should keep it
        // below getSharedUserDataCount().
        return scheduleModel.getScheduleSharedDataOfIndex(index).getNickname();
    }

    public int getSharedUserPointOfIndex(int index) {
        return scheduleModel.getScheduleSharedDataOfIndex(index).getPoint();
    }

    public String getSharedUserImagesOfIndex(int index) {
        return scheduleModel.getScheduleSharedDataOfIndex(index).getProfileImageURL();
    }

    public int getSharedUserDataCount() {
        return scheduleModel.getScheduleSharedDataCount();
    }

    @Override
    public void requestDelete() {
        // seq 검사 ..
        if( scheduleSeq == 0 ){
            // Even when nothing is deleted, the view delegate hears back with Undefined, so it is
            // not left waiting.
            if (getDelegate() != null) {
                getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.Undefined);
            }
            Log.w(TAG, "DELETE SKIP :: seq is null");
            return;
        }

        // Deletion uses the general contents model for this type, not the schedule model that
        // refreshData uses for reading.
        OZFContentsModel contentsModel = OZFModelManager.sharedInstance().getContentsModelByContentsType(mContentsElementData.mContentsType);

        if(contentsModel == null)
        {
            Log.w(TAG, "Cannot Find Model By ContentsType " + mContentsElementData.mContentsType.name());
            return;
        }

        // Registration lets the delete result reach this instance through the
        // OZFContentsModelDelegate callbacks.
        contentsModel.addDelegate(this);

        // Api Request
        contentsModel.requestDeleteContentOfContentSeq(this.scheduleSeq);
    }

    @Override
    public void setListContentsElementData(OZFContentsElementData contentsElementData) {
        this.mListContentsElementData = contentsElementData;
    }


    /**
     * Both schedule callbacks ignore responses for another seq, unregister and then forward the
     * mapped error code. After either one is accepted, this instance gets no more schedule-model
     * callbacks until refreshData() registers again; destroyInstance() unregisters it too.
     */
    @Override
    public void scheduleModeldidReceiveScheduleDataOfScheduleSeqwithErrorType(OZFContentsScheduleModel model, int scheduleSeq, OZFModelErrorType errorType) {
        Log.e("!!!", "[scheduleModeldidReceiveScheduleDataOfScheduleSeqwithErrorType] scheduleSeq :: " + scheduleSeq);
        if (scheduleSeq != this.scheduleSeq) {
            return;
        }
        model.removeDelegate(this);

        if (getDelegate() != null) {
            OZFViewModelErrorCode errorCode = this.getErrorCodeByModelErrorType(errorType);
            getDelegate().didUpdateViewModelWithErrorCode(OZFContentsScheduleReadViewModel.this, errorCode);
        }
    }

    @Override
    public void scheduleModeldidReceiveScheduleSharedUsersOfScheduleSeqwithErrorType(OZFContentsScheduleModel model, int scheduleSeq, OZFModelErrorType errorType) {
        Log.e("!!!", "[scheduleModeldidReceiveScheduleSharedUsersOfScheduleSeqwithErrorType] scheduleSeq :: " + scheduleSeq);
        if (scheduleSeq != this.scheduleSeq) {
            return;
        }
        model.removeDelegate(this);

        if (getDelegate() != null) {
            OZFViewModelErrorCode errorCode = this.getErrorCodeByModelErrorType(errorType);
            getDelegate().didUpdateViewModelWithErrorCode(OZFContentsScheduleReadViewModel.this, errorCode);
        }
    }

    public int requestScheduleSharedUsersOfScheduleSeq(int scheduleSeq) {

        return 0;
    }
}
