/*
 * Shows one account's pages in a WebView. onCreate finds the account from the intent extra, builds
 * a vertical column of toolbar, thin progress bar, hidden banner and WebView, then connects page
 * permission prompts, file uploads and downloads to Android. Permission requests share one pending
 * continuation that runs when the OS dialog returns. File uploads share one pending page callback
 * that is answered when the picker returns. Subclasses can supply the WebView through makeWeb and
 * decide through sharedWeb whether it is destroyed or handed back to Portal.
 */
package fr.selbelor.app

import android.Manifest
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * Base web screen: file uploads, camera/location permissions, in-app downloads,
 * loading progress and back navigation.
 */
abstract class BaseWebActivity : AppCompatActivity() {

    protected lateinit var account: Account
    protected lateinit var web: WebView
    protected lateinit var toolbar: MaterialToolbar
    protected lateinit var progress: LinearProgressIndicator
    /**
     * When a subclass sets this to true, onDestroy passes the WebView to Portal.giveBack instead
     * of destroying it.
     */
    protected open val sharedWeb: Boolean = false

    /**
     * Lets subclasses check whether onCreate got past the account lookup, because reading an unset
     * lateinit account throws.
     */
    protected val hasAccount: Boolean get() = ::account.isInitialized

    /**
     * Only the latest continuation is kept here. A second withPerms call made before the first
     * result arrives replaces it, so the earlier one never runs.
     */
    private var pendingPerm: (() -> Unit)? = null
    protected lateinit var banner: TextView

    private val askPerms =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Runs whatever the user chose in the dialog, so each continuation rechecks the
            // permissions itself. It is then cleared so it runs only once.
            pendingPerm?.invoke(); pendingPerm = null
        }

    private fun has(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** Runs [then] at once if any of [p] is granted, otherwise after asking for them. */
    private fun withPerms(p: Array<String>, then: () -> Unit) {
        // If one permission is already granted, no dialog is shown. For location, coarse access
        // alone is enough to skip asking.
        if (p.any(::has)) {
            then()
        } else {
            pendingPerm = then
            askPerms.launch(p)
        }
    }

    /**
     * Set by onShowFileChooser; answered and cleared when the picker result comes back.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    private val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The picker's result code and data go through parseResult to the page. The slot is then
        // cleared so a later chooser starts fresh.
        fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        fileCb = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = AccountStore(this)
        // A missing or unknown account id closes the screen and returns before any view is built.
        // This leaves web and the other lateinit fields unset.
        account = store.get(intent.getStringExtra(EXTRA_ACCOUNT)) ?: run { finish(); return }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(col(this@BaseWebActivity, R.color.ny_bg))
        }
        toolbar = MaterialToolbar(this, null, androidx.appcompat.R.attr.toolbarStyle).apply {
            setBackgroundResource(R.drawable.header_gradient)
            setTitleTextColor(Color.WHITE)
            // The colour is white with alpha 0xCC, so the subtitle is slightly see-through.
            setSubtitleTextColor(0xCCFFFFFF.toInt())
            setNavigationIcon(R.drawable.ic_back)
            setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
            minimumHeight = dp(56)
        }
        progress = LinearProgressIndicator(this).apply {
            isIndeterminate = false; max = 100
            trackThickness = dp(3)
            setIndicatorColor(col(this@BaseWebActivity, R.color.ny_orange))
            trackColor = Color.TRANSPARENT
        }
        banner = V.text(this, "", 13.5f, col(this, R.color.ny_teal_dark)).apply {
            setBackgroundColor(col(this@BaseWebActivity, R.color.ny_teal_soft))
            setPadding(dp(16), dp(10), dp(16), dp(10))
            visibility = View.GONE
        }
        web = makeWeb()

        root.addView(toolbar, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(progress, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)))
        root.addView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 gives the WebView all the height left after the toolbar,
        // progress bar and banner.
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        Edge.setup(this, toolbar, root, ime = true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true; loadWithOverviewMode = true
            builtInZoomControls = true; displayZoomControls = false
        }
        // This is called after the settings block, so wherever it touches the same WebSettings,
        // its values win.
        Portal.applyDesktop(web)
        CookieManager.getInstance().apply {
            setAcceptCookie(true); setAcceptThirdPartyCookies(web, true)
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, p: Int) {
                progress.setProgressCompat(p, true)
                // The bar is made INVISIBLE rather than GONE, so its 3dp slot stays and the page
                // below does not shift when loading reaches 100.
                progress.visibility = if (p >= 100) View.INVISIBLE else View.VISIBLE
            }

            // Geolocation: answer the page with the OS location permission state.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String, cb: GeolocationPermissions.Callback,
            ) {
                withPerms(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                ) {
                    // The check is repeated because the continuation also runs after a refused
                    // dialog.
                    val ok = has(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        has(Manifest.permission.ACCESS_COARSE_LOCATION)
                    // The final false means the answer is not kept, so the page's next request
                    // asks again.
                    cb.invoke(origin, ok, false)
                }
            }

            // Only camera capture is granted, and only while the OS camera permission is held.
            override fun onPermissionRequest(request: PermissionRequest) {
                // When video capture is among the requested resources, the whole requested set is
                // granted. Audio asked for together with video is therefore granted too.
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources) {
                    withPerms(arrayOf(Manifest.permission.CAMERA)) {
                        if (has(Manifest.permission.CAMERA)) request.grant(request.resources)
                        else request.deny()
                    }
                } else {
                    request.deny()
                }
            }

            // Honor <input type=file> → open the OS picker.
            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams,
            ): Boolean {
                // A chooser that is still pending gets null first, which ends that earlier request
                // before the new callback takes the slot.
                fileCb?.onReceiveValue(null); fileCb = cb
                // If launching throws, the slot is cleared and false is returned, telling WebView
                // the callback will not be used.
                return runCatching { pickFile.launch(p.createIntent()) }
                    .map { true }
                    .getOrElse { fileCb = null; false }
            }
        }

        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            runCatching {
                val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
                // The URL's cookies and the page's user agent are sent along, so the download
                // manager requests the file with the same session as the page.
                val req = DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .addRequestHeader("User-Agent", userAgent)
                    .setMimeType(mimeType).setTitle(name)
                    .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                    )
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                Toast.makeText(this, "Téléchargement : $name", Toast.LENGTH_SHORT).show()
            }.onFailure { Toast.makeText(this, "Téléchargement impossible", Toast.LENGTH_SHORT).show() }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first steps through the WebView's history and closes the screen only when
                // there is none left.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })
    }

    /** Builds the screen's WebView; subclasses may supply their own (see [sharedWeb]). */
    protected open fun makeWeb() = WebView(this)

    // Portal is paused while this screen is visible; cookies are flushed on pause.
    override fun onStart() { super.onStart(); Portal.pause() }
    override fun onStop() { Portal.unpause(); super.onStop() }
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }

    override fun onDestroy() {
        // web can still be unset here when onCreate finished early for a missing account.
        if (::web.isInitialized) if (sharedWeb) Portal.giveBack(web) else web.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra keys. onCreate reads EXTRA_ACCOUNT to pick the account by id.
         */
        const val EXTRA_ACCOUNT = "account"
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_EMARGEMENT = "emargement"
    }
}
