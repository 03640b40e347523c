/*
 * Opens the address passed as the "url" extra in a WebView that can run JavaScript, and reveals
 * the page only after it finishes loading. If the main document fails, the client hides both the
 * page and the loader and shows an error dialog. It also sets a flag so that a later finish
 * callback leaves the page hidden. The Back key steps through the WebView's history before it
 * closes the activity.
 */
package tech.quadatec.travelmatechina.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import tech.quadatec.travelmatechina.R;

public class BrowserActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar loader;
    /**
     * Set when the page fails and never cleared, so a later onPageFinished cannot reveal the page
     * over the error dialog.
     */
    private Boolean errorOnLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        this.loader = findViewById(R.id.BrowserActivityLoader);
        this.webView = findViewById(R.id.browserActivityWebView);

        Intent intent = getIntent();
        String targetUrl = intent.getStringExtra("url");

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload is called for any resource the page loads; only a failure of the
                // main document hides the page.
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images or scripts return here, so the page
                // stays visible and no dialog appears.
                if (!request.isForMainFrame()) return;

                webView.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);

                errorOnLoad = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
                builder.setTitle(getString(R.string.browser_error_title));
                builder.setMessage(getString(R.string.browser_error_message));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a main-frame error, the flag keeps the loader and page hidden even though
                // the finish callback still runs.
                if(!errorOnLoad) {
                    loader.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

        });
        // JavaScript is enabled before the load starts, so scripts run on the first page.
        webView.getSettings().setJavaScriptEnabled(true);

        // A zero-length url loads nothing, so neither callback runs and the views keep the
        // visibility the layout gives them.
        if(targetUrl.length() > 0)
            webView.loadUrl(targetUrl);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page in the WebView while there is one, and leaves the
        // activity only when the history is exhausted.
        if(webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
