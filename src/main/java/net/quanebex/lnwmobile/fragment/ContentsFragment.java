/*
 * Hosts the main content area, which has three parts: a ViewPager of page fragments keyed by depth
 * in mDepthContents, a sliding side menu, and a modal "front" slot for editors. Most navigation
 * arrives as broadcasts to mReceiver. For a contents_move request, the receiver builds the
 * fragment named by the "serial" extra and either places it in the front slot or puts it at a
 * depth. In the depth case it first calls clearFromDepth, then notifies the adapter, then calls
 * goDepth. Floating submenu buttons read a status tag set by contents_floating_button_update.
 * Enabled buttons send requests built from the current content fields. onCreateView registers the
 * receiver and restores saved state, onSaveInstanceState saves that state, and onDestroy
 * unregisters the receiver.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.UIUtil;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;
import net.quanebex.lnwmobile.widget.SlidingView;

/**
 * As an OZFViewModelDelegate its one callback only refreshes the pager adapter; the depth map,
 * submenu fields and receiver declared further down are shared by all the listeners built in
 * onCreateView.
 */
public class ContentsFragment extends Fragment implements OZFViewModelDelegate{
	private static final String TAG = "ContentsFragment";

	/**
	 * Serial values carried in the "serial" extra of contents_move; CONTENTS_ROOT also doubles as
	 * depth key 0, and as a serial it matches a case that does nothing.
	 */
	public static final int CONTENTS_ROOT = 0;
	public static final int CONTENTS_CONTENT_LIST = 1;
	public static final int CONTENTS_CONTENT_READ = 2;
	public static final int CONTENTS_CONTENT_WRITE = 3;
	public static final int CONTENTS_CONTENT_MODIFY = 4;
	/**
	 * Gallery, schedule, bookmark and ticket serials are handled by the same switch in mReceiver
	 * and place their fragments at depth 0 (lists) or depth 1 (reads).
	 */
	public static final int CONTENTS_GALLERY_LIST = 16;
	public static final int CONTENTS_GALLERY_READ = 17;
	public static final int CONTENTS_EVENT = 32;
	public static final int CONTENTS_CONTENT_COMMENT_WRITE = 33;
	public static final int CONTENTS_BOOKMARK_LIST = 49;
	public static final int CONTENTS_SCHEDULE_LIST = 50;
	public static final int CONTENTS_SCHEDULE_READ = 51;
	public static final int CONTENTS_TICKET_RECEIVE_LIST = 65;
	public static final int CONTENTS_TICKET_RECEIVE_READ = 66;
	public static final int CONTENTS_QR_EVENT = 153;


	/**
	 * Status values stored as the tag of each submenu ImageView: both negative values make a click
	 * show the activation popup, 0 does nothing, 1 shows the enabled image and 2 shows the active
	 * image.
	 */
	public static final int FLOATING_BUTTON_DISABLE_NEEDS_ACTIVATED = -1;
	public static final int FLOATING_BUTTON_DISABLE_NOT_PERMIT = -2;
	public static final int FLOATING_BUTTON_DISABLE = 0;
	public static final int FLOATING_BUTTON_ENABLE = 1;
	public static final int FLOATING_BUTTON_ENABLE_ON = 2;


	// 페이지 전환 효과
	private static class DepthPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View view, float position) {
			// position is the page's offset from the centred page: -1 is one full width to the
			// left, 0 is centred, 1 is one width to the right.
			int pageWidth = view.getWidth();

			final float SCALE_AMOUNT = 0.05f;
			final float oversize = 0.3f;

			if (position < -1) {
				// This page is way off-screen to the left
				view.setAlpha(0f);
			}
			else if  (position <= 0) {
				view.setAlpha(1f);

				// Position is between -1.0F and 0.0, the front depth one is coming in or out.
				view.setTranslationX(pageWidth * -position);

				// Shrinking happens only in the last 30% of the exit (position below -0.7); at
				// -0.85, (0.15 / 0.3) = 0.5, so scale = 1 - 0.5 * 0.05 = 0.975, reaching 0.95 at
				// -1.
				if(position + 1 < oversize) {
					float scale = 1 - ((1 - ((position + 1) / oversize)) * SCALE_AMOUNT);
					view.setScaleX(scale);
					view.setScaleY(scale);
				}
				else {
					view.setScaleX(1);
					view.setScaleY(1);
				}
			}
			else if (position <= 1) { // (0,1]
				// Pages coming from the right get full alpha but no translation or scale change,
				// so they slide in normally over the page beneath.
				view.setAlpha(1f);
			}
			else {
				// This page is off-screen to the right
				view.setAlpha(0f);
			}
		}
	}

	//변수

	private SlidingView mLayout = null;
	private ViewPager mViewPager = null;

	/**
	 * Data of the list opened at depth 0; root-list moves set it and read moves pass it on as
	 * "listContentsElementData". It is saved and restored across recreation.
	 */
	private OZFContentsElementData mListContentsElementData = null;
	/**
	 * Data of whatever is currently shown; the modify, write, reply, comment and bookmark buttons
	 * send it with their requests.
	 */
	private OZFContentsElementData mCurrentContentsElementData = null;
	/**
	 * Sequence number of the post being read; root lists and gallery reads reset it to 0, and
	 * buttons send it as the post or parent sequence.
	 */
	private int mCurrentContentSeq = 0;
	/**
	 * Set from the list move's "isEnableHidden" extra or from content_setdata; the write button
	 * forwards it as "isHidden".
	 */
	private boolean mCurrentContentIsEnableHidden = false;
	/**
	 * Hidden flag of the post being read, taken from "postIsHidden" or content_setdata; the reply
	 * button forwards it as "isHidden".
	 */
	private boolean mCurrentContentIsHidden = false;

	//Animation을 위한
	private boolean isBlankFragment = false;
	/**
	 * Overshoot tension 1.5 makes the submenu rows spring slightly past their end position when
	 * they appear.
	 */
	private Interpolator mShowInterpolator = new OvershootInterpolator(1.5f);
	private Interpolator mHideInterpolator = null;
	/**
	 * Fires 800 ms after a show or hide starts to mark the animation finished; replaced on each
	 * start and cancelled by clearSubmenu.
	 */
	private Timer mAnimationEndTimer = null;
	/**
	 * Gate set while a show or hide animation runs; hideSubmenu, showSubmenu, the dark-background
	 * tap and submenu_toggle all return early while it is true.
	 */
	private boolean mIsSubmenuAnimating = false;


	/**
	 * Hands this fragment to MainActivity so the activity can reach it; other host types are
	 * simply not told.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if(context instanceof MainActivity){
			((MainActivity)context).setContentsFragment(this);
		}
	}

	/**
	 * Only these three values are read back in onCreateView; after recreation
	 * mCurrentContentIsEnableHidden, mCurrentContentIsHidden and mDepth start from their defaults.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("ContentsFragment::listContentsElementData", mListContentsElementData);
		outState.putSerializable("ContentsFragment::contentsElementData", mCurrentContentsElementData);
		// The int is boxed to an Integer here, which is why onCreateView casts the Serializable
		// back to Integer.
		outState.putSerializable("ContentsFragment::contentSeq", mCurrentContentSeq);
	}

	/**
	 * Order matters: state is restored before the layout is built, the adapter and the submenu
	 * must exist before clearSubmenu, and the depth 0 placeholder must be in the map before the
	 * adapter is notified.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		//saveInstanceState 정보 처리
		if(savedInstanceState != null){
			//savedInstanceState가 있을 경우 남아 있는 프래그먼트를 다시 찾음
			mFrontFragment = getActivity().getSupportFragmentManager().findFragmentByTag("front");
			// Looks up the fragments kept by the activity's FragmentManager after recreation,
			// using the same "front", "side" and "messagebar" tags passed to replace.
			mSideFragment = (ContentsSideFragment)getActivity().getSupportFragmentManager().findFragmentByTag("side");
			mMessageBarFragment = (ContentsMessageBarFragment)getActivity().getSupportFragmentManager().findFragmentByTag("messagebar");

			//저장해 둔 상태 복원
			mListContentsElementData = (OZFContentsElementData) savedInstanceState.getSerializable("ContentsFragment::listContentsElementData");
			mCurrentContentsElementData = (OZFContentsElementData) savedInstanceState.getSerializable("ContentsFragment::contentsElementData");
			mCurrentContentSeq = (Integer)savedInstanceState.getSerializable("ContentsFragment::contentSeq");
		}

		//랜더링
		mLayout = (SlidingView) inflater.inflate(R.layout.fragment_contents, container, false);
		mLayout.setSlideMargin((int)getResources().getDimension(R.dimen.fragment_menu_title_width));
		mLayout.setOnlyMarginTouch(true);
		// Turns drawer events into broadcasts; this fragment's own receiver handles side_on_opened
		// by clearing the submenu.
		mLayout.setOnDrawerListener(new SlidingView.OnDrawerListener() {
			@Override
			public void onOpened() {
				Intent on_opened = new Intent(Global.Broadcast.side_on_opened);
				getActivity().sendBroadcast(on_opened);
			}

			@Override
			public void onClosed() {
				Intent on_closed = new Intent(Global.Broadcast.side_on_closed);
				getActivity().sendBroadcast(on_closed);

			}
		});
		// The drawer starts closed on every view creation, including after recreation.
		mLayout.close();

		//Adapter 생성
		mFragmentAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return mDepthContents.get(position);
			}

			@Override
			public int getCount() {
				return mDepthContents.size();
			}

			// A fragment still in the map keeps its page, while one dropped by clearFromDepth gets
			// POSITION_NONE. The pager then destroys that page on the next notifyDataSetChanged;
			// for example, an old read fragment is destroyed after a list move clears depth 1.
			@Override
			public int getItemPosition(Object object) {
				for(Map.Entry<Integer, ContentsActionFragment> entry : mDepthContents.entrySet()) {
					ContentsActionFragment frag = entry.getValue();
					if(frag != null && frag.equals(object)) return POSITION_UNCHANGED;
				}
				return POSITION_NONE;
			}
		};

		//컨텐츠 페이지 생성
		mViewPager = (ViewPager)mLayout.findViewById(R.id.vf_pager);
		// Keeping up to 10 pages alive on each side means the depth pages are not destroyed and
		// rebuilt while moving between them.
		mViewPager.setOffscreenPageLimit(10);
		mViewPager.setPageTransformer(false, new ContentsFragment.DepthPageTransformer());
		mViewPager.setAdapter(mFragmentAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			// Fires for both swipes and setCurrentItem; it records the depth and activates only
			// the fragment at that depth, compared by identity, while deactivating every other
			// page.
			@Override
			public void onPageSelected(int position) {
				mDepth = position;

				ContentsActionFragment select = mDepthContents.get(mDepth);
				Iterator<ContentsActionFragment> valueIt = mDepthContents.values().iterator();
				while(valueIt.hasNext()){
					ContentsActionFragment content = valueIt.next();
					if(content == select){
						content.onActive();
					}
					else{
						content.onDeactive();
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		//서브 메뉴 생성
		mSubmenuLayout = (RelativeLayout)mLayout.findViewById(R.id.layout_submenu);
		mLayoutSubmenu1 = (LinearLayout)mLayout.findViewById(R.id.layout_submenu1);
		mLayoutSubmenu2 = (LinearLayout)mLayout.findViewById(R.id.layout_submenu2);
		mLayoutSubmenu3 = (LinearLayout)mLayout.findViewById(R.id.layout_submenu3);
		// The dark background sits behind the submenu rows and fades with them.
		mViewDarkBG = mLayout.findViewById(R.id.view_darkbg);

		// Tapping outside the rows runs the animated hide, but not while another show or hide is
		// still running.
		mViewDarkBG.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mIsSubmenuAnimating) return;

				hideSubmenu();
			}
		});
		ImageView iv_share = (ImageView)mLayout.findViewById(R.id.iv_share);
		ImageView iv_bookmark = (ImageView)mLayout.findViewById(R.id.iv_bookmark);
		ImageView iv_reply = (ImageView)mLayout.findViewById(R.id.iv_reply);
		ImageView iv_comment = (ImageView)mLayout.findViewById(R.id.iv_comment);
		ImageView iv_modify = (ImageView)mLayout.findViewById(R.id.iv_modify);
		ImageView iv_write = (ImageView)mLayout.findViewById(R.id.iv_write);
		ImageView iv_delete = (ImageView)mLayout.findViewById(R.id.iv_delete);

		// Each key is also the extra name read by contents_floating_button_update; images are
		// enabled, disabled and optionally active, and only bookmark supplies an active image.
		mSubmenuItemArray = new SubmenuItem[]{
				new SubmenuItem("share", iv_share,
						R.drawable.btn_cm_share_url, R.drawable.btn_cm_share_url_gray),
				new SubmenuItem("bookmark", iv_bookmark,
						R.drawable.btn_cm_bookmark, R.drawable.btn_cm_bookmark_gray, R.drawable.btn_cm_bookmark_orange),
				new SubmenuItem("reply", iv_reply,
						R.drawable.btn_cm_reply, R.drawable.btn_cm_reply_gray),
				new SubmenuItem("comment", iv_comment,
						R.drawable.btn_cm_comment, R.drawable.btn_cm_comment_gray),
				new SubmenuItem("modify", iv_modify,
						R.drawable.btn_cm_modify, R.drawable.btn_cm_modify_gray),
				new SubmenuItem("write", iv_write,
						R.drawable.btn_cm_new, R.drawable.btn_cm_new_gray),
				new SubmenuItem("delete", iv_delete,
						R.drawable.btn_cm_delete, R.drawable.btn_cm_delete_gray)
		};

		// Every button starts grey with no tag, so clicks return at the instanceof check until the
		// first floating-button update sets a status.
		for(SubmenuItem i : mSubmenuItemArray){
			i.view.setImageResource(i.disableImage);
		}

		// When enabled, share asks for the current content to be shared and drops the submenu at
		// once without the hide animation; other statuses fall to runDefaultProcess.
		iv_share.setOnClickListener(new FloatingButtonClickEvent() {
			@Override
			public void onClick(View v) {
				if( !(v.getTag() instanceof Integer) ) return;
				int status = (Integer)v.getTag();

				switch(status) {
					case FLOATING_BUTTON_ENABLE:
					case FLOATING_BUTTON_ENABLE_ON: {
						Intent intent = new Intent(Global.Broadcast.content_share);
						getActivity().sendBroadcast(intent);
						clearSubmenu();
						return;
					}
					default:
						runDefaultProcess(status);
						break;
				}
			}
		});

		// Opens the modify editor through contents_move with serial CONTENTS_CONTENT_MODIFY, which
		// the receiver puts in the front slot with the current data and post sequence.
		iv_modify.setOnClickListener(new FloatingButtonClickEvent(){
			@Override
			public void onClick(View v) {
				if( !(v.getTag() instanceof Integer) ) return;
				int status = (Integer)v.getTag();

				switch(status) {
					case FLOATING_BUTTON_ENABLE:
					case FLOATING_BUTTON_ENABLE_ON: {
						Intent moveWriteRequest = new Intent(Global.Broadcast.contents_move);
						moveWriteRequest.putExtra("serial", CONTENTS_CONTENT_MODIFY);
						moveWriteRequest.putExtra("contentsElementData", mCurrentContentsElementData);
						moveWriteRequest.putExtra("postSeq", mCurrentContentSeq);
						getActivity().sendBroadcast(moveWriteRequest);
						clearSubmenu();
						return;
					}
					default:
						runDefaultProcess(status);
						break;
				}
			}

		});

		// Write sends serial CONTENTS_CONTENT_WRITE with the current sequence under
		// "parentPostSeq". As "isHidden" it passes the list-level mCurrentContentIsEnableHidden,
		// while reply passes the post's own hidden flag.
		iv_write.setOnClickListener(new FloatingButtonClickEvent(){
			@Override
			public void onClick(View v) {
				if( !(v.getTag() instanceof Integer) ) return;
				int status = (Integer)v.getTag();

				switch(status){
					case FLOATING_BUTTON_ENABLE:
					case FLOATING_BUTTON_ENABLE_ON:{
						Intent moveWriteRequest = new Intent(Global.Broadcast.contents_move);
						moveWriteRequest.putExtra("serial", CONTENTS_CONTENT_WRITE);
						moveWriteRequest.putExtra("contentsElementData", mCurrentContentsElementData);
						moveWriteRequest.putExtra("parentPostSeq", mCurrentContentSeq);
						moveWriteRequest.putExtra("isHidden", mCurrentContentIsEnableHidden);
						getActivity().sendBroadcast(moveWriteRequest);
						clearSubmenu();
						return;
					}
					default:
						runDefaultProcess(status);
						break;
				}
			}
		});

		// Reply uses the same write serial but puts the current sequence under "parentContentSeq",
		// the key the receiver's write case reads.
		iv_reply.setOnClickListener(new FloatingButtonClickEvent(){
			@Override
			public void onClick(View v) {
				if( !(v.getTag() instanceof Integer) ) return;
				int status = (Integer)v.getTag();

				switch(status){
					case FLOATING_BUTTON_ENABLE:
					case FLOATING_BUTTON_ENABLE_ON:{
						Intent moveWriteRequest = new Intent(Global.Broadcast.contents_move);
						moveWriteRequest.putExtra("serial", CONTENTS_CONTENT_WRITE);
						moveWriteRequest.putExtra("contentsElementData", mCurrentContentsElementData);
						moveWriteRequest.putExtra("parentContentSeq", mCurrentContentSeq);
						moveWriteRequest.putExtra("isHidden", mCurrentContentIsHidden);
						getActivity().sendBroadcast(moveWriteRequest);
						clearSubmenu();
						return;
					}
					default:
						runDefaultProcess(status);
						break;
				}
			}
		});

		// The submenu closes right away while the confirmation is still open; content_delete is
		// sent only when the positive button is pressed.
		iv_delete.setOnClickListener(new FloatingButtonClickEvent(){
			@Override
			public void onClick(View v) {
				if( !(v.getTag() instanceof Integer) ) return;
				int status = (Integer)v.getTag();

				switch(status){
					case FLOATING_BUTTON_ENABLE:
					case FLOATING_BUTTON_ENABLE_ON:{
						Popup.show(Popup.Catalog.PopupContentDeleteConfirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE){
									Intent i = new Intent(Global.Broadcast.content_delete);
									getActivity().sendBroadcast(i);
								}
							}
						});
						clearSubmenu();
						return;
					}
					default:
						runDefaultProcess(status);
						break;
				}
			}
		});

		// Opens the comment editor for the current post; no "commentSeq" is set, so the receiver's
		// comment case stores -1 for it.
		iv_comment.setOnClickListener(new FloatingButtonClickEvent(){
			@Override
			public void onClick(View v) {
				if( !(v.getTag() instanceof Integer) ) return;
				int status = (Integer)v.getTag();

				switch(status){
					case FLOATING_BUTTON_ENABLE:
					case FLOATING_BUTTON_ENABLE_ON:{
						Intent moveWriteRequest = new Intent(Global.Broadcast.contents_move);
						moveWriteRequest.putExtra("serial", CONTENTS_CONTENT_COMMENT_WRITE);
						moveWriteRequest.putExtra("contentsElementData", mCurrentContentsElementData);
						moveWriteRequest.putExtra("postSeq", mCurrentContentSeq);
						getActivity().sendBroadcast(moveWriteRequest);
						clearSubmenu();
						return;
					}
					default:
						runDefaultProcess(status);
						break;
				}
			}
		});

		// Unlike the other buttons, bookmark leaves the submenu open, so a later floating-button
		// update can switch its image to the orange active one in place.
		iv_bookmark.setOnClickListener(new FloatingButtonClickEvent(){
			@Override
			public void onClick(View v) {
				if( !(v.getTag() instanceof Integer) ) return;
				int status = (Integer)v.getTag();

				switch(status){
					case FLOATING_BUTTON_ENABLE:
					case FLOATING_BUTTON_ENABLE_ON:{
						Intent intent = new Intent(Global.Broadcast.content_bookmark);
						intent.putExtra("contentsElementData", mCurrentContentsElementData);
						intent.putExtra("postSeq", mCurrentContentSeq);
						getActivity().sendBroadcast(intent);
						return;
					}
					default:
						runDefaultProcess(status);
						break;
				}
			}
		});


		// Hides the submenu immediately so a freshly built view never starts with it showing.
		clearSubmenu();

		//처음 시작할 때에는 blank fragment를 만들어서 받아 놓자
		if(savedInstanceState == null){
			// On a fresh start a plain ContentsActionFragment fills depth 0 so the pager has one
			// page; isBlankFragment lets one first-index move through later in mReceiver.
			isBlankFragment = true;
			ContentsActionFragment contents = new ContentsActionFragment();
			synchronized(mDepthContents){
				mDepthContents.put(CONTENTS_ROOT, contents);
			}

			// The message bar and side menu live in the activity's fragment manager under the tags
			// that onCreateView looks up after recreation.
			mMessageBarFragment = new ContentsMessageBarFragment();
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frag_messagebar, mMessageBarFragment, "messagebar")
					.commit();

			mSideFragment = new ContentsSideFragment();
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frag_menu, mSideFragment, "side")
					.commit();
		}
		// Makes the pager pick up either the depth 0 placeholder or whatever the map holds after
		// recreation.
		mFragmentAdapter.notifyDataSetChanged();

		// 브로드 캐스트 리시버 등록
		IntentFilter filter = new IntentFilter();
		filter.addAction(Global.Broadcast.side_refresh_action);
		filter.addAction(Global.Broadcast.contents_move);
		filter.addAction(Global.Broadcast.contents_back);
		filter.addAction(Global.Broadcast.contents_floating_button_update);
		filter.addAction(Global.Broadcast.comment_on_updated);
		filter.addAction(Global.Broadcast.submenu_toggle);
		filter.addAction(Global.Broadcast.submenu_close);
		filter.addAction(Global.Broadcast.contents_front_close);
		filter.addAction(Global.Broadcast.activation_on_updated);
		filter.addAction(Global.Broadcast.content_on_deleted);
		filter.addAction(Global.Broadcast.content_no_post);
		filter.addAction(Global.Broadcast.side_open);
		filter.addAction(Global.Broadcast.side_close);
		filter.addAction(Global.Broadcast.side_toggle);
		filter.addAction(Global.Broadcast.side_on_opened);
		filter.addAction(Global.Broadcast.content_setdata);

		// Registered with the activity rather than this fragment, so it must be unregistered in
		// onDestroy; registerReceiver without a handler delivers on the main thread.
		getActivity().registerReceiver(mReceiver, filter);

		return mLayout;
	}
	@Override
	public void onDestroy() {
		// Pops the child back stack, drops the side-menu reference and unregisters the receiver
		// registered in onCreateView.
		super.onDestroy();

		//컨텐츠 매니저가 가지고 있던 컨테츠 리스트 프래그먼트 들 제거
		FragmentManager fm = getChildFragmentManager();
		for(int i=0;i<fm.getBackStackEntryCount();i++){
			fm.popBackStack();
		}
		mSideFragment = null;
		getActivity().unregisterReceiver(mReceiver);

	}

	private void clearSubmenu(){
		// Immediate hide: stops every row and background animation, cancels the pending end timer,
		// clears the gate and sets the container GONE, so it is safe to call whether or not an
		// animation is running.
		mLayoutSubmenu1.clearAnimation();
		mLayoutSubmenu2.clearAnimation();
		mLayoutSubmenu3.clearAnimation();
		mViewDarkBG.clearAnimation();

		if( mAnimationEndTimer != null ) mAnimationEndTimer.cancel();
		mAnimationEndTimer = null;

		mIsSubmenuAnimating = false;
		mSubmenuLayout.setVisibility(View.GONE);
	}

	private void hideSubmenu(){
		// Staggered close: rows 1, 2 and 3 start at 0, 60 and 120 ms and keep their end state
		// (fillAfter) until clearSubmenu sets the container GONE, which the timer triggers 800 ms
		// later.
		if(mIsSubmenuAnimating) return;
		mIsSubmenuAnimating = true;

		// The work is posted to the layout's queue to run on the UI thread, and it returns if the
		// fragment has been detached in the meantime.
		mLayout.post(new Runnable(){

			@Override
			public void run() {
				if(getActivity() == null) return;

				Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_right);
				ani.setInterpolator(mHideInterpolator);
				ani.setStartOffset(0);
				ani.setFillAfter(true);
				mLayoutSubmenu1.startAnimation(ani);

				ani = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_right);
				ani.setInterpolator(mHideInterpolator);
				ani.setStartOffset(1 * 60);
				ani.setFillAfter(true);
				mLayoutSubmenu2.startAnimation(ani);

				ani = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_right);
				ani.setInterpolator(mHideInterpolator);
				ani.setStartOffset(2 * 60);
				ani.setFillAfter(true);
				mLayoutSubmenu3.startAnimation(ani);

				ani = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				ani.setStartOffset(2 * 60);
				mViewDarkBG.startAnimation(ani);

				if(mAnimationEndTimer != null) mAnimationEndTimer.cancel();
				mAnimationEndTimer = new Timer();
				mAnimationEndTimer.schedule(new SubmenuAnimationTimerTask(false), 500 + 300);
			}
		});
	}

	private void showSubmenu(){
		// Staggered open in reverse order: row 3 starts at 0 ms, row 2 at 60 ms and row 1 at 120
		// ms. The container becomes visible in the same posted runnable, right after the
		// animations are started.
		if(mIsSubmenuAnimating) return;
		mIsSubmenuAnimating = true;

		mLayout.post(new Runnable(){

			@Override
			public void run() {
				if(getActivity() == null) return;

				Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_right);
				ani.setInterpolator(mShowInterpolator);
				ani.setStartOffset(120);
				mLayoutSubmenu1.startAnimation(ani);

				ani = AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_right);
				ani.setInterpolator(mShowInterpolator);
				ani.setStartOffset(1*60);
				mLayoutSubmenu2.startAnimation(ani);

				ani = AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_right);
				ani.setInterpolator(mShowInterpolator);
				ani.setStartOffset(0);
				mLayoutSubmenu3.startAnimation(ani);

				ani = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				mViewDarkBG.startAnimation(ani);

				if(mAnimationEndTimer != null) mAnimationEndTimer.cancel();
				mAnimationEndTimer = new Timer();
				// 500 + 300 = 800 ms; on the open path the timer only clears the gate and leaves
				// the submenu visible.
				mAnimationEndTimer.schedule(new SubmenuAnimationTimerTask(true), 500 + 300);
				mSubmenuLayout.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Runs on the Timer's own thread: on the close path it posts clearSubmenu back to the UI
	 * thread, and in both cases it resets the gate directly.
	 */
	private class SubmenuAnimationTimerTask extends TimerTask{
		private final boolean mIsOpen;

		SubmenuAnimationTimerTask(boolean isOpen){
			mIsOpen = isOpen;
		}

		@Override
		public void run() {
			if(!mIsOpen){
				mLayout.post(new Runnable(){
					@Override
					public void run() {
						if(getActivity() == null) return;
						clearSubmenu();
					}
				});
			}
			mIsSubmenuAnimating = false;
		}
	}

	@Override
	public void didUpdateViewModelWithErrorCode(OZFViewModel anViewModel, OZFViewModelErrorCode anErrorCode) {
		// Any view-model update, whatever its error code, only makes the pager re-query its pages.
		mFragmentAdapter.notifyDataSetChanged();
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Action
	private void goDepth(int go){

		// Rejects a target with no page: the size check treats the keys as 0..size-1, so with two
		// entries only 0 and 1 pass. The target is activated first, then the pager moves to it,
		// and the side menu is closed without animation.
		if(mViewPager == null){
			Log.w(TAG, "NOTIFY SKIP :: View Pager is NULL");
			return;
		}
		if(mDepthContents.size() <= go){
			Log.w(TAG, "depth size error, size=" + mDepthContents.size() + " go=" + go);
			return;
		}
		mDepthContents.get(go).onActive();
		mViewPager.setCurrentItem(go);
		mLayout.close();

	}

	private void clearFromDepth(int from){

		// detail 프래그먼트가 날라가는 기점
		if(mFrontFragment != null){
			// Any modal in the front slot is asked to close through a broadcast, which the
			// contents_front_close case of mReceiver handles.
			Intent closeRequest = new Intent(Global.Broadcast.contents_front_close);
			getActivity().sendBroadcast(closeRequest);
		}
		// Removes consecutive keys from the starting depth until one is missing; with keys
		// {0,1,2}, starting at 1 removes 1 and 2 and stops at 3, so the remaining keys stay
		// contiguous.
		Fragment removed = null;
		do{
			removed = mDepthContents.remove(from++);
		} while(removed != null);
	}
	/**
	 * Opens or closes the side menu with SlidingView's slideOpen or slideClose, used by the
	 * side_open, side_close and side_toggle broadcasts.
	 */
	private void slideSide(boolean open){

		if(open){
			mLayout.slideOpen();
		}
		else{
			mLayout.slideClose();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Event
	private PagerAdapter mFragmentAdapter;

	/**
	 * Set in onCreateView either by creation or by tag lookup; the receiver refreshes it while the
	 * side menu is open.
	 */
	private ContentsSideFragment mSideFragment = null;
	private ContentsMessageBarFragment mMessageBarFragment = null;
	/**
	 * Non-null while a modal editor occupies the front slot under tag "front"; back handling and
	 * clearFromDepth check it, and contents_front_close removes it and sets it back to null.
	 */
	private Fragment mFrontFragment;
	/**
	 * Maps depth to page fragment; wrapped with Collections.synchronizedMap because it is also
	 * written from outside the receiver through updateContentsActionFragment.
	 */
	private final Map<Integer, ContentsActionFragment> mDepthContents = Collections.synchronizedMap(new HashMap<Integer, ContentsActionFragment>());

	/**
	 * Lets another component put its fragment at a depth; negative depths, such as the -1 used by
	 * modal editors, are ignored, and the adapter is not notified here.
	 */
	public void updateContentsActionFragment(int depth, ContentsActionFragment fragment) {
		if(depth < 0) return;

		mDepthContents.put(depth, fragment);
	}


	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// A refresh request goes to the side menu when it is open, and otherwise to the
			// fragment on the current page, if one exists.
			if(Global.Broadcast.side_refresh_action.equals(action)){

				if(mLayout.isSlideViewOpened()){
					mSideFragment.refresh();
				}
				else{
					ContentsActionFragment currentContent = mDepthContents.get(mDepth);
					if(currentContent != null)currentContent.refresh();
				}
			}
			else if(Global.Broadcast.side_open.equals(action)){
				slideSide(true);
			}
			else if(Global.Broadcast.side_close.equals(action)){
				slideSide(false);
			}
			else if(Global.Broadcast.side_toggle.equals(action)){
				slideSide(!mLayout.isSlideViewOpened());
			}
			else if(Global.Broadcast.side_on_opened.equals(action)){
				// When the side menu opens, the submenu is dropped without animation.
				clearSubmenu();
			}
			else if(Global.Broadcast.submenu_toggle.equals(action)){
				// Toggle requests that arrive mid-animation are dropped, and visibility decides
				// the direction otherwise.
				if(mIsSubmenuAnimating) return;

				if(mSubmenuLayout.getVisibility() == View.VISIBLE){
					hideSubmenu();
				}
				else{
					showSubmenu();
				}

			}
			else if(Global.Broadcast.submenu_close.equals(action)){
				clearSubmenu();
			}
			else if(Global.Broadcast.contents_back.equals(action)){
				// Back is resolved in order: close the side menu, else ask the front modal to
				// confirm closing, else let the current page handle it. If the page declines, the
				// pager goes up one depth, or the app exits from depth 0.
				if(mLayout.isSlideViewOpened()){
					mLayout.slideClose();
				}
				else if(mFrontFragment != null){
					Intent closeConfirm = new Intent(Global.Broadcast.contents_front_close_confirm);
					getActivity().sendBroadcast(closeConfirm);

				}
				else{
					ContentsActionFragment fragment = mDepthContents.get(mDepth);
					if( fragment == null || fragment.back() == false){
						if(mDepth > CONTENTS_ROOT){
							//back acton
							goDepth(mDepth - 1);
						}
						else{
							MainActivity main = (MainActivity)getActivity();
							main.exitAction();
						}
					}
				}
			}
			else if(Global.Broadcast.contents_floating_button_update.equals(action)) {

				for (SubmenuItem i : mSubmenuItemArray) {
					// Each button reads its own status by its key, defaulting to
					// FLOATING_BUTTON_DISABLE; the tag is what its click listener switches on.
					int status = intent.getIntExtra(i.key, FLOATING_BUTTON_DISABLE);
					i.view.setTag(status);
					if (status == FLOATING_BUTTON_ENABLE) {
						i.view.setImageResource(i.enableImage);
					}
					else if (status == FLOATING_BUTTON_ENABLE_ON) {
						i.view.setImageResource(i.activeImage);
					}
					else {
						i.view.setImageResource(i.disableImage);
					}
				}

			}
			else if(Global.Broadcast.contents_move.equals(action)){
				// A move closes the soft keyboard, and a move started from the menu also asks for
				// the submenu to close.
				UIUtil.hideKeyboard(getActivity());
				boolean slide = intent.getBooleanExtra("from_menu", false);
				if(slide){
					Intent clear = new Intent(Global.Broadcast.submenu_close);
					getActivity().sendBroadcast(clear);
				}
				//registered index view pager ready event
				boolean isFirstShowIndex = intent.getBooleanExtra("isFirstShowIndex", false);
				// Moves marked isFirstShowIndex are handled only while the blank placeholder is
				// still at depth 0. For example, after the first real move clears isBlankFragment,
				// a later first-index move is ignored entirely.
				if(!isFirstShowIndex ||isBlankFragment) {
					isBlankFragment = false;

					//confirm close
					Intent onclosed = new Intent(Global.Broadcast.side_on_closed);
					getActivity().sendBroadcast(onclosed);

					int serial = intent.getIntExtra("serial", -1);
					Log.d(TAG, "ContentsMoveAction serial=" + serial);
					// Root lists, event and QR pages replace depth 0 and drop everything deeper;
					// read pages go to depth 1 or 2; editors go to the front slot without touching
					// the pager. An unknown serial does nothing.
					switch (serial) {
						case CONTENTS_ROOT:
							break;
						// Opening a list resets the current post to sequence 0 and not hidden, and
						// keeps the list's isEnableHidden flag for the write button.
						case CONTENTS_CONTENT_LIST: {
							Log.w(TAG, "OZFMoveContentsList = " + isFirstShowIndex);
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");
							boolean isEnableHidden = intent.getBooleanExtra("isEnableHidden", false);

							Bundle bundle = new Bundle();
							bundle.putInt("depth", CONTENTS_ROOT);
							bundle.putSerializable("contentsElementData",contentsElementData);
							mListContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentIsEnableHidden = isEnableHidden;

							mCurrentContentSeq = 0;
							mCurrentContentIsHidden = false;

							ContentsListFragment contents = new ContentsListFragment();
							contents.setArguments(bundle);

							clearFromDepth(CONTENTS_ROOT);
							mDepthContents.put(CONTENTS_ROOT, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(CONTENTS_ROOT);

							break;
						}
						case CONTENTS_CONTENT_READ: {
							// 갤러리 상세가 열려 있으면 그 다음 깊이에 표시
							int currentDepth = (mDepthContents.get(1) instanceof ContentsGalleryReadFragment) ? 2 : 1;
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");
							int contentSeq = intent.getIntExtra("postSeq",0);
							boolean isHidden = intent.getBooleanExtra("postIsHidden", false );

							Bundle bundle = new Bundle();
							bundle.putInt("depth", currentDepth);
							bundle.putSerializable("contentsElementData", contentsElementData);
							bundle.putInt("postSeq",contentSeq);
							bundle.putBoolean("showComment", intent.getBooleanExtra("showComment",false));
							bundle.putString("language", intent.getStringExtra("language"));
							bundle.putInt("from", intent.getIntExtra("from" , 0 ));
							// The read page also receives the list data held from the last
							// root-list move.
							bundle.putSerializable("listContentsElementData",mListContentsElementData);

							mCurrentContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentSeq = contentSeq;
							mCurrentContentIsHidden = isHidden;

							ContentsReadFragment contents = new ContentsReadFragment();
							contents.setArguments(bundle);

							clearFromDepth(currentDepth);
							mDepthContents.put(currentDepth, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(currentDepth);
							return;
						}
						// The three editor cases put their fragment in the front slot with depth
						// -1 and announce contents_front_on_opened; they return early, so the side
						// menu is never opened for them.
						case CONTENTS_CONTENT_MODIFY: {
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");
							int postSeq = intent.getIntExtra("postSeq", 0);
							Bundle bundle = new Bundle();
							bundle.putInt("depth", -1);    // 모달형태를 깊이 -1로 처리
							bundle.putSerializable("contentsElementData", contentsElementData);
							bundle.putInt("postSeq", postSeq);

							ContentsModifyFragment contents = new ContentsModifyFragment();
							contents.setArguments(bundle);

							getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frag_contents_front, contents, "front").commit();
							mFrontFragment = contents;
							getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_on_opened));
							return;
						}
						case CONTENTS_CONTENT_WRITE: {
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");

							Bundle bundle = new Bundle();
							bundle.putInt("depth", -1);    // 모달형태를 깊이 -1로 처리
							bundle.putSerializable("contentsElementData", contentsElementData);
							bundle.putInt("parentContentSeq", intent.getIntExtra("parentContentSeq",0));
							bundle.putBoolean("isHidden",intent.getBooleanExtra("isHidden",false));

							ContentsWriteFragment contents = new ContentsWriteFragment();
							contents.setArguments(bundle);

							getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frag_contents_front, contents, "front").commit();
							mFrontFragment = contents;
							getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_on_opened));
							return;
						}
						// Missing post or comment sequences arrive as -1 and a missing point as 0.
						case CONTENTS_CONTENT_COMMENT_WRITE: {
							Bundle bundle = new Bundle();
							bundle.putInt("depth", -1);    // 모달형태를 깊이 -1로 처리
							bundle.putSerializable("contentsElementData", intent.getSerializableExtra("contentsElementData"));
							bundle.putInt("postSeq", intent.getIntExtra("postSeq",-1));
							bundle.putInt("commentSeq", intent.getIntExtra("commentSeq",-1));
							bundle.putInt("point",intent.getIntExtra("point",0));
							bundle.putString("content", intent.getStringExtra("content"));

							ContentsCommentEditorFragment contents = new ContentsCommentEditorFragment();
							contents.setArguments(bundle);

							getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frag_contents_front, contents, "front").commit();
							mFrontFragment = contents;
							getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_on_opened));
							return;
						}
						// The gallery list replaces depth 0 and resets every current-content
						// field, including the enable-hidden flag.
						case CONTENTS_GALLERY_LIST: {
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");

							Bundle bundle = new Bundle();
							bundle.putInt("depth",CONTENTS_ROOT);
							bundle.putSerializable("contentsElementData", contentsElementData);

							mListContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentSeq = 0;
							mCurrentContentIsEnableHidden = false;
							mCurrentContentIsHidden = false;

							ContentsGalleryListFragment contents = new ContentsGalleryListFragment();
							contents.setArguments(bundle);

							clearFromDepth(CONTENTS_ROOT);
							mDepthContents.put(CONTENTS_ROOT, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(CONTENTS_ROOT);

							break;
						}
						// A gallery detail always sits at depth 1 and sets the current sequence to
						// 0.
						case CONTENTS_GALLERY_READ: {

							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");
							Serializable listIndexData = intent.getSerializableExtra("listIndexData");

							Bundle bundle = new Bundle();
							bundle.putInt("depth", 1);
							bundle.putSerializable("contentsElementData", contentsElementData);
							bundle.putSerializable("listIndexData", listIndexData);

							mCurrentContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentSeq = 0;

							ContentsGalleryReadFragment contents = new ContentsGalleryReadFragment();
							contents.setArguments(bundle);

							clearFromDepth(1);
							mDepthContents.put(1, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(1);

							break;
						}
						// The event page receives only a URL; the current-content fields are left
						// unchanged.
						case CONTENTS_EVENT: {
							String url = intent.getStringExtra("url");
							Bundle bundle = new Bundle();
							bundle.putInt("depth", CONTENTS_ROOT);
							bundle.putString("url", url);

							ContentsEventFragment contents = new ContentsEventFragment();
							contents.setArguments(bundle);

							clearFromDepth(CONTENTS_ROOT);
							mDepthContents.put(CONTENTS_ROOT, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(CONTENTS_ROOT);

							break;
						}
						// Bookmark, schedule and ticket lists follow the same reset-and-replace
						// steps as the gallery list, each with its own fragment class.
						case CONTENTS_BOOKMARK_LIST: {
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");

							Bundle bundle = new Bundle();
							bundle.putInt("depth",CONTENTS_ROOT);
							bundle.putSerializable("contentsElementData", contentsElementData);

							mListContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentSeq = 0;
							mCurrentContentIsEnableHidden = false;
							mCurrentContentIsHidden = false;

							ContentsBookmarkListFragment contents = new ContentsBookmarkListFragment();
							contents.setArguments(bundle);

							clearFromDepth(CONTENTS_ROOT);
							mDepthContents.put(CONTENTS_ROOT, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(CONTENTS_ROOT);

							break;
						}
						case CONTENTS_SCHEDULE_LIST: {
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");

							Bundle bundle = new Bundle();
							bundle.putInt("depth",CONTENTS_ROOT);
							bundle.putSerializable("contentsElementData", contentsElementData);

							mListContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentSeq = 0;
							mCurrentContentIsEnableHidden = false;
							mCurrentContentIsHidden = false;

							ContentsScheduleListFragment contents = new ContentsScheduleListFragment();
							contents.setArguments(bundle);

							clearFromDepth(CONTENTS_ROOT);
							mDepthContents.put(CONTENTS_ROOT, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(CONTENTS_ROOT);

							break;
						}
						// The schedule read always uses depth 1 and, like the content read,
						// returns early.
						case CONTENTS_SCHEDULE_READ: {
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");
							int contentSeq = intent.getIntExtra("postSeq",0);
							boolean isHidden = intent.getBooleanExtra("postIsHidden", false );

							Bundle bundle = new Bundle();
							bundle.putInt("depth", 1);
							bundle.putSerializable("contentsElementData", contentsElementData);
							bundle.putInt("postSeq",contentSeq);
							bundle.putBoolean("showComment", intent.getBooleanExtra("showComment",false));
							bundle.putInt("from", intent.getIntExtra("from" , 0 ));
							bundle.putSerializable("listContentsElementData", mListContentsElementData);


							mCurrentContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentSeq = contentSeq;
							mCurrentContentIsHidden = isHidden;

							ContentsScheduleReadFragment contents = new ContentsScheduleReadFragment();
							contents.setArguments(bundle);

							clearFromDepth(1);
							mDepthContents.put(1, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(1);

							return;
						}
						case CONTENTS_TICKET_RECEIVE_LIST:{
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");

							Bundle bundle = new Bundle();
							bundle.putInt("depth",CONTENTS_ROOT);
							bundle.putSerializable("contentsElementData", contentsElementData);

							mListContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentSeq = 0;
							mCurrentContentIsEnableHidden = false;
							mCurrentContentIsHidden = false;

							ContentsTicketListFragment contents = new ContentsTicketListFragment();
							contents.setArguments(bundle);

							clearFromDepth(CONTENTS_ROOT);
							mDepthContents.put(CONTENTS_ROOT, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(CONTENTS_ROOT);
							break;

						}
						// The ticket read adds the ticket position, text, sender name and the two
						// date values to the usual read arguments.
						case CONTENTS_TICKET_RECEIVE_READ:{
							Serializable contentsElementData = intent.getSerializableExtra("contentsElementData");
							int contentSeq = intent.getIntExtra("postSeq",0);
							boolean isHidden = intent.getBooleanExtra("postIsHidden", false );

							Bundle bundle = new Bundle();
							bundle.putInt("depth", 1);
							bundle.putSerializable("contentsElementData", contentsElementData);
							bundle.putInt("postSeq",contentSeq);
							bundle.putInt("ticketPosition",intent.getIntExtra("ticketPosition",0));
							bundle.putBoolean("showComment", intent.getBooleanExtra("showComment",false));
							bundle.putInt("from", intent.getIntExtra("from" , 0 ));
							bundle.putSerializable("listContentsElementData", mListContentsElementData);
							bundle.putString("ticketText",intent.getStringExtra("ticketText"));
							bundle.putString("ticketSenderName",intent.getStringExtra("ticketSenderName"));
							bundle.putSerializable("ticketReadDate",intent.getSerializableExtra("ticketReadDate"));
							bundle.putSerializable("ticketReceiveDate",intent.getSerializableExtra("ticketReceiveDate"));

							mCurrentContentsElementData = (OZFContentsElementData) contentsElementData;
							mCurrentContentSeq = contentSeq;
							mCurrentContentIsHidden = isHidden;

							ContentsTicketReadFragment contents = new ContentsTicketReadFragment();
							contents.setArguments(bundle);

							clearFromDepth(1);
							mDepthContents.put(1, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(1);

							return;
						}
						// The QR event reuses ContentsEventFragment and also passes a "referer"
						// string.
						case CONTENTS_QR_EVENT:{
							String url = intent.getStringExtra("url");
							Bundle bundle = new Bundle();
							bundle.putInt("depth", CONTENTS_ROOT);
							bundle.putString("url", url);
							bundle.putString("referer",intent.getStringExtra("referer"));

							ContentsEventFragment contents = new ContentsEventFragment();
							contents.setArguments(bundle);

							clearFromDepth(CONTENTS_ROOT);
							mDepthContents.put(CONTENTS_ROOT, contents);
							mFragmentAdapter.notifyDataSetChanged();
							goDepth(CONTENTS_ROOT);

							break;
						}
					}
					// Only cases ending in break reach this point (depth 0 pages and the root or
					// unknown serials), so the side menu opens only after those cases.
					if (isFirstShowIndex) {
						mLayout.slideOpen();
					}
				}
			}
			else if(Global.Broadcast.contents_front_close.equals(action)){
				// Does nothing when no modal is shown. commitAllowingStateLoss lets the removal go
				// through even after state was saved; a failure is printed and the reference is
				// still cleared.
				if(mFrontFragment == null) return;

				UIUtil.hideKeyboard(getActivity());
				try {
					getActivity().getSupportFragmentManager().beginTransaction().remove(mFrontFragment).commitAllowingStateLoss();
				} catch(Exception e) {
					e.printStackTrace();
				}

				mFrontFragment = null;
			}
			else if(Global.Broadcast.content_on_deleted.equals(action)){
				// After a delete, everything from depth 1 up is dropped, the pager returns to
				// depth 0 and a refresh is broadcast.
				clearFromDepth(1);
				mFragmentAdapter.notifyDataSetChanged();
				goDepth(CONTENTS_ROOT);

				Intent side_refresh = new Intent(Global.Broadcast.side_refresh_action);
				getActivity().sendBroadcast(side_refresh);

			}
			else if(Global.Broadcast.content_no_post.equals(action)){
				// When the post is missing, the detail is dropped in the same way; the "no post"
				// popup and the refresh are skipped when the request came from the bookmark list.
				int call = intent.getIntExtra("from" , 0);

				clearFromDepth(1);
				mFragmentAdapter.notifyDataSetChanged();
				goDepth(CONTENTS_ROOT);

				if(call != CONTENTS_BOOKMARK_LIST){
					Popup.show(Popup.Catalog.PopupNoPost,null);
					Intent side_refresh = new Intent(Global.Broadcast.side_refresh_action);
					getActivity().sendBroadcast(side_refresh);
				}


			}
			else if(Global.Broadcast.content_setdata.equals(action)){
				// Only the extras actually present overwrite the flags, so one flag can be updated
				// without resetting the other.
				if(intent.hasExtra("isEnableHidden")){
					mCurrentContentIsEnableHidden = intent.getBooleanExtra("isEnableHidden",false);
				}
				if(intent.hasExtra("isHiddenContent")){
					mCurrentContentIsHidden = intent.getBooleanExtra("isHiddenContent",false);
				}

				Log.i(TAG, "setdata=" + (mCurrentContentIsEnableHidden ? "TRUE" : "FALSE") + "," + (mCurrentContentIsHidden ? "TRUE" : "FALSE"));
			}
		}

	};

	/**
	 * Base click listener. Each button subclass overrides onClick and hands any status it does not
	 * act on to runDefaultProcess. Both negative statuses show PopupNeedActivate with
	 * MainActivity.moveSetting, and every other status is ignored.
	 */
	private class FloatingButtonClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if( !(v.getTag() instanceof Integer) ) return;
			runDefaultProcess((Integer)v.getTag());
		}

		protected void runDefaultProcess(int status){
			switch( status ) {
				case FLOATING_BUTTON_DISABLE_NEEDS_ACTIVATED: {
					Popup.show(Popup.Catalog.PopupNeedActivate, MainActivity.moveSetting);
					return;
				}
				case FLOATING_BUTTON_DISABLE_NOT_PERMIT: {
					Popup.show(Popup.Catalog.PopupNeedActivate, MainActivity.moveSetting);
					return;
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////////////////
	// Void

	private int mDepth = CONTENTS_ROOT;
	private View mViewDarkBG = null;
	private LinearLayout mLayoutSubmenu1 = null;
	private LinearLayout mLayoutSubmenu2 = null;
	private LinearLayout mLayoutSubmenu3 = null;
	private RelativeLayout mSubmenuLayout = null;

	private class SubmenuItem {
		/**
		 * Extra name looked up in contents_floating_button_update to find this button's status.
		 */
		String key;
		ImageView view;
		int enableImage;
		int disableImage;
		int activeImage;

		/**
		 * Items built with four arguments get 0 as their active image.
		 */
		SubmenuItem(String _key, ImageView _view, int _enableImage, int _disableImage) {
			this(_key, _view, _enableImage, _disableImage, 0);
		}

		SubmenuItem(String _key, ImageView _view, int _enableImage, int _disableImage, int _activeImage) {
			key = _key;
			view = _view;
			enableImage = _enableImage;
			disableImage = _disableImage;
			activeImage = _activeImage;
		}
	}

	/**
	 * Built in onCreateView; the floating-button update loops over it, so the update needs
	 * onCreateView to have run first.
	 */
	private SubmenuItem[] mSubmenuItemArray = null;

}
