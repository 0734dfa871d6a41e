/*
 * Shows one ticket message as HTML in a WebView, with a sender and date header that slides away as
 * the body scrolls. onCreateView reads the arguments, builds the read view model, registers a
 * broadcast receiver and wires the WebView. If no read date was passed, refresh sends a
 * ReadRequest through the view model, and its response calls updateView. updateView fills the
 * header, rewrites the ticket HTML with parseLnWContent and injects it into the ContentsRead.html
 * asset template. mLastRequest holds the one in-flight read or delete request, and onDestroy
 * cancels it and releases the view model.
 */
package net.quanebex.lnwmobile.fragment;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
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
import net.quanebex.lnwmobile.dialog.PromptDialog;
import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsTicketListCellViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsTicketReadViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;
import net.quanebex.lnwmobile.widget.ObservableWebView;

/**
 * Overrides the refresh, onActive and back hooks of ContentsActionFragment, and relies on its
 * isActive() to decide whether button states may be broadcast.
 */
public class ContentsTicketReadFragment extends ContentsActionFragment {
    private static final String TAG = ContentsTicketReadFragment.class.getSimpleName();

    private View mLayout;
    /**
     * Header slid with scrollTo between 0 (fully shown) and its own height (fully hidden). Its
     * measured height also sets the body's top padding in the template.
     */
    private ViewGroup mLayoutReadInformation;
    private ImageView mIvBack;
    private TextView mTvSubject;
    private ObservableWebView mWvContents;
    private View mLayoutLoading;
    /**
     * Raw ticket HTML from the arguments. updateView rewrites it and stores the result in
     * mContent.
     */
    private String mTicketText;
    private String mSenderName;
    /**
     * A null read date makes onCreateView fetch over the network before anything is shown.
     */
    private Date mReadDate;
    private Date mReceiveDate;
    private TextView mTvReadDate;
    private TextView mTvReceiveData;

    /**
     * Rewritten HTML that replaces [CONTENT] in the template. A null value is replaced with an
     * empty string.
     */
    private String mContent;
    /**
     * The single header snap animation. The scroll callback, showReadInformation and
     * hideReadInformation each cancel it before acting, so two animations never drive the header
     * at once.
     */
    private ValueAnimator mReadInformationAnimation = null;
    private int mFromContents;
    private int mPostSeq;
    private OZFContentsElementData mContentsElementData;
    /**
     * Owned by this fragment: created in onCreateView, destroyed and nulled in onDestroy. Both
     * request classes and updateGlobalButtonState read it.
     */
    private OZFContentsTicketReadViewModel ozfContentsTicketReadViewModel = null;

    /**
     * The one slot shared by read and delete requests. Starting a new request cancels whatever is
     * stored here, and the new request then replaces it.
     */
    private NetworkRequest mLastRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects an arguments bundle. Keys that are absent come back as null for objects and as
        // the given default (0) for ints.
        Bundle args = getArguments();
        mContentsElementData = (OZFContentsElementData)args.getSerializable("contentsElementData");
        mPostSeq = args.getInt("postSeq");
        mFromContents = args.getInt("from", 0);
        OZFContentsElementData listContentsElementData = (OZFContentsElementData)args.getSerializable("listContentsElementData");

        mTicketText = args.getString("ticketText");
        mSenderName = args.getString("ticketSenderName");
        mReadDate = (Date) args.getSerializable("ticketReadDate");
        mReceiveDate = (Date) args.getSerializable("ticketReceiveDate");

        Log.e("!!!", "ContentsTicketReadFragment :: mTicketText = "+mTicketText);
        Log.e("!!!", "ContentsTicketReadFragment :: mSenderName = "+mSenderName);
        Log.e("!!!", "ContentsTicketReadFragment :: mReadDate = "+mReadDate);
        Log.e("!!!", "ContentsTicketReadFragment :: mReceiveDate = "+mReceiveDate);

        int sectionIndex = 0;
        // Section is fixed at 0 and the cell comes from "ticketPosition", which defaults to 0. The
        // resulting cell view model is only logged.
        int cellIndex = args.getInt("ticketPosition", 0);
        OZFContentsTicketListCellViewModel cellViewModel = OZFContentsTicketListCellViewModel.createInstanceWithContentsElementDataAndListIndexData(OZFListIndexData.createInstanceWithSectionIndexAndCellIndex(sectionIndex, cellIndex));

        Log.e("!!!", "ContentsTicketReadFragment :: mTicketText = "+cellViewModel.getContent());
        Log.e("!!!", "ContentsTicketReadFragment :: mSenderName = "+cellViewModel.getSenderNickName());
        Log.e("!!!", "ContentsTicketReadFragment :: mReadDate = "+cellViewModel.getReadDate());
        Log.e("!!!", "ContentsTicketReadFragment :: mReceiveDate = "+cellViewModel.getWriteDate());

        // The view model is keyed by the element data and the post seq. ReadRequest calls
        // refreshData on it and DeleteRequest calls requestDelete.
        this.ozfContentsTicketReadViewModel = OZFContentsTicketReadViewModel.createInstanceWithContentsElementDataAndPostSeq(mContentsElementData, mPostSeq);
        ozfContentsTicketReadViewModel.setListContentsElementData(listContentsElementData);

        // The receiver is registered on the activity and unregistered in onDestroy. mReceiver
        // lists how each of these actions is handled.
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
        getActivity().registerReceiver(mReceiver, filter);

        mLayout = inflater.inflate(R.layout.fragment_contents_ticket_read, container, false);
        mLayoutReadInformation = (ViewGroup) mLayout.findViewById(R.id.ll_read_information);
        mTvSubject = (TextView) mLayout.findViewById(R.id.tv_subject);
        mIvBack = (ImageView) mLayout.findViewById(R.id.iv_back);

        mWvContents = (ObservableWebView) mLayout.findViewById(R.id.wv_contents);
        mLayoutLoading = mLayout.findViewById(R.id.layout_loading);

        mTvReadDate = (TextView)mLayout.findViewById(R.id.tv_readdate);
        mTvReceiveData = (TextView)mLayout.findViewById(R.id.tv_reevdate);

        // Consumes every touch on the root so that touches do not pass through to views beneath
        // this fragment.
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon does not close the fragment itself. It broadcasts contents_back
                // for whatever listens for it.
                Intent i = new Intent(Global.Broadcast.contents_back);
                getActivity().sendBroadcast(i);
            }
        });

        // Routes the page's JavaScript alert, confirm and prompt dialogs to app popups. Each
        // handler returns true to claim the dialog, and the JsResult must then be confirmed or
        // cancelled exactly once, or the page's script stays blocked waiting for the answer.
        mWvContents.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                Popup.show(Popup.Catalog.PopupCustomMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }, new String[]{message});

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
                Popup.show(Popup.Catalog.PopupCustomConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button confirms. Any other button, or any other
                        // 'which' value, cancels.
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
            public boolean onJsPrompt(WebView view, String url, final String message, final String defaultValue, final JsPromptResult result) {
                // The typed text is handed back to the page as the prompt's return value.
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

        // Moves the header by the same amount the content scrolled, clamped to [0, header height].
        // For example, with height 120, header scrollY 100 and content going from t=300 to t=340:
        // dy is 40, 100+40 gives 140, which is clamped to 120 (fully hidden). Scrolling back up
        // gives a negative dy and reveals the header again.
        mWvContents.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            // Remembers the last content top so that each callback works on the change in position
            // rather than the absolute offset.
            private int beforeTop = 0;

            @Override
            public void onScroll(int l, final int t) {
                int dy = t - beforeTop;

                // Stops a running snap animation so it does not fight the finger-driven movement.
                if (mReadInformationAnimation != null) {
                    mReadInformationAnimation.cancel();
                }

                int scrollY = mLayoutReadInformation.getScrollY();
                scrollY += dy;

                if (scrollY > mLayoutReadInformation.getHeight()) {
                    scrollY = mLayoutReadInformation.getHeight();
                } else if (scrollY < 0) {
                    scrollY = 0;
                }

                mLayoutReadInformation.scrollTo(0, scrollY);
                beforeTop = t;
            }
        });

        mWvContents.setOnScrollStoppedListener(new ObservableWebView.OnScrollStoppedListener() {
            @Override
            public void onScrollStopped() {
                Log.d(TAG, "onScrollStopped " + mLayoutReadInformation.getScrollY());
                // Snaps the header once scrolling stops: it hides when more than 80% is scrolled
                // away and shows otherwise. With height 120 the integer threshold is 120*80/100 =
                // 96, so scrollY 100 hides it and 90 shows it.
                int thresholdHeight = mLayoutReadInformation.getHeight() * 80 / 100;
                if (mLayoutReadInformation.getScrollY() > thresholdHeight) {
                    hideReadInformation();
                } else {
                    showReadInformation();
                }
            }
        });

        mWvContents.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Lifting the finger starts the ObservableWebView scroller task. Returning false
                // leaves the event to the WebView's own scrolling.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    mWvContents.startScrollerTask();
                }
                return false;
            }
        });

        WebSettings wvSettings = mWvContents.getSettings();
        // JavaScript must be on for the template, the changeFont calls from the font-size methods
        // and the bridge. Page script reaches AndroidBridge under the name "android".
        wvSettings.setJavaScriptEnabled(true);
        mWvContents.addJavascriptInterface(new AndroidBridge(), "android");


        // Without a read date the ticket is fetched first, and updateView runs from the response.
        // Otherwise the data passed in the arguments are shown at once.
        if(mReadDate==null)
            refresh();
        else
            updateView();

        return mLayout;
    }

    /**
     * 컨텐츠 종료시, 이벤트 리시버 등록 해제 처리를 한다
     */
    @Override
    public void onDestroy() {
        // Also cancels any in-flight request and destroys the view model. Nulling the field makes
        // a later updateGlobalButtonState return early.
        super.onDestroy();

        getActivity().unregisterReceiver(mReceiver);

        if (mLastRequest != null) {
            mLastRequest.cancel();
        }

        if (ozfContentsTicketReadViewModel != null) {
            ozfContentsTicketReadViewModel.destroyInstance();
        }

        ozfContentsTicketReadViewModel = null;

        // Uses the same monitor on the activity as updateGlobalButtonState, so the reset broadcast
        // and a state broadcast never run at the same time. This block sends share, bookmark,
        // reply, comment and modify as 0.
        synchronized (getActivity()) {
            Intent i = new Intent(Global.Broadcast.contents_floating_button_update);
            i.putExtra("share", 0);
            i.putExtra("bookmark", 0);
            i.putExtra("reply", 0);
            i.putExtra("comment", 0);
            i.putExtra("modify", 0);
            getActivity().sendBroadcast(i);
        }
    }

    @Override
    public void refresh() {
        // Always goes through requestRead, which does nothing while a read is already running.
        requestRead();
    }

    @Override
    public void onActive() {
        // Republishes the floating button states each time this fragment becomes active.
        super.onActive();
        updateGlobalButtonState();
    }

    /**
     * Action to manage back button.
     */
    @Override
    public boolean back() {
        // Returns false in every case, so back navigation is left to the caller.
        return false;
    }

    /**
     * Animates the header from its current scroll back to 0 over 300 ms, slowing down at the end.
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
                int viewTopMargin = (Integer) animation.getAnimatedValue();
                mLayoutReadInformation.scrollTo(0, viewTopMargin);
            }
        });

        mReadInformationAnimation.start();
    }

    /**
     * Animates the header from its current scroll to its full height over 300 ms, using the
     * animator's default interpolator.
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
                int viewTopMargin = (Integer) animation.getAnimatedValue();
                mLayoutReadInformation.scrollTo(0, viewTopMargin);
            }
        });

        mReadInformationAnimation.start();
    }

    public void updateView() {
        Log.e("!!!", "[requestRead] updateView");
        // Runs on the UI thread through the root view's queue, and does nothing if the fragment is
        // no longer attached to an activity.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null) {
                    return;
                }

                Intent i = new Intent(Global.Broadcast.content_setdata);
                getActivity().sendBroadcast(i);

                mTvSubject.setText(mSenderName);

                // One Calendar is reused: it is cleared and set again for the read date below.
                Calendar cal = Calendar.getInstance();
                cal.setTime(mReceiveDate);
                cal.add(Calendar.HOUR, 24); //!< +1일
                mTvReceiveData.setText(getResources().getString(R.string.MessagePrefixReceiveDate)+ DateUtil.getTicketDateTimeFormat(cal.getTime()));

                // The read date shown is the stored read date plus 24 hours. Without a stored
                // date, the current time is shown.
                Date readDate;
                if(mReadDate!=null)
                {
                    cal.clear();
                    cal.setTime(mReadDate);
                    cal.add(Calendar.HOUR, 24); //!< +1일
                    readDate = cal.getTime();
                }
                else
                    readDate = new Date(System.currentTimeMillis());
                mTvReadDate.setText(getResources().getString(R.string.MessagePrefixReadDate)+ DateUtil.getTicketDateTimeFormat(readDate));

                String html = mTicketText;
                Log.e("!!!", "html :: " + html);

                // Only non-empty text is rewritten. A null text ends up as an empty [CONTENT].
                if (html != null && !html.isEmpty()) {
                    html = parseLnWContent(html);
                }
                mContent = html;

                // Blanks the previous page before the template is built in a second posted
                // runnable. By then the header has been laid out, so its height is real.
                mWvContents.stopLoading();
                mWvContents.setBackgroundColor(getResources().getColor(R.color.none_bg));
                mWvContents.loadUrl("about:blank");
                mLayoutReadInformation.invalidate();

                mLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null) {
                            return;
                        }

                        String template = null;
                        InputStream is;
                        try {
                            is = getActivity().getAssets().open("ContentsRead.html");
                            StringBuilder buf = new StringBuilder();
                            BufferedReader in = new BufferedReader(new InputStreamReader(is));
                            String str;
                            while ((str = in.readLine()) != null) {
                                buf.append(str);
                            }
                            in.close();
                            template = buf.toString();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // If the asset cannot be read, the loading overlay stays visible and no
                        // content is loaded.
                        if (template == null || template.isEmpty() ) {
                            Log.w(TAG, "cannot read template");
                            return;
                        }

                        // Converts the header height from pixels to dp so the body starts below
                        // the header. For example, 180 px at density 3.0 gives a top padding of
                        // 60.
                        int paddingTop = (int) (mLayoutReadInformation.getHeight() / (getResources().getDisplayMetrics().density));

                        mWvContents.setBackgroundColor(getResources().getColor(R.color.none_bg));
                        // String.replace swaps every occurrence of each placeholder. The font size
                        // comes from the global value that the side plus and minus actions change.
                        String html = template
                                .replace("[WWW_URL]", Global.WWW_URL)
                                .replace("[BODY_PADDING_TOP]", Integer.toString(paddingTop))
                                .replace("[BODY_PADDING_BOTTOM]", Integer.toString(0))
                                .replace("[FONT_SIZE]", Float.toString(Global.CONTENTS_FONT_SIZE))
                                .replace("[CONTENT]", (mContent == null) ? "" : mContent);

                        Log.d(TAG, html);
                        mWvContents.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                        mWvContents.invalidate();
                        // Resets both the content and the header to the top, so a new page always
                        // opens with the header fully shown.
                        mWvContents.scrollTo(0, 0);
                        mLayoutReadInformation.scrollTo(0, 0);

                        mLayoutLoading.setVisibility(View.GONE);

                        // Button states are published only after the content is in place.
                        updateGlobalButtonState();
                    }
                });
            }
        });
    }

    /**
     * Makes two passes over the HTML. The first rewrites every img tag for lazy loading: the src
     * URL is removed from the tag and moved into data-src. For example, <img src="a.jpg"
     * width="10"> becomes <img src="" width="10">; substring(4) drops "<img", and the result is
     * <img class="thumb lazy" data-src="a.jpg" src="" width="10">. quoteReplacement keeps any $ or
     * \ in the tag literal.
     */
    private String parseLnWContent(String html) {
        // img 복구
        StringBuffer sb = new StringBuffer();
        Matcher m = Pattern.compile("<img[^>]*src=[\"']?([^>\"']+)[\"']?[^>]*>").matcher(html);
        while (m.find()) {
            String before = m.group(); 
            String srcUrl = m.group(1);
            // Removes every copy of the URL inside the tag, not only the one in src.
            String after = before.replace(srcUrl, ""); 
            after = "<img class=\"thumb lazy\" data-src=\""+srcUrl+"\""+after.substring(4);
 
            m.appendReplacement(sb, Matcher.quoteReplacement(after));
        }
        m.appendTail(sb);
        html = sb.toString();

        // 모듈 복구
        String macro = "\\{\\{\\{!([a-zA-Z0-9]+):(.*?)!\\}\\}\\}";
        sb = new StringBuffer();
        m = Pattern.compile(macro, Pattern.DOTALL).matcher(html);
        String repalceString;
        while (m.find()) {
            String name = m.group(1);
            String value = m.group(2);

            if(name != null) {
                name = name.toUpperCase();
            }

            // Names are matched without regard to case. METRO and POLL become widgets and OUTLINE
            // keeps its value as it is. AD, YOUTUBE and any other name are removed.
            if("METRO".equals(name)) {
                repalceString = crateeMetroWidget(value);
            } else if("POLL".equals(name)) {
                repalceString = crateePollWidget(value);
            } else if("AD".equals(name)) {
                repalceString = "";
            } else if("OUTLINE".equals(name)) {
                repalceString = value;
            } else if("YOUTUBE".equals(name)) {
                repalceString = "";
            } else {
                repalceString = "";
            }

            m.appendReplacement(sb, Matcher.quoteReplacement(repalceString));
        }

        m.appendTail(sb);
        html = sb.toString();

        return html;
    }

    /**
     * Builds a route list: the start label, then a line spacer and a stop for each [..] segment,
     * then the end label. Both labels are string resources in the system language. For example,
     * [1::Central]["2::Park"] gives stop 1 with text "Central" and stop 2 with text "Park" marked
     * selected.
     */
    private String crateeMetroWidget(String value) {
        String languageCode = OZFModelManager.sharedInstance().getSystemModel().getSystemLanguageCode();
        String firstString  = LangUtil.getStringOfLanguageCode(R.string.MessageWayStart, languageCode);
        String lastString   = LangUtil.getStringOfLanguageCode(R.string.MessageWayEnd, languageCode);
        String metroPatten  = "\\[([^\\]]*)\\]";
        Matcher matcher     = Pattern.compile(metroPatten).matcher(value);
        StringBuilder sb    = new StringBuilder();

        sb.append("<ul class=\"list-metro\">\n");
        sb.append("	<li>\n");
        sb.append("	  <div>\n");
        sb.append("	    <span class=\"end\">");
        sb.append(firstString);
        sb.append("</span>\n");
        sb.append("	  </div>\n");
        sb.append("	</li>\n");


        while (matcher.find()) {
            String tmp      = matcher.group(1);
            String stroke   = "";
            String text     = "";

            // Empty brackets [] add no stop.
            if(tmp == null || tmp.isEmpty()) {
                continue;
            }

            // A segment wrapped in double quotes is marked selected. The length check keeps a lone
            // quote character from counting as a quoted segment.
            if(tmp.startsWith("\"") && tmp.endsWith("\"") && tmp.length() > 1) {
                tmp     = tmp.substring(1, tmp.length() - 1);
                stroke  = " class=\"selected\"";
            }

            // Splits only at the first "::". A segment without "::" becomes a stop number with
            // empty text.
            String metro[] = tmp.split("::", 2) ;

            String n = metro[0];
            if(metro.length == 2) {
                text = metro[1];
            }

            sb.append("    <li class=\"line\">&nbsp;</li>\n");
            sb.append("	<li");
            sb.append(stroke);
            sb.append(">\n");
            sb.append("	  <div>\n");
            sb.append("	    <span class=\"point\">");
            sb.append(n);
            sb.append("</span><span class=\"text\">");
            sb.append(text);
            sb.append("</span>\n");
            sb.append("	  </div>\n");
            sb.append("	</li>");
        }

        sb.append("    <li class=\"line\">&nbsp;</li>\n");
        sb.append("	<li>\n");
        sb.append("	  <div>\n");
        sb.append("	    <span class=\"end\">");
        sb.append(lastString);
        sb.append("</span>\n");
        sb.append("	  </div>\n");
        sb.append("	</li>\n");
        sb.append("</ul><div style=\"clear:both\"></div>");

        value = sb.toString();
        return value;
    }

    /**
     * The value must be a decimal integer poll seq. Anything else, including surrounding spaces,
     * is logged and returns an empty string, so the macro disappears.
     */
    private String crateePollWidget(String value) {

        String lang = lnwmobileApplication.getInstance().getResources().getConfiguration().locale.getLanguage().toLowerCase() ;
        int pollSeq;
        StringBuilder sb = new StringBuilder();
        Random r = new Random();

        try {
            pollSeq = Integer.parseInt(value, 10);

            // r is a random number from 0 to 99999 followed by the digits of the seq. For example,
            // random 123 and seq 42 give r=12342.
            String randomNumber = String.valueOf(r.nextInt(100000));
            randomNumber += String.valueOf(pollSeq);

            String deviceUUID = Global.getDeviceUUID(getContext());

            // The language segment is the app locale's language code in lower case. The device
            // UUID is added as d.
            String srcUrl = Global.WWW_URL + lang + "/poll/vote/" + pollSeq + "?r=" + randomNumber + "&d=" + deviceUUID;
            sb.append("<iframe src=\"" + srcUrl + "\" frameborder=\"0\" width=\"100%\" height=\"100\" scrolling=\"no\"");
            sb.append(" class=\"poll poll-" + pollSeq + "\"");
            sb.append("></iframe>");
            value = sb.toString();
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            value = "";
        }

        return value;
    }

    public void showIndicator() {
        // Blanks the WebView and shows the loading overlay. The overlay is hidden again only at
        // the end of a successful updateView.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                mWvContents.stopLoading();
                mWvContents.loadUrl("about:blank");
                mLayoutLoading.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Steps the font size up by 0.1 and caps it at 2.0. For example, 1.95 becomes 2.05 and is set
     * to 2.0. The value is stored globally so later template loads use it, and it is applied to
     * the open page through changeFont.
     */
    private void increaseContentFontSize() {
        float chagneFontSize = Global.CONTENTS_FONT_SIZE;
        chagneFontSize += 0.1f;
        if (chagneFontSize > 2.0f) {
            chagneFontSize = 2.0f;
        }
        Global.CONTENTS_FONT_SIZE = chagneFontSize;

        Log.i(TAG, "chagneFontSize = " + chagneFontSize);

        mWvContents.loadUrl("javascript:changeFont(" + chagneFontSize + ");");
    }

    /**
     * Steps the font size down by 0.1 with a floor of 0.5. For example, 0.55 becomes 0.45 and is
     * set to 0.5.
     */
    private void decreaseContentFontSize() {
        float chagneFontSize = Global.CONTENTS_FONT_SIZE;
        chagneFontSize -= 0.1f;
        if (chagneFontSize < 0.5f) {
            chagneFontSize = 0.5f;
        }
        Global.CONTENTS_FONT_SIZE = chagneFontSize;

        Log.i(TAG, "chagneFontSize = " + chagneFontSize);
        mWvContents.loadUrl("javascript:changeFont(" + chagneFontSize + ");");
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls getAction() for every action compared below.
            if (intent.getAction().equals(Global.Broadcast.side_plus_action)) {
                increaseContentFontSize();
            } else if (intent.getAction().equals(Global.Broadcast.side_minus_action)) {
                decreaseContentFontSize();
            } else if (intent.getAction().equals(Global.Broadcast.activation_on_updated)) {
                // Cancels first so that the running-read guard in requestRead does not skip this
                // reload.
                cancelLastRequest();
                refresh();
            } else if (intent.getAction().equals(Global.Broadcast.content_on_updated)) {
                // Only updates flagged with is_modify reload the ticket.
                boolean isModify = intent.getBooleanExtra("is_modify", false);
                if(isModify) {
                    refresh();
                }
            } else if (intent.getAction().equals(Global.Broadcast.content_delete)) {
                requestDelete();
            } else if (intent.getAction().equals(Global.Broadcast.content_bookmark)) {
            } else if (intent.getAction().equals(Global.Broadcast.content_share)) {
                requestShare();
            } else if (intent.getAction().equals(Global.Broadcast.content_sync_comment_count)) {
            }
        }
    };

    private void cancelLastRequest() {
        if (mLastRequest != null) {
            mLastRequest.cancel();
        }
    }

    /**
     * 컨텐츠 요청
     */
    private void requestRead() {
        Log.e("!!!", "ContentsScheduleReadFragment requestRead");
        // A read already in flight is left alone. The exact class comparison means a running
        // delete does not block a read; the delete is cancelled instead.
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
                // Any error code other than None shows the error popup and leaves the loading
                // overlay up.
                if (errorCode != OZFViewModelErrorCode.None) {
                    Popup.show(Popup.Catalog.Error, null);
                    return;
                }

                // On success, tells listeners that the refresh has finished and the ticket was
                // read, then shows the content.
                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
                getActivity().sendBroadcast(new Intent(Global.Broadcast.ticket_read_complete));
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
        // Stored after start so the next request or onDestroy can cancel it.
        mLastRequest = request;
    }


    /**
     * Adapts the view model's delegate callback to NetworkRequest. request() registers this object
     * as the delegate, so the most recently started request receives callbacks. Callbacks from
     * another view model, or after this request stopped running, are dropped. Otherwise the error
     * code is passed to the listener through dispatchResponse.
     */
    private class ReadRequest extends NetworkRequest implements OZFViewModelDelegate {

        public ReadRequest(boolean cancellable, NetworkRequestListener requestListener) {
            super(cancellable, requestListener);
        }

        @Override
        protected void request() {
            ozfContentsTicketReadViewModel.setDelegate(ReadRequest.this);
            ozfContentsTicketReadViewModel.refreshData();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if (viewModel != ozfContentsTicketReadViewModel) {
                return;
            }

            if (!isRunning()) {
                return;
            }

            dispatchResponse(errorCode);
        }

        @Override
        protected void cleanup() {

        }
    }

    /**
     * 공유하기
     */
    private void requestShare() {
        // 공유하기 URL이 따로 없음
        Log.w(TAG, "Share URL is NULL");
    }

    /**
     * 현재 콘텐츠를 삭제 요청한다.
     */
    private void requestDelete() {
        // 삭제
        if (mLastRequest != null && mLastRequest.getClass() == DeleteRequest.class
                && mLastRequest.isRunning()) {
            // A delete already in flight is not started twice.
            return;
        }

        if (mLastRequest != null && mLastRequest.getClass() == ReadRequest.class
                && mLastRequest.isRunning()) {
            // A running read also blocks the delete, unlike requestRead, which cancels whatever is
            // running.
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
                    return;
                }

                // On success, broadcasts content_on_deleted so listeners can react.
                getActivity().sendBroadcast(new Intent(Global.Broadcast.content_on_deleted));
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
     * Same delegate pattern as ReadRequest, but it asks the view model to delete the content.
     */
    private class DeleteRequest extends NetworkRequest implements OZFViewModelDelegate {

        public DeleteRequest(boolean cancellable, NetworkRequestListener requestListener) {
            super(cancellable, requestListener);
        }

        @Override
        protected void request() {
            ozfContentsTicketReadViewModel.setDelegate(DeleteRequest.this);
            ozfContentsTicketReadViewModel.requestDelete();
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
            if (viewModel != ozfContentsTicketReadViewModel) {
                return;
            }

            if (!isRunning()) {
                return;
            }

            dispatchResponse(errorCode);
        }

        @Override
        protected void cleanup() {

        }
    }

    private void updateGlobalButtonState() {
        Log.e("!!!", "[requestRead] updateGlobalButtonState");
        // Skipped while this fragment is inactive or after onDestroy has released the view model.
        if (!isActive() || ozfContentsTicketReadViewModel == null) {
            return;
        }

        synchronized (getActivity()) {
            int bookmarkStatus = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsTicketReadViewModel.getBookmarkButtonStatus());
            // A bookmark status of 1 is sent as 2. All other values are sent unchanged.
            if (bookmarkStatus == 1) {
                bookmarkStatus = 2;
            }

            // Sends the state of every floating button in one broadcast, then enables the side
            // zoom.
            Intent i = new Intent(Global.Broadcast.contents_floating_button_update);
            i.putExtra("share", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsTicketReadViewModel.getURLCopyButtonStatus())); //!< 공유
            i.putExtra("bookmark", bookmarkStatus); //!< 스크랩
            i.putExtra("reply", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsTicketReadViewModel.getReplyButtonStatus()));
            i.putExtra("comment", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsTicketReadViewModel.getCommentButtonStatus()));//!< 댓글가기
            i.putExtra("modify", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsTicketReadViewModel.getModifyButtonStatus())); //!< 수정
            i.putExtra("delete", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsTicketReadViewModel.getDeleteButtonStatus())); //!< 삭제
            i.putExtra("write", OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsTicketReadViewModel.getWriteButtonStatus())); //!< 글쓰기
            getActivity().sendBroadcast(i);

            getActivity().sendBroadcast(new Intent(Global.Broadcast.side_zoom_enable));
        }
    }


    /**
     *
     * Bridge object for link between WebView AND JavaScript
     */
    private class AndroidBridge {
        /**
         * 컨텐츠 내의 이미지 클릭시 처리
         */
        @JavascriptInterface
        public void onImageClickListener(String href) {
            // Page script calls this with the clicked image's URL, on a WebView background thread
            // rather than the UI thread. It forwards the URL in a move broadcast with the
            // MOVE_IMAGEVIEW serial.
            Intent i = new Intent(Global.Broadcast.move);
            i.putExtra("serial", MainActivity.MOVE_IMAGEVIEW);
            i.putExtra("url", href);
            getActivity().sendBroadcast(i);
        }
    }
}
