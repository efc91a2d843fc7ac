/*
 * Holds typed references to the web screen's root FrameLayout, progress bar and WebView. They are
 * looked up by id once fragment_webview is inflated.
 */
package com.bravevan.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bravevan.myapplication.R;

/**
 * The view binding of fragment_webview.xml, as the build's view binding would generate it.
 */
public final class FragmentWebviewBinding {
    private final FrameLayout rootView;
    public final ProgressBar progressBar;
    public final WebView webView;

    private FragmentWebviewBinding(FrameLayout rootView, ProgressBar progressBar, WebView webView) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * When attachToParent is true the root is added to the parent, which must not be null. The
     * binding is returned either way.
     */
    public static FragmentWebviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_webview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * A missing id leaves its field null, and a root that is not a FrameLayout throws
     * ClassCastException.
     */
    public static FragmentWebviewBinding bind(View rootView) {
        return new FragmentWebviewBinding((FrameLayout) rootView, rootView.findViewById(R.id.progressBar),
                rootView.findViewById(R.id.webView));
    }
}
