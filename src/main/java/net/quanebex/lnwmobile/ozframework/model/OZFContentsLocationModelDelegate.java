/*
 * Declares the callback through which the location model reports a marker request's outcome,
 * success or error, to its delegates.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFContentsLocationModelDelegate extends
		OZFContentsListModelDelegate {
	void locationModelDidReceiveMarkerOnceWithErrorType(OZFContentsLocationModel contentsLocationModel , OZFModelErrorType errorType);
}
