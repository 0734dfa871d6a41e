/*
 * Shows the notification list held by a shared list view model, lets the user swipe a row away or
 * tap it, and offers a clear-all action. Network work is wrapped in NetworkRequest subclasses.
 * While a list or clear request runs, it is the list view model's delegate, and its listener hands
 * the delegate back to the fragment on response or cancel. Rows are read through the adapter,
 * which builds one cell view model per position on demand and caches it until the next full
 * refresh. Full refreshes go through updateView, which posts to the UI thread, rebuilds the
 * adapter cache and switches between the list and the empty-state layout.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.DateUtil;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFNotificationListCellViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFNotificationListViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;
import net.quanebex.lnwmobile.widget.SwipeDismissListViewTouchListener;

public class NotificationFragment
        extends Fragment
        implements OZFViewModelDelegate
{
    private static final String TAG = NotificationFragment.class.getName();

    /**
     * Created in onCreateView, then destroyed and set to null in onDestroy; the adapter treats
     * null as zero rows.
     */
    private OZFNotificationListViewModel ozNotificationListViewModel = null;

    private View mLayout;
    private View mLayoutNoList;
    private ListView mLvList;

    private NotificationListAdapter mListAdapter;

    /**
     * Holds the newest list or clear request so the next one can cancel it and onDestroy can stop
     * it; remove requests are kept per row instead.
     */
    private NetworkRequest mLastRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mLayout = inflater.inflate(R.layout.fragment_notification, container, false);
        // Returning true consumes every touch on the root layout, so taps on its empty areas do
        // not reach views lying beneath the fragment.
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        // The adapter starts with a count of 0, so the list stays empty until the first updateView
        // runs.
        mListAdapter = new NotificationListAdapter(getActivity());

        mLayoutNoList = mLayout.findViewById(R.id.layout_nolist);
        mLvList = (ListView) mLayout.findViewById(R.id.lv_list);
        mLvList.setAdapter(mListAdapter);

        TextView tvClear = (TextView) mLayout.findViewById(R.id.iv_clear);
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                requestClear();
            }
        });

        SwipeDismissListViewTouchListener listener = new SwipeDismissListViewTouchListener(mLvList,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position)
                    {
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions)
                    {
                        // Positions arrive in descending order. Each row is only marked removed
                        // and its remove request started, so the row stays in the adapter cache
                        // and is drawn as an empty placeholder until a refresh rebuilds the list.
                        for (int position : reverseSortedPositions)
                        {
                            NotificationListViewData data = mListAdapter.getItem(position);
                            // getItem returns null for a position at or past the view model's
                            // current count; the handler then returns without redrawing.
                            if (data == null)
                            {
                                return;
                            }

                            data.requestRemove();
                            // Set after the request starts; if the request fails, its cancel
                            // handler sets this back to false and redraws so the row reappears.
                            data.isRemoved = true;
                        }
                        // Redraws without clearing the cache, so the isRemoved flags just set
                        // still apply.
                        mListAdapter.notifyDataSetDismissed();
                    }
                });
        mLvList.setOnTouchListener(listener);
        mLvList.setOnScrollListener(listener.makeScrollListener());
        mLvList.setOnItemClickListener(mMoveAction);

        // The list view model must exist before requestList, whose ListRequest calls refreshData
        // on it.
        ozNotificationListViewModel
                = OZFNotificationListViewModel.createInstance();
        requestList();

        return mLayout;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mLastRequest != null)
        {
            mLastRequest.cancel();
        }
        // The delegate is cleared before destruction so no callback reaches this fragment
        // afterwards. destroyCellViewModels cancels pending remove requests before destroying the
        // cell view models they use.
        ozNotificationListViewModel.setDelegate(null);
        mListAdapter.destroyCellViewModels();
        ozNotificationListViewModel.destroyInstance();
        // With the field null, getRealCount reports zero rows.
        ozNotificationListViewModel = null;
    }

    @Override
    public void didUpdateViewModelWithErrorCode(OZFViewModel ozfViewModel,
                                                OZFViewModelErrorCode ozfViewModelErrorCode)
    {
        // Only a callback for the list view model with no error refreshes the view; while a list
        // or clear request runs, that request is the delegate instead of the fragment.
        if (ozNotificationListViewModel != ozfViewModel
                || ozfViewModelErrorCode != OZFViewModelErrorCode.None)
        {
            return;
        }

        updateView();
    }

    /**
     * Cache entry for one row. Its cellViewModel belongs to the adapter cache and is destroyed
     * when notifyDataSetChanged rebuilds it or the fragment is destroyed.
     */
    private class NotificationListViewData
    {
        /**
         * getItem sets this right after constructing the entry.
         */
        OZFNotificationListCellViewModel cellViewModel = null;
        /**
         * Makes getView draw an empty placeholder while a remove is pending or after it succeeded,
         * until the next full refresh.
         */
        public boolean isRemoved = false;
        /**
         * Kept so destroyCellViewModels can cancel it; calling requestRemove again on the same row
         * replaces it.
         */
        NetworkRequest removeRequest = null;

        public void requestRemove()
        {
            // This request is not stored in mLastRequest, so list and clear requests never cancel
            // it, and several removals can run at once; it is cancelled when the fragment is destroyed.
            RemoveRequest request = new RemoveRequest(true, new NetworkRequest.NetworkRequestListener() {
                @Override
                public void onCancel(NetworkRequest request)
                {
                    cancel();
                }

                @Override
                public void onTimeout(NetworkRequest request)
                {
                    Popup.show(Popup.Catalog.RequestTimeout, null);
                }

                @Override
                public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
                {
                    // On failure the error popup is shown and cancel() restores the row.
                    if (errorCode != OZFViewModelErrorCode.None)
                    {
                        Popup.show(Popup.Catalog.Error, null);
                        cancel();
                        return;
                    }

                    // Success triggers a full refresh, which reloads the count from the list view
                    // model and destroys every cached cell view model.
                    updateView();
                }

                private void cancel()
                {
                    isRemoved = false;
                    // The redraw is posted to the layout's queue so it runs on the UI thread, and
                    // it is skipped once the fragment has no activity.
                    mLayout.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (getActivity() == null)
                            {
                                return;
                            }
                            mListAdapter.notifyDataSetDismissed();
                        }
                    });
                }
            });

            removeRequest = request;
            request.start();
        }

        private class RemoveRequest
                extends NetworkRequest
                implements OZFViewModelDelegate
        {
            public RemoveRequest(boolean showPopup, NetworkRequest.NetworkRequestListener listener)
            {
                super(showPopup, listener);
            }

            @Override
            protected void request()
            {
                // The cell view model reports the result of requestRemoveAllDevice to this
                // request, which passes it on to the listener's onResponse.
                cellViewModel.setDelegate(this);
                cellViewModel.requestRemoveAllDevice();
            }

            @Override
            protected void cleanup()
            {
            }

            @Override
            public void didUpdateViewModelWithErrorCode(OZFViewModel ozfViewModel,
                                                        OZFViewModelErrorCode ozfViewModelErrorCode)
            {
                // Ignores callbacks for other view models and callbacks that arrive after the
                // request has finished or been cancelled.
                if (cellViewModel != ozfViewModel
                        || !isRunning())
                {
                    return;
                }

                dispatchResponse(ozfViewModelErrorCode);
            }
        }
    }

    private class ClearRequest
            extends NetworkRequest
            implements OZFViewModelDelegate
    {
        public ClearRequest(boolean showPopup, NetworkRequest.NetworkRequestListener listener)
        {
            super(showPopup, listener);
        }

        @Override
        protected void request()
        {
            // Takes the delegate from the fragment for the length of the request; the listener in
            // requestClear hands it back.
            ozNotificationListViewModel.setDelegate(this);
            ozNotificationListViewModel.requestClearAllDevice();
        }

        @Override
        protected void cleanup()
        {
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel ozfViewModel,
                                                    OZFViewModelErrorCode ozfViewModelErrorCode)
        {
            if (ozNotificationListViewModel != ozfViewModel
                    || !isRunning())
            {
                return;
            }

            dispatchResponse(ozfViewModelErrorCode);
        }
    }

    private class ListRequest
            extends NetworkRequest
            implements OZFViewModelDelegate
    {
        public ListRequest(boolean showPopup, NetworkRequest.NetworkRequestListener listener)
        {
            super(showPopup, listener);
        }

        @Override
        protected void request()
        {
            // Takes the delegate while refreshData runs, so the result arrives here and not in the
            // fragment's own callback.
            ozNotificationListViewModel.setDelegate(this);
            ozNotificationListViewModel.refreshData();
        }

        @Override
        protected void cleanup()
        {
        }

        @Override
        public void didUpdateViewModelWithErrorCode(
                OZFViewModel ozfViewModel,
                OZFViewModelErrorCode ozfViewModelErrorCode)
        {
            if (ozNotificationListViewModel != ozfViewModel
                    || !isRunning())
            {
                return;
            }
            dispatchResponse(ozfViewModelErrorCode);
        }
    }

    private class NotificationListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;
        /**
         * Keyed by row position; each value owns its cell view model until notifyDataSetChanged or
         * destroyCellViewModels destroys it.
         */
        private final Map<Integer, NotificationListViewData> mCellViewCache = new HashMap<>();
        /**
         * Row count snapshot taken at the last full refresh.
         */
        private int mCacheCount = 0;

        public NotificationListAdapter(Context context)
        {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // Returns the snapshot, so the count the ListView sees changes only together with a
            // cache rebuild.
            return mCacheCount;
        }

        private int getRealCount()
        {
            if (ozNotificationListViewModel == null)
                return 0;
            // Live count of section 0, the only section this adapter reads.
            return ozNotificationListViewModel.getCellCountOfSectionIndex(0);
        }

        @Override
        public void notifyDataSetChanged()
        {
            // After the snapshot is taken, the cached cell view models are destroyed so getItem
            // builds fresh ones against the reloaded data.
            mCacheCount = ozNotificationListViewModel.getCellCountOfSectionIndex(0);
            Iterator<NotificationListViewData> it = mCellViewCache.values().iterator();
            while (it.hasNext())
            {
                NotificationListViewData data = (NotificationListViewData) it.next();
                if ( data==null || data.cellViewModel == null)
                    continue;

                data.cellViewModel.destroyInstance();
            }
            mCellViewCache.clear();
            super.notifyDataSetChanged();
        }

        /**
         * Redraws rows but keeps the cache and the count, so isRemoved flags stay in effect.
         */
        public void notifyDataSetDismissed()
        {
            super.notifyDataSetChanged();
        }

        private void destroyCellViewModels()
        {
            for (NotificationListViewData data : mCellViewCache.values())
            {
                if (data == null)
                    continue;
                // Pending remove requests are cancelled first, because they act on the cell view
                // model that is destroyed just after.
                if (data.removeRequest != null)
                    data.removeRequest.cancel();
                if (data.cellViewModel != null)
                    data.cellViewModel.destroyInstance();
            }
            mCellViewCache.clear();
        }

        @Override
        public NotificationListViewData getItem(int position)
        {
            // Bounds are checked against the live count, not the snapshot that getCount returns.
            if (getRealCount() <= position)
                return null;
            NotificationListViewData data = mCellViewCache.get(position);
            if (data == null)
            {
                data = new NotificationListViewData();

                // For example, position 3 gets index data for section 0, cell 3 and is cached
                // under key 3, so later calls for 3 reuse the same cell view model.
                data.cellViewModel
                        = OZFNotificationListCellViewModel
                        .createInstanceWithListIndexData(
                                OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(
                                        0, position));
                mCellViewCache.put(position, data);
            }
            return data;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            // Placeholder views tagged DUMMY are never reused for real rows, since they lack the
            // text views of the cell layout.
            if (convertView == null || "DUMMY".equals(convertView.getTag()))
            {
                view = mInflater.inflate(R.layout.cell_notification, parent, false);
            } else
            {
                view = convertView;
            }

            NotificationListViewData cellData = getItem(position);

            if (cellData == null || cellData.cellViewModel == null || cellData.isRemoved)
            {
                // A plain empty view stands in for rows that are missing, have no cell view model,
                // or are marked removed.
                view = new View(getContext());
                view.setTag("DUMMY");
                return view;
            }

            TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
            TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
            TextView tvCategory = (TextView) view.findViewById(R.id.tv_category);

            tvMessage.setText(cellData.cellViewModel.getMessage());
            tvDate.setText(DateUtil.getTimeOrDateFormat(cellData.cellViewModel.getDate()));
            tvCategory.setText(getStringByCode(cellData.cellViewModel.getCode()));

            return view;
        }

        private String getStringByCode(String code)
        {
            try
            {
                // A null code makes the string switch throw NullPointerException, which the catch
                // turns into an empty label; an unknown code falls through to the None label.
                switch (code)
                {
                    case "AA1":
                    {
                        return getString(R.string.MessageOZFPushNotificationTypeService);
                    }
                    case "BA1":
                    case "BA2":
                    case "BA3":
                    {
                        return getString(R.string.MessageOZFPushNotificationTypeSchedule);
                    }
                    case "AB1":
                    case "AB2":
                    case "AB3":
                    case "BB1":
                    case "BB2":
                    case "BB3":
                    case "BB4":
                    case "BB5":
                    {
                        return getString(R.string.MessageOZFPushNotificationTypeContents);
                    }
                    case "BA4":
                    case "BC1":
                    case "BC2":
                    case "BC3":
                    {
                        return getString(R.string.MessageOZFPushNotificationTypeMessenger);
                    }
                    case "BD1":
                    case "BD2":
                    case "BD3":
                    case "BD4":
                    {
                        return getString(R.string.MessageOZFPushNotificationTypeAuction);
                    }
                    case "CB1":
                    {
                        return getString(R.string.MessageOZFPushNotificationTypeContents);
                    }
                    case "CE1":
                    {
                        return getString(R.string.MessageOZFPushNotificationTypeMarket);
                    }
                    default:
                    {
                        return getString(R.string.MessageOZFPushNotificationTypeNone);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }
    }

    private void updateView()
    {
        mLayout.post(new Runnable() {
            @Override
            public void run()
            {
                if (getActivity() == null)
                {
                    return;
                }

                // Rebuilds the count snapshot and the cache before getCount is read just below.
                mListAdapter.notifyDataSetChanged();
                if (mListAdapter.getCount() == 0)
                {
                    mLayoutNoList.setVisibility(View.VISIBLE);
                    mLvList.setVisibility(View.GONE);
                } else
                {
                    mLayoutNoList.setVisibility(View.GONE);
                    mLvList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void requestList()
    {
        // A running list request is left alone. Any other last request, including a running clear,
        // is cancelled and replaced.
        if (mLastRequest != null
                && mLastRequest.getClass() == ListRequest.class
                && mLastRequest.isRunning())
        {
            return;
        }

        if (mLastRequest != null)
        {
            mLastRequest.cancel();
        }
        ListRequest request = new ListRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onCancel(NetworkRequest request)
            {
                // A cancelled request hands the delegate back so the fragment receives view model
                // callbacks again.
                ozNotificationListViewModel.setDelegate(NotificationFragment.this);
            }

            @Override
            public void onTimeout(NetworkRequest request)
            {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
            {
                if (errorCode != OZFViewModelErrorCode.None)
                {
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }

                ozNotificationListViewModel.setDelegate(NotificationFragment.this);
                updateView();
            }
        });
        request.start();
        // Assigned after start, so mLastRequest names the newest list or clear request.
        mLastRequest = request;
    }

    private void requestClear()
    {
        // A running clear is left alone; otherwise the last request, such as a running list load,
        // is cancelled first.
        if (mLastRequest != null
                && mLastRequest.getClass() == ClearRequest.class
                && mLastRequest.isRunning())
        {
            return;
        }

        if (mLastRequest != null)
        {
            mLastRequest.cancel();
        }
        ClearRequest request = new ClearRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onCancel(NetworkRequest request)
            {
                ozNotificationListViewModel.setDelegate(NotificationFragment.this);
            }

            @Override
            public void onTimeout(NetworkRequest request)
            {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
            {
                if (errorCode != OZFViewModelErrorCode.None)
                {
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }

                // The delegate goes back to the fragment and the list is refreshed.
                ozNotificationListViewModel.setDelegate(NotificationFragment.this);
                updateView();

                // When the application's last move serial is 48, a successful clear also
                // broadcasts a move with MOVE_CONTENTS.
                if (lnwmobileApplication.getInstance().getLastMoveSerial() == 48)
                {
                    Intent intent = new Intent(Global.Broadcast.move);
                    intent.putExtra("serial", MainActivity.MOVE_CONTENTS);
                    getActivity().sendBroadcast(intent);
                }
            }
        });
        request.start();
        mLastRequest = request;
    }

    private final AdapterView.OnItemClickListener mMoveAction = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // getItem builds the cell view model on demand if the row was not cached yet.
            NotificationListViewData cellData = mListAdapter.getItem(position);
            if(cellData == null)
            {
                Log.w(TAG, "notification data is NULL");
                return;
            }

            // The code and value of the tapped notification are sent by broadcast to whichever
            // receiver handles notification_action.
            Intent intent = new Intent(Global.Broadcast.notification_action);
            intent.putExtra("code", cellData.cellViewModel.getCode());
            intent.putExtra("value", cellData.cellViewModel.getValue());

            getActivity().sendBroadcast(intent);
            // The tapped notification is then removed. Unlike a swipe, this does not set
            // isRemoved, so the row stays visible until the remove succeeds and the list
            // refreshes.
            cellData.requestRemove();
        }
    };
}
