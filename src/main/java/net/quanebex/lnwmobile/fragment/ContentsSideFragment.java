package net.quanebex.lnwmobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.Random;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.UIUtil;

/**
 * ContentsSideFragment (사이드 메뉴)
 */
public class ContentsSideFragment extends Fragment {
	/** 상태(갱신 아이콘 : 숨김) */
	private static final int REFRESH_ICON_HIDDEN = 0;
	/** 상태(갱신 아이콘 : 기본) */
	private static final int REFRESH_ICON_NORMAL = 1;
	/** 상태(갱신 아이콘 : 닫기) */
	private static final int REFRESH_ICON_CLOSE = 3;
	/** 상태(갱신 아이콘 : 사용 안함) */
	private static final int REFRESH_ICON_DISABLED = 4;

	// ================================================
	//   멤버
	// ================================================
	// Child views
	/** 사이드 바 */
	private View mLayout;
	/** 갱신 */
	private ImageView mIvRefresh;
	/** 화살표 */
	private ImageView mIvAllow;
	/** 축소 */
	private ImageView mIvMinus;
	/** 확대 */
	private ImageView mIvPlus;
	/** 서브 메뉴 (열거나 toggle하기위한 메뉴) */
	private ImageView mIvSubmenu = null;
	/** 검색 */
	private ImageView mIvSearch;
	/** 캐릭터 아이콘 */
	private ImageView mIvCharactor;
	/** 채널 제목 */
	private TextView mTvTitle;
	/** 토글 영역 */
	private View mBtnToggle;
	/** 채널 검색 텍스트 입력 필드 */
	private EditText mEtKeyword;
	/** 갱신 버튼용 애니메이션 */
	private AnimationDrawable mAnimationRefresh;

	// 사이드 바의 slide 상태 (열림/닫힘)
	private boolean mIsSlideOpened = false;
	// 사이드 바의 메뉴 모드. true일 경우 컨텐츠가 전면이다.
	private boolean mIsSideBarFrontMode = false;
	// 확대/축소 사용 여부
	private boolean mIsZoomEnable;
	// 메뉴 리스트 fragment
	private ContentsMenuListFragment mMenuListFragment = null;
	// 등록된 검색 fragment
	private ContentsSearchListFragment mSearchListFragment = null;

	// ================================================
	//   Listeners
	// ================================================
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Global.Broadcast.side_on_opened)) {
				// 사이드 바가 열렸을 때 처리한다.
				mIsSlideOpened = true;
				updateSideBar();
			}

			else if (intent.getAction().equals(Global.Broadcast.side_on_closed)) {
				// 사이드 바가 닫혔을 때 처리한다.
				mIsSlideOpened = false;
				updateSideBar();
				// The keyboard is dismissed when the side closes, since the keyword field is no
				// longer in use.
				UIUtil.hideKeyboard(getActivity());
			}

			else if (action.equals(Global.Broadcast.side_set_title)) {
				// 상단 title을 변경해준다.
				String title = intent.getStringExtra("title");
				mTvTitle.setText(title);
			}

			else if (action.equals(Global.Broadcast.contents_front_on_opened)) {
				// 컨텐츠가 전면으로 왔을 경우 처리한다.
				changeSideBarContentsFrontMode();
			}

			else if (action.equals(Global.Broadcast.contents_front_close)) {
				// 컨텐츠가 전면인 상태에서 닫기가 실행되었을 경우 처리한다.
				changeSideBarNormalMode();
			}

			else if (action.equals(Global.Broadcast.side_menu_updated)) {
				// 사이드 메뉴 구성이 변경되었을 경우 처리한다.
				// refresh
				refresh();
				// open
				getActivity().sendBroadcast(new Intent(Global.Broadcast.side_open));
			}

			else if (action.equals(Global.Broadcast.contents_on_refresh_finished)) {
				// 갱신 Animation을 멈춘다.
				if (mAnimationRefresh != null) {
					mAnimationRefresh.stop();
					// After stopping, the animation goes back to its first frame so the icon does
					// not freeze mid-spin.
					mAnimationRefresh.selectDrawable(0);
				}

				//임의로 캐릭터를 보여줄 경우
				boolean showRandomIcon = intent.getBooleanExtra("showRandomIcon", false);
				if(showRandomIcon){
					showRandomIcon();
				}
			}

			else if (Global.Broadcast.side_zoom_enable.equals(action)) {
				// 확대/축소를 활성화한다.
				mIsZoomEnable = true;
				updateSideBar();
			}

			else if (Global.Broadcast.side_zoom_disable.equals(action)) {
				// 확대/축소를 비활성화한다.
				mIsZoomEnable = false;
				updateSideBar();
			}
			
			else if (Global.Broadcast.menu_reload.equals(action)){
				// 사이드 메뉴 갱신
				refresh();
			}
		}
	};

	// ================================================
	//   Core methods
	// ================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Init xml
		mLayout = inflater.inflate(R.layout.fragment_side, container, false);

		// Init
		if (savedInstanceState != null) {
			// On recreation the fragment manager restores child fragments by tag. Re-linking them
			// here keeps moveMenuList from adding a second "menu" fragment. The tags must match
			// the ones used in moveMenuList and moveSearchList.
			mMenuListFragment = (ContentsMenuListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("menu");
			mSearchListFragment = (ContentsSearchListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("search");
		}

		// Getting child views
		mIvCharactor = (ImageView) mLayout.findViewById(R.id.iv_charactor);
		mEtKeyword = (EditText) mLayout.findViewById(R.id.et_keyword);
		mIvSearch = (ImageView) mLayout.findViewById(R.id.iv_search);
		
		//캐릭터 아이콘 감추기
		mIvCharactor.setVisibility(View.GONE);
		
		//검색어입력 에디트를 위한 리스너 활성
		mEtKeyword.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// 검색 키 입력시 검색 실행
				switch (actionId)
				{
				// Returning true consumes the search action. Other actions fall through to default
				// handling.
				case EditorInfo.IME_ACTION_SEARCH:
					moveSearchList();
					return true;
				default:
					return false;
				}
			}
		});
		mIvSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveSearchList();

				// 연속 클릭으로 인한 search 중복 수행을 방지하기 위해, 1초간 버튼을 disable 처리
				mIvSearch.setEnabled(false);
				// The fragment may be detached before the second passes, so the re-enable is
				// skipped when there is no activity.
				mIvSearch.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null)
							return;
						mIvSearch.setEnabled(true);
					}
				}, 1000);
			}
		});

		mTvTitle = (TextView) mLayout.findViewById(R.id.tv_title);
		mIvRefresh = (ImageView) mLayout.findViewById(R.id.iv_refresh);
		mIvAllow = (ImageView) mLayout.findViewById(R.id.iv_allow);
		mIvMinus = (ImageView) mLayout.findViewById(R.id.iv_minus);
		mIvPlus = (ImageView) mLayout.findViewById(R.id.iv_plus);
		mIvSubmenu = (ImageView) mLayout.findViewById(R.id.iv_submenu);
		mBtnToggle = mLayout.findViewById(R.id.btn_toggle);

		// Set style, values
		mIvRefresh.setBackgroundResource(R.drawable.frame_refresh);
		mAnimationRefresh = (AnimationDrawable) mIvRefresh.getBackground();
		
		// 갱신 버튼
		mIvRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (mAnimationRefresh != null)
					mAnimationRefresh.start();

				// broadcast 를 전송한다.
				Intent intent = new Intent(Global.Broadcast.side_refresh_action);
				getActivity().sendBroadcast(intent);

				// 연속 클릭으로 인한 reload 중복 수행을 방지하기 위해, 1초간 버튼을 disable 처리
				mIvRefresh.setEnabled(false);
				mIvRefresh.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null)
							return;

						// The tag holds the last type passed to setRefreshIcon. The button is
						// re-enabled only if that state is still NORMAL or CLOSE, so a switch to
						// DISABLED or HIDDEN during the one-second wait keeps it off.
						int type = (Integer) mIvRefresh.getTag();
						if (type == REFRESH_ICON_NORMAL || type == REFRESH_ICON_CLOSE)
							mIvRefresh.setEnabled(true);
					}
				}, 1000);
			}
		});
		mIvSubmenu.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// broadcast 를 전송한다.
				if (mIsSideBarFrontMode) {
					Intent intent = new Intent(Global.Broadcast.contents_front_close_confirm);
					getActivity().sendBroadcast(intent);
				} else {
					Intent intent = new Intent(Global.Broadcast.submenu_toggle);
					getActivity().sendBroadcast(intent);
				}
			}
		});
		mIvPlus.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// broadcast 를 전송한다.
				Intent intent = new Intent(Global.Broadcast.side_plus_action);
				getActivity().sendBroadcast(intent);
			}
		});
		mIvMinus.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// broadcast 를 전송한다.
				Intent intent = new Intent(Global.Broadcast.side_minus_action);
				getActivity().sendBroadcast(intent);
			}
		});
		mBtnToggle.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				getActivity().sendBroadcast(new Intent(Global.Broadcast.side_toggle));
			}
		});

		if (savedInstanceState != null) {
			String title = savedInstanceState.getString("title");
			mTvTitle.setText(title);
		}

		// BroadcastReceiver 를 등록한다
		IntentFilter filter = new IntentFilter();
		filter.addAction(Global.Broadcast.side_on_opened);
		filter.addAction(Global.Broadcast.side_on_closed);
		filter.addAction(Global.Broadcast.side_set_title);
		filter.addAction(Global.Broadcast.contents_on_refresh_finished);
		filter.addAction(Global.Broadcast.contents_front_on_opened);
		filter.addAction(Global.Broadcast.contents_front_close);
		filter.addAction(Global.Broadcast.side_menu_updated);
		filter.addAction(Global.Broadcast.side_zoom_enable);
		filter.addAction(Global.Broadcast.side_zoom_disable);
		filter.addAction(Global.Broadcast.menu_reload);
		// Registered in onCreateView and unregistered in onDestroy, both against the host
		// activity.
		getActivity().registerReceiver(mReceiver, filter);

		// Listen for layout completion
		ViewTreeObserver vto = mLayout.getViewTreeObserver();
		// This runs on every layout pass. The direct call below does nothing on first creation
		// because the layout has not been measured yet.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateSideBar();
			}
		});
		updateSideBar();

		// A menu list is created when the restored state did not include one, not only on first
		// creation.
		if (savedInstanceState == null || mMenuListFragment == null) {
			// 처음에 열린다.
			moveMenuList();
		}

		return mLayout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This is read back in onCreateView to restore the title after recreation.
		outState.putString("title", mTvTitle.getText().toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Global.IS_MENU_FIRST_SHOW = true;

		// BroadcastReceiver 를 해제한다.
		getActivity().unregisterReceiver(mReceiver);
	}

	public void showRandomIcon(){
		
		//display random icon
		Random random = new Random();
		// The value is 0 to 2, matching the three drawables below. Adding an image requires
		// raising this bound.
		int index = random.nextInt(3);
		
		int resId[] = new int[] {R.drawable.charactor1, R.drawable.charactor2, R.drawable.charactor3};
		mIvCharactor.setImageResource(resId[index]); 
		mIvCharactor.setVisibility(View.VISIBLE);
	}
	
	public void resetSearchForm(){
		//캐릭터 아이콘 감추기
		mIvCharactor.setVisibility(View.GONE);
		//검색어 입력창 비우기
		mEtKeyword.setText("");
	}
	
	/**
	 * 사이드 메뉴를 다시 display한다.
	 */
	public void refresh() {
		
		//search form reset
		resetSearchForm();
		
		// The search branch returns the side to the menu list. The other branch needs
		// mMenuListFragment to be non-null.
		if (mSearchListFragment != null) {
			// 검색 결과가 열려 있는 경우 닫고, 메뉴 fragment로 전환한다.
			moveMenuList();
		} else {
			// 메뉴 fragment를 갱신한다.
			mMenuListFragment.refresh();
		}
	}

	/**
	 * 메뉴 리스트를 display한다.
	 */
	private void moveMenuList() {
		// Replace fragment
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (mMenuListFragment == null) {
			// 메뉴 리스트가 없을 경우 새로 만든다.
			Bundle args = new Bundle();
			args.putBoolean("isSideOpened", mIsSlideOpened);

			mMenuListFragment = new ContentsMenuListFragment();
			mMenuListFragment.setArguments(args);

			transaction.add(R.id.frag_menu_list, mMenuListFragment, "menu");
		} else {
			mMenuListFragment.resetPosition();
		}

		// 기존 검색 fragment가 있을 경우 삭제한다.
		if(mSearchListFragment != null) {
			transaction.remove(mSearchListFragment);
			mSearchListFragment = null;
		}
		
		// The commit is applied asynchronously. updateSideBar relies only on the fields updated
		// above, not on the fragment being attached yet.
		transaction.commit();
		updateSideBar();
	}

	/**
	 * 키워드로 채널을 검색한 결과를 display한다.
	 */
	private void moveSearchList() {
		// 검색어로 검색한다.
		String keyword = mEtKeyword.getText().toString().trim();
		// An empty or blank keyword clears the field, refocuses it and shows a popup instead of
		// searching.
		if(keyword.isEmpty()) {
			mEtKeyword.setText("");
			mEtKeyword.requestFocus();
			Popup.show(Popup.Catalog.PopupInputSearchKeyword, null);
			return;
		}

		// 키보드를 제거한다.
		UIUtil.hideKeyboard(getActivity());

		// Replace fragment
		Bundle args = new Bundle();
		args.putString("keyword", keyword);

		// The previous result is removed in the same transaction, so the container never holds two
		// search lists.
		ContentsSearchListFragment oldSearchListFragment = mSearchListFragment;
		mSearchListFragment = new ContentsSearchListFragment();
		mSearchListFragment.setArguments(args);
		
		// mSearchListFragment is already set here, so while the side is open the refresh icon
		// switches to the close state before the transaction commits.
		updateSideBar();

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (oldSearchListFragment != null)
			transaction.remove(oldSearchListFragment);

		transaction
		.add(R.id.frag_menu_list, mSearchListFragment, "search")
		.commit();
	}

	/**
	 * 일반 모드로 전환된다.
	 */
	private void changeSideBarNormalMode() {
		mIsSideBarFrontMode = false;
		updateSideBar();
	}

	/**
	 * 컨텐츠가 전면일 경우 모드로 전환된다.
	 */
	private void changeSideBarContentsFrontMode() {
		mIsSideBarFrontMode = true;
		updateSideBar();
		// These are hidden after updateSideBar on purpose. Later updateSideBar calls, including
		// one from a layout pass, keep them hidden while front mode is on.
		mTvTitle.setVisibility(View.GONE);
		mIvAllow.setVisibility(View.GONE);
	}

	/**
	 * This makes no change until both the screen height and the measured layout height are
	 * non-zero. The global layout listener calls it again once the view has a real height.
	 */
	private void updateSideBar() {
		// 화면 높이나 레이아웃 높이를 알 수 없으면 처리하지 않는다.
		if (Global.METRICS_HEIGHT == 0 || mLayout.getHeight() == 0)
			return;

		// 갱신 버튼 영역을 확보할지 안할지 계산
		float ratio = (float) Global.METRICS_HEIGHT / (float) mLayout.getHeight();
		// The button area is kept only when the sidebar is nearly screen height. For example, a
		// 1920 screen over a 1400 layout gives 1.37, which is narrow, so refresh, title and arrow
		// are hidden. Over a 1600 layout it gives 1.2, which is square.
		boolean isNarrow = ratio > 1.3f;
		boolean isSuqare = !isNarrow;

		// 갱신 버튼 아이콘 상태를 설정해준다.
		int refreshIconType = isSuqare ? REFRESH_ICON_NORMAL : REFRESH_ICON_HIDDEN;

		if (refreshIconType == REFRESH_ICON_NORMAL) {
			// These overrides apply only when the layout is not narrow. Close is used while the
			// side is open on a search result. Disabled is used while the side is closed with
			// content in front.
			if (mIsSlideOpened && mSearchListFragment != null) // 검색 화면이 열려 있을 때
				refreshIconType = REFRESH_ICON_CLOSE;
			else if (mIsSlideOpened == false && mIsSideBarFrontMode == true) // 컨텐츠가 전면으로 나와 있을 때
				refreshIconType = REFRESH_ICON_DISABLED;
		}

		setRefreshIcon(refreshIconType);

		// 확대/축소 사용 여부
		boolean isZoomEnable = (mIsSideBarFrontMode == false && mIsSlideOpened == false && mIsZoomEnable);
		setZoomEnable(isZoomEnable);
		
		// submenu 아이콘은 사이드 바가 열려 있을 때 비활성화한다.
		mIvSubmenu.setEnabled(mIsSlideOpened == false);

		if (mIsSlideOpened == false && mIsSideBarFrontMode == true) {
			mIvSubmenu.setImageResource(R.drawable.btn_close);
		} else {
			mIvSubmenu.setImageResource(mIvSubmenu.isEnabled() ? R.drawable.btn_cm_show : R.drawable.btn_cm_show_off);
		}

		// 사이드 바 열림 상태에 따라 화살표 방향을 바꾼다.
		mIvAllow.setImageResource(mIsSlideOpened ? R.drawable.menu_arrow_right : R.drawable.menu_arrow_left);

		// Title과 화살표는 side bar가 좁아지면 안 보이게 한다.
		mTvTitle.setVisibility(isNarrow || mIsSideBarFrontMode ? View.GONE : View.VISIBLE);
		mIvAllow.setVisibility(isNarrow || mIsSideBarFrontMode ? View.GONE : View.VISIBLE);
	}

	/**
	 * Set refresh icon
	 */
	private void setRefreshIcon(int type) {
		switch (type) {
		case REFRESH_ICON_NORMAL:
			// Already normal: keep the running animation and the click lock as they are.
			if (Integer.valueOf(REFRESH_ICON_NORMAL).equals(mIvRefresh.getTag()))
				break;
			mIvRefresh.setEnabled(true);
			mIvRefresh.setBackgroundResource(R.drawable.frame_refresh);
			mAnimationRefresh = (AnimationDrawable) mIvRefresh.getBackground();
			if (mAnimationRefresh != null)
				mAnimationRefresh.stop();
			mIvRefresh.setVisibility(View.VISIBLE);
			break;

		case REFRESH_ICON_CLOSE:
			mIvRefresh.setEnabled(true);
			mIvRefresh.setBackgroundResource(R.drawable.btn_close);
			// The close state has no animation, so the start and stop calls on mAnimationRefresh
			// skip it.
			mAnimationRefresh = null;
			mIvRefresh.setVisibility(View.VISIBLE);
			break;

		case REFRESH_ICON_DISABLED:
			mIvRefresh.setEnabled(false);
			mIvRefresh.setBackgroundResource(R.drawable.btn_menu_refresh_off);
			mIvRefresh.setVisibility(View.VISIBLE);
			break;

		case REFRESH_ICON_HIDDEN:
			mIvRefresh.setEnabled(false);
			mIvRefresh.setVisibility(View.GONE);
			break;
		}
		// The refresh click handler reads this tag back after its one-second delay.
		mIvRefresh.setTag(type);
	}

	/**
	 * Set zoom icon
	 */
	private void setZoomEnable(boolean isEnabled) {
		if (isEnabled) {
			mIvPlus.setImageResource(R.drawable.btn_zoomin);
			mIvMinus.setImageResource(R.drawable.btn_zoomout);
			mIvPlus.setEnabled(true);
			mIvMinus.setEnabled(true);
		}
		else {
			mIvMinus.setImageResource(R.drawable.btn_zoomout_off);
			mIvPlus.setImageResource(R.drawable.btn_zoomin_off);
			mIvPlus.setEnabled(false);
			mIvMinus.setEnabled(false);
		}
	}
	
}
