/*
 * Shows one WebView restricted to a set of https origins and bridges its pages to on-device
 * account signing, file picking, fullscreen video, microphone grants and a background voice-room
 * service. Every page start runs invalidatePage, which bumps a generation counter, closes the
 * message port and drops per-page state. Each finished /live/ page on an allowed origin gets an
 * injected bridge script and a fresh message channel. JSON requests arriving on that port are
 * dispatched by their "op" field to local signing, mute-list reads, an external signer, backend
 * proofs, a checkout dialog or a separate AccountActivity that hands results back through attach,
 * send and detach. Asynchronous replies recheck the port, the generation and the current origin
 * first, so answers meant for a page that has since changed are dropped.
 */
package com.fenmeria.live;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns the WebView, the per-page bridge state and the account hooks inherited
 * from AccountHostActivity; onCreate registers it in the shared current field, and onDestroy
 * clears that field only if it still points here.
 */
public final class WebViewActivity extends AccountHostActivity {
    private WebView web;
    /**
     * Account request waiting on either the Day Boost confirmation or AccountActivity; while it is
     * non-null, new bridge requests are answered with "Another request is open."
     */
    private JSONObject request;
    /**
     * AccountActivity attached to the pending request; attach sets it, and detach or
     * invalidatePage clears it together with request.
     */
    private AccountActivity dialog;
    /**
     * Bridge script read from assets once in onCreate; connect substitutes its placeholders on
     * every page.
     */
    private String script;
    /**
     * Two asset scripts joined by a newline; injected both at commit and at finish, so they run
     * twice per load and must tolerate a second evaluation.
     */
    private String pageGestures;
    private FrameLayout viewport;
    /**
     * Non-null only between showFullscreenVideo and hideFullscreenVideo, and always set together
     * with fullscreenCallback.
     */
    private View fullscreenVideo;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Pending WebView chooser callback; finishFileSelection clears it before answering, so each
     * callback is answered at most once.
     */
    private ValueCallback<Uri[]> filesCallback;
    private boolean multipleFiles;
    /**
     * Last request code issued for the picker; chooseFiles advances it before every launch, so the
     * first code used is 60001 and codes cycle up to 65534.
     */
    private int filesCode = 60000;
    private final AndroidSigner externalSigner = new AndroidSigner(this);
    /**
     * Last status-bar state actually applied; updateVideoBars compares against it, and the insets
     * listener reads it to choose the top padding.
     */
    private boolean statusBarHidden;
    /**
     * One of off, portrait, landscape or auto, set by a page message; invalidatePage resets it to
     * off for every new page.
     */
    private String videoMode = "off";
    /**
     * Allows at most one mute-list read at a time; every exit path of readMuteList's request
     * clears it.
     */
    private boolean mutePending;
    /**
     * Origin strings in the exact form origin() returns, filled from the intent extra plus one
     * fixed origin; trusted() is a plain membership test against this set.
     */
    private final Set<String> origins = new HashSet<>();
    /**
     * Incremented on every page start; connect captures the value, so callbacks created for an
     * earlier page see a mismatch and stop.
     */
    private int generation;
    /**
     * Set only after the current page has been granted audio capture; stage mode requires it, and
     * invalidatePage clears it.
     */
    private boolean pageMicGranted;
    private AlertDialog micDialog;
    private PermissionRequest microphone;
    /**
     * off, stage or audience; it changes only after the service start call returns without
     * throwing, or when stopRoomService resets it.
     */
    private String roomMode = "off";
    /**
     * elapsedRealtime of the last accepted stage or audience roomState message; roomTick uses it
     * as a watchdog.
     */
    private long lastRoomReply;
    private WebMessagePort port;
    /**
     * Start URL from the launching intent with lfl_device_account=1 appended; also the target for
     * the home intent link.
     */
    private Uri home;
    /**
     * True between onStart and onStop; decides which room event roomTick fires and whether a room
     * service may start.
     */
    private boolean visible;
    private final Handler roomHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls the page every 5 seconds while a room mode is active and stops the service once the
     * page has been silent for more than 45 seconds. For example, with a last reply at 100000 ms,
     * a tick at 145001 ms sees a gap of 45001 ms and stops.
     */
    private final Runnable roomTick = new Runnable() {
        @Override
        public void run() {
            if ("off".equals(roomMode)) {
                return;
            }
            if (SystemClock.elapsedRealtime() - lastRoomReply > 45000) {
                stopRoomService();
                return;
            }
            // The page is expected to answer either event with a roomState message, which
            // refreshes lastRoomReply through updateRoomService.
            String event = visible ? "lfl:room-state-query" : "lfl:room-background-tick";
            web.evaluateJavascript(
                    "window.dispatchEvent(new Event('" + event + "'))", null);
            // Reschedules only on this path, so the ticking ends once the mode is off or the
            // watchdog has fired.
            roomHandler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Request codes above 60000 belong to the file picker; the rest go to the external signer.
        if (code > 60000) {
            // Only the most recently issued code is accepted; a result for an older chooser is
            // ignored and leaves the pending callback untouched.
            if (code == filesCode && filesCallback != null) {
                // LinkedHashSet keeps the picker's order and drops a Uri that appears both as
                // getData and inside ClipData.
                LinkedHashSet<Uri> files = new LinkedHashSet<>();
                if (result == RESULT_OK && data != null) {
                    addPickedFile(files, data.getData());
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        // In single mode the loop stops as soon as one file has been collected, so
                        // at most one Uri is returned.
                        for (int index = 0; index < clip.getItemCount() && (multipleFiles || files.isEmpty()); index++) {
                            addPickedFile(files, clip.getItemAt(index).getUri());
                        }
                    }
                }
                // An empty result is reported as null, which ends the chooser with no files.
                finishFileSelection(files.isEmpty() ? null : files.toArray(new Uri[0]));
            }
            return;
        }
        externalSigner.result(code, result, data);
    }

    /**
     * Copies the callback and clears the field before invoking it, so a re-entrant chooser call
     * cannot receive this answer twice.
     */
    private void finishFileSelection(Uri[] files) {
        ValueCallback<Uri[]> callback = filesCallback;
        filesCallback = null;
        if (callback != null) {
            callback.onReceiveValue(files);
        }
    }

    /**
     * Keeps only content URIs served by another app's provider that this process can read; a URI
     * from this app's own provider is dropped.
     */
    private void addPickedFile(Set<Uri> files, Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null) {
            return;
        }
        ProviderInfo provider = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        if (provider != null && provider.applicationInfo.uid == android.os.Process.myUid()) {
            return;
        }
        int access = checkUriPermission(
                uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (access == PackageManager.PERMISSION_GRANTED) {
            files.add(uri);
        }
    }

    /**
     * Always returns true, because every path either answers the callback itself or leaves it
     * pending on the launched picker.
     */
    private boolean chooseFiles(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Answers any chooser still pending with null before taking the new one, so at most one
        // callback is ever held.
        finishFileSelection(null);
        filesCallback = callback;
        Uri page = web.getUrl() == null ? null : Uri.parse(web.getUrl());
        multipleFiles = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        // Rejects unless the current page is on an allowed origin under /live/ and the mode is
        // open or open-multiple; other modes, such as save, get null right away.
        if (page == null || !trusted(page) || page.getPath() == null || !page.getPath().startsWith("/live/")
                || !multipleFiles
                && params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN) {
            finishFileSelection(null);
            return true;
        }
        // Accept entries are split on commas and lowercased; an extension is mapped to a MIME
        // type, and anything without a slash is dropped. For example, "image/png, .pdf" yields
        // image/png and application/pdf.
        Set<String> types = new LinkedHashSet<>();
        for (String accept : params.getAcceptTypes()) {
            for (String raw : accept.split(",")) {
                String type = raw.trim().toLowerCase(Locale.ROOT);
                if (type.startsWith(".")) {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
                }
                if (type != null && type.contains("/")) {
                    types.add(type);
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(types.size() == 1 ? types.iterator().next() : "*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multipleFiles);
        // The explicit type list is added only when it has more than one entry and no wildcard
        // among them.
        if (types.size() > 1 && !types.contains("*/*")) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        // Wraps from 65534 back to 60001, which keeps every code above the 60000 split used in
        // onActivityResult.
        int requestCode = filesCode == 65534 ? 60001 : filesCode + 1;
        filesCode = requestCode;
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException error) {
            finishFileSelection(null);
            Toast.makeText(this, "No file picker is available.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    String allowChat(String host, String actor, String room) {
        return new DeviceAccount(this).rememberChat(host, actor, room);
    }

    @Override
    boolean allowsChat(String host, String actor, String room, String grant) {
        return new DeviceAccount(this).permitsChat(host, actor, room, grant);
    }

    /**
     * Hides the status bar in landscape while fullscreen video shows; otherwise landscape mode
     * always hides it, auto hides it only in landscape, and off or portrait show it.
     */
    private void updateVideoBars() {
        int orientation = getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean hide = fullscreenVideo != null
                ? landscape
                : "landscape".equals(videoMode) || "auto".equals(videoMode) && landscape;
        // Returns early when nothing changes, so repeated configuration callbacks cost nothing.
        if (hide == statusBarHidden) {
            return;
        }
        statusBarHidden = hide;
        if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (hide) {
                controller.hide(WindowInsets.Type.statusBars());
            } else {
                controller.show(WindowInsets.Type.statusBars());
            }
            // On API 30 and above the navigation bars are shown again on every change, so only the
            // status bar is ever hidden.
            controller.show(WindowInsets.Type.navigationBars());
        } else if (hide) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The insets listener computes the top padding from statusBarHidden, so it has to be run
        // again after the flag changes.
        viewport.requestApplyInsets();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateVideoBars();
    }

    private void showFullscreenVideo(View view, WebChromeClient.CustomViewCallback callback) {
        // A second custom view while one is already shown is declined at once through its own
        // callback.
        if (fullscreenVideo != null) {
            callback.onCustomViewHidden();
            return;
        }
        fullscreenVideo = view;
        fullscreenCallback = callback;
        view.setBackgroundColor(Color.BLACK);
        viewport.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // INVISIBLE rather than GONE keeps the WebView's layout in place under the video.
        web.setVisibility(View.INVISIBLE);
        updateVideoBars();
        view.requestFocus();
        viewport.requestApplyInsets();
    }

    /**
     * Removes the view and clears the field before updateVideoBars, so bar visibility is computed
     * for the non-video state; the WebView callback is told last.
     */
    private void hideFullscreenVideo() {
        View view = fullscreenVideo;
        if (view == null) {
            return;
        }
        viewport.removeView(view);
        fullscreenVideo = null;
        updateVideoBars();
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        web.setVisibility(View.VISIBLE);
        viewport.requestApplyInsets();
        callback.onCustomViewHidden();
    }

    /**
     * Always cancels the tick, but stops the service only when a mode was active, so calling it
     * when already off is harmless.
     */
    private void stopRoomService() {
        roomHandler.removeCallbacks(roomTick);
        if (!"off".equals(roomMode)) {
            stopService(new Intent(this, VoiceRoomService.class));
        }
        roomMode = "off";
    }

    /**
     * Mode strings other than off, stage or audience are ignored. Any stage or audience message
     * refreshes the watchdog, even when the mode is unchanged.
     */
    private void updateRoomService(String mode, String host) {
        if ("off".equals(mode)) {
            stopRoomService();
            return;
        }
        if (!"stage".equals(mode) && !"audience".equals(mode)) {
            return;
        }
        lastRoomReply = SystemClock.elapsedRealtime();
        if (mode.equals(roomMode)) {
            return;
        }
        boolean stage = "stage".equals(mode);
        // A new room service starts only while visible; an audience switch from a running service may happen in background.
        if ((stage || "off".equals(roomMode)) && !visible
                || stage && (!pageMicGranted || checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        Intent intent = new Intent(this, VoiceRoomService.class)
                .putExtra("stage", stage)
                .putExtra("host", host);
        try {
            // From API 26 onward a foreground-service start is used; older versions use a plain
            // start.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            roomMode = mode;
            roomHandler.removeCallbacks(roomTick);
            roomHandler.postDelayed(roomTick, 5000);
        } catch (IllegalStateException | SecurityException error) {
            Toast.makeText(this, "Background Voice Room audio is unavailable.", Toast.LENGTH_SHORT).show();
        }
    }

    private static String origin(Uri uri) {
        if (uri == null || !"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443 || uri.getHost() == null) {
            return "";
        }
        return "https://" + uri.getHost();
    }

    private boolean trusted(Uri uri) {
        return origins.contains(origin(uri));
    }

    /**
     * True only when the WebView's current URL is on an allowed origin and that origin equals
     * expected; callbacks use it to confirm they are still answering the same site.
     */
    private boolean currentOrigin(String expected) {
        return web.getUrl() != null && trusted(Uri.parse(web.getUrl()))
                && expected.equals(origin(Uri.parse(web.getUrl())));
    }

    /**
     * Reads the whole asset as UTF-8; a missing or unreadable asset becomes an
     * IllegalStateException, which ends onCreate.
     */
    private String readScript(String name) {
        try (InputStream input = getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Requiring url to equal the view's current URL drops callbacks for a page the view has
     * already left, as well as off-origin pages and pages outside /live/.
     */
    private boolean currentLflPage(WebView view, String url) {
        Uri parsed = Uri.parse(url);
        return url.equals(view.getUrl()) && trusted(parsed)
                && parsed.getPath() != null && parsed.getPath().startsWith("/live/");
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The launching intent must carry a data URI, which becomes home.
        home = getIntent().getData().buildUpon()
                .appendQueryParameter("lfl_device_account", "1")
                .build();
        ArrayList<String> trustedOrigins = getIntent().getStringArrayListExtra("origins");
        if (trustedOrigins != null) {
            origins.addAll(trustedOrigins);
        }
        // This origin is always allowed, even if the intent extra is missing.
        origins.add("https://live.streamhost.example");
        // Without an allowed home the activity finishes before any WebView exists, which is why
        // later lifecycle methods check web for null.
        if (!trusted(home)) {
            Toast.makeText(this, "Home is unavailable in the verified directory.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        script = readScript("device-bridge.js");
        pageGestures = readScript("pull-refresh.js") + "\n" + readScript("back-scroll.js");
        viewport = new FrameLayout(this);
        web = new WebView(this);
        viewport.addView(web);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            // Pads the container by the system bars, the display cutout and the IME. While the
            // status bar is hidden, the top padding comes only from the navigation and IME insets,
            // so content extends into the status area.
            viewport.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                int top = statusBarHidden
                        ? insets.getInsets(WindowInsets.Type.navigationBars()
                        | WindowInsets.Type.ime()).top
                        : bars.top;
                view.setPadding(bars.left, top, bars.right, bars.bottom);
                // Returning CONSUMED stops the WebView from applying the same insets a second
                // time.
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(viewport);
        viewport.requestApplyInsets();
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are disabled and mixed content is refused, so pages load only over
        // the schemes the navigation rules allow.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Custom-scheme links are handled before the frame check, so they never load in
                // any frame.
                if ("amethyst".equals(request.getUrl().getScheme())) {
                    openAmethyst(request.getUrl(), request.hasGesture());
                    return true;
                }
                if (request.isForMainFrame()) {
                    return navigate(request.getUrl(), request.hasGesture());
                }
                // Sub-frames may load only https, about, blob and data; returning true cancels
                // everything else.
                return !Arrays.asList("https", "about", "blob", "data")
                        .contains(request.getUrl().getScheme());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The legacy overload has no gesture information and treats every navigation as
                // user-initiated.
                return navigate(Uri.parse(url), true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Every page start tears down the previous page's state, including its port and
                // generation, before anything else runs.
                invalidatePage();
                if (!trusted(Uri.parse(url))) {
                    // Stops a load on any origin outside the set, including one reached by a
                    // redirect that skipped shouldOverrideUrlLoading.
                    view.stopLoading();
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (currentLflPage(view, url)) {
                    view.evaluateJavascript(pageGestures, null);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the finished load opens the bridge; connect runs once per page, after the
                // gesture scripts.
                if (currentLflPage(view, url)) {
                    view.evaluateJavascript(pageGestures, null);
                    connect(Uri.parse(url));
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    WebChromeClient.FileChooserParams params) {
                return chooseFiles(callback, params);
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                showFullscreenVideo(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideFullscreenVideo();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                askMicrophone(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // A canceled request is cleared without deny, since it is no longer live.
                if (microphone == request) {
                    clearMic(false);
                }
            }
        });
        current = this;
        // restoreState returns null when nothing could be restored, and then home is loaded fresh.
        if (state == null || web.restoreState(state) == null) {
            web.loadUrl(home.toString());
        }
    }

    /**
     * Opens the external app only for a user gesture from an allowed page. The payload must be one
     * of the five listed prefixes, followed by "1" and characters from the regex's set, at most
     * 8192 characters long and without a fragment.
     */
    private void openAmethyst(Uri uri, boolean gesture) {
        if (!gesture || web.getUrl() == null || !trusted(Uri.parse(web.getUrl()))) {
            return;
        }
        String part = uri.getEncodedSchemeSpecificPart();
        if (uri.getFragment() != null || part == null || part.length() > 8192
                || !part.matches("(?:npub|nprofile|note|nevent|naddr)1[023456789acdefghjklmnpqrstuvwxyz]+")) {
            return;
        }
        // Pinning the package keeps the intent from reaching any other handler of the scheme.
        Intent request = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage("com.vitorpamplona.amethyst");
        try {
            startActivity(request);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Install Amethyst to open this link.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returning false lets the WebView load the URI; true cancels it. Checks run in order: the
     * custom scheme, the one APK link, allowed origins, the home intent link, and finally external
     * schemes.
     */
    private boolean navigate(Uri uri, boolean userGesture) {
        if ("amethyst".equals(uri.getScheme())) {
            openAmethyst(uri, userGesture);
            return true;
        }
        // The APK URL never loads in the WebView; with a gesture it is handed to another app.
        if ("https://live.streamhost.example/files/android/live-app.apk".equals(uri.toString())) {
            if (userGesture) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException error) {
                    Toast.makeText(this, "Open the LFL download link in a browser to save the APK.",
                            Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        if (trusted(uri)) {
            String path = uri.getPath();
            // Cross-origin /live/ links are reloaded with three markers added. For example, from
            // origin A, a link to B's /live/x loads /live/x?lfl_android_home=<home
            // host>&lfl_android_app=live&lfl_device_account=1, and because lfl_android_home is
            // then present, that URL is not rewritten again.
            if (web.getUrl() != null && path != null && path.startsWith("/live/")
                    && !origin(uri).equals(origin(Uri.parse(web.getUrl())))
                    && uri.getQueryParameter("lfl_android_home") == null) {
                web.loadUrl(uri.buildUpon()
                        .appendQueryParameter("lfl_android_home", home.getHost())
                        .appendQueryParameter("lfl_android_app", "live")
                        .appendQueryParameter("lfl_device_account", "1")
                        .build().toString());
                return true;
            }
            // Same-origin links and already-marked links load normally.
            return false;
        }
        // This one intent link returns to home instead of leaving the app.
        if (userGesture && "intent".equals(uri.getScheme())
                && uri.toString().startsWith("intent://open#Intent;scheme=lfl-home;")) {
            web.loadUrl(home.toString());
            return true;
        }
        // https, mailto, lightning and nostr links open in another app only after a gesture; all
        // other schemes are blocked without any message.
        if (userGesture && Arrays.asList("https", "mailto", "lightning", "nostr")
                .contains(uri.getScheme())) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    /**
     * Exact path matches only, so a trailing-slash or index-file variant not listed here does not
     * count.
     */
    private static boolean isLivePage(String path) {
        return "/live/".equals(path) || "/live/index.php".equals(path);
    }

    private static boolean isTopupPage(String path) {
        return "/live/top-up/".equals(path) || "/live/top-up/index.html".equals(path);
    }

    private static boolean connectPage(String path) {
        return Arrays.asList(
                "/live/profile/", "/live/profile/index.php",
                "/live/notepad/network/", "/live/notepad/network/index.html").contains(path);
    }

    /**
     * Wallet-capable pages are upload.php views carrying src or id without dl or t, 64-hex media
     * paths, live, top-up, connect and admin pages, and a fixed set of directories.
     */
    private static boolean walletPage(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        if ("/live/api/upload.php".equals(path)) {
            return !uri.getQueryParameterNames().contains("dl")
                    && !uri.getQueryParameterNames().contains("t")
                    && (uri.getQueryParameter("src") != null || uri.getQueryParameter("id") != null);
        }
        if (path.matches("/live/media/[a-fA-F0-9]{64}")) {
            return true;
        }
        if (isLivePage(path) || isTopupPage(path) || connectPage(path) || path.startsWith("/live/admin/")) {
            return true;
        }
        // Strips a trailing index file so it matches the directory list; for example,
        // /live/zap/index.html becomes /live/zap/.
        if (path.endsWith("/index.html") || path.endsWith("/index.php")) {
            path = path.substring(0, path.lastIndexOf('/') + 1);
        }
        return Arrays.asList(
                "/live/notepad/notes-feed/", "/live/notepad/notes/",
                "/live/notepad/media-feed/", "/live/notepad/media/",
                "/live/notepad/favorites/", "/live/notepad/search/",
                "/live/notepad/pulse/", "/live/notepad/voice-room/", "/live/nostr/note/",
                "/live/nostr/notes-network/", "/live/nostr/media-network/",
                "/live/nostr/live-network/", "/live/sidebar/", "/live/sidebar/chat/",
                "/live/zap/").contains(path);
    }

    /**
     * Checks backend and Day Boost requests; every rejection is an IllegalArgumentException whose
     * message the caller forwards to the page. Day Boost is confirmed by the user first, and the
     * other operations are signed at once.
     */
    private void backendRequest(JSONObject message, String host, WebMessagePort replyPort,
                                Set<String> serviceProviders) throws Exception {
        String expected = message.getString("expected");
        Bundle owners = getIntent().getBundleExtra("verifiedOwners");
        String page = Uri.parse(web.getUrl()).getPath();
        String operation = message.getString("op");
        boolean boost = operation.equals("dayBoost");
        // dayBoost needs a live page and any recorded owner for the host. backendRead and
        // backendTopup need an admin or top-up page and an expected key equal to that owner.
        if ((boost ? !isLivePage(page)
                : page == null || !page.startsWith("/live/admin/") && !isTopupPage(page))
                || owners == null || owners.getString(host) == null
                || !boost && !expected.equals(owners.getString(host))) {
            throw new IllegalArgumentException("Backend reads require the verified instance owner. Reopen LFL to refresh the directory.");
        }
        AccountEvent event = new AccountEvent(message.getJSONObject("event"), host, operation);
        // The pubkey inside the boost event's JSON content must be the recorded owner.
        if (boost && !owners.getString(host).equals(new JSONObject(event.content).getString("pubkey"))) {
            throw new IllegalArgumentException("Wrong Stream Days beneficiary.");
        }
        // The host of the event's "u" tag must be one of the service providers that connect
        // collected from the page.
        if (!boost && !serviceProviders.contains(Uri.parse(event.one("u")).getHost())) {
            throw new IllegalArgumentException("Unknown instance backend.");
        }
        if (boost) {
            // Storing the message in request blocks other bridge requests until finishBoostProof
            // runs.
            request = message;
            int days = new JSONObject(event.content).getInt("days");
            new AlertDialog.Builder(this)
                    .setTitle("Confirm Day Boost identity")
                    .setMessage("Use your Nostr profile to request " + days
                            + (days == 1 ? " Stream Day" : " Stream Days")
                            + " for " + Uri.parse(host).getHost() + "?")
                    .setPositiveButton("Continue",
                            (dialog, which) -> finishBoostProof(message, host, replyPort, event, true))
                    .setNegativeButton("Cancel",
                            (dialog, which) -> finishBoostProof(message, host, replyPort, event, false))
                    .setOnCancelListener(dialog -> finishBoostProof(message, host, replyPort, event, false))
                    .show();
            return;
        }
        signInvoiceProof(message, host, replyPort, event);
    }

    private void finishBoostProof(JSONObject message, String host, WebMessagePort replyPort,
                                  AccountEvent event, boolean confirmed) {
        // Drops the answer if the port was replaced, another request took over or the origin
        // changed; in those cases request is left for its own owner.
        if (replyPort != port || request != message || !currentOrigin(host)) {
            return;
        }
        request = null;
        try {
            if (!confirmed) {
                throw new IllegalArgumentException("Cancelled.");
            }
            signInvoiceProof(message, host, replyPort, event);
        } catch (Exception error) {
            try {
                replyPort.postMessage(new WebMessage(new JSONObject()
                        .put("id", message.getString("id"))
                        .put("error", confirmed ? "Could not sign the Day Boost request."
                                : error.getMessage()).toString()));
            } catch (JSONException ignored) {
            }
        }
    }

    private void signInvoiceProof(JSONObject message, String host, WebMessagePort replyPort,
                                  AccountEvent event) throws Exception {
        String expected = message.getString("expected");
        // The key must derive to the expected pubkey; the copy is zeroed in finally whether
        // signing succeeds or not.
        byte[] secret = signingKey(host, expected, message);
        try {
            if (secret == null || !expected.equals(DeviceAccount.pubkey(secret))) {
                throw new IllegalArgumentException("Reconnect your device signing key.");
            }
            replyPort.postMessage(new WebMessage(new JSONObject()
                    .put("id", message.getString("id"))
                    .put("signed", event.sign(secret)).toString()));
        } finally {
            if (secret != null) {
                Arrays.fill(secret, (byte) 0);
            }
        }
    }

    /**
     * Opens a separate WebView in a dialog and posts the event as form field "request",
     * URL-encoded JSON. Only the day-boost path on the engine origin loads inside; main-frame
     * loads on the two payment origins open in another app and close the sheet; every other
     * navigation is blocked.
     */
    private void showDayCheckout(JSONObject message) {
        WebView checkout = new WebView(this);
        checkout.getSettings().setJavaScriptEnabled(true);
        checkout.getSettings().setAllowFileAccess(false);
        checkout.getSettings().setAllowContentAccess(false);
        checkout.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        AlertDialog sheet = new AlertDialog.Builder(this)
                .setTitle("Stream Days checkout")
                .setView(checkout)
                .setNegativeButton("Close", null)
                .create();
        checkout.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (origin(uri).equals("https://engine.streamhost.example")
                        && "/streamdays/day-boost/".equals(uri.getPath())) {
                    return false;
                }
                if (request.isForMainFrame() && Arrays.asList(
                        "https://btcpay.streamhost.example",
                        "https://btcpay.payhost.example").contains(origin(uri))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        sheet.dismiss();
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(WebViewActivity.this,
                                "No browser available for checkout.", Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });
        // Dismissal destroys the sheet's WebView, so each checkout gets a new one.
        sheet.setOnDismissListener(dialog -> {
            checkout.stopLoading();
            checkout.destroy();
        });
        sheet.show();
        try {
            String body = "request=" + URLEncoder.encode(message.toString(), "UTF-8");
            checkout.postUrl(
                    "https://engine.streamhost.example/streamdays/day-boost/",
                    body.getBytes(StandardCharsets.UTF_8));
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Injects the bridge with a fresh nonce and page flags, reads back the page's service
     * providers, then opens a message channel and posts the nonce with the page's end of it.
     */
    private void connect(Uri page) {
        int pageGeneration = generation;
        String host = origin(page);
        // 32 random bytes in hex; the page receives them alongside the port.
        String nonce = DeviceAccount.hex(DeviceAccount.random32());
        // The script's final expression hands back the page's service provider list.
        String setup = script
                .replace("__LFL_NONCE__", JSONObject.quote(nonce))
                .replace("__LFL_WALLET_PAGE__", Boolean.toString(walletPage(page)))
                .replace("__LFL_CONNECT_PAGE__", Boolean.toString(connectPage(page.getPath())))
                + "\nArray.isArray(window.LFL_CONFIG?.serviceProviders) ? window.LFL_CONFIG.serviceProviders : []";
        web.evaluateJavascript(setup, value -> {
            Set<String> serviceProviders = new HashSet<>();
            try {
                JSONArray array = new JSONArray(value);
                for (int index = 0; index < array.length(); index++) {
                    String entry = array.optString(index).trim().toLowerCase(Locale.ROOT);
                    if (!entry.startsWith("https://") && !entry.startsWith("http://")) {
                        entry = "https://" + entry;
                    }
                    Uri providerUri = Uri.parse(entry);
                    if (providerUri.getHost() != null) {
                        serviceProviders.add(providerUri.getHost());
                    }
                }
            } catch (JSONException ignored) {
            }
            // Stops if another page started or the origin changed while the script ran.
            if (pageGeneration != generation || !currentOrigin(host)) {
                return;
            }
            // The previous channel is closed so only the newest port is ever answered.
            if (port != null) {
                port.close();
            }
            WebMessagePort[] ports = web.createWebMessageChannel();
            port = ports[0];
            port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort replyPort, WebMessage reply) {
                    // Each message rechecks the port, the generation and the origin, because the
                    // callback outlives page changes.
                    if (replyPort != port || pageGeneration != generation || !currentOrigin(host)) {
                        return;
                    }
                    String body = reply.getData();
                    boolean mediaPage = Arrays.asList(
                            "/live/notepad/media/",
                            "/live/notepad/media/index.html").contains(page.getPath());
                    // Messages above 540672 characters are dropped without a reply.
                    if (body == null || body.length() > 540672) {
                        return;
                    }
                    try {
                        JSONObject message = new JSONObject(body);
                        if ("videoMode".equals(message.optString("op"))) {
                            String path = page.getPath();
                            String mode = message.optString("mode");
                            // Video mode is accepted only on live pages, upload.php, and
                            // media-hash paths, with an optional trailing slash here, and only for
                            // the four known modes.
                            if ((isLivePage(path)
                                    || "/live/api/upload.php".equals(path)
                                    || path != null && path.matches("/live/media/[0-9a-fA-F]{64}/?"))
                                    && Arrays.asList("off", "portrait", "landscape", "auto").contains(mode)) {
                                videoMode = mode;
                                updateVideoBars();
                            }
                            return;
                        }
                        if ("roomState".equals(message.optString("op"))) {
                            if (Arrays.asList(
                                    "/live/notepad/voice-room/",
                                    "/live/notepad/voice-room/index.html").contains(page.getPath())) {
                                // Passes the bare host of the page to the service, not the origin
                                // string.
                                updateRoomService(message.optString("mode"), page.getHost());
                            }
                            return;
                        }
                        String id = message.getString("id");
                        // Requires a 32-character lowercase hex id and a known op; anything else
                        // is dropped without a reply, since there is no valid id to answer.
                        if (!id.matches("[0-9a-f]{32}") || !Arrays.asList(
                                "readMutes", "externalMutes", "externalKey", "externalSign",
                                "manage", "login", "sign", "viewerPresence", "connectEvent",
                                "ownerMedia", "backendRead", "backendTopup", "dayBoost",
                                "dayCheckout", "payNote", "walletStatus").contains(message.getString("op"))) {
                            return;
                        }
                        boolean mediaRequest = "ownerMedia".equals(message.optString("op"));
                        boolean muteRead = Arrays.asList("readMutes", "externalMutes").contains(message.optString("op"));
                        // ownerMedia is allowed only on the media page. Every other op except the
                        // two mute reads is limited to 24576 characters.
                        if (mediaRequest && !mediaPage || !mediaRequest && !muteRead && body.length() > 24576) {
                            replyPort.postMessage(new WebMessage(new JSONObject()
                                    .put("id", id).put("error", "Invalid account request for this page.").toString()));
                            return;
                        }
                        // Only one account request, external-signer call or boost confirmation may
                        // be open at a time.
                        if (request != null || externalSigner.busy()) {
                            replyPort.postMessage(new WebMessage(new JSONObject()
                                    .put("id", id).put("error", "Another request is open.").toString()));
                            return;
                        }
                        if (muteRead) {
                            readMuteList(host, message, response -> {
                                if (replyPort != port || pageGeneration != generation || !currentOrigin(host)) {
                                    return;
                                }
                                replyPort.postMessage(new WebMessage(response.toString()));
                            }, () -> replyPort == port && pageGeneration == generation && currentOrigin(host));
                            return;
                        }
                        if ("externalKey".equals(message.optString("op")) || "externalSign".equals(message.optString("op"))) {
                            externalSigner.start(host, message, response -> {
                                if (replyPort != port || pageGeneration != generation || !currentOrigin(host)) {
                                    return;
                                }
                                replyPort.postMessage(new WebMessage(response.toString()));
                            });
                            return;
                        }
                        if ("viewerPresence".equals(message.optString("op"))) {
                            JSONObject response = new JSONObject().put("id", id);
                            byte[] secret = null;
                            try {
                                // Viewer presence is signed only on live pages, with the session
                                // key or the saved key allowed by a presence grant. Every failure
                                // collapses into one error, and the key copy is zeroed in finally.
                                if (!isLivePage(Uri.parse(web.getUrl()).getPath())) {
                                    throw new IllegalArgumentException();
                                }
                                AccountEvent event = new AccountEvent(message.getJSONObject("event"), host, "viewerPresence");
                                String expected = message.getString("expected");
                                secret = DeviceAccount.session(host, message.optString("session"));
                                DeviceAccount account = new DeviceAccount(WebViewActivity.this);
                                if (secret == null && account.permitsPresence(host, expected, message.optString("presenceGrant"))) {
                                    secret = account.saved();
                                }
                                if (secret == null || !DeviceAccount.pubkey(secret).equals(expected)) {
                                    throw new IllegalArgumentException();
                                }
                                response.put("signed", event.sign(secret));
                            } catch (Exception error) {
                                response.put("error", "Viewer presence requires a device sign-in on this instance.");
                            } finally {
                                if (secret != null) {
                                    Arrays.fill(secret, (byte) 0);
                                }
                            }
                            replyPort.postMessage(new WebMessage(response.toString()));
                            return;
                        }
                        if ("connectEvent".equals(message.optString("op"))
                                && !connectPage(page.getPath())) {
                            // Thrown JSONExceptions land in the outer catch, so the page gets no
                            // reply for these rejections.
                            throw new JSONException("Wrong Connect page");
                        }
                        if ("dayCheckout".equals(message.optString("op"))) {
                            if (!isLivePage(page.getPath())) {
                                throw new JSONException("Wrong checkout page");
                            }
                            // Only the event object is posted to checkout; the reply reports that
                            // the sheet opened, not any payment outcome.
                            showDayCheckout(message.getJSONObject("event"));
                            replyPort.postMessage(new WebMessage(new JSONObject()
                                    .put("id", id)
                                    .put("opened", true).toString()));
                            return;
                        }
                        if (Arrays.asList("backendRead", "backendTopup", "dayBoost")
                                .contains(message.optString("op"))) {
                            try {
                                backendRequest(message, host, replyPort, serviceProviders);
                            } catch (Exception error) {
                                replyPort.postMessage(new WebMessage(new JSONObject()
                                        .put("id", id)
                                        .put("error", error.getMessage() == null
                                                ? "Invalid backend request." : error.getMessage()).toString()));
                            }
                            return;
                        }
                        if ("walletStatus".equals(message.optString("op"))
                                || "payNote".equals(message.optString("op"))) {
                            DeviceAccount account = new DeviceAccount(WebViewActivity.this);
                            String expected = message.optString("expected");
                            // Connected means a wallet exists for the key and that key is either
                            // the saved device key or bound to the external signer.
                            boolean connected = account.hasWallet(expected) && (expected.equals(
                                    account.savedPublicKey()) || externalSigner.bound(host, expected));
                            if ("walletStatus".equals(message.optString("op"))) {
                                replyPort.postMessage(new WebMessage(new JSONObject()
                                        .put("id", id).put("connected", connected).toString()));
                                return;
                            }
                            // payNote goes on to signing only when connected and on a wallet page;
                            // walletStatus has already replied above.
                            if (!connected || !walletPage(page)) {
                                replyPort.postMessage(new WebMessage(new JSONObject()
                                        .put("id", id)
                                        .put("error", "Open this payment using your connected device account.")
                                        .toString()));
                                return;
                            }
                        }
                        // A null result means the request needs explicit approval, so it is stored
                        // and AccountActivity is opened with the host and id; that activity later
                        // calls attach.
                        JSONObject signed = approvedRequest(message, host);
                        if (signed != null) {
                            replyPort.postMessage(new WebMessage(new JSONObject()
                                    .put("id", id).put("signed", signed).toString()));
                        } else {
                            // Signer settings are offered only for manage requests that ask for
                            // them and whose key is bound to the external signer.
                            message.put("signerSettings", "manage".equals(message.optString("op"))
                                    && message.optBoolean("signerSettings")
                                    && externalSigner.bound(host, message.optString("expected")));
                            request = message;
                            Uri account = new Uri.Builder()
                                    .scheme("lfl-account").authority("open")
                                    .appendQueryParameter("host", page.getHost())
                                    .appendQueryParameter("id", id).build();
                            startActivity(new Intent(WebViewActivity.this, AccountActivity.class).setData(account));
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
            web.postWebMessage(new WebMessage(nonce, new WebMessagePort[]{ports[1]}), Uri.parse(host));
        });
    }

    /**
     * Reads or verifies a signed mute list, at most one at a time. The event must be kind 10000 by
     * the expected 64-hex author, and external reads need a key bound to the external signer.
     * Consent is remembered per host and author.
     */
    private void readMuteList(
            String host,
            JSONObject message,
            AndroidSigner.Reply reply,
            CurrentPage current) throws JSONException {
        String id = message.getString("id");
        String author = message.getString("expected");
        JSONObject event = message.getJSONObject("event");
        boolean external = "externalMutes".equals(message.getString("op"));
        JSONObject error = new JSONObject().put("id", id).put("error",
                "Private mute list access was declined or the signed list could not be verified.");
        if (mutePending || event.optInt("kind") != 10000 || !author.equals(event.optString("pubkey"))
                || !author.matches("[0-9a-f]{64}") || external && !externalSigner.bound(host, author)) {
            reply.send(error);
            return;
        }
        mutePending = true;
        // Rechecks the page before using any key, since it may run after a dialog. An exception
        // before the worker starts clears mutePending here; otherwise the worker's result callback
        // clears it.
        Runnable request = () -> {
            if (!current.matches()) {
                mutePending = false;
                return;
            }
            byte[] secret = null;
            try {
                if (!external) {
                    DeviceAccount account = new DeviceAccount(this);
                    secret = DeviceAccount.session(host, message.optString("session"));
                    if (secret == null
                            && account.permitsPresence(host, author, message.optString("presenceGrant"))) {
                        secret = account.saved();
                    }
                    if (secret == null || !author.equals(DeviceAccount.pubkey(secret))) {
                        throw new IllegalArgumentException();
                    }
                }
                // Local reads pass the secret as hex to the worker; external reads pass only the
                // author and then send the verified request on to the external signer.
                new WalletRuntime().start(
                        this,
                        external ? "verifyMutes" : "readMutes",
                        external ? author : DeviceAccount.hex(secret),
                        event.toString(),
                        result -> {
                            mutePending = false;
                            if (!current.matches()) {
                                return;
                            }
                            if (!result.optBoolean("ok")) {
                                reply.send(error);
                            } else if (external) {
                                // The external signer may have become busy while the worker ran,
                                // in which case the read fails rather than queueing.
                                if (externalSigner.busy()) {
                                    reply.send(error);
                                } else {
                                    externalSigner.start(host, message, reply);
                                }
                            } else {
                                try {
                                    reply.send(result.put("id", id));
                                } catch (JSONException problem) {
                                    reply.send(error);
                                }
                            }
                        });
            } catch (Exception problem) {
                mutePending = false;
                reply.send(error);
            } finally {
                if (secret != null) {
                    Arrays.fill(secret, (byte) 0);
                }
            }
        };
        // Consent lives in private preferences under "host/author", so one grant covers later
        // reads for the same pair.
        SharedPreferences preferences = getSharedPreferences("mute-list-readers", MODE_PRIVATE);
        String key = host + "/" + author;
        if (preferences.getBoolean(key, false)) {
            request.run();
            return;
        }
        Runnable decline = () -> {
            mutePending = false;
            reply.send(error);
        };
        new AlertDialog.Builder(this)
                .setTitle("Read your private mute list?")
                .setMessage("Allow " + Uri.parse(host).getHost() + " to hide profiles you muted on this account?")
                .setPositiveButton("Allow", (ignored, choice) -> {
                    // Consent is saved only if the page is unchanged; the request still runs and
                    // does its own page check.
                    if (current.matches()) {
                        preferences.edit().putBoolean(key, true).apply();
                    }
                    request.run();
                })
                .setNegativeButton("Cancel", (ignored, choice) -> decline.run())
                .setOnCancelListener(ignored -> decline.run())
                .show();
    }

    /**
     * Prefers the session key for this host; otherwise returns the saved key only when its public
     * key equals expected. It may return null, and callers zero any returned array.
     */
    private byte[] signingKey(String host, String expected, JSONObject message) throws Exception {
        DeviceAccount account = new DeviceAccount(this);
        byte[] secret = DeviceAccount.session(host, message.optString("session"));
        if (secret == null && expected.equals(account.savedPublicKey())) {
            secret = account.saved();
        }
        return secret;
    }

    /**
     * Returns a signed event when it can be signed without prompting, and null when the user must
     * approve. Only routine operations and sign of kind 9734 are considered.
     */
    private JSONObject approvedRequest(JSONObject message, String host) {
        JSONObject unsigned = message.optJSONObject("event");
        String expected = message.optString("expected");
        String operation = message.optString("op");
        if (unsigned == null) {
            return null;
        }
        int kind = unsigned.optInt("kind");
        boolean routine = AccountEvent.routine(operation, kind);
        if (!routine && !("sign".equals(operation) && kind == 9734)) {
            return null;
        }
        byte[] secret = null;
        try {
            AccountEvent event = new AccountEvent(unsigned, host, operation);
            DeviceAccount account = new DeviceAccount(this);
            // For kind 9734, signZapForLogin is tried first and wins when it returns an event.
            if (kind == 9734) {
                JSONObject signed = account.signZapForLogin(
                        host, expected, message.optString("session"),
                        message.optString("presenceGrant"), event);
                if (signed != null) {
                    return signed;
                }
            }
            // The posting grant covers routine events and kind 9734. Without it, kind 1311 needs
            // the chat grant, and other kinds need a saved invoice grant or allowsRequest. For
            // example, a kind 9734 sign where every grant check fails returns null here and is
            // sent to AccountActivity.
            boolean grant = (routine || kind == 9734)
                    && account.permitsPosting(host, expected, message.optString("session"),
                    message.optString("postingGrant"));
            if (!grant && kind == 1311) {
                if (!allowsChat(host, expected, event.room, message.optString("chatGrant"))) {
                    return null;
                }
            } else if (!grant && !(kind == 9734
                    && account.permitsInvoice(host, expected,
                    message.optString("savedInvoiceGrant")))
                    && !allowsRequest(host, expected, kind,
                    message.optString(kind == 9734 ? "invoiceGrant" : "replyGrant"))) {
                return null;
            }
            secret = signingKey(host, expected, message);
            if (secret == null || !expected.equals(DeviceAccount.pubkey(secret))) {
                return null;
            }
            return event.sign(secret);
        } catch (Exception error) {
            return null;
        } finally {
            if (secret != null) {
                Arrays.fill(secret, (byte) 0);
            }
        }
    }

    @Override
    void attach(AccountActivity account, String host) {
        // Rejects the activity if no request is pending, the origin changed, the id differs, or
        // another activity is already attached.
        if (request == null || !currentOrigin(host) || !account.id.equals(request.optString("id")) || dialog != null) {
            account.fail("The instance page changed. Return to LFL and try again.");
            return;
        }
        dialog = account;
        try {
            // The handshake is added to the stored request before it is delivered, so later code
            // sees the same object with that field.
            account.receive(request.put("handshake", account.handshake));
        } catch (Exception error) {
            account.fail("Invalid signing request.");
        }
    }

    @Override
    boolean send(String response) {
        // Posts on whatever port is current; it fails when no request or activity is attached, or
        // when the port has been closed.
        if (port == null || request == null || dialog == null) {
            return false;
        }
        try {
            port.postMessage(new WebMessage(response));
            return true;
        } catch (IllegalStateException error) {
            return false;
        }
    }

    @Override
    void detach(AccountActivity account) {
        // Only the attached activity can clear the request, so a late detach from an older one
        // does nothing.
        if (dialog == account) {
            dialog = null;
            request = null;
        }
    }

    /**
     * Resets every per-page resource. The generation bump makes callbacks captured by connect
     * stale, the attached activity is failed before being dropped, and any pending microphone
     * request is denied.
     */
    private void invalidatePage() {
        videoMode = "off";
        updateVideoBars();
        finishFileSelection(null);
        hideFullscreenVideo();
        stopRoomService();
        pageMicGranted = false;
        externalSigner.clear();
        generation++;
        if (port != null) {
            port.close();
            port = null;
        }
        if (dialog != null) {
            dialog.fail("The instance page changed.");
        }
        dialog = null;
        request = null;
        clearMic(true);
    }

    private boolean voiceRoom(PermissionRequest request) {
        // The request's origin must be the current page's origin, the path must be under
        // voice-room, and audio capture must be among the requested resources.
        if (!currentOrigin(origin(request.getOrigin()))) {
            return false;
        }
        String path = Uri.parse(web.getUrl()).getPath();
        return path != null && path.startsWith("/live/notepad/voice-room/")
                && Arrays.asList(request.getResources())
                .contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    }

    private void askMicrophone(PermissionRequest request) {
        // Only one microphone request is held at a time; others, and requests from other pages,
        // are denied at once.
        if (microphone != null || !voiceRoom(request)) {
            request.deny();
            return;
        }
        microphone = request;
        micDialog = new AlertDialog.Builder(this)
                .setTitle("Use your microphone?")
                .setMessage("Allow the voice room on " + request.getOrigin().getHost()
                        + " to use your microphone?")
                .setNegativeButton("Cancel", (dialog, which) -> clearMic(true))
                .setPositiveButton("Allow", (dialog, which) -> {
                    // Ignores the click if this request was already cleared or replaced.
                    if (microphone != request) {
                        return;
                    }
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        finishMic();
                    } else {
                        // The result returns in onRequestPermissionsResult with code 31.
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 31);
                    }
                })
                .setOnCancelListener(dialog -> clearMic(true))
                .show();
    }

    private void finishMic() {
        PermissionRequest request = microphone;
        // Rechecks the page and the runtime permission, since the permission answer can arrive
        // after a page change.
        if (request == null || !voiceRoom(request) || checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            clearMic(true);
            return;
        }
        pageMicGranted = true;
        // Grants only audio capture, even if the page also asked for other resources.
        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        clearMic(false);
    }

    /**
     * deny is false when the request was already granted or canceled, so it is not answered twice.
     */
    private void clearMic(boolean deny) {
        if (deny && microphone != null) {
            microphone.deny();
        }
        microphone = null;
        if (micDialog != null) {
            micDialog.dismiss();
            micDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] grants, int[] results) {
        super.onRequestPermissionsResult(code, grants, results);
        if (code == 31) {
            // Runs whether or not permission was given; finishMic checks the permission itself and
            // denies if it is missing.
            finishMic();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video, then goes back in page history, and only then leaves
        // the activity.
        if (fullscreenVideo != null) {
            hideFullscreenVideo();
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        web.saveState(state);
    }

    @Override
    protected void onStart() {
        // web is null here if onCreate finished early.
        super.onStart();
        visible = true;
        if (web != null) {
            // Asks the page to report its room state again as the activity becomes visible.
            web.evaluateJavascript("window.dispatchEvent(new Event('lfl:room-state-query'))", null);
        }
    }

    @Override
    protected void onStop() {
        // visible is cleared before super, and cookies are written to storage on each stop.
        visible = false;
        super.onStop();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared reference and DeviceAccount's temporary data only when this instance
        // is still the current one.
        if (current == this) {
            current = null;
            DeviceAccount.clearTemporary();
        }
        if (web != null) {
            // Runs the full teardown before destroying the WebView, which stops the room service
            // and closes the port.
            invalidatePage();
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Lets readMuteList ask whether the page that sent a request is still current, after dialogs
     * or background work.
     */
    interface CurrentPage {
        boolean matches();
    }
}
