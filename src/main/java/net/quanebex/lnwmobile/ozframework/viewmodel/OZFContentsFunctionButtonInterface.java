package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsFunctionButtonStatus;

/*
/// @brief 내용 기능 버튼 인터페이스
/// @details 내용 기능 버튼 관련 인터페이스입니다.
 */
public interface OZFContentsFunctionButtonInterface {
	
	/**
	 * 수정 버튼 상태 확인
	 * @return 버튼 활성화/비활성화/숨김 여부
	 */
	public OZFContentsFunctionButtonStatus getModifyButtonStatus();
	
	/**
	 * 삭제 버튼 상태 확인
	 * @return 버튼 활성화/비활성화/숨김 여부
	 */
	public OZFContentsFunctionButtonStatus getDeleteButtonStatus();

	/**
	 * 댓글 버튼 상태 확인
	 * @return 버튼 활성화/비활성화/숨김 여부
	 */
	public OZFContentsFunctionButtonStatus getCommentButtonStatus();
	
	/**
	 * 북마크 버튼 상태 확인
	 * @return 버튼 활성화/비활성화/숨김 여부
	 */
	public OZFContentsFunctionButtonStatus getBookmarkButtonStatus();
	
	/**
	 * 주소 복사 버튼 상태 확인
	 * @return 버튼 활성화/비활성화/숨김 여부
	 */
	public OZFContentsFunctionButtonStatus getURLCopyButtonStatus();
	
	/**
	 * 쓰기 버튼 상태 확인
	 * @return 버튼 활성화/비활성화/숨김 여부
	 */
	public OZFContentsFunctionButtonStatus getWriteButtonStatus();
	
	/**
	 * 답글 버튼 상태 확인
	 * @return 버튼 활성화/비활성화/숨김 여부
	 */
	public OZFContentsFunctionButtonStatus getReplyButtonStatus();
}
