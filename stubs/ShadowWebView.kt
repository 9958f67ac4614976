/*
 * Stand-in for the WebView engine, which Robolectric does not have (its WebView loads nothing):
 * a Robolectric shadow of android.webkit.WebView that hands the browser work to HtmlUnit. Pages
 * load with the cookies of android.webkit.CookieManager (and hand theirs back), the WebViewClient
 * hears onPageStarted/onPageFinished on the main looper, evaluateJavascript answers JSON-encoded.
 */
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.htmlunit.BrowserVersion
import org.htmlunit.Page
import org.htmlunit.WebClient
import org.htmlunit.WebWindowEvent
import org.htmlunit.WebWindowListener
import org.htmlunit.html.HtmlPage
import org.htmlunit.http.Cookie
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.URL
import android.webkit.CookieManager as Jar

@Implements(WebView::class)
class ShadowWebView : org.robolectric.shadows.ShadowWebView() {
    @RealObject private lateinit var real: WebView
    private val main = Handler(Looper.getMainLooper())
    private var page: Page? = null
    private val client by lazy {
        WebClient(BrowserVersion.CHROME).apply {
            options.isCssEnabled = false
            options.isThrowExceptionOnScriptError = false
            options.isThrowExceptionOnFailingStatusCode = false
            options.isPrintContentOnFailingStatusCode = false
            addWebWindowListener(object : WebWindowListener {
                override fun webWindowOpened(e: WebWindowEvent) {}
                override fun webWindowClosed(e: WebWindowEvent) {}
                override fun webWindowContentChanged(e: WebWindowEvent) {
                    if (e.webWindow !== currentWindow) return
                    val p = e.newPage ?: return
                    page = p
                    val url = p.url.toString()
                    cookieManager.cookies.forEach { Jar.getInstance().setCookie(url, "${it.name}=${it.value}") }
                    main.post { webViewClient?.onPageStarted(real, url, null) }
                    main.post { webViewClient?.onPageFinished(real, url) }
                }
            })
        }
    }

    @Implementation
    override fun loadUrl(url: String) {
        val host = URL(url).host
        client.cookieManager.clearCookies()
        Jar.getInstance().getCookie(url)?.split(';')?.map { it.trim() }?.filter { '=' in it }?.forEach {
            client.cookieManager.addCookie(Cookie(host, it.substringBefore('='), it.substringAfter('='), "/", null, false))
        }
        runCatching { client.getPage<Page>(url) }.onFailure {
            main.post { webViewClient?.onPageStarted(real, url, null); webViewClient?.onPageFinished(real, url) }
        }
    }

    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>) = loadUrl(url)

    @Implementation
    override fun reload() { super.reload(); page?.url?.let { loadUrl(it.toString()) } }

    @Implementation
    override fun getUrl(): String? = page?.url?.toString()

    @Implementation
    override fun evaluateJavascript(script: String, cb: ValueCallback<String>?) {
        val v = (page as? HtmlPage)?.let { p -> runCatching { p.executeJavaScript(script).javaScriptResult }.getOrNull() }
        val json = when (v) {
            null, is org.htmlunit.corejs.javascript.Undefined -> "null"
            is Boolean -> v.toString()
            is Number -> v.toDouble().let { if (it == Math.floor(it) && !it.isInfinite()) it.toLong().toString() else it.toString() }
            else -> JSONObject.quote(v.toString())
        }
        main.post { cb?.onReceiveValue(json) }
    }
}
