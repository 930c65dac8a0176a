/*
 * Hosts a full-screen WebView for a remote-controlled screen. It loads a site whose base URL comes
 * from a comma-separated candidate list in preferences, allows navigation only to URLs that start
 * with one of those candidates, and copies cookies into a separate preferences file so they
 * survive restarts. Start-up runs onCreate, then DelayExecution polls connectivity, then
 * setCookies restores cookies and loadUrl_url loads the page two seconds later. delete_data wipes
 * all stored state, fetches a fresh candidate list, probes the candidates in get_url_ok and
 * restarts the process. All settings live in the "zcai" preferences file under the keys URL_arr,
 * Url, Url1, Rotation, Rotation_text and URL_ok.
 */
package com.example.zcai_tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String BASE_URL = "https://www.app-site.example"; // 最外层域名（含协议）
    /**
     * Separate preferences file that maps a URL string to the cookie string saved for it;
     * delete_data clears it.
     */
    private static final String PREFS_NAME = "WEBVIEW_COOKIES";
    /**
     * Fallback base URL used whenever the "Url" preference is absent; get_url_ok overwrites it
     * with the first candidate that passes its probe.
     */
    static String url_zcai = BASE_URL;
    // 声明WebView的一个引用
    private WebView webView;
    SharedPreferences preferences;
    static Context context;// 上下文

    TextView textView, button_txet;
    Button btn, btn3;
    /**
     * Captured once in onCreate in the current display orientation; the 90 and 270 rotations swap
     * them so the rotated view still fills the screen.
     */
    int heightPixels, widthPixels;// 横向
    InputStream inputStream = null;
    BufferedReader bufferedReader = null;
    /**
     * Written from the background probing thread in get_url_ok for each candidate.
     */
    long accessTime = 0L;
    /**
     * Default comma-separated candidate list, used when the "URL_arr" preference has never been
     * written or was cleared.
     */
    static String URL_arr = "https://www.app-site.example";

    @SuppressLint({"SetTextI18n", "SetJavaScriptEnabled", "JavascriptInterface", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // 先调用superclass的方法，下面再添加子类的方法
        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keep screen on
        setContentView(R.layout.activity_main); // 加载主活动的布局文件
        // 找到WebView控件
        webView = findViewById(R.id.text_WebView);
        // 避免加载空白部分显示黑色
        webView.setBackgroundColor(Color.rgb(240, 240, 240));
        // 找到按钮控
        btn = findViewById(R.id.button_xz);
        btn3 = findViewById(R.id.button_ykq);
        textView = findViewById(R.id.tv_main_desc);
        button_txet = findViewById(R.id.button_txet);
        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // These dimensions do not change later, so rotation results depend on the orientation at
        // launch.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        widthPixels = displayMetrics.widthPixels;
        heightPixels = displayMetrics.heightPixels;
        // 启用WebView的JavaScript支持
        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(true); // WebView中表单输入内容时是否保存表单数据
        webSettings.setJavaScriptEnabled(true); // WebView是否支持JS开启
        webSettings.setDomStorageEnabled(true);// 支持localStorage(dom storage)
        webSettings.setDatabaseEnabled(true);// 启用数据库存储
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过js打开新窗口
        webSettings.setAllowFileAccess(true); // 支持WebView文件访问
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); // 页面布局算法（字体缩放模式）、
        webSettings.setSupportZoom(true); // WebView是否支持页面缩放
        webSettings.setSavePassword(true); // WebView是否保存密码
        webSettings.setBuiltInZoomControls(true); // 开启缩放
        webSettings.setUseWideViewPort(true); // 页面是否充满
        webSettings.setSupportMultipleWindows(true); // 多窗口，即WebView是否支持多窗口。如果设置为true，主程序要实现onCreateWindow(WebView, boolean, boolean, Message)，默认false
        webSettings.setLoadWithOverviewMode(true);  // 是否以概览模式加载页面，即按宽度缩小的内容以适合屏幕。
        webSettings.setGeolocationEnabled(true); // 定位
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND); // NORMAL,ON,ON_DEMAND
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置缓存
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);// 不允许file URL中的脚本访问其他本地文件
        webSettings.setLoadWithOverviewMode(true);// 设置page自适应，必须有
        webSettings.setTextZoom(100);
        // setMixedContentMode only exists from API 21 on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setKeepScreenOn(true);
        context = getApplicationContext(); //上下文
        // Holds rotation, URL and status values; delete_data clears the whole file at once.
        preferences = getSharedPreferences("zcai", Context.MODE_PRIVATE);//新建zcai名称的存储方式
        // 设置WebViewClient，处理页面加载事件，在自身WebView中打开
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                // 只允许加载 URL_arr 中列出的网址开头的页面
                String ok = "ok";
                String[] URL_arrs = preferences.getString("URL_arr", URL_arr).split(",");
                //将字符串转换为集合
                for (String Url_dz : URL_arrs) {
                    if (url.startsWith(Url_dz)) {
                        ok = "ok";
                        break;
                    } else {
                        ok = "no";
                    }
                }
                // Returning true cancels the navigation without any message; the super call
                // returns false and lets the WebView load the URL itself.
                if (ok.equals("no")) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
            // 对当前需要载入的url进行检查。返回false不进行url拦截，交给webview自己处理，true则拦截。
            @Override
            public void onPageFinished(WebView view, String url) {  // 页面加载完成
                if (url.indexOf("/xbzst") != -1) {
                    url.indexOf("/xbzst");
                }
                super.onPageFinished(view, url);
                // Writes the cookie store to disk first: flush on API 21 and later, the older sync
                // manager otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
                // Saves under the exact finished URL, so each distinct page URL gets its own
                // entry, but restoreCookies only ever reads the BASE_URL entry.
                persistCookies(url);
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error stops the load, leaving the page blank or at its previous
                // content.
                handler.cancel(); // 证书错误时取消加载
            }
        });
        // Toggles the two buttons; if they were hidden it shows them and starts the 30-second
        // auto-hide.
        SanAnJian();
        //获取保存的值,如果没有就以90作为标准返回
        int rotation = preferences.getInt("Rotation", 90);
        // 设置WebView的LayoutParams
        ConstraintLayout.LayoutParams webViewParams = (ConstraintLayout.LayoutParams) webView.getLayoutParams();
        // For quarter turns the view is laid out with swapped dimensions before rotating. For
        // example, on a 1920x1080 screen at 90 the view is 1080 wide and 1920 tall, and after
        // rotation it covers 1920x1080.
        if (rotation == 90 || rotation == 270) {
            webViewParams.width = heightPixels;
            webViewParams.height = widthPixels;
        } else {
            webViewParams.width = widthPixels;
            webViewParams.height = heightPixels;
        }
        webViewParams.setMargins(0, 0, 0, 0);
        webView.setRotation(rotation);
        webView.setLayoutParams(webViewParams);
        btn3.setText("摇控器:按(下)键重新登陆,按(OK)键旋转屏幕");
        //判断是否有网络
        DelayExecution();
        // The label names the rotation the next press will apply, and XuanZhuan picks its branch
        // from this exact text.
        btn.setText(preferences.getString("Rotation_text", "旋转270度"));
        // 设置按钮的OnClickListener
        btn.setOnClickListener(view -> XuanZhuan(preferences, widthPixels, heightPixels));
        //设置触摸事件
        webView.setOnTouchListener((v, event) -> {
            // Only the initial press toggles the buttons; returning false lets the WebView still
            // handle scrolling and clicks.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                SanAnJian();
            }
            return false;
        });
        //触摸事件
        btn3.setOnTouchListener((v, event) -> {
            // Touching this button runs delete_data on press-down, the same action as the remote's
            // down key.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                delete_data();
            }
            return false;
        });
    }

    /**
     * Enables cookies (including third-party cookies on API 21 and later) before restoreCookies
     * writes into the store.
     */
    private void configureWebViewSettings() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // 保证第三方Cookie在WebView存储里先开启（有些资源会被浏览器标记为第三方）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // 旧版本兼容
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before API 21 the sync manager must be created before getInstance can be used.
            CookieSyncManager.createInstance(getApplicationContext());
        }
    }

    /** 应用启动或打开URL前，把本地记录的Cookie写回到 CookieManager */
    private void restoreCookies(String url) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String saved = sp.getString(url, null);
        if (saved != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            // save 是形如 "a=1; b=2; c=3" 的 cookie 串，逐个 setCookie
            String[] parts = saved.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                // 写入到 url 作用域
                cookieManager.setCookie(url, trimmed);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /** 从 CookieManager 取出最新 Cookie 并保存到本地 */
    private void persistCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // 获取完整的 Cookie 串
        String cookies = cookieManager.getCookie(url);
        // A null or empty result writes nothing, so the previously saved entry for that URL stays.
        if (cookies != null && !cookies.isEmpty()) {
            // 放到 SharedPreferences 保存
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(url, cookies)
                    .commit(); // 同步写盘
        }
    }

    // 页面加载完成时在 onPageFinished 中持久化 cookies
    // App生命周期：onPause/onDestroy 也做一次持久化
    @Override
    protected void onResume() {
        super.onResume();
        // The legacy sync manager only runs while the activity is in the foreground, so it is
        // started here and stopped in onPause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the BASE_URL entry is refreshed here, which is the one restoreCookies reads back.
        persistCookies(BASE_URL);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saved before the WebView is destroyed; the persisted cookies are left untouched.
        persistCookies(BASE_URL);
        // 销毁WebView（不删除持久化的 cookie）
        if (webView != null) {
            webView.destroy();
        }
    }

    // ------------------------ 业务逻辑 ------------------------

    /**
     * 配置Cookie → 恢复Cookie → 规定时间后加载URL
     */
    public void setCookies() {
        // Any exception while configuring or restoring is ignored, so the delayed load below is
        // always scheduled.
        try {
            configureWebViewSettings();

            restoreCookies(BASE_URL);

        } catch (Exception e) {
            // 忽略异常
        }

        // 规定时间后再浏览URL
        int loadDelayMs = 2000;
        // Each call posts its own load, so repeated calls within two seconds each trigger a
        // separate loadUrl_url.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUrl_url();
            }
        }, loadDelayMs);

    }

    /**
     * Takes the host of the "Url1" preference (or url_zcai) and stores the cookie string
     * CookieManager returns for it under the "cookies" key of the "cookie" file.
     */
    private void exit_rj() {

        String url = preferences.getString("Url1", "");
        if (url == "") {
            url = url_zcai;
        }
        String domain = getDomain(url); // 获取域名
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(domain); // 获取当前域名的Cookies
        if (cookies != null) {

            SharedPreferences.Editor edt = getSharedPreferences("cookie", MODE_PRIVATE).edit();
            edt.putString("cookies",cookies);

            // Runs the disk write off the main thread; the caller does not wait for it.
            new Thread(() -> edt.commit()).start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private String getDomain(String url) {

        url = url.replace("http://", "").replace("https://", "");

        if (url.contains("/")) {
            url = url.substring(0, url.indexOf('/'));
        }

        return url;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // While there is history, Back moves the WebView back on press-down, and both the down and
        // up events are consumed so the activity is not finished.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                webView.goBack();
            }
            return true;
        } else {
            // Remote shortcuts work only while the buttons are shown; otherwise the keys pass
            // through to the page.
            if (btn3.getVisibility() == View.VISIBLE) {
                // A repeat count of 0 makes a held key act once instead of rotating again on every
                // repeat.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN && event
                        .getRepeatCount() == 0) {
                    XuanZhuan(preferences, widthPixels, heightPixels);
                    return true;
                } else {
                    // The down key triggers delete_data under the same single-press rule.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN && event
                            .getRepeatCount() == 0) {
                        delete_data();
                        return true;
                    }
                }
            }
        }
        // All other keys, and Back with no history, get the default handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        if (webView != null) {
            webView.destroy();
        }
        super.finish();
    }

    /**
     * Shows both buttons and schedules their hiding when btn3 is GONE; in any other state it hides
     * both immediately.
     */
    public void SanAnJian() {

        if (btn3.getVisibility() == View.GONE) {
            btn.setVisibility(View.VISIBLE);//显示
            btn3.setVisibility(View.VISIBLE);//显示
            time_30_aj();
        } else {

            SanAnJian_yc();
        }

    }

    public void SanAnJian_yc() {
        btn.setVisibility(View.GONE);//隐藏
        btn3.setVisibility(View.GONE);//隐藏
    }

    /**
     * Each show posts its own timer; earlier timers are not removed.
     */
    private void time_30_aj() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SanAnJian_yc();
            }
        }, 30000);//30秒后隐藏
    }

    /**
     * Cycles on the current label: the 90 label leads to 0, the 0 label to 270, and the 270 label
     * to 90. Each step stores the new angle and label asynchronously. An unrecognised label
     * changes nothing but still reapplies the layout and reloads. The parameters shadow the fields
     * of the same name.
     */
    public void XuanZhuan(SharedPreferences preferences, int widthPixels, int heightPixels) {

        // 更新按钮文本和WebView的LayoutParams
        @SuppressLint("CutPasteId") String button_Text = btn.getText().toString();
        ConstraintLayout.LayoutParams webViewParams = (ConstraintLayout.LayoutParams) webView.getLayoutParams();
        // 开启：创建编辑器 对参数进行编辑
        SharedPreferences.Editor edt = preferences.edit();
        // 用switch条件控制的状态，0、1、2的分支
        switch (button_Text) {
            case "旋转90度":
                btn.setText("不旋转");
                webView.setRotation(90);
                textView.setRotation(90);
                // 存储旋转值和文本
                edt.putInt("Rotation", 90);
                edt.putString("Rotation_text", "不旋转");
                // 设置WebView的布局参数以确保全屏显示
                webViewParams.width = heightPixels;
                webViewParams.height = widthPixels;
                break;
            case "不旋转":
                btn.setText("旋转270度");
                webView.setRotation(0);
                textView.setRotation(0);
                edt.putInt("Rotation", 0);
                edt.putString("Rotation_text", "旋转270度");
                webViewParams.width = widthPixels;
                webViewParams.height = heightPixels;
                break;
            case "旋转270度":
                btn.setText("旋转90度");
                webView.setRotation(270);
                textView.setRotation(270);
                edt.putInt("Rotation", 270);
                edt.putString("Rotation_text", "旋转90度");
                webViewParams.width = heightPixels;
                webViewParams.height = widthPixels;
                break;
            default:
                break;
        }
        // The label and the rotation are written together, so onCreate restores a matching pair on
        // the next launch.
        new Thread(() -> edt.commit()).start();//子线程保存
        webView.setLayoutParams(webViewParams);
        // Reloads the page two seconds later so it renders at the new size.
        setCookies();
    }

    /**
     * Returns true only when an active network exists and reports connected; it returns false when
     * the connectivity service is unavailable.
     */
    public static boolean if_baidu(Context context) {
        // 使用 ConnectivityManager 检测网络状态
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isBaidu = false;
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); // 获取当前活动网络的 Info 对象
            // 如果网络信息不为空且当前网络已连接，则返回 true
            isBaidu = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return isBaidu;
    }

    /**
     * Checks connectivity one second after start-up. On success it hides the status text and calls
     * setCookies. On failure it shows a retry message and reposts itself every five seconds:
     * attempts 1 to 4 reschedule, and attempt 5 shows the final message and stops polling.
     */
    private void DelayExecution() {
        // 创建主线程 Handler
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            String tex = "";
            int count = 0;

            @Override
            public void run() {
                count++;
                if (if_baidu(context)) {
                    button_txet.setVisibility(View.GONE);
                    setCookies();

                } else {
                    button_txet.setVisibility(View.VISIBLE);

                    if (count < 5) {
                        // 没网络时,继续请求
                        handler.postDelayed(this, 5000);
                        // The text is kept in a field of the runnable so the nested UI runnable
                        // can read the value set on this attempt.
                        tex = "网络未连接，重新请求第" + count + "次！";
                    } else {
                        tex = "\n网络未连接,请检查网络.\n\n确保网络正常后重新打开【示例APP】！\n";
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button_txet.setText(tex);
                        }
                    });
                }
            }
        }, 1000); // 延迟1秒执行

    }

    /**
     * Probes candidates on a background thread in stored order. The first response whose body
     * contains the marker text is moved to the front of the list and saved as "Url" and url_zcai,
     * and the loop stops. A connection error skips to the next candidate. A probe slower than 10
     * seconds ends the whole scan.
     */
    public void get_url_ok() {
        new Thread(() -> {
            StringBuilder result = new StringBuilder();
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            BufferedReader bufferedReader = null;
            String Url_result;
            String[] URL_arrs = preferences.getString("URL_arr", URL_arr).split(",");
            //将字符串转换为数组
            int originalIndex = 0;

            SharedPreferences.Editor edt = preferences.edit();

            for (int i = 0; i < URL_arrs.length; i++) {
                accessTime = 0;
                Url_result = URL_arrs[i];

                try {

                    URL url = new URL(Url_result);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    //setConnectTimeout：设置连接超时时间，单位毫秒   readTimeout：设置读取超时时间，单位毫秒
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    // 开始访问时间
                    long startTime = System.currentTimeMillis();
                    // Blocks until the status line arrives, so the elapsed time below measures
                    // connection plus server response.
                    urlConnection.getResponseCode();
                    // 结束访问时间
                    long endTime = System.currentTimeMillis();
                    // 计算访问耗时
                    accessTime = endTime - startTime;
                    // The timeouts usually throw before this limit is reached; a probe that
                    // returns with more than 10 seconds elapsed aborts the remaining candidates.
                    if (accessTime <= 10000) {
                        inputStream = urlConnection.getInputStream();
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        String mLine;
                        while ((mLine = bufferedReader.readLine()) != null) {//循环读取内容
                            result.append(mLine); //拼接内容
                        }
                        String jsonString = result.toString();

                        if (jsonString.contains("10000000000重要不要删除")) {
                            originalIndex = Arrays.asList(URL_arrs).indexOf(Url_result);

                            // Shifts the earlier entries right by one. For example, [a,b,c] with a
                            // match at index 2 becomes [a,a,b] and then [c,a,b].
                            for (int p = originalIndex; p > 0; p--) {
                                URL_arrs[p] = URL_arrs[p - 1];
                            }

                            URL_arrs[0] = Url_result;
                            // Turns "[c, a, b]" back into "c,a,b"; any spaces inside the URLs are
                            // removed as well.
                            String jieguo = Arrays.toString(URL_arrs).replace(" ", "").replace("[", "").replace("]", "");

                            url_zcai = Url_result;
                            edt.putString("URL_arr", jieguo);
                            edt.putString("Url", url_zcai);

                            // The write is asynchronous, so readers right after this may still see
                            // the old values.
                            new Thread(() -> edt.commit()).start();

                            break;
                        }
                    } else {
                        // 响应过慢时停止检测
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            }

        }).start();

    }

    /**
     * Records "Url" at the time of the call, then checks it every second. When the value changes,
     * it hides the status text, calls setCookies and stops. If the value never changes, it stops
     * after 120 checks, about two minutes.
     */
    public void if_url() {

        String savedUrl = preferences.getString("Url", url_zcai);
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            int count = 0;

            @Override
            public void run() {
                count++;

                String nowUrl = preferences.getString("Url", url_zcai);

                if (!Objects.equals(nowUrl, savedUrl)) {
                    button_txet.setVisibility(View.GONE);
                    setCookies();
                }

                if (count < 120) {

                    if (Objects.equals(nowUrl, savedUrl)) {
                        button_txet.setVisibility(View.GONE);
                        handler.postDelayed(this, 1000);
                    }

                }

            }

        }, 1000);
    }

    public void loadUrl_url() {
        String xbzst_url = preferences.getString("Url", url_zcai);
        String all_url = preferences.getString("Url1", "");
        String InjectedUrl;//最后的url

        if (!all_url.contains("/xbzst?") || !all_url.contains("app=true")) {
            all_url = "/wode?xbzst=true&app=true";
            InjectedUrl = xbzst_url + all_url;
        } else {
            InjectedUrl = xbzst_url + all_url;
        }

        webView.loadUrl(InjectedUrl);
    }

    /**
     * Clears URL_ok and requests the primary update file. Six seconds later, if no successful
     * result has set URL_ok to "ok", it requests the backup file. Only responses containing
     * "tvapp" are passed to get_result, and errors from either request are ignored.
     */
    public void get_URL_arr() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    SharedPreferences.Editor edt = preferences.edit();
                    // Resetting the flag first makes the six-second check depend on this run's
                    // responses only.
                    edt.putString("URL_ok", "");

                    new Thread(() -> edt.commit()).start();

                    NetworkUtils.fetchDataWithAsyncTask("https://update.app-site.example/update2025.txt", new NetworkUtils.NetworkCallback() {
                        @Override
                        public void onSuccess(String result) {
                            if (result.contains("tvapp")) {
                                get_result(result);
                            }
                        }
                        @Override
                        public void onError(Exception e) {
                        }
                    });

                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (!preferences.getString("URL_ok", "").equals("ok")) {

                                NetworkUtils.fetchDataWithAsyncTask("https://update.app-backup.example/update2025.txt", new NetworkUtils.NetworkCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        if (result.contains("tvapp")) {
                                            get_result(result);
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                });

                            }

                        }
                    }, 6000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void get_result(final String result) {

        //在这里进行下一步操作，result 中包含请求到的数据
        try {

            String url = new JSONObject(result).getString("url");

            SharedPreferences.Editor edt = preferences.edit();
            edt.putString("URL_arr", url);
            edt.putString("URL_ok", "ok");

            new Thread(() -> edt.commit()).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all preferences and saved cookies synchronously, empties the cookie store, and asks
     * the page to run its clearCookiesALL script. Only the first press while the label still has
     * its initial text starts the refresh: the update fetch at once, probing after 3 seconds and a
     * process restart after 6 seconds.
     */
    public void delete_data() {
        preferences.edit().clear().commit();
        //删除会话和持久Cookies
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().clear().commit();
        CookieManager.getInstance().removeAllCookie();
        //执行js清除cookies
        webView.loadUrl("javascript:clearCookiesALL()");

        // Changing the label makes this block run once per process, so further presses only repeat
        // the clearing steps above.
        if (btn3.getText().toString().equals("摇控器:按(下)键重新登陆,按(OK)键旋转屏幕")) {
            btn3.setText("正在清理缓存，请不要关闭APP..." + Build.VERSION.SDK_INT);

            get_URL_arr();
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Runs after get_URL_arr has had 3 seconds to store a new list, so probing
                    // uses that list if it arrived in time.
                    get_url_ok();

                }
            }, 3000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 创建重启应用的Intent
                    Intent restartIntent = new Intent(context, MainActivity.class);
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(restartIntent);
                    // 结束当前应用
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1); // 保证完全退出
                }
            }, 6000);

        }

    }

}
