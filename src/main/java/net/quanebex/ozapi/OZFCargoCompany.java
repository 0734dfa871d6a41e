/*
 * Encodes and decodes a versioned file-transfer packet on OZFTwistedKnotPacket. The header is four
 * 16-bit fields: service ID, protocol version, function and error code. A body follows whose
 * layout depends on the function. The payload constructor checks ID and version, then reads only
 * that function's body fields into the matching members, and setup writes the same header and body
 * fields in the same order. Members are shared by all functions and never reset between them, so a
 * reused instance keeps values the current body does not cover.
 */
package net.quanebex.ozapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OZFCargoCompany extends OZFTwistedKnotPacket {
    // CargoCompany(2B) + version(2B) + function(2B) + error code(2B) + []
    public static final short OZFCargoCompanyVersion = 1;

    public static final short OZFCargoCompanyID = 17997;
    public static final short OZFCargoCompanyFunctionIDUploadRequest = 21842; // UR
    public static final short OZFCargoCompanyFunctionIDUpload = 21840;
    public static final short OZFCargoCompanyFunctionIDCancel = 17240;
    public static final short OZFCargoCompanyFunctionIDDownload = 17486;
    public static final short OZFCargoCompanyFunctionIDResult = 21061;
    public static final short OZFCargoCompanyFunctionIDRemove = 21069;
    public static final short OZFCargoCompanyFunctionIDTransfer = 21586;  // TR
    public static final short OZFCargoCompanyFunctionIDShare = 21320;  // SH
    public static final short OZFCargoCompanyFunctionIDList = 19539; // LS
    public static final short OZFCargoCompanyFunctionIDStat = 21332;  // ST

    /**
     * Value is what the payload constructor sets after a failed read.
     */
    public static final short OZFCargoCompanyErrorCodeNone = 0;
    public static final short OZFCargoCompanyErrorCodeValue = 1;
    public static final short OZFCargoCompanyErrorCodeApply = 2;

    private static Logger logger = Logger.getLogger(OZFMinions.class.getName());
    private int functionID;
    private int errorCode;
    /**
     * Bytes of a Transfer body; setup returns false for Transfer when this is null.
     */
    private byte[] content;
    private String fileName;
    private long fileSize;
    private String md5;
    private String sha256;
    private long fileSeq;
    /**
     * Read and written for Upload, Download and Transfer, right after fileSeq.
     */
    private long position;
    /**
     * Read and written only for Result, as a 16-bit value placed before fileSeq.
     */
    private int resultID;
    private String mimeType;
    private long expireTimestamp;
    /**
     * Share body values, written as a count followed by each value; null is written as a count of
     * 0.
     */
    private long[] userSeqList;
    private List<FileInfo> fileList;

    public int getFunctionID() {
        return functionID;
    }

    public void setFunctionID(int value) {
        functionID = value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int value) {
        errorCode = value;
    }

    public int getResultID() {
        return resultID;
    }

    public void setResultID(int resultID) {
        this.resultID = resultID;
    }

    public long getFileSeq() {
        return fileSeq;
    }

    public void setFileSeq(long fileSeq) {
        this.fileSeq = fileSeq;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public String getMD5() {
        return md5;
    }

    public void setMD5(String md5) {
        this.md5 = md5;
    }

    public String getSHA256() {
        return sha256;
    }

    public void setSHA256(String sha) {
        this.sha256 = sha;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public long[] getUserSeqList() {
        return userSeqList;
    }

    public void setUserSeqList(long[] userSeqList) {
        this.userSeqList = userSeqList;
    }

    public List<FileInfo> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileInfo> fileList) {
        this.fileList = fileList;
    }

    /**
     * Unlike the other packet classes, a wrong service ID or version does not throw. The
     * constructor logs it, leaves function and error at 0 (None) and returns with no body read, so
     * functionID 0 is the sign of a rejected header.
     */
    public OZFCargoCompany(byte[] payload) {
        super(payload);
        try {
            if (getUInt16() != OZFCargoCompanyID) {
                logger.severe("Invalid service ID");
                functionID = 0;
                errorCode = 0;
                return;
            }
            if (getUInt16() != OZFCargoCompanyVersion) {
                logger.severe("Mismatch protocol version");
                functionID = 0;
                errorCode = 0;
                return;
            }
            functionID = getUInt16();
            errorCode = getUInt16();

            if (functionID == OZFCargoCompanyFunctionIDUploadRequest) {
                fileName = getString();
                fileSize = getNumber();
                // Hashes are lowercased on read, so any comparison against them should use
                // lowercase text.
                md5 = getString().toLowerCase();
                sha256 = getString().toLowerCase();
            } else if (functionID == OZFCargoCompanyFunctionIDUpload) {
                // Upload and Download share the same body layout: fileSeq, then position.
                fileSeq = getNumber();
                position = getNumber();
            } else if (functionID == OZFCargoCompanyFunctionIDDownload) {
                fileSeq = getNumber();
                position = getNumber();
            } else if (functionID == OZFCargoCompanyFunctionIDTransfer) {
                fileSeq = getNumber();
                position = getNumber();
                content = getBytes();
            } else if (functionID == OZFCargoCompanyFunctionIDCancel) {
                fileSeq = getNumber();
            } else if (functionID == OZFCargoCompanyFunctionIDResult) {
                // Result carries the longest body: resultID, fileSeq, name, size, MIME type,
                // expiry and both hashes, in the order setup writes them.
                resultID = getUInt16();
                fileSeq = getNumber();
                fileName = getString();
                fileSize = getNumber();
                mimeType = getString();
                expireTimestamp = getNumber();
                md5 = getString().toLowerCase();
                sha256 = getString().toLowerCase();
            } else if (functionID == OZFCargoCompanyFunctionIDRemove) {
                fileSeq = getNumber();
            } else if (functionID == OZFCargoCompanyFunctionIDShare) {
                fileSeq = getNumber();
                long userCount = getNumber();
                // A negative count becomes an IOException, so the catch below clears the function
                // and sets the error.
                if (userCount < 0) {
                    throw new IOException("Invalid user count");
                }
                // Values are gathered in a list and then copied to a primitive array. For example,
                // a count of 2 followed by 7 and 9 gives userSeqList {7, 9}.
                List<Long> userSeqs = new ArrayList<>();
                for (long idx = 0; idx < userCount; ++idx) {
                    userSeqs.add(getNumber());
                }
                userSeqList = new long[userSeqs.size()];
                for (int idx = 0; idx < userSeqList.length; ++idx) {
                    userSeqList[idx] = userSeqs.get(idx);
                }
            } else if (functionID == OZFCargoCompanyFunctionIDList) {
                // A zero or negative fileCount skips the loop, leaving an empty but non-null list.
                long fileCount = getNumber();
                fileList = new ArrayList<>();
                // idx is an int compared with the long count. Each pass reads one entry's seven
                // fields in Result's order, without resultID.
                for (int idx = 0; idx < fileCount; ++idx) {
                    long _fileSeq = getNumber();
                    String _fileName = getString();
                    long _fileSize = getNumber();
                    String _mimeType = getString();
                    long _expireTimestamp = getNumber();
                    String _md5 = getString().toLowerCase();
                    String _sha256 = getString().toLowerCase();
                    // FileInfo is an inner class, so each entry is created against this packet
                    // instance.
                    FileInfo info = new FileInfo(_fileSeq, _fileName, _fileSize, _mimeType, _expireTimestamp, _md5, _sha256);
                    fileList.add(info);
                }
            } else if (functionID == OZFCargoCompanyFunctionIDStat) {
                fileSeq = getNumber();
            }
        } catch (IOException e1) {
            logger.severe("Exception on Minions constructor");
            logger.log(Level.SEVERE, e1.getMessage(), e1);
            // Fields read before the failure keep their values; the function is cleared and the
            // error set.
            functionID = 0;
            errorCode = OZFCargoCompanyErrorCodeValue;
        }
    }

    /**
     * One entry of a List body, with no setters, so its values are fixed once built. As a
     * non-static inner class, code elsewhere needs an enclosing packet to create one, for example
     * packet.new FileInfo(...).
     */
    public class FileInfo {
        private long fileSeq;
        private String fileName;
        private long fileSize;
        private String mimeType;
        private long expireTimestamp;
        private String md5;
        private String sha256;

        public FileInfo(long fileSeq, String fileName, long fileSize,
                        String mimeType, long expireTimestamp,
                        String md5, String sha256) {
            this.fileSeq = fileSeq;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.mimeType = mimeType;
            this.expireTimestamp = expireTimestamp;
            this.md5 = md5;
            this.sha256 = sha256;
        }

        public long getFileSeq() {
            return fileSeq;
        }

        public String getFileName() {
            return fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getExpireTimestamp() {
            return expireTimestamp;
        }

        public String getMD5() {
            return md5;
        }

        public String getSHA256() {
            return sha256;
        }
    }

    /**
     * Only functionID, errorCode and content are set here. Every other member starts at Java's
     * default of 0 or null, so the fields the chosen function's body needs must be set before
     * setup.
     */
    public OZFCargoCompany() {
        super();
        functionID = 0;
        errorCode = OZFCargoCompanyErrorCodeNone;
        content = null;
    }

    /**
     * Writes the header and then the body for functionID, returning true. It returns false when a
     * put throws IOException, when UploadRequest has no fileName, or when Transfer has no content.
     * Those two checks run after the header is already put. A function outside the constants gets
     * a header with no body.
     */
    @Override
    protected boolean setup () {
        try {
            putUInt16(OZFCargoCompanyID);
            putUInt16(OZFCargoCompanyVersion);
            putUInt16(functionID);
            putUInt16(errorCode);

            if (functionID == OZFCargoCompanyFunctionIDUploadRequest) {
                if (fileName == null) {
                    return false;
                }
                putString(fileName);
                putNumber(fileSize);
                // UploadRequest writes the hashes as stored, while Result and List lowercase them
                // first.
                putString(md5);
                putString(sha256);
            } else if (functionID == OZFCargoCompanyFunctionIDUpload) {
                putNumber(fileSeq);
                putNumber(position);
            } else if (functionID == OZFCargoCompanyFunctionIDDownload) {
                putNumber(fileSeq);
                putNumber(position);
            } else if (functionID == OZFCargoCompanyFunctionIDTransfer) {
                if (content == null) {
                    return false;
                }
                putNumber(fileSeq);
                putNumber(position);
                putBytes(content);
            } else if (functionID == OZFCargoCompanyFunctionIDCancel) {
                putNumber(fileSeq);
            } else if (functionID == OZFCargoCompanyFunctionIDResult) {
                // For Result, md5 and sha256 must be non-null because they are lowercased before
                // writing. A NullPointerException from them is not caught by the IOException
                // handler.
                putUInt16(resultID);
                putNumber(fileSeq);
                putString(fileName);
                putNumber(fileSize);
                putString(mimeType);
                putNumber(expireTimestamp);
                putString(md5.toLowerCase());
                putString(sha256.toLowerCase());
            } else if (functionID == OZFCargoCompanyFunctionIDRemove) {
                putNumber(fileSeq);
            } else if (functionID == OZFCargoCompanyFunctionIDShare) {
                putNumber(fileSeq);
                // A null userSeqList is sent as an empty list. The count goes first so the reader
                // knows how many values follow.
                int userCount = userSeqList == null ? 0 : userSeqList.length;
                putNumber(userCount);
                for (int idx = 0; idx < userCount; ++idx) {
                    putNumber(userSeqList[idx]);
                }
            } else if (functionID == OZFCargoCompanyFunctionIDList) {
                // fileList gets the same null handling. Each entry's fields follow the order the
                // payload constructor reads them, and each entry's hashes must be non-null.
                int fileCount = fileList == null ? 0 : fileList.size();
                putNumber(fileCount);
                for (int idx = 0; idx < fileCount; ++idx) {
                    FileInfo info = fileList.get(idx);
                    putNumber(info.getFileSeq());
                    putString(info.getFileName());
                    putNumber(info.getFileSize());
                    putString(info.getMimeType());
                    putNumber(info.getExpireTimestamp());
                    putString(info.getMD5().toLowerCase());
                    putString(info.getSHA256().toLowerCase());
                }
            } else if (functionID == OZFCargoCompanyFunctionIDStat) {
                putNumber(fileSeq);
            }
            return true;
        } catch (IOException e1) {
            logger.severe("Exception on CargoCompany setup");
            logger.log(Level.SEVERE, e1.getMessage(), e1);
        }
        return false;
    }
}
