/*
 * Runs the top message bar: a settings icon whose image shows the server connection state, a
 * notification counter, and a message line that appears when there are new notifications.
 * OZFMessageBarViewModel is created in onCreateView with this fragment as its delegate, and each
 * didUpdateViewModelWithErrorCode call redraws the counter, message and title, then the connection
 * icon. Taps on the icon and on the counter broadcast a move request, and a tap on the message
 * hands the last notification to the application. The view model is destroyed in onDestroy.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.UIUtil;
import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.constant.OZFServerConnectionStatus;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFMessageBarViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class ContentsMessageBarFragment extends Fragment implements OZFViewModelDelegate {

    private OZFMessageBarViewModel ozMessageBarViewModel = null;

    private ImageView mIvSetting;
    private ImageView mIvTitle;
    private TextView mTvMessage;
    private TextView mTvNotification;

    /**
     * These are the arguments to setIconStatus, one for each OZFServerConnectionStatus case
     * handled below.
     */
    private final static int ICON_STATUS_TRY   = 0;
    private final static int ICON_STATUS_SUCCESS = 1;
    private final static int ICON_STATUS_FAIL   = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutMessageBar = inflater.inflate(R.layout.fragment_messagebar, container, false);

        mIvSetting = (ImageView) layoutMessageBar.findViewById(R.id.iv_setting);
        mIvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtil.hideKeyboard(getActivity());

                // Toggles the target: if the last move serial was 32 this sends 16, and any other
                // value sends 32.
                int serial = lnwmobileApplication.getInstance().getLastMoveSerial()==32 ? 16 : 32;
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", serial);
                getActivity().sendBroadcast(intent);
            }
        });
        mIvTitle = (ImageView) layoutMessageBar.findViewById(R.id.iv_title);
        mIvTitle.setVisibility(View.VISIBLE);
        mTvNotification = (TextView) layoutMessageBar.findViewById(R.id.tv_notification);
        mTvNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtil.hideKeyboard(getActivity());

                // Same toggle with 48: a last serial of 48 sends 16, and anything else sends 48.
                int serial = lnwmobileApplication.getInstance().getLastMoveSerial()==48 ? 16 : 48;
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", serial);
                getActivity().sendBroadcast(intent);
            }
        });
        mTvMessage = (TextView) layoutMessageBar.findViewById(R.id.tv_message);
        // Stays hidden and disabled until an update reports a notification count above zero.
        mTvMessage.setVisibility(View.INVISIBLE);
        mTvMessage.setEnabled(false);
        mTvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the code and value of the last notification received, as held by the
                // view model.
                lnwmobileApplication.getInstance().notificationAction(ozMessageBarViewModel.getLastReceivedNotificationCode(), ozMessageBarViewModel.getLastReceivedNotificationValue());
            }
        });

        ozMessageBarViewModel = OZFMessageBarViewModel.createInstance();
        ozMessageBarViewModel.setDelegate(this);
        // The views are filled only by the delegate callback that follows this request.
        ozMessageBarViewModel.refreshData();

        return layoutMessageBar;
    }

    @Override
    public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
        // Updates from any other view model are ignored.
        if (viewModel != ozMessageBarViewModel) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onDestroy may clear the view model before this queued runnable runs.
                if (ozMessageBarViewModel == null) {
                    return;
                }
                // Capped at 999, so 1500 new notifications show "999"; a count of zero or less
                // shows "···" and brings back the title image.
                int notificationCount = Math.min(ozMessageBarViewModel.getNewNotificationCount(), 999);
                if(notificationCount > 0) {
                    String notificationCountString = Integer.toString(notificationCount);
                    mTvNotification.setText(notificationCountString);
                    mTvMessage.setVisibility(View.VISIBLE);
                    mTvMessage.setText(ozMessageBarViewModel.getLastReceivedMessage());
                    mTvMessage.setEnabled(true);
                    mIvTitle.setVisibility(View.INVISIBLE);
                } else {
                    mTvNotification.setText("···");
                    mTvMessage.setVisibility(View.INVISIBLE);
                    mTvMessage.setEnabled(false);
                    mIvTitle.setVisibility(View.VISIBLE);
                }
            }
        });

        // Not queued on the UI thread here because setIconStatus posts its own change to the view;
        // statuses outside the three cases leave the icon unchanged.
        OZFServerConnectionStatus status = ozMessageBarViewModel.getServerConnectionStatus();
        switch (status) {
            case Try: {
                setIconStatus(ICON_STATUS_TRY);
                break;
            }
            case Success: {
                setIconStatus(ICON_STATUS_SUCCESS);
                break;
            }
            case Fail: {
                setIconStatus(ICON_STATUS_FAIL);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ozMessageBarViewModel.destroyInstance();
        // Cleared so that a runnable still queued from the callback returns without touching the
        // views.
        ozMessageBarViewModel = null;
    }

    private void setIconStatus(final int type) {
        final int resourceId;
        switch (type) {
            case ICON_STATUS_TRY:
                resourceId = R.drawable.title_network_ing;
                break;
            case ICON_STATUS_SUCCESS:
                resourceId = R.drawable.title_network_ok;
                break;
            case ICON_STATUS_FAIL:
                resourceId = R.drawable.title_network_break;
                break;
            default:
                // Unknown types leave the icon as it is.
                return;
        }

        // Posted so the drawable is set on the UI thread whichever thread calls this, and skipped
        // once the fragment has no activity.
        mIvSetting.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                mIvSetting.setImageDrawable(getResources().getDrawable(resourceId));
            }
        });
    }
}
