/*
 * Shows one contents list as a flip book in which each page is a grid of gallery cells sized to
 * fit the content area. At view creation the list view model is built from the fragment arguments,
 * the grid size is computed and a refresh starts. RefreshRequest and NextListRequest drive the
 * shared view model and report back through listeners that redraw the pages. Only the latest
 * request, held in mLastRequest, receives view-model callbacks. ContentsAdapter splits the view
 * model's sections into pages of mCellCount cells, and tapping a cell broadcasts a move to its
 * reading screen.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.DateUtil;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.OZFrameworkUtil;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.VolleyHelper;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsListCellViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsListViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

import se.emilsjolander.flipview.FlipView;
import se.emilsjolander.flipview.OverFlipMode;

public class ContentsGalleryListFragment extends ContentsActionFragment
{
    private static final String TAG = "ContentsGalleryListFragment";

    /**
     * Grid shape and cell size in pixels, all set together by initListCellSize; mCellCount is
     * columns times rows, so one flip page holds that many cells.
     */
    private int mCellHCount;
    private int mCellVCount;
    private int mCellCount;
    private int mCellHeight;
    private int mCellWidth;
    /**
     * Latest request started; starting a new one cancels it, and its class and isRunning decide
     * whether an identical request is already underway.
     */
    private NetworkRequest mLastRequest;
    private OZFContentsListViewModel ozContentsListViewModel = null;

    /**
     * Set while a refresh or next-page load is pending so over-flip gestures do not start more
     * refreshes.
     */
    private boolean mIsRequestNextData = false;

    private VolleyHelper mVolleyHelper;
    private FlipView mFlipView;
    private ContentsAdapter mListAdapter;

    private LinearLayout mNoresultLayout;
    private View mLayout;
    private View mLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The helper is kept across view recreation, so it is fetched only on the first
        // onCreateView.
        if(mVolleyHelper == null)
            mVolleyHelper = VolleyHelper.getInstance(getActivity());

        mLayout = inflater.inflate(R.layout.fragment_contents_listcontainer_filp, container, false);
        mLoading = mLayout.findViewById(R.id.layout_loading);
        mFlipView = (FlipView)mLayout.findViewById(R.id.flip_contents);
        mNoresultLayout = (LinearLayout)mLayout.findViewById(R.id.layout_noresult);
        mNoresultLayout.setVisibility(View.GONE);

        mListAdapter = new ContentsAdapter(getActivity());

        mFlipView.setOnOverFlipListener(new FlipView.OnOverFlipListener()
        {
            @Override
            public void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious, float overFlipDistance, float flipDistancePerPage)
            {
                // While a request is loading or a refresh has been triggered, further over-flip
                // events from the same gesture are ignored. The flag is cleared when a request
                // responds, with or without an error, or is cancelled.
                if(mIsRequestNextData)
                    return;

                // Only pulling back past the first page by more than 100 of the flip view's
                // distance units triggers a refresh; over-flip past the last page does nothing
                // here.
                if(overFlippingPrevious && overFlipDistance > 100)
                {
                    mIsRequestNextData = true;
                    refresh();
                }
            }
        });

        mFlipView.setOnFlipListener(new FlipView.OnFlipListener()
        {
            @Override
            public void onFlippedToPage(FlipView v, int position, long id)
            {
                Log.w(TAG, v + " / " + position + " / " + id);
                // Reaching the last page is what loads more; for example with 4 pages, position 3
                // gives 3 + 1 == 4 and calls requestNext.
                if(position + 1 != mListAdapter.getCount()) return;

                requestNext();
            }
        });

        mFlipView.setAdapter(mListAdapter);

        Bundle argument = getArguments();
        // The fragment must be created with a serialized OZFContentsElementData under
        // "contentsElementData"; everything else reads the view model built from it.
        OZFContentsElementData contentsElementData = (OZFContentsElementData)argument.getSerializable("contentsElementData");
        ozContentsListViewModel = OZFContentsListViewModel.createInstanceWithContentsElementData(contentsElementData);

        // The grid can only be computed once the content area size is known, so if the height is
        // still zero the computation is retried once after 500 ms.
        if(Global.CONTENTS_HEIGHT > 0)
            mSetCellCountTask.run();
        else
            mLayout.postDelayed(mSetCellCountTask, 500);

        refresh();
        return mLayout;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(ozContentsListViewModel != null)
            ozContentsListViewModel.destroyInstance();
        ozContentsListViewModel = null;
    }

    @Override
    public void onActive()
    {
        super.onActive();
        Log.d(TAG, "onActive");
        updateGlobalButtonState();
    }

    @Override
    public void refresh()
    {
        showIndicator();
        requestRefresh();
    }

    /**
     * Recomputes the grid and tells every section to request five pages' worth of cells; with a 3
     * by 4 grid that is 60 cells per section.
     */
    private Runnable mSetCellCountTask = new Runnable() {
        @Override
        public void run()
        {
            if(getActivity() == null) return;

            initListCellSize();
            int cellPageCount = 5;
            int sectionCount = ozContentsListViewModel.getSectionCount();
            for(int i=0; i<sectionCount; i++)
                ozContentsListViewModel.setRequestCellCountOfSectionIndex(mCellCount * cellPageCount, i);
            // If a request already finished before the sizes were known, the adapter reported zero
            // pages, so the view is redrawn with the new cell count.
            if(mLastRequest != null && !mLastRequest.isRunning())
                updateView();
        }
    };

    private void initListCellSize()
    {
        int ph = Global.CONTENTS_WIDTH;
        int pv = Global.CONTENTS_HEIGHT;

        float cellMargin = getResources().getDimension(R.dimen.cell_gallery_margin);
        float cellWidth = getResources().getDimension(R.dimen.cell_gallery_width);
        float cellHeight = getResources().getDimension(R.dimen.cell_gallery_height);

        // Rows are how many cell heights plus margins fit after one leading margin; the leftover
        // space is spread over the rows. For example, height 1000, margin 10, cell 200: vCount is
        // (990 / 210) = 4, h is (1000 - 50) / 4 = 237.5, and 950 % 4 = 2, 2 / 4 = 0, so vHeight is
        // 237.
        int vCount = (int)((pv - cellMargin)/(cellHeight + cellMargin));
        float h = (pv - (cellMargin * (vCount + 1)) ) / (float)vCount;
        int vHeight = (int)h + ((int)((pv - (cellMargin * (vCount + 1)) ) % (float)vCount))/vCount;

        // Columns follow the same formula as rows, using width and the cell width dimension.
        int hCount = (int)((ph - cellMargin)/(cellWidth + cellMargin));
        float w = (ph - (cellMargin * (hCount + 1)) ) / (float)hCount;
        int vWidth = (int)w + ((int)((ph - (cellMargin * (hCount + 1)) ) % (float)hCount))/hCount;

        mCellVCount = vCount;
        mCellHCount = hCount;
        mCellWidth = vWidth;
        mCellHeight = vHeight;
        mCellCount = mCellVCount * mCellHCount;
    }

    private void requestRefresh()
    {
        // A refresh already in flight is left alone; any other last request, including a running
        // next-page load, is cancelled and replaced.
        if(mLastRequest == null || mLastRequest.getClass() != RefreshRequest.class || !mLastRequest.isRunning())
        {
            if(mLastRequest != null)
                mLastRequest.cancel();

            RefreshRequest request = new RefreshRequest(true, new NetworkRequest.NetworkRequestListener() {
                @Override
                public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
                {
                    // On error the flag is cleared and the view is still redrawn, so the loading
                    // indicator is swapped back for the pages or the no-result layout.
                    if(errorCode != OZFViewModelErrorCode.None)
                    {
                        Popup.show(Popup.Catalog.Error, null);
                        mIsRequestNextData = false;
                        updateView();
                        return;
                    }
                    mIsRequestNextData = false;
                    // Other components are told the refresh finished before the pages are redrawn.
                    getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
                    updateView();
                }

                @Override
                public void onTimeout(NetworkRequest request)
                {
                    // A timeout only shows a popup; the flag and the loading indicator are left as
                    // they are.
                    Popup.show(Popup.Catalog.RequestTimeout, null);
                }

                @Override
                public void onCancel(NetworkRequest request)
                {
                    mIsRequestNextData = false;
                }
            });

            request.start();
            mLastRequest = request;
        }
    }

    private void requestNext()
    {
        // Same replacement rule as requestRefresh: only a running NextListRequest blocks a new
        // one.
        if(mLastRequest == null || mLastRequest.getClass() != NextListRequest.class || !mLastRequest.isRunning())
        {
            if(mLastRequest != null)
                mLastRequest.cancel();

            NextListRequest request = new NextListRequest(true, new NetworkRequest.NetworkRequestListener() {
                @Override
                public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
                {
                    // Unlike a refresh error, a next-page error does not redraw, so the pages
                    // shown stay as they were.
                    if(errorCode != OZFViewModelErrorCode.None)
                    {
                        Popup.show(Popup.Catalog.Error, null);
                        mIsRequestNextData = false;
                        return;
                    }
                    mIsRequestNextData = false;
                    getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
                    updateView();
                }

                @Override
                public void onTimeout(NetworkRequest request)
                {
                    Popup.show(Popup.Catalog.RequestTimeout, null);
                }

                @Override
                public void onCancel(NetworkRequest request)
                {
                    mIsRequestNextData = false;
                }
            });

            request.start();
            mLastRequest = request;
        }
    }

    /**
     * Makes a view-model refresh look like a network request: request() starts it, and the
     * delegate callback turns the view model's update into a response for the listener.
     */
    private class RefreshRequest extends NetworkRequest implements OZFViewModelDelegate
    {
        public RefreshRequest(boolean showLoading, NetworkRequestListener listener)
        {
            super(showLoading, listener);
        }

        @Override
        protected void request()
        {
            // The view model keeps one delegate, so the request started last becomes the one that
            // receives updates.
            ozContentsListViewModel.setDelegate(this);
            ozContentsListViewModel.refreshData();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode)
        {
            // Updates for another view model, or those arriving after this request stopped
            // running, for example after being cancelled, are dropped so a stale request never
            // reports a response.
            if(viewModel != ozContentsListViewModel || !isRunning()) return;

            dispatchResponse(errorCode);
        }
        @Override
        protected void cleanup() {}
    }

    private class NextListRequest extends NetworkRequest implements OZFViewModelDelegate
    {
        public NextListRequest(boolean showLoading, NetworkRequestListener listener)
        {
            super(showLoading, listener);
        }

        @Override
        protected void request()
        {
            ozContentsListViewModel.setDelegate(this);
            int sectionCount = ozContentsListViewModel.getSectionCount();

            boolean isExistRequest = false;
            // Asks for the next block of every section that has more data; sections already at
            // their last data are skipped.
            for(int i=0; i<sectionCount; i++)
            {
                if(!ozContentsListViewModel.isLastDataOfSectionIndex(i))
                {
                    ozContentsListViewModel.requestNextDataOfSectionIndex(i);
                    isExistRequest = true;
                }
            }

            // With nothing left to load in any section the request cancels itself, so no response
            // arrives and the listener's onCancel clears the flag.
            if(isExistRequest)
                mIsRequestNextData = true;
            else
                cancel();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode)
        {
            if(viewModel != ozContentsListViewModel || !isRunning()) return;

            dispatchResponse(errorCode);
        }
        @Override
        protected void cleanup() {}
    }

    /**
     * Runs on the UI thread through the layout's message queue, since request callbacks may arrive
     * on another thread.
     */
    private void updateView()
    {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null) return;

                if(mListAdapter == null)
                {
                    Log.w(TAG, "ListAdapter is NULL");
                    return;
                }

                // A visible loading view means showIndicator detached the adapter, so it is
                // attached again here before notifying of the new data.
                if(mLoading.getVisibility() == View.VISIBLE)
                {
                    mFlipView.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.INVISIBLE);
                    mFlipView.setAdapter(mListAdapter);
                }
                mListAdapter.notifyDataSetChanged();

                // With zero pages the flip view is hidden and the no-result layout is shown in its
                // place.
                if (mListAdapter.getCount() > 0)
                {
                    mNoresultLayout.setVisibility(View.GONE);
                    mFlipView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mNoresultLayout.setVisibility(View.VISIBLE);
                    mFlipView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Hides the pages and detaches the adapter while the list reloads; updateView reverses all
     * three steps when the response arrives.
     */
    private void showIndicator()
    {
        mLoading.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(getActivity() == null) return;
                mLoading.setVisibility(View.VISIBLE);
                mFlipView.setVisibility(View.GONE);
                mFlipView.setAdapter(null);
            }
        });
    }

    private void updateGlobalButtonState()
    {
        // Runs only while this fragment is active and its view model exists; onDestroy sets the
        // view model to null.
        if(!isActive() || ozContentsListViewModel == null) return;

        synchronized (getActivity())
        {
            // Each button status of the view model is converted to a number and sent under its own
            // key, then a second broadcast disables side zoom.
            Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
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

    /**
     * Serves one flip page per position; each item is an array of mCellCount cell data, with null
     * for slots past the end of the list.
     */
    private class ContentsAdapter extends BaseAdapter
    {
        /**
         * Cell counts per section as of the last getCount call; getItem relies on getCount having
         * run first to fill this array.
         */
        private int[] mCountOfSection;
        private final LayoutInflater mInflater;

        public ContentsAdapter(Context context)
        {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // Before the grid size is known mCellCount is zero, and reporting zero pages here also
            // keeps the division below from dividing by zero.
            if (ozContentsListViewModel == null || mCellCount == 0) return 0;

            int sectionCount = ozContentsListViewModel.getSectionCount();
            mCountOfSection = new int[sectionCount];
            int cellCount = 0;
            for(int i=0; i<sectionCount; i++)
            {
                mCountOfSection[i] = ozContentsListViewModel.getCellCountOfSectionIndex(i);
                cellCount += mCountOfSection[i];
            }

            // 총 열 개에 대해 3개로 설정한경우  (0 - 2), (3 - 5), (6 - 8) 순으로 페이지에 매칭
            // 따라서, 총개수에 페이지당 개수를 나눈 몫이 실제 페이지 개수이며 나머지가 있으면 그 하나의 페이지만 남았다고 판단
            int count = cellCount / mCellCount;
            return cellCount % mCellCount != 0 ? count + 1 : count;
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        @Override
        public GalleryListViewData[] getItem(int position)
        {
            OZFContentsElementData elementData = ozContentsListViewModel.getContentsElementData();

            // Walks the sections to map each slot of the page to a section and a cell index. For
            // example, sections of 4 and 6 cells with 6 cells per page: page 1 starts at 6, which
            // is past section 0, so 6 - 4 = 2 gives section 1 cell 2.
            GalleryListViewData[] datas = new GalleryListViewData[mCellCount];

            int basePosition = position * mCellCount;
            for(int i = 0; i < mCellCount; i++)
            {
                int virtualPosition = basePosition + i;
                for(int j = 0; j < mCountOfSection.length; j++)
                {
                    if(virtualPosition < mCountOfSection[j])
                    {
                        OZFListIndexData indexData = OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(j, virtualPosition);
                        // The slot stays null unless the view model still reports at least that
                        // many cells for the section; getView hides null slots.
                        datas[i] = null;
                        if(virtualPosition < ozContentsListViewModel.getCellCountOfSectionIndex(indexData.sectionIndex))
                        {
                            GalleryListViewData data = new GalleryListViewData();
                            data.cellViewModel = OZFContentsListCellViewModel.createInstanceWithContentsElementDataAndListIndexData(elementData, indexData);
                            datas[i] = data;
                            // A cell without a subject starts a full refresh and returns the page
                            // as filled so far, leaving later slots null.
                            if (data.cellViewModel.getSubject() == null)
                            {
                                refresh();
                                return datas;
                            }
                        }
                        // Once a slot has been placed in a section, no later section is checked
                        // for it.
                        break;
                    }
                    else
                        virtualPosition -= mCountOfSection[j];
                }
            }
            return datas;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new page view gets one cell view per grid slot, each placed absolutely by margins
            // inside the page. For example, with 3 columns, slot 4 is row 1 and column 1, so top
            // is margin + (cellHeight + margin) and left is margin + (cellWidth + margin).
            float cellMargin = getResources().getDimension(R.dimen.cell_gallery_margin);

            ViewGroup container;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.flip_page_gallery, parent, false);
                container = (ViewGroup) convertView;

                for (int i = 0; i < mCellCount; i++)
                {
                    int vPosition = i / mCellHCount;
                    int hPosition = i % mCellHCount;
                    int top = (int) (cellMargin + (vPosition % mCellVCount) * (mCellHeight + cellMargin));
                    int left = (int) (cellMargin + hPosition * (mCellWidth + cellMargin));
                    View view = mInflater.inflate(R.layout.cell_gallery, parent, false);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth, mCellHeight);
                    lp.setMargins(left, top, 0, 0);
                    lp.gravity = Gravity.TOP;
                    view.setLayoutParams(lp);

                    container.addView(view);
                }
            }
            else
                container = (ViewGroup) convertView;

            GalleryListViewData[] data = getItem(position);
            // Children map one to one to the array slots; cells with data are shown and filled,
            // others are hidden but keep their place in the grid.
            for (int i = 0; i < container.getChildCount(); i++)
            {
                View child = container.getChildAt(i);
                if (data[i] != null)
                {
                    child.setTag(data[i]);
                    child.setVisibility(View.VISIBLE);
                    initCellView(child);
                }
                else
                {
                    child.setTag(null);
                    child.setVisibility(View.INVISIBLE);
                }
            }
            Log.d(TAG, "Contents List Fragment Created!");
            return convertView;
        }

        /**
         * Reads the cell data from the view's tag, so the tag must be set before this is called,
         * as getView does.
         */
        private void initCellView(View view)
        {
            Object obj = view.getTag();
            if(obj == null || !(obj instanceof GalleryListViewData))
            {
                Log.w(TAG, "Cell View has not DATA");
                return;
            }

            GalleryListViewData cellData = (GalleryListViewData)obj;

            TextView subjectTextView = (TextView)view.findViewById(R.id.tv_subject);
            TextView nicknameTextView = (TextView)view.findViewById(R.id.tv_name);
            TextView dateTextView = (TextView)view.findViewById(R.id.tv_date);
            NetworkImageView networkImageView = (NetworkImageView)view.findViewById(R.id.iv_image);

            // With no thumbnail URL the placeholder is shown; a relative URL is prefixed with the
            // image base URL after encoding.
            networkImageView.setDefaultImageResId(R.drawable.image_list_none_small);
            subjectTextView.setText(cellData.cellViewModel.getSubject());
            nicknameTextView.setText(cellData.cellViewModel.getWriterNickname());
            dateTextView.setText(DateUtil.getTimeOrDateFormat(cellData.cellViewModel.getWriteDate()));

            String imageURL = cellData.cellViewModel.getTitleImageThumbnailURL();
            if(imageURL == null || imageURL.trim().equals(""))
            {
                networkImageView.setImageResource(R.drawable.image_list_none_small);
            }
            else
            {
                imageURL = VolleyHelper.encodeIfNeed(imageURL);
                if (!imageURL.startsWith("http://") && !imageURL.startsWith("https://"))
                    imageURL =  Global.IMAGE_URL + imageURL;

                // The image view's tag holds the URL it last loaded, so a recycled view that
                // already shows this URL is not reloaded; otherwise the memory cache is used
                // before a network load.
                if(!imageURL.equals(networkImageView.getTag()))
                {
                    Bitmap bitmap = mVolleyHelper.getCache().getBitmap(imageURL);
                    networkImageView.setTag(imageURL);
                    if(bitmap != null)
                        networkImageView.setImageBitmap(bitmap);
                    else
                        networkImageView.setImageUrl(imageURL, mVolleyHelper.getImageLoader());
                }
            }
            view.setOnClickListener(readListener);
        }

        /**
         * Opens the tapped cell by broadcasting a contents move with the gallery-read serial and
         * the cell's element and list index data; views without cell data are ignored.
         */
        final View.OnClickListener readListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Object obj = v.getTag();
                if(obj == null || !(obj instanceof GalleryListViewData))
                {
                    Log.w(TAG, "MOVE READ SKIP :: Cell Data is NULL");
                    return;
                }

                GalleryListViewData data = (GalleryListViewData)obj;

                Intent intent = new Intent(Global.Broadcast.contents_move);
                intent.putExtra("serial", ContentsFragment.CONTENTS_GALLERY_READ);
                intent.putExtra("contentsElementData", data.cellViewModel.getContentsElementData());
                intent.putExtra("listIndexData", data.cellViewModel.getListIndexData());
                getActivity().sendBroadcast(intent);
            }
        };
    }

    /**
     * Holder stored as a cell view's tag so the click listener and initCellView can reach the
     * cell's view model.
     */
    private class GalleryListViewData
    {
        OZFContentsListCellViewModel cellViewModel = null;
    }
}
