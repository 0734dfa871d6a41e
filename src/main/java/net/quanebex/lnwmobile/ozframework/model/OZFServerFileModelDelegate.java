/*
 * Callback contract for OZFServerFileModel: one method reports an upload's end with its serial,
 * the server file data (null on failure) and an error type, and the other reports byte progress.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFServerFileData;

public interface OZFServerFileModelDelegate extends OZFModelDelegate {
    public abstract void serverFileModelDidUploadWithSerialServerFileErrorType(OZFServerFileModel model, int serial, OZFServerFileData serverFileData, OZFModelErrorType errorType);
    public abstract void serverFileModelDidUploadProgressWithSerialPositionSize(OZFServerFileModel model, int serial, long position, long fileSize);
}
