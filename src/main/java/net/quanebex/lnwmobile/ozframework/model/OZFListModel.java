/*
 * Contract for list models paged per section type: request the next rows, count and read them by
 * index, remove a range or all rows, and reset. Implementations report each request's result to
 * their delegates asynchronously.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;

public abstract class OZFListModel extends OZFModel {
	
	public abstract boolean requestNextListOfSectionTypeAndRowCount(final OZFListSectionType sectionType, int rowCount);
	
	public abstract int getListDataCountOfSectionType(OZFListSectionType sectionType);
	public abstract OZFListData getListDataOfSectionTypeDataIndex(OZFListSectionType sectionType, int dataIndex);
	
	public abstract void removeListDataAllOfSectionType(OZFListSectionType sectionType);
	public abstract void removeListDataOfSectionTypeFromIndexRowCount(OZFListSectionType sectionType, int index, int rowCount);
	
	public abstract void resetListDataAndRequest();
	
}
