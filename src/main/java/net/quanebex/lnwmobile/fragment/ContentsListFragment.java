/*
 * Shows a channel's content list as flip pages, where each page is a vertical stack of cells and
 * normally one cell per page is drawn in a taller, expanded layout. Data comes from an
 * OZFContentsListViewModel through two NetworkRequest subclasses: each sets itself as the view
 * model's delegate, and its listener then redraws the adapter on the UI thread. mSetCellCountTask
 * must run first, because it sizes the cells from Global.CONTENTS_HEIGHT, sets how many cells each
 * section requests and starts the first refresh. mLastRequest holds the single current request,
 * and mIsRequestNextData stops repeated pull-back refreshes. Navigation and floating-button state
 * go out as broadcasts, and updates come in through the same broadcast mechanism.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.DateUtil;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.OZFrameworkUtil;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.UIUtil;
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

/**
 * (채널) 목록
 */
public class ContentsListFragment extends ContentsActionFragment {

    private static final String TAG = ContentsListFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView; updateView and showIndicator post their UI work onto its
     * message queue.
     */
    private View mLayout;
    private ContentsAdapter mListAdapter;
    private FlipView mFlipView;
    private View mLoading;
    private LinearLayout mNoresultLayout;

    /**
     * Cells per flip page, one expanded plus the compact ones that fit; set only by
     * initListRowSize, and both getCount and getItem divide or multiply by it.
     */
    private int mRowCellCount;
    /**
     * Pixel height of a compact cell; mRowMoreCellHeight is the expanded cell's height plus the
     * leftover pixels, so one page fills the content height exactly.
     */
    private int mRowCellHeight;
    private int mRowMoreCellHeight;

    /**
     * Only the latest refresh or next-page request is kept; starting either kind cancels whatever
     * other request is still held here.
     */
    private NetworkRequest mLastRequest;

    /**
     * Index of the section that is paged through: 0 when the view model has a single section,
     * otherwise 1.
     */
    private int mSectionCommonIndex = 0;

    private OZFContentsListViewModel ozContentsListViewModel = null;
    /**
     * Set while a next-page load or pull-back refresh is pending, so the over-flip listener does
     * not fire refresh again on every movement.
     */
    private boolean mIsRequestNextData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Hide KeyBoard
        UIUtil.hideKeyboard(getActivity());

        mLayout = inflater.inflate(R.layout.fragment_contents_listcontainer_filp, container, false);
        mLoading = mLayout.findViewById(R.id.layout_loading);

        mFlipView = (FlipView) mLayout.findViewById(R.id.flip_contents);
        mNoresultLayout = (LinearLayout) mLayout.findViewById(R.id.layout_noresult);
        // Hidden until updateView finds the adapter has zero pages.
        mNoresultLayout.setVisibility(View.GONE);

        // ListView setting
        mListAdapter = new ContentsAdapter(getActivity());

        mFlipView.setOnOverFlipListener(new FlipView.OnOverFlipListener() {

            @Override
            public void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious, float overFlipDistance, float flipDistancePerPage) {

                // Pulling back past the first page by more than 100 triggers a refresh. The flag
                // stops repeats until onResponse, with or without an error, or onCancel clears it.
                if (mIsRequestNextData == false && overFlippingPrevious == true && overFlipDistance > 100) {

                    mIsRequestNextData = true;

                    refresh();
                }
            }
        });

        mFlipView.setOnFlipListener(new FlipView.OnFlipListener() {

            @Override
            public void onFlippedToPage(FlipView v, int position, long id) {

                // Only a flip onto one of the last two pages loads more; with 4 pages, positions 2
                // and 3 call requestNext and positions 0 and 1 return here.
                if (position < mListAdapter.getCount() - 2) {
                    return;
                }

                // 최 하단이면
                requestNext();
            }
        });

        mFlipView.setAdapter(mListAdapter);

        // The fragment must be created with a serializable "contentsElementData" argument; it is
        // used only when no view model exists yet.
        OZFContentsElementData contentsElementData = (OZFContentsElementData) getArguments().getSerializable("contentsElementData");

        // Because the check is on null, a view recreated on the same fragment instance keeps its
        // already loaded view model.
        if (ozContentsListViewModel == null) {
            ozContentsListViewModel = OZFContentsListViewModel.createInstanceWithContentsElementData(contentsElementData);
        }

        // Cell sizes depend on the measured content height; if it is not known yet, sizing and the
        // first refresh wait 500 ms on the root view.
        if (Global.CONTENTS_HEIGHT > 0) {
            mSetCellCountTask.run();
        } else {
            mLayout.postDelayed(mSetCellCountTask, 500);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Global.Broadcast.activation_on_updated);
        filter.addAction(Global.Broadcast.content_on_updated);
        // Registered on every view creation and unregistered in onDestroy.
        getActivity().registerReceiver(mReceiver, filter);

        Intent intent = new Intent(Global.Broadcast.content_setdata);
        // Tells the container whether hidden posts are enabled for this list.
        intent.putExtra("isEnableHidden", ozContentsListViewModel.enableHiddenPost());
        getActivity().sendBroadcast(intent);

        return mLayout;
    }

    /**
     * Turns the view model's sectioned cell list into flip pages of mRowCellCount cells, and
     * handles expanding a cell and opening a post from it.
     */
    private class ContentsAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        /**
         * Per-section cell counts captured by the last getCount call; getItem reads this snapshot,
         * so getCount must run before getItem.
         */
        private int[] mCountOfSection;

        private final View.OnClickListener readListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click target sits inside a cell view whose tag holds the cell data, so the
                // tag is read from the target's parent.
                Object tag = ((View) v.getParent()).getTag();
                if (tag != null && tag instanceof ContentsListViewData) {
                    // A tap on the subject or content first expands that cell, so it stays
                    // highlighted even when reading is refused.
                    actionActivate(v);

                    final ContentsListViewData cellData = ((ContentsListViewData) tag);
                    // isReadable is copied from the cell view model in updateRowData; when it is
                    // false, the popup's button sends the user to the settings screen with the
                    // activate flag.
                    if (cellData.isReadable == false) {

                        Popup.show(Popup.Catalog.PopupNeedActivate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Global.Broadcast.move);
                                intent.putExtra("serial", MainActivity.MOVE_SETTING);
                                intent.putExtra("activate", true);
                                MainActivity.mContext.sendBroadcast(intent);
                            }
                        });

                        return;
                    }

                    // Opens the read screen for this post, sending the element data and post
                    // sequence that identify it.
                    Intent intent = new Intent(Global.Broadcast.contents_move);
                    intent.putExtra("from", 1);
                    intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_READ);
                    intent.putExtra("contentsElementData", cellData.cellViewModel.getContentsElementData());
                    intent.putExtra("postSeq", cellData.cellViewModel.getPostSeq());

                    getActivity().sendBroadcast(intent);
                } else {
                    Log.w(TAG, "MOVE READ SKIP :: Cell Data is NULL");
                }
            }
        };

        /**
         * Used for the image of a compact cell, where a tap only expands the cell instead of
         * opening the post.
         */
        private final View.OnClickListener activateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = ((View) v.getParent()).getTag();
                if (tag != null && tag instanceof ContentsListViewData) {
                    actionActivate(v);
                } else {
                    Log.w(TAG, "LIST ACTIVATED SKIP :: Cell Data is NULL");
                }
            }
        };

        public ContentsAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (ozContentsListViewModel == null) {
                return 0;
            }

            // isLastData stays true only if every section reports its last data; one unfinished
            // section makes it false.
            int count = 0;
            boolean isLastData = true;
            int sectionCount = ozContentsListViewModel.getSectionCount();

            mCountOfSection = new int[sectionCount];

            for (int i = 0; i < sectionCount; i++) {
                mCountOfSection[i] = ozContentsListViewModel.getCellCountOfSectionIndex(i);
                count += mCountOfSection[i];

                if (isLastData && ozContentsListViewModel.isLastDataOfSectionIndex(i) == true) {
                    isLastData = true;
                } else {
                    isLastData = false;
                }
            }

            // A partial last page is shown only once nothing more can load; with 13 cells and 5
            // per page this gives 2 pages, or 3 when every section is complete.
            int pagingCount = count / mRowCellCount;
            if (count % mRowCellCount > 0 && isLastData) {
                pagingCount++;
            }

            return pagingCount;
        }

        @Override
        public ContentsListViewData[] getItem(int position) {
            OZFContentsElementData contentsElementData = ozContentsListViewModel.getContentsElementData();
            ContentsListViewData[] items = new ContentsListViewData[mRowCellCount];

            OZFListIndexData listIndexData;

            int sectionIndex;
            int cellIndex;

            // Page position becomes a flat cell index: page 2 with 5 cells per page starts at cell
            // 10.
            int startPosition = position * mRowCellCount;

            for (int i = 0, j = mRowCellCount; i < j; i++) {
                cellIndex = startPosition + i;

                // Walks the sections and subtracts each section's count until the index falls
                // inside one; with counts [3, 10], flat cell 4 becomes section 1, cell 1. Slots
                // past the total stay null.
                for (sectionIndex = 0; sectionIndex < mCountOfSection.length; sectionIndex++) {

                    if (cellIndex >= mCountOfSection[sectionIndex]) {
                        cellIndex -= mCountOfSection[sectionIndex];
                        continue;
                    }

                    listIndexData = OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(sectionIndex, cellIndex);

                    items[i] = null;

                    if (cellIndex < ozContentsListViewModel.getCellCountOfSectionIndex(listIndexData.sectionIndex)) {

                        ContentsListViewData data = new ContentsListViewData();
                        data.cellViewModel = OZFContentsListCellViewModel.createInstanceWithContentsElementDataAndListIndexData(contentsElementData, listIndexData);

                        // A cell with no subject triggers a full reload, and the array is returned
                        // with only the cells filled so far.
                        if (data.cellViewModel.getSubject() == null) {
                            refresh();
                            return items;
                        }

                        items[i] = data;
                    }

                    break;
                }
            }

            return items;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new page gets mRowCellCount compact cells; a recycled page keeps its cells, which
            // are rebound below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.flip_page_contents, parent, false);

                LinearLayout row = (LinearLayout) convertView;

                View child;

                for (int i = 0; i < mRowCellCount; i++) {
                    child = mInflater.inflate(R.layout.cell_contents, parent, false);
                    child.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mRowCellHeight));
                    row.addView(child);
                }
            }

            LinearLayout row = (LinearLayout) convertView;

            int i, j;

            ContentsListViewData data;
            ContentsListViewData item[] = getItem(position);

            View child;

            boolean isFirstActivated = false;

            // Each cell's old tag belongs to the data the page showed before; an expanded cell is
            // first swapped back to the compact layout.
            for (i = 0, j = row.getChildCount(); i < j; i++) {
                child = row.getChildAt(i);
                data = (ContentsListViewData) child.getTag();

                if (data != null && data.isActivated == true) {
                    switchRowView(child, false);
                    // switchRowView replaces the cell view at this index, so the child must be
                    // fetched again.
                    child = row.getChildAt(i);
                }

                data = item[i];

                if (data != null) {
                    // View references are looked up again on each bind because switchRowView may
                    // have put a new view object in this slot.
                    data.tvSubject = (TextView) child.findViewById(R.id.tv_subject);
                    data.tvContent = (TextView) child.findViewById(R.id.tv_content);
                    data.tvDate = (TextView) child.findViewById(R.id.tv_date);
                    data.tvComment = (TextView) child.findViewById(R.id.tv_comment);
                    data.ivReply = child.findViewById(R.id.iv_reply);
                    data.ivImage = (NetworkImageView) child.findViewById(R.id.iv_image);
                    data.lineReply = child.findViewById(R.id.line_reply);
                    child.setTag(data);

                    child.setVisibility(View.VISIBLE);

                    if (data.isActivated == true) {
                        if (isFirstActivated == false) {
                            isFirstActivated = true;
                            switchRowView(child, true);
                            data.isActivated = true;
                        } else {
                            switchRowView(child, false);
                            data.isActivated = true;
                        }
                    }
                } else {
                    // content 가 변경되어서 row 정보가 변경되어도 row 자체는 그대로 이기에 invisible 처리
                    child.setTag(null);
                    child.setVisibility(View.INVISIBLE);
                }
            }

            // When no cell is expanded, the page's first cell is expanded, so each page with data
            // shows one large cell.
            if (isFirstActivated == false) {
                data = (ContentsListViewData) row.getChildAt(0).getTag();
                if (data != null) {
                    switchRowView(row.getChildAt(0), true);
                    data.isActivated = true;
                }
            }

            // Fills texts, images and listeners for every cell; cells without data only log a
            // warning.
            for (i = 0, j = row.getChildCount(); i < j; i++) {
                child = row.getChildAt(i);
                updateRowData(child);
            }

            return convertView;
        }

        private void actionActivate(View v) {
            // v is a view inside a cell, so its grandparent is the page row that holds all the
            // cells.
            ViewGroup row = (ViewGroup) v.getParent().getParent();

            int i, j;
            View child;
            Object tag;
            ContentsListViewData data;

            // Expands the cell that contains v and collapses any other expanded cell.
            // switchRowView reinserts at the same index, so the loop's indexes stay valid.
            for (i = 0, j = row.getChildCount(); i < j; i++) {
                child = row.getChildAt(i);
                tag = child.getTag();

                if (tag != null) {
                    data = (ContentsListViewData) tag;

                    if (child.equals(v.getParent())) {
                        if (data.isActivated == false) {
                            switchRowView(child, true);
                            data.isActivated = true;
                        }
                    } else {
                        if (data.isActivated == true) {
                            switchRowView(child, false);
                            data.isActivated = false;
                        }
                    }
                }
            }

            // Redraw is requested with postInvalidate, which does not have to be called from the
            // UI thread.
            row.postInvalidate();
        }

        /**
         * Swaps a cell between the compact and expanded layouts. The old view is removed, a new
         * one is inflated, the tag data is moved over with fresh view references, and the new view
         * is inserted at the old index.
         */
        private void switchRowView(View child, boolean isMoreSpecificCell) {
            ViewGroup row = ((ViewGroup) child.getParent());
            int index = row.indexOfChild(child);
            ContentsListViewData data = (ContentsListViewData) child.getTag();
            row.removeView(child);

            child = mInflater.inflate(isMoreSpecificCell ? R.layout.cell_contents_more : R.layout.cell_contents, null);
            data.tvSubject = (TextView) child.findViewById(R.id.tv_subject);
            data.tvContent = (TextView) child.findViewById(R.id.tv_content);
            data.tvDate = (TextView) child.findViewById(R.id.tv_date);
            data.tvComment = (TextView) child.findViewById(R.id.tv_comment);
            // findViewById returns null where a layout lacks an id, which is why updateRowData
            // checks tvViewcount and lineReply for null.
            data.tvViewcount = (TextView) child.findViewById(R.id.tv_viewcount);
            data.ivReply = child.findViewById(R.id.iv_reply);
            data.ivImage = (NetworkImageView) child.findViewById(R.id.iv_image);
            data.lineReply = child.findViewById(R.id.line_reply);

            // The expanded cell takes mRowMoreCellHeight, which includes the remainder pixels from
            // initListRowSize.
            child.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, isMoreSpecificCell ? mRowMoreCellHeight : mRowCellHeight));
            child.setTag(data);
            row.addView(child, index);
            updateRowData(child, isMoreSpecificCell);
        }

        private void updateRowData(View child) {
            Object tag = child.getTag();

            if (tag != null && tag instanceof ContentsListViewData) {
                // The cell is drawn expanded or compact according to the isActivated flag in its
                // tag data.
                updateRowData(child, ((ContentsListViewData) tag).isActivated);
            } else {
                Log.w(TAG, "Cell View has not DATA");
            }
        }

        private void updateRowData(View child, boolean isMoreSpecificCell) {
            Object tag = child.getTag();

            if (tag != null && tag instanceof ContentsListViewData) {
                final ContentsListViewData data = (ContentsListViewData) tag;
                final OZFContentsListCellViewModel cellViewModel = data.cellViewModel;

                // Content is trimmed, then cut to 150 characters plus "...": a 200-character body
                // is shown as 153 characters.
                String content = (cellViewModel.getContent() == null) ? "" : cellViewModel.getContent().trim();
                if (content.length() > 150) {
                    content = content.substring(0, 150) + "...";
                }

                int commentCount = cellViewModel.getCommentCount();

                String title = (cellViewModel.getSubject() == null) ? "" : cellViewModel.getSubject().trim();

                data.isReadable = cellViewModel.isReadable();

                data.tvSubject.setText(title);
                data.tvContent.setText(content);
                data.tvDate.setText(DateUtil.getTimeOrDateFormat(cellViewModel.getWriteDate()));

                if (commentCount > 0) {
                    // Counts above 100 show as "100+": 100 shows "100", 101 shows "100+".
                    String strCommentCount = commentCount > 100 ? "100+" : Integer.toString(commentCount);
                    data.tvComment.setText(strCommentCount);
                } else {
                    data.tvComment.setText("0");
                }

                if (data.tvViewcount != null) {
                    // Read counts above 1000 show as "1000+"; only layouts that have a view-count
                    // field show it.
                    String strViewCount = cellViewModel.getReadCount() > 1000 ? "1000+" : Integer.toString(cellViewModel.getReadCount());
                    data.tvViewcount.setText(strViewCount);
                }

                // Posts for which DateUtil.isBefore24Hour is true get the new-title colour; all
                // others get the normal colour.
                if (DateUtil.isBefore24Hour(cellViewModel.getWriteDate()) == true) {
                    data.tvSubject.setTextColor(getResources().getColor(R.color.new_title));
                } else {
                    data.tvSubject.setTextColor(getResources().getColor(R.color.none_title));
                }

                // The reply background appears only on an expanded cell whose post has depth above
                // zero; compact reply cells keep the normal background.
                child.setBackgroundColor((cellViewModel.getDepth() > 0 && isMoreSpecificCell == true) ? getResources().getColor(R.color.reply_bg) : getResources().getColor(R.color.none_bg));

                int grayScale = (cellViewModel.getDepth() > 0) ? View.VISIBLE : View.GONE;
                data.ivReply.setVisibility(grayScale);

                if (data.lineReply != null) {
                    data.lineReply.setVisibility(grayScale);
                }

                // Content that is exactly "***" selects the secret placeholder image instead of
                // the empty one.
                boolean isSecret = "***".equals(cellViewModel.getContent());
                int largeImageResource = isSecret == true ? R.drawable.image_list_secret_large : R.drawable.image_list_none_large;
                int smallImageResource = isSecret == true ? R.drawable.image_list_secret_small : R.drawable.image_list_none_small;

                data.ivImage.setDefaultImageResId(isMoreSpecificCell ? largeImageResource : smallImageResource);

                // An expanded cell loads the full title image and a compact cell loads the
                // thumbnail. A null or blank URL clears the image, so the default resource is
                // shown.
                String url = isMoreSpecificCell ? cellViewModel.getTitleImageURL() : cellViewModel.getTitleImageThumbnailURL();

                if (url == null || url.trim().isEmpty() == true) {
                    data.ivImage.setImageUrl(null, null);
                } else {
                    url = VolleyHelper.encodeIfNeed(url);
                    data.ivImage.setImageUrl(url, VolleyHelper.getInstance(getActivity()).getImageLoader());
                }

                data.tvSubject.setOnClickListener(readListener);
                data.tvContent.setOnClickListener(readListener);

                // In an expanded cell the image opens the post; in a compact cell it only expands
                // the cell.
                if (isMoreSpecificCell) {
                    data.ivImage.setOnClickListener(readListener);
                } else {
                    data.ivImage.setOnClickListener(activateListener);
                }

            } else {
                Log.w(TAG, "Cell View has not DATA");
            }
        }

        /**
         * Per-cell data kept as the cell view's tag: the cell view model, whether the cell is
         * expanded, whether it can be read, and references into the current cell view.
         */
        private class ContentsListViewData {
            OZFContentsListCellViewModel cellViewModel = null;

            boolean isActivated = false;
            boolean isReadable = true;

            TextView tvSubject;
            TextView tvContent;
            TextView tvDate;
            TextView tvComment;
            TextView tvViewcount;
            NetworkImageView ivImage;
            View ivReply;
            View lineReply;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (ozContentsListViewModel != null) {
            // The view model is released when the fragment is destroyed, and the null check lets
            // getCount and updateGlobalButtonState see that it is gone.
            ozContentsListViewModel.destroyInstance();
        }

        ozContentsListViewModel = null;

        // Locks on the activity, like updateGlobalButtonState, so that code and this broadcast do
        // not run at the same time.
        synchronized (getActivity()) {
            Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
            intent.putExtra("write", 0);

            getActivity().sendBroadcast(intent);
        }

        // Balances the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onActive() {
        super.onActive();

        if (mLoading != null) {
            if (mFlipView != null) {

                // If data arrived while the loading view was still shown, the list is revealed
                // here and the adapter reattached, so the flip view shows the current data.
                if (mLoading.getVisibility() == View.VISIBLE) {
                    mFlipView.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.INVISIBLE);

                    mFlipView.setAdapter(mListAdapter);
                }
            }
        }

        updateGlobalButtonState();
    }

    @Override
    public void refresh() {
        requestRefresh();
    }

    private Runnable mSetCellCountTask = new Runnable() {

        @Override
        public void run() {
            // The posted task may run after the fragment has left its activity, so it stops here.
            if (getActivity() == null) {
                return;
            }

            initListRowSize();

            // With one section that section is paged. Otherwise section 0 is limited to 3 cells
            // and section 1 becomes the paged list.
            if (ozContentsListViewModel.getSectionCount() == 1) {
                mSectionCommonIndex = 0;
            } else {
                // 섹션이 둘 이상이면 0번 섹션은 3건만 요청하고 1번 섹션을 목록으로 사용한다.
                ozContentsListViewModel.setRequestCellCountOfSectionIndex(3, 0);
                mSectionCommonIndex = 1;
            }

            // Each load of the paged section asks for four pages of cells: 20 cells when a page
            // holds 5.
            ozContentsListViewModel.setRequestCellCountOfSectionIndex(4 * mRowCellCount, mSectionCommonIndex);

            // Any request started earlier is cancelled before the first load with the new sizes.
            cancelLastRequest();

            refresh();
        }
    };

    private void initListRowSize() {
        // Space left for compact cells after one expanded cell; getDimension returns a float, so
        // the result is cast back to int.
        int h = (int) (Global.CONTENTS_HEIGHT - getResources().getDimension(R.dimen.cell_contents_more_height));
        int height = (int) (h / getResources().getDimension(R.dimen.cell_contents_height));

        // If not even one compact cell fits, 4 compact cells are used instead, which avoids
        // dividing by zero below.
        if (height == 0) {
            height = 4;
        }

        // Example: content height 1000, expanded 300, compact 120 gives h 700, height 5, item_h
        // 140, item_r 0. So a page has 6 cells and 5 × 140 + 300 = 1000.
        int item_h = h / height;
        int item_r = h % height;

        mRowCellCount = height + 1;
        mRowCellHeight = item_h;
        // Adding the remainder to the expanded cell keeps the page total equal to the content
        // height: with h 703 the expanded cell becomes 303.
        mRowMoreCellHeight = (int) (getResources().getDimension(R.dimen.cell_contents_more_height) + item_r);
    }

    /**
     * Universal Request Method
     */
    private void requestRefresh() {
        // A refresh already running is kept and no second one is started; any other running
        // request, such as a next-page load, is cancelled.
        if (mLastRequest != null && mLastRequest.getClass() == RefreshRequest.class && mLastRequest.isRunning() == true) {
            return;
        } else {
            if (mLastRequest != null) {
                mLastRequest.cancel();
            }
        }

        // Hides the list behind the loading view until updateView brings it back.
        showIndicator();

        RefreshRequest request = new RefreshRequest(true, new NetworkRequest.NetworkRequestListener() {

            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode code) {
                updateView();
                // Clearing the flag here, whether or not an error was returned, allows the next
                // pull-back refresh.
                mIsRequestNextData = false;

                if (code != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                } else {
                    getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
                }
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

        request.start();
        mLastRequest = request;
    }

    private void cancelLastRequest() {
        if (mLastRequest != null) {
            mLastRequest.cancel();
        }
    }

    private void requestNext() {
        // A next-page load already running is kept; any other request, including a running
        // refresh, is cancelled before the next page is requested.
        if (mLastRequest != null && mLastRequest.getClass() == NextListRequest.class && mLastRequest.isRunning() == true) {
            return;
        } else {
            if (mLastRequest != null) {
                mLastRequest.cancel();
            }
        }

        NextListRequest request = new NextListRequest(true, new NetworkRequest.NetworkRequestListener() {

            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode code) {

                updateView();
                mIsRequestNextData = false;

                if (code != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                } else {
                    getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
                }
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

        request.start();
        mLastRequest = request;
    }

    private void updateView() {

        // Request callbacks may arrive off the UI thread, so all view changes are posted to the
        // root view.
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

                // After showIndicator the adapter is detached and the list hidden; the first
                // update reattaches the adapter and shows the list again.
                if (mLoading.getVisibility() == View.VISIBLE) {

                    mFlipView.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.INVISIBLE);

                    mFlipView.setAdapter(mListAdapter);
                }

                mListAdapter.notifyDataSetChanged();

                // Zero pages shows the no-result layout. This includes data that fills less than
                // one page while some section can still load more.
                if (mListAdapter.getCount() > 0) {
                    mNoresultLayout.setVisibility(View.GONE);
                    mFlipView.setVisibility(View.VISIBLE);
                } else {
                    mNoresultLayout.setVisibility(View.VISIBLE);
                    mFlipView.setVisibility(View.GONE);
                }
            }
        });

        // The floating buttons are refreshed right away, not inside the posted block.
        updateGlobalButtonState();
    }

    private void showIndicator() {

        mLayout.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                mLoading.setVisibility(View.VISIBLE);
                mNoresultLayout.setVisibility(View.GONE);

                // Returns to the first page before detaching the adapter; updateView later
                // reattaches it.
                if (mFlipView.getPageCount() > 0) {
                    mFlipView.flipTo(0);
                }

                mFlipView.setAdapter(null);
                mFlipView.setVisibility(View.GONE);
            }
        });
    }

    private void updateGlobalButtonState() {

        // The button state is sent only while this fragment is active and still has a view model.
        if (isActive() == false || ozContentsListViewModel == null) {
            return;
        }

        synchronized (getActivity()) {
            Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
            // Each button's status goes out as a number made by OZFrameworkUtil, one extra per
            // button, for the container to show or hide it.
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

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An activation change first updates the button states, then cancels the current
            // request and reloads the list. A content change only reloads.
            if (action.equals(Global.Broadcast.activation_on_updated)) {
                updateGlobalButtonState();

                cancelLastRequest();

                refresh();
            } else if (action.equals(Global.Broadcast.content_on_updated)) {
                cancelLastRequest();

                refresh();
            }
        }
    };

    private class RefreshRequest extends NetworkRequest implements OZFViewModelDelegate {

        public RefreshRequest(boolean isRunAsync, NetworkRequest.NetworkRequestListener listener) {
            super(isRunAsync, listener);
        }

        @Override
        protected void request() {
            // The view model reports to a single delegate, so each request registers itself before
            // asking for data.
            ozContentsListViewModel.setDelegate(this);
            ozContentsListViewModel.refreshData();
        }

        @Override
        protected void cleanup() {
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel ozViewModel, OZFViewModelErrorCode errorCode) {
            // Callbacks for another view model, or after this request has stopped running, are
            // dropped so they cannot reach the listener.
            if (ozViewModel != ozContentsListViewModel || isRunning() == false) {
                return;
            }

            dispatchResponse(errorCode);
        }
    }

    private class NextListRequest extends NetworkRequest implements OZFViewModelDelegate {

        public NextListRequest(boolean isRunAsync, NetworkRequest.NetworkRequestListener listener) {
            super(isRunAsync, listener);
        }

        @Override
        protected void request() {
            boolean isRequested = false;

            ozContentsListViewModel.setDelegate(this);

            // Only the paged section is extended, and only while it reports more data to load.
            if (ozContentsListViewModel.isLastDataOfSectionIndex(mSectionCommonIndex) == false) {

                ozContentsListViewModel.requestNextDataOfSectionIndex(mSectionCommonIndex);
                isRequested = true;
            }

            if (isRequested) {
                // Keeps the over-flip refresh blocked until this load answers or is cancelled.
                mIsRequestNextData = true;
            } else {
                // 더 불러올 데이터가 없으면 즉시 취소
                cancel();
            }
        }

        @Override
        protected void cleanup() {
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel ozViewModel, OZFViewModelErrorCode errorCode) {
            // The same guard as RefreshRequest: a cancelled or finished request, or an update from
            // another view model, does not dispatch.
            if (ozViewModel != ozContentsListViewModel || isRunning() == false) {
                return;
            }

            dispatchResponse(errorCode);
        }
    }
}
