/*
 * Shows a paged list of schedule entries for the contents element passed in the fragment
 * arguments. onCreateView builds the list, registers a broadcast receiver, creates the list view
 * model with pages of 20 cells per section and starts a refresh. Refresh and next-page loads are
 * NetworkRequest subclasses that make themselves the delegate of the shared list view model and
 * turn its update callback into a response. The fragment tracks one of them in mLastRequest, and
 * starting one kind cancels the other. Item taps and button states reach the activity as
 * broadcasts, and onDestroy destroys the view model and unregisters the receiver.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.DateUtil;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.OZFrameworkUtil;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.UIUtil;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsListViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsScheduleListCellViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class ContentsScheduleListFragment extends ContentsActionFragment{

    private static final String TAG = ContentsScheduleListFragment.class.getSimpleName();

    /**
     * Created in onCreateView from the "contentsElementData" argument and shared by the adapter
     * and both request classes. It is set back to null in onDestroy, and the adapter then reports
     * an empty list.
     */
    private OZFContentsListViewModel ozContentsListViewModel = null;

    private View mLayout;
    private View mLoading;
    private LinearLayout mNoresultLayout;
    private ListView mListView;
    private ScheduleAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Set true after a successful refresh response, and false after a successful next-page
     * response or a cancel of either request.
     */
    private boolean mIsRefresh = false;
    /**
     * Set true by NextListRequest.request only when a next page is really requested. A successful
     * response or a cancel clears it, and onScroll checks it so a page already loading is not
     * asked for again.
     */
    private boolean mIsRequestNextData = false;

    /**
     * The refresh or next-page request started last. It lets a second start of the same kind be
     * skipped while the first is running, and lets the other kind be cancelled.
     */
    private NetworkRequest mLastRequest;

    /**
     * BroadcastReceiver
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Each action is checked in turn and returns after it is handled; an action not listed is
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {

            // 만일 프래그먼트가 추가되지 않은 상태일때는 이벤트를 받아도, getActivity가 NULL 이므로
            if( getActivity() == null )
                return;

            String action = intent.getAction();

            // 액티베이션 갱신시
            if (action.equals(Global.Broadcast.activation_on_updated)) {
                // An activation change does not reload this list; it asks the activity to move to
                // the default contents instead.
                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_move_defualt));
                return;
            }

            // 컨텐츠 갱신시
            if (action.equals(Global.Broadcast.content_on_updated)) {
                refresh();
                return;
            }

            // 북마크 변경시
            if (action.equals(Global.Broadcast.bookmark_on_updated)) {
                // When the extra says a bookmark was removed, the list is only redrawn from the
                // data the view model already holds; any other bookmark change reloads it from the
                // start.
                boolean remove = intent.getBooleanExtra("remove", false);
                // 북마크 삭제시 UI 업데이트
                if (remove)
                    updateView();
                else
                    refresh();

                return;
            }

            if (action.equals(Global.Broadcast.content_no_post)) {
                // postSeq is 0 when the extra is missing. It is copied into a final local so the
                // dialog listener can capture it.
                int 				postSeq	 				= intent.getIntExtra("postSeq", 0);
                final int			postSeqFinal = postSeq;
                final OZFContentsElementData contentsElementData  = (OZFContentsElementData) intent.getSerializableExtra("contentsElementData");

                Popup.show(Popup.Catalog.PopupBookmarkRemoveWhenAccessDenied, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the removal; any other button just
                        // closes the popup.
                        if( which == DialogInterface.BUTTON_POSITIVE ) {
                            requestRemove(postSeqFinal, contentsElementData);
                        }
                    }
                });

                return;
            }
        }
    };

    /**
     * Walks every adapter position and compares postSeq first, then the target contents element by
     * equals(). Removal starts on the first cell where both match and the loop stops there; with
     * no match nothing happens.
     */
    private void requestRemove(int postSeq, OZFContentsElementData contentsElementData) {
        if( getActivity() == null ) return ;

        // 통신이 없기 때문에 여부 체크가 먼저 필요

        if( ozContentsListViewModel == null || mListAdapter == null )
            return ;

        int cnt = mListAdapter.getCount();
        for(int i = 0; i < cnt; i++){
            ScheduleListData data = mListAdapter.getItem(i);
            if(data != null && data.cellViewModel.getPostSeq() == postSeq){
                //리스트 전체 순회중 접근하고자 하는 데이터를 배열에서 찾게 된다.
                if(data.cellViewModel.getTargetContentsElementData().equals(contentsElementData)){
                    data.requestRemove();
                    break;
                }
            }
        }
    }

    /**
     * The receiver is registered and the view model is created before refresh() is called, because
     * RefreshRequest.request dereferences ozContentsListViewModel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        UIUtil.hideKeyboard(getActivity());

        mLayout					= inflater.inflate(R.layout.fragment_contents_listcontainer_list, container, false);

        mLoading 				= mLayout.findViewById(R.id.layout_loading);
        mNoresultLayout			= (LinearLayout)mLayout.findViewById(R.id.layout_noresult);
        mNoresultLayout.setVisibility(View.GONE);
        mListView 				= (ListView)mLayout.findViewById(R.id.lv_list);

        mListAdapter		= new ScheduleAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int ttlItemCount) {
                // onScroll is also called while the list is empty, so an empty adapter would
                // otherwise meet the "near the end" test and ask for a next page.
                if (mListAdapter.getCount() == 0)
                    return;

                // A page is requested once the last visible row reaches the second-to-last item.
                // For example, with first 10, visible 9 and total 20, 10 + 9 = 19 >= 20 - 1, so
                // requestNext runs.
                if (!mIsRequestNextData && (visibleItemCount+firstVisibleItem >= ttlItemCount-1)) {
                    requestNext();
                }
            }
        });
        mListView.setOnItemClickListener(mReadListener);

        mRefreshLayout = (SwipeRefreshLayout)mLayout.findViewById(R.id.layout_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Global.Broadcast.activation_on_updated);
        mFilter.addAction(Global.Broadcast.content_on_updated);
        mFilter.addAction(Global.Broadcast.bookmark_on_updated);
        mFilter.addAction(Global.Broadcast.content_no_post);

        getActivity().registerReceiver(mReceiver, mFilter);

        ozContentsListViewModel	= OZFContentsListViewModel.createInstanceWithContentsElementData((OZFContentsElementData) getArguments().getSerializable("contentsElementData"));

        Log.e("!!!", "ozContentsListViewModel getSectionCount :: " + ozContentsListViewModel.getSectionCount());

        int secionCnt = ozContentsListViewModel.getSectionCount();
        for (int i = 0; i < secionCnt; i++) {
            // Every section gets a page size of 20, although the adapter and NextListRequest only
            // use section 0.
            ozContentsListViewModel.setRequestCellCountOfSectionIndex(20, i);
        }

        refresh();

        return (View)mLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view model is destroyed and cleared before the receiver is removed. Any adapter call
        // after this sees null and returns a count of 0.
        if( ozContentsListViewModel != null )
            ozContentsListViewModel.destroyInstance();
        ozContentsListViewModel = null;

        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * The floating button state is broadcast again each time this fragment becomes the active one.
     */
    @Override
    public void onActive() {
        super.onActive();

        updateGlobalButtonState();
    }

    @Override
    public void refresh() {
        requestRefresh();
    }

    /**
     * The view work is posted to the layout's queue so it runs on the UI thread whichever thread
     * delivered the response. updateGlobalButtonState runs at once, outside the posted block.
     */
    private void updateView() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {

                if( getActivity() == null )
                    return ;

                if( mListAdapter == null ) {
                    Log.w(TAG, "ListAdapter is NULL");
                    return ;
                }

                // A visible loading view means showIndicator has detached the adapter, so it is
                // attached again before notifyDataSetChanged.
                if( mLoading.getVisibility() == View.VISIBLE ) {
                    mListView.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.INVISIBLE);
                    mListView.setAdapter(mListAdapter);
                }

                mListAdapter.notifyDataSetChanged();

                // The swipe spinner is stopped whether the load came from a pull gesture or from a
                // broadcast.
                mRefreshLayout.setRefreshing(false);
                // The no-result layout and the list replace each other: a count of 0 shows only
                // the no-result view.
                if(mListAdapter.getCount() > 0){
                    mNoresultLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }else{
                    mNoresultLayout.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
            }
        });

        updateGlobalButtonState();
    }

    /**
     * Does nothing unless this fragment is active. Otherwise it converts each of the seven button
     * states to a number with OZFrameworkUtil, broadcasts them in one intent, and then broadcasts
     * side_zoom_disable.
     */
    private void updateGlobalButtonState() {

        if (isActive() == false)
            return;

        // 버튼 상태 변경 등록
        if( ozContentsListViewModel != null ) {

            synchronized (getActivity()) {
                Intent mIntent = new Intent(Global.Broadcast.contents_floating_button_update);

                mIntent.putExtra("share", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getURLCopyButtonStatus()));

                mIntent.putExtra("bookmark", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getBookmarkButtonStatus()));

                mIntent.putExtra("reply", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getReplyButtonStatus()));

                mIntent.putExtra("comment", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getCommentButtonStatus()));

                mIntent.putExtra("modify", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getModifyButtonStatus()));

                mIntent.putExtra("delete", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getDeleteButtonStatus()));

                mIntent.putExtra("write", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getWriteButtonStatus()));

                getActivity().sendBroadcast(mIntent);

                getActivity().sendBroadcast(new Intent(Global.Broadcast.side_zoom_disable));
            }
        }
    }

    //로딩 인디케이터를 화면에 사용자가 볼수 있도록 합니다.
    private void showIndicator(){

        // The work is posted like updateView's. The adapter is detached here so the list shows
        // nothing while a refresh replaces the model data; updateView attaches it again.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if( getActivity() == null )
                    return ;

                mLoading.setVisibility(View.VISIBLE);
                mNoresultLayout.setVisibility(View.GONE);
                mListView.setAdapter(null);mListView.setVisibility(View.GONE);
            }
        });
    }

    // 최초 요청
    private void requestRefresh() {

        // A second refresh while one is running is ignored, while a running next-page request is
        // cancelled so the refresh can replace it.
        if( mLastRequest != null && mLastRequest.getClass() == RefreshRequest.class && mLastRequest.isRunning() )
            return ;

        if( mLastRequest != null )
            mLastRequest.cancel();

        // 인디케이터 나타나도록 설정
        showIndicator();

        RefreshRequest refreshRequest = new RefreshRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {

                // updateView runs before the error check, so the loading view is hidden and the
                // list redrawn even when the refresh fails.
                updateView();

                if( errorCode != OZFViewModelErrorCode.None ) {
                    Popup.show(Popup.Catalog.Error, null);
                    return ;
                }

                mIsRequestNextData = false;
                mIsRefresh = true;
                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) {
                mIsRequestNextData = false;
                mIsRefresh = false;
            }
        });
        // mLastRequest is assigned after start(), so the guard above only sees this request once
        // start() has returned.
        refreshRequest.start();
        mLastRequest = refreshRequest;
    }

    // 다음 데이터 요청
    private void requestNext() {

        // Mirrors requestRefresh: a duplicate next-page call is ignored, and a running refresh is
        // cancelled when a next page is requested.
        if( mLastRequest != null && mLastRequest.getClass() == NextListRequest.class && mLastRequest.isRunning() )
            return ;

        if( mLastRequest != null )
            mLastRequest.cancel();

        NextListRequest nextListRequest = new NextListRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {

                // The list is redrawn before the error check so the cells loaded so far are shown
                // either way.
                updateView();

                if( errorCode != OZFViewModelErrorCode.None ) {
                    Popup.show(Popup.Catalog.Error, null);
                    return ;
                }

                mIsRequestNextData = false;
                mIsRefresh = false;
                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
            }

            @Override
            public void onCancel(NetworkRequest request) {
                mIsRequestNextData = false;
                mIsRefresh = false;
            }
            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }
        });
        nextListRequest.start();
        mLastRequest = nextListRequest;

    }

    private class ScheduleAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public ScheduleAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Only section 0 is counted, so other sections never appear in this list. A null view
         * model gives 0.
         */
        @Override
        public int getCount() {

            int				sectionIdx	= 0;

            if( ozContentsListViewModel == null )
                return 0;

            int cellCnt = ozContentsListViewModel.getCellCountOfSectionIndex(sectionIdx);
            return cellCnt;
        }

        @Override
        public ScheduleListData getItem(int position) {
            // Each call builds a new cell view model for section 0 at this position, with nothing
            // cached. getView, requestRemove and the click listener all create their own instance.
            ScheduleListData data = new ScheduleListData();
            data.cellViewModel = OZFContentsScheduleListCellViewModel.createInstanceWithContentsElementDataAndListIndexData(OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(0, position));

            return data;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id, so ids are not stable across a refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is reused when given. Child views are looked up again on every bind
            // because no holder is kept.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.cell_schedule, parent, false);

            ScheduleListData data = getItem(position);

            TextView tvSubject = (TextView)convertView.findViewById(R.id.tv_subject);
            TextView tvDate = (TextView)convertView.findViewById(R.id.tv_date);
            TextView tvBoard = (TextView)convertView.findViewById(R.id.tv_board);
            ImageView ivViewCount = (ImageView)convertView.findViewById(R.id.iv_viewcount);
            TextView tvViewCount = (TextView)convertView.findViewById(R.id.tv_viewcount);

            tvSubject.setText(data.cellViewModel.getSubject());
            // The date cell shows start and end, each passed through
            // DateUtil.getScheduleDateFormat, joined by " ~ " and a line break.
            tvDate.setText(DateUtil.getScheduleDateFormat(data.cellViewModel.getStartDate()) +  " ~ \n" + DateUtil.getScheduleDateFormat(data.cellViewModel.getEndDate()));

            // The content is rendered as HTML rather than plain text.
            tvBoard.setText(Html.fromHtml(data.cellViewModel.getContent()));

            // Share counts above 99 are capped in the label: 150 shows "99+" and 42 shows "42".
            if(data.cellViewModel.getSharedUserDataCount() > 99){
                tvViewCount.setText("99+");
            }else{
                tvViewCount.setText(""+data.cellViewModel.getSharedUserDataCount());
            }

            // 공유자가 0명이면 안보이게 함.
            if(data.cellViewModel.getSharedUserDataCount() < 1){
                ivViewCount.setVisibility(View.GONE);
                tvViewCount.setVisibility(View.GONE);
            }else{
                ivViewCount.setVisibility(View.VISIBLE);
                tvViewCount.setVisibility(View.VISIBLE);

                // 일정 종료시간 경과로 비활성 색상 처리.
                if( data.cellViewModel.getScheduleDateOver() == true ) {
                    ivViewCount.setImageResource(R.drawable.icon_share);
                    tvViewCount.setTextColor(Color.parseColor("#AAAAAA"));
                }else{
                    ivViewCount.setImageResource(R.drawable.icon_share_enable);
                    tvViewCount.setTextColor(Color.parseColor("#EB2972"));
                }
            }

            return convertView;
        }
    }

    /**
     * 내부 데이터 클래스
     */
    private class ScheduleListData {
        /**
         * Set by ScheduleAdapter.getItem to the cell view model for one position in section 0.
         */
        public OZFContentsScheduleListCellViewModel cellViewModel	= null;
        public NetworkRequest request = null;

        /**
         * request() only registers this object as the cell view model's delegate and makes no call
         * of its own. A response therefore comes only when that cell view model later reports an
         * update.
         */
        private class RemoveRequest extends NetworkRequest implements OZFViewModelDelegate {

            public RemoveRequest(boolean cancelable, NetworkRequestListener _listener) {
                super(cancelable, _listener);
            }

            @Override
            protected void request() {
                cellViewModel.setDelegate(this);
            }

            @Override
            protected void cleanup() {

            }

            @Override
            public void didUpdateViewModelWithErrorCode(OZFViewModel didUpdateViewModel, OZFViewModelErrorCode errorCode) {
                // Updates from any other view model, or arriving after this request has stopped
                // running, are dropped.
                if (didUpdateViewModel != cellViewModel || !isRunning()) return;

                dispatchResponse(errorCode);
            }
        }

        /**
         * Skips the call if a removal is already running for this item and cancels any other
         * earlier request before starting a new RemoveRequest.
         */
        public void requestRemove(){

            if( request != null && request.getClass() == RemoveRequest.class && request.isRunning() )
                return ;

            if( request != null )
                request.cancel();

            RemoveRequest removeRequest = new RemoveRequest(true, new NetworkRequest.NetworkRequestListener() {

                @Override
                public void onTimeout(NetworkRequest request) {
                    Popup.show(Popup.Catalog.RequestTimeout, null);
                }

                @Override
                public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {

                    // The list is redrawn before the error check, so the view reflects the model
                    // after either outcome.
                    updateView();

                    if (errorCode != OZFViewModelErrorCode.None ) {
                        Popup.show(Popup.Catalog.Error, null);
                        return ;
                    }
                }

                @Override
                public void onCancel(NetworkRequest request) {}
            });

            removeRequest.start();

        }
    }

    /**
     * request() sets itself as delegate before calling refreshData, so the view model's update
     * callback reaches this request and is passed to the listener's onResponse through
     * dispatchResponse.
     */
    private class RefreshRequest extends NetworkRequest implements OZFViewModelDelegate {

        public RefreshRequest(boolean cancelable, NetworkRequestListener _listener) {
            super(cancelable, _listener);
        }

        @Override
        protected void request() {
            ozContentsListViewModel.setDelegate(this);
            ozContentsListViewModel.refreshData();
        }

        @Override
        protected void cleanup() {

        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel didUpdateViewModel, OZFViewModelErrorCode errorCode) {
            // Callbacks from another view model, or after this request has been cancelled or has
            // finished, are ignored.
            if (didUpdateViewModel != ozContentsListViewModel || !isRunning()) return;

            dispatchResponse(errorCode);
        }
    }

    private class NextListRequest extends NetworkRequest implements OZFViewModelDelegate {

        public NextListRequest(boolean cancelable, NetworkRequestListener _listener) {
            super(cancelable, _listener);
        }

        /**
         * Asks for the next page of section 0 only if the view model does not report section 0 as
         * already holding its last data. Otherwise the request cancels itself and no load happens.
         */
        @Override
        protected void request() {
            ozContentsListViewModel.setDelegate(this);

            boolean executed = false;

            if( ozContentsListViewModel.isLastDataOfSectionIndex(0) == false ) {
                executed = true;
                ozContentsListViewModel.requestNextDataOfSectionIndex(0);
            }

            // The flag is raised here, not in requestNext, so it is only set when a page was
            // really requested.
            if( executed == true )
                mIsRequestNextData = true;
            else
                cancel();
        }

        @Override
        protected void cleanup() {

        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel didUpdateViewModel, OZFViewModelErrorCode errorCode) {
            // Same filter as RefreshRequest: only updates from the shared list view model while
            // this request is running are dispatched.
            if (didUpdateViewModel != ozContentsListViewModel || !isRunning()) return;

            dispatchResponse(errorCode);
        }
    }
    // -------------------------------------------------------------------------------------------------
    // 클릭 관련 리스너
    // -------------------------------------------------------------------------------------------------
    /**
     * 일정 항목 터치
     */

    private final AdapterView.OnItemClickListener mReadListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // A fresh cell view model is built for the tapped position. Its target contents
            // element and postSeq go in a contents_move broadcast with from 50 and the
            // schedule-read serial, and the activity opens the entry from that.
            ScheduleListData data = mListAdapter.getItem(position);

            Intent mIntent = new Intent(Global.Broadcast.contents_move);
            mIntent.putExtra("from", 50);
            mIntent.putExtra("serial", ContentsFragment.CONTENTS_SCHEDULE_READ);

            mIntent.putExtra("contentsElementData", data.cellViewModel.getTargetContentsElementData());
            mIntent.putExtra("postSeq", data.cellViewModel.getPostSeq());

            getActivity().sendBroadcast(mIntent);

        }
    };
}
