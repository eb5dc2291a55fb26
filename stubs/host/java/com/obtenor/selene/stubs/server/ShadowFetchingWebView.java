// Stand-in for the system WebView's page loading (Robolectric's WebView loads nothing): an http(s)
// page is fetched for real, then the client hears what a WebView tells it: onReceivedError when
// the page could not be had, then (posted to the main thread) onPageStarted and onPageFinished.
// Nothing is drawn and no script runs ("javascript:" URLs are dropped).
package com.obtenor.selene.stubs.server;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowFetchingWebView extends ShadowWebView {
    @RealObject private WebView realView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            return;
        }
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            super.loadUrl(url, headers);
            return;
        }
        String error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            int code = connection.getResponseCode();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                while (in != null && in.read(new byte[8192]) >= 0) { }
            }
        } catch (IOException e) {
            error = e.toString();
        }
        WebViewClient client = getWebViewClient();
        if (error != null && client != null) {
            client.onReceivedError(realView, WebViewClient.ERROR_CONNECT, error, url);
        }
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, headers);
    }
}
