/*
 * Collects a user ID, password and save flag from a form, checks that both text fields are filled,
 * and sends an activation request through a view model wrapped in a NetworkRequest subclass. The
 * next button calls requestActivate, which skips or cancels any earlier request, starts an
 * ActivateRequest and shows a cancelable progress dialog. The view model's delegate callback
 * passes its error code to dispatchResponse, and the listener's onResponse hides the dialog and
 * then shows an error popup or broadcasts a move to the activation-finish screen. The mRequest
 * fields are shared between the click handler and ActivateRequest.request, so they are set before
 * the request starts, and onDestroy cancels the request, dismisses the dialog and destroys the
 * view model.
 */
package net.quanebex.lnwmobile.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.UIUtil;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFSettingActivationWebViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class SettingActivateWebFragment extends Fragment {
    private final static String TAG = SettingActivateWebFragment.class.getCanonicalName();

    private View mLayout;

    private EditText mEtUserID;
    private EditText mEtPassword;
    private Switch mSwSave;
    private TextView tvNext;

    // ViewModel (데이터 요청, 수순관리를 하는 객체)
    private OZFSettingActivationWebViewModel ozSettingActivationWebViewModel;

    /**
     * Filled from the form on each next click and read later by ActivateRequest.request, so a
     * request always sends what was typed at the last click.
     */
    private String mRequestUserID;
    private String mRequestPassword;
    private boolean mRequestIsSave;

    /**
     * Most recently started request, used to skip a duplicate click, to cancel before a new
     * request, to cancel from the dialog and to cancel in onDestroy.
     */
    private NetworkRequest mLastRequest;
    private Dialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_setting_activate_web, container, false);

        ozSettingActivationWebViewModel = OZFSettingActivationWebViewModel.createInstance();

        mEtUserID = (EditText) mLayout.findViewById(R.id.et_userid);
        mEtPassword = (EditText) mLayout.findViewById(R.id.et_password);
        mSwSave = (Switch) mLayout.findViewById(R.id.sw_save);

        TextView tvBack = (TextView) mLayout.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button broadcasts a move intent whose serial is MOVE_SETTING instead of
                // changing the fragment directly.
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", MainActivity.MOVE_SETTING);
                getActivity().sendBroadcast(intent);
            }
        });

        tvNext = (TextView) mLayout.findViewById(R.id.tv_next);
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty; the ID is checked first, so
                // with both fields empty only the missing-ID popup appears.
                mRequestUserID = mEtUserID.getText().toString().trim();
                mRequestPassword = mEtPassword.getText().toString().trim();
                mRequestIsSave = mSwSave.isChecked();

                if (mRequestUserID.isEmpty()) {
                    Popup.show(Popup.Catalog.PopupNotInputID, null);
                    mEtUserID.requestFocus();
                } else if (mRequestPassword.isEmpty()) {
                    Popup.show(Popup.Catalog.PopupNotInputPW, null);
                    mEtPassword.requestFocus();
                } else {
                    UIUtil.hideKeyboard(getActivity());
                    requestActivate();
                }
            }
        });

        return mLayout;
    }

    @Override
    public void onDestroy() {
        // ActivateRequest ignores view model updates once isRunning is false, so cancelling here
        // keeps a late result from reaching the listener.
        if (mLastRequest != null && mLastRequest.isRunning()) {
            mLastRequest.cancel();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        super.onDestroy();

        // ViewModel instance delete
        if (ozSettingActivationWebViewModel != null) {
            ozSettingActivationWebViewModel.destroyInstance();
        }
        ozSettingActivationWebViewModel = null;
    }

    private void requestActivate() {
        // Guards against a call before any click has filled the request fields.
        if (mRequestUserID == null || mRequestPassword == null) {
            return;
        }

        // 요청중인 request 있으면 생략
        if (mLastRequest != null && mLastRequest.getClass() == ActivateRequest.class && mLastRequest.isRunning()) {
            return;
        }

        // 요청중인 request 있으면 취소
        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        Log.d(TAG, "request Activate");
        // A new listener is built on each call, so its timeout counter starts at zero for every
        // activation attempt.
        NetworkRequest request = new ActivateRequest(
                true,
                new NetworkRequest.NetworkRequestListener() {
                    private int mTimeoutCount = 0;
                    @Override
                    public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                        if (getActivity() == null) {
                            return;
                        } else if (errorCode == OZFViewModelErrorCode.WrongSignInValue || errorCode == OZFViewModelErrorCode.InvalidInput) {
                            hideRequestPopup();
                            Popup.show(Popup.Catalog.PopupWrongSignInInformation, null);
                        } else if (errorCode != OZFViewModelErrorCode.None) {
                            hideRequestPopup();
                            Popup.show(Popup.Catalog.Error, null);
                        } else {
                            hideRequestPopup();
                            Intent intent = new Intent(Global.Broadcast.move);
                            intent.putExtra("serial", MainActivity.MOVE_SETTING_ACTIVATE_FINISH);
                            getActivity().sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onCancel(NetworkRequest request) {
                    }

                    @Override
                    public void onTimeout(NetworkRequest request) {
                        // Example: the first and second timeouts leave retry on and the dialog
                        // open; on the third, retry is turned off, the dialog is hidden and the
                        // timeout popup is shown.
                        mTimeoutCount++;
                        if (mTimeoutCount >= 3) {
                            request.setRetry(false);
                            hideRequestPopup();
                            Popup.show(Popup.Catalog.PopupRequestTimeoutNotRetry, null);
                        }
                    }
                });

        // Start Request
        request.start();
        mLastRequest = request;

        // Set Popup
        showRequestPopup();
    }

    private void showRequestPopup() {
        // Posting to the layout's queue runs the dialog and button changes on the UI thread, in
        // the order show and hide were called.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                // Dismisses a dialog left from an earlier request so that dialogs never stack.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = ProgressDialog.show(
                        getActivity(),
                        "",
                        getString(R.string.MessageWaitingForResponse),
                        true,
                        true, /* cancelable */
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog by back press or outside touch also
                                // cancels the running request and re-enables the next button.
                                if (mLastRequest != null && mLastRequest.isRunning()) {
                                    mLastRequest.cancel();
                                }

                                hideRequestPopup();
                            }
                        }
                );

                mProgressDialog.show();

                // The next button stays disabled until hideRequestPopup re-enables it, which
                // blocks a second click during a request.
                tvNext.setEnabled(false);
            }
        });
    }

    private void hideRequestPopup() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // Cleared so that onDestroy and the next showRequestPopup do not dismiss a dialog
                // that is already gone.
                mProgressDialog = null;

                tvNext.setEnabled(true);
            }
        });
    }

    /**
     * Inner class that reads the fragment's view model and request fields; request registers
     * itself as the view model's delegate before asking it to activate.
     */
    private class ActivateRequest extends NetworkRequest implements OZFViewModelDelegate {
        public ActivateRequest(boolean retry, NetworkRequestListener listener) {
            super(retry, listener);
        }

        @Override
        protected void cleanup() {
        }

        @Override
        protected void request() {
            ozSettingActivationWebViewModel.setDelegate(this);
            ozSettingActivationWebViewModel.requestActivationWebUserIDPasswordIsSaveInDevice(mRequestUserID, mRequestPassword, mRequestIsSave);
        }

        @Override
        public void didUpdateViewModelWithErrorCode(final OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            // Drops updates from any other view model and any result that arrives after this
            // request was cancelled.
            if (viewModel != ozSettingActivationWebViewModel || !isRunning()) {
                return;
            }

            dispatchResponse(errorCode);
        }
    }
}
