/*
 * Shows one post's comments as a paged list with pull-to-refresh, backed by a comment-list view
 * model built from the fragment arguments. A pull, a refresh broadcast or scrolling near the end
 * starts a RefreshRequest or NextListRequest. Each makes itself the view model's delegate, asks
 * for 20 cells of section 0 and passes the result to a listener that redraws the list and
 * broadcasts the comment count. Starting a request cancels the previous one, and the flags
 * mIsRequestNextData, mIsRefresh and mIsGetAll, shared by the listeners, the scroll listener and
 * the spinner task, decide when paging may start and whether the spinner shows. Broadcasts link it
 * to the rest of the screen: it receives count and refresh requests and sends counts,
 * refresh-finished notices and intents that open the comment editor.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.VolleyHelper;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsCommentListCellViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsCommentListViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class ContentsCommentListFragment extends ContentsActionFragment {
    private final static String TAG = ContentsCommentListFragment.class.getSimpleName();
    /**
     * Shared by every instance; it is used only from getView when formatting a row's write date.
     */
    private final static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    private View mLayout = null;
    /**
     * Latest request of either kind; both request methods check its class and running state before
     * cancelling and replacing it.
     */
    private NetworkRequest mLastRequest;
    private CommentAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private OZFContentsCommentListViewModel ozCommentListViewModel = null;

    /**
     * Post sequence read from the arguments; used to build the view model and put into the reply
     * intent sent by clickAction.
     */
    private int mPostSeq;

    /**
     * True while a load is in flight. It starts true so the scroll listener cannot page before the
     * first refresh ends, and it also blocks updateCommentCount and keeps the spinner eligible.
     */
    private boolean mIsRequestNextData = true;
    /**
     * Set when no section has more data; it stops further paging until requestRefresh clears it.
     */
    private boolean mIsGetAll = false;
    /**
     * Set only by requestRefresh, so the spinner task shows the spinner for refreshes but not for
     * page loads.
     */
    private boolean mIsRefresh = false;

    /**
     * Registered in onCreateView and unregistered in onDestroy, so it only works while the
     * fragment exists.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Global.Broadcast.content_request_comment_count))
            {
                updateCommentCount();
            }
            else if (action.equals(Global.Broadcast.comment_refresh))
            {
                refresh();
            }
        }
    };

    /**
     * Posted to the refresh layout so the spinner follows the flags after they change; the
     * activity check skips it once the fragment is detached.
     */
    private Runnable mRefreshUpdateTask = new Runnable() {
        @Override
        public void run() {
            if(getActivity() == null){
                return;
            }
            mRefreshLayout.setRefreshing(mIsRequestNextData && mIsRefresh);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListAdapter = new CommentAdapter(getActivity());
        mLayout = inflater.inflate(R.layout.fragment_comment, container, false);

        ListView lv_list = (ListView)mLayout.findViewById(R.id.lv_list);
        lv_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing pages until the first refresh has filled the list.
                if(mListAdapter.getCount() == 0)return;
                if(!(mIsRequestNextData || mIsGetAll)) {
                    // load the next page once the list is scrolled near its end
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
                        requestNext();
                    }
                }
            }
        });

        lv_list.setAdapter(mListAdapter);

        mRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.layout_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // getArguments must not be null; a missing "postSeq" reads as 0.
        Bundle arg = getArguments();
        OZFContentsElementData contentsElementData = (OZFContentsElementData)arg.getSerializable("contentsElementData");
        mPostSeq = arg.getInt("postSeq");

        // The view model must exist before refresh below, because RefreshRequest.request uses it
        // directly.
        ozCommentListViewModel = OZFContentsCommentListViewModel.createInstanceWithContentsElementDatAndPostSeq(contentsElementData, mPostSeq);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Global.Broadcast.content_request_comment_count);
        filter.addAction(Global.Broadcast.comment_refresh);
        // Registered on the activity, so onDestroy has to unregister from the same activity.
        getActivity().registerReceiver(mReceiver, filter);

        refresh();
        return mLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
        if (ozCommentListViewModel != null) {
            ozCommentListViewModel.destroyInstance();
        }
        ozCommentListViewModel = null;
    }

    @Override
    public void refresh() {
        requestRefresh();
    }

    private void requestRefresh()
    {
        // A running refresh is left alone so repeated pulls or broadcasts do not restart it; any
        // other running request, such as a page load, is cancelled and replaced.
        if(mLastRequest != null && mLastRequest.getClass() == RefreshRequest.class && mLastRequest.isRunning())return ;
        if(mLastRequest != null)mLastRequest.cancel();

        NetworkRequest networkRequest = new RefreshRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode error) {
                if(error != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                    endFailedRequest();
                    return;
                }

                // Tells other parts of the screen the load has finished before the list redraws.
                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
                updateView();
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) {
                // Clears the in-flight flag so paging can start again after this request is
                // replaced.
                mIsRequestNextData = false;
            }
        });

        networkRequest.start();
        mLastRequest = networkRequest;

        // The flags are set after start and then the spinner task is posted; mIsGetAll resets
        // because a refresh reloads from the first page.
        mIsRequestNextData = true;
        mIsRefresh = true;
        mIsGetAll = false;
        mRefreshLayout.post(mRefreshUpdateTask);
    }

    private void requestNext()
    {
        // Same guard as requestRefresh: a running page load is kept, and anything else is
        // cancelled.
        if(mLastRequest != null && mLastRequest.getClass() == NextListRequest.class && mLastRequest.isRunning())return ;
        if(mLastRequest != null)mLastRequest.cancel();

        NetworkRequest networkRequest = new NextListRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode error) {
                if(error != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                    endFailedRequest();
                    return;
                }

                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));

                updateView();
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) {
                mIsRequestNextData = false;
            }
        });
        // This method sets no flags and posts no spinner task; NextListRequest.request sets
        // mIsRequestNextData itself only when some section had more to load.
        networkRequest.start();
        mLastRequest = networkRequest;

    }

    /**
     * Clears both flags and reapplies the spinner state, which hides it, while the list keeps its
     * current rows.
     */
    private void endFailedRequest() {
        mIsRequestNextData = false;
        mIsRefresh = false;
        mRefreshLayout.post(mRefreshUpdateTask);
    }

    private void updateView(){
        // The flags are cleared before posting, so updateCommentCount inside the runnable is not
        // blocked by mIsRequestNextData.
        mIsRequestNextData = false;
        mIsRefresh = false;
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null) {
                    return;
                }
                // The adapter reads straight from the view model, so this redraw is what makes
                // newly loaded cells appear.
                mListAdapter.notifyDataSetChanged();
                updateCommentCount();
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void updateCommentCount() {
        // No count is sent during a load or after detach; receiver-triggered calls made during a
        // load are dropped, and updateView sends the count once loading ends.
        if(mIsRequestNextData || getActivity() == null)return;

        int count = 0;
        // An empty list sends 0 without asking the view model; otherwise the view model's all-data
        // count for section 0 is sent, which is a different call from the cell count the adapter
        // shows.
        if( mListAdapter.getCount() > 0 ) {
            count = ozCommentListViewModel.getAllDataCountOfSectionIndex(0);
        }
        Log.d(TAG, "SEQ=" + ozCommentListViewModel.getPostSeq() + " / updateCommentCount=" + count);
        Intent intent = new Intent(Global.Broadcast.content_sync_comment_count);
        intent.putExtra("count",   count);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Holds no rows of its own; the row count and each row come from the view model's section 0.
     */
    private class CommentAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        CommentAdapter(Context context) {
            super();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The view model is null after onDestroy, so the list reads as empty.
            if(ozCommentListViewModel == null)return 0;
            return ozCommentListViewModel.getCellCountOfSectionIndex(0);
        }

        @Override
        public CommentListViewData getItem(int position) {
            // Each call builds a fresh cell view model for section 0 at this position, with the
            // holder as its delegate, so the holder receives the results of actions such as
            // requestDelete.
            CommentListViewData data = new CommentListViewData();

            OZFListIndexData listIndexData = OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(0, position);
            data.cellViewModel = OZFContentsCommentListCellViewModel.createInstanceWithContentsElementDataAndListIndexData(ozCommentListViewModel.getContentsElementData(), listIndexData);
            data.cellViewModel.setDelegate(data);


            return data;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView;
            if (convertView == null) {
                cellView = mInflater.inflate(R.layout.cell_comment, parent, false);
            } else {
                cellView = convertView;
            }

            CommentListViewData data = getItem(position);

            TextView tvContent = (TextView)cellView.findViewById(R.id.tv_text);
            TextView tvDate = (TextView)cellView.findViewById(R.id.tv_date);
            ImageView ivDelete = (ImageView)cellView.findViewById(R.id.iv_delete);
            ImageView ivEdit = (ImageView)cellView.findViewById(R.id.iv_edit);
            TextView tvName = (TextView)cellView.findViewById(R.id.tv_name);
            RatingBar ratingBar = (RatingBar)cellView.findViewById(R.id.rb_point);
            NetworkImageView niv_profile = (NetworkImageView)cellView.findViewById(R.id.iv_profile);
            tvName.setText(data.cellViewModel.getWriterNickname());
            // A missing date clears the text so a recycled row does not keep the previous row's
            // date.
            if(data.cellViewModel.getWriteDate() != null) tvDate.setText(mDateFormat.format(data.cellViewModel.getWriteDate()));
            else tvDate.setText("");

            tvContent.setText(data.cellViewModel.getContent());
            ratingBar.setRating(data.cellViewModel.getCommentPoint());

            String imageUrl = data.cellViewModel.getWriterProfileImageURL();
            // For a null or blank path, the null URL clears the image loader's request on a
            // recycled view and the default picture is set directly. Otherwise the path is
            // appended to Global.IMAGE_URL and loaded, with the default picture as placeholder.
            if(imageUrl == null || imageUrl.trim().equals("")) {
                niv_profile.setDefaultImageResId(R.drawable.default_profile);
                niv_profile.setImageUrl(null, VolleyHelper.getInstance(getActivity()).getImageLoader());
                niv_profile.setImageDrawable(getResources().getDrawable(R.drawable.default_profile));
            }else{
                String url = Global.IMAGE_URL + imageUrl;
                niv_profile.setDefaultImageResId(R.drawable.default_profile);
                niv_profile.setImageUrl(url, VolleyHelper.getInstance(getActivity()).getImageLoader());
            }

            // The tag lets the shared click listeners find this row's data.
            cellView.setTag(data);

            cellView.setOnClickListener(clickAction);

            ivEdit.setTag(data);
            ivDelete.setTag(data);
            // Both branches set the icon and the listener, so a recycled view that was editable
            // before loses its listeners when it shows a non-editable comment.
            if(data.cellViewModel.isEditable()) {
                ivEdit.setImageDrawable(getResources().getDrawable(R.drawable.comment_edit_enable));
                ivEdit.setOnClickListener(editAction);
                ivDelete.setImageDrawable(getResources().getDrawable(R.drawable.comment_delete_enable));
                ivDelete.setOnClickListener(removeAction);
            }
            else{
                ivEdit.setImageDrawable(getResources().getDrawable(R.drawable.comment_edit_disable));
                ivEdit.setOnClickListener(null);
                ivDelete.setImageDrawable(getResources().getDrawable(R.drawable.comment_delete_disable));
                ivDelete.setOnClickListener(null);
            }

            return cellView;
        }

        /**
         * Opens the comment editor with this comment's sequence, point and text filled in, using a
         * contents_move broadcast.
         */
        private View.OnClickListener editAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentListViewData comment = (CommentListViewData) v.getTag();
                Intent intent = new Intent(Global.Broadcast.contents_move);
                intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_COMMENT_WRITE);
                intent.putExtra("contentsElementData", comment.cellViewModel.getContentsElementData());
                intent.putExtra("commentSeq", comment.cellViewModel.getCommentSeq());
                intent.putExtra("point", comment.cellViewModel.getCommentPoint());
                intent.putExtra("content", comment.cellViewModel.getContent());
                getActivity().sendBroadcast(intent);
            }
        };

        private View.OnClickListener removeAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentListViewData comment = (CommentListViewData) v.getTag();

                String content = comment.cellViewModel.getContent();
                // Shortens the text for the confirmation popup: a 20-character comment becomes its
                // first 16 characters plus "...".
                if(content.length() > 16) content = content.substring(0,16) + "...";

                Popup.show(Popup.Catalog.PopupCommentDelete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // After the delete, the holder's delegate callback shows an error or
                            // reloads the list.
                            comment.cellViewModel.requestDelete();
                        }
                    }
                }, new String[]{content});
            }
        };

        private View.OnClickListener clickAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentListViewData comment = (CommentListViewData) v.getTag();
                // Rows of users who cannot write ignore taps. Otherwise the editor opens for a new
                // comment on this post, and a comment the user cannot edit is answered with
                // "@nickname " filled in.
                if(!comment.cellViewModel.isWritable())return;
                Intent intent = new Intent(Global.Broadcast.contents_move);
                intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_COMMENT_WRITE);
                intent.putExtra("contentsElementData", comment.cellViewModel.getContentsElementData());
                intent.putExtra("postSeq", mPostSeq);
                if(!comment.cellViewModel.isEditable()) {
                    intent.putExtra("content", "@" + comment.cellViewModel.getWriterNickname() + " ");
                }
                getActivity().sendBroadcast(intent);
            }
        };
    }

    private class CommentListViewData implements OZFViewModelDelegate {
        OZFContentsCommentListCellViewModel cellViewModel = null;

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode error) {
            // A timeout gets its own popup, and the later checks are skipped.
            if( error == OZFViewModelErrorCode.NetworkTimeout ) {
                Popup.show(Popup.Catalog.PopupRequestTimeoutNotRetry, null);
                return;
            }

            if( error != OZFViewModelErrorCode.None ) {
                Popup.show(Popup.Catalog.Error, null);
                return;
            }

            if(getActivity() == null)return;
            // A successful action announces the change and reloads from the first page, so the
            // list and the count show the result.
            getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));

            refresh();
        }
    }

    /**
     * Loads the first page. It is the view model's delegate only until the next request replaces
     * it.
     */
    private class RefreshRequest extends NetworkRequest implements OZFViewModelDelegate
    {
        RefreshRequest(boolean cancelable, NetworkRequestListener listener) {
            super(cancelable, listener);
        }

        @Override
        protected void request() {
            ozCommentListViewModel.setDelegate(this);
            // Asks for 20 cells of section 0 before refreshing, which is the same page size the
            // next-page request uses.
            ozCommentListViewModel.setRequestCellCountOfSectionIndex(20, 0);
            ozCommentListViewModel.refreshData();
        }

        @Override
        protected void cleanup() {
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode error) {
            // Callbacks from other view models are ignored, and once this request stops running
            // its late callbacks are dropped, so a replaced request cannot redraw the list.
            if( viewModel == ozCommentListViewModel ) {
                if(isRunning())dispatchResponse(error);
            }
        }
    }

    private class NextListRequest extends NetworkRequest implements OZFViewModelDelegate
    {
        NextListRequest(boolean cancelable, NetworkRequestListener listener) {
            super(cancelable, listener);
        }

        @Override
        protected void request() {
            ozCommentListViewModel.setDelegate(this);
            ozCommentListViewModel.setRequestCellCountOfSectionIndex(20, 0);
            // Asks for the next data of every section that has not reached its end, and records
            // whether any request was sent.
            int i = 0, count = ozCommentListViewModel.getSectionCount();
            boolean requested = false;
            for (; i < count; i++) {
                if(ozCommentListViewModel.isLastDataOfSectionIndex(i))continue;
                ozCommentListViewModel.requestNextDataOfSectionIndex(i);
                requested = true;
            }
            // Setting the flag here keeps the scroll listener from starting a second page load
            // while this one runs.
            if(requested)mIsRequestNextData = true;
            else
            {
                // every section is fully loaded
                mIsGetAll = true;

                // When nothing was requested the request cancels itself; with mIsGetAll set, the
                // scroll listener stops calling requestNext until requestRefresh clears it.
                cancel();
            }
        }

        @Override
        protected void cleanup() {
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode error) {
            // Same filter as RefreshRequest: only this fragment's view model, and only while the
            // request is still running.
            if( viewModel == ozCommentListViewModel ) {
                if(isRunning())dispatchResponse(error);
            }
        }
    }
}
