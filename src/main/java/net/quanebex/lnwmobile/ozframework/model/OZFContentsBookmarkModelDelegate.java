/*
 * Callback contract for bookmark results: one method reports an add outcome, the other a remove
 * outcome that echoes the content type and sequence, each with an error type where None marks
 * success.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

/**
 * 북마크 모델 델리게이트
 */
public interface OZFContentsBookmarkModelDelegate extends OZFListModelDelegate
{
    public void bookmarkModelDidReceiveAddBookmarkWithErrorType(OZFContentsBookmarkModel sender, OZFModelErrorType errorType);
    public void bookmarkModelDidReceiveRemoveBookmarkWithContentsTypeContentSeqErrorType(OZFContentsBookmarkModel sender, OZFContentsType contentsType, int contentSeq, OZFModelErrorType errorType);
}
