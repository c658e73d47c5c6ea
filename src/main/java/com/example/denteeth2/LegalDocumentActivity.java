/*
 * Shows either the privacy notice or the terms from bundled HTML assets and returns an acceptance
 * only after the reader has reached the end. Both scroll events and page load call
 * updateScrollProgress, which drives the progress bar and sets reachedEnd. The page's checkbox
 * calls acceptDocument through the JavaScript bridge, and that method checks reachedEnd again on
 * the UI thread. It then either unticks the box and shows a message, or returns RESULT_OK with the
 * document type and closes.
 */
package com.example.denteeth2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public class LegalDocumentActivity extends AppCompatActivity {

    /**
     * This intent extra picks the document to show. Any value other than "privacy" shows the
     * terms.
     */
    public static final String EXTRA_DOCUMENT = "document_type";
    /**
     * This result extra carries "privacy" or "terms" back to the caller on acceptance.
     */
    public static final String EXTRA_ACCEPTED_DOCUMENT = "accepted_document";

    private WebView webView;
    private LinearProgressIndicator progressIndicator;
    private TextView progressText;
    private String documentType;
    /**
     * Once set, this flag stays true for the life of the activity, even if the user scrolls back
     * up.
     */
    private boolean reachedEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_document);

        documentType = getIntent().getStringExtra(EXTRA_DOCUMENT);
        // Normalising here means documentType is only ever "privacy" or "terms" for the rest of
        // the class.
        if (!"privacy".equals(documentType)) documentType = "terms";

        MaterialButton back = findViewById(R.id.btnLegalBack);
        TextView title = findViewById(R.id.txtLegalTitle);
        TextView subtitle = findViewById(R.id.txtLegalSubtitle);
        webView = findViewById(R.id.webLegalDocument);
        progressIndicator = findViewById(R.id.legalProgress);
        progressText = findViewById(R.id.txtLegalProgress);

        boolean privacy = "privacy".equals(documentType);
        title.setText(privacy ? "Privacy Notice & Consent" : "Terms & Conditions");
        subtitle.setText(privacy
                ? "Scroll through the complete privacy notice before giving consent."
                : "Scroll through the complete terms before agreeing.");
        back.setOnClickListener(v -> finish());

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // The asset pages must use the name "DeNTeethLegal" to reach acceptDocument.
        webView.addJavascriptInterface(new LegalAcceptanceBridge(), "DeNTeethLegal");
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Progress is computed after this callback returns. A content height that still
                // reads zero is ignored by the guard below.
                view.post(() -> updateScrollProgress());
            }
        });
        webView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> updateScrollProgress());
        webView.loadUrl(privacy
                ? "file:///android_asset/legal/privacy.html"
                : "file:///android_asset/legal/terms.html");
    }

    private void updateScrollProgress() {
        // Before the page is laid out its content height reads 0, which would count as the end.
        if (webView == null || webView.getContentHeight() == 0) return;
        // getContentHeight is in CSS pixels, so it is multiplied by the scale to compare it with
        // view pixels.
        float contentHeight = webView.getContentHeight() * webView.getScale();
        float viewportHeight = webView.getHeight();
        // Example: 3000px of content and a 1000px viewport leave 2000px to scroll, so scrollY 1500
        // gives 75%. The floor of 1 avoids dividing by zero when the content fits.
        float scrollableHeight = Math.max(1f, contentHeight - viewportHeight);
        float scrolledHeight = Math.max(0, webView.getScrollY());
        int progress = Math.min(100, Math.max(0, Math.round((scrolledHeight / scrollableHeight) * 100f)));
        // Content within 12px of the viewport height counts as fully shown, so short documents
        // read 100%.
        boolean noScrollNeeded = contentHeight <= viewportHeight + 12f;
        if (noScrollNeeded) progress = 100;

        progressIndicator.setProgressCompat(progress, true);
        // The end counts as reached once the viewport is within 28dp of the content bottom
        if (contentHeight <= viewportHeight + scrolledHeight + dp(28)) {
            // Example: at density 2, 28dp is 56px. With 3000px of content and a 1000px viewport,
            // the end counts as reached from scrollY 1944, since 1000 + 1944 + 56 = 3000.
            reachedEnd = true;
            progressIndicator.setProgressCompat(100, true);
            progressText.setText("End reached — use the checkbox at the bottom of the document.");
        } else {
            progressText.setText("Keep scrolling to continue • " + progress + "% read");
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Stopping and destroying the WebView here releases it, along with its JavaScript bridge,
        // when the activity goes away.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    private class LegalAcceptanceBridge {
        @JavascriptInterface
        public void acceptDocument() {
            // Bridge methods are called off the UI thread, so view access and setting the result
            // are moved onto it.
            runOnUiThread(() -> {
                // Recomputing from the current scroll position means the decision does not rely on
                // the last scroll callback having run.
                updateScrollProgress();
                if (!reachedEnd) {
                    webView.evaluateJavascript(
                            "var b=document.getElementById('acceptBox');if(b){b.checked=false;}"
                                    + "var m=document.getElementById('acceptMessage');if(m){m.style.display='block';"
                                    + "m.textContent='Please scroll to the end before accepting.';}",
                            null);
                    return;
                }

                Intent result = new Intent();
                result.putExtra(EXTRA_ACCEPTED_DOCUMENT, documentType);
                setResult(RESULT_OK, result);
                // The result is already set before the delay, so it reaches the caller when the
                // activity finishes 250 ms later.
                webView.postDelayed(() -> finish(), 250);
            });
        }
    }
}
