/*
 * Runs MainActivity under Robolectric as a one-test class that prints instead of asserting: it
 * builds and resumes the activity, advances the main looper by three seconds, then prints each
 * button's resource name, text and whether it shows, and the WebView's rotation, layout size and
 * last loaded URL.
 */
package com.example.zcai_tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher would and prints what its screen shows: mvn -q test -Dtest=StartExample */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds is when the site load falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int id : new int[] {R.id.button_ykq, R.id.button_xz, R.id.button_txet}) {
            TextView view = activity.findViewById(id);
            // isShown also needs every ancestor visible, unlike getVisibility.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": \"" + view.getText()
                    + "\" " + (view.isShown() ? "shows" : "hidden"));
        }
        WebView webView = activity.findViewById(R.id.text_WebView);
        System.out.println("WebView: rotation " + webView.getRotation() + ", size " + webView.getLayoutParams().width
                + "x" + webView.getLayoutParams().height + ", loads " + shadowOf(webView).getLastLoadedUrl());
    }
}
