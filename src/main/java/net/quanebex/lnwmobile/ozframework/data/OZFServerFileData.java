/*
 * Mutable record describing one file: sequence, path, MD5, size, MIME type and expiry timestamp.
 * createInstance returns an empty object, each field stays 0 or null until its setter is called,
 * and no setter validates its value.
 */
package net.quanebex.lnwmobile.ozframework.data;

public class OZFServerFileData{
	private long mSeq;
	private String mPath;
	private String mMD5;
	private long mSize;
	private String mMimeType;
	private long mExpireTimestamp;


	public static OZFServerFileData createInstance(){
		OZFServerFileData instance = new OZFServerFileData();

		return instance;
	}

	public void setExpireTimestamp(long expireTimestamp){
		mExpireTimestamp = expireTimestamp;
	}

	public void setMD5(String md5){
		mMD5 = md5;
	}

	public void setMimeType(String mimeType){
		mMimeType = mimeType;
	}

	public void setPath(String path){
		mPath = path;
	}

	public void setSeq(long seq){
		mSeq = seq;
	}

	public void setSize(long size){
		mSize = size;
	}

	public long getSeq(){
		return mSeq;
	}
	public String getPath(){
		return mPath;
	}
	public String getMD5(){
		return mMD5;
	}
	public long getSize(){
		return mSize;
	}
	public String getMimeType(){
		return mMimeType;
	}
	public long getExpireTimestamp(){
		return mExpireTimestamp;
	}
}
