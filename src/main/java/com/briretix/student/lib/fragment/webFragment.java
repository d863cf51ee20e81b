/*
 * Shows a web page inside a fragment: onCreateView builds a WebView with JavaScript on, gives it a
 * plain WebViewClient so links load in the same view rather than in a browser, and loads the URL
 * passed under EXTRA_URL.
 */
package com.briretix.student.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 说明:用WebView打开参数EXTRA_URL的网页(重置密码、直播课堂)。
 */
public class webFragment extends BaseFragment {
    public static final String EXTRA_URL = "extra_url";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The arguments must carry EXTRA_URL, and the page loads once, each time the view is
        // created.
        webView.loadUrl(getArguments().getString(EXTRA_URL));
        return webView;
    }

    @Override
    public String getName() {
        return "网页";
    }
}
