/*
 * Stand-in for the WebView engine, which Robolectric does not have (its WebView loads nothing):
 * a Robolectric shadow of android.webkit.WebView that hands the browser work to HtmlUnit. Pages
 * load with the cookies of android.webkit.CookieManager (and hand theirs back), the WebViewClient
 * hears onPageStarted/onPageFinished on the main looper (with onReceivedError between them when a
 * page cannot be fetched), evaluateJavascript answers JSON-encoded.
 */
package stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.htmlunit.BrowserVersion
import org.htmlunit.Page
import org.htmlunit.WebClient
import org.htmlunit.WebWindowEvent
import org.htmlunit.WebWindowListener
import org.htmlunit.html.HtmlPage
import org.htmlunit.HttpMethod
import org.htmlunit.WebConnection
import org.htmlunit.WebRequest
import org.htmlunit.WebResponse
import org.htmlunit.WebResponseData
import org.htmlunit.util.NameValuePair
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.net.URLEncoder
import android.webkit.CookieManager as Jar

@Implements(WebView::class)
class ShadowWebView : org.robolectric.shadows.ShadowWebView() {
    @RealObject private lateinit var real: WebView
    private val main = Handler(Looper.getMainLooper())
    private var page: Page? = null
    private var failedUrl: String? = null
    private val client by lazy {
        WebClient(BrowserVersion.CHROME).apply {
            options.isCssEnabled = false
            options.isThrowExceptionOnScriptError = false
            options.isThrowExceptionOnFailingStatusCode = false
            options.isPrintContentOnFailingStatusCode = false
            webConnection = Connection
            addWebWindowListener(object : WebWindowListener {
                override fun webWindowOpened(e: WebWindowEvent) {}
                override fun webWindowClosed(e: WebWindowEvent) {}
                override fun webWindowContentChanged(e: WebWindowEvent) {
                    if (e.webWindow !== currentWindow) return
                    val p = e.newPage ?: return
                    page = p; failedUrl = null
                    val url = p.url.toString()
                    // Each new page gets onPageStarted and onPageFinished back to back, and
                    // shouldOverrideUrlLoading is never called, even for redirects and form posts,
                    // which a real WebView reports to it.
                    main.post { webViewClient?.onPageStarted(real, url, null) }
                    main.post { webViewClient?.onPageFinished(real, url) }
                }
            })
        }
    }

    /** A load that cannot be fetched drops the old document and reports a main-frame error, as a WebView does. */
    @Implementation
    override fun loadUrl(url: String) {
        // The page is fetched on the calling thread before loadUrl returns, while a real WebView
        // returns at once and loads in the background. Only the client callbacks are posted to the
        // main looper.
        runCatching { client.getPage<Page>(url) }.onFailure { e ->
            page = null; failedUrl = url
            val req = object : WebResourceRequest {
                override fun getUrl(): Uri = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            val err = object : WebResourceError() {
                // Every failure maps to one of only these two codes, whereas a real WebView also
                // reports timeouts, bad URLs and other errors by their own codes.
                override fun getErrorCode() = if (e is UnknownHostException) WebViewClient.ERROR_HOST_LOOKUP else WebViewClient.ERROR_CONNECT
                override fun getDescription(): CharSequence = e.toString()
            }
            main.post {
                webViewClient?.onPageStarted(real, url, null)
                webViewClient?.onReceivedError(real, req, err)
                webViewClient?.onPageFinished(real, url)
            }
        }
    }

    /**
     * Requests go through HttpURLConnection with the cookies of CookieManager (HtmlUnit's own
     * connection needs an Apache HttpClient that clashes with the one inside android-all).
     * Redirects are handed back to HtmlUnit, which follows them.
     */
    private object Connection : WebConnection {
        override fun getResponse(req: WebRequest): WebResponse {
            val start = System.currentTimeMillis()
            val url = req.url.toString()
            val c = req.url.openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.requestMethod = req.httpMethod.name
            Jar.getInstance().getCookie(url)?.let { c.setRequestProperty("Cookie", it) }
            req.additionalHeaders.forEach { (k, v) -> c.setRequestProperty(k, v) }
            val body = req.requestBody ?: req.requestParameters.takeIf { it.isNotEmpty() }?.joinToString("&") {
                URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8") }
            if (body != null && req.httpMethod != HttpMethod.GET) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = c.responseCode
            val headers = c.headerFields.filterKeys { it != null }.flatMap { (k, vs) -> vs.map { NameValuePair(k, it) } }
            headers.filter { it.name.equals("Set-Cookie", true) }.forEach { Jar.getInstance().setCookie(url, it.value.substringBefore(';')) }
            val bytes = (if (status >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            return WebResponse(WebResponseData(bytes, status, c.responseMessage ?: "", headers), req, System.currentTimeMillis() - start)
        }
        override fun close() {}
    }

    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>) = loadUrl(url)

    @Implementation
    override fun reload() { super.reload(); getUrl()?.let { loadUrl(it) } }

    @Implementation
    override fun getUrl(): String? = failedUrl ?: page?.url?.toString()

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
