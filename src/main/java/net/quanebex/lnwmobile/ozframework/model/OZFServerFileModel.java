/*
 * Uploads a local file to the server in blocks of at most 10240 bytes through the shared network
 * interface, and tracks each upload by a caller-chosen request serial. requestUploadFileSerial
 * checks the path, stores an UploadQueue entry and sends an upload request. The reply supplies a
 * file sequence and a start offset, opens a file channel and starts requestUploadFileBlock. Each
 * block reply either returns the next offset, which triggers a progress notice and the next block,
 * or a result that ends the upload with server file data. Replies find their entry by the uniqueID
 * of the latest send. On most failures, delegates get Undefined and the entry is removed, which
 * also closes its channel.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFServerFileData;
import net.quanebex.ozapi.OZFCargoCompany;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public class OZFServerFileModel extends OZFModel {
    private static final String TAG = "OZFServerFileModel";

    /**
     * Shared network interface used for every send and reply check in this model.
     */
    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    /**
     * Created eagerly at class load and returned by sharedInstance.
     */
    private static final OZFServerFileModel instance = new OZFServerFileModel();

    public static OZFServerFileModel sharedInstance()
    {
        Log.i(TAG, "sharedInstance");
        return instance;
    }

    /**
     * 10 * 1024 = 10240 bytes, the most one transfer reads from the file.
     */
    private static final int UPLOAD_BLOCK_SIZE = 10 * 1024;

    /**
     * Per-upload state: position is the next byte offset to send as set by the server, fileSeq
     * stays -1 until the upload request reply arrives, uniqueID is the id of the most recent send
     * and is used to match replies, and channel is opened after that reply and closed by
     * removeUploadQueue.
     */
    private class UploadQueue {
        public int serial;
        File file;
        public long position;
        public long size;
        public long fileSeq = -1;
        public long uniqueID;
        public FileChannel channel;
    }

    /**
     * Keyed by request serial; removeUploadQueue and getUploadRequestByUniqueID lock on this map
     * while reading or removing.
     */
    private final Map<Integer, UploadQueue> mUploadQueueByRequestSerial = new HashMap<Integer, UploadQueue>();

    /**
     * Returns 0 for an unknown serial, including after the upload has finished or failed, because
     * the entry is removed then.
     */
    public long getUploadPositionOfSerial(int serial)
    {
        UploadQueue upload = mUploadQueueByRequestSerial.get(serial);
        if (upload == null) { return 0; }
        return upload.position;
    }

    /**
     * Size is the file length taken when the request was made, or 0 once the entry is gone.
     */
    public long getUploadSizeOfSerial(int serial)
    {
        UploadQueue upload = mUploadQueueByRequestSerial.get(serial);
        if (upload == null) { return 0; }
        return upload.size;
    }

    /**
     * Returns true only when the request was sent, and false for a null or blank path, a path that
     * is not a regular file, or a serial already in use; the outcome arrives later through
     * delegate callbacks carrying the same serial.
     */
    public boolean requestUploadFileSerial(String filePath, final int serial)
    {
        if (filePath == null || filePath.trim().isEmpty())
        {
            Log.w(TAG, "UPLOAD SKIP :: Wrong File Path");
            return false;
        }

        File file = new File(filePath);
        // isFile is false both for missing paths and for directories.
        if (!file.isFile())
        {
            Log.w(TAG, "UPLOAD SKIP :: file is not exist");
            return false;
        }

        // A serial stays taken until removeUploadQueue drops its entry, so it can be reused only
        // after success or failure.
        if (mUploadQueueByRequestSerial.get(serial) != null)
        {
            Log.w(TAG, "UPLOAD SKIP :: used RequestSerial");
            return false;
        }

        final long uniqueID = mNetwork.getUniqueID();

        final UploadQueue upload = new UploadQueue();
        upload.serial = serial;
        upload.file = file;
        upload.size = file.length();
        upload.position = 0;
        upload.uniqueID = uniqueID;
        // Stored before sending so that the reply callback can find the entry by uniqueID.
        mUploadQueueByRequestSerial.put(serial, upload);

        OZFCargoCompany cargo = new OZFCargoCompany();
        cargo.setFunctionID(OZFCargoCompany.OZFCargoCompanyFunctionIDUploadRequest); // File Upload request
        cargo.setFileName(file.getName());
        cargo.setFileSize(file.length());
        cargo.setMD5("");
        cargo.setSHA256("");

        Log.d(TAG, "request upload :: " + cargo.getFileName() + "("+ cargo.getFileSize()+")");

        // Uses the same 2306 value as the block transfer sends.
        mNetwork.send(cargo, uniqueID, 2306L, new OZFTKInterface.OZFTKInterfaceDelegate() {
            @Override
            public boolean canReceive(long uniqueID, long from, int length) {
                // Accepts every incoming reply regardless of its sender or length.
                Log.w(TAG, "canReceive " + uniqueID);
                return true;
            }

            @Override
            public void receiveCompleted(OZFTwistedKnotStream ozfTwistedKnotStream) {

                long uniqueID = ozfTwistedKnotStream.getUniqueID();

                // When no entry matches, the reply is still passed to checkReceiverUniqueID, whose
                // result is ignored, and no delegate is notified.
                UploadQueue upload = getUploadRequestByUniqueID(uniqueID);
                if (upload == null)
                {
                    Log.w(TAG, "UPLOAD REQUEST SKIP :: upload queue is not exists");
                    mNetwork.checkReceiverUniqueID(ozfTwistedKnotStream.getUniqueID(), ozfTwistedKnotStream);
                    return;
                }

                // A stale or timed-out reply returns without notifying or removing, so the entry
                // stays in the map.
                if (!mNetwork.checkReceiverUniqueID(ozfTwistedKnotStream.getUniqueID(), ozfTwistedKnotStream)) {
                    Log.w(TAG, "UPLOAD REQUEST SKIP :: Receiver Unique ID is Old Request or Timeout");
                    return;
                }

                if (OZFTKReceiverProcessor.isErrorOfTKReceiver(ozfTwistedKnotStream)) {
                    Log.w(TAG, "UPLOAD REQUEST SKIP :: Receiver result error");
                    notifyServerFile(OZFModelErrorType.Undefined, upload.serial, null);
                    removeUploadQueue(upload.serial);
                    return;
                }

                OZFCargoCompany cargo = (OZFCargoCompany) OZFTKReceiverProcessor.getResponseFromTKReceiver(ozfTwistedKnotStream);
                // The server must answer with the Upload function ID, which block replies also use
                // to carry the next offset.
                if (cargo.getFunctionID() != OZFCargoCompany.OZFCargoCompanyFunctionIDUpload) {
                    Log.w(TAG, "UPLOAD REQUEST SKIP :: wrong function id " + cargo.getFunctionID());
                    notifyServerFile(OZFModelErrorType.Undefined, upload.serial, null);
                    removeUploadQueue(upload.serial);
                    return;
                }

                long fileSeq = cargo.getFileSeq();
                // The server chooses the start offset, so the first block need not begin at byte
                // 0.
                upload.position = cargo.getPosition();

                upload.fileSeq = fileSeq;

                try {
                    // The channel is opened only once the server has accepted the request, and
                    // removeUploadQueue closes it.
                    upload.channel = new FileInputStream(upload.file).getChannel(); // Get and initialize the channel
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.w(TAG, "can not open input stream");
                    notifyServerFile(OZFModelErrorType.Undefined, upload.serial, null);
                    removeUploadQueue(upload.serial);
                    return;
                }

                requestUploadFileBlock(upload);
            }
        });
        return true;
    }

    private int mRequestSerial = 0;

    /**
     * Synchronized so that concurrent callers get distinct values, starting at 0 and returning 0,
     * 1, 2 and so on.
     */
    public
    synchronized int createRequestSerial()
    {
        return mRequestSerial++;
    }


    /**
     * Reads one block at upload.position and sends it as a transfer; the reply callback calls this
     * method again with the server's new offset, so only one block is in flight per upload until
     * the server returns a Result.
     */
    private void requestUploadFileBlock(final UploadQueue upload)
    {
        try {
            // An offset equal to the size passes this check; the read then returns no bytes and an
            // empty block is sent.
            if (upload.position > upload.channel.size())
            {
                Log.e(TAG, "Out Of File Position " + upload.file.getName());
                notifyServerFile(OZFModelErrorType.Undefined, upload.serial, null);
                removeUploadQueue(upload.serial);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "File IO Exception " + upload.file.getName());
            notifyServerFile(OZFModelErrorType.Undefined, upload.serial, null);
            removeUploadQueue(upload.serial);
            return;
        }


        ByteBuffer buffer = ByteBuffer.allocateDirect(UPLOAD_BLOCK_SIZE); // Allocate a new buffer of this size
        byte[] contents = null;

        try {
            // Reads at an absolute offset without moving the channel's own position, and may fill
            // less than the buffer; for example, a 25000-byte file at offset 20480 yields 4520
            // bytes.
            upload.channel.read(buffer, upload.position); // Read the file into the buffer at the given position
            // The array is sized to the bytes actually read, which is the buffer's position after
            // the read.
            contents = new byte[buffer.position()];

            ((Buffer) buffer).flip(); // prepare the buffer for reading what was just written
            buffer.get(contents);
        } catch (IOException e) {
            e.printStackTrace();
            notifyServerFile(OZFModelErrorType.Undefined, upload.serial, null);
            removeUploadQueue(upload.serial);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            contents = new byte[UPLOAD_BLOCK_SIZE];
        }

        OZFCargoCompany cargo = new OZFCargoCompany();
        cargo.setFunctionID(OZFCargoCompany.OZFCargoCompanyFunctionIDTransfer); // File Upload transfer
        cargo.setFileSeq(upload.fileSeq);
        cargo.setPosition(upload.position);

        cargo.setContent(contents);

        // The logged size is the buffer capacity (10240), not contents.length.
        Log.d(TAG, "request transfer :: fileseq="+upload.fileSeq+" position="+upload.position+" size="+buffer.capacity());

        // Each block gets a fresh uniqueID stored in the entry, so replies to earlier sends no
        // longer match in getUploadRequestByUniqueID.
        final long uniqueID = upload.uniqueID = mNetwork.getUniqueID();
        mNetwork.send(cargo, uniqueID, 2306L, new OZFTKInterface.OZFTKInterfaceDelegate()
        {
            @Override
            public void receiveCompleted(OZFTwistedKnotStream ozfTwistedKnotStream) {
                UploadQueue upload = getUploadRequestByUniqueID(ozfTwistedKnotStream.getUniqueID());
                if (upload == null)
                {
                    Log.w(TAG, "UPLOAD SKIP :: upload queue is not exists");
                    mNetwork.checkReceiverUniqueID(ozfTwistedKnotStream.getUniqueID(), ozfTwistedKnotStream);
                    return;
                }

                if (!mNetwork.checkReceiverUniqueID(ozfTwistedKnotStream.getUniqueID(), ozfTwistedKnotStream)) {
                    Log.w(TAG, "UPLOAD SKIP :: Receiver Unique ID is Old Request or Timeout");
                    return;
                }

                if (OZFTKReceiverProcessor.isErrorOfTKReceiver(ozfTwistedKnotStream)) {
                    Log.w(TAG, "UPLOAD SKIP :: Receiver result error");
                    notifyServerFile(OZFModelErrorType.Undefined, upload.serial, null);
                    removeUploadQueue(upload.serial);
                    return;
                }

                OZFCargoCompany cargo = (OZFCargoCompany) OZFTKReceiverProcessor.getResponseFromTKReceiver(ozfTwistedKnotStream);
                // Upload means continue: the server's position becomes the next read offset, for
                // example 10240 after a full first block at 0.
                if (cargo.getFunctionID() == OZFCargoCompany.OZFCargoCompanyFunctionIDUpload) // transfer
                {
                    upload.position = cargo.getPosition();
                    notifyUploadProgress(upload.serial, upload.position, upload.size);
                    requestUploadFileBlock(upload);
                }
                else if (cargo.getFunctionID() == OZFCargoCompany.OZFCargoCompanyFunctionIDResult) // complete
                {
                    // Removed before notifying, so the channel is closed and the serial is free by
                    // the time delegates run.
                    removeUploadQueue(upload.serial);

                    OZFServerFileData data = new OZFServerFileData();
                    data.setSeq(cargo.getFileSeq());
                    data.setPath(cargo.getFileName());
                    data.setSize(cargo.getFileSize());
                    data.setMimeType(cargo.getMimeType());
                    data.setExpireTimestamp(cargo.getExpireTimestamp());
                    notifyServerFile(OZFModelErrorType.None, upload.serial, data);
                }
                else {
                    Log.w(TAG, "UPLOAD SKIP :: wrong function id " + cargo.getFunctionID());
                    notifyServerFile(OZFModelErrorType.Undefined, upload.serial, null);
                    removeUploadQueue(upload.serial);
                    return;
                }
            }
        });
    }

    /**
     * Closes the channel if it is open and drops the entry; for an unknown serial it does nothing,
     * so repeated calls are harmless.
     */
    private void removeUploadQueue(int serial)
    {
        synchronized (mUploadQueueByRequestSerial)
        {
            UploadQueue up = mUploadQueueByRequestSerial.get(serial);
            if (up != null)
            {
                try
                {
                    if (up.channel != null && up.channel.isOpen())
                    {
                        up.channel.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mUploadQueueByRequestSerial.remove(serial);
            }
        }
    }

    /**
     * Linear scan over all entries, returning the first whose latest send id matches, or null if
     * none does.
     */
    private UploadQueue getUploadRequestByUniqueID(long uniqueID)
    {
        synchronized (mUploadQueueByRequestSerial)
        {
            for(UploadQueue queue : mUploadQueueByRequestSerial.values())
            {
                if (queue != null && queue.uniqueID == uniqueID)
                {
                    return queue;
                }
            }
            return null;
        }
    }

    /**
     * Does nothing, so entries and open channels in the map are left as they are.
     */
    @Override
    public void destroy() {

    }

    /**
     * Calls every registered delegate that implements OZFServerFileModelDelegate and logs and
     * skips the others; serverFileData is null on every failure path.
     */
    private void notifyServerFile(OZFModelErrorType errorType, int serial, OZFServerFileData serverFileData)
    {
        for (OZFModelDelegate object : getDelegates()) {
            if (!(object instanceof OZFServerFileModelDelegate)) {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFServerFileModelDelegate) object).serverFileModelDidUploadWithSerialServerFileErrorType(this, serial, serverFileData, errorType);
        }
    }

    /**
     * Reports the server-confirmed offset against the file size recorded at request time.
     */
    private void notifyUploadProgress(int serial, long pos, long size)
    {
        for (OZFModelDelegate object : getDelegates()) {
            if (!(object instanceof OZFServerFileModelDelegate)) {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFServerFileModelDelegate) object).serverFileModelDidUploadProgressWithSerialPositionSize(this, serial, pos, size);
        }
    }
}
