/*
 * Tracks the progress and results of a batch of server file uploads for a view.
 * requestUploadFilePaths allocates four parallel arrays sized to the batch and starts one upload
 * per path. Each upload is tagged with a fresh request serial from the shared server-file model.
 * The model's progress and completion callbacks find the file's position by matching that serial,
 * store the sizes or returned file data at that position, and notify the delegate. requestCancel
 * sets the arrays to null, after which both callbacks return early and the getters report nothing.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFServerFileData;
import net.quanebex.lnwmobile.ozframework.model.OZFServerFileModel;
import net.quanebex.lnwmobile.ozframework.model.OZFServerFileModelDelegate;

public class OZFServerFileUploadProgressViewModel extends OZFViewModel
        implements OZFServerFileModelDelegate {
    private static final String TAG;
    private static final OZFServerFileModel mServerFileModel;
    /**
     * Result of each finished upload, by its position in the batch. An entry stays null until its
     * completion callback arrives.
     */
    private OZFServerFileData mFileData[];
    private long mFileUploadedSize[];
    private long mFileTotalSize[];
    /**
     * Serial issued for the path at the same index. The callbacks use it to map a model event back
     * to that index.
     */
    private int mRequestSerial[];
    static {
        TAG = "OZFServerFileUploadProgressViewModel";
        mServerFileModel = OZFModelManager.sharedInstance().getServerFileModel();
    }
    public static OZFServerFileUploadProgressViewModel createInstance() {
        return new OZFServerFileUploadProgressViewModel();
    }
    private OZFServerFileUploadProgressViewModel() {
        mServerFileModel.addDelegate(this);
    }
    public void refreshData() {

    }
    /**
     * Unregisters from the shared model and drops the view delegate, so later model events reach
     * neither.
     */
    public void destroyInstance() {
        mServerFileModel.removeDelegate(this);
        setDelegate(null);
    }
    public void serverFileModelDidUploadWithSerialServerFileErrorType(OZFServerFileModel model,
                                                                      int requestSerial,
                                                                      OZFServerFileData fileData,
                                                                      OZFModelErrorType errorType) {
        // No batch is active, either because none was started or because it was cancelled, so the
        // event is dropped.
        if (mRequestSerial == null) {
            return;
        }
        // Linear search for the serial. For example, serials {7, 8, 9} and an event for 8 give
        // index 1. Events for serials outside this batch are logged and ignored.
        int fileIndex = -1;
        for (int i = 0; i < mRequestSerial.length; ++i) {
            if (mRequestSerial[i] == requestSerial) {
                fileIndex = i;
                break;
            }
        }
        if (fileIndex == -1) {
            Log.w(TAG, "Upload :: File Upload Serial Not Found");
            return;
        }
        mFileData[fileIndex] = fileData;
        // Success and failure take the same path: the file data is stored and the delegate gets
        // the mapped model error.
        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(
                    this, getErrorCodeByModelErrorType(errorType));
        }
    }
    public void serverFileModelDidUploadProgressWithSerialPositionSize(OZFServerFileModel model,
                                                                       int requestSerial,
                                                                       long uploadedSize,
                                                                       long fileSize) {
        if (mRequestSerial == null) {
            return;
        }
        int fileIndex = -1;
        for (int i = 0; i < mRequestSerial.length; ++i) {
            if (mRequestSerial[i] == requestSerial) {
                fileIndex = i;
                break;
            }
        }
        if (fileIndex == -1) {
            Log.w(TAG, "Progress :: File Upload Serial Not Found");
            return;
        }
        // Both sizes are kept per file, so a view can work out each file's share, for example 512
        // of 2048 bytes is 25%. The delegate gets UploadProgress rather than a model error.
        mFileTotalSize[fileIndex] = fileSize;
        mFileUploadedSize[fileIndex] = uploadedSize;
        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(
                    this, OZFViewModelErrorCode.UploadProgress);
        }
    }
    public void requestUploadFilePaths(String filePaths[]) {
        // A null or empty list returns at once and leaves any earlier batch and its arrays
        // untouched.
        if (filePaths == null || filePaths.length == 0) {
            return;
        }
        // New arrays replace the previous batch, so callbacks carrying the old serials no longer
        // match.
        mFileData = new OZFServerFileData[filePaths.length];
        mFileUploadedSize = new long[filePaths.length];
        mFileTotalSize = new long[filePaths.length];
        mRequestSerial = new int[filePaths.length];
        for (int i = 0; i < filePaths.length; ++i) {
            // The serial is stored before its upload is requested, so even a callback that arrives
            // during the request finds it.
            mRequestSerial[i] = mServerFileModel.createRequestSerial();
            mServerFileModel.requestUploadFileSerial(filePaths[i], mRequestSerial[i]);
        }
    }
    public void requestCancel() {
        mFileData = null;
        mFileUploadedSize = null;
        mFileTotalSize = null;
        mRequestSerial = null;
    }
    /**
     * Number of files in the current batch, or 0 when none is active.
     */
    public int getCount() {
        if (mRequestSerial == null) return 0;
        return mRequestSerial.length;
    }
    /**
     * Checks bounds and null, and returns null for a bad index or for a file whose upload has not
     * completed.
     */
    public String getMD5OfFileIndex(int index) {
        if (mFileData != null
                && index >= 0
                && mFileData.length > index
                && mFileData[index] != null) {
            return mFileData[index].getMD5();
        }
        return null;
    }
    public String getMimeTypeFileIndex(int index) {
        if (mFileData != null
                && index >= 0
                && mFileData.length > index
                && mFileData[index] != null) {
            return mFileData[index].getMimeType();
        }
        return null;
    }
    public String getServerPathOfFileIndex(int index) {
        if (mFileData != null
                && index >= 0
                && mFileData.length > index
                && mFileData[index] != null) {
            return mFileData[index].getPath();
        }
        return null;
    }
    /**
     * Returns the live arrays, not copies. Both are null when no batch is active, and their
     * entries change as progress events arrive.
     */
    public long[] getUploadSizes() {
        return mFileUploadedSize;
    }
    public long[] getFileSizes() {
        return mFileTotalSize;
    }
}
