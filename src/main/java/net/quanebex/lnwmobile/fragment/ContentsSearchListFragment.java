/*
 * Shows search results for the keyword passed in the fragment arguments, backed by an
 * OZFContentsSearchListViewModel that reports back through didUpdateViewModelWithErrorCode.
 * refresh builds a new view model and asks every section for two cells. A successful callback goes
 * through notifyUpdateData, which redraws the adapter on the main thread. A failed callback
 * schedules RequestTask, which repeats the last request type after two seconds. SearchAdapter
 * flattens the sections into list rows, and mIsRequest blocks overlapping requests until an update
 * arrives.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.hb.views.PinnedSectionListView;

import java.util.Timer;
import java.util.TimerTask;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.DateUtil;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.RequestType;
import net.quanebex.lnwmobile.common.VolleyHelper;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsSearchListCellViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsSearchListViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class ContentsSearchListFragment extends Fragment implements OZFViewModelDelegate
{
	private static final String TAG = "ContentsSearchListFragment";
	
	private View mLayout = null;
	private ListView mList = null;
	private SwipeRefreshLayout mRefreshLayout = null;
	private LinearLayout mNoresultLayout = null;
	private SearchAdapter mListAdapter = null;
	private ViewGroup mSearchViewGroup = null;
	private View mSearchBlankView = null;

	private OZFContentsSearchListViewModel ozSearchListViewModel = null;
	/**
	 * Starts true because onCreateView issues refresh at once; notifyUpdateData clears it, and the
	 * scroll and refresh listeners set it again after each request.
	 */
	private boolean mIsRequest = true;
	private NetworkRequest mLastRequest = null;
	private RequestType mLastRequestType = null;
	private Timer mRequestTimer		 = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	mListAdapter = new SearchAdapter(getActivity());
		mLayout = inflater.inflate(R.layout.fragment_search_list, container, false);
		// Consuming every touch keeps taps on the fragment's empty areas from reaching views
		// beneath it.
		mLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		mSearchViewGroup = (ViewGroup) getActivity().findViewById(R.id.layout_search);
		mSearchBlankView = inflater.inflate(R.layout.blank_search_form, null);
		mList = (ListView) mLayout.findViewById(R.id.lv_search);
		
		mRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.layout_refresh);
		mRefreshLayout.setEnabled(false); //NOTE Pull-to-Refresh 사용하지 않음
		
		mNoresultLayout = (LinearLayout) mLayout.findViewById(R.id.layout_noresult);
		
		//NOTE List Init
		mNoresultLayout.setVisibility(View.GONE);
		mList.setVisibility(View.GONE);
		
		// The blank header occupies list position 0 and lies under the search form, so adapter
		// indexes are list positions minus one.
		mList.addHeaderView(mSearchBlankView);
		
		mList.setAdapter(mListAdapter);
		mList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// While the header is still the first row, the search form scrolls with it by the
				// header's offset; once it leaves, the form's content is shifted by twice the
				// group's height, beyond its bounds.
				if(firstVisibleItem <= 0) {
					mSearchViewGroup.scrollTo(0,  -mSearchBlankView.getTop() + view.getScrollY());
				} else {
					mSearchViewGroup.scrollTo(0, -1 * mSearchViewGroup.getHeight() * 2);
				}
				
				// Paging applies only to a single-section result; multi-section results load more
				// by tapping a section header instead.
				if(ozSearchListViewModel.getSectionCount() > 1) return;
				if(mListAdapter.getCount() == 0) return;
				
				// Fires when the last visible row reaches the next-to-last item, e.g. first 10 +
				// visible 11 >= total 22 - 1; totalItemCount counts the header row.
				if(mIsRequest == false && (visibleItemCount + firstVisibleItem >= totalItemCount - 1))
				{
					requestNext();
					mIsRequest = true;
				}
			}
		});

		//NOTE List Scroll OverScroll 처리 (2 = OVER_SCROLL_NEVER)
		mList.setOverScrollMode(2);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the blank header, which carries no data.
				if(position == 0) return;
				
				Object data = mListAdapter.getItem(position - 1);
				
				if(data == null) return;
				
				// An Integer item is a section header row holding its section index; tapping it
				// loads that section with 20 cells per request.
				if(data instanceof Integer)
				{
					int sectionIndex = (Integer) data;
					
					//선택된 섹션의 데이터를 요청
					ozSearchListViewModel.setSearchDetailRequestCellCount(20);
					ozSearchListViewModel.setDelegate(ContentsSearchListFragment.this);
					ozSearchListViewModel.requestSearchOfSectionIndex(sectionIndex);
				}
				else
				{
					SearchListViewData cellData = (SearchListViewData) data;
					
					Intent intent = new Intent(Global.Broadcast.contents_move);
					intent.putExtra("from", 0);
					intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_READ);
					intent.putExtra("contentsElementData", cellData.cellViewModel.getTargetContentsElementData());
					intent.putExtra("postSeq", cellData.cellViewModel.getPostSeq());
					getActivity().sendBroadcast(intent);
				}
			}
		});
		
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				if(!mIsRequest)
				{
					refresh();
					mIsRequest = true;
				}
			}
		});
		mRefreshLayout.setProgressViewOffset(false, -mSearchViewGroup.getHeight(), mSearchViewGroup.getHeight());
		refresh();
		return mLayout;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Cancelling the timer stops a pending retry from running after the view model is gone.
    	if(ozSearchListViewModel != null) ozSearchListViewModel.destroyInstance();
		ozSearchListViewModel = null;
		if(mRequestTimer != null) mRequestTimer.cancel();
    }

	/**
	 * Wraps one cell view model so getItem can tell cells apart from section headers, which are
	 * returned as Integer.
	 */
	private class SearchListViewData
	{
		public OZFContentsSearchListCellViewModel cellViewModel = null;
	}
	
	private class SearchAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter
	{
		private static final int ITEM_SECTION = 0x01;
		private static final int ITEM_CELL 	= 0x02;
		
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		
		/**
		 * Filled by getCount; getItem reads it, so getCount must run before getItem for a
		 * multi-section result.
		 */
		private int[] mCountOfSection;
		
		public SearchAdapter(Context context)
		{
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// With several sections one header row is added per section; e.g. three sections of 2
			// cells give 6 + 3 = 9 rows. A single section gets no header rows, and zero sections
			// give 0.
			if(ozSearchListViewModel == null) return 0;
			
			int totalCount = 0;
			
			final int sectionCount = ozSearchListViewModel.getSectionCount();
			mCountOfSection = new int[sectionCount];
			for(int i = 0; i < sectionCount; i++)
			{
				mCountOfSection[i] = ozSearchListViewModel.getCellCountOfSectionIndex(i);
				totalCount += mCountOfSection[i];
			}
			
			if(sectionCount > 1) totalCount = totalCount + sectionCount;
			
			return totalCount;
		}

		@Override
		public Object getItem(int index)
		{
			// A single section has no header rows, so the index maps straight to a cell.
			if(ozSearchListViewModel.getSectionCount() == 1)
			{
				return createCellData(0, index);
			}
			
			// Walks the sections, consuming one header row and then that section's cells. With
			// counts [2,2]: index 0 returns header 0, index 1 gives cell (0,0), index 3 becomes 0
			// in section 1 and returns header 1, index 4 gives cell (1,0).
			for(int i = 0; i < mCountOfSection.length; i++)
			{
				if(index == 0) return i;
				if(--index < mCountOfSection[i])
				{
					return createCellData(i, index);
				}
				index -= mCountOfSection[i];
			}

			return null;
		}
		
		private SearchListViewData createCellData(int sectionIndex, int cellIndex)
		{
			// A new wrapper and cell view model are built on every call from the section's
			// contents data and the (section, cell) index pair.
			final SearchListViewData cellData = new SearchListViewData();
			cellData.cellViewModel = OZFContentsSearchListCellViewModel.createInstanceWithContentsElementDataAndListIndexData(
					ozSearchListViewModel.getContentsElementDataOfSectionIndex(sectionIndex), OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(sectionIndex, cellIndex));
			return cellData;
		}

		@Override
		public int getViewTypeCount()
		{
			// View types are 1 and 2, and each type must be below the type count, so the count is
			// 3.
			return ITEM_CELL + 1;
		}

		@Override
		public int getItemViewType(int index)
		{
			final Object obj = getItem(index);
			return obj instanceof Integer ? ITEM_SECTION : ITEM_CELL;
		}
		
		@Override
		public View getView(int index, View convert, ViewGroup parent)
		{
			Object obj = getItem(index);
			
			if(obj == null) return null;
			
			// Recycled views are told apart by tag: header views carry their section index as tag,
			// while cell views keep a null tag. A convert view of the other kind is therefore
			// replaced by a freshly inflated one.
			if(obj instanceof Integer)
			{
				if(convert == null || convert.getTag() == null) convert = mInflater.inflate(R.layout.cell_search_title, null);
				int sectionIndex = (Integer) obj;
				final String title = ozSearchListViewModel.getSectionTitleOfSectionIndex(sectionIndex);
				
				// A section without a title keeps its row but hides it.
				if(title == null)
				{
					convert.setVisibility(View.GONE);
				}
				else
				{
					convert.setVisibility(View.VISIBLE);
					((TextView)convert.findViewById(R.id.tv_section)).setText(title);
				}
				
				convert.setTag((Integer) obj);
			}
			else
			{
				if(convert == null || convert.getTag() != null) convert = mInflater.inflate(R.layout.cell_search, null);
				final SearchListViewData cellData = (SearchListViewData)obj;
				final TextView tvSubject = (TextView) convert.findViewById(R.id.tv_subject);
				final TextView tvContent = (TextView) convert.findViewById(R.id.tv_content);
				final TextView tvDate = (TextView) convert.findViewById(R.id.tv_date);
				final TextView tvNickname = (TextView) convert.findViewById(R.id.tv_nickname);
				final TextView tvComment = (TextView) convert.findViewById(R.id.tv_comment);
				final NetworkImageView ivImage = (NetworkImageView) convert.findViewById(R.id.iv_image);
				final NetworkImageView ivProfile = (NetworkImageView) convert.findViewById(R.id.iv_profile);
				
				tvSubject.setText(cellData.cellViewModel.getSubject());
				int comment = cellData.cellViewModel.getCommentCount();
				// Counts above 100 show "100+", so exactly 100 shows "100"; zero or negative
				// counts show "0".
				if (comment > 0)
				{
					if (comment > 100)
						tvComment.setText("100+");
					else
						tvComment.setText(Integer.toString(comment));
				}
				else
				{
					tvComment.setText("0");
				}
				tvDate.setText(DateUtil.getTimeOrDateFormat(cellData.cellViewModel.getWriteDate()));
				tvNickname.setText(cellData.cellViewModel.getNickname());
				tvContent.setText(cellData.cellViewModel.getContent());

				ivImage.setImageUrl(cellData.cellViewModel.getSmallImageURL(), VolleyHelper.getInstance(getActivity()).getImageLoader());
				ivImage.setDefaultImageResId(R.drawable.image_list_none_small);
                //프로필 이미지 적용
				final String profileImage = cellData.cellViewModel.getWriterProfileImageURL();
				// A missing or blank URL clears any pending load with a null URL and sets the
				// default picture directly; other values are relative paths joined to
				// Global.IMAGE_URL.
				if(profileImage == null || profileImage.trim().equals(""))
				{
					ivProfile.setDefaultImageResId(R.drawable.default_profile);
					ivProfile.setImageUrl(null, VolleyHelper.getInstance(getActivity()).getImageLoader());
					Drawable drawable = getResources().getDrawable(R.drawable.default_profile);
					ivProfile.setImageDrawable(drawable);
				}
				else
				{
					String image = Global.IMAGE_URL + profileImage;

					ivProfile.setDefaultImageResId(R.drawable.default_profile);
					ivProfile.setImageUrl(image, VolleyHelper.getInstance(getActivity()).getImageLoader());
				}
			}
			
			return convert;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType)
		{
			// PinnedSectionListView keeps section header rows stuck to the top while their cells
			// scroll.
			return viewType == ITEM_SECTION;
		}

	}

	@Override
	public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode)
	{
		// Callbacks from a view model that refresh has since replaced are ignored.
		if(viewModel != ozSearchListViewModel) return;
		if (errorCode == OZFViewModelErrorCode.InvalidInput)
			return;

		// A timeout shows a popup and then also falls through to the retry below.
		if (errorCode == OZFViewModelErrorCode.NetworkTimeout)
		{
			Popup.show(Popup.Catalog.RequestTimeout, null);
		}

		// Any error cancels a pending retry and schedules a new one in 2000 ms; mIsRequest stays
		// true meanwhile, so scrolling cannot start another request.
		if(errorCode != OZFViewModelErrorCode.None)
		{
			Log.d(TAG, "OZ-didUpdate=" + errorCode.name());
			if(mRequestTimer != null)
				mRequestTimer.cancel();
			
			mRequestTimer = new Timer();
			mRequestTimer.schedule(new RequestTask(), 2 * 1000);
			return;
		}
		
		Intent intent = new Intent(Global.Broadcast.contents_on_refresh_finished);
		
		// The flag is sent whenever the result does not have exactly one section.
		if(ozSearchListViewModel.getSectionCount() != 1)
			intent.putExtra("showRandomIcon", true);

		getActivity().sendBroadcast(intent);
		notifyUpdateData();
	}
	
	private class RequestTask extends TimerTask
	{
		/**
		 * Runs on the Timer thread and posts the retry to the main thread. It repeats whichever
		 * request type was issued last.
		 */
		@Override
		public void run() {
			
			Log.d(TAG, "OZ-timerRequest=" + mLastRequestType.name());
			if (mLastRequestType == null || ozSearchListViewModel == null)
				return;
			

			// The Timer thread may not touch views or the view model, so the retry is posted to
			// the main thread, where the state is checked again because the fragment may have been
			// destroyed meanwhile.
			mLayout.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mLastRequestType == null || ozSearchListViewModel == null)
						return;
					if(mLastRequestType == RequestType.Refresh)
						refresh();
					else if(mLastRequestType == RequestType.Next)
						requestNext();
				}
			});
		}
	};
	
	private void refresh()
	{
		// Posted so the spinner is turned on only while a request is still pending by the time the
		// runnable runs, and not after the fragment has lost its activity.
		mRefreshLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(getActivity() == null) return;
				if(mIsRequest)
					mRefreshLayout.setRefreshing(true);
			}
		});
		// Each refresh replaces the view model, so callbacks from the old instance fail the
		// identity check in didUpdateViewModelWithErrorCode.
		ozSearchListViewModel = OZFContentsSearchListViewModel.createInstanceWithSearchKeyword(getArguments().getString("keyword"));
		ozSearchListViewModel.setSearchAllRequestCellCount(2);
		ozSearchListViewModel.setDelegate(this);
		ozSearchListViewModel.requestSearchAll();		
		// Recorded so RequestTask can repeat this kind of request after an error.
		mLastRequestType = RequestType.Refresh;		
	}
	
	public void notifyUpdateData()
	{
		// Cleared right away, before the posted redraw runs, so the scroll listener may page
		// again.
		mIsRequest = false;
		
		if(mListAdapter != null)
			mLayout.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(getActivity() == null) return;
					
					mListAdapter.notifyDataSetChanged();
					// With several sections getCount includes one header per section, so rows must
					// exceed the section count to show the list; e.g. three empty sections give 3
					// rows and show the no-result layout.
					final int sectionOffset = ozSearchListViewModel.getSectionCount() == 1 ? 0 : ozSearchListViewModel.getSectionCount();

					if (mListAdapter.getCount() > sectionOffset)
					{
						mNoresultLayout.setVisibility(View.GONE);
						mList.setVisibility(View.VISIBLE);
					}
					else
					{
						mNoresultLayout.setVisibility(View.VISIBLE);
						mList.setVisibility(View.GONE);
					}
					
					mRefreshLayout.setRefreshing(false);
				}
			});
	}
	
	private void requestNext()
	{
		ozSearchListViewModel.setDelegate(this);
		ozSearchListViewModel.setSearchDetailRequestCellCount(20);
		// Only section 0 pages, 20 cells at a time, and no request is sent once its last data has
		// been loaded.
		if(!ozSearchListViewModel.isLastDataOfSectionIndex(0))
			ozSearchListViewModel.requestNextDataOfSectionIndex(0);
		mLastRequestType = RequestType.Next;
	}
}
