package com.fenmeria.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInDirectory;

/**
 * Starts the app as Android would, on Robolectric: resolves the manifest's launcher intent,
 * starts that activity, prints what its screen shows, then follows each activity it starts while
 * the main looper idles. The LFL Directory is the stand-in in stubs/hosts; -Dhome=DOMAIN starts
 * with that home saved. Run: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test public void start() throws Exception {
        StandInDirectory directory = StandInDirectory.start(Paths.get("stubs/hosts/directory.json"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            String home = System.getProperty("home", "");
            if (!home.isEmpty()) app.getSharedPreferences("HomeActivity", 0).edit().putString("domain", home).commit();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (intent != null && intent.getComponent() != null) {
                Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                intent = null;
                for (long end = System.currentTimeMillis() + 8000; intent == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    intent = shadowOf(activity).getNextStartedActivity();
                }
                System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
                print(activity.getWindow().getDecorView(), "  ");
            }
        } finally {
            directory.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) System.out.println(indent + "[web page] " + ((WebView) view).getUrl());
        else if (view instanceof EditText) System.out.println(indent + "[" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        else if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i), indent);
    }
}
