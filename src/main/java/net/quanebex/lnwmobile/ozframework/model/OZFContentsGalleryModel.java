/*
 * Pages through image gallery entries. For the Common section it names the list query, and it
 * builds positional arguments from row count, offset and language code. Each result row becomes
 * OZFContentsListData tagged as ImageGallery.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;

public class OZFContentsGalleryModel extends OZFContentsListModel {
	private static final String TAG = OZFContentsGalleryModel.class.getSimpleName();
	
	@Override
	public String getQueryIDOfListSectionType(
			OZFListSectionType listSectionType) {
		if(listSectionType == OZFListSectionType.Common)
			return "LNWMOBI0SCT080";
		else
			Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
		
		return null;
	}

	@Override
	public String[] getArgumentsByQueryIDWithRowCountWithOffset(
			String queryID, int rowCount, int offset) {
		// Three arguments, unlike the FAQ model's four. For example, rowCount 10, offset 0 and
		// language "en" give {"10","0","en"}.
		return new String[] { Integer.toString(rowCount), Integer.toString(offset), getLanguageCode() };
	}

	@Override
	public OZFListData createListDataByResultRowArray(
			String[] listResultRowArray) {
		return OZFContentsListData.createInstanceWithResultRowwithContentsType(listResultRowArray, OZFContentsType.ImageGallery);
	}

	public static OZFContentsGalleryModel createInstance() {
		return new OZFContentsGalleryModel();
	}

	@Override
	public OZFContentsType getContentsType() {
		return OZFContentsType.ImageGallery;
	}
}
