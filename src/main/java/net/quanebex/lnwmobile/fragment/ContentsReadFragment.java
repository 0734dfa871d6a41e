/*
 * Shows one post inside a fragment. It reads the post through a view model and fills a header with
 * the subject, date, writer and points. It renders the body in a WebView by filling placeholders
 * in an HTML asset, after rewriting images and inline widget tokens. Network work goes through one
 * request slot, mLastRequest; each request type installs itself as the view model's delegate and
 * passes the result to listener callbacks, which update views or send broadcasts. Other screens
 * drive the fragment through broadcasts handled by mReceiver, and it answers with broadcasts of
 * its own, such as floating-button states. onCreateView must run first: it builds the view model,
 * registers the receiver that onDestroy unregisters, and starts the first read.
 */
package net.quanebex.lnwmobile.fragment;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.DateUtil;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.LangUtil;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.OZFrameworkUtil;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.VolleyHelper;
import net.quanebex.lnwmobile.dialog.PromptDialog;
import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsReadViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;
import net.quanebex.lnwmobile.widget.ObservableWebView;

/**
 * Overrides the refresh, back and onActive hooks of ContentsActionFragment and uses its isActive()
 * to decide when button states may be broadcast.
 */
public class ContentsReadFragment extends ContentsActionFragment {
    private static final String TAG = ContentsReadFragment.class.getSimpleName();
    private View mLayout;
    private ViewGroup mLayoutReadInformation;
    private View mLayoutBottomController;
    private View mLayoutLoading;
    private Animation mMessageAnimation;
    private View mLayoutMessage;
    private TextView mTvMessage;
    private TextView mTvSubject;
    private ImageView mIvBack;
    private TextView mTvDate;
    private NetworkImageView mIvProfile;
    private TextView mTvNickname;
    private TextView mTvPoint;
    private ObservableWebView mWvContents;
    /**
     * Body HTML after parseLnWContent has rewritten it, kept so the deferred template runnable in
     * updateView can insert it; null when the view model returned no content.
     */
    private String mContent;
    private TextView mTvComment;
    private TextView mTvLanguage;
    private ImageView mIvReverseTriangle;

    /**
     * True while the bottom controller is slid fully into view with the comment list; the scroll
     * handlers leave the controller's position alone while it is set.
     */
    private boolean mIsShowingComment = false;
    /**
     * Armed after each successful read when comments are enabled and cleared by the next
     * updateCommentCount, so the no-comment message can appear at most once per read.
     */
    private boolean mIsNeedNoCommentMessage = false;
    /**
     * Taken from the showComment argument; updateView consumes it, opening the comments once and
     * then clearing it.
     */
    private boolean mIsNeedShowComment = false;
    private boolean mIsEnableComment = false;
    /**
     * Language chosen by index into the view model's arrays; -1 means none was chosen, so
     * ReadRequest calls refreshData instead of asking for a language.
     */
    private int mLanguageNameIndex = -1;
    /**
     * Language code from the arguments; updateView tries it once against the code array and then
     * clears it, whether or not it matched.
     */
    private String mInitShowLanguageCode;

    private ValueAnimator mReadInformationAnimation = null;
    private ValueAnimator mBottomControllerAnimation;

    /**
     * Single slot for the latest request of any type; each request method cancels whatever is
     * stored here before the new request replaces it.
     */
    private NetworkRequest mLastRequest;
    private OZFContentsReadViewModel ozContentsReadViewModel = null;
    private OZFContentsElementData mContentsElementData;
    /**
     * Passed through unchanged, together with mPostSeq and mContentsElementData, in the
     * content_no_post broadcast.
     */
    private int mFromContents;
    private int mPostSeq;

    /**
     * Dispatches on the intent action; any action not tested here does nothing. It is registered
     * in onCreateView for the same nine actions and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Global.Broadcast.side_plus_action)) {
                increaseContentFontSize();
            } else if (intent.getAction().equals(Global.Broadcast.side_minus_action)) {
                decreaseContentFontSize();
            } else if (intent.getAction().equals(Global.Broadcast.activation_on_updated)) {
                // resetBottomController clears mIsShowingComment synchronously, so the refresh
                // below always takes the requestRead branch rather than only refreshing the
                // comments.
                resetBottomController();
                cancelLastRequest();
                refresh();
                if (!mIsEnableComment) {
                    return;
                }
                // The comment list is told to refresh only when comments are enabled, because only
                // then was a list fragment placed in frag_comment.
                getActivity().sendBroadcast(new Intent(Global.Broadcast.comment_refresh));
            } else if (intent.getAction().equals(Global.Broadcast.comment_on_updated)) {
                if (!mIsEnableComment) {
                    return;
                }

                // Opens the comment panel first, then asks the list to reload.
                showComment();

                getActivity().sendBroadcast(new Intent(Global.Broadcast.comment_refresh));
            } else if (intent.getAction().equals(Global.Broadcast.content_on_updated)) {
                // Only an edit of this content triggers a reload; other content updates are
                // ignored.
                boolean isModify = intent.getBooleanExtra("is_modify", false);

                if (isModify) {
                    refresh();
                }
            } else if (intent.getAction().equals(Global.Broadcast.content_delete)) {
                requestDelete();
            } else if (intent.getAction().equals(Global.Broadcast.content_bookmark)) {
                requestBookmarkToggle();
            } else if (intent.getAction().equals(Global.Broadcast.content_share)) {
                requestShare();
            } else if (intent.getAction().equals(Global.Broadcast.content_sync_comment_count)) {
                // A missing extra counts as 0, which can trigger the no-comment message.
                int count = intent.getIntExtra("count", 0);

                updateCommentCount(count);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be present, since they are read without a null check; postSeq and
        // from fall back to 0 when absent.
        Bundle args = getArguments();
        mContentsElementData = (OZFContentsElementData) args.getSerializable("contentsElementData");
        mPostSeq = args.getInt("postSeq");
        mIsNeedShowComment = args.getBoolean("showComment", false);
        mInitShowLanguageCode = args.getString("language");
        mFromContents = args.getInt("from", 0);

        OZFContentsElementData listContentsElementData = (OZFContentsElementData) args.getSerializable("listContentsElementData");
        // The view model has to exist before anything below runs, because mIsEnableComment, the
        // comment fragment and the first refresh all read it.
        ozContentsReadViewModel = OZFContentsReadViewModel.createInstanceWithContentsElementDataAndPostSeq(mContentsElementData, mPostSeq);
        ozContentsReadViewModel.setListContentsElementData(listContentsElementData);

        mIsEnableComment = ozContentsReadViewModel.isEnableComment();

        if (mIsEnableComment) {
            // The comment list gets a copy of these arguments minus depth, so both fragments refer
            // to the same post.
            Bundle commentArgs = new Bundle(args);
            commentArgs.remove("depth");

            ContentsCommentListFragment commentListFragment = new ContentsCommentListFragment();
            commentListFragment.setArguments(commentArgs);

            // commit() is asynchronous, so the list fragment is attached on a later pass of the
            // main thread.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frag_comment, commentListFragment).commit();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Global.Broadcast.side_plus_action);
        filter.addAction(Global.Broadcast.side_minus_action);
        filter.addAction(Global.Broadcast.comment_on_updated);
        filter.addAction(Global.Broadcast.content_on_updated);
        filter.addAction(Global.Broadcast.activation_on_updated);
        filter.addAction(Global.Broadcast.content_delete);
        filter.addAction(Global.Broadcast.content_bookmark);
        filter.addAction(Global.Broadcast.content_share);
        filter.addAction(Global.Broadcast.content_sync_comment_count);
        // Registered on the activity, so the receiver has to be unregistered in onDestroy or it
        // keeps pointing at this fragment.
        getActivity().registerReceiver(mReceiver, filter);

        mLayout = inflater.inflate(R.layout.fragment_contents_read, container, false);
        mLayoutBottomController = mLayout.findViewById(R.id.layout_bottom);
        mLayoutReadInformation = (ViewGroup) mLayout.findViewById(R.id.ll_read_information);
        mLayoutMessage = mLayout.findViewById(R.id.layout_message);
        mTvMessage = (TextView) mLayout.findViewById(R.id.tv_message);
        mTvSubject = (TextView) mLayout.findViewById(R.id.tv_subject);
        mIvBack = (ImageView) mLayout.findViewById(R.id.iv_back);
        mTvDate = (TextView) mLayout.findViewById(R.id.tv_date);
        mIvProfile = (NetworkImageView) mLayout.findViewById(R.id.iv_profile);
        mTvNickname = (TextView) mLayout.findViewById(R.id.tv_nickname);
        mTvPoint = (TextView) mLayout.findViewById(R.id.tv_point);
        mWvContents = (ObservableWebView) mLayout.findViewById(R.id.wv_contents);
        mTvComment = (TextView) mLayout.findViewById(R.id.tv_comment_button);
        mTvLanguage = (TextView) mLayout.findViewById(R.id.tv_language);
        mLayoutLoading = mLayout.findViewById(R.id.layout_loading);
        mIvReverseTriangle = (ImageView) mLayout.findViewById(R.id.iv_reverse_triangle);

        // Every layout pass re-snaps the controller: fully open at scrollY 0 while comments show,
        // otherwise at the normal position computed from the current heights, so a size change
        // keeps the comment button in view.
        mLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mIsShowingComment) {
                    slideToBottomController(0);
                } else {
                    slideToBottomController(getBottomControllerNormalPositionY());
                }
            }
        });

        // Returning true consumes any touch that reaches the root, so it is not passed on to the
        // parent.
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Any touch on the message hides it; returning false lets the same touch continue to other
        // handlers.
        View.OnTouchListener hideMessageTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideMessageNoComment();

                return false;
            }
        };

        // The message starts hidden and is shown only by updateCommentCount.
        mLayoutMessage.setVisibility(View.GONE);
        mLayoutMessage.setOnTouchListener(hideMessageTouchListener);
        mTvMessage.setOnTouchListener(hideMessageTouchListener);

        mTvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsShowingComment) {
                    hideComment();
                } else {
                    showComment();
                }
            }
        });

        // Posted so that visibility is set on a later pass; the null activity check skips the work
        // if the fragment was detached in between.
        mTvComment.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                mTvComment.setVisibility(mIsEnableComment ? View.VISIBLE : View.GONE);
            }
        });

        mTvLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupSelectLanguage();
            }
        });

        // Going back is left to whoever listens for contents_back; this fragment only sends the
        // broadcast.
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Global.Broadcast.contents_back);
                getActivity().sendBroadcast(intent);
            }
        });

        // Page dialogs are shown as app popups. Returning true tells the WebView that the app owns
        // the dialog, so each path must call confirm or cancel on the result, or the page's script
        // stays waiting.
        mWvContents.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Popup.show(Popup.Catalog.PopupCustomMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }, new String[]{message});

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Popup.show(Popup.Catalog.PopupCustomConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button confirms; any other button cancels.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            result.confirm();
                        } else {
                            result.cancel();
                        }
                    }
                }, new String[]{message});

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                Popup.showConfirm(message, defaultValue, new PromptDialog.OnPromptListener() {
                    @Override
                    public void onSubmit(String value) {
                        result.confirm(value);
                    }

                    @Override
                    public void onCancel() {
                        result.cancel();
                    }
                });

                return true;
            }
        });

        // Moves the header and the bottom controller by the same scroll delta in opposite
        // directions, clamping each. Example: scrolling down 50 px with a header scrollY of 100
        // and height 200 gives 150; an 800 px controller at -680 goes to -730 and stops at -800
        // when fully hidden.
        mWvContents.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            // Last vertical offset seen by this listener; the first delta is measured from 0.
            private int beforeTop = 0;

            @Override
            public void onScroll(int l, int t) {
                int deltaY = t - beforeTop;

                // A running header animation would fight this direct scroll, so it is cancelled
                // first.
                if (mReadInformationAnimation != null) {
                    mReadInformationAnimation.cancel();
                }

                int toY = mLayoutReadInformation.getScrollY() + deltaY;
                if (toY > mLayoutReadInformation.getHeight()) {
                    toY = mLayoutReadInformation.getHeight();
                } else if (toY < 0) {
                    toY = 0;
                }

                mLayoutReadInformation.scrollTo(0, toY);

                if (!mIsShowingComment) {
                    if (mBottomControllerAnimation != null) {
                        mBottomControllerAnimation.cancel();
                    }

                    // Subtracting the delta means scrolling the content down pushes the controller
                    // out of view and scrolling up brings it back, but never past its normal
                    // position.
                    int bottomY = mLayoutBottomController.getScrollY() - deltaY;

                    if (bottomY > getBottomControllerNormalPositionY()) {
                        bottomY = getBottomControllerNormalPositionY();
                    } else if (bottomY < -mLayoutBottomController.getHeight()) {
                        bottomY = -mLayoutBottomController.getHeight();
                    }

                    mLayoutBottomController.scrollTo(0, bottomY);
                }

                beforeTop = t;
            }
        });

        // Snaps the header to shown or hidden using an 80% threshold. Example: a header height of
        // 200 gives a border of 160; a scrollY of 170 hides it and slides the controller away,
        // while 150 shows it and returns the controller to normal.
        mWvContents.setOnScrollStoppedListener(new ObservableWebView.OnScrollStoppedListener() {
            @Override
            public void onScrollStopped() {
                Log.d(TAG, "onScrollStopped " + mLayoutReadInformation.getScrollY());

                int border = mLayoutReadInformation.getHeight() * 80 / 100;

                if (mLayoutReadInformation.getScrollY() > border) {
                    hideReadInformation();

                    if (!mIsShowingComment) {
                        slideToBottomController(-mLayoutBottomController.getHeight());
                    }
                } else {
                    showReadInformation();

                    if (!mIsShowingComment) {
                        slideToBottomController(getBottomControllerNormalPositionY());
                    }
                }
            }
        });

        // Only a finger lift starts the widget's scroller task; returning false keeps the WebView
        // handling the touch itself.
        mWvContents.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mWvContents.startScrollerTask();
                }

                return false;
            }
        });

        // JavaScript must be on for the bridge and for the javascript: URLs that the font-size
        // methods load.
        mWvContents.getSettings().setJavaScriptEnabled(true);
        // Page script reaches AndroidBridge as window.android.
        mWvContents.addJavascriptInterface(new AndroidBridge(), "android");

        // When Global.METRICS_HEIGHT is set, the controller starts pushed down by that many pixels
        // until the posted runnable in resetBottomController moves it to the normal position.
        if (Global.METRICS_HEIGHT > 0) {
            mLayoutBottomController.scrollTo(0, -Global.METRICS_HEIGHT);
        }

        // Runs before refresh so that mIsShowingComment is false and refresh issues a read.
        resetBottomController();

        refresh();

        return mLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(mReceiver);

        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        if (ozContentsReadViewModel != null) {
            ozContentsReadViewModel.destroyInstance();
        }

        // With the view model cleared, updateGlobalButtonState returns early from now on.
        ozContentsReadViewModel = null;

        if (mBottomControllerAnimation != null) {
            mBottomControllerAnimation.cancel();
        }

        // Broadcasts zero for the share, bookmark, reply, comment and modify states as this
        // fragment goes away.
        synchronized (getActivity()) {
            Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
            intent.putExtra("share", 0);
            intent.putExtra("bookmark", 0);
            intent.putExtra("reply", 0);
            intent.putExtra("comment", 0);
            intent.putExtra("modify", 0);
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void refresh() {
        if (mIsShowingComment) {
            getActivity().sendBroadcast(new Intent(Global.Broadcast.comment_refresh));
        } else {
            requestRead();
        }
    }

    @Override
    public boolean back() {
        if (mIsShowingComment) {
            hideComment();

            return true;
        }

        return false;
    }

    @Override
    public void onActive() {
        // Sends this post's button states again each time the fragment becomes active.
        super.onActive();

        updateGlobalButtonState();
    }

    /**
     * Animates the header's scrollY from wherever it is back to 0 over 300 ms, slowing down as it
     * goes. Any header animation already running is cancelled, so only one animation drives
     * scrollTo.
     */
    private void showReadInformation() {
        if (mReadInformationAnimation != null) {
            mReadInformationAnimation.cancel();
        }

        mReadInformationAnimation = ValueAnimator.ofInt(mLayoutReadInformation.getScrollY(), 0);
        mReadInformationAnimation.setInterpolator(new DecelerateInterpolator());
        mReadInformationAnimation.setDuration(300);
        mReadInformationAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();

                mLayoutReadInformation.scrollTo(0, value);
            }
        });
        mReadInformationAnimation.start();
    }

    /**
     * Animates scrollY up to the header's full height, scrolling it out of view, using the default
     * interpolator.
     */
    private void hideReadInformation() {
        if (mReadInformationAnimation != null) {
            mReadInformationAnimation.cancel();
        }

        mReadInformationAnimation = ValueAnimator.ofInt(mLayoutReadInformation.getScrollY(), mLayoutReadInformation.getHeight());
        mReadInformationAnimation.setDuration(300);
        mReadInformationAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();

                mLayoutReadInformation.scrollTo(0, value);
            }
        });
        mReadInformationAnimation.start();
    }

    /**
     * The flag and the language button change at once, but position and colors wait for a posted
     * runnable, because view heights are 0 until layout has run.
     */
    private void resetBottomController() {
        mLayoutBottomController.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                mLayoutBottomController.scrollTo(0, getBottomControllerNormalPositionY());
                mTvComment.setBackgroundColor(getResources().getColor(R.color.btn_contents_read_comment_alpha));
                mTvLanguage.setBackgroundColor(getResources().getColor(R.color.btn_contents_read_language_alpha));

                updateBottomController();
            }
        });

        mTvLanguage.setEnabled(true);

        mIsShowingComment = false;
    }

    /**
     * Colors and visibility follow mIsShowingComment. Open comments get solid colors, hide the
     * language button and blink the triangle with fade_in_out; closed comments restore the alpha
     * colors and the language button.
     */
    private void updateBottomController() {
        if (mIsShowingComment) {
            mTvComment.setBackgroundColor(getResources().getColor(R.color.btn_contents_read_comment));
            mTvLanguage.setBackgroundColor(getResources().getColor(R.color.btn_contents_read_language));
            mTvLanguage.setVisibility(View.GONE);
            mIvReverseTriangle.setVisibility(View.VISIBLE);

            Animation blinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out);
            mIvReverseTriangle.setAnimation(blinkAnimation);
        } else {
            mTvComment.setBackgroundColor(getResources().getColor(R.color.btn_contents_read_comment_alpha));
            mTvLanguage.setBackgroundColor(getResources().getColor(R.color.btn_contents_read_language_alpha));
            mTvLanguage.setVisibility(View.VISIBLE);
            mIvReverseTriangle.setVisibility(View.GONE);
            mIvReverseTriangle.clearAnimation();
        }
    }

    /**
     * Normal resting offset, where only a strip as tall as the comment button stays in view.
     * Example: an 800 px controller and a 120 px button give -680; -800 would hide the controller
     * and 0 shows it in full.
     */
    private int getBottomControllerNormalPositionY() {
        return -mLayoutBottomController.getHeight() + mTvComment.getHeight();
    }

    /**
     * Animates the controller from its current scrollY to toY over 300 ms; an earlier slide is
     * cancelled so that two animators never take turns calling scrollTo.
     */
    private void slideToBottomController(int toY) {
        if (mBottomControllerAnimation != null) {
            mBottomControllerAnimation.cancel();
        }

        mBottomControllerAnimation = ValueAnimator.ofInt(mLayoutBottomController.getScrollY(), toY);
        mBottomControllerAnimation.setInterpolator(new DecelerateInterpolator());
        mBottomControllerAnimation.setDuration(300);
        mBottomControllerAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();

                mLayoutBottomController.scrollTo(0, value);
            }
        });
        mBottomControllerAnimation.start();
    }

    /**
     * Slides to 0 so the whole controller, comment list included, is in view; the flag is set
     * before updateBottomController reads it.
     */
    private void showComment() {
        slideToBottomController(0);

        mIsShowingComment = true;
        updateBottomController();
    }

    /**
     * Returns to the normal offset so only the comment button strip remains, then restores the
     * closed colors.
     */
    private void hideComment() {
        slideToBottomController(getBottomControllerNormalPositionY());

        mIsShowingComment = false;
        updateBottomController();
    }

    /**
     * Fills the views from the view model after a successful read. It runs through post on the UI
     * thread and stops if the fragment has lost its activity; a nested post then builds and loads
     * the HTML.
     */
    public void updateView() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                // Tried only on the first update. If the argument's code is in the code array, its
                // index is stored and the post is read again in that language, skipping the rest
                // of this pass, since that read calls updateView again.
                if (mInitShowLanguageCode != null && mLanguageNameIndex == -1) {
                    String[] languageCodeArray = ozContentsReadViewModel.getLanguageCodeArray();

                    for (int i = 0; i < languageCodeArray.length; i++) {
                        if (mInitShowLanguageCode.equals(languageCodeArray[i])) {

                            mLanguageNameIndex = i;
                            mInitShowLanguageCode = null;
                            requestRead();
                            return;
                        }
                    }

                    mInitShowLanguageCode = null;
                }

                // Tells listeners whether the post is hidden, before any view is filled.
                Intent intent = new Intent(Global.Broadcast.content_setdata);
                intent.putExtra("isHiddenContent", ozContentsReadViewModel.isHiddenPost());
                getActivity().sendBroadcast(intent);

                // Comments open once when the arguments asked for it; every other update returns
                // the controller to its closed, normal position.
                if (mIsEnableComment && mIsNeedShowComment) {
                    showComment();

                    mIsNeedShowComment = false;
                } else {
                    resetBottomController();
                }

                mTvSubject.setText(ozContentsReadViewModel.getSubject());
                // DateUtil decides whether the write date shows as a time or as a date.
                mTvDate.setText(DateUtil.getTimeOrDateFormat(ozContentsReadViewModel.getWriteDate()));
                mTvNickname.setText(ozContentsReadViewModel.getWriterNickname());
                // With Locale.US grouping, 1234567 points show as 1,234,567.
                mTvPoint.setText(String.format(Locale.US, "%1$,d", ozContentsReadViewModel.getWriterUserPoint()));

                String writerProfileImageUrl = ozContentsReadViewModel.getWriterProfileImageURL();
                // A null or blank URL shows the bundled default picture. Otherwise the path is
                // appended to Global.IMAGE_URL and loaded through Volley's image loader, with the
                // default shown until it arrives.
                if (writerProfileImageUrl == null || writerProfileImageUrl.trim().equals("")) {
                    Resources resources = getResources();
                    mIvProfile.setImageDrawable(resources.getDrawable(R.drawable.default_profile));
                } else {
                    String url = Global.IMAGE_URL + writerProfileImageUrl;

                    mIvProfile.setDefaultImageResId(R.drawable.default_profile);
                    ImageLoader imageLoader = VolleyHelper.getInstance(getActivity()).getImageLoader();
                    mIvProfile.setImageUrl(url, imageLoader);
                }

                mIvProfile.setDefaultImageResId(R.drawable.default_profile);

                String content = ozContentsReadViewModel.getContent();
                // Null or empty content skips the rewriting, and the template later gets an empty
                // body.
                if (content != null && !content.isEmpty()) {
                    content = parseLnWContent(content);
                }

                mContent = content;

                // The label comes from the name at the selected index; an empty array or an empty
                // name shows Unknown.
                if (ozContentsReadViewModel.getLanguageNameArray().length > 0) {
                    String languageName = ozContentsReadViewModel.getLanguageNameArray()[ozContentsReadViewModel.getSelectedLanguageNameIndex()];
                    if (languageName == null || languageName.isEmpty()) {
                        mTvLanguage.setText("Unknown");
                    } else {
                        mTvLanguage.setText(LangUtil.getNameByLanguageCode(languageName));
                    }
                } else {
                    mTvLanguage.setText("Unknown");
                }

                // Clears the previous page at once, so old content is not shown while the template
                // is prepared.
                mWvContents.stopLoading();
                mWvContents.setBackgroundColor(getResources().getColor(R.color.none_bg));
                mWvContents.loadUrl("about:blank");

                mLayoutReadInformation.invalidate();

                // The second post runs on a later turn of the UI message queue, after the outer
                // runnable's view changes.
                mLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        String template = null;

                        InputStream is;
                        // readLine drops line breaks, so the template becomes a single line. On
                        // IOException the template stays null, and the check below logs and
                        // returns, leaving the loading overlay visible.
                        try {
                            is = getActivity().getAssets().open("ContentsRead.html");
                            StringBuilder sb = new StringBuilder();
                            String line;
                            BufferedReader br = new BufferedReader(new InputStreamReader(is));
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();

                            template = sb.toString();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (template == null || template.isEmpty()) {
                            Log.w(TAG, "cannot read template");
                            return;
                        }

                        // Pixel heights are turned into density-independent values for the page: a
                        // 300 px header at density 2.0 gives a top padding of 150.
                        int padding_top = (int) (mLayoutReadInformation.getHeight() / getResources().getDisplayMetrics().density);
                        int padding_bottom = (int) (mTvComment.getHeight() / getResources().getDisplayMetrics().density);
                        mWvContents.setBackgroundColor(getResources().getColor(R.color.none_bg));

                        // String.replace substitutes every occurrence. [CONTENT] goes last, so any
                        // placeholder-like text inside the post body stays literal.
                        template = template.replace("[WWW_URL]", Global.WWW_URL);
                        template = template.replace("[BODY_PADDING_TOP]", Integer.toString(padding_top));
                        template = template.replace("[BODY_PADDING_BOTTOM]", Integer.toString(padding_bottom));
                        template = template.replace("[FONT_SIZE]", Float.toString(Global.CONTENTS_FONT_SIZE));
                        template = template.replace("[CONTENT]", mContent == null ? "" : mContent);

                        Log.d(TAG, template);

                        // Loaded with a null base URL; then the page and the header scroll back to
                        // the top, and the loading overlay hides.
                        mWvContents.loadDataWithBaseURL(null, template, "text/html", "utf-8", null);
                        mWvContents.invalidate();
                        mWvContents.scrollTo(0, 0);
                        mLayoutReadInformation.scrollTo(0, 0);
                        mLayoutLoading.setVisibility(View.INVISIBLE);

                        updateGlobalButtonState();
                    }
                });
            }
        });
    }

    /**
     * Rewrites the body HTML in two passes. Images become lazy-load tags, then inline tokens of
     * the form {{{!TYPE:value!}}} become widget HTML, keep their text or are removed.
     */
    private String parseLnWContent(String contents) {
        StringBuffer imgBuffer = new StringBuffer();
        Pattern imgPattern = Pattern.compile("<img[^>]*src=[\"']?([^>\"']+)[\"']?[^>]*>");
        Matcher imgMatcher = imgPattern.matcher(contents);

        while (imgMatcher.find()) {
            String imageURLString = imgMatcher.group(1);
            // Example: <img src="a.jpg" alt="x"> has a.jpg as group 1. Removing the URL and the
            // first four characters leaves src="" alt="x">, so the result is <img class="thumb
            // lazy" data-src="a.jpg" src="" alt="x">.
            imgMatcher.appendReplacement(imgBuffer, Matcher.quoteReplacement("<img class=\"thumb lazy\" data-src=\"" + imageURLString + "\"" + imgMatcher.group().replace(imageURLString, "").substring(4)));
        }

        imgMatcher.appendTail(imgBuffer);

        contents = imgBuffer.toString();

        StringBuffer contentsBuffer = new StringBuffer();
        // TYPE is letters and digits only; the lazy value stops at the first !}}} and DOTALL lets
        // it span lines. Example: {{{!poll:12!}}} gives the type poll and the value 12.
        Pattern pattern = Pattern.compile("\\{\\{\\{!([a-zA-Z0-9]+):(.*?)!\\}\\}\\}", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(contents);

        while (matcher.find()) {
            String serial = matcher.group(1);
            String value = matcher.group(2);

            if (serial != null) {
                // Types are compared without regard to case, so poll and POLL both reach the poll
                // widget.
                serial = serial.toUpperCase();
            }

            // OUTLINE keeps its text; AD and unknown widgets are removed
            if ("METRO".equals(serial)) {
                value = crateeMetroWidget(value);
            } else if ("POLL".equals(serial)) {
                value = crateePollWidget(value);
            } else if ("AD".equals(serial) || !"OUTLINE".equals(serial)) {
                value = "";
            }

            // quoteReplacement keeps a $ or backslash in the widget HTML from being read as a
            // group reference.
            matcher.appendReplacement(contentsBuffer, Matcher.quoteReplacement(value));
        }

        matcher.appendTail(contentsBuffer);

        return contentsBuffer.toString();
    }

    /**
     * Builds a vertical stop list from bracketed items, framed by start and end labels in the
     * selected language. Example: [A::Gate]["B::Hall"] gives rows A/Gate and B/Hall, with the
     * second marked selected.
     */
    private String crateeMetroWidget(String list) {
        // Indexes the code array with the selected name index, so the two arrays are expected to
        // line up.
        String languageCode = ozContentsReadViewModel.getLanguageCodeArray()[ozContentsReadViewModel.getSelectedLanguageNameIndex()];
        String messageWayStart = LangUtil.getStringOfLanguageCode(R.string.MessageWayStart, languageCode);
        String messageWayEnd = LangUtil.getStringOfLanguageCode(R.string.MessageWayEnd, languageCode);

        Pattern pattern = Pattern.compile("\\[([^\\]]*)\\]");
        Matcher matcher = pattern.matcher(list);
        StringBuilder sb = new StringBuilder();

        sb.append("<ul class=\"list-metro\">\n");
        sb.append("\t<li>\n");
        sb.append("\t  <div>\n");
        sb.append("\t    <span class=\"end\">");
        sb.append(messageWayStart);
        sb.append("</span>\n");
        sb.append("\t  </div>\n");
        sb.append("\t</li>\n");

        while (matcher.find()) {
            String item = matcher.group(1);

            // Empty brackets [] add no row.
            if (item == null || item.isEmpty()) {
                continue;
            }

            // Surrounding double quotes mark the selected stop; the length check keeps a lone
            // quote character from being cut down to nothing.
            boolean blSelected = item.startsWith("\"") && item.endsWith("\"") && item.length() > 1;

            if (blSelected) {
                item = item.substring(1, item.length() - 1);
            }

            // Splits at the first :: only, so a title may contain ::. An item without :: uses its
            // whole text as the point and gets an empty title.
            String[] itemArray = item.split("::", 2);
            String point = itemArray[0];
            String title = itemArray.length == 2 ? itemArray[1] : "";

            sb.append("    <li class=\"line\">&nbsp;</li>\n");
            sb.append("\t<li");

            if (blSelected) {
                sb.append(" class=\"selected\"");
            }

            sb.append(">\n");
            sb.append("\t  <div>\n");
            sb.append("\t    <span class=\"point\">");
            sb.append(point);
            sb.append("</span><span class=\"text\">");
            sb.append(title);
            sb.append("</span>\n");
            sb.append("\t  </div>\n");
            sb.append("\t</li>");
        }

        sb.append("    <li class=\"line\">&nbsp;</li>\n");
        sb.append("\t<li>\n");
        sb.append("\t  <div>\n");
        sb.append("\t    <span class=\"end\">");
        sb.append(messageWayEnd);
        sb.append("</span>\n");
        sb.append("\t  </div>\n");
        sb.append("\t</li>\n");
        sb.append("</ul><div style=\"clear:both\"></div>");

        return sb.toString();
    }

    /**
     * Turns a numeric poll id into an iframe of the voting page in the device's language; anything
     * that is not a base-10 integer gives an empty string, which removes the token.
     */
    private String crateePollWidget(String poll) {
        String languageCode = lnwmobileApplication.getInstance().getResources().getConfiguration().locale.getLanguage().toLowerCase();
        Random random = new Random();

        try {
            int iPoll = Integer.parseInt(poll, 10);
            // An int plus a String concatenates: a random 345 and poll 12 give r=34512.
            String r = random.nextInt(100000) + String.valueOf(iPoll);
            String deviceID = Global.getDeviceUUID(getContext());

            // Example: language en and poll 12 give WWW_URL followed by en/poll/vote/12?r=34512&d=
            // and the device id.
            String url = Global.WWW_URL + languageCode + "/poll/vote/" + iPoll + "?r=" + r + "&d=" + deviceID;

            return "<iframe src=\"" + url + "\" frameborder=\"0\" width=\"100%\" height=\"100\" scrolling=\"no\" class=\"poll poll-" + iPoll + "\"></iframe>";
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Lists the view model's language names. Picking one stores its index and reads again, and
     * ReadRequest then asks the view model for that language.
     */
    private void popupSelectLanguage() {

        String[] languageNameArray = ozContentsReadViewModel.getLanguageNameArray();

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());

        builder.setItems(languageNameArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mLanguageNameIndex = which;
                requestRead();

                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Cancels any fade still running and hides the message at once.
     */
    private void hideMessageNoComment() {
        Animation animation = mLayoutMessage.getAnimation();

        if (animation != null) {
            animation.cancel();
        }

        mLayoutMessage.setAnimation(null);
        mLayoutMessage.setVisibility(View.GONE);
    }

    /**
     * Exposed to page script as android. Bridge methods are called on a WebView thread rather than
     * the UI thread; this one only sends a move broadcast carrying MainActivity.MOVE_IMAGEVIEW and
     * the clicked source URL.
     */
    private class AndroidBridge {
        @JavascriptInterface
        public void onImageClickListener(String src) {
            Intent intent = new Intent(Global.Broadcast.move);
            intent.putExtra("serial", MainActivity.MOVE_IMAGEVIEW);
            intent.putExtra("url", src);
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Blanks the page, resets the comment label to show no count, and shows the loading overlay;
     * updateView's inner runnable hides the overlay again.
     */
    public void showIndicator() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                mWvContents.stopLoading();
                mWvContents.loadUrl("about:blank");

                mTvComment.setText(getString(R.string.ButtonComment));
                mLayoutLoading.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Steps the shared Global.CONTENTS_FONT_SIZE up by 0.1, capped at 2.0, and applies it through
     * a javascript: URL calling changeFont. Because the value lives on Global, later templates
     * also get it through [FONT_SIZE].
     */
    private void increaseContentFontSize() {
        Global.CONTENTS_FONT_SIZE += 0.1f;

        if (Global.CONTENTS_FONT_SIZE > 2.0f) {
            Global.CONTENTS_FONT_SIZE = 2.0f;
        }

        Log.i(TAG, "chagneFontSize = " + Global.CONTENTS_FONT_SIZE);

        mWvContents.loadUrl("javascript:changeFont(" + Global.CONTENTS_FONT_SIZE + ");");
    }

    /**
     * Same step downward, held at a minimum of 0.5.
     */
    private void decreaseContentFontSize() {
        Global.CONTENTS_FONT_SIZE -= 0.1f;

        if (Global.CONTENTS_FONT_SIZE < 0.5f) {
            Global.CONTENTS_FONT_SIZE = 0.5f;
        }

        Log.i(TAG, "chagneFontSize = " + Global.CONTENTS_FONT_SIZE);

        mWvContents.loadUrl("javascript:changeFont(" + Global.CONTENTS_FONT_SIZE + ");");
    }

    /**
     * Shows the count on the comment button. A zero count just after a read shows the no-comment
     * message, which fades out after a 3000 ms start offset; a positive count hides it. The
     * one-shot flag is cleared either way.
     */
    private void updateCommentCount(int count) {
        mTvComment.setText(getString(R.string.ButtonComment) + " (" + count + ")");

        if (count == 0 && mIsNeedNoCommentMessage) {
            if (mMessageAnimation != null) {
                mMessageAnimation.cancel();
            }

            mMessageAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            mMessageAnimation.setStartOffset(3000);

            mLayoutMessage.setVisibility(View.VISIBLE);
            mLayoutMessage.startAnimation(mMessageAnimation);
        } else if (count > 0) {
            if (mMessageAnimation != null) {
                mMessageAnimation.cancel();
            }

            mMessageAnimation = null;

            mLayoutMessage.setAnimation(null);
            mLayoutMessage.setVisibility(View.GONE);
        }

        mIsNeedNoCommentMessage = false;
    }

    /**
     * Leaves mLastRequest pointing at the cancelled request.
     */
    private void cancelLastRequest() {
        if (mLastRequest != null) {
            mLastRequest.cancel();
        }
    }

    /**
     * A read that is already running is left alone; any other request is cancelled and replaced.
     * On success it reports that the refresh finished, asks for the comment count, reports
     * content_no_post when no language codes came back, and then updates the view. Failures and
     * timeouts show popups.
     */
    private void requestRead() {
        if (mLastRequest != null && mLastRequest.getClass() == ReadRequest.class && mLastRequest.isRunning()) {
            return;
        }

        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        showIndicator();

        ReadRequest request = new ReadRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                if (errorCode != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                } else {
                    getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
                    // Armed before the count request so the count that comes back can show the
                    // no-comment message.
                    mIsNeedNoCommentMessage = ozContentsReadViewModel.isEnableComment();

                    getActivity().sendBroadcast(new Intent(Global.Broadcast.content_request_comment_count));

                    if (ozContentsReadViewModel.getLanguageCodeArray() == null || ozContentsReadViewModel.getLanguageCodeArray().length == 0) {
                        Intent i = new Intent(Global.Broadcast.content_no_post);
                        i.putExtra("contentsElementData", mContentsElementData);
                        i.putExtra("postSeq", mPostSeq);
                        i.putExtra("from", mFromContents);
                        getActivity().sendBroadcast(i);
                    }

                    updateView();
                }
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) { }
        });
        request.start();

        mLastRequest = request;
    }

    /**
     * Copies the post URL to the clipboard, labelled with the subject, and shows a toast; a null
     * or empty URL is only logged.
     */
    private void requestShare() {
        String shareURL = ozContentsReadViewModel.getURL();

        if (shareURL == null || shareURL.isEmpty()) {
            Log.w(TAG, "Share URL is NULL");
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("LookAndWalk::" + ozContentsReadViewModel.getSubject(), shareURL);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), getString(R.string.PopupCopyURL), Toast.LENGTH_SHORT).show();
    }

    /**
     * Ignored while a toggle or a read is still running; otherwise any other request is cancelled.
     * On success the remove extra is true when the post ended up not bookmarked.
     */
    private void requestBookmarkToggle() {
        if (mLastRequest != null && mLastRequest.getClass() == BookmarkToggleRequest.class && mLastRequest.isRunning()) {
            return;
        }

        if (mLastRequest != null && mLastRequest.getClass() == ReadRequest.class && mLastRequest.isRunning()) {
            return;
        }

        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        BookmarkToggleRequest request = new BookmarkToggleRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                if (errorCode != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                } else {
                    Intent intent = new Intent(Global.Broadcast.bookmark_on_updated);
                    intent.putExtra("remove", !ozContentsReadViewModel.isBookmarked());
                    getActivity().sendBroadcast(intent);

                    updateGlobalButtonState();
                }
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) { }
        });
        request.start();

        mLastRequest = request;
    }

    /**
     * Ignored while a delete or a read is still running; otherwise any other request is cancelled.
     * On success content_on_deleted is broadcast.
     */
    private void requestDelete() {
        if (mLastRequest != null && mLastRequest.getClass() == DeleteRequest.class && mLastRequest.isRunning()) {
            return;
        }

        if (mLastRequest != null && mLastRequest.getClass() == ReadRequest.class && mLastRequest.isRunning()) {
            return;
        }

        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        DeleteRequest request = new DeleteRequest(true, new NetworkRequest.NetworkRequestListener() {
            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
                if (errorCode != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                } else {
                    getActivity().sendBroadcast(new Intent(Global.Broadcast.content_on_deleted));
                }
            }

            @Override
            public void onTimeout(NetworkRequest request) {
                Popup.show(Popup.Catalog.RequestTimeout, null);
            }

            @Override
            public void onCancel(NetworkRequest request) { }
        });
        request.start();

        mLastRequest = request;
    }

    /**
     * Turns each of the view model's button statuses into a number and broadcasts the seven
     * values, followed by a zoom-enable broadcast. Skipped while the fragment is inactive or after
     * onDestroy has cleared the view model.
     */
    private void updateGlobalButtonState() {
        if (!isActive()) {
            return;
        }

        if (ozContentsReadViewModel == null) {
            return;
        }

        synchronized (getActivity()) {
            int bookmarkButtonState = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsReadViewModel.getBookmarkButtonStatus());

            // Bookmark state 1 becomes 2 when the post is already bookmarked, giving the receiver
            // a separate value for that case.
            if (bookmarkButtonState == 1 && ozContentsReadViewModel.isBookmarked()) {
                bookmarkButtonState = 2;
            }
            int replyButtonState = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsReadViewModel.getReplyButtonStatus());
            int shareButtonState = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsReadViewModel.getURLCopyButtonStatus());
            int commentButtonState = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsReadViewModel.getCommentButtonStatus());
            int modifyButtonState = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsReadViewModel.getModifyButtonStatus());
            int deleteButtonState = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsReadViewModel.getDeleteButtonStatus());
            int writeButtonState = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozContentsReadViewModel.getWriteButtonStatus());

            Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
            intent.putExtra("share", shareButtonState);
            intent.putExtra("bookmark", bookmarkButtonState);
            intent.putExtra("reply", replyButtonState);
            intent.putExtra("comment", commentButtonState);
            intent.putExtra("modify", modifyButtonState);
            intent.putExtra("delete", deleteButtonState);
            intent.putExtra("write", writeButtonState);
            getActivity().sendBroadcast(intent);
            getActivity().sendBroadcast(new Intent(Global.Broadcast.side_zoom_enable));
        }
    }

    /**
     * Becomes the view model's delegate when started and asks it to delete. The callback passes
     * the error code on only for this view model and only while isRunning() is true.
     */
    private class DeleteRequest extends NetworkRequest implements OZFViewModelDelegate {
        public DeleteRequest(boolean isDispatchAfterCancel, NetworkRequestListener listener) {
            super(isDispatchAfterCancel, listener);
        }

        @Override
        protected void cleanup() { }

        @Override
        protected void request() {
            ozContentsReadViewModel.setDelegate(this);
            ozContentsReadViewModel.requestDelete();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if (viewModel != ozContentsReadViewModel || !isRunning()) {
                return;
            }

            dispatchResponse(errorCode);
        }
    }

    /**
     * Same delegate pattern as DeleteRequest, asking the view model to toggle the bookmark.
     */
    private class BookmarkToggleRequest extends NetworkRequest implements OZFViewModelDelegate {
        public BookmarkToggleRequest(boolean isDispatchAfterCancel, NetworkRequestListener listener) {
            super(isDispatchAfterCancel, listener);
        }

        @Override
        protected void cleanup() {

        }

        @Override
        protected void request() {
            ozContentsReadViewModel.setDelegate(this);
            ozContentsReadViewModel.requestBookmarkToggle();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if (viewModel != ozContentsReadViewModel || !isRunning()) {
                return;
            }

            dispatchResponse(errorCode);
        }
    }

    /**
     * Reads the chosen language when mLanguageNameIndex is set and otherwise refreshes the view
     * model's current data. It installs itself as delegate in request(), like the other request
     * types.
     */
    private class ReadRequest extends NetworkRequest implements OZFViewModelDelegate {
        public ReadRequest(boolean isDispatchAfterCancel, NetworkRequestListener listener) {
            super(isDispatchAfterCancel, listener);
        }

        @Override
        protected void cleanup() { }

        @Override
        protected void request() {
            ozContentsReadViewModel.setDelegate(this);
            if (mLanguageNameIndex != -1) {
                ozContentsReadViewModel.requestDataOfLanguageNameIndex(mLanguageNameIndex);
            } else {
                ozContentsReadViewModel.refreshData();
            }
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if (viewModel != ozContentsReadViewModel || !isRunning()) {
                return;
            }

            dispatchResponse(errorCode);
        }
    }
}
