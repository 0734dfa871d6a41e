/*
 * Loads an existing post into the inherited content editor and sends the edited version back as a
 * modification. onCreateView builds a modify view model from the fragment's element data and post
 * sequence. It then starts a ReadRequest, and a successful read fills the subject and content
 * fields. When the base editor reports upload completion, a ModifyRequest encodes the subject,
 * serializes the content, collects hashtags and submits them; success sends an update broadcast
 * and a close broadcast. Both request kinds share the view model's delegate slot and the single
 * mLastRequest field, so only one request is tracked at a time.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsEditorViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsModifyViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class ContentsModifyFragment extends ContentsEditorFragment {
    private static final String TAG = ContentsModifyFragment.class.getSimpleName();

    private OZFContentsModifyViewModel ozContentsModifyViewModel;
    private View mLayoutLoading;

    /**
     * Holds the request most recently started by requestOriginalData or requestPosting. It is used
     * to skip a duplicate of the same kind, or to cancel the other kind, before a new request
     * starts.
     */
    private NetworkRequest mLastRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // A null view from the base class means no layout was built, so none of the lookups below
        // could succeed.
        if (rootView == null) {
            return null;
        }

        Popup.show(Popup.Catalog.PopupWarningLowQualityMoidfy, null);

        mLayoutLoading = rootView.findViewById(R.id.layout_loading);
        // The loading layer stays visible until updateView hides it after a successful read; an
        // error or timeout leaves it shown.
        mLayoutLoading.setVisibility(View.VISIBLE);

        // Without element data there is nothing to load, so the front screen is asked to close and
        // no view model or request is created.
        if (getContentsElementData() == null) {
            Log.w(TAG, "contentsElementData is NULL");
            getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_close));
            return rootView;
        }

        ozContentsModifyViewModel = OZFContentsModifyViewModel.createInstanceWithContentsElementDataContentSeq(getContentsElementData(), getPostSeq());

        requestOriginalData();

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (ozContentsModifyViewModel != null) {
            // The delegate is cleared before the instance is destroyed, so late view-model
            // callbacks no longer reach request objects owned by this fragment.
            ozContentsModifyViewModel.setDelegate(null);
            ozContentsModifyViewModel.destroyInstance();
            ozContentsModifyViewModel = null;
        }

        super.onDestroy();
    }

    @Override
    public OZFContentsEditorViewModel getContentsEditorViewModel() {
        // Gives the base editor the modify view model, which is null until onCreateView has
        // created it.
        return ozContentsModifyViewModel;
    }

    @Override
    public void onUploadCompleted() {
        // Submission starts from this upload-completion hook rather than from a button handler in
        // this class.
        requestPosting();
    }

    private void updateView() {
        // Posting to the layout runs the field updates on the thread that owns the views.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached by the time the runnable runs, and in that case the
                // view updates are skipped.
                if(getActivity() == null) {
                    return;
                }

                // The subject is decoded from HTML here and re-encoded with htmlEncode in
                // ModifyRequest, so an entity such as &amp; appears as a plain character while
                // editing.
                mEtSubject.setText(Html.fromHtml(ozContentsModifyViewModel.getSubject()));
                mEtContent.setXML(ozContentsModifyViewModel.getContentXML());
                mLayoutLoading.setVisibility(View.GONE);
            }
        });
    }

    /**************************************************************************
     * 네트워크 요청
     *************************************************************************/

    // 원문 가져오기
    private class ReadRequest extends NetworkRequest implements OZFViewModelDelegate {
        public ReadRequest(boolean showProgress, NetworkRequestListener listener) {
            super(showProgress, listener);
        }

        @Override
        protected void request() {
            // Registering as delegate routes the view model's completion callback to
            // didUpdateViewModelWithErrorCode below.
            ozContentsModifyViewModel.setDelegate(this);
            ozContentsModifyViewModel.requestOriginalData();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            // Callbacks from any other view model, or callbacks that arrive after this request has
            // stopped running, are ignored.
            if (viewModel != ozContentsModifyViewModel || !isRunning()) {
                return;
            }

            dispatchResponse(errorCode);
        }

        @Override
        protected void cleanup() {
        }
    }

    private void requestOriginalData() {
        // A read already in flight is kept rather than restarted, while any other kind of running
        // request is cancelled first.
        if (mLastRequest != null && mLastRequest.getClass() == ReadRequest.class
                && mLastRequest.isRunning()) {
            return;
        }
        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        ReadRequest request = new ReadRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                // Any code other than None shows the generic error popup and leaves the loading
                // layer and the empty fields as they are.
                if (errorCode != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }
                updateView();
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) {
            }
        });
        request.start();
        // The request is stored so the next call can check whether it is still running.
        mLastRequest = request;
    }

    private class ModifyRequest extends NetworkRequest implements OZFViewModelDelegate {
        public ModifyRequest(boolean showProgress,
                             NetworkRequestListener listener) {
            super(showProgress, listener);
        }

        @Override
        protected void request() {
            // getISO3Country returns an empty string when the default locale has no country, for
            // example a plain "en" locale, so that case falls back to KOR. The same length check
            // guards the two-letter language below.
            String countryCode = Locale.getDefault().getISO3Country();
            if (countryCode == null || countryCode.length() != 3) {
                countryCode = "KOR";
            }

            String languageCode = Locale.getDefault().getLanguage();
            if (languageCode == null || languageCode.length() != 2) {
                languageCode = "ko";
            }

            String subject = TextUtils.htmlEncode(mEtSubject.getText().toString());
            String contentXML = mEtContent.getXML(Global.IMAGE_URL + Global.FILE_LINK,
                    ozContentsModifyViewModel.getBoardID(), Integer.toString(getPostSeq()), "");

            Set<String> tagSet = new HashSet<>();
            // A tag is a # followed by characters outside the excluded punctuation set, then a
            // space. For "#trip #food #trip " the set ends with trip and food, because duplicates
            // collapse. A tag at the very end with no trailing space is not collected, and a lone
            // "# " yields an empty tag.
            Matcher matcher = Pattern.compile("#([^ #&\\+%@=/\\\\:;,\\.'\"\\^`~|!\\?\\*$<>()\\[\\]\\{\\}]*)[ ]").matcher(contentXML);
            while (matcher.find()) {
                tagSet.add(matcher.group(1));
            }
            String[] tags = tagSet.toArray(new String[tagSet.size()]);

            // Registering here replaces any read request that was set as delegate earlier.
            ozContentsModifyViewModel.setDelegate(this);
            ozContentsModifyViewModel.requestModifyWithCountryCodeLanguageCodeIsHiddenSubjectEditorXMLTags(countryCode, languageCode, false, subject, contentXML, tags);
            // The confirm button is disabled once the modify is submitted;
            // restoreAfterFailedPosting enables it again if the modify fails.
            mLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    mBtnConfirm.setEnabled(false);
                }
            });
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel,
                                                    OZFViewModelErrorCode errorCode) {
            if (viewModel != ozContentsModifyViewModel || !isRunning()) {
                return;
            }
            dispatchResponse(errorCode);
        }

        @Override
        protected void cleanup() {
        }
    }

    private void requestPosting() {
        showPopupWatingForResponse();
        // A repeat call while a modify is running does not submit again. A running read is
        // cancelled before the modify takes over the delegate.
        if (mLastRequest != null && mLastRequest.getClass() == ModifyRequest.class
                && mLastRequest.isRunning()) {
            return;
        }
        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        ModifyRequest request = new ModifyRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                if (errorCode != OZFViewModelErrorCode.None) {
                    // On failure the waiting popup is cleared and the confirm button is enabled
                    // again, so the edit can be resubmitted.
                    restoreAfterFailedPosting();
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }

                clearPopupWatingForResponse();

                // The update broadcast carries is_modify=true, and a second broadcast then closes
                // the front screen.
                Intent intent = new Intent(Global.Broadcast.content_on_updated);
                intent.putExtra("is_modify", true);
                getActivity().sendBroadcast(intent);

                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_close));
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) {
            }
        });
        request.start();
        mLastRequest = request;
    }

    /**
     * Undoes the two visible effects of a submission, the waiting popup and the disabled confirm
     * button. The button change is posted with the same detached-fragment check as the other UI
     * runnables.
     */
    private void restoreAfterFailedPosting() {
        clearPopupWatingForResponse();
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                mBtnConfirm.setEnabled(true);
            }
        });
    }
}
