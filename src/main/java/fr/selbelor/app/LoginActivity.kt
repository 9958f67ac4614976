/*
 * Drives sign-in for the current account inside the portal page. After each page load, inspect
 * runs a script that checks the page for a password field, a signed-in marker, a challenge, a
 * two-factor form and a captcha, and the JSON result picks the next step. Credentials are injected
 * through Portal.fillScript. The submitted counter caps automatic submissions at two, counted
 * across both the direct path and the captcha poller. The fields loads, submitted, watching and
 * hinted are shared with the page callbacks, restart resets all four before wiping storage, and
 * every path that sees a ready session flushes cookies, sets RESULT_OK and finishes.
 */
package fr.selbelor.app

import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Authentifie le compte en cours sur son portail, dans le WebView partagé.
 *
 *  - Le formulaire réel (détecté par le champ mot de passe) est prérempli puis
 *    soumis automatiquement ; un compteur limite à 2 les soumissions pour ne pas
 *    doublonner la vraie tentative.
 *  - Si un captcha est présent, on attend qu'il soit validé avant de soumettre.
 *  - Un code de sécurité (double authentification) est laissé à l'utilisateur.
 * Dès que la session est prête, on ferme et l'écran appelant reprend la main.
 */
class LoginActivity : BaseWebActivity() {

    companion object {
        /**
         * Read only in onCreate, where it changes the banner text and the toolbar title; detection
         * and submission below behave the same either way.
         */
        const val EXTRA_VERIFY = "verify"   // mode « je dois prouver que je suis humain »
    }

    override val sharedWeb = true   // page du portail → WebView partagé (session)
    /**
     * Page starts since creation or the last restart; at five, onPageFinished shows the reset hint
     * once.
     */
    private var loads = 0
    /**
     * Automatic submissions made; at 2, inspect shows the failure text instead of submitting, and
     * the captcha poller no longer submits.
     */
    private var submitted = 0
    /**
     * True while a captcha poll chain is live; onPageStarted clears it so a navigation ends the
     * chain, and watchCaptcha checks it to avoid starting a second one.
     */
    private var watching = false
    private var chain = 0           // numéro de la chaîne de sondage en cours
    private var hinted = false      // indice « repartir de zéro » déjà affiché

    override fun makeWeb(): WebView = Portal.lend(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an account, none of the toolbar, banner, menu or page client below is set up and
        // no page is loaded.
        if (!hasAccount) return   // garde : pas d'écran de connexion sans compte
        toolbar.title = "Connexion"
        toolbar.subtitle = account.host
        banner.text = if (intent.getBooleanExtra(EXTRA_VERIFY, false))
            "Le portail demande une vérification anti-robot. Valide-la ici (case à cocher / captcha) : l'appli reprend toute seule ensuite."
        else
            "Identifiants préremplis. S'il y a un captcha, valide-le : la connexion se fera ensuite toute seule."
        if (intent.getBooleanExtra(EXTRA_VERIFY, false)) toolbar.title = "Vérification"
        banner.visibility = View.VISIBLE
        // Appended after the banner text is chosen, so the warning follows either message.
        if (!Portal.desktopComplete()) banner.append("\n\n⚠️ Ta version d'Android System WebView est ancienne : si la vérification tourne en boucle, mets-la à jour depuis le Play Store.")

        // Filet de sécurité : relancer proprement tout le flux (si la vérification tourne en boucle)
        toolbar.menu.add(0, 1, 0, "Repartir de zéro")
            .setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // Bouton « Continuer » en blanc, toujours visible dans la barre
        val cont = SpannableString("Continuer").apply {
            setSpan(ForegroundColorSpan(android.graphics.Color.WHITE), 0, length, 0)
        }
        // Lets the user finish by hand when detection misses a ready session; like the automatic
        // paths, it flushes cookies before returning RESULT_OK.
        toolbar.menu.add(0, 2, 1, cont).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> { restart(); true }
                2 -> { CookieManager.getInstance().flush(); setResult(RESULT_OK); finish(); true }
                else -> false
            }
        }

        web.webViewClient = object : WebViewClient() {
            // Each navigation stops any captcha poll (the next inspect may start a new one) and
            // counts toward the loop hint.
            override fun onPageStarted(v: WebView, u: String, f: Bitmap?) { watching = false; loads++ }
            override fun onPageFinished(v: WebView, url: String) {
                inspect()
                // Boucle de vérification probable → proposer la remise à zéro
                if (loads >= 5 && !hinted) {
                    hinted = true
                    banner.text = "La vérification recommence en boucle ? Touche ↻ en haut à droite : l'appli oublie l'ancienne vérification et la session, puis recharge la page. Coche ensuite la case une seule fois et attends quelques secondes."
                }
            }
        }
        web.loadUrl(account.baseUrl)
    }

    /**
     * Repart de zéro : purge la session ET le cache du WebView (une vérification
     * anti-robot / captcha gelée y tourne parfois en boucle), puis recharge la
     * page d'accueil du portail. Permet de relancer tout le flux quand ça
     * n'avance pas.
     */
    private fun restart() {
        loads = 0; hinted = false; submitted = 0; watching = false
        web.stopLoading()
        web.clearCache(true)
        WebStorage.getInstance().deleteAllData()
        // The reload waits for the removal callback, so the page does not start while the old
        // cookies are still present.
        CookieManager.getInstance().removeAllCookies {
            CookieManager.getInstance().flush()
            banner.text = "C'est reparti de zéro. Valide la vérification si elle s'affiche (une seule fois), la connexion se fait ensuite toute seule."
            web.loadUrl(account.baseUrl)
        }
    }

    private fun inspect() {
        // Each flag is coerced to a boolean with !!; chal is set either by a title match against
        // several English and French phrases or by known challenge containers.
        val js = "(function(){return JSON.stringify({" +
            "pw:!!document.querySelector('input[type=password]')," +
            "logged:!!document.querySelector('.user-info,.primary-nav')," +
            "chal:/just a moment|un instant|attention required|v.rification|verify you are human/i.test(document.title||'')||!!document.querySelector('#challenge-form,#challenge-stage,#cf-challenge-running')," +
            "twofa:!!document.querySelector('#twofa-form,.js-twofa-digit,#twofa-phone-choice-form')," +
            "cap:!!document.querySelector('.cf-turnstile,[name=\"cf-turnstile-response\"],iframe[src*=\"challenges.cloudflare.com\"],.g-recaptcha,.h-captcha,iframe[src*=\"recaptcha\"],iframe[src*=\"hcaptcha\"]')" +
            "})})()"
        // If parsing fails, this inspection ends without any action.
        web.evaluateJavascript(js) { res ->
            // Le résultat est une chaîne JSON échappée : on la désérialise via un tableau
            val d = try { JSONObject(JSONArray("[$res]").getString(0)) } catch (_: Throwable) { null } ?: return@evaluateJavascript

            // The password field must also be gone, so a page that shows navigation next to a
            // login form is not taken as signed in.
            if (d.optBoolean("logged") && !d.optBoolean("pw")) {
                // Connecté → on rend la main
                CookieManager.getInstance().flush()
                Toast.makeText(this, "Connecté ✓", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK); finish()
                return@evaluateJavascript
            }
            // Checked before the password branch, so a code page never gets credentials filled;
            // the page's own submit then causes a new load and a new inspection.
            if (d.optBoolean("twofa")) {
                banner.text = "Le portail demande un code de sécurité (reçu par SMS ou e-mail) : tape-le ici, la suite se fait toute seule."
                return@evaluateJavascript
            }
            // Example: a redirect page with none of the five markers waits 2.5 s and then rechecks
            // a shorter selector list; only if that check does not return "true" does it finish.
            // The isFinishing checks cover another path having finished first.
            if (!d.optBoolean("pw") && !d.optBoolean("chal") && !d.optBoolean("cap")) {
                // Ni formulaire ni défi : la session est peut-être prête → on teste
                web.postDelayed({
                    if (!isFinishing) web.evaluateJavascript(
                        "!!document.querySelector('input[type=password],#challenge-form,#challenge-stage,.cf-turnstile,#twofa-form')"
                    ) { left -> if (left != "true" && !isFinishing) { CookieManager.getInstance().flush(); setResult(RESULT_OK); finish() } }
                }, 2500)
                return@evaluateJavascript
            }
            // A challenge or captcha with no form present: nothing is done here, and the next page
            // load runs inspect again.
            if (!d.optBoolean("pw")) return@evaluateJavascript   // défi seul : attendre
            // Formulaire réel → on (re)préremplit toujours (restaure si le défi l'a vidé)
            web.evaluateJavascript(Portal.fillScript(account.login, account.password, false), null)
            // The fill with false runs on every inspection that finds a form, even after the cap
            // is reached. Example: the first form submits (1), a return to the form submits again
            // (2), and a third form shows the failure text.
            when {
                submitted >= 2 -> {
                    // Échec d'identifiants → message clair
                    banner.text = "La connexion a échoué. Vérifie l'identifiant / mot de passe (Plus › Modifier le compte) ou connecte-toi à la main."
                }
                // With a captcha present, submission is left to the poller instead of being made
                // here.
                d.optBoolean("cap") -> watchCaptcha()
                else -> {
                    // Pas de captcha : soumission automatique
                    submitted++
                    web.evaluateJavascript(Portal.fillScript(account.login, account.password, true), null)
                }
            }
        }
    }

    /** Surveille le jeton du captcha toutes les 700 ms ; dès qu'il est rempli, soumet le formulaire (au plus 2 soumissions). */
    private fun watchCaptchaTick(id: Int = chain) {
        // Ends the chain when a navigation cleared watching, when a newer chain replaced it (a tick
        // whose script was pending across a navigation) or when the activity is closing.
        if (!watching || id != chain || isFinishing) return
        web.evaluateJavascript(
            "(function(){var t=document.querySelector('[name=\"cf-turnstile-response\"],[name=\"g-recaptcha-response\"],[name=\"h-captcha-response\"]');return !!(t&&t.value&&t.value.length>10);})()"
        ) { res ->
            if (res == "true" && submitted < 2) {
                // A token longer than ten characters counts as solved; watching is cleared first
                // so no further tick is scheduled.
                watching = false
                submitted++
                web.evaluateJavascript(Portal.fillScript(account.login, account.password, true), null)
            } else web.postDelayed({ watchCaptchaTick(id) }, 700)
        }
    }
    /**
     * Prevents a second inspect from starting a parallel poll chain while one is already running.
     */
    private fun watchCaptcha() { if (!watching) { watching = true; chain++; watchCaptchaTick() } }
}
