/*
 * The one WebView of the app, created on the application context and signed in to the portal.
 * Repo reads pages through load (one at a time, queued), HomeActivity keeps it attached to its
 * container, LoginActivity borrows it with lend and hands it back with giveBack. A page whose HTML
 * shows a password field means the session is gone; a challenge page asks for a verification.
 */
package fr.selbelor.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object Portal {
    sealed class Res {
        data class Ok(val url: String, val html: String) : Res()
        object NeedLogin : Res()
        data class Fail(val msg: String, val verify: Boolean) : Res()
    }

    private class Job(val url: String, val done: (Res) -> Unit)

    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private var web: WebView? = null
    private var container: ViewGroup? = null
    private var lent = false
    private var paused = false
    private var account: Account? = null
    private val queue = ArrayDeque<Job>()
    private var running: Job? = null

    private fun web(ctx: Context): WebView = web ?: WebView(ctx.applicationContext).also {
        applyDesktop(it); web = it
        CookieManager.getInstance().apply { setAcceptCookie(true); setAcceptThirdPartyCookies(it, true) }
    }

    fun lend(a: Activity): WebView {
        val w = web(a)
        (w.parent as? ViewGroup)?.removeView(w)
        lent = true
        running?.let { running = null; it.done(Res.Fail("Chargement interrompu", false)) }
        return w
    }

    fun giveBack(w: WebView) {
        (w.parent as? ViewGroup)?.removeView(w)
        lent = false
        container?.addView(w, 0, ViewGroup.LayoutParams(1, 1))
        next()
    }

    fun attach(c: ViewGroup) {
        container = c
        val w = web(c.context)
        if (!lent && w.parent == null) c.addView(w, 0, ViewGroup.LayoutParams(1, 1))
    }

    fun detach(c: ViewGroup) {
        web?.let { if (it.parent === c) c.removeView(it) }
        if (container === c) container = null
    }

    fun pause() { paused = true }
    fun unpause() { paused = false; next() }

    /** Saves the cookies of the previous account while it still exists, restores those of [acc], then calls [ready]. */
    fun setAccount(ctx: Context, acc: Account, ready: () -> Unit) {
        val prev = account
        if (prev?.id != acc.id) {
            prev?.takeIf { AccountStore(ctx).get(it.id) != null }?.let { CookieJar.save(ctx, it) }
            CookieJar.restore(ctx, acc)
            queue.clear()
        }
        account = acc
        main.post(ready)
    }

    fun load(ctx: Context, url: String, done: (Res) -> Unit) {
        web(ctx); queue.addLast(Job(url, done)); next()
    }

    private fun next() {
        if (running != null || lent || paused) return
        val job = queue.removeFirstOrNull() ?: return
        val w = web ?: return
        running = job
        var failed: String? = null
        w.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { failed = null }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                if (req.isForMainFrame) failed = err.description?.toString() ?: "Erreur réseau"
            }
            override fun onPageFinished(view: WebView, url: String?) {
                if (running !== job) return
                failed?.let { finish(job, Res.Fail(it, false)); return }
                view.evaluateJavascript("document.documentElement.outerHTML") { raw ->
                    if (running !== job) return@evaluateJavascript
                    val html = runCatching { JSONArray("[$raw]").getString(0) }.getOrDefault("")
                    finish(job, classify(view.url ?: url ?: job.url, html))
                }
            }
        }
        w.loadUrl(job.url)
    }

    private fun finish(job: Job, res: Res) {
        running = null
        // The signed-in session is kept for the account, so the next start restores it.
        if (res is Res.Ok) { CookieManager.getInstance().flush(); account?.let { a -> web?.let { CookieJar.save(it.context, a) } } }
        job.done(res)
        next()
    }

    private val PASSWORD = Regex("<input[^>]+type\\s*=\\s*[\"']?password", RegexOption.IGNORE_CASE)
    private val CHALLENGE = Regex("<title>[^<]*(just a moment|un instant|attention required|verify you are human)|id=[\"']?(challenge-form|challenge-stage|cf-challenge-running)",
        RegexOption.IGNORE_CASE)

    private fun classify(url: String, html: String): Res = when {
        html.isBlank() -> Res.Fail("Page vide", false)
        CHALLENGE.containsMatchIn(html) -> Res.Fail("Le portail demande une vérification", true)
        PASSWORD.containsMatchIn(html) -> Res.NeedLogin
        else -> Res.Ok(url, html)
    }

    /** GET of [path] under the current account's portal with the session cookies; null on failure. */
    fun ajax(path: String, done: (String?) -> Unit) {
        val base = account?.baseUrl ?: return done(null)
        io.execute {
            val body = runCatching {
                val c = URL(base + path).openConnection() as HttpURLConnection
                CookieManager.getInstance().getCookie(base)?.let { c.setRequestProperty("Cookie", it) }
                c.setRequestProperty("X-Requested-With", "XMLHttpRequest")
                c.instanceFollowRedirects = false
                try { if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null } finally { c.disconnect() }
            }.getOrNull()
            main.post { done(body) }
        }
    }

    /** Script that fills the sign-in form of the page, and submits it when [submit]. */
    fun fillScript(login: String, pass: String, submit: Boolean): String {
        val l = JSONArray().put(login).toString(); val p = JSONArray().put(pass).toString()
        return "(function(){var l=$l[0],p=$p[0];" +
            "var pw=document.querySelector('input[type=password]');if(!pw)return false;" +
            "var f=pw.form||document;" +
            "var u=f.querySelector('input[type=email],input[name*=user i],input[name*=login i],input[type=text]');" +
            "function set(e,v){if(!e)return;e.value=v;e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));}" +
            "set(u,l);set(pw,p);" +
            (if (submit) "var b=f.querySelector('[type=submit]');if(b)b.click();else if(f.submit)f.submit();" else "") +
            "return true;})()"
    }

    /** Desktop settings the portal needs: JavaScript, storage and a desktop user agent; cookies are the caller's. */
    fun applyDesktop(w: WebView) {
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.settings.useWideViewPort = true
        w.settings.loadWithOverviewMode = true
        w.settings.userAgentString = (w.settings.userAgentString ?: "")
            .replace("; wv", "").replace(" Mobile", "")
    }

    /** False when the system WebView is too old for the portal's verification pages. */
    fun desktopComplete(): Boolean {
        val v = WebView.getCurrentWebViewPackage()?.versionName ?: return true
        return (v.substringBefore('.').toIntOrNull() ?: return true) >= 100
    }
}
