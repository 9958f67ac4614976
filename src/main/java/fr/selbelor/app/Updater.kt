/*
 * Fetches a JSON manifest from the main site or its mirror, offers a newer build in a dialog,
 * downloads the APK and hands it to the Android package installer. Control runs check → fetchInfo
 * → offer → install → download. Network and file work runs on the single background executor, and
 * every UI step is posted back to the main looper. Shared state ties the calls together: busy
 * blocks overlapping checks, pending carries an offer across a trip to the unknown-sources setting
 * until resume runs, and the "last" preference throttles automatic checks. A download is rejected
 * when its SHA-256 differs from a given manifest hash, or when its signer differs from the
 * installed app.
 */
package fr.selbelor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Installation des mises à jour HORS Play Store, en un tap :
 *   1. lit latest.json sur le site (versionCode vs notre versionCode)
 *   2. barre de progression, téléchargement du bon APK, contrôle SHA-256
 *   3. ouvre l'installeur Android (confirmation « Mettre à jour »)
 *      — si « Sources inconnues » est coupé, on envoie l'étudiant dans le
 *      réglage de l'appli puis on reprend au retour via [resume].
 * Tolérance aux pannes : plusieurs adresses (site principal + miroir).
 */
object Updater {
    /**
     * Host of the first base; the user-facing messages below spell the same host out as literal
     * text.
     */
    const val SITE = "app-site.example"

    // Essayées dans l'ordre : le site principal, puis le miroir ; la propriété système
    // selbelor.update.bases (liste séparée par des virgules) les remplace.
    val BASES = System.getProperty("selbelor.update.bases")?.split(',')?.filter { it.isNotBlank() } ?: listOf(
        "https://" + SITE + "/",
        "https://app-mirror.example/",
    )
    /**
     * 6 × 3,600,000 ms = 21,600,000 ms, so six hours between automatic checks.
     */
    private const val EVERY_MS = 6 * 3_600_000L      // le bouton manuel ignore ce délai

    /**
     * One manifest entry. sha256 is lowercased and is empty when the manifest omits it, and size
     * is 0 when absent. base records which entry of BASES answered, so download tries that one
     * first.
     */
    data class Info(val code: Int, val name: String, val apk: String,
                    val sha256: String, val size: Long, val notes: String,
                    val base: String)       // adresse qui a servi le manifeste

    /**
     * Single thread, so network work for a check and for a download runs one task at a time, in
     * submit order.
     */
    private val bg = Executors.newSingleThreadExecutor()
    /**
     * Results from bg are posted here because dialogs, toasts and the progress bar must be touched
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private const val PREFS = "updates"
    private var pending: Info? = null       // mise à jour en attente d'autorisation « sources inconnues »
    /**
     * Set before the background fetch and cleared on the main thread when its result arrives; any
     * check call in between returns at once, manual or not.
     */
    private var busy = false

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Vérifie en arrière-plan. [manual] = déclenché par un tap (réponse toujours visible). */
    fun check(act: Activity, manual: Boolean = false) {
        if (busy) return
        val p = prefs(act)
        // Automatic calls return if the last successful check is under six hours old; with no
        // stored "last", the default 0 makes the gap huge, so the first check runs.
        if (!manual && System.currentTimeMillis() - p.getLong("last", 0L) < EVERY_MS) return
        busy = true
        // Recherche en cours → barre de progression indéterminée
        var spinner: AlertDialog? = null
        if (manual) {
            spinner = MaterialAlertDialogBuilder(act)
                .setTitle("Recherche de mise à jour…")
                .setView(V.vbox(act).apply {
                    setPadding(dp(act, 24), dp(act, 8), dp(act, 24), 0)
                    addView(LinearProgressIndicator(act).apply { isIndeterminate = true })
                })
                .setCancelable(false)
                .show()
        }
        bg.execute {
            // Any failure across all bases, JSON parsing included, becomes null here.
            val info = runCatching { fetchInfo() }.getOrNull()
            main.post {
                // Cleared before the activity test so that a destroyed activity cannot leave later
                // checks blocked.
                busy = false
                runCatching { spinner?.dismiss() }
                if (act.isFinishing || act.isDestroyed) return@post
                // Only a successful fetch stamps the time, so after a failed automatic check the
                // next call tries again instead of waiting six hours.
                if (info != null) p.edit().putLong("last", System.currentTimeMillis()).apply()
                // A versionCode above 11, e.g. 12, opens the offer. 11 or lower shows the
                // up-to-date dialog, and a null result shows a toast, both only on a manual check.
                when {
                    info == null -> if (manual) {
                        toast(act, "Impossible de joindre app-site.example")
                    }
                    // Seule une version plus récente est proposée.
                    info.code > BuildConfig.VERSION_CODE -> offer(act, info)
                    else -> if (manual) {
                        MaterialAlertDialogBuilder(act)
                            .setTitle("Déjà à jour ✓")
                            .setMessage("Tu as la dernière version de SelbeLor (2.9).")
                            .setPositiveButton("OK", null).show()
                    }
                }
            }
        }
    }

    /** À appeler depuis onResume : si une mise à jour attendait l'autorisation, on la lance. */
    fun resume(act: Activity) {
        val p = pending ?: return
        // If the user came back without granting the permission, pending is kept so a later
        // onResume can still continue it.
        if (act.packageManager.canRequestPackageInstalls()) {
            pending = null
            download(act, p)
        }
    }

    /** Essaie chaque adresse dans l'ordre ; si aucune ne répond, lève la dernière erreur. */
    private fun fetchInfo(): Info {
        var lastError: Throwable? = null
        for (base in BASES) {
            // The first base that returns a parsable manifest wins; the mirror is reached only
            // after the main site throws.
            try { return fetchInfo(base) } catch (e: Throwable) { lastError = e }
        }
        // The fallback exception applies only when BASES is empty.
        throw lastError ?: IllegalStateException("aucune adresse")
    }

    private fun fetchInfo(base: String): Info {
        // The timestamp query makes each URL unique, and with useCaches off no cached manifest is
        // served.
        val conn = (URL(base + "latest.json?t=" + System.currentTimeMillis())
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; useCaches = false
            setRequestProperty("User-Agent", "SelbeLor/2.9 (Android)")
        }
        try {
            // error() throws IllegalStateException, which makes the caller move on to the next
            // base.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            val txt = conn.inputStream.bufferedReader().readText()
            // versionCode, versionName and apk are required and throw if missing; sha256, notes
            // and size fall back to "" or 0 through opt*.
            return JSONObject(txt).let {
                Info(
                    it.getInt("versionCode"),
                    it.getString("versionName"),
                    it.getString("apk"),
                    it.optString("sha256").lowercase(),
                    it.optLong("size"),
                    it.optString("notes"),
                    base,
                )
            }
        } finally { conn.disconnect() }
    }

    private fun offer(act: Activity, info: Info) {
        // Mebibytes with one decimal, e.g. 15,728,640 bytes gives 15.0 (written with the default
        // locale's separator). A size of 0 drops the suffix.
        val taille = if (info.size > 0) " (${"%.1f".format(info.size / 1_048_576.0)} Mo)" else ""
        MaterialAlertDialogBuilder(act)
            .setTitle("Mise à jour ${info.name} disponible")
            .setMessage((if (info.notes.isBlank()) "Une nouvelle version de SelbeLor est disponible." else info.notes)
                + "\n\nVersion installée : 2.9$taille")
            .setPositiveButton("Mettre à jour") { _, _ ->
                toast(act, "Mise à jour lancée…")
                install(act, info)
            }
            .setNegativeButton("Plus tard", null)
            .show()
    }

    private fun install(act: Activity, info: Info) {
        // Without the install-unknown-apps permission, the offer is parked in pending and the user
        // is sent to the per-app setting.
        if (!act.packageManager.canRequestPackageInstalls()) {
            pending = info
            MaterialAlertDialogBuilder(act)
                .setTitle("Autoriser les mises à jour")
                .setMessage("Android demande d'autoriser SelbeLor à installer ses propres mises à jour. " +
                        "Active « Autoriser cette source » sur l'écran suivant, puis reviens dans l'appli.")
                .setPositiveButton("Ouvrir les réglages") { _, _ ->
                    act.startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.packageName)))
                }
                .setNegativeButton("Annuler") { _, _ -> pending = null }
                .show()
            // Nothing downloads here; resume calls download once the permission is granted.
            return
        }
        download(act, info)
    }

    private fun download(act: Activity, info: Info) {
        // Indeterminate until the read loop posts its first percentage.
        val progress = LinearProgressIndicator(act)
            .apply { isIndeterminate = true; max = 100 }
        val box = V.vbox(act).apply {
            setPadding(dp(act, 24), dp(act, 8), dp(act, 24), 0); addView(progress)
        }
        val dialog = MaterialAlertDialogBuilder(act)
            .setTitle("Téléchargement de la ${info.name}…")
            .setView(box)
            .setCancelable(false)
            .show()

        bg.execute {
            val result = runCatching {
                val dir = File(act.cacheDir, "updates").apply { mkdirs() }
                // Earlier APKs are removed before the new download starts, so the folder holds at
                // most one update file.
                dir.listFiles()?.forEach { it.delete() }          // on ne garde qu'un seul APK
                val out = File(dir, "SelbeLor-${info.name}.apk")
                // D'abord la MÊME adresse que la vérification (son manifeste et
                // ses fichiers sont cohérents), puis les autres en secours si
                // elle ne répond pas.
                val bases = listOf(info.base) + BASES.filter { it != info.base }
                // Bases are tried in order: the one that served the manifest first, then the
                // others.
                var conn: HttpURLConnection? = null
                for (base in bases) {
                    // URL(URL(base), info.apk) resolves apk against the base, so "files/app.apk"
                    // becomes base + "files/app.apk", while an absolute apk URL ignores the base.
                    // Reading responseCode opens the connection. A non-200 status disconnects and
                    // throws, runCatching turns that into null, and the loop tries the next base.
                    conn = runCatching {
                        (URL(URL(base), info.apk).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 10000; readTimeout = 20000
                            if (responseCode != 200) { disconnect(); error("HTTP $responseCode") }
                        }
                    }.getOrNull()
                    if (conn != null) break
                }
                // After the loop, conn holds the last attempt, which is null only when every base
                // failed.
                val c = conn ?: error("aucun serveur joignable")
                val md = MessageDigest.getInstance("SHA-256")
                try {
                    // Content-Length if the server sends it, otherwise the manifest size; with
                    // both absent the bar stays indeterminate.
                    val total = c.contentLengthLong.takeIf { it > 0 } ?: info.size
                    c.inputStream.use { ins ->
                        out.outputStream().use { os ->
                            val buf = ByteArray(65536)
                            // Each chunk is hashed as it is written, so the file needs no second
                            // pass.
                            var done = 0L; var lastPct = -1; var n: Int
                            while (ins.read(buf).also { n = it } >= 0) {
                                os.write(buf, 0, n); md.update(buf, 0, n); done += n
                                if (total > 0) {
                                    // E.g. 5,242,880 of 20,971,520 bytes gives 25. A post is made
                                    // only when the integer percent changes, so about 101 posts at
                                    // most reach the main thread.
                                    val pct = (done * 100 / total).toInt()
                                    if (pct != lastPct) { lastPct = pct
                                        main.post { progress.isIndeterminate = false; progress.setProgressCompat(pct, true) } }
                                }
                            }
                        }
                    }
                } finally { c.disconnect() }
                // %02x renders each byte as two lowercase hex digits, matching the lowercased
                // manifest hash.
                val sha = md.digest().joinToString("") { "%02x".format(it) }
                // An empty manifest hash skips this comparison, leaving the signer check as the
                // remaining test.
                if (info.sha256.isNotEmpty() && sha != info.sha256) {
                    out.delete(); error("fichier corrompu (empreinte différente)")
                }
                // Runs after the hash, so a file that passed or skipped the hash still has to
                // carry our package name and certificates.
                if (!sameSigner(act, out)) {
                    out.delete(); error("fichier non signé par SelbeLor")
                }
                // The file becomes result's success value; any throw above becomes its failure.
                out
            }
            main.post {
                runCatching { dialog.dismiss() }
                // The APK reaches the installer as a content URI under authority packageName +
                // ".updates", with read permission granted. That authority must match a
                // FileProvider entry whose paths cover cacheDir/updates.
                result.onSuccess { file ->
                    val uri = FileProvider.getUriForFile(act,
                        act.packageName + ".updates", file)
                    act.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
                // e.message carries the texts raised above, such as an HTTP status or the hash
                // mismatch.
                result.onFailure { e ->
                    if (!act.isFinishing && !act.isDestroyed) MaterialAlertDialogBuilder(act)
                        .setTitle("Mise à jour impossible")
                        .setMessage("Le téléchargement a échoué : ${e.message}\n\n" +
                                "Tu peux aussi la récupérer sur app-site.example.")
                        .setPositiveButton("OK", null).show()
                }
            }
        }
    }

    /** L'APK téléchargé doit être notre propre paquet, signé avec le même certificat que l'appli installée. */
    @Suppress("DEPRECATION")
    private fun sameSigner(ctx: Context, apk: File): Boolean {
        val pm = ctx.packageManager
        // null means the file could not be parsed as a package, which counts as a mismatch.
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        // An APK for any other package name is refused even if its certificates match.
        if (archive.packageName != ctx.packageName) return false
        val ours = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
        val theirs = archive.signatures
        // Missing or empty signatures on either side return false instead of letting two empty
        // sets compare equal.
        if (ours.isNullOrEmpty() || theirs.isNullOrEmpty()) return false
        // Set comparison ignores order and duplicates; every certificate on each side must appear
        // on the other.
        return ours.map { it.toCharsString() }.toSet() == theirs.map { it.toCharsString() }.toSet()
    }

    private fun toast(ctx: Context, m: String) =
        Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show()
}
