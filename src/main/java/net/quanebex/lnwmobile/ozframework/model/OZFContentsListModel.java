/*
 * Base for content list models. It narrows the list item getter to OZFContentsListData and holds
 * an owner id and a language code that subclasses read when building query arguments. Each
 * subclass names its own content type.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsListData;

public abstract class OZFContentsListModel extends OZFDimensionListModel {
	
	@Override
	public OZFContentsListData getListDataOfSectionTypeDataIndex(
			OZFListSectionType listSectionType, int listDataIndex) {
		// The cast throws ClassCastException if the stored item is not an OZFContentsListData.
		return (OZFContentsListData) super.getListDataOfSectionTypeDataIndex(listSectionType, listDataIndex);
	}
	
	private String mOwnerID = "";

	public void setOwnerID(String ownerID) {
		mOwnerID = ownerID;
	}

	public String getOwnerID() {
		return mOwnerID;
	}

	// 기본적으로 영어를 사용합니다.
	private String mLanguageCode = "en";

	public void setLanguageCode(String languageCode) {
		this.mLanguageCode = languageCode;
	}

	public String getLanguageCode() {
		return mLanguageCode;
	}
	
	public abstract OZFContentsType getContentsType();

}
