/*
 * Shows the bookmarked posts of one contents element as a paged, pull-to-refresh list backed by an
 * OZFContentsListViewModel built from the "contentsElementData" fragment argument. Each network
 * step (full reload, next page, removing one bookmark) is a NetworkRequest subclass. It installs
 * itself as the view model's delegate and forwards the delegate's error code through
 * dispatchResponse to a listener, which redraws through updateView. Reload and next-page requests
 * share mLastRequest, so starting one cancels a pending other. Broadcasts from elsewhere in the
 * app trigger reloads, redraws or a removal prompt, and the fragment broadcasts the view model's
 * button states outward.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsListCellViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsListViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class ContentsBookmarkListFragment extends ContentsActionFragment {
    private static final String TAG = ContentsBookmarkListFragment.class.getSimpleName();

    private View mLayout;
    private ListView mListView;
    private LinearLayout mNoresultLayout;
    private SwipeRefreshLayout mRefreshLayout;
    private BookmarkAdapter mListAdapter;
    private View mLoading;
    /**
     * The list request most recently started by requestRefresh or requestNext. Each checks it
     * first: a running request of the same class is left alone, and anything else is cancelled
     * before the new one starts.
     */
    private NetworkRequest mLastRequest;
    /**
     * Created in onCreateView and destroyed and nulled in onDestroy; the adapter reads counts
     * straight from it, so getCount returns 0 whenever this is null.
     */
    private OZFContentsListViewModel ozContentsListViewModel = null;

    /**
     * Set true only after a successful reload, and false after a successful next page or any
     * cancel.
     */
    private boolean mIsRefresh = false;
    /**
     * Set true once NextListRequest actually asks for another page, and cleared on a successful
     * response or a cancel; onScroll checks it so scrolling does not keep starting next-page
     * loads. An error or timeout response leaves it set.
     */
    private boolean mIsRequestNextData = false;


    /* Lifecycle start */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UIUtil.hideKeyboard(getActivity());

        mLayout = inflater.inflate(R.layout.fragment_contents_listcontainer_list, container, false);

        mLoading = mLayout.findViewById(R.id.layout_loading);
        mNoresultLayout = (LinearLayout) mLayout.findViewById(R.id.layout_noresult);
        // Kept hidden until updateView decides from the adapter count whether the empty state
        // applies.
        mNoresultLayout.setVisibility(View.GONE);

        mListView = (ListView) mLayout.findViewById(R.id.lv_list);
        mListAdapter = new BookmarkAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        // A long press builds a fresh BookmarkListData for the row and asks for confirmation; only
        // the positive button starts the removal. Returning true marks the long press as consumed.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final BookmarkListData data = mListAdapter.getItem(position);
                Popup.show(Popup.Catalog.PopupConfirmRemoveItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            data.requestRemove();
                        }
                    }
                });
                return true;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {   }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Without this guard an empty list would always look scrolled to the end: 0 + 0 >=
                // 0 - 1 is true, so a next-page load would fire before the first reload fills
                // anything.
                if(mListAdapter.getCount() == 0) {
                    return;
                }

                // Fires when the last or second-to-last row is visible. For example,
                // firstVisibleItem 15, visibleItemCount 5 and totalItemCount 21 give 20 >= 20, so
                // requestNext runs.
                if(!mIsRequestNextData && (firstVisibleItem + visibleItemCount) >= totalItemCount - 1) {
                    requestNext();
                }
            }
        });
        mListView.setOnItemClickListener(mReadListener);

        mRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.layout_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Four actions are routed to mReceiver; the registration is undone in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Global.Broadcast.activation_on_updated);
        intentFilter.addAction(Global.Broadcast.content_on_updated);
        intentFilter.addAction(Global.Broadcast.bookmark_on_updated);
        intentFilter.addAction(Global.Broadcast.content_no_post);
        getActivity().registerReceiver(mReceiver, intentFilter);

        // Releases a view model left from an earlier onCreateView call on this same fragment
        // instance before a new one replaces it.
        if(ozContentsListViewModel != null) {
            ozContentsListViewModel.destroyInstance();
        }
        // Requires the "contentsElementData" argument to hold a serializable
        // OZFContentsElementData; the cast fails on any other type.
        ozContentsListViewModel = OZFContentsListViewModel.createInstanceWithContentsElementData((OZFContentsElementData)getArguments().getSerializable("contentsElementData"));

        // request 20 cells per section
        int count = ozContentsListViewModel.getSectionCount();
        // Every section gets a page size of 20 rows, although the adapter only reads section 0.
        for(int i = 0; i < count; i++) {
            ozContentsListViewModel.setRequestCellCountOfSectionIndex(20, i);
        }

        // Initial load: requestRefresh shows the loading indicator and fetches the first page.
        refresh();

        return mLayout;
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // The view model is released and nulled before the receiver is removed, so a late adapter
        // call sees a count of 0.
        if(ozContentsListViewModel != null) {
            ozContentsListViewModel.destroyInstance();
        }
        ozContentsListViewModel = null;

        getActivity().unregisterReceiver(mReceiver);
    }
    /* Lifecycle end */

    @Override public void onActive() {
        super.onActive();

        // Each time the fragment becomes active, it pushes the current button states so the
        // floating buttons match this list.
        updateGlobalButtonState();
    }

    /**
     * Single entry point used by swipe-to-refresh, the initial load and content or bookmark
     * broadcasts.
     */
    @Override public void refresh() {
        requestRefresh();
    }


    private void updateView() {
        // Posted to the layout's message queue, so the view changes run on the UI thread even when
        // network callbacks call this method. The null activity check drops the work if the
        // fragment has detached meanwhile.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (mListAdapter == null) {
                    Log.w(TAG, "ListAdapter is NULL");
                    return;
                }

                // A visible loader means showIndicator detached the adapter and hid the list, so
                // both are restored here before the data refresh.
                if (mLoading.getVisibility() == View.VISIBLE) {
                    mListView.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.INVISIBLE);
                    mListView.setAdapter(mListAdapter);
                }

                mListAdapter.notifyDataSetChanged();
                // Stops the swipe spinner on every update, including error responses.
                mRefreshLayout.setRefreshing(false);

                // Chooses between the list and the empty-result layout from the current row count
                // of section 0.
                if(mListAdapter.getCount() > 0) {
                    mNoresultLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
                else {
                    mNoresultLayout.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
            }
        });
        // Runs immediately rather than inside the posted runnable.
        updateGlobalButtonState();
    }

    private void updateGlobalButtonState() {
        // Nothing is sent while the fragment is inactive or after onDestroy has nulled the view
        // model.
        if(isActive() == false || ozContentsListViewModel == null) {
            return;
        }

        // Locking on the activity object only orders this block against other code that
        // synchronizes on the same activity instance.
        synchronized (getActivity()) {
            Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
            // Each of the seven button statuses is converted to a number by OZFrameworkUtil and
            // sent under its own extra key in one broadcast.
            intent.putExtra("share", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getURLCopyButtonStatus()));
            intent.putExtra("bookmark", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getBookmarkButtonStatus()));
            intent.putExtra("reply", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getReplyButtonStatus()));
            intent.putExtra("comment", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getCommentButtonStatus()));
            intent.putExtra("modify", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getModifyButtonStatus()));
            intent.putExtra("delete", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getDeleteButtonStatus()));
            intent.putExtra("write", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsListViewModel.getWriteButtonStatus()));
            getActivity().sendBroadcast(intent);

            getActivity().sendBroadcast(new Intent(Global.Broadcast.side_zoom_disable));
        }
    }

    private void showIndicator() {
        // Also posted to the UI thread. The adapter is detached here and reattached by updateView
        // once it sees the loader visible.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                mLoading.setVisibility(View.VISIBLE);
                mNoresultLayout.setVisibility(View.GONE);
                mListView.setAdapter(null);
                mListView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Pairs the cell view model for one row with the request acting on it. getItem creates a new
     * instance on every call, so state held here is not shared between calls for the same row.
     */
    private class BookmarkListData {
        OZFContentsListCellViewModel cellViewModel = null;
        NetworkRequest request = null;

        public void requestRemove() {
            // A removal already running on this object is not restarted; any other request held
            // here is cancelled first.
            if (request != null && request.getClass() == RemoveRequest.class && request.isRunning()) {
                return;
            }
            if (request != null) {
                request.cancel();
            }

            // Every response triggers a redraw; only a non-None error code adds an error popup,
            // while a timeout shows its own popup and a cancel does nothing.
            new RemoveRequest(true, new NetworkRequest.NetworkRequestListener() {
                @Override
                public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                    updateView();

                    if (errorCode == OZFViewModelErrorCode.None) {
                        return;
                    }
                    Popup.show(Popup.Catalog.Error, null);
                }

                @Override
                public void onTimeout(NetworkRequest request) {
                    Popup.show(Popup.Catalog.RequestTimeout, null);
                }

                @Override
                public void onCancel(NetworkRequest request) { }
            }).start();
        }

        /**
         * Makes itself the row's cell view model delegate and then asks that cell view model to
         * remove the bookmark; the result arrives in didUpdateViewModelWithErrorCode.
         */
        private class RemoveRequest extends NetworkRequest implements OZFViewModelDelegate {
            public RemoveRequest(boolean showLoading, NetworkRequestListener requestListener) {
                super(showLoading, requestListener);
            }

            @Override
            protected void request() {
                cellViewModel.setDelegate(this);
                cellViewModel.requestRemoveBookmark();
            }

            @Override
            public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
                // Callbacks for another view model, or arriving after this request stopped
                // running, are dropped instead of being dispatched.
                if (viewModel != cellViewModel || !isRunning()) {
                    return;
                }
                dispatchResponse(errorCode);
            }

            @Override
            protected void cleanup() {

            }
        }
    }

    /**
     * Holds no copy of the rows; it reads section 0 of the fragment's view model directly, so
     * notifyDataSetChanged just re-reads counts and cells.
     */
    private class BookmarkAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public BookmarkAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if(ozContentsListViewModel == null) {
                return 0;
            }

            return ozContentsListViewModel.getCellCountOfSectionIndex(0);
        }

        @Override
        public BookmarkListData getItem(int position) {
            // Assumes ozContentsListViewModel is non-null. Each call builds a new cell view model
            // from the element data and the index (section 0, position), so getView and both click
            // listeners each work on their own instance.
            OZFContentsElementData elementData = ozContentsListViewModel.getContentsElementData();

            BookmarkListData data = new BookmarkListData();
            data.cellViewModel = OZFContentsListCellViewModel.createInstanceWithContentsElementDataAndListIndexData(elementData, OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(0, position));

            return data;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is; a row is inflated only when none is supplied.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_bookmark, parent, false);
            }

            BookmarkListData data = getItem(position);

            TextView sub = (TextView) convertView.findViewById(R.id.tv_subject);
            TextView date = (TextView) convertView.findViewById(R.id.tv_date);
            TextView board = (TextView) convertView.findViewById(R.id.tv_board);

            sub.setText(data.cellViewModel.getSubject());
            // The raw write date goes through DateUtil.getTimeOrDateFormat before display.
            date.setText(DateUtil.getTimeOrDateFormat(data.cellViewModel.getWriteDate()));
            board.setText(data.cellViewModel.getTargetBoardName());

            return convertView;
        }
    }

    /**
     * Loads the next page of section 0 into the shared view model, which becomes its delegate for
     * the duration.
     */
    private class NextListRequest extends NetworkRequest implements OZFViewModelDelegate {
        public NextListRequest(boolean showLoading, NetworkRequestListener requestListener) {
            super(showLoading, requestListener);
        }

        @Override
        protected void request() {
            ozContentsListViewModel.setDelegate(this);
            // When section 0 already holds its last data, no page is requested and the request
            // cancels itself without contacting the view model.
            boolean canAdvance = !ozContentsListViewModel.isLastDataOfSectionIndex(0);
            if (canAdvance) {
                ozContentsListViewModel.requestNextDataOfSectionIndex(0);
            }
            if (canAdvance) {
                // The flag is set only when a page was really requested, so onScroll stops
                // triggering only in that case.
                mIsRequestNextData = true;
            } else {
                cancel();
            }
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            // Same filter as the other requests: only callbacks for the list view model while this
            // request is still running are dispatched.
            if (viewModel != ozContentsListViewModel || !isRunning()) {
                return;
            }
            dispatchResponse(errorCode);
        }

        @Override
        protected void cleanup() {

        }
    }

    /**
     * Reloads the list view model from the start through refreshData, acting as its delegate until
     * the result arrives.
     */
    private class RefreshRequest extends NetworkRequest implements OZFViewModelDelegate {
        public RefreshRequest(boolean showLoading, NetworkRequestListener requestListener) {
            super(showLoading, requestListener);
        }

        @Override
        protected void request() {
            ozContentsListViewModel.setDelegate(this);
            ozContentsListViewModel.refreshData();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if (viewModel != ozContentsListViewModel || !isRunning()) {
                return;
            }
            dispatchResponse(errorCode);
        }

        @Override
        protected void cleanup() {

        }
    }

    /**
     * Scans the loaded rows of section 0 in order and removes the first whose post sequence and
     * target element data both match. Element data is compared with equals. Nothing happens if no
     * loaded row matches or the fragment is already torn down.
     */
    private void requestRemove(int postSeq, OZFContentsElementData contentsElementData) {
        if (getActivity() == null || ozContentsListViewModel == null || mListAdapter == null) {
            return;
        }

        int count = mListAdapter.getCount();
        for(int i=0; i<count; i++) {
            BookmarkListData data = mListAdapter.getItem(i);
            if (data != null
                    && data.cellViewModel.getPostSeq() == postSeq
                    && data.cellViewModel.getTargetContentsElementData().equals(contentsElementData)) {
                data.requestRemove();
                break;
            }
        }
    }

    private void requestRefresh() {
        // Repeated swipes or broadcasts do not restart a reload already in progress, but a running
        // next-page load is cancelled because the reload replaces the whole list.
        if (mLastRequest != null && mLastRequest.getClass() == RefreshRequest.class && mLastRequest.isRunning()) {
            return;
        }
        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        // The indicator is shown before the request starts, so updateView later knows to restore
        // the list.
        showIndicator();

        RefreshRequest request = new RefreshRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                // The redraw happens for every response, so the spinner and loader clear even on
                // errors.
                updateView();

                if (errorCode == OZFViewModelErrorCode.None) {
                    mIsRequestNextData = false;
                    mIsRefresh = true;

                    // On success, the next-page flag is released, the reload is recorded, and the
                    // rest of the app is told that refreshing finished.
                    getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
                    return;
                }
                Popup.show(Popup.Catalog.Error, null);
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) {
                // A cancelled reload clears both flags, so later scrolling can request pages
                // again.
                mIsRequestNextData = false;
                mIsRefresh = false;
            }
        });
        request.start();

        // Stored only after start, so the guard at the top of requestRefresh and requestNext sees
        // it from the next call on.
        mLastRequest = request;
    }

    private void requestNext() {
        // Mirrors requestRefresh: a running next-page load is kept, and any other running request,
        // including a reload, is cancelled.
        if (mLastRequest != null && mLastRequest.getClass() == NextListRequest.class && mLastRequest.isRunning()) {
            return;
        }
        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        NextListRequest request = new NextListRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                updateView();

                if (errorCode == OZFViewModelErrorCode.None) {
                    // Unlike a reload, a successful page leaves mIsRefresh false and then sends
                    // the same refresh-finished broadcast.
                    mIsRequestNextData = false;
                    mIsRefresh = false;

                    getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
                    return;
                }
                Popup.show(Popup.Catalog.Error, null);
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) {
                // Also reached when NextListRequest cancels itself at the last page, if cancel
                // reports to the listener.
                mIsRequestNextData = false;
                mIsRefresh = false;
            }
        });
        request.start();

        mLastRequest = request;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after the fragment has detached are ignored.
            if (getActivity() == null) {
                return;
            }

            String action = intent.getAction();
            if (action.equals(Global.Broadcast.activation_on_updated)) {
                // After an activation update, the receiver asks for a move to the default contents
                // view.
                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_move_defualt));
            }
            // 리스트의 항목이 변경되었습니다.
            else if (action.equals(Global.Broadcast.content_on_updated)) {
                refresh();
            }
            // 단일 글의 북마크를 취소하거나 추가하였습니다.
            else if (action.equals(Global.Broadcast.bookmark_on_updated)) {
                // A removal with the "remove" extra set only redraws from the current view model
                // without refetching; any other bookmark change triggers a full reload.
                if (intent.getBooleanExtra("remove", false)) {
                    updateView();
                }
                else {
                    refresh();
                }
            }
            else if (action.equals(Global.Broadcast.content_no_post)) {
                // postSeq falls back to 0 when the extra is absent, and requestRemove then matches
                // only a row whose post sequence is 0.
                final int postSeq = intent.getIntExtra("postSeq", 0);
                final OZFContentsElementData contentsElementData =  (OZFContentsElementData)intent.getSerializableExtra("contentsElementData");

                // Removal happens only after the user confirms with the positive button.
                Popup.show(Popup.Catalog.PopupBookmarkRemoveWhenAccessDenied, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            requestRemove(postSeq, contentsElementData);
                        }
                    }
                });
            }
        }
    };

    /**
     * Opening a row broadcasts contents_move with the read serial and the post's element data,
     * sequence and language; navigation is left to whoever receives that broadcast.
     */
    private final AdapterView.OnItemClickListener mReadListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookmarkListData data = mListAdapter.getItem(position);
            Intent intent = new Intent(Global.Broadcast.contents_move);
            intent.putExtra("from", 49);
            intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_READ);
            intent.putExtra("contentsElementData", data.cellViewModel.getTargetContentsElementData());
            intent.putExtra("postSeq", data.cellViewModel.getPostSeq());
            intent.putExtra("language", data.cellViewModel.getTargetLanguageCode());
            getActivity().sendBroadcast(intent);
        }
    };
}
