/*
 * Callbacks through which OZFContentsCommentModel reports each comment request's outcome, with
 * None on success; delete also passes back the comment seq it targeted.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFContentsCommentModelDelegate extends OZFListModelDelegate {

	public void commentModelDidReceiveWriteWithErrorType(final OZFContentsCommentModel model, final OZFModelErrorType errorType);
	public void commentModelDidReceiveModifyWithErrorType(final OZFContentsCommentModel model, final OZFModelErrorType errorType);
	public void commentModelDidReceiveDeleteWithCommentSeqErrorType(final OZFContentsCommentModel model, final int commentSeq, final OZFModelErrorType errorType);
	public void commentModelDidReceiveReadWithErrorType(final OZFContentsCommentModel model, final OZFModelErrorType errorType);
}
