package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFMapPlaceData;
import net.quanebex.lnwmobile.ozframework.data.OZFServerFileData;
import net.quanebex.lnwmobile.ozframework.model.OZFServerFileModel;
import net.quanebex.lnwmobile.ozframework.model.OZFServerFileModelDelegate;

/*
/// @brief 내용 에디터 뷰 모델
/// @details 내용 에디터를 담당하는 뷰 모델입니다.
 */
public abstract class OZFContentsEditorViewModel extends OZFViewModel 
	implements OZFServerFileModelDelegate {
	private final static String TAG = "OZFContentsEditorViewModel";
	private static final OZFServerFileModel mServerFileModel = OZFModelManager.sharedInstance().getServerFileModel();
	private OZFServerFileData mServerFileData;
	private int mCurrentRequestSerial = -1;
	
	/**
	 * 모델 Delegate 구현
	 */
	@Override
	public void serverFileModelDidUploadWithSerialServerFileErrorType(OZFServerFileModel model, int requestSerial, OZFServerFileData serverFileData, OZFModelErrorType errorType) {
		// Callbacks are ignored unless they come from the shared server file model and carry the
		// serial of the latest request. A result for an earlier upload is dropped once a newer one
		// has started.
		if (model != mServerFileModel || requestSerial != mCurrentRequestSerial) {
			return;
		}
		
		// This unregisters after the first matching result. Further callbacks arrive only after
		// the next requestUploadImage registers again. The file data is stored whatever the error
		// type.
		mServerFileModel.removeDelegate(this);
		mServerFileData = serverFileData;
		
		if (getDelegate() != null) {
			getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
		}
	}

	/**
	 * 파일 업로드시 프로그레스 델리게이트
	 */
	@Override
	public void serverFileModelDidUploadProgressWithSerialPositionSize(OZFServerFileModel model, int requestSerial, long position, long size) {
		if (model != mServerFileModel || requestSerial != mCurrentRequestSerial) {
			return;
		}

		if (getDelegate() != null) {
			getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.UploadProgress);
		}
	}
	
	/**
	 * 자원 해제
	 */
	@Override
	public void destroyInstance() {
		mServerFileModel.removeDelegate(this);
		
		setDelegate(null);
	}
	
	/**
	 * 파일 업로드 사이즈 확인
	 * @return 업로드 사이즈
	 */
	public long getUploadedSize() {
		if (mServerFileModel == null) {
			return 0;
		}
		
		// Before any upload, the serial is -1 and that value is passed to the model.
		return mServerFileModel.getUploadPositionOfSerial(mCurrentRequestSerial);
	}
	
	/**
	 * 파일 전체 사이즈 확인
	 * @return 파일 전체 사이즈
	 */
	public long getTotalSize() {
		if (mServerFileModel == null) {
			return 0;
		}
		
		return mServerFileModel.getUploadSizeOfSerial(mCurrentRequestSerial);
	}
	
	/**
	 * 이미지 업로드 요청
	 * @param uploadFilePath 
	 */
	public void requestUploadImage(String uploadFilePath) {
		// A path that is only whitespace is rejected the same way as null. The serial and delegate
		// registration are left unchanged.
		if (uploadFilePath == null || uploadFilePath.trim().isEmpty()) {
			Log.w(TAG, "upload files is null or empty");
			return;
		}
		
		// The serial is taken before registering and requesting, so callbacks for this upload
		// already match mCurrentRequestSerial.
		mCurrentRequestSerial = mServerFileModel.createRequestSerial();
		mServerFileModel.addDelegate(this);
		mServerFileModel.requestUploadFileSerial(uploadFilePath, mCurrentRequestSerial);
	}
	
	/**
	 * 업로드 되면서 받은 정보들 mimeType 반환
	 * @return mimeType or null
	 */
	public String getMimeType() {
		// This is null until an upload result has been received.
		if(mServerFileData == null) return null;
		return mServerFileData.getMimeType();
	}
	
	/**
	 * 업로드 되면서 받은 정보들 path 반환
	 * @return path or null
	 */
	public String getPath() {
		if(mServerFileData == null) return null;
		return mServerFileData.getPath();
	}
	
	/**
	 * 위치 좌표로 맛집 리스트 요청
	 */
	public abstract void requestRestaurantPlaceFromCoordinates(String[] coordinates);

	/**
	 * 맛집 데이터 반환
	 * @return 맛집 데이터
	 */
	public abstract OZFMapPlaceData[] getRestaurantPlaceData();
	
	/**
	 * 제목 확인
	 * @return 제목
	 */
	public abstract String getSubject();
	
	/**
	 * 내용 XML 확인
	 * @return XML
	 */
	public abstract String getContentXML();
	
	/**
	 * 게시판 ID 확인
	 * @return ID
	 */
	public abstract String getBoardID();
	
	/**
	 * 가장 최근 글 일련 번호 확인
	 */
	public abstract int getLastPostingSeq();
	
	@Override
	public void refreshData() {}
}
