/*
 * Provides the screen for writing a new post or a reply on top of ContentsEditorFragment, backed
 * by one OZFContentsWriteViewModel created in onCreateView. A reply first loads its base subject
 * and content through ReplyEditorXMLRequest, and updateView then fills the editor fields. Once the
 * editor reports that uploads are complete, a WriteRequest posts the subject, editor XML and
 * hashtags. On success it starts a WriteNotifyRequest and broadcasts an update and a move to the
 * read screen. Each request registers itself as the view model's delegate and ignores callbacks
 * once it is no longer running, and mLastRequest tracks the single current request.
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
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsWriteViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class ContentsWriteFragment extends ContentsEditorFragment {

    private static final String TAG = "ContentsWriteFragment";

    private View mLayoutLoading;

    private boolean mIsHidden = false;
    /**
     * 0 means a new post and any other value is the sequence of the content being replied to. It
     * selects the view model factory, the parent value written into the editor XML and the
     * notification type.
     */
    private int mParentContentSeq = 0;

    /**
     * Most recent request started by this fragment. A new request cancels it unless it is of the
     * same class and still running, in which case the new call is dropped.
     */
    private NetworkRequest mLastRequest;

    private OZFContentsWriteViewModel ozContentsWriteViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Requires an arguments bundle; calling getBoolean on a null bundle would throw.
        mIsHidden = getArguments().getBoolean("isHidden", false);
        mParentContentSeq = getArguments().getInt("parentContentSeq", 0);

        Log.i(TAG, "parentContentSeq=" + mParentContentSeq + " isHidden=" + mIsHidden);

        mLayoutLoading = rootView.findViewById(R.id.layout_loading);

        // Without element data no view model is created, so the screen broadcasts a close and
        // getContentsEditorViewModel returns null.
        if (getContentsElementData() == null) {
            Log.w(TAG, "contentsElementData is NULL");
            getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_close));
            return rootView;
        }

        if (mParentContentSeq == 0) {
            ozContentsWriteViewModel = OZFContentsWriteViewModel.createInstanceWithContentsElementData(getContentsElementData());
        } else {
            ozContentsWriteViewModel = OZFContentsWriteViewModel.createInstanceWithContentsElementDataParentContentSeq(getContentsElementData(), mParentContentSeq);
            // The loading layout stays visible until updateView hides it, which happens only after
            // the reply data loads successfully.
            mLayoutLoading.setVisibility(View.VISIBLE);
            requestReplyEditorXML();
        }


        return rootView;
    }

    @Override
    public void onDestroy() {
        // The delegate is cleared before the instance is destroyed, which detaches whichever
        // request last registered itself.
        if (ozContentsWriteViewModel != null) {
            ozContentsWriteViewModel.setDelegate(null);
            ozContentsWriteViewModel.destroyInstance();
            ozContentsWriteViewModel = null;
        }
        super.onDestroy();
    }

    @Override
    public OZFContentsEditorViewModel getContentsEditorViewModel() {
        return ozContentsWriteViewModel;
    }

    @Override
    public void onUploadCompleted() {
        requestPosting();
    }

    /**
     * The waiting popup is shown before the duplicate check, so a repeated call while a
     * WriteRequest runs still shows it. Only onResponse clears it.
     */
    private void requestPosting() {
        showPopupWatingForResponse();

        // 이전 요청이 동일 요청이고 아직 처리 중이면 새로운 요청은 할 필요가 없으므로
        if (mLastRequest != null && mLastRequest.getClass() == WriteRequest.class && mLastRequest.isRunning())
            return;

        if (mLastRequest != null)
            mLastRequest.cancel();

        WriteRequest request = new WriteRequest(true, new NetworkRequest.NetworkRequestListener() {

            @Override
            public void onResponse(NetworkRequest request,
                                   OZFViewModelErrorCode errorCode) {

                if (errorCode != OZFViewModelErrorCode.None) {
                    clearPopupWatingForResponse();
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }

                clearPopupWatingForResponse();

                // The notification is sent only after a successful post because it needs the
                // sequence of the new post. It has no listener, so its outcome is not reported.
                requestWriteNotify(); // 푸쉬 태우기

                Intent broadcast = new Intent(Global.Broadcast.content_on_updated);
                broadcast.putExtra("is_write", true);
                getActivity().sendBroadcast(broadcast);

                // The second broadcast moves to the read screen and carries the element data and
                // the sequence of the post just written.
                broadcast = new Intent(Global.Broadcast.contents_move);
                broadcast.putExtra("from", 3);
                broadcast.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_READ);
                broadcast.putExtra("contentsElementData",
                        getContentsElementData());
                broadcast.putExtra("postSeq",
                        ozContentsWriteViewModel.getLastPostingSeq());

                getActivity().sendBroadcast(broadcast);
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) {

            }
        });

        // The request starts before it is stored, so the next call's duplicate check sees this
        // request.
        request.start();
        mLastRequest = request;
    }

    private void requestWriteNotify() {
        NetworkRequest request = new WriteNotifyRequest(false, null);

        request.start();
    }

    /**
     * Called only from onCreateView for replies. It follows the same cancel-or-skip rule as
     * requestPosting, using mLastRequest.
     */
    private void requestReplyEditorXML() {
        // 이전 요청이 동일 요청이고 아직 처리 중이면 새로운 요청은 할 필요가 없으므로
        if (mLastRequest != null && mLastRequest.getClass() == ReplyEditorXMLRequest.class && mLastRequest.isRunning())
            return;

        if (mLastRequest != null)
            mLastRequest.cancel();

        ReplyEditorXMLRequest request = new ReplyEditorXMLRequest(true, new NetworkRequest.NetworkRequestListener() {

            @Override
            public void onResponse(NetworkRequest request,
                                   OZFViewModelErrorCode errorCode) {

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
        mLastRequest = request;

    }

    private void updateView() {
        // Posting to mLayout runs the update through the view's message queue. The getActivity
        // check skips it if the fragment has been detached by then.
        mLayout.post(new Runnable() {

            @Override
            public void run() {

                if (getActivity() == null)
                    return;

                // The view model returns the subject as HTML. Html.fromHtml turns it back into
                // plain text, matching the htmlEncode applied when the subject is sent.
                mEtSubject.setText(Html.fromHtml(ozContentsWriteViewModel.getSubject()));

                mEtContent.setXML(ozContentsWriteViewModel.getContentXML());

                mLayoutLoading.setVisibility(View.GONE);
            }

        });
    }

    private class ReplyEditorXMLRequest extends NetworkRequest implements OZFViewModelDelegate {

        public ReplyEditorXMLRequest(boolean showProgress, NetworkRequestListener networkRequestListener) {
            super(showProgress, networkRequestListener);
        }

        @Override
        protected void request() {
            ozContentsWriteViewModel.setDelegate(this);
            ozContentsWriteViewModel.requestReplyBaseData();
        }

        @Override
        protected void cleanup() {

        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            // Drops callbacks from another view model, or ones arriving after this request stopped
            // running, such as after cancel.
            if (viewModel != ozContentsWriteViewModel || !isRunning()) {
                return;
            }
            dispatchResponse(errorCode);
        }
    }

    private class WriteRequest extends NetworkRequest implements OZFViewModelDelegate {

        public WriteRequest(boolean showProgress, NetworkRequestListener networkRequestListener) {
            super(showProgress, networkRequestListener);
        }

        @Override
        protected void request() {
            // Falls back to "KOR" when the locale gives no three-letter country, for example an
            // empty string for a locale with no country.
            String countryCode = Locale.getDefault().getISO3Country();
            if (countryCode == null || countryCode.length() != 3) {
                countryCode = "KOR";
            }
            String languageCode = Locale.getDefault().getLanguage();
            // Only two-letter codes are kept; a three-letter language such as "fil" is replaced by
            // "ko".
            if (languageCode == null || languageCode.length() != 2) {
                languageCode = "ko";
            }

            // The parent sequence is written into the XML as text, for example 42 becomes "42",
            // and new posts use an empty string.
            String parentValue = mParentContentSeq == 0 ? "" : Integer.toString(mParentContentSeq);
            // The subject is sent HTML-encoded, for example "a<b" becomes "a&lt;b".
            String subject = TextUtils.htmlEncode(mEtSubject.getText().toString());
            String editorXML = mEtContent.getXML(Global.IMAGE_URL + Global.FILE_LINK, ozContentsWriteViewModel.getBoardID(), "", parentValue);

            // The set removes duplicate hashtags, so "#a #a " yields one tag "a". The order of the
            // resulting array is not defined.
            Set<String> tagSet = new HashSet<>();
            // Captures the text after a '#' only when it reaches a space without hitting any
            // excluded character. "#summer day" yields "summer", while "#a,b " and a "#end" with
            // no trailing space yield nothing. It runs on the editor XML, not on the plain text.
            Pattern pattern = Pattern.compile("#([^ #&\\+%@=/\\\\:;,\\.'\"\\^`~|!\\?\\*$<>()\\[\\]\\{\\}]*)[ ]");
            Matcher matcher = pattern.matcher(editorXML);
            while (matcher.find()) {
                tagSet.add(matcher.group(1));
            }
            String[] tags = tagSet.toArray(new String[tagSet.size()]);

            ozContentsWriteViewModel.setDelegate(this);
            ozContentsWriteViewModel.requestWriteWithCountryCodeLanguageCodeIsHiddenSubjectEditorXML(countryCode, languageCode, mIsHidden, subject, editorXML, tags);
        }

        @Override
        protected void cleanup() {

        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if (viewModel != ozContentsWriteViewModel || !isRunning()) {
                return;
            }
            dispatchResponse(errorCode);
        }
    }

    private class WriteNotifyRequest extends NetworkRequest implements OZFViewModelDelegate {

        public WriteNotifyRequest(boolean showProgress, NetworkRequestListener networkRequestListener) {
            super(showProgress, networkRequestListener);
        }

        @Override
        protected void request() {

            // -1 means there is no posting sequence to notify about, so the request cancels itself
            // instead of calling the view model.
            int contentSeq = ozContentsWriteViewModel.getLastPostingSeq();
            if (contentSeq != -1) {
                String subject = TextUtils.htmlEncode(mEtSubject.getText().toString());

                ozContentsWriteViewModel.setDelegate(this);

                // A new post and a reply use different notification calls, both keyed by the new
                // content's sequence and the HTML-encoded subject.
                if (mParentContentSeq == 0) {
                    ozContentsWriteViewModel.requestNotificationWriteContentWithContentSeqSubject(contentSeq, subject);
                } else {
                    ozContentsWriteViewModel.requestNotificationReplyContentWithContentSeqSubject(contentSeq, subject);
                }
            } else {
                this.cancel();
            }
        }

        @Override
        protected void cleanup() {

        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if (viewModel != ozContentsWriteViewModel || !isRunning()) {
                return;
            }
            dispatchResponse(errorCode);
        }
    }

}
