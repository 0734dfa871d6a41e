/*
 * Shows the side menu of content destinations held by a menu view model, and turns taps and push
 * actions into broadcasts that switch the app to the chosen content screen. onCreateView sets up a
 * bitmap cache, the model and a ListView with two blank header views, registers a receiver for
 * side-menu and notification broadcasts, and starts a RefreshRequest. On success, updateList
 * rebuilds the rows and, when the side menu is open, showAnimation slides them in. With menu
 * images on, section 0 of the model fills an auto-advancing pager in the second header, section 1
 * is laid out two cells per row and section 2 one per row; with them off, all three sections are
 * single rows. Image views whose bitmap is not cached wait in mImageRequestQueue until their
 * cell's view model reports back.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.QrReadActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.ImageUtil;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsMenuListCellViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsMenuListViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;
import net.quanebex.lnwmobile.widget.SwipeViewPager;

public class ContentsMenuListFragment extends Fragment {
    final private static String TAG = ContentsMenuListFragment.class.getSimpleName();

    /**
     * The menu ListView; its first one or two list positions are header views, so adapter position
     * p sits at list position p plus the header count.
     */
    private ListView mList;
    private MenuAdapter mListAdapter;
    /**
     * Search form taken from the activity layout rather than from this fragment's view; onScroll
     * moves its content to follow the blank header that reserves its space. It can be null, and
     * then scrolling leaves it alone.
     */
    private ViewGroup mSearchViewGroup;
    private View mSearchBlankView;

    /**
     * Most recently started request; requestRefresh reads it to ignore a refresh that is still
     * running and to cancel any other earlier request.
     */
    private NetworkRequest mLastRequest;
    /**
     * Menu data for all three sections, created in onCreateView and destroyed and cleared in
     * onDestroy; the adapter, the pager and movepage all read it between those two points.
     */
    private OZFContentsMenuListViewModel ozContentsMenuListViewModel;
    /**
     * Bitmaps keyed by file path and sized in kilobytes, shared by list rows and pager pages
     * through getBitmapFromMemCache.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Pending image views, each mapped to the cell whose view model is fetching its picture. Rows
     * and pages add entries on a cache miss, and that cell's mImageLoadTask fills and removes
     * them. All access synchronizes on the map, and a second put for the same view replaces the
     * earlier cell.
     */
    private final Map<ImageView, MenuListCellView> mImageRequestQueue = new HashMap<ImageView, MenuListCellView>();

    /**
     * True from the moment showAnimation schedules the slide-in until hideList runs; it stops a
     * second start and lets the delayed runnable give up if the list was hidden again in the
     * meantime.
     */
    private boolean mIsShowAnimation = false;
    /**
     * Whether the side menu is open, taken first from the arguments and then from the side open
     * and close broadcasts; updateList plays the animation only while it is true.
     */
    private boolean mIsSideOpened = false;
    /**
     * Horizontal scroll position at which the rows are visible, recorded by hideList from the
     * list's left edge and restored by showAnimation.
     */
    private int mShowMenuLeftPosition;
    /**
     * Scroll position that puts the rows out of view: the left edge plus the width plus one
     * million, e.g. 0 + 720 + 1000000 = 1000720.
     */
    private int mHideMenuLeftPosition;
    private ViewGroup tab_select_dot_view;
    /**
     * Page indicator dots, one per section 0 cell, added to tab_select_dot_view; the selected
     * page's dot uses tab_dot_selected and the rest use tab_dot_default.
     */
    private ImageView[] imageindex;
    private SwipeViewPager mPager = null;
    private CircularPagerAdapter mPagerAdapter = null;
    private View mViewpagerBlankView;
    /**
     * Created together with the pager; it runs movepage after each duration delay and is cleared
     * in onDestroy.
     */
    private Handler movepageHandler;
    /**
     * Delay in milliseconds before each automatic page advance, also used to restart the countdown
     * after an arrow tap.
     */
    private int duration=1500;



    /**
     * Builds everything in a fixed order. The adapter exists before the first-show jump reads it,
     * header views are added before setAdapter, and hideList runs before the first refresh so the
     * rows stay out of view until showAnimation brings them in. The receiver registered here is
     * unregistered in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Heap limit in kilobytes, of which the cache gets one eighth; e.g. a 256 MB heap gives
        // 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        // メモリキャッシュ生成
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts each bitmap in kilobytes so the units match cacheSize; a 200 by 200
                // ARGB_8888 bitmap is 160000 bytes and counts as 156.
                return bitmap.getByteCount() / 1024;
            }
        };
        // ViewModelを作成
        ozContentsMenuListViewModel = OZFContentsMenuListViewModel.createInstance();

        // レイアウトを作成
        View rootView = inflater.inflate(R.layout.fragment_menu_list, container, false);

        // テーブルを作成
        mListAdapter = new MenuAdapter(getActivity());
        mSearchViewGroup = (ViewGroup)getActivity().findViewById(R.id.layout_search);
        mList = (ListView) rootView.findViewById(R.id.lv_menu);
        // Blank header that reserves room under the search form; it stays at list position 0.
        mSearchBlankView = inflater.inflate(R.layout.blank_search_form, mList, false);
        mList.addHeaderView(mSearchBlankView);
        // Second header, holding the image pager, the dot row and the arrow buttons;
        // settingSlidingMenu may later remove or re-add it.
        mViewpagerBlankView = inflater.inflate(R.layout.blank_viewpager_form, mList, false);
        mList.addHeaderView(mViewpagerBlankView);
        // Headers are attached before setAdapter, which older platform releases require.
        mList.setAdapter(mListAdapter);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // There is nothing to move when the activity layout has no search form.
                if(mSearchViewGroup == null) {
                    return;
                }
                // While the blank header is the first visible item, the search form content is
                // scrolled by the header's offset so it tracks the list. For example, a header top
                // of -50 with a list scrollY of 0 gives scrollTo(0, 50), which lifts the form by
                // 50 px.
                if(firstVisibleItem <= 0) {
                    mSearchViewGroup.scrollTo(0, - mSearchBlankView.getTop() + view.getScrollY());
                }
                else {
                    // Once the header has scrolled away, the form content is pushed up by twice
                    // its height so none of it stays visible.
                    mSearchViewGroup.scrollTo(0, - mSearchViewGroup.getHeight() * 2);
                }
            }
        });
        mList.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);

        // サイドメニュー表示イベントを登録
        IntentFilter filter = new IntentFilter();
        // The receiver handles four actions: side menu opened, side menu closed, push-notification
        // actions, and a request to show the default menu item.
        filter.addAction(Global.Broadcast.side_on_opened);
        filter.addAction(Global.Broadcast.side_on_closed);
        filter.addAction(Global.Broadcast.notification_action);
        filter.addAction(Global.Broadcast.contents_move_defualt);
        getActivity().registerReceiver(mReceiver, filter);


        // 保存状態復帰
        if (savedInstanceState == null) {
            // はじめて画面表示された場合の処理
            Bundle args = getArguments();
            // A fresh creation requires arguments; the side-open state comes from them and
            // defaults to closed.
            mIsSideOpened = args.getBoolean("isSideOpened", false);
            // 初回表示なら最初に表示するメニューへ移動
            if (Global.IS_MENU_FIRST_SHOW) {
                // Jumps to the first menu item to show. The index is a section 2 cell index
                // resolved through mListAdapter.getItem, and this runs before requestRefresh, so
                // it uses whatever the model already holds; a null cell ends it silently.
                moveByMenuPosition(ozContentsMenuListViewModel.getFirstShowMenuItemIndex(), true);
            }
        }

        // Cleared unconditionally, so later creations skip the first-show jump unless something
        // sets the flag again.
        Global.IS_MENU_FIRST_SHOW = false;

        hideList();
        // Restored instances skip the fetch; only a fresh creation starts one here.
        if (savedInstanceState == null) {
            // 更新
            requestRefresh();
        }


        return rootView;
    }

    /**
     * While Global.QUEUE_PUSH_VALUE is non-null, each resume hands it to the application's
     * pushAction.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 起動時にキューに値があるなら
        if(Global.QUEUE_PUSH_VALUE != null) {
            // 初期時に実行されたPush通知を処理
            lnwmobileApplication.getInstance().pushAction(Global.QUEUE_PUSH_VALUE);
        }
    }

    /**
     * Keeps the pager header in step with isMenuImageShow. A header count of 2 means the pager
     * header is attached; 1 means only the search blank remains. The pager header is re-added only
     * when section 0 has cells, and the work is posted through runOnUiThread.
     */
    private void settingSlidingMenu(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // メニュー画像のPager設定
                if (ozContentsMenuListViewModel.isMenuImageShow()){
                    // With one header, images shown and three section 0 cells, the pager header is
                    // re-added; with zero section 0 cells it stays off.
                    if (mList.getHeaderViewsCount() < 2 && ozContentsMenuListViewModel.getCellCountOfSectionIndex(0) != 0){
                        mList.addHeaderView(mViewpagerBlankView);
                    }
                }else{
                    if (mList.getHeaderViewsCount() > 1){
                        mList.removeHeaderView(mViewpagerBlankView);
                    }
                }
            }
        });
    }

    /**
     * Builds the dot row and the pager once: the child-count guard makes later calls do nothing
     * once the row holds at least as many dots as section 0 has cells. Its only caller is
     * showAnimation, so the pager is set up when the menu is first animated in.
     */
    private void setTopSlidingMenuDataSetting(){
        Log.e("!!!", "setTopSlidingMenuDataSetting");

        if (ozContentsMenuListViewModel.isMenuImageShow()){
            /*Pager Setting*/
            tab_select_dot_view = (ViewGroup) mViewpagerBlankView.findViewById(R.id.tab_select_dot_view);
            if(tab_select_dot_view.getChildCount()<ozContentsMenuListViewModel.getCellCountOfSectionIndex(0)){
                // One dot per section 0 cell; e.g. four cells give four 40 by 40 pixel dots with
                // 18 pixel side margins.
                imageindex =new ImageView[ozContentsMenuListViewModel.getCellCountOfSectionIndex(0)];

                for(int i=0;i<ozContentsMenuListViewModel.getCellCountOfSectionIndex(0);i++){

                    imageindex[i] = new ImageView(getContext());
                    imageindex[i].setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.tab_dot_default));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(40,40);
                    params.setMargins(18,0,18,0);
                    imageindex[i].setLayoutParams(params);
                    tab_select_dot_view.addView(imageindex[i]);
                }
                // Page 0 is shown first, so its dot starts selected; the length check avoids
                // indexing an empty array.
                if(imageindex.length>0){
                    imageindex[0].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.tab_dot_selected));
                }
                mPager = (SwipeViewPager)mViewpagerBlankView.findViewById(R.id.pager);
                mPager.setPagingEnabled(false);
                // One page per section 0 cell. The wrap from the last page to the first is done by
                // movepage and the arrow buttons, not by the adapter.
                mPagerAdapter = new CircularPagerAdapter(mPager);
                mPager.setAdapter(mPagerAdapter);
                movepageHandler = new Handler();
                // The first automatic advance comes after duration milliseconds; movepage then
                // reposts itself.
                movepageHandler.postDelayed(movepage,duration);
                mPager.setScrollDuration(500);
                mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Resets every dot, then marks the one for the selected page; imageindex
                        // must have at least as many entries as section 0 has cells.
                        for(int i=0;i<ozContentsMenuListViewModel.getCellCountOfSectionIndex(0);i++){
                            imageindex[i].setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.tab_dot_default));
                        }
                        imageindex[position].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.tab_dot_selected));
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                ImageButton left = (ImageButton) mViewpagerBlankView.findViewById(R.id.btn_left);
                left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels the pending advance before moving and reposts it afterwards, so
                        // the next automatic move comes a full duration after the tap rather than
                        // right after it.
                        movepageHandler.removeCallbacks(movepage);
                        int currItem = mPager.getCurrentItem();
                        // Wraps backwards: with four cells, page 0 goes to page 3.
                        if(currItem == 0){
                            mPager.setCurrentItem(ozContentsMenuListViewModel.getCellCountOfSectionIndex(0)-1, true);
                        }else{
                            mPager.setCurrentItem(currItem - 1, true);
                        }
                        movepageHandler.postDelayed(movepage,duration);
                    }
                });

                ImageButton right = (ImageButton) mViewpagerBlankView.findViewById(R.id.btn_right);
                right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        movepageHandler.removeCallbacks(movepage);
                        int currItem = mPager.getCurrentItem();
                        // Wraps forwards: with four cells, page 3 goes to page 0.
                        if(currItem == ozContentsMenuListViewModel.getCellCountOfSectionIndex(0)-1){
                            mPager.setCurrentItem(0, true);
                        }else{
                            mPager.setCurrentItem(currItem + 1, true);
                        }
                        movepageHandler.postDelayed(movepage,duration);
                    }
                });

            }
         }
    }

    /**
     * Advances the pager by one page, wrapping from the last page to page 0, then schedules itself
     * again. With three cells the pages cycle 0, 1, 2, 0 every duration milliseconds until the
     * callback is removed.
     */
    Runnable movepage = new Runnable() { @Override public void run() {
        int currItem = mPager.getCurrentItem();
        if(currItem == ozContentsMenuListViewModel.getCellCountOfSectionIndex(0)-1){
            mPager.setCurrentItem(0, true);
        }else{
            mPager.setCurrentItem(currItem + 1, true);
        }
        movepageHandler.postDelayed(movepage,duration);
    }};

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler exists only if the pager was built, so it may still be null here.
        if (movepageHandler != null) {
            movepageHandler.removeCallbacks(movepage);
        }
        // The model is released only after the pager callback is removed, so no queued movepage
        // runs afterwards to read the cleared field.
        ozContentsMenuListViewModel.destroyInstance();
        ozContentsMenuListViewModel = null;

        // 解放
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Handles one push action code. The value carries fields separated by a literal "||", which
     * the regex escapes, so "12||345" splits into "12" and "345". The value must be non-null, and
     * unknown codes do nothing.
     */
    private void notificationAction(String action, String value) {
        String[] items = value.split("\\|\\|");
        switch (action) {
            // Sends a move broadcast with serial MainActivity.MOVE_SETTING; the value is not used.
            case "AA1": {
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", MainActivity.MOVE_SETTING);
                getActivity().sendBroadcast(intent);
                break;
            }
            case "AB1":
            case "AB2":
            case "BB1":
            case "BB3":
            case "CB1": {
                // Needs exactly two fields, a board ID and a post sequence, both decimal integers
                // for Integer.parseInt. moveByBoardID first opens that board's menu item and
                // returns its data, and only then is a second contents_move sent to read the post.
                // For example, "5||1024" opens board 5 and then post 1024.
                if (items.length == 2) {
                    OZFContentsElementData contentsElementData = moveByBoardID(Integer.parseInt(items[0]));
                    if (contentsElementData != null) {
                        Intent intent = new Intent(Global.Broadcast.contents_move);
                        intent.putExtra("from", 0);
                        intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_READ);
                        intent.putExtra("contentsElementData", contentsElementData);
                        intent.putExtra("postSeq", Integer.parseInt(items[1]));
                        getActivity().sendBroadcast(intent);
                    }
                } else {
                    Log.w(TAG, "wrong notification action=" + action + " value=" + value);
                }
                break;
            }
            case "BB2":
            case "BB4":
            case "BB5": {
                // Same as the two-field case but with three fields and showComment set; the third
                // field is not read.
                if (items.length == 3) {
                    OZFContentsElementData contentsElementData = moveByBoardID(Integer.parseInt(items[0]));
                    if (contentsElementData != null) {
                        Intent intent = new Intent(Global.Broadcast.contents_move);
                        intent.putExtra("from", 0);
                        intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_READ);
                        intent.putExtra("contentsElementData", contentsElementData);
                        intent.putExtra("postSeq", Integer.parseInt(items[1]));
                        intent.putExtra("showComment", true);
                        getActivity().sendBroadcast(intent);
                    }
                } else {
                    Log.w(TAG, "wrong notification action=" + action + " value=" + value);
                }
                break;
            }
            case "AB3": {
                // Opens Event content, using the whole value as its URL; the title broadcast is
                // sent before the move broadcast, the same order used for menu taps.
                OZFContentsElementData data = OZFContentsElementData.createInstanceWithContentsTypeAndWriterID(OZFContentsType.Event, "");
                Intent intent = new Intent(Global.Broadcast.contents_move);
                intent.putExtra("from_menu", true);
                intent.putExtra("contentsElementData", data);
                intent.putExtra("isFirstShowIndex", false);
                intent.putExtra("serial", ContentsFragment.CONTENTS_EVENT);
                intent.putExtra("url", value);
                // サイドメニューのタイトルの変更の命令を発行する
                Intent titleIntent = new Intent(Global.Broadcast.side_set_title);
                titleIntent.putExtra("title", "EVENT");
                getActivity().sendBroadcast(titleIntent);
                getActivity().sendBroadcast(intent);
                break;
            }
        }
    }

    /**
     * Opens a section 2 menu item by its index in that section, not by its list position; it
     * serves the first-show jump and the default-item broadcast. Blocked items show the activation
     * popup and send nothing, and types outside the listed cases show ReadyFunction. This overload
     * has no MySchedule, QRRead or Ticket cases, so those types reach the default branch here.
     */
    private void moveByMenuPosition(int tapIndex, boolean isFirstShowIndex) {

        MenuListCellView cell = mListAdapter.getItem(tapIndex);
        if (cell == null) {
            return;
        }

        // コンテンツデータを取得
        OZFContentsElementData elementData = cell.viewModel.getContentsElementData();

        // The intent is built first but is sent only after both the access check and the type
        // switch have passed.
        Intent intent = new Intent(Global.Broadcast.contents_move);
        intent.putExtra("from_menu", true);
        intent.putExtra("contentsElementData", elementData);
        intent.putExtra("isFirstShowIndex", isFirstShowIndex);

        // 制御を確認
        if(!cell.viewModel.isEnableAccess()) {
            // アクセスできなければ、有効化を促すダイアログを表示する。
            Popup.show(Popup.Catalog.PopupNeedActivate, MainActivity.moveSetting);
            return;
        }

        // 表示先へ移動
        switch (elementData.mContentsType) {
            // These content types all open the same list screen and are told apart by the
            // contentsElementData extra.
            case Notice:            // お知らせ
            case SiteQnA:           // サイト問い合わせ
            case FAQ:               // FAQ
            case Report:            // レポート
            case CampCompass:       // キャンプコンパス
            case TravelInformation: // 旅の情報
                intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_LIST);
                break;
            case ImageGallery:      // 画像ギャラリー
                intent.putExtra("serial", ContentsFragment.CONTENTS_GALLERY_LIST);
                break;
            case Event:             // イベント
                intent.putExtra("serial", ContentsFragment.CONTENTS_EVENT);
                intent.putExtra("url", cell.viewModel.getEventURL());
                break;
            case MyBookmark:        // お気に入り
                intent.putExtra("serial", ContentsFragment.CONTENTS_BOOKMARK_LIST);
                break;
            default:
                Popup.show(Popup.Catalog.ReadyFunction, null);
                return;
        }

        // サイドメニューのタイトルの変更の命令を発行する
        Intent titleIntent = new Intent(Global.Broadcast.side_set_title);
        titleIntent.putExtra("title", cell.viewModel.getTitle());
        getActivity().sendBroadcast(titleIntent);

        // 移動のブロードキャストを発行する
        getActivity().sendBroadcast(intent);
    }

    /**
     * Opens the menu item a row or page was built for; click handlers pass the cell stored on the
     * image view's tag. The flow matches the index overload, with MySchedule, Ticket and QRRead
     * added.
     */
    private void moveByMenuPosition(MenuListCellView cell, boolean isFirstShowIndex) {
        Log.e("!!!", "moveByMenuPosition cellView");
        if (cell == null) {
            return;
        }

        // コンテンツデータを取得
        OZFContentsElementData elementData = cell.viewModel.getContentsElementData();

        Intent intent = new Intent(Global.Broadcast.contents_move);
        intent.putExtra("from_menu", true);
        intent.putExtra("contentsElementData", elementData);
        intent.putExtra("isFirstShowIndex", isFirstShowIndex);

        // 制御を確認
        if(!cell.viewModel.isEnableAccess()) {
            // アクセスできなければ、有効化を促すダイアログを表示する。
            Popup.show(Popup.Catalog.PopupNeedActivate, MainActivity.moveSetting);
            return;
        }

        // 表示先へ移動
        switch (elementData.mContentsType) {
            case Notice:            // お知らせ
            case SiteQnA:           // サイト問い合わせ
            case FAQ:               // FAQ
            case Report:            // レポート
            case CampCompass:       // キャンプコンパス
            case TravelInformation: // 旅の情報
                intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_LIST);
                break;
            case ImageGallery:      // 画像ギャラリー
                intent.putExtra("serial", ContentsFragment.CONTENTS_GALLERY_LIST);
                break;
            case Event:             // イベント
                intent.putExtra("serial", ContentsFragment.CONTENTS_EVENT);
                intent.putExtra("url", cell.viewModel.getEventURL());
                break;
            case MyBookmark:        // お気に入り
                intent.putExtra("serial", ContentsFragment.CONTENTS_BOOKMARK_LIST);
                break;
            case MySchedule:
                intent.putExtra("serial", ContentsFragment.CONTENTS_SCHEDULE_LIST);
                break;
            // Starts a ZXing scan with QrReadActivity as the capture screen and the beep off. It
            // returns without any broadcast, and the scan result goes to the hosting activity.
            case QRRead:
                IntentIntegrator intentIntegrator = new IntentIntegrator(ContentsMenuListFragment.this.getActivity());
                intentIntegrator.setBeepEnabled(false);
                intentIntegrator.setCaptureActivity(QrReadActivity.class);
                intentIntegrator.initiateScan();
                return;
            case Ticket:
                intent.putExtra("serial", ContentsFragment.CONTENTS_TICKET_RECEIVE_LIST);
                break;
            default:
                Popup.show(Popup.Catalog.ReadyFunction, null);
                return;
        }

        // サイドメニューのタイトルの変更の命令を発行する
        Intent titleIntent = new Intent(Global.Broadcast.side_set_title);
        titleIntent.putExtra("title", cell.viewModel.getTitle());
        getActivity().sendBroadcast(titleIntent);

        // 移動のブロードキャストを発行する
        getActivity().sendBroadcast(intent);
    }

    /**
     * Resolves a push board ID to a section 2 menu item, opens it with the same broadcasts a tap
     * would send, and returns its data so the caller can open a post inside it. It returns null,
     * with nothing broadcast, for an unknown ID, for no matching item, and for MyBookmark,
     * GeoLocations and MySchedule.
     */
    private OZFContentsElementData moveByBoardID(int boardID) {
        OZFContentsType type = OZFContentsType.parseByInt(boardID);
        if (type == null) {
            Log.w(TAG, "Unknown Board ID");
            return null;
        }

        // Board idからメニューを検索する
        MenuListCellView cell = null;
        OZFContentsElementData contentsElementData = null;
        final int count = ozContentsMenuListViewModel.getCellCountOfSectionIndex(2);
        // Takes the first section 2 item whose type matches, skipping TravelInformation items that
        // carry a writer ID. With items Notice, TravelInformation with a writer and
        // TravelInformation without one, a TravelInformation board picks the third.
        for (int i = 0; i < count; ++i) {
            MenuListCellView item = mListAdapter.getItem(i);
            final OZFContentsElementData elementData = item.viewModel.getContentsElementData();
            if (type == elementData.mContentsType) {
                if (type == OZFContentsType.TravelInformation && !elementData.mWriterID.isEmpty()) {
                    // 書き手が指定された旅の情報は除外
                    continue;
                }
                cell = item;
                contentsElementData = elementData;
                break;
            }
        }

        // メニューがない場合
        if (cell == null) {
            // 見つからなければ終了する。
            Log.w(TAG, "not found menu by Board ID=" + boardID);
            return null;
        }

        Intent intent = new Intent(Global.Broadcast.contents_move);
        intent.putExtra("from_menu", true);
        intent.putExtra("contentsElementData", contentsElementData);
        intent.putExtra("isFirstShowIndex", false);

        // 表示先へ移動
        switch (contentsElementData.mContentsType) {
            // これらのメニューへは通知から移動しない
            case MyBookmark:
            case GeoLocations:
            case MySchedule:
                return null;
            case Notice:            // お知らせ
            case SiteQnA:           // サイト問い合わせ
            case FAQ:               // FAQ
            case Report:            // レポート
            case CampCompass:       // キャンプコンパス
            case TravelInformation: // 旅の情報
                intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_LIST);
                break;
            case ImageGallery:      // 画像ギャラリー
                intent.putExtra("serial", ContentsFragment.CONTENTS_GALLERY_LIST);
                break;
            case Event:             // イベント
                intent.putExtra("serial", ContentsFragment.CONTENTS_EVENT);
                intent.putExtra("url", cell.viewModel.getEventURL());
                break;
            // Any other matched type still sends both broadcasts and returns its data.
            default:
                // 未実装
                break;
        }

        // サイドメニューのタイトルの変更の命令を発行する
        Intent titleIntent = new Intent(Global.Broadcast.side_set_title);
        titleIntent.putExtra("title", cell.viewModel.getTitle());
        getActivity().sendBroadcast(titleIntent);

        // 移動のブロードキャストを発行する
        getActivity().sendBroadcast(intent);
        return contentsElementData;
    }


    /**
     * データを更新
     */
    private void requestRefresh() {
        // 前回呼び出しがまだ完了していない場合は無視する
        if(mLastRequest != null && mLastRequest.getClass() == RefreshRequest.class && mLastRequest.isRunning()) {
            // A refresh that is still running is left alone rather than restarted; the class check
            // is exact, so only a RefreshRequest counts.
            return;
        }

        // 前回と異なる場合は前回呼び出しをキャンセル
        if(mLastRequest != null) {
            // Any other earlier request, running or not, is cancelled before the new one replaces
            // it.
            mLastRequest.cancel();
        }

        // 新しく更新
        RefreshRequest request = new RefreshRequest(true, new NetworkRequest.NetworkRequestListener() {
            // On success the finished broadcast goes out before updateList runs; on error the
            // error popup is shown and the list is left as it was.
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode error) {
                if(error != OZFViewModelErrorCode.None) {
                    // エラーが発生。エラー画面を出す
                    Popup.show(Popup.Catalog.Error, null);
                }
                else {
                    // ブロードキャストで終了を通知
                    getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));

                    updateList();
                }
            }

            // A cancelled request does nothing, so a superseded refresh leaves the screen
            // unchanged.
            @Override
            public void onCancel(NetworkRequest request) {
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                // タイムアウトを通知
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }
        });
        // 開始
        request.start();
        // 最後のリクエスト値を変更
        mLastRequest = request;
    }

    /**
     * リストを更新
     */
    private void updateList() {
        // Applies the new data through MainActivity.mHandler, and the activity check drops the
        // update if the fragment was detached before it ran. hideList goes first so
        // mIsShowAnimation is false and showAnimation can play again for the new rows.
        MainActivity.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null) {
                    return;
                }

                // データを入れ替え
                hideList();
                // This also clears MenuAdapter's cell cache, so rows are rebuilt from the
                // refreshed model.
                mListAdapter.notifyDataSetChanged();

                // 既に表示済みなら、アニメーション
                if(mIsSideOpened) {
                    showAnimation();
                }
            }
        });
    }

    /**
     * リストを隠す
     */
    private void hideList() {
        // アニメーションをOFF
        mIsShowAnimation = false;
        // 表示位置を取得
        mShowMenuLeftPosition = mList.getLeft();
        // 非表示位置を決定
        mHideMenuLeftPosition = mList.getLeft() + mList.getWidth() + 1000000;
        // 表示位置を変更
        mList.scrollTo(mHideMenuLeftPosition, mList.getTop());
        // Jumps to list position 1, which is the pager header, or the first row if that header was
        // removed, leaving the search blank header just above. Enabling the list undoes a disable
        // left by an animation that was cut short.
        mList.setSelection(1);
        // 選択可能にする
        mList.setEnabled(true);
    }

    /**
     * データを更新
     */
    public void refresh() {
        // Public entry point: starts a fetch and, without waiting for it, syncs the pager header
        // with the model's current state.
        requestRefresh();
        settingSlidingMenu();
    }

    /**
     * アニメーションを見せる
     */
    private void showAnimation() {
        // Only one slide-in may be pending or running; hideList clears the flag.
        if(mIsShowAnimation) {
            return;
        }
        // Pager setup and header sync happen first; then the list is disabled and reset to
        // position 1, so the animated children are the top rows.
        setTopSlidingMenuDataSetting();
        settingSlidingMenu();
        // 選択不可にする
        mList.setEnabled(false);
        // 表示位置をもどす
        mList.setSelection(1);
        // 300msec後に始める
        mList.postDelayed(new Runnable() {
            // Runs after 300 ms, the hex 0x12c passed below.
            @Override
            public void run() {
                if(getActivity() == null) {
                    return;
                }
                // Gives up if hideList cleared the flag or the fragment left its activity during
                // the wait.
                if(!mIsShowAnimation || getActivity() == null) {
                    return;
                }

                // 表示開始
                int count = mList.getLastVisiblePosition() - mList.getFirstVisiblePosition() + 1;
                // Animates every visible child, or every attached child if there are more. For
                // example, first visible 2 and last visible 6 give 5, raised to 6 if six children
                // are attached.
                if(mList.getChildCount() > count) {
                    count = mList.getChildCount();
                }
                for (int i = 0; i < count; i++) {
                    View view = mList.getChildAt(i);
                    // アニメーションを設定
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_right);
                    // Staggers the starts by 40 ms per child, so child 0 starts at 40 ms and child
                    // 4 at 200 ms; fillAfter keeps each child at its end state.
                    anim.setStartOffset((i + 1) * 40);
                    anim.setFillAfter(true);
                    anim.reset();
                    // 最後のアニメーションの後動作する
                    if (i == count - 1) {
                        // Only the last child, which starts last, re-enables the list when its
                        // animation ends.
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // 選択可能
                                mList.setEnabled(true);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                    }
                    // リストを表示状態に
                    mList.scrollTo(mShowMenuLeftPosition, mList.getScrollY());
                    // アニメーションを開始
                    view.startAnimation(anim);
                }
            }
        }, 0x12c);  // 300msecで動作
        // アニメーションを開始した状態にする
        mIsShowAnimation = true;
    }

    /**
     * 画像のロード
     */
    private boolean loadImage(MenuListCellView cell, ImageView iv) {
        // 画像を読み込む
        boolean isImageShow = !cell.viewModel.isImageShow();
        // The local flag is the negation of the model's isImageShow. When the model's flag is
        // false, the icon path and the small placeholder are used; when it is true, the image path
        // and the large placeholder. Returns false when no bitmap could be had, leaving the
        // placeholder in place.
        Bitmap bmp = getBitmapFromMemCache(isImageShow ? cell.viewModel.getIconFilePath() : cell.viewModel.getImageFilePath());
        if(bmp != null) {
            // ロードしていればセット
            iv.setImageBitmap(bmp);
            return true;
        }
        else {
            // ロードしていなければ、ロード画像を設定
            iv.setImageResource(isImageShow ? R.drawable.image_list_none_small : R.drawable.image_list_none_large);
            return false;
        }
    }

    /**
     * 画像のロード
     */
    private boolean loadImageMenuMiddle(MenuListCellView cell, ImageView iv) {
        // 画像を読み込む
        Bitmap bmp = getBitmapFromMemCache(!cell.viewModel.isImageShow() ? cell.viewModel.getIconFilePath() : cell.viewModel.getImageFilePath());
        // Same path choice as loadImage, but nothing is set on a miss, so the half-width view
        // keeps what its layout gave it.
        if(bmp != null) {
            // ロードしていればセット
            iv.setImageBitmap(bmp);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * キャッシュ画像を取得
     */
    private Bitmap getBitmapFromMemCache(String filePath) {
        // Null or empty paths yield no bitmap and skip the cache.
        if(filePath == null || filePath.isEmpty()) {
            return null;
        }

        // キャッシュを検索
        Bitmap bmp = mMemoryCache.get(filePath);
        if (bmp == null) {
            // ロード開始
            Log.d(TAG, "put cache " + filePath);
            // On a miss, the bitmap is read synchronously on the calling thread through
            // ImageUtil.getBitmap and stored under its path, so the next lookup for that path is a
            // cache hit.
            bmp = ImageUtil.getBitmap(filePath, true);
            // キャッシュに保存
            mMemoryCache.put(filePath, bmp);
        }
        return bmp;
    }

    // region broadcast
    /**
     * サイドメニュー表示のイベント受信
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Opening the side menu records the state and plays the slide-in; closing only records it.
        // Notification actions run notificationAction with the code and value extras. The
        // default-item action opens the first-show item without the first-show marker.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Global.Broadcast.side_on_opened)) {
                // サイドメニューが開いた状態に
                mIsSideOpened = true;
                // アニメーション開始
                showAnimation();
            }
            else if(intent.getAction().equals(Global.Broadcast.side_on_closed)) {
                // サイドメニューが閉じた状態に
                mIsSideOpened = false;
            }
            else if(intent.getAction().equals(Global.Broadcast.notification_action)) {
                // 通知アクションがあった。通知アクションから、実際に有効な移動を検索
                Log.d(ContentsMenuListFragment.TAG, "notification_action");

                // 直前の移動先によっては、先に別の画面へ移動する
                lnwmobileApplication app = lnwmobileApplication.getInstance();
                // For these last move serials, a move to MainActivity.MOVE_CONTENTS is sent before
                // notificationAction's broadcasts; other serials go straight to
                // notificationAction.
                switch (app.getLastMoveSerial()) {
                    case 32:
                    case 48:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                        Intent moveContents = new Intent(Global.Broadcast.move);
                        moveContents.putExtra("serial", MainActivity.MOVE_CONTENTS);
                        getActivity().sendBroadcast(moveContents);
                        break;
                }

                notificationAction(intent.getStringExtra("code"), intent.getStringExtra("value"));
            } else if(intent.getAction().equals(Global.Broadcast.contents_move_defualt)){
                int index = ozContentsMenuListViewModel.getFirstShowMenuItemIndex();
                moveByMenuPosition(index, false);
            }
        }
    };
    // endregion

    // region classes
    /**
     * 非同期リクエストクラス
     */
    private class RefreshRequest extends NetworkRequest implements OZFViewModelDelegate {
        /**
         * Bridges the menu model's delegate callback into the NetworkRequest lifecycle.
         */
        public RefreshRequest(boolean retry, NetworkRequestListener listener) {
            super(retry, listener);
        }

        @Override
        protected void cleanup() {
        }

        /**
         * Becomes the model's delegate and starts its refresh; the answer comes back through
         * didUpdateViewModelWithErrorCode.
         */
        @Override
        protected void request() {
            ContentsMenuListFragment.this.ozContentsMenuListViewModel.setDelegate(this);
            ContentsMenuListFragment.this.ozContentsMenuListViewModel.refreshData();
        }

        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode error) {
            // Ignores callbacks from other models, and from this one once the request has stopped
            // running, so a cancelled request reports nothing.
            if(viewModel == ContentsMenuListFragment.this.ozContentsMenuListViewModel) {
                if(isRunning()) {
                    // 結果を通知
                    dispatchResponse(error);
                }
            }
        }

    }

    /**
     * ビューへのイベントを受け取る。画像を非同期でダウンロードした場合などを取得
     */
    private class MenuListCellView implements OZFViewModelDelegate {
        /**
         * Cell view model this wrapper listens to; the constructor makes the wrapper its delegate.
         */
        final OZFContentsMenuListCellViewModel viewModel;
        /**
         * Count of failed callbacks so far, which decides whether a failure retries or loads
         * images anyway.
         */
        int imageRequestCount = 0;

        public MenuListCellView(OZFContentsMenuListCellViewModel viewModel) {
            this.viewModel = viewModel;
            this.viewModel.setDelegate(this);
        }


        /**
         * A success posts the image task. A failure increments the count and asks the model again,
         * but once the count has reached 99 a failure posts the task instead. So the first 99
         * failures each retry, and the 100th fills the views with whatever the cache can give.
         */
        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode error) {
            // 正しいViewModelからの通知か？
            if(this.viewModel != viewModel) {
                return;
            }

            // エラーはない
            if(error == OZFViewModelErrorCode.None || imageRequestCount >= 99) {
                // Removing before posting collapses several callbacks that arrive before the task
                // runs into a single run on the list's thread.
                mList.removeCallbacks(mImageLoadTask);
                // エラーでないなら、画像のロードなどを開始
                mList.post(mImageLoadTask);
            }
            else {
                imageRequestCount++;
                // エラーであっても、画像のリトライはしてみる
                viewModel.refreshData();
            }
        }

        /**
         * Fills every queued image view that belongs to this cell via loadImage and drops its
         * entry, even when the bitmap is still missing and a placeholder is shown instead.
         */
        private Runnable mImageLoadTask = new Runnable() {
            @Override
            public void run() {
                // すでに表示されてなければ
                if(getActivity() == null) {
                    // Skips the work if the fragment is no longer attached.
                    return;
                }

                // このビューが持ってるViewを検索
                synchronized (mImageRequestQueue) {
                    // Removing through the iterator is what allows entries to be deleted while
                    // walking the map.
                    Iterator<Map.Entry<ImageView,MenuListCellView>> ite = mImageRequestQueue.entrySet().iterator();
                    while(ite.hasNext()) {
                        Map.Entry<ImageView, MenuListCellView> entry = ite.next();
                        if(entry.getValue() == MenuListCellView.this) {
                            // 更新
                            loadImage(MenuListCellView.this, entry.getKey());
                            // 更新完了
                            ite.remove();
                        }
                    }
                }
            }
        };
    }

    /**
     * ビューホルダークラス
     */
    private class MenuListViewHolder {
        /**
         * Subviews of one row, half row or page. Click handlers read the holder from the tag, then
         * read the cell from ivImage's tag.
         */
        TextView tvTitle;
        TextView tvDescription;
        TextView tvNew;
        ImageView ivImage;
        boolean isShowImage;
    }

    /**
     * リスト更新アダプタ
     */
    private class MenuAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * Section 2 cells cached by their section index, so repeated lookups return the same cell
         * and the same delegate; notifyDataSetChanged clears it.
         */
        private final Map<Integer, MenuListCellView> mCellList;

        public MenuAdapter(Context context) {
            mCellList = new HashMap<Integer, MenuListCellView>();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void notifyDataSetChanged() {
            // Emptying the cache first makes the rebuilt rows create fresh cells from the
            // refreshed model.
            mCellList.clear();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // In image mode, section 0 lives in the pager, section 1 is two cells per row and
            // section 2 one per row. Integer division drops an odd last section 1 cell, so five
            // section 1 and four section 2 cells give 2 + 4 = 6 rows.
            if(ozContentsMenuListViewModel.isMenuImageShow()) {
                return ozContentsMenuListViewModel.getCellCountOfSectionIndex(2) + ozContentsMenuListViewModel.getCellCountOfSectionIndex(1)/2;
            }
            else {
                // Otherwise every section is one cell per row, e.g. 3 + 5 + 4 = 12 rows.
                return  ozContentsMenuListViewModel.getCellCountOfSectionIndex(2) +
                        ozContentsMenuListViewModel.getCellCountOfSectionIndex(1) +
                        ozContentsMenuListViewModel.getCellCountOfSectionIndex(0);
            }
        }

        @Override
        public MenuListCellView getItem(int position) {
            // Covers section 2 cells only, creating each on first request and caching it. A null
            // model from the factory is not cached, so the next call tries again.
            synchronized (mCellList) {
                MenuListCellView cell = mCellList.get(position);
                if(cell == null) {
                    // ViewModelを取得
                    OZFContentsMenuListCellViewModel viewModel = OZFContentsMenuListCellViewModel.createInstanceWithListIndexData(OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(2, position));
                    if(viewModel != null) {
                        // リストに追加
                        cell = new MenuListCellView(viewModel);
                        mCellList.put(position, cell);
                    }
                }
                return cell;
            }
        }

        /**
         * Builds a new, uncached cell for any section on each call.
         */
        public MenuListCellView getItem(int position, int section) {
            OZFContentsMenuListCellViewModel viewModel = OZFContentsMenuListCellViewModel.createInstanceWithListIndexData(OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(section, position));
            return new MenuListCellView(viewModel);
        }

        /**
         * Maps a flat position over sections 0, 1 and 2 in that order. With three section 0 cells
         * and five section 1 cells, position 2 is (0, 2), position 3 is (1, 0) and position 8 is
         * (2, 0).
         */
        public MenuListCellView getToTalItem(int position) {
            OZFContentsMenuListCellViewModel viewModel;
            if(position < ozContentsMenuListViewModel.getCellCountOfSectionIndex(0)){
                viewModel = OZFContentsMenuListCellViewModel.createInstanceWithListIndexData(OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(0, position));
            }else if(position >= ozContentsMenuListViewModel.getCellCountOfSectionIndex(0) && position < ozContentsMenuListViewModel.getCellCountOfSectionIndex(0) + ozContentsMenuListViewModel.getCellCountOfSectionIndex(1)){
                viewModel = OZFContentsMenuListCellViewModel.createInstanceWithListIndexData(OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(1, position - ozContentsMenuListViewModel.getCellCountOfSectionIndex(0)));
            }else{
                viewModel = OZFContentsMenuListCellViewModel.createInstanceWithListIndexData(OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(2, position - (ozContentsMenuListViewModel.getCellCountOfSectionIndex(0) + ozContentsMenuListViewModel.getCellCountOfSectionIndex(1))));
            }
            return new MenuListCellView(viewModel);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is never reused: each call inflates a new row, and so also brings new image
         * view keys to mImageRequestQueue. In image mode the rows come first from section 1 pairs,
         * then from section 2; otherwise getToTalItem picks the cell.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuListViewHolder holder;
            if(ozContentsMenuListViewModel.isMenuImageShow()) {
                // Pair rows: row n shows section 1 cells 2n and 2n + 1, so row 1 shows cells 2 and
                // 3.
                if(ozContentsMenuListViewModel.getCellCountOfSectionIndex(1)/2 > position) {
                    position = position * 2;
                    // データ作成
                    MenuListCellView cellLeft = getItem(position,1);
                    MenuListCellView cellRight = getItem(position+1,1);
                    if (cellLeft == null || cellRight == null) {
                        return null;
                    }

                    boolean isImageShow =  cellLeft.viewModel.isImageShow();
                    // The left cell's isImageShow picks the layout for both halves.
                    View rowView = mInflater.inflate(isImageShow ? R.layout.cell_menu_half_image : R.layout.cell_menu_half_icon, null);
                    holder = new MenuListViewHolder();
                    View boardViewLeft = rowView.findViewById(R.id.iv_board_1);
                    holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title_1);
                    holder.tvNew = (TextView) rowView.findViewById(R.id.tv_new_1);
                    holder.ivImage = (ImageView) rowView.findViewById(R.id.iv_image_1);
                    holder.isShowImage = isImageShow;
                    boardViewLeft.setTag(holder);
                    // テキストを変更
                    holder.tvTitle.setText(cellLeft.viewModel.getTitle());

                    // On a cache miss, the view is queued under the cell and the cell's model is
                    // asked to refresh; its delegate callback later fills the view.
                    if (!loadImageMenuMiddle(cellLeft, holder.ivImage)) {
                        // 画像をロードしていない
                        // 画像が見つからなければリクエストを作成
                        synchronized (mImageRequestQueue) {
                            // 取得を待っているリストに追加
                            mImageRequestQueue.put(holder.ivImage, cellLeft);
                        }
                        // リクエスト開始
                        cellLeft.viewModel.refreshData();
                    }

                    // The background is built from four decimal string fields (opacity, red,
                    // green, blue), each parsed with Integer.parseInt and expected in 0 to 255.
                    // For example, an opacity of "255" gives an opaque colour. Inaccessible items
                    // use the deactivate colours instead.
                    if (cellLeft.viewModel.isEnableAccess()){
                        boardViewLeft.setBackgroundColor(Color.argb( Integer.parseInt(cellLeft.viewModel.getImageBackgroundOpacity()),
                                Integer.parseInt(cellLeft.viewModel.getImageBackgroundRed()),
                                Integer.parseInt(cellLeft.viewModel.getImageBackgroundGreen()),
                                Integer.parseInt(cellLeft.viewModel.getImageBackgroundBlue())));
                    }else{
                        boardViewLeft.setBackgroundColor(Color.argb( Integer.parseInt(cellLeft.viewModel.getDeactivateBackgroundOpacity()),
                                Integer.parseInt(cellLeft.viewModel.getDeactivateBackgroundRed()),
                                Integer.parseInt(cellLeft.viewModel.getDeactivateBackgroundGreen()),
                                Integer.parseInt(cellLeft.viewModel.getDeactivateBackgroundBlue())));
                    }

                    // ロードした画像と結びつけ
                    holder.ivImage.setTag(cellLeft);
                    // イベントで押された時の動作
                    boardViewLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The board view carries the holder and the holder's image view
                            // carries the cell, so the click opens the cell this half was built
                            // for.
                            MenuListViewHolder holder = (MenuListViewHolder) v.getTag();
                            // 実際にイベントが発行
                            moveByMenuPosition((MenuListCellView) holder.ivImage.getTag(), false);
                        }
                    });
                    // 画面とViewModelを結びつけ
                    View boardViewRight = rowView.findViewById(R.id.iv_board_2);
                    MenuListViewHolder holderRight = new MenuListViewHolder();
                    holderRight.tvTitle = (TextView) rowView.findViewById(R.id.tv_title_2);
                    holderRight.tvNew = (TextView) rowView.findViewById(R.id.tv_new_2);
                    holderRight.ivImage = (ImageView) rowView.findViewById(R.id.iv_image_2);
                    // The right holder's flag is set only when images are shown; otherwise it
                    // keeps its default of false.
                    if(isImageShow){
                        holderRight.isShowImage = isImageShow;
                    }

                    boardViewRight.setTag(holderRight);
                    // テキストを変更
                    holderRight.tvTitle.setText(cellRight.viewModel.getTitle());

                    if (!loadImageMenuMiddle(cellRight, holderRight.ivImage)) {
                        // 画像をロードしていない
                        // 画像が見つからなければリクエストを作成
                        synchronized (mImageRequestQueue) {
                            // 取得を待っているリストに追加
                            mImageRequestQueue.put(holderRight.ivImage, cellRight);
                        }
                        // リクエスト開始
                        cellRight.viewModel.refreshData();
                    }

                    if (cellRight.viewModel.isEnableAccess()){
                        boardViewRight.setBackgroundColor(Color.argb( Integer.parseInt(cellRight.viewModel.getImageBackgroundOpacity()),
                                Integer.parseInt(cellRight.viewModel.getImageBackgroundRed()),
                                Integer.parseInt(cellRight.viewModel.getImageBackgroundGreen()),
                                Integer.parseInt(cellRight.viewModel.getImageBackgroundBlue())));
                    }else{
                        boardViewRight.setBackgroundColor(Color.argb( Integer.parseInt(cellRight.viewModel.getDeactivateBackgroundOpacity()),
                                Integer.parseInt(cellRight.viewModel.getDeactivateBackgroundRed()),
                                Integer.parseInt(cellRight.viewModel.getDeactivateBackgroundGreen()),
                                Integer.parseInt(cellRight.viewModel.getDeactivateBackgroundBlue())));
                    }

                    // ロードした画像と結びつけ
                    holderRight.ivImage.setTag(cellRight);
                    // イベントで押された時の動作
                    boardViewRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MenuListViewHolder holder = (MenuListViewHolder) v.getTag();
                            // 実際にイベントが発行
                            moveByMenuPosition((MenuListCellView) holder.ivImage.getTag(), false);
                        }
                    });
                    // The row's own tag holds the left holder; clicks are handled per half, on the
                    // board views.
                    rowView.setTag(holder);
                    return rowView;
                }else{
                    // データ作成
                    MenuListCellView cell = getItem(position - ozContentsMenuListViewModel.getCellCountOfSectionIndex(1)/2);
                    if (cell == null) {
                        return null;
                    }
                    boolean isImageShow = cell.viewModel.isImageShow();
                    // 画面とViewModelを結びつけ
                    View rowView = mInflater.inflate(isImageShow ? R.layout.cell_menu_image : R.layout.cell_menu_icon, null);
                    holder = new MenuListViewHolder();
                    holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
                    holder.tvDescription = (TextView) rowView.findViewById(R.id.tv_description);
                    holder.tvNew = (TextView) rowView.findViewById(R.id.tv_new);
                    holder.ivImage = (ImageView) rowView.findViewById(R.id.iv_image);
                    holder.isShowImage = isImageShow;
                    rowView.setTag(holder);
                    // 下に表示される余白を調整
                    if(position == this.getCount() - 1) {
                        // Only the last row gets bottom padding; every other row is reset to zero.
                        rowView.setPadding(0, 0, 0, (int)(getResources().getDimension(R.dimen.menulist_vertical_padding)));
                    }
                    else {
                        rowView.setPadding(0, 0, 0, 0);
                    }
                    // テキストを変更
                    holder.tvTitle.setText(cell.viewModel.getTitle());
                    holder.tvDescription.setText(cell.viewModel.getDescription());

                    // Same cache-miss queueing as the half rows, except that loadImage also shows
                    // a placeholder meanwhile.
                    if (!loadImage(cell, holder.ivImage)) {
                        // 画像をロードしていない
                        // 画像が見つからなければリクエストを作成
                        synchronized (mImageRequestQueue) {
                            // 取得を待っているリストに追加
                            mImageRequestQueue.put(holder.ivImage, cell);
                        }
                        // リクエスト開始
                        cell.viewModel.refreshData();
                    }
                    // ロードした画像と結びつけ
                    holder.ivImage.setTag(cell);
                    // イベントで押された時の動作
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MenuListViewHolder holder = (MenuListViewHolder) v.getTag();
                            // 実際にイベントが発行
                            moveByMenuPosition((MenuListCellView) holder.ivImage.getTag(), false);
                        }
                    });
                    return rowView;
                }
            }else{
                // データ作成
                MenuListCellView cell = getToTalItem(position);
                if (cell == null) {
                    return null;
                }
                boolean isImageShow = cell.viewModel.isImageShow();
                // 画面とViewModelを結びつけ
                View rowView = mInflater.inflate(isImageShow ? R.layout.cell_menu_image : R.layout.cell_menu_icon, null);
                holder = new MenuListViewHolder();
                holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
                holder.tvDescription = (TextView) rowView.findViewById(R.id.tv_description);
                holder.tvNew = (TextView) rowView.findViewById(R.id.tv_new);
                holder.ivImage = (ImageView) rowView.findViewById(R.id.iv_image);
                holder.isShowImage = isImageShow;
                rowView.setTag(holder);
                // 下に表示される余白を調整
                if(position == this.getCount() - 1) {
                    rowView.setPadding(0, 0, 0, (int)(getResources().getDimension(R.dimen.menulist_vertical_padding)));
                }
                else {
                    rowView.setPadding(0, 0, 0, 0);
                }
                // テキストを変更
                holder.tvTitle.setText(cell.viewModel.getTitle());
                holder.tvDescription.setText(cell.viewModel.getDescription());

                if (!loadImage(cell, holder.ivImage)) {
                    // 画像をロードしていない
                    // 画像が見つからなければリクエストを作成
                    synchronized (mImageRequestQueue) {
                        // 取得を待っているリストに追加
                        mImageRequestQueue.put(holder.ivImage, cell);
                    }
                    // リクエスト開始
                    cell.viewModel.refreshData();
                }

                // Accessible items tint only the image view with the icon colours; inaccessible
                // ones tint the whole row with the deactivate colours.
                if (cell.viewModel.isEnableAccess()){
                    holder.ivImage.setBackgroundColor(Color.argb( Integer.parseInt(cell.viewModel.getIconBackgroundOpacity()),
                            Integer.parseInt(cell.viewModel.getIconBackgroundRed()),
                            Integer.parseInt(cell.viewModel.getIconBackgroundGreen()),
                            Integer.parseInt(cell.viewModel.getIconBackgroundBlue())));
                }else{
                    rowView.setBackgroundColor(Color.argb( Integer.parseInt(cell.viewModel.getDeactivateBackgroundOpacity()),
                            Integer.parseInt(cell.viewModel.getDeactivateBackgroundRed()),
                            Integer.parseInt(cell.viewModel.getDeactivateBackgroundGreen()),
                            Integer.parseInt(cell.viewModel.getDeactivateBackgroundBlue())));
                }
                // ロードした画像と結びつけ
                holder.ivImage.setTag(cell);
                // イベントで押された時の動作
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MenuListViewHolder holder = (MenuListViewHolder) v.getTag();
                        // 実際にイベントが発行
                        moveByMenuPosition((MenuListCellView) holder.ivImage.getTag(), false);
                    }
                });
                return rowView;
            }
        }
    }

    /**
     * Pager adapter with one page per section 0 cell, each built with a new cell on
     * instantiateItem. The returned page view also serves as the key object, which
     * isViewFromObject compares by identity.
     */
    public class CircularPagerAdapter extends PagerAdapter {
        private Context mContext;

        public CircularPagerAdapter(ViewPager pager) {}

        @Override
        public int getCount() {
            // The count is read from the model on each call.
            return ozContentsMenuListViewModel.getCellCountOfSectionIndex(0);
        }

        public MenuListCellView getItem(int position) {
            // ViewModelを取得
            OZFContentsMenuListCellViewModel viewModel = OZFContentsMenuListCellViewModel.createInstanceWithListIndexData(OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(0, position));
            return new MenuListCellView(viewModel);
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            MenuListCellView cell = getItem(position);
            if (cell == null) {
                return null;
            }
            boolean isImageShow = cell.viewModel.isImageShow();
            // The context is taken from the container each time a page is built.
            mContext = container.getContext();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(isImageShow ? R.layout.tab_pager_view_image: R.layout.tab_pager_view_icon, null);

            MenuListViewHolder holder = new MenuListViewHolder();
            holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
            holder.tvDescription = (TextView) rowView.findViewById(R.id.tv_description);
            holder.tvNew = (TextView) rowView.findViewById(R.id.tv_new);
            holder.ivImage = (ImageView) rowView.findViewById(R.id.iv_image);
            holder.isShowImage = isImageShow;
            rowView.setTag(holder);


            // テキストを変更
            holder.tvTitle.setText(cell.viewModel.getTitle());
            holder.tvDescription.setText(cell.viewModel.getDescription());

            // Same queueing as the list rows; the page's image view is filled later by the cell's
            // mImageLoadTask.
            if (!loadImage(cell, holder.ivImage)) {
                // 画像をロードしていない
                // 画像が見つからなければリクエストを作成
                synchronized (mImageRequestQueue) {
                    // 取得を待っているリストに追加
                    mImageRequestQueue.put(holder.ivImage, cell);
                }
                // リクエスト開始
                cell.viewModel.refreshData();
            }
            // ロードした画像と結びつけ
            holder.ivImage.setTag(cell);
            // イベントで押された時の動作
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuListViewHolder holder = (MenuListViewHolder) v.getTag();
                    // 実際にイベントが発行
                    moveByMenuPosition((MenuListCellView) holder.ivImage.getTag(), false);
                }
            });
            ((ViewPager) container).addView(rowView, 0);
            // The page view added to the pager is returned as its key, and destroyItem removes
            // that same view.
            return rowView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it is given.
            return null;
        }

        @Override
        public void startUpdate(View container) {}

        @Override
        public void finishUpdate(View container) {}
    }




    /****************************
     * 外部から、Listを一番上に戻すために公開
     ****************************/
     public void resetPosition(){
        // Public entry point: scrolls back to list position 1 without touching the horizontal show
        // or hide scroll.
        mList.setSelection(1);
     }

    // endregion
}
