/*
 * Robolectric tests that drive MainActivity through startup, network retries, rotation, remote
 * keys, touches, cookie saving, re-login and restart, checking views, the WebView shadow's last
 * loaded URL and the "zcai" and "WEBVIEW_COOKIES" preference files. Delayed work on the main
 * looper runs only when a test calls idleFor, so fake time is advanced explicitly, while results
 * saved on background threads are polled with await. Preferences written before start() are what
 * the new activity reads, and a second start() builds a fresh activity over the same files, which
 * is how restored state is checked.
 */
package com.example.zcai_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Default site the activity is expected to load, as SITE + "/wode?xbzst=true&app=true", and
     * the key its cookies are saved under.
     */
    private static final String SITE = "https://www.app-site.example";
    private static final String HINT = "摇控器:按(下)键重新登陆,按(OK)键旋转屏幕";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Both files come from the application context, so a test can seed them before start() and
     * read what the activity wrote afterwards.
     */
    private final SharedPreferences zcai = app.getSharedPreferences("zcai", Context.MODE_PRIVATE);
    private final SharedPreferences savedCookies = app.getSharedPreferences("WEBVIEW_COOKIES", Context.MODE_PRIVATE);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        // setup() takes the activity through create, start and resume; every helper below reads
        // the activity field set here, so start() must come first.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private WebView webView() {
        return activity.findViewById(R.id.text_WebView);
    }

    private WebViewClient client() {
        // Taken from the shadow so tests can call the installed client's callbacks directly
        // instead of loading real pages.
        return shadowOf(webView()).getWebViewClient();
    }

    private static void idleFor(int ms) {
        // Moves the fake clock forward and runs every main-looper task due within that span, which
        // is how the 1 s, 3 s, 5 s and 30 s delays are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // 后台线程保存设置，主线程结果要靠 looper
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 real seconds; each round runs pending main-looper
        // work without moving the fake clock, and the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean key(int keyCode) {
        // Sends only ACTION_DOWN; the result is whether the activity consumed the key.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A single down event at (1, 1) with no matching up event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** Runs what ends in System.exit and gives the status it asked for. */
    @SuppressWarnings("removal")
    private static int exitStatus(Runnable action) {
        // Every permission is granted except exit, which throws a SecurityException carrying "exit
        // <status>"; on JDK 18 and later setSecurityManager throws UnsupportedOperationException
        // unless java.security.manager=allow is set.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // The exit exception may arrive wrapped by the code that ran it, so the cause chain is
            // searched; "exit 1" gives substring(5) = "1" and so status 1.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SecurityException && t.getMessage().startsWith("exit ")) {
                    return Integer.parseInt(t.getMessage().substring(5));
                }
            }
            throw e;
        } finally {
            // Removed in finally so later code can exit normally even when the action throws.
            System.setSecurityManager(null);
        }
        // Reached only when the action returned without calling System.exit.
        fail("System.exit was not called");
        return -1;
    }

    @Test
    public void startShowsTheButtonsAndTurnsTheWebView() {
        start();
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        assertEquals(HINT, view(R.id.button_ykq).getText().toString());
        assertEquals("旋转270度", view(R.id.button_xz).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.button_ykq).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_xz).getVisibility());
        assertEquals(90f, webView().getRotation(), 0f);
        // At 90 degrees width and height are swapped so the turned view fills the screen: on a
        // 480x800 screen the WebView is laid out 800 wide and 480 high.
        assertEquals(screen.heightPixels, webView().getLayoutParams().width);
        assertEquals(screen.widthPixels, webView().getLayoutParams().height);

        idleFor(30000);
        assertEquals(View.GONE, view(R.id.button_ykq).getVisibility());
        assertEquals(View.GONE, view(R.id.button_xz).getVisibility());
    }

    @Test
    public void withANetworkTheSavedCookiesComeBackThenTheSiteLoads() {
        // A raw cookie header stored under the site URL before start, so it is there when the
        // activity restores cookies.
        savedCookies.edit().putString(SITE, "sid=abc; lang=zh").commit();
        start();
        idleFor(1000);
        assertEquals(View.GONE, view(R.id.button_txet).getVisibility());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(CookieManager.getInstance().getCookie(SITE).contains("sid=abc"));
        // After 1 s the cookies are back but nothing is loaded; the load comes by the 3 s mark.
        assertNull(shadowOf(webView()).getLastLoadedUrl());

        idleFor(2000);
        assertEquals(SITE + "/wode?xbzst=true&app=true", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void theSavedUrl1IsLoadedOnlyWhenItHoldsXbzstAndApp() {
        // Url replaces the base site and Url1 is appended only when it holds both xbzst and app;
        // otherwise the /wode path is used on the same base.
        zcai.edit().putString("Url", "https://new.app-site.example").putString("Url1", "/xbzst?id=7&app=true").commit();
        start();
        idleFor(3000);
        assertEquals("https://new.app-site.example/xbzst?id=7&app=true", shadowOf(webView()).getLastLoadedUrl());

        zcai.edit().putString("Url1", "/xbzst?id=7").commit();
        // Called directly, so the load happens at once without idling.
        activity.loadUrl_url();
        assertEquals("https://new.app-site.example/wode?xbzst=true&app=true", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void withoutANetworkItRetriesEveryFiveSecondsThenGivesUp() {
        // A null active network makes the activity see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        idleFor(1000);
        assertEquals(View.VISIBLE, view(R.id.button_txet).getVisibility());
        assertEquals("网络未连接，重新请求第1次！", view(R.id.button_txet).getText().toString());
        // Attempts come 5 s apart: the first at 1 s, the second at 6 s; by 21 s the activity has
        // given up, shown the final message and loaded nothing.
        idleFor(5000);
        assertEquals("网络未连接，重新请求第2次！", view(R.id.button_txet).getText().toString());

        idleFor(15000);
        assertEquals("\n网络未连接,请检查网络.\n\n确保网络正常后重新打开【示例APP】！\n", view(R.id.button_txet).getText().toString());
        assertNull(shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void rotationTurns270Then90Then0AndIsRestoredAtTheNextStart() throws Exception {
        start();
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        idleFor(3000);
        // Blanking the page lets the later assertion prove the rotation click reloads the site
        // about 2 s later.
        webView().loadUrl("about:blank");

        // The cycle is 90, 270, 90, 0, 270, and each label names the rotation the next press
        // gives; only at 0 are width and height unswapped.
        view(R.id.button_xz).performClick();
        assertEquals(270f, webView().getRotation(), 0f);
        assertEquals(270f, view(R.id.tv_main_desc).getRotation(), 0f);
        assertEquals("旋转90度", view(R.id.button_xz).getText().toString());
        assertEquals(screen.heightPixels, webView().getLayoutParams().width);
        // Rotation and its label are saved off the main thread, hence await; the default 90
        // matches the startup rotation.
        await(() -> zcai.getInt("Rotation", 90) == 270 && "旋转90度".equals(zcai.getString("Rotation_text", "")));
        idleFor(2000);
        assertEquals(SITE + "/wode?xbzst=true&app=true", shadowOf(webView()).getLastLoadedUrl());

        // Only 5 s of fake time have passed, so the hint is still shown and the centre key is
        // consumed.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(90f, webView().getRotation(), 0f);
        assertEquals("不旋转", view(R.id.button_xz).getText().toString());
        view(R.id.button_xz).performClick();
        assertEquals(0f, webView().getRotation(), 0f);
        assertEquals(screen.widthPixels, webView().getLayoutParams().width);
        assertEquals(screen.heightPixels, webView().getLayoutParams().height);
        view(R.id.button_xz).performClick();
        assertEquals(270f, webView().getRotation(), 0f);

        await(() -> zcai.getInt("Rotation", 90) == 270);
        // The new activity reads the saved 270 and its label at startup.
        start();
        assertEquals(270f, webView().getRotation(), 0f);
        assertEquals("旋转90度", view(R.id.button_xz).getText().toString());
    }

    @Test
    public void theRemoteKeysDoNothingWhileTheHintIsHidden() {
        start();
        // Once the hint hides after 30 s, neither key is consumed and nothing changes.
        idleFor(30000);
        assertFalse(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(90f, webView().getRotation(), 0f);
        assertEquals(HINT, view(R.id.button_ykq).getText().toString());
    }

    @Test
    public void onlyLinksIntoTheListedSitesLoad() {
        start();
        // true means the load is blocked; without URL_arr only SITE is allowed.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "https://elsewhere.example/x"));
        assertFalse(client().shouldOverrideUrlLoading(webView(), SITE + "/wode"));

        // Written after start, so the list is read on each call; once set it replaces the default,
        // and SITE itself is blocked.
        zcai.edit().putString("URL_arr", "https://old.app-site.example,https://new.app-site.example").commit();
        assertFalse(client().shouldOverrideUrlLoading(webView(), "https://new.app-site.example/wode"));
        assertTrue(client().shouldOverrideUrlLoading(webView(), SITE + "/wode"));
    }

    @Test
    public void cookiesAreSavedAfterEachPageAndOnPauseAndClose() {
        start();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(SITE + "/wode", "sid=1");
        // A finished page saves cookies under that page's URL; pause and destroy save them under
        // SITE, each overwriting the last value.
        client().onPageFinished(webView(), SITE + "/wode");
        assertEquals("sid=1", savedCookies.getString(SITE + "/wode", null));

        cookies.setCookie(SITE, "sid=2");
        controller.pause();
        assertEquals("sid=2", savedCookies.getString(SITE, null));
        cookies.setCookie(SITE, "sid=3");
        controller.stop().destroy();
        assertEquals("sid=3", savedCookies.getString(SITE, null));
    }

    @Test
    public void aBadCertificateCancelsTheLoad() {
        start();
        AtomicReference<String> answer = new AtomicReference<>();
        // The handler records which answer the client gave; the SslError itself is passed as null.
        client().onReceivedSslError(webView(), new SslErrorHandler() {
            @Override
            public void cancel() {
                answer.set("cancel");
            }

            @Override
            public void proceed() {
                answer.set("proceed");
            }
        }, null);
        assertEquals("cancel", answer.get());
    }

    @Test
    public void aTouchOnThePageHidesShownButtonsAndShowsHiddenOnesFor30Seconds() {
        start();
        // Buttons are shown at start, so the first touch hides them, the second shows them again
        // and restarts the 30 s timer.
        touch(webView());
        assertEquals(View.GONE, view(R.id.button_xz).getVisibility());
        assertEquals(View.GONE, view(R.id.button_ykq).getVisibility());
        touch(webView());
        assertEquals(View.VISIBLE, view(R.id.button_xz).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_ykq).getVisibility());
        idleFor(30000);
        assertEquals(View.GONE, view(R.id.button_ykq).getVisibility());
    }

    @Test
    public void backWithPageHistoryGoesBackOnceAndWithoutClosesTheActivity() {
        start();
        // Three entries make back possible; a full down-up pair calls goBack once and leaves the
        // activity running.
        shadowOf(webView()).pushEntryToHistory(SITE + "/wode");
        shadowOf(webView()).pushEntryToHistory(SITE + "/other");
        shadowOf(webView()).pushEntryToHistory(SITE + "/third");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A fresh activity has no history, so the same pair finishes it.
        start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reLoginClearsEverythingAndPutsTheFirstWorkingServerFirst() throws Exception {
        // Serves src/test/resources/site/<host>/<path> over HTTPS on port 443, which the names
        // must resolve to.
        HttpsServer server = StubServer.start(new File("src/test/resources/site"));
        try {
            start();
            idleFor(3000);
            zcai.edit().putString("Url1", "/xbzst?id=7&app=true").commit();
            CookieManager.getInstance().setCookie(SITE, "sid=1");
            savedCookies.edit().putString(SITE, "sid=1").commit();

            // The down key logs out at once: Url1, live cookies and saved cookies are cleared, a
            // clearing script runs, the label shows the SDK level, and the server list is fetched.
            assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
            assertFalse(zcai.contains("Url1"));
            assertFalse(CookieManager.getInstance().hasCookies());
            assertTrue(savedCookies.getAll().isEmpty());
            assertEquals("javascript:clearCookiesALL()", shadowOf(webView()).getLastLoadedUrl());
            assertEquals("正在清理缓存，请不要关闭APP..." + Build.VERSION.SDK_INT, view(R.id.button_ykq).getText().toString());
            await(() -> "https://old.app-site.example,https://new.app-site.example".equals(zcai.getString("URL_arr", "")));

            idleFor(3000);
            // About 3 s later the first server that answers is moved to the front: "old,new"
            // becomes "new,old" and Url becomes that server.
            await(() -> "https://new.app-site.example".equals(zcai.getString("Url", "")));
            assertEquals("https://new.app-site.example,https://old.app-site.example", zcai.getString("URL_arr", ""));

            // After another 3 s the activity starts itself again as a new task, kills its process
            // and exits with status 1.
            assertEquals(1, exitStatus(() -> idleFor(3000)));
            Intent restart = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMissingUpdateFileReachesTheCallbackAsAnError() throws Exception {
        // The folder here is the old site's, so update.app-site.example/update2025.txt is missing,
        // the server answers 404 and getInputStream throws FileNotFoundException.
        HttpsServer server = StubServer.start(new File("src/test/resources/site/old.app-site.example"));
        try {
            AtomicReference<Object> outcome = new AtomicReference<>();
            NetworkUtils.fetchDataWithAsyncTask("https://update.app-site.example/update2025.txt", new NetworkUtils.NetworkCallback() {
                @Override
                public void onSuccess(String result) {
                    outcome.set(result);
                }

                @Override
                public void onError(Exception e) {
                    outcome.set(e);
                }
            });
            // Idling inside await lets the result posted from onPostExecute reach the callback.
            await(() -> outcome.get() != null);
            assertTrue(outcome.get() instanceof java.io.FileNotFoundException);
        } finally {
            server.stop(0);
        }
    }
}
