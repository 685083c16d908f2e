/*
 * Runs one wallet operation at a time in an offscreen WebView. start tears down any previous run
 * and loads a small page under a placeholder origin whose only script comes from an app asset;
 * once that page finishes, it calls window.walletOperation with the action, URI and invoice. The
 * script answers through the WalletResult bridge, or a 75-second timer fires first, and complete
 * hands the result to the callback on the main thread. view marks the current run, so bridge calls
 * and timers from a replaced run do nothing.
 */
package com.fenmeria.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;

final class WalletRuntime {
    private static final String ROOT = "https://wallet.lfl.invalid/";
    /**
     * Bridge methods are called off the main thread, so results are posted here before touching
     * the WebView or callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView view;
    private Callback callback;
    interface Callback { void done(JSONObject result); }

    void start(Context context, String action, String uri, String invoice,
               Callback done) {
        close(); callback = done;
        WebView web = view = new WebView(context);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void finish(final String json) {
                handler.post(() -> {
                    // Ignores results from a WebView that close or a newer start has already
                    // replaced.
                    if (web != view) return;
                    JSONObject result;
                    try { result = new JSONObject(json); }
                    catch (Exception e) { result = new JSONObject(); }
                    complete(result);
                });
            }
        }, "WalletResult");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                WebView v, WebResourceRequest r) {
                try {
                    // Only runtime.js is served, from the app asset; every other intercepted
                    // request gets an empty text response.
                    if ((ROOT + "runtime.js").equals(r.getUrl().toString())) {
                        return new WebResourceResponse("application/javascript", "utf-8",
                                context.getAssets().open("wallet-runtime.js"));
                    }
                } catch (IOException ignored) {}
                return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Fires only for the current view and the root page itself; JSONObject.quote makes
                // each argument a JavaScript string literal.
                if (v == view && ROOT.equals(url)) v.evaluateJavascript(
                        "window.walletOperation(" + JSONObject.quote(action) + ","
                        + JSONObject.quote(uri) + "," + JSONObject.quote(invoice)
                        + ")", null);
            }
            // Blocks every navigation, so the page stays on the root.
            @Override public boolean shouldOverrideUrlLoading(WebView v,
                WebResourceRequest r) { return true; }
        });
        // After 75 seconds without a result, the current run completes with an empty object.
        handler.postDelayed(() -> { if (view == web) complete(new JSONObject()); }, 75000);
        web.loadDataWithBaseURL(ROOT,
            "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src "
            + "'none'; script-src 'self'; connect-src "
            + (action.endsWith("Mutes") ? "'none'" : "wss:")
            + "; base-uri 'none'; form-action 'none'\">"
            + "<script src='/runtime.js'></script>", "text/html", "utf-8", null);
    }

    private void complete(JSONObject result) {
        // The callback is read before close clears it, so it is still delivered once the view is
        // gone.
        Callback done = callback; close();
        if (done != null) done.done(result);
    }

    void close() {
        // Also drops the pending timeout and any queued bridge result.
        handler.removeCallbacksAndMessages(null); callback = null;
        WebView web = view;
        if (web != null) { view = null; web.removeJavascriptInterface("WalletResult");
            web.stopLoading(); web.destroy(); }
    }
}
