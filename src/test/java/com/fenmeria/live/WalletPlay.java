package com.fenmeria.live;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps each WalletRuntime page's WalletResult, so a test can play the wallet runtime's answer
 * where Robolectric runs no script.
 */
@Implements(WebView.class)
public class WalletPlay extends ShadowWebView {
    static final List<Object> results = new ArrayList<>();

    @Implementation @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        if ("WalletResult".equals(name)) results.add(object);
    }

    /** The newest wallet operation finishes with this JSON text. */
    static void finish(String json) throws Exception {
        Object result = results.get(results.size() - 1);
        Method finish = result.getClass().getMethod("finish", String.class);
        finish.setAccessible(true);
        finish.invoke(result, json);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
