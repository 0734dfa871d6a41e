/*
 * Shows an editor for either writing a new comment on a post or editing an existing one; the mode
 * is picked from the "postSeq" or "commentSeq" argument. onCreateView wires the text box, the
 * rating bar and the buttons, then creates a write view model or a modify view model; edit mode
 * first loads the current comment. Each server call is a small NetworkRequest subclass that makes
 * itself the view model's delegate and forwards the result through dispatchResponse. mLastRequest
 * holds the latest request so a repeat can be skipped and an older one cancelled. Closing goes
 * through a broadcast that this fragment also receives, and it asks for confirmation when text is
 * present.
 */
package net.quanebex.lnwmobile.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.UIUtil;
import net.quanebex.lnwmobile.common.VolleyHelper;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsCommentModifyViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsCommentWriteViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

/**
 * Holds one editor session; mode, request snapshot and the single tracked request live in instance
 * fields shared by the listeners and the inner request classes.
 */
public class ContentsCommentEditorFragment extends Fragment {
    private final static String TAG = ContentsCommentEditorFragment.class.getName();

    /* Constants */
    private static final int CONTENT_MAX_BYTE = 250;

    /* Variables */
    private Handler mHandler = new Handler();
    /**
     * One slot shared by every request type except the write notification. Each request method
     * checks its class and running state, cancels the old one, then replaces it.
     */
    private NetworkRequest mLastRequest;

    /**
     * Chooses WriteRequest or ModifyRequest on submit, and whether a write notification follows a
     * success.
     */
    private boolean mIsWrite = true;
    /**
     * Set once the rating prompt has been answered; from then on a zero rating no longer stops
     * submission.
     */
    private boolean mIsShowRatingPopup = false;

    /**
     * Snapshot taken at submit time, because the request() methods of the inner request classes
     * read these fields later instead of the live views.
     */
    private String mRequestContent;
    private int mRequestPoint;

    /* Views */
    private ViewGroup mLayout;
    private LinearLayout mLayoutUserList;
    private View mLayoutAutoComplete;
    private View mLayoutLoading;
    private EditText mEtContent;
    private RatingBar mRbPoint;
    private RatingBar mRbPointReadOnly;
    private TextView mTvCount;
    private TextView mTvSubject;
    private ImageView mIvBack;
    private Button mBtnConfirm;

    /**
     * Only one of these two is created, depending on the mode; the other stays null. The inner
     * request classes dereference them directly.
     */
    private OZFContentsCommentWriteViewModel ozCommentWriteViewModel;
    private OZFContentsCommentModifyViewModel ozCommentModifyViewModel;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mLayout = (ViewGroup) inflater.inflate(R.layout.fragment_comment_editor, container, false);
        // Consumes every touch on the root so it does not fall through to views below the
        // fragment.
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mBtnConfirm = (Button) mLayout.findViewById(R.id.btn_confirm);
        mEtContent = (EditText) mLayout.findViewById(R.id.et_content);
        mRbPoint = (RatingBar) mLayout.findViewById(R.id.rb_point);
        mRbPointReadOnly = (RatingBar) mLayout.findViewById(R.id.rb_point_readonly);
        mTvCount = (TextView) mLayout.findViewById(R.id.tv_count);
        mIvBack = (ImageView) mLayout.findViewById(R.id.iv_back);
        mTvSubject = (TextView) mLayout.findViewById(R.id.tv_subject);
        mLayoutLoading = mLayout.findViewById(R.id.layout_loading);
        mLayoutUserList = (LinearLayout) mLayout.findViewById(R.id.layout_user_list);
        mLayoutAutoComplete = (View) mLayout.findViewById(R.id.layout_autocomplete);


        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // The autocomplete list opens only when the whole text is exactly "@" and users
                // were already loaded; any other text, such as "@a", hides it.
                if(editable.length() == 1 && editable.charAt(0) == '@') {
                    if(mLayoutUserList.getChildCount() > 0 ) {
                        mLayoutAutoComplete.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    mLayoutAutoComplete.setVisibility(View.GONE);
                }

                // updateTextLength can call setText, so this callback may run again nested inside
                // itself.
                updateTextLength();
            }
        };
        mEtContent.addTextChangedListener(watcher);

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCommentSubmit();
            }
        });

        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back does not close directly: it sends the confirm action, which mReceiver,
                // registered in this fragment, handles.
                Intent intent = new Intent(Global.Broadcast.contents_front_close_confirm);
                getActivity().sendBroadcast(intent);
            }
        });

        // Replaces the bar's own touch handling: pressing or dragging sets whole stars from the
        // finger's x position, holding still resets to 0, and tapping the first star when the
        // rating is already 1 clears it.
        mRbPoint.setOnTouchListener(new View.OnTouchListener() {
            private boolean mLongClickWaiting = false;
            private boolean mChangeCompleted = false;

            // 길게 누르고 있으면 점수를 0으로 초기화합니다.
            private Runnable mCheckLongPress = new Runnable() {
                public void run() {
                    if (mLongClickWaiting) {
                        mRbPoint.setRating(0);
                        mChangeCompleted = true;
                    }
                }
            };
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        mLongClickWaiting = true;
                        mChangeCompleted = false;
                        // Delay is the long-press timeout minus the tap timeout; if those were 500
                        // ms and 100 ms, the reset would fire 400 ms after touch down.
                        mHandler.postDelayed(mCheckLongPress
                                , ViewConfiguration.getLongPressTimeout() - ViewConfiguration.getTapTimeout());
                        view.setPressed(true);

                    // ACTION_DOWN has no break and falls through here, so the first touch also
                    // sets a rating.
                    case MotionEvent.ACTION_MOVE:
                        if(!mChangeCompleted) {
                            // Fraction of the width times five, truncated, plus one; with a width
                            // of 500 and x of 230, 2.3 becomes 2 and gives 3 stars.
                            int newRating = (int) (event.getX() / mRbPoint.getWidth() * 5) + 1;

                            // Only on the first press: touching the first star while the rating is
                            // exactly 1 clears it, and mChangeCompleted stops the drag from
                            // setting it again.
                            if(event.getAction() == MotionEvent.ACTION_DOWN && newRating == 1 && mRbPoint.getRating() == 1.0f) {
                                //하나만 찍어서 값이 초기화됨
                                mChangeCompleted = true;
                                newRating = 0;
                            }

                            // Any real change clears mLongClickWaiting, so the still-posted reset
                            // runnable does nothing when it fires.
                            if(newRating != mRbPoint.getRating()) {
                                mLongClickWaiting = false;
                                mRbPoint.setRating(newRating);
                            }
                        }
                        break;
                    // Lifting the finger removes the pending reset so a short tap never clears the
                    // rating.
                    case MotionEvent.ACTION_UP:
                        mLongClickWaiting = false;
                        // remove callback
                        mHandler.removeCallbacks(mCheckLongPress);
                        view.setPressed(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mLongClickWaiting = false;
                        mHandler.removeCallbacks(mCheckLongPress);
                        view.setPressed(false);
                        break;
                }
                // Always true, so the bar's default touch handling never runs.
                return true;
            }
        });

        // Arguments must be set; the reads below use the bundle directly.
        Bundle extras = getArguments();

        OZFContentsElementData contentsElementData = (OZFContentsElementData)extras.getSerializable("contentsElementData");
        int postSeq = extras.getInt("postSeq", -1);
        int commentSeq = extras.getInt("commentSeq", -1);
        String content = extras.getString("content", "");
        // A default of -1 marks a missing key; when both keys are present, write mode wins.
        if(postSeq > -1)
        {
            mIsWrite = true;

            ozCommentWriteViewModel = OZFContentsCommentWriteViewModel.createInstanceWithContentsElementDataContentSeq(contentsElementData, postSeq);

            mTvSubject.setText(getString(R.string.MessageWriteComment));
            // When points are disabled, the read-only bar is shown instead; submit still reads the
            // hidden editable bar.
            if(ozCommentWriteViewModel.isEnablePoint()) {
                mRbPoint.setVisibility(View.VISIBLE);
                mRbPointReadOnly.setVisibility(View.GONE);
            } else {
                mRbPoint.setVisibility(View.GONE);
                mRbPointReadOnly.setVisibility(View.VISIBLE);
            }
            // User suggestions are fetched only in write mode.
            requestAutocompleteUser();

            // Saved state takes precedence over the "content" argument, so typed text and rating
            // survive recreation.
            if(savedInstanceState != null) {
                mEtContent.setText(savedInstanceState.getString("ContentsCommentEditorFragment::content"));
                mRbPoint.setRating(savedInstanceState.getFloat("ContentsCommentEditorFragment::point"));
            } else if(content.isEmpty() == false) {
                mEtContent.setText(content);
            }
        }
        else if(commentSeq > -1) {
            mIsWrite = false;

            ozCommentModifyViewModel = OZFContentsCommentModifyViewModel.createInstanceWithContentsElementDataCommentSeq(contentsElementData, commentSeq);

            mTvSubject.setText(getString(R.string.MessageModifyComment));
            mRbPoint.setVisibility(View.GONE);
            mRbPointReadOnly.setVisibility(View.VISIBLE);
            // The loading overlay stays until updateView hides it after the original comment
            // arrives.
            mLayoutLoading.setVisibility(View.VISIBLE);
            requestReadComment();
        }
        else {
            Log.w(TAG, "Unknown Comment Mode");
        }
        // Forced hidden after any text was set above, and the counter is refreshed even when no
        // text was set.
        mLayoutAutoComplete.setVisibility(View.GONE);
        updateTextLength();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Global.Broadcast.contents_front_close_confirm);
        // Registered on each view creation and unregistered in onDestroy.
        getActivity().registerReceiver(mReceiver, intentFilter);

        return mLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match the reads in onCreateView; the text is stored as a String and the rating as a
        // Float.
        outState.putSerializable("ContentsCommentEditorFragment::content", mEtContent.getText().toString());
        outState.putSerializable("ContentsCommentEditorFragment::point", mRbPoint.getRating());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the view model of the current mode is non-null.
        if(ozCommentWriteViewModel != null) { ozCommentWriteViewModel.destroyInstance(); }
        if(ozCommentModifyViewModel != null) { ozCommentModifyViewModel.destroyInstance(); }

        getActivity().unregisterReceiver(mReceiver);
    }

    /*
     * 자동완성용 사용자 목록을 요청합니다.
     */
    private void requestAutocompleteUser () {
        // 진행중인 요청이 있는 경우 무시합니다.
        if(mLastRequest != null) {
            // Leaves a running autocomplete request alone so repeat calls do not restart it; any
            // other running request is cancelled below.
            if(mLastRequest.getClass() == AutocompleteNicknameRequest.class && mLastRequest.isRunning()) { return; }
        }

        if(mLastRequest != null) { mLastRequest.cancel(); }

        // The user list is not passed through the listener; updateAutocomplete reads it from the
        // write view model.
        AutocompleteNicknameRequest request = new AutocompleteNicknameRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onCancel(NetworkRequest request) { }
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                if (errorCode != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }

                updateAutocomplete();
            }
            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }
        });
        request.start();
        mLastRequest = request;
    }

    /**
     * Runs validation, the rating prompt and duplicate checks before disabling the button and
     * starting a write or modify request.
     */
    private void requestCommentSubmit() {

        // Encoded before the empty check; whitespace stays whitespace after encoding, so text of
        // spaces alone is rejected.
        String content = TextUtils.htmlEncode(mEtContent.getText().toString());
        if(content.trim().isEmpty()) {
            Popup.show(Popup.Catalog.PopupInvalidInput, null);
            return;
        }

        // Truncated to a whole number of stars.
        int point = (int)mRbPoint.getRating();
        // The prompt applies only to a new comment with the editable bar visible and before the
        // prompt was answered once.
        if(mIsWrite && mRbPoint.getVisibility() == View.VISIBLE && !mIsShowRatingPopup) {
            if(point == 0) {
                Popup.show(Popup.Catalog.PopupSelectRatingPoint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsShowRatingPopup = true;
                        // Choices 0 to 4 become 1 to 5 stars and choice 5 becomes 0; for example
                        // choice 2 gives 3 stars. The call below re-enters with the flag set, so
                        // it goes straight to sending.
                        int newPoint = (which == 5) ? 0 : which + 1;
                        mRbPoint.setRating(newPoint);

                        requestCommentSubmit();
                    }
                });
                return;
            }

        }

        // A write or modify still in progress blocks a second submit, such as a double tap.
        if(mLastRequest != null) {
            if((mLastRequest.getClass() == WriteRequest.class || mLastRequest.getClass() == ModifyRequest.class)
                    && mLastRequest.isRunning()) {
                return;
            }
        }

        // Captured before the request starts, since request() reads these fields rather than the
        // views.
        mRequestPoint = point;
        mRequestContent = content;
        // Posted onto the layout's queue; the activity check skips the change if the fragment has
        // already been detached.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null) {return;}

                mBtnConfirm.setEnabled(false);
            }
        });

        UIUtil.hideKeyboard(getActivity());

        // Cancels whatever request came before, such as a running autocomplete load.
        if(mLastRequest != null) {
            mLastRequest.cancel();
        }

        NetworkRequest.NetworkRequestListener networkRequestLister = new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                if (errorCode != OZFViewModelErrorCode.None) { //Error
                    Popup.show(Popup.Catalog.Error, null);
                    reset();
                    return;
                }

                // On success a write also sends a notification; the screen is then told the
                // comment changed and asked to close.
                if(mIsWrite) {
                    //쓰기 요청 성공시 알림 요청.
                    requestWriteNotify();
                }

                getActivity().sendBroadcast(new Intent(Global.Broadcast.comment_on_updated));

                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_close));
            }
            @Override
            public void onCancel(NetworkRequest request) {
                reset();
            }

            // Re-enables the button after an error or a cancel; success leaves it disabled because
            // the screen is closing.
            private void reset() {
                mLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null) {return;}

                        mBtnConfirm.setEnabled(true);
                    }
                });
            }
        };
        NetworkRequest request;

        if(mIsWrite) {
            request = new WriteRequest(true, networkRequestLister);
        }
        else {
            request = new ModifyRequest(true, networkRequestLister);
        }
        request.start();
        mLastRequest = request;
    }

    private void requestWriteNotify() {
        // No indicator and no listener, and it is not stored in mLastRequest, so later requests do
        // not cancel it and its result is ignored.
        NetworkRequest request = new WriteNotifyRequest(false, null);
        request.start();
    }

    private void requestReadComment() {
        // 진행중인 요청이 있는 경우 무시합니다.
        if(mLastRequest != null) {
            if(mLastRequest.getClass() == ReadRequest.class && mLastRequest.isRunning()) { return; }
        }

        if(mLastRequest != null) { mLastRequest.cancel(); }

        ReadRequest request = new ReadRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onCancel(NetworkRequest request) { }
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                if (errorCode != OZFViewModelErrorCode.None) { //Error
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }

                updateView();
            }
            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }
        });
        request.start();
        mLastRequest = request;
    }

    /**
     * Sends a notification for the comment just written, using the sequence the write view model
     * recorded and the submitted content. If no sequence was recorded (-1) it cancels itself.
     * Results from another view model, or arriving after the request stopped running, are dropped.
     */
    private class WriteNotifyRequest extends NetworkRequest implements OZFViewModelDelegate {
        WriteNotifyRequest(boolean showIndicator, NetworkRequestListener listener) {
            super(showIndicator, listener);
        }

        @Override
        protected void cleanup() { }

        @Override
        protected void request() {
            int writeCommentSeq = ozCommentWriteViewModel.getLastWriteSeq();
            if(writeCommentSeq != -1) {
                ozCommentWriteViewModel.setDelegate(this);
                ozCommentWriteViewModel.requestNotificationWriteWithCommentSeqContent(writeCommentSeq, mRequestContent);
            }
            else {
                cancel();
            }
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            // The two checks drop callbacks meant for another view model and results that arrive
            // after this request was cancelled or finished.
            if(viewModel != ozCommentWriteViewModel) { return; }

            if(!isRunning()) { return; }

            dispatchResponse(errorCode);
        }
    }

    /**
     * Posts a new comment with the snapshotted content and point through the write view model,
     * forwarding its result only while still running and only when it comes from that model.
     */
    private class WriteRequest extends NetworkRequest implements OZFViewModelDelegate {
        WriteRequest(boolean showIndicator, NetworkRequestListener listener) {
            super(showIndicator, listener);
        }

        @Override
        protected void cleanup() {

        }

        /**
         * The delegate is set just before the call so the view model reports back to this request
         * and not to an older one.
         */
        @Override
        protected void request() {
            ozCommentWriteViewModel.setDelegate(this);
            ozCommentWriteViewModel.requestWriteWithContentPoint(mRequestContent, mRequestPoint);
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if(viewModel != ozCommentWriteViewModel) { return; }

            if(!isRunning()) { return; }

            dispatchResponse(errorCode);
        }
    }

    /**
     * Saves edited content through the modify view model; the point is not sent in edit mode.
     * Results are forwarded only from that model and only while the request runs.
     */
    private class ModifyRequest extends NetworkRequest implements OZFViewModelDelegate {
        ModifyRequest(boolean showIndicator, NetworkRequestListener listener) {
            super(showIndicator, listener);
        }

        @Override
        protected void cleanup() {

        }

        @Override
        protected void request() {
            ozCommentModifyViewModel.setDelegate(this);
            ozCommentModifyViewModel.requestModifyWithContent(mRequestContent);
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if(viewModel != ozCommentModifyViewModel) { return; }

            if(!isRunning()) { return; }

            dispatchResponse(errorCode);
        }
    }

    /**
     * Loads suggested users through the write view model, which stores them for updateAutocomplete
     * to read; stale or foreign callbacks are ignored.
     */
    private class AutocompleteNicknameRequest extends NetworkRequest implements OZFViewModelDelegate {
        AutocompleteNicknameRequest(boolean showIndicator, NetworkRequestListener listener) {
            super(showIndicator, listener);
        }

        @Override
        protected void cleanup() {
        }

        @Override
        protected void request() {
            ozCommentWriteViewModel.setDelegate(this);
            ozCommentWriteViewModel.requestAutocompleteUser();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if(viewModel != ozCommentWriteViewModel) { return; }
            if(!isRunning()) { return; }

            dispatchResponse(errorCode);
        }
    }

    /**
     * Loads the comment being edited through the modify view model; after a successful response
     * updateView reads the point and content back from that model.
     */
    private class ReadRequest extends NetworkRequest implements OZFViewModelDelegate {
        ReadRequest(boolean showIndicator, NetworkRequestListener listener) {
            super(showIndicator, listener);
        }

        @Override
        protected void cleanup() {
        }

        @Override
        protected void request() {
            ozCommentModifyViewModel.setDelegate(this);
            ozCommentModifyViewModel.requestOriginalData();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if(viewModel != ozCommentModifyViewModel) { return; }
            if(!isRunning()) { return; }

            dispatchResponse(errorCode);
        }
    }

    // HTML 인코딩 후 바이트 수가 최대치를 넘으면 뒤에서부터 잘라냅니다.
    private void updateTextLength() {
        // Trims one character at a time from the end and re-encodes each time, since escaped
        // characters such as & grow after encoding.
        String content = mEtContent.getText().toString();
        // getBytes() uses the default charset, UTF-8 on Android; 84 Hangul syllables make 252
        // bytes, so one is cut and 249 remain.
        int bytes = TextUtils.htmlEncode(content).getBytes().length;

        while(bytes > CONTENT_MAX_BYTE) {
            content = content.substring(0, content.length() - 1);
            bytes = TextUtils.htmlEncode(content).getBytes().length;

            // Writing the shorter text back fires the text watcher again and moves the cursor to
            // the end.
            mEtContent.setText(content);
            mEtContent.setSelection(mEtContent.length());
        }

        // Shown as used over maximum, for example 249/250.
        mTvCount.setText(bytes + "/" + CONTENT_MAX_BYTE);
    }

    /**
     * Appends the tapped cell's nickname and a space to the current text; from "@" it yields "@"
     * plus the nickname and a space, which then hides the list because the text is no longer just
     * "@".
     */
    private View.OnClickListener nicknameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getTag() instanceof String == false) {return;}

            String nickname = (String)view.getTag();

            if(nickname.isEmpty() == true) { return; }

            mEtContent.setText(mEtContent.getText().toString() + nickname + " ");
            mEtContent.setSelection(mEtContent.length());
        }
    };

    /**
     * Adds one cell per non-empty nickname to the user list without clearing it first; with no
     * users the list stays empty, so the watcher never opens it.
     */
    private void updateAutocomplete() {
        int userCount = ozCommentWriteViewModel.getAutocompleteUserCount();
        if(userCount < 1) {return;}

        for(int i = 0; i < userCount; i++) {
            String nickname = ozCommentWriteViewModel.getAutocompleteUserNicknameOfIndex(i);
            String profileImageUrl = ozCommentWriteViewModel.getAutocompleteUserProfileImageURLOfIndex(i);

            if(nickname == null || nickname.isEmpty()) {continue;}

            View cellView = getActivity().getLayoutInflater().inflate(R.layout.cell_comment_user, mLayout, false);
            cellView.setTag(nickname);
            cellView.setOnClickListener(nicknameClickListener);

            TextView tvNickname = (TextView)cellView.findViewById(R.id.tv_nickname);
            NetworkImageView ivProfile = (NetworkImageView)cellView.findViewById(R.id.iv_profile);

            VolleyHelper volleyHelper;
            tvNickname.setText(nickname);

            // A non-blank path is appended to the image base address and loaded with the default
            // picture as placeholder; otherwise the load is cleared and the default picture set
            // directly.
            if(profileImageUrl != null && !(profileImageUrl.trim().equals(""))) {
                String profileImageUrlAddress = Global.IMAGE_URL + profileImageUrl;
                ivProfile.setDefaultImageResId(R.drawable.default_profile);
                volleyHelper = VolleyHelper.getInstance(getActivity());
                ivProfile.setImageUrl(profileImageUrlAddress, volleyHelper.getImageLoader());
            }
            else {
                ivProfile.setDefaultImageResId(R.drawable.default_profile);
                volleyHelper = VolleyHelper.getInstance(getActivity());
                ivProfile.setImageUrl(null, volleyHelper.getImageLoader());
                ivProfile.setImageDrawable(getResources().getDrawable(R.drawable.default_profile));
            }

            mLayoutUserList.addView(cellView);
        }
    }

    /**
     * Handles the close request: empty text closes at once; otherwise a cancel popup is shown and
     * only the positive button (-1) closes.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Global.Broadcast.contents_front_close_confirm)) {
                if(mEtContent.getText().length() == 0)
                {
                    getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_close));
                }
                else
                {
                    Popup.show(Popup.Catalog.PopupCommentWriteCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which != -1) {
                                return;
                            }

                            Intent intent = new Intent(Global.Broadcast.contents_front_close);
                            getActivity().sendBroadcast(intent);
                        }
                    });
                }
            }
        }
    };

    /**
     * Posted to the layout so the views change on its thread and only while attached; setting the
     * text also runs the watcher and the byte counter.
     */
    private void updateView() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null) {return;}

                mRbPointReadOnly.setRating(ozCommentModifyViewModel.getPoint());
                mEtContent.setText(ozCommentModifyViewModel.getContent());
                mLayoutLoading.setVisibility(View.GONE);
            }
        });
    }
}
