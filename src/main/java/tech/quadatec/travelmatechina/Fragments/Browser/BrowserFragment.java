/*
 * Shows a web page in a WebView, taking its address from a "URL" argument and keeping a progress
 * bar in place until loading ends. A WebViewClient hides both views and shows an alert when the
 * main document fails. It also sets anErrorOccurred, so a later onPageFinished leaves the page
 * hidden. JavaScript is switched on before loading, and nothing is loaded when the url is null or
 * empty.
 */
package tech.quadatec.travelmatechina.Fragments.Browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class BrowserFragment extends Fragment {
    /**
     * Shared between the two client callbacks and reset to false each time the view is created.
     */
    private Boolean anErrorOccurred;
    private String url;

    public WebView webView;

    public static BrowserFragment newInstance() {
        return new BrowserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        Support.notifyBugsnag("BrowserFragment", "BrowserFragment loaded");

        final ProgressBar loader = view.findViewById(R.id.browserFragmentLoader);
        webView = view.findViewById(R.id.browserFragmentWebView);
        anErrorOccurred = false;

        // The "URL" argument; newInstance sets no arguments, which leaves the url null.
        url = getArguments() != null ? getArguments().getString("URL") : null;

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also reports failures of sub-resources; only a failure of the
                // main document hides the page.
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                // Both the page and the loader are hidden, so only the error dialog is left to the
                // user.
                webView.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
                anErrorOccurred = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.browser_error_title));
                builder.setMessage(getResources().getString(R.string.browser_error_message));
                builder.create().show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can follow a failed load, and this flag keeps a failed page from
                // being revealed over the error.
                if(!anErrorOccurred) {
                    loader.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // An empty or null url loads nothing, so the loader stays visible and the WebView stays as
        // the layout defines it.
        if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        }

        return view;
    }
}
