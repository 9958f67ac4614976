/*
 * Shows a portal page for the current account in the web view: either the "url" extra or the
 * account's learner home page. After every page load, a script checks whether the page looks
 * logged out. If it does, the login screen opens once; a successful login reloads the target page,
 * and any other result closes this screen. The toolbar offers reload and open-in-browser, and
 * attendance mode shows an explanatory banner.
 */
package fr.selbelor.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Page web du portail rendue dans la WebView du compte ; sert aussi à l'émargement,
 * dont la signature reste faite par l'apprenant lui-même (on n'automatise rien).
 */
class WebActivity : BaseWebActivity() {

    /**
     * Stops a second login screen from opening while one is already showing, since onPageFinished
     * can fire several times; the login callback resets it.
     */
    private var loginShown = false
    /**
     * Page to load and to reload after login; it is set in onCreate before the first load.
     */
    private lateinit var target: String

    // Reconnexion visible si la session a expiré ; le retour recharge la page demandée,
    // sinon on ferme.
    private val login = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        loginShown = false
        if (r.resultCode == RESULT_OK) web.loadUrl(target) else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!hasAccount) return   // sans compte, rien à charger

        val emargement = intent.getBooleanExtra("emargement", false)
        // Without an "url" extra, the learner home path is appended directly to baseUrl.
        target = intent.getStringExtra("url") ?: (account.baseUrl + "apprenant/accueil/")
        // Title order: the "title" extra first, then "Émargement" in attendance mode, then the
        // account label.
        toolbar.title = intent.getStringExtra("title") ?: if (emargement) "Émargement" else account.label
        toolbar.subtitle = account.host

        toolbar.inflateMenu(R.menu.web_toolbar)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_refresh -> { web.reload(); true }
                // Ouvre la page courante dans le navigateur.
                R.id.action_browser -> { startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(web.url ?: target))); true }
                else -> false
            }
        }

        if (emargement) {
            banner.text = "La fenêtre de signature du portail va s'ouvrir : signe ou valide ta présence toi-même. Rien n'est signé à ta place."
            banner.visibility = View.VISIBLE
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // mailto and tel links go to an external app, and runCatching swallows the failure
                // when no app handles them; returning true keeps them out of the web view, while
                // all other links load in place.
                return if (u.scheme == "mailto" || u.scheme == "tel") { runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) }; true } else false
            }

            // The script yields the string "true" when the page has a password input but no
            // .user-info element, which is taken as an expired session.
            override fun onPageFinished(view: WebView, url: String) {
                // Session expirée sur cette page -> reconnexion visible, puis on recharge.
                view.evaluateJavascript(
                    "!!document.querySelector('input[type=password]')&&!document.querySelector('.user-info')"
                ) { res ->
                    if (res == "true" && !loginShown) {
                        loginShown = true
                        login.launch(Intent(this@WebActivity, LoginActivity::class.java).putExtra("account", account.id))
                    }
                }
            }
        }
        web.loadUrl(target)
    }
}
