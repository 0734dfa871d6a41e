/*
 * Shows a web event page in the contents area as a contents action fragment. onCreateView builds
 * the WebView and loads the page, and each finished load is announced with
 * contents_on_refresh_finished. onActive switches the floating buttons and side zoom off, while
 * refresh and back act on the WebView's reload and history.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;

/**
 * An event page: the "url" argument in a WebView, sent with the "referer" argument as its Referer
 * header when one is given.
 */
public class ContentsEventFragment extends ContentsActionFragment {

    /**
     * Set in onCreateView; refresh and back use it, so they rely on the view having been created.
     */
    private WebView mWvContents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_contents_event, container, false);

        mWvContents = (WebView) layout.findViewById(R.id.wv_contents);
        mWvContents.getSettings().setJavaScriptEnabled(true);
        mWvContents.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A page can finish loading after the fragment has left its activity, when there
                // is nothing to broadcast to.
                if (getActivity() == null) {
                    return;
                }
                getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
            }
        });

        // The map stays empty without a referer, so loadUrl then adds no header.
        Map<String, String> headers = new HashMap<String, String>();
        String referer = getArguments().getString("referer");
        if (referer != null) {
            headers.put("Referer", referer);
        }
        mWvContents.loadUrl(getArguments().getString("url"), headers);

        return layout;
    }

    @Override
    public void onActive() {
        super.onActive();
        if (getActivity() == null) {
            return;
        }

        // Every floating button is off on an event page, and so is the side zoom.
        Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
        // 0 is the disable value of the floating button numbers mapped by OZFrameworkUtil.
        intent.putExtra("share", 0);
        intent.putExtra("bookmark", 0);
        intent.putExtra("reply", 0);
        intent.putExtra("comment", 0);
        intent.putExtra("modify", 0);
        intent.putExtra("delete", 0);
        intent.putExtra("write", 0);
        getActivity().sendBroadcast(intent);

        getActivity().sendBroadcast(new Intent(Global.Broadcast.side_zoom_disable));
    }

    @Override
    public void refresh() {
        mWvContents.reload();
    }

    @Override
    public boolean back() {
        // Back is consumed only while the WebView has history; returning false leaves the back
        // press to the caller.
        if (mWvContents.canGoBack()) {
            mWvContents.goBack();
            return true;
        }
        return false;
    }
}
