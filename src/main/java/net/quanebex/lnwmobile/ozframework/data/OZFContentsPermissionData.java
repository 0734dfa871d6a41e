/*
 * Decodes an eight-character permission string into eight boolean flags, one per character
 * position. The static factory runs the decoding once, and the getters only report the stored
 * flags. An instance made with the implicit public constructor, without the factory, has every
 * flag false.
 */
package net.quanebex.lnwmobile.ozframework.data;

public class OZFContentsPermissionData {
	private boolean mIsDeactivateAccess;
	private boolean mHasNoticeList;
	private boolean mIsWriteEnable;
	private boolean mIsReplyEnable;
	private boolean mIsHiddenEnable;
	private boolean mIsCommentEnable;
	private boolean mIsInsertMapEnable;
	private boolean mIsBookmarkEnable;
	
	/**
	 * Returns no instance when init throws IllegalArgumentException, which happens for null or any
	 * length other than 8.
	 */
	public static OZFContentsPermissionData createInstanceWithPermissionString(String permissionString) {
		
		OZFContentsPermissionData newInstance = new OZFContentsPermissionData();
		newInstance.init(permissionString);
		return newInstance;
	}
	
	private void init(String permissionString) {
		// For example, "70700000" sets deactivate-access and write-enable and clears the other six
		// flags. Any character other than '7', including '1', clears its flag.
		if (permissionString == null || permissionString.length() != 8) {
			throw new IllegalArgumentException("unexpected permission string");
		}
		
		// Each of the eight characters is a flag; '7' means it is set
		mIsDeactivateAccess = permissionString.charAt(0) == '7';
		mHasNoticeList = permissionString.charAt(1) == '7';
		mIsWriteEnable = permissionString.charAt(2) == '7';
		mIsReplyEnable = permissionString.charAt(3) == '7';
		mIsHiddenEnable = permissionString.charAt(4) == '7';
		mIsCommentEnable = permissionString.charAt(5) == '7';
		mIsInsertMapEnable = permissionString.charAt(6) == '7';
		mIsBookmarkEnable = permissionString.charAt(7) == '7';
	}
	
	public boolean isDeactivateAccess() {
		return mIsDeactivateAccess;
	}
	
	public boolean hasNoticeList() {
		return mHasNoticeList;
	}
	
	public boolean isWriteEnable() {
		return mIsWriteEnable;
	}
	
	public boolean isReplyEnable() {
		return mIsReplyEnable;
	}
	
	public boolean isHiddenEnable() {
		return mIsHiddenEnable;
	}
	
	public boolean isCommentEnable() {
		return mIsCommentEnable;
	}
	
	public boolean isInsertMapEnable() {
		return mIsInsertMapEnable;
	}
	
	public boolean isBookmarkEnable() {
		return mIsBookmarkEnable;
	}
	
}
