/*
 * Callback through which a list model reports, per section type, that a request finished and with
 * which error type.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFListModelDelegate extends OZFModelDelegate {
	void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType sectionType, OZFModelErrorType errorType);
}
