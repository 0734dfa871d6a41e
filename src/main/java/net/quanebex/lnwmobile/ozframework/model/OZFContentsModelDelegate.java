/*
 * Callbacks through which OZFContentsModel and its subclasses report data read, posting, delete
 * and editor-XML outcomes, each passing the sending model and an error type.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFContentsModelDelegate extends OZFContentsListModelDelegate {

	public void contentsModelDidReceiveDataWithErrorType(OZFContentsModel sender, OZFModelErrorType errorType);
	public void contentsModelDidReceivePostingContentDataWithErrorType(OZFContentsModel sender, OZFModelErrorType errorType);
	public void contentsModelDidReceiveDeleteWithErrorType(OZFContentsModel sender, OZFModelErrorType errorType);
	public void contentsModelDidReceiveEditorXMLWithErrorType(OZFContentsModel sender, OZFModelErrorType errorType);

}
