/*
 * Hosts a single WebView inside Compose that loads one fixed H5 page, keeps its cookies on disk
 * across runs and logs cookie names and localStorage sizes for debugging. onCreate sets the
 * Compose content, whose WebViewScreen builds and configures the WebView once and loads the page.
 * The factory stores the view in the webView field, which onBackPressed reads to step back through
 * page history. Each finished page load and each lifecycle callback logs the stored state, and
 * onPause and onDestroy flush cookies so a login survives the process ending.
 */
package com.melmebex.autobi

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.melmebex.autobi.ui.theme.AutobiTheme

/**
 * WebView 应用入口
 * 
 * @Composable 标记的函数可以直接写入 setContent 里
 * 这是那种专门服务于 UI 的逻辑块，后面的大括号就是界面的定义。
 */
class MainActivity : ComponentActivity() {

    /**
     * WebView 实例的引用，用于处理返回键
     */
    private var webView: WebView? = null

    /**
     * 调试标签，用于区分调试日志
     */
    val TAG ="WebViewDebug"

    /**
     * 重写onCreate：当Activity创建时执行
     * enableEdgeToEdge：让APP内容延申到状态栏和导航栏，实现全面屏效果
     * setContent中，AutobiTheme：使用应用的主题
     * Scaffold：一个布局框架，自动处理状态栏、底部导航栏等区域
     * WebViewScreen(Modifier.padding(innerPadding))：启动我们写的屏幕函数，同时避免被状态栏盖住
     */
    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 记录应用启动日志
        Log.d(TAG, "========== Application Start ==========")
        Log.d(TAG, "Package: ${packageName}")
        Log.d(TAG, "Data Dir: ${applicationInfo.dataDir}")

        // 检查 Cookie 状态，调试用
        debugCookieState()

        // The cookie check just above runs before any WebView exists, so it reports only what
        // CookieManager already holds at startup.
        setContent {
            AutobiTheme {
                // innerPadding carries the system bar insets exposed by enableEdgeToEdge; passing
                // it into WebViewScreen keeps the page from being drawn under the status and
                // navigation bars.
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                        // WebViewScreen这个函数会显示h5页面，使用innerPadding来调整
                        WebViewScreen(Modifier.padding(innerPadding))
                }
            }
        }
    }

    /**
     * 屏幕显示，Composable 用于告诉编译器，他是用于画UI的函数
     * modifier 是布局修饰符，用于设置布局的宽度、高度、边框等
     * 参数：
     * Modifier = Modifier ，设置WebView的布局属性，如padding/size
     */
    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    @SuppressLint("SetJavaScriptEnabled")
    @Composable
    fun WebViewScreen(modifier: Modifier = Modifier) {
        // The factory runs once, when this composable first enters composition. With an empty
        // update block, recomposition never reconfigures the WebView, so its settings and loaded
        // URL stay as they were at creation.
        AndroidView(
            factory = { context ->
                WebView(context).apply view@{
                    // MATCH_PARENT lets the view fill whatever space the Compose modifier gives
                    // the AndroidView.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    //webViewClient 决定了点击链接后是跳转系统浏览器还是在APP内部显示
                    webViewClient = WebViewClient()

                    // 设置默认的 WebChromeClient
                    webChromeClient = WebChromeClient()

                    settings.apply {
                        // 1. JavaScript /* WebView 与 DOM 存储配置 */
                        javaScriptEnabled = true // 启用JS(核心：WEBVIEW本质说运行JS的HTML/CSS环境)
                        domStorageEnabled = true // 启用DOM存储，允许网页使用localStorage和sessionStorage存储数据
                        databaseEnabled = true // 启用数据库存储 API
                        // 2. 布局与视口配置
                        useWideViewPort = true // 让网页支持宽视口（对应网页meta标签中的viewport标签）
                        loadWithOverviewMode = true // 让WebView以概览模式加载页面，即自适应缩放
                        // 3. 混合内容与文件访问
                        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE // 兼容模式：HTTPS页面可加载HTTP图片等被动内容，不加载HTTP脚本等主动内容
                        allowFileAccess = true // 允许从内部存储访问/加载文件
                        // 4. JS 增强功能
                        javaScriptCanOpenWindowsAutomatically = true // 允许JS通过window.open()打开新窗口
                        // 5. 缩放控制
                        setSupportZoom(true) // 支持网页缩放功能
                        // Built-in zoom turned on with displayZoomControls off below gives pinch
                        // zoom without the on-screen plus and minus buttons.
                        builtInZoomControls = true // 启用WebView内置的缩放控制器（显示+/-按钮）
                        displayZoomControls = false // 不在界面上显示默认的缩放控制器按钮（但功能可能仍可用，如双击缩放）
                        // 6. 缓存控制
                        cacheMode = WebSettings.LOAD_DEFAULT // 默认模式：优先使用缓存，除非资源过期
                        // 7. 表单与地理位置
                        setSaveFormData(true)  // 保存表单数据
                        setGeolocationEnabled(true)  // 启用地理位置
                    }
                    // 8. Cookie 管理器配置
                    CookieManager.getInstance().apply {
                        setAcceptCookie(true)  // 接受 Cookie
                        // Inside this apply, this is the CookieManager, so the view label is
                        // needed to pass the WebView itself; third-party acceptance is set per
                        // WebView.
                        setAcceptThirdPartyCookies(this@view, true)  // 接受第三方 Cookie
                        flush()  // 刷新到磁盘
                    }
                    Log.d(TAG, "Cookie Manager initialized")
                    Log.d(TAG, "AcceptCookie: ${CookieManager.getInstance().acceptCookie()}")

                    // Set only inside the factory, so the field stays null until Compose first
                    // builds the view.
                    this@MainActivity.webView = this  // 保存引用，用于返回键处理

                    // 添加页面加载监听，用于调试
                    this.webViewClient = object : WebViewClient() {
                        // This client replaces the plain WebViewClient assigned above, so it is
                        // the one in effect. Only onPageFinished is overridden, so link loading
                        // keeps the default behaviour and stays inside the WebView.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            Log.d(TAG, "Page finished loading: $url")
                            // 页面加载完成后检查cookie和localStorage
                            debugCookieState()
                            // Both checks run after every finished load, so cookies and storage
                            // written while the page loaded show in the log.
                            debugLocalStorage(view)
                        }
                    }
                    // 讲网址传递给WebView，告诉他去加载这个页面
                    loadUrl("https://h5.app.example/#/pages/index")
                    Log.d(TAG, "Loading URL: https://h5.app.example/#/pages/index")
                }
            },
            // 把外部传进来的布局规格应用到webview上
            modifier = modifier.fillMaxSize(),
            // 状态发生变化时更新webview
            update = {
            }
        )
    }

    /**
     * 处理返回键事件
     * 如果 WebView 有历史记录可以返回，则返回上一页
     */
    @Deprecated("Use OnBackPressedDispatcher instead")
    override fun onBackPressed() {
        // The comparison with true is false both when the page has no history and when webView is
        // still null, so in either case back falls through to the default handling.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * 应用销毁时刷新 Cookie 到磁盘
     */
    override fun onDestroy() {
        Log.d(TAG, "========== Application Destroy ==========")
        // 应用销毁时记录cookie状态
        debugCookieState()
        // Logging comes first so the state is recorded before cookies are written out and the
        // activity is torn down.
        CookieManager.getInstance().flush()
        Log.d(TAG, "Cookies flushed to disk")
        super.onDestroy()
    }

    /**
     * 应用暂停时刷新 Cookie
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "========== Application Pause ==========")
        // Flushing on every pause as well as in onDestroy covers the case where the process ends
        // without onDestroy running.
        CookieManager.getInstance().flush()
        Log.d(TAG, "Cookies flushed on pause")
        // 应用暂停时也记录状态
        debugCookieState()
    }

    /**
     * 应用恢复时记录状态，用于调试
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "========== Application Resume ==========")
        debugCookieState()
    }

    /**
     * 调试：检查并输出 Cookie 状态
     *
     * 该函数会遍历 CookieManager 中存储的 Cookie，并输出其名称。
     * 主要用于调试是否能正确保存登录状态。
     */
    private fun debugCookieState() {
        try {
            val cookieManager = CookieManager.getInstance()
            // getCookie returns all cookies for the URL as one header-style string such as "a=1;
            // b=2", or null when there are none.
            val cookies = cookieManager.getCookie("https://h5.app.example")

            Log.d(TAG, "--- Cookie State ---")
            if (cookies.isNullOrEmpty()) {
                Log.d(TAG, "No cookies found for h5.app.example")
            } else {
                // This is the length of the whole header string, not a cookie count; "a=1; b=2"
                // logs 8 characters.
                Log.d(TAG, "Cookies found: ${cookies.length} characters")
                // 输出 cookie 的名称，不输出值以保护隐私
                cookies.split(";").forEach { cookie ->
                    val name = cookie.split("=").getOrNull(0)?.trim()
                    // For "a=1; b=2", splitting on ";" gives "a=1" and " b=2", and the part before
                    // "=" trimmed gives the names a and b. Values are never logged.
                    Log.d(TAG, "  Cookie: $name")
                }
            }
            Log.d(TAG, "--- End Cookie State ---")
        } catch (e: Exception) {
            // Errors are only logged, so a failure here cannot break the lifecycle callbacks that
            // call this method.
            Log.e(TAG, "Error getting cookies", e)
        }
    }

    /**
     * 调试：检查并输出 localStorage 状态
     *
     * 通过注入 JavaScript 获取 localStorage 中存储的键及其值的长度。
     * 只输出值的长度，不输出完整内容。
     *
     * @param webView 当前的 WebView 实例
     */
    private fun debugLocalStorage(webView: WebView?) {
        // The script runs in the current page, and its return value reaches the callback
        // JSON-encoded. A key k with a 5-character value becomes {"k":"5 chars"}, while an empty
        // value becomes 'empty'. Because the script returns a string, the callback receives that
        // text as a quoted, escaped string.
        webView?.evaluateJavascript("""
            (function() {
                try {
                    var storage = {};
                    for (var i = 0; i < localStorage.length; i++) {
                        var key = localStorage.key(i);
                        var value = localStorage.getItem(key);
                        // 只返回 key 和 value 的长度，不返回完整内容
                        storage[key] = value ? value.length + ' chars' : 'empty';
                    }
                    return JSON.stringify(storage);
                } catch(e) {
                    return 'Error: ' + e.message;
                }
            })();
        """) { result ->
            Log.d(TAG, "--- LocalStorage State ---")
            // An exception inside the script arrives here as the "Error: " text rather than
            // failing the callback.
            Log.d(TAG, result)
            Log.d(TAG, "--- End LocalStorage State ---")
        }
    }
}
