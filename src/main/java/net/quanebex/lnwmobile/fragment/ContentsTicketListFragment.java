/*
 * Shows a list of tickets for the contents passed in the fragment arguments, backed by an
 * OZFContentsListViewModel that is built in onCreateView and destroyed in onDestroy. Data is
 * loaded through two NetworkRequest subclasses: RefreshRequest reloads the whole list, and
 * NextListRequest appends the next page of section 0 when scrolling nears the end. Each request
 * makes itself the view model's delegate and turns the view model's update callback into a
 * listener response, which then calls updateView to redraw the list and rebroadcast the floating
 * button states. Only one request is tracked at a time in mLastRequest, and starting either kind
 * cancels the other. Broadcasts from elsewhere in the app trigger refreshes or redraws, and
 * tapping a row broadcasts a move to the ticket read screen.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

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
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsTicketListCellViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class ContentsTicketListFragment extends ContentsActionFragment {
    private final static String TAG = ContentsTicketListFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView; updateView and showIndicator post their UI work to its
     * message queue.
     */
    private View mLayout = null;

    /**
     * Source of every row. It is null before onCreateView and after onDestroy, and the adapter
     * reports zero rows while it is null.
     */
    private OZFContentsListViewModel ozContentsListViewModel = null;

    /**
     * The one request this fragment tracks. A new refresh or next-page request cancels whatever is
     * stored here before it replaces it.
     */
    private NetworkRequest mLastRequest;

    private View mLoading;
    private LinearLayout mNoresultLayout;
    private ListView mListView;
    private TicketAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Set true only after a refresh succeeds. It is cleared by a successful next-page load or by
     * any cancel.
     */
    private boolean mIsRefresh = false;
    /**
     * Guards onScroll against asking for more pages. It is set in NextListRequest.request and
     * cleared on a successful response or a cancel.
     */
    private boolean mIsRequestNextData = false;

    /**
     * Registered in onCreateView and unregistered in onDestroy. It ignores broadcasts that arrive
     * once the fragment is no longer attached to an activity.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getActivity() == null){
                return;
            }

            String action = intent.getAction();
            // An activation change is not handled here; it is forwarded as a broadcast asking the
            // contents screen to move to its default view.
            if (action.equals(Global.Broadcast.activation_on_updated)) {
                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_move_defualt));
            } else if (action.equals(Global.Broadcast.content_on_updated)) {
                refresh();
            } else if (action.equals(Global.Broadcast.bookmark_on_updated)) {
                boolean isUnsubscribe = intent.getBooleanExtra("remove", false);
                // A removed bookmark only redraws from the data already loaded. Any other bookmark
                // change fetches the list again.
                if (isUnsubscribe) {
                    updateView();
                } else {
                    refresh();
                }
            } else if(action.equals(Global.Broadcast.content_no_post)){
                int postSeq = intent.getIntExtra("postSeq", 0);
                OZFContentsElementData contentsElementData = (OZFContentsElementData) intent.getSerializableExtra("contentsElementData");
            } else if (action.equals(Global.Broadcast.ticket_read_complete)){
                refresh();
            }
        }
    };
    private class TicketListData {
        OZFContentsTicketListCellViewModel cellViewModel = null;

        NetworkRequest request = null;
    }
    /**
     * Rows come from section 0 of the list view model. Nothing is cached, so each getItem call
     * builds a new cell view model for that index.
     */
    private class TicketAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public TicketAdapter(Context context){
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if(ozContentsListViewModel == null) {
                return 0;
            }
            // Only section 0 is ever shown, even when the view model has several sections.
            return ozContentsListViewModel.getCellCountOfSectionIndex(0);
        }

        @Override
        public TicketListData getItem(int position) {
            TicketListData data = new TicketListData();
            // The cell view model is located by section 0 and the row position alone.
            data.cellViewModel = OZFContentsTicketListCellViewModel.createInstanceWithContentsElementDataAndListIndexData(
                    OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(0, position)
            );

            return data;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, so a layout is inflated only when the list has no old view to
            // reuse.
            if(view == null){
                view = mInflater.inflate(R.layout.cell_ticket, parent, false);
            }

            TicketListData data = getItem(position);

            TextView subject = (TextView) view.findViewById(R.id.tv_subject);
            TextView date = (TextView) view.findViewById(R.id.tv_date);
            TextView senderName = (TextView) view.findViewById(R.id.tv_board);

            TextView viewCount = (TextView) view.findViewById(R.id.tv_viewcount);


            // Ticket content is treated as HTML, so tags in it are rendered rather than shown as
            // raw text.
            subject.setText(Html.fromHtml(data.cellViewModel.getContent()));

            if (data.cellViewModel.getReadDate() != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(data.cellViewModel.getReadDate());
                // The shown date is the read date plus 24 hours. For example, a read date of 10:00
                // on one day is shown as 10:00 on the next day.
                calendar.add(Calendar.HOUR, 24);

                date.setText(DateUtil.getTicketDateTimeFormat(calendar.getTime()));
            } else {
                date.setText("");
            }
            senderName.setText(data.cellViewModel.getSenderNickName());
            // viewCount 안써용
            return view;
        }
    };

    private final AdapterView.OnItemClickListener mReadListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row data is read before refresh() runs, because refresh detaches the adapter
            // through showIndicator.
            TicketListData data = mListAdapter.getItem(position);

            refresh();

            // The move broadcast carries the cell's post sequence, content, sender, read and write
            // dates and the row position, so the receiving screen does not query the list again.
            Intent intent = new Intent(Global.Broadcast.contents_move);
            intent.putExtra("from", 65);
            intent.putExtra("serial", ContentsFragment.CONTENTS_TICKET_RECEIVE_READ);
            intent.putExtra("contentsElementData", data.cellViewModel.getTargetContentsElementData());
            intent.putExtra("postSeq", data.cellViewModel.getPostSeq());
            intent.putExtra("ticketPosition",position);
            intent.putExtra("ticketText",data.cellViewModel.getContent());
            intent.putExtra("ticketSenderName",data.cellViewModel.getSenderNickName());
            intent.putExtra("ticketReadDate",data.cellViewModel.getReadDate());
            intent.putExtra("ticketReceiveDate",data.cellViewModel.getWriteDate());
            Log.e("!!!",":: "+data.cellViewModel.getPostSeq());
            Log.e("!!!",":: "+data.cellViewModel.getContent());
            Log.e("!!!",":: "+data.cellViewModel.getSenderNickName());
            Log.e("!!!",":: "+data.cellViewModel.getReadDate());
            Log.e("!!!",":: "+data.cellViewModel.getWriteDate());

            getActivity().sendBroadcast(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UIUtil.hideKeyboard(getActivity());
        // The fixed order matters here: the views are looked up first, the receiver is registered,
        // and the view model is built from the "contentsElementData" argument before the first
        // refresh.
        mLayout = inflater.inflate(R.layout.fragment_contents_listcontainer_list, container, false);
        mLoading = mLayout.findViewById(R.id.layout_loading);
        mNoresultLayout = (LinearLayout) mLayout.findViewById(R.id.layout_noresult);
        mNoresultLayout.setVisibility(View.GONE);

        mListView = (ListView) mLayout.findViewById(R.id.lv_list);
        mListAdapter = new TicketAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TicketListData data = mListAdapter.getItem(position);
                // Returning true consumes the long press, so it does not also fire as a click.
                return true;
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list never asks for more pages; the first page comes only from refresh.
                if(mListAdapter.getCount() == 0){
                    return;
                }

                // This fires when the last visible row reaches the second to last item. For
                // example, with 20 items, a first visible row of 12 and 7 visible rows, 12 + 7 =
                // 19 is at least 20 - 1 = 19, so the next page is requested.
                if(mIsRequestNextData == false && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)) {
                    requestNext();
                }
            }
        });
        mListView.setOnItemClickListener(this.mReadListener);

        mRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.layout_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Global.Broadcast.activation_on_updated);
        filter.addAction(Global.Broadcast.content_on_updated);
        filter.addAction(Global.Broadcast.bookmark_on_updated);
        filter.addAction(Global.Broadcast.content_no_post);
        filter.addAction(Global.Broadcast.ticket_read_complete);
        getActivity().registerReceiver(mReceiver, filter);

        ozContentsListViewModel = OZFContentsListViewModel.createInstanceWithContentsElementData(
                (OZFContentsElementData) getArguments().getSerializable("contentsElementData")
        );
        Log.e("!!!","mContentsType :: "+ozContentsListViewModel.getContentsElementData().mContentsType);
        int sectionCount = ozContentsListViewModel.getSectionCount();
        // Every section is set to request 20 cells before the first refresh starts.
        for (int i = 0; i < sectionCount; i++) {
            ozContentsListViewModel.setRequestCellCountOfSectionIndex(20, i);
        }
        refresh();

        return mLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the field to null afterwards makes the adapter report zero rows and stops the
        // delegate callbacks from matching the old instance.
        if(ozContentsListViewModel != null) {
            ozContentsListViewModel.destroyInstance();
        }
        ozContentsListViewModel = null;

        getActivity().unregisterReceiver(mReceiver);
    }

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
     * Work is posted to mLayout so that listener callbacks can call this safely.
     * updateGlobalButtonState, however, runs at once on the caller's thread and not in the posted
     * task.
     */
    private void updateView() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null){
                    return;
                }

                if(mListAdapter == null){
                    Log.w(TAG, "ListAdapter is NULL");
                    return;
                }

                // A visible loading view means showIndicator detached the adapter, so it is
                // attached again before the data is redrawn.
                if(mLoading.getVisibility() == View.VISIBLE) {
                    mListView.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.INVISIBLE);
                    mListView.setAdapter(mListAdapter);
                }
                mListAdapter.notifyDataSetChanged();
                // This also ends the swipe-to-refresh spinner when the refresh was started by a
                // pull gesture.
                mRefreshLayout.setRefreshing(false);

                // Either the list or the no-result layout is shown, depending on whether section 0
                // has any rows.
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

    private void updateGlobalButtonState() {
        // Inactive fragments do not broadcast button states, which leaves the floating buttons to
        // whichever fragment is active.
        if(isActive() == false){
            return;
        }

        if (ozContentsListViewModel != null) {
            // Each of the seven button statuses is converted to a number and sent under its own
            // key in one broadcast, followed by a separate broadcast that disables side zoom.
            synchronized (getActivity()) {
                int urlCopyButtonStatus = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(
                        ozContentsListViewModel.getURLCopyButtonStatus()
                );
                int bookmarkButtonStatus = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(
                        ozContentsListViewModel.getBookmarkButtonStatus()
                );
                int replyButtonStatus = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(
                        ozContentsListViewModel.getReplyButtonStatus()
                );
                int commentButtonStatus = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(
                        ozContentsListViewModel.getCommentButtonStatus()
                );
                int modifyButtonStatus = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(
                        ozContentsListViewModel.getModifyButtonStatus()
                );
                int deleteButtonStatus = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(
                        ozContentsListViewModel.getDeleteButtonStatus()
                );
                int writeButtonStatus = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(
                        ozContentsListViewModel.getWriteButtonStatus()
                );
                Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
                intent.putExtra("share", urlCopyButtonStatus);
                intent.putExtra("bookmark", bookmarkButtonStatus);
                intent.putExtra("reply", replyButtonStatus);
                intent.putExtra("comment", commentButtonStatus);
                intent.putExtra("modify", modifyButtonStatus);
                intent.putExtra("delete", deleteButtonStatus);
                intent.putExtra("write", writeButtonStatus);
                getActivity().sendBroadcast(intent);

                getActivity().sendBroadcast(new Intent(Global.Broadcast.side_zoom_disable));
            }
        }
    }

    /**
     * Detaching the adapter empties the list while loading. updateView later takes the visible
     * loading view as the sign to attach it again.
     */
    private void showIndicator() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null){
                    return;
                }

                mLoading.setVisibility(View.VISIBLE);
                mNoresultLayout.setVisibility(View.GONE);
                mListView.setAdapter(null);
                mListView.setVisibility(View.GONE);
            }
        });
    }


    private void requestRefresh() {
        // A refresh that is already running is left alone, so repeated pulls or broadcasts do not
        // restart it. A running next-page request is canceled instead.
        if ((mLastRequest != null) && (mLastRequest.getClass() == RefreshRequest.class) && (mLastRequest.isRunning() == true)) {
            return;
        }

        if (mLastRequest != null) {
            mLastRequest.cancel();
        }
        showIndicator();

        RefreshRequest request = new RefreshRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                // The view is redrawn before the error check, so the loading view is cleared even
                // when the refresh fails.
                updateView();
                if (errorCode != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }
                mIsRequestNextData = false;
                mIsRefresh = true;
                // On success, other screens are told that the contents refresh has finished.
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

        request.start();
        // mLastRequest is assigned only after start() returns.
        mLastRequest = request;
    }

    private class RefreshRequest extends NetworkRequest implements OZFViewModelDelegate {
        public RefreshRequest(boolean isCancelable, NetworkRequestListener networkRequestListener) {
            super(isCancelable, networkRequestListener);
        }

        @Override
        protected void request() {
            // Both request types install themselves as the single delegate of the same view model,
            // so the latest request to start receives the callbacks.
            ozContentsListViewModel.setDelegate(this);
            ozContentsListViewModel.refreshData();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            // Callbacks from another view model, or callbacks that arrive after this request has
            // stopped running, are dropped. This keeps a canceled request from reporting to its
            // listener.
            if(viewModel != ozContentsListViewModel || isRunning() == false){
                return;
            }

            dispatchResponse(errorCode);
        }

        @Override
        protected void cleanup() {
        }
    }

    private void requestNext() {
        // Mirrors requestRefresh: a running next-page request is left alone, and any other request
        // is canceled. Unlike a refresh, no loading indicator is shown, so the rows already loaded
        // stay visible.
        if ((mLastRequest != null) && (mLastRequest.getClass() == NextListRequest.class) && (mLastRequest.isRunning() == true)) {
            return;
        }

        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        NextListRequest request = new NextListRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                // The response handling matches the refresh case, except that mIsRefresh is
                // cleared here rather than set.
                updateView();
                if (errorCode != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }
                mIsRequestNextData = false;
                mIsRefresh = false;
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

        request.start();
        mLastRequest = request;
    }

    private class NextListRequest extends NetworkRequest implements OZFViewModelDelegate {

        public NextListRequest(boolean isCancelable, NetworkRequestListener networkRequestListener) {
            super(isCancelable, networkRequestListener);
        }

        @Override
        protected void request() {
            ozContentsListViewModel.setDelegate(this);
            boolean isRequestNextData = false;

            // When section 0 already holds its last data, no call is made to the view model and
            // the request cancels itself.
            if(ozContentsListViewModel.isLastDataOfSectionIndex(0) == false) {
                ozContentsListViewModel.requestNextDataOfSectionIndex(0);
                isRequestNextData = true;
            }

            if(isRequestNextData == true){
                // Setting the flag here blocks further onScroll triggers until this page succeeds
                // or is canceled.
                mIsRequestNextData = true;
            } else{
                cancel();
            }
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            // The same filter as in RefreshRequest applies, so a page result that arrives after a
            // refresh has taken over the delegate is ignored.
            if(viewModel != ozContentsListViewModel || isRunning() == false){
                return;
            }

            dispatchResponse(errorCode);
        }

        @Override
        protected void cleanup() {
        }
    }

}
