/*
 * Holds one account's data read from the portal: the profile, timetable weeks, absences, workload,
 * whether the transcript is empty and whether attendance signing is open. On construction, a
 * background task reloads the cached files from the account's directory and then emits "cache".
 * The refresh methods go through fetch, which skips a tag already in flight, loads the page
 * through Portal and parses it on the single background thread. It then writes the cache files and
 * posts back to the main thread to clear the tag and notify listeners by topic string. The weeks
 * map is read and written under synchronized(weeks) because both threads touch it.
 */
package fr.selbelor.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * État chargé depuis le portail, par compte. Les pages sont lues en tâche de
 * fond ; les abonnés sont prévenus sur le thread principal.
 */
class Repo(context: Context, val account: Account) {
    private val ctx = context.applicationContext
    /**
     * Every cache file for this account lives in this directory, which is created as soon as the
     * Repo exists.
     */
    private val dir = File(ctx.filesDir, "acc_" + account.id).also { it.mkdirs() }
    /**
     * A single thread runs the cache reload and every parse in order, so the init reload finishes
     * before any fetched page is parsed.
     */
    private val bg = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    val weeks = HashMap<String, Week>()
    private val weekFetched = ConcurrentHashMap<String, Long>() // dernière récupération par semaine
    /**
     * A tag is added in fetch and removed on each of the three result paths; busy reads this set.
     */
    private val inflight = HashSet<String>()     // tags en cours : dédoublonne et sert d'indicateur
    private val listeners = ArrayList<(String) -> Unit>()

    fun listen(l: (String) -> Unit) { listeners.add(l) }
    fun unlisten(l: (String) -> Unit) { listeners.remove(l) }

    /**
     * Iterating over a copy lets a listener call unlisten during dispatch without breaking the
     * loop.
     */
    private fun emit(topic: String) = main.post {
        for (l in listeners.toList()) l(topic)
    }

    /** Au moins une page est en cours de chargement. */
    val busy: Boolean get() = inflight.isNotEmpty()

    var profile: Profile? = null
        private set
    var lastError: String? = null
        private set
    /** La session a expiré : le portail demande une reconnexion. */
    var needLogin: Boolean = false
        private set
    /** Résumé de la dernière page chargée, pour le diagnostic. */
    var diag: String = "Aucune page chargée pour l'instant."
        private set
    var emargementOpen: Boolean = false
        private set

    /** Lecture synchronisée : appelable des deux threads. */
    fun week(key: String): Week? = synchronized(weeks) { weeks[key] }

    var absences: List<Absence>? = null
        private set
    var charge: List<ChargeRow>? = null
        private set
    var chargeTotal: ChargeRow? = null
        private set
    var releveEmpty: Boolean? = null
        private set

    /** Préférence : l'appli montre-t-elle l'onglet Émargement ?
     *  - "auto" (par défaut) : seulement si cet établissement l'utilise ou l'a
     *    déjà utilisé.
     *  - "on" / "off" : forcé par l'utilisateur, quoi qu'il arrive. */
    private val settings: SharedPreferences =
        ctx.getSharedPreferences("settings_" + account.id, Context.MODE_PRIVATE)

    var emargMode: String
        get() = settings.getString("emarg_mode", "auto") ?: "auto"
        set(v) {
            // commit writes synchronously, so the mode is already stored when Reminders.schedule
            // runs.
            settings.edit().putString("emarg_mode", v).commit()
            Reminders.schedule(ctx); emit("emargement")
        }

    /** Vrai si l'appli sait que l'émargement est utilisé dans cet
     *  établissement. Mémorisé dès qu'on le voit une seule fois (séance
     *  émargée ou émargement ouvert) : l'onglet reste ensuite. */
    fun emargementUsed(): Boolean {
        // Once emarg_seen is stored, this returns true even if nothing currently shows attendance
        // signing.
        if (settings.getBoolean("emarg_seen", false)) return true
        // For example, if signing is closed but one cached week has a session with emarged true,
        // this is true and the flag becomes permanent.
        val now = emargementOpen || synchronized(weeks) { weeks.values.any { w -> w.seances.any { it.emarged } } }
        if (now) {
            settings.edit().putBoolean("emarg_seen", true).commit()
            Reminders.schedule(ctx)
        }
        return now
    }

    /** L'utilisateur veut-il être rappelé d'émarger ? — par compte. */
    var remindOn: Boolean
        get() = Reminders.enabled(ctx, account.id)
        set(v) { Reminders.setEnabled(ctx, account.id, v); emit("emargement") }

    /** L'onglet doit-il exister, selon la préférence ? */
    val showEmargement: Boolean
        get() = when (emargMode) {
            "on" -> true
            "off" -> false
            else -> emargementUsed()
        }

    // --- journal pour le diagnostic ---
    private fun describe(tag: String, url: String, html: String, ok: Boolean): String {
        // Le titre indique la page réellement reçue, même après une redirection.
        val title = Regex("<title>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)?.trim()?.replace(Regex("\\s+"), " ")
        return buildString {
            appendLine("Requête : $tag  →  " + if (ok) "OK" else "données introuvables")
            appendLine("Adresse reçue : " + url.substringAfter(account.host))
            appendLine("Titre : " + (title ?: "?"))
            appendLine("Taille : ${html.length} caractères")
            appendLine("planningJSON : " + hasIt(html, "var planningJSON"))
            appendLine("En-tête ordinateur : " + hasIt(html, "PageHeaderDesktop"))
            appendLine("Lien version ordinateur : " + hasIt(html, "lnk-force-desktop\"") +
                if (html.contains("class=\"lnk-force-desktop")) " (élément)" else "")
            appendLine("Menu connecté : " + hasIt(html, "user-info"))
            appendLine("Champ mot de passe : " + if (html.contains("type=\"password\"")) "oui" else "non")
            appendLine("Cloudflare : " + hasIt(html, "challenge-platform"))
            append("Heure : " + LocalTime.now().withNano(0))
        }
    }
    private fun hasIt(html: String, marker: String) = if (html.contains(marker)) "oui" else "non"

    /** Récupère une page, sauf si une l'est déjà pour ce tag. [onHtml] reçoit
     *  l'adresse et la page, et dit si les données y ont été trouvées. */
    private fun fetch(tag: String, path: String, onHtml: (String, String) -> Boolean) {
        // HashSet.add returns false when the tag is already present, so a second call for the same
        // tag is dropped.
        if (!inflight.add(tag)) return // déjà en cours : pas d'appel doublon
        emit("busy")
        Portal.load(ctx, account.baseUrl + path) { res ->
            when (res) {
                is Portal.Res.Ok -> {
                    needLogin = false
                    bg.execute {
                        // A parser exception counts the same as data not found.
                        val ok = try { onHtml(res.url, res.html) } catch (_: Throwable) { false }
                        diag = describe(tag, res.url, res.html, ok)
                        // L'émargement n'est indiqué que si la page le dit explicitement.
                        Parsers.emargementOpen(res.html)?.let { emargementOpen = it }
                        main.post {
                            // The error is set in the same main-thread post as the notifications,
                            // so listeners read a value consistent with the topic.
                            lastError = if (ok) null
                                else "Le portail a renvoyé une page que l'appli ne sait pas lire"
                            inflight.remove(tag)
                            // busy is emitted last, after the tag is removed, so a listener
                            // reading busy sees the updated set.
                            emit(tag); if (!ok) emit("error"); emit("emargement"); emit("busy")
                        }
                    }
                }
                // needLogin stays true until a later Ok result or clearLoginFlag resets it.
                Portal.Res.NeedLogin -> { inflight.remove(tag); needLogin = true; emit("login"); emit("busy") }
                is Portal.Res.Fail -> {
                    inflight.remove(tag)
                    lastError = res.msg; emit("error"); if (res.verify) emit("verify"); emit("busy")
                }
            }
        }
    }

    /**
     * Every week parsed from this JSON gets the whole JSON string written to its own file; the
     * init reload parses each file back the same way.
     */
    private fun storeWeeks(json: String) {
        for (w in Parsers.weeks(json)) {
            synchronized(weeks) { weeks[w.key] = w }
            // This timestamp drives the ten-minute skip in loadWeek and is not restored from the
            // cache.
            weekFetched[w.key] = System.currentTimeMillis()
            File(dir, "week_" + w.key + ".json").writeText(json)
            emit("week:" + w.key) // la grille de cette semaine est prête
        }
        // De nouvelles données = des rappels à recaler, seulement si
        // l'utilisateur a des rappels.
        if (Reminders.enabled(ctx, account.id)) runCatching { Reminders.schedule(ctx) }
    }

    fun refreshHome() {
        fetch("home", "apprenant/planning/courant/") { url, html ->
            val json = Parsers.jsonVar(html, "planningJSON")
            if (json != null) {
                // On ne garde l'en-tête que s'il est sain : une page sans
                // planning ne doit pas écraser une bonne version précédente.
                File(dir, "home.html").writeText(html)
                // The profile is built from the URL actually received, which may differ from the
                // requested one after a redirect.
                profile = Parsers.profile(html, url)
                storeWeeks(json)
            }
            // This value becomes ok in fetch, which sets or clears lastError.
            json != null
        }
    }

    /**
     * S'assure d'avoir la semaine demandée : sauf avec `force`, rien n'est
     * redemandé si elle a été récupérée il y a moins de dix minutes. La
     * semaine courante passe par [refreshHome].
     */
    fun loadWeek(key: String, force: Boolean = false) {
        // 10 * 60 * 1000 is 600000 ms: a week fetched five minutes ago is skipped, while a week
        // never fetched reads 0 and is always loaded.
        if (!force && (weekFetched[key] ?: 0L) > System.currentTimeMillis() - 10 * 60 * 1000) return
        // The current week goes through the "home" tag, so its timestamp comes from storeWeeks
        // called by refreshHome.
        if (key == Weeks.key(LocalDate.now())) { refreshHome(); return }
        val ressources = profile?.ressources
        // The ressources parameter is added only once a profile is known, either from the cache or
        // from the home page.
        val r = if (ressources != null) "&ressources=" + URLEncoder.encode(ressources, "UTF-8") else ""
        fetch("week:$key", "apprenant/planning/courant/?semaineDebut=$key&semaineFin=$key$r&modeAffichage=0") { _, html ->
            Parsers.jsonVar(html, "planningJSON")?.let { storeWeeks(it); true } ?: false
        }
    }

    fun refreshVie() {
        fetch("absences", "apprenant/assiduite/") { _, html ->
            if (!html.contains("user-info")) return@fetch false
            File(dir, "assiduite.html").writeText(html)
            absences = Parsers.absences(html); true
        }
        // The two pages use separate tags, so both requests can be in flight at once and each is
        // deduplicated on its own.
        fetch("charge", "apprenant/plan-charge/") { _, html ->
            if (!html.contains("plan-charge")) return@fetch false
            File(dir, "charge.html").writeText(html)
            Parsers.charge(html).let { charge = it.first; chargeTotal = it.second }; true
        }
    }

    fun refreshReleve() {
        fetch("releve", "evaluation/releve-notes/apprenant/") { _, html ->
            Parsers.releveEmpty(html).also { releveEmpty = it }
            // releveEmpty was just set by also, so the !! cannot fail here; this callback never
            // reports "not found".
            File(dir, "releve.flag").writeText(if (releveEmpty!!) "1" else "0")
            true
        }
    }

    /** Demande au portail si un émargement est ouvert. */
    fun pollEmargement() {
        // A null body, or a body that is not valid JSON, leaves the state unchanged.
        Portal.ajax("emargement/ajax/has-emargement/") { body ->
            body?.let {
                // optBoolean returns false when the key is missing, which then reads as closed.
                val v = try { JSONObject(it).optBoolean("hasEmargement") } catch (_: Throwable) { null }
                // Listeners are told only when the value actually changes.
                if (v != null && v != emargementOpen) {
                    emargementOpen = v; emit("emargement")
                }
            }
        }
    }

    fun clearLoginFlag() { needLogin = false }

    /** Matières connues de ce compte (plan de charge, puis séances), triées sur leur forme repliée. */
    fun knownSubjects(): List<String> {
        // Exact duplicates are merged, and workload subjects are added before session titles.
        val set = LinkedHashSet<String>()
        charge?.forEach { set.add(it.subject) }
        synchronized(weeks) { weeks.values.forEach { w -> w.seances.forEach { set.add(it.title) } } }
        // Blank names are dropped and the rest are sorted by their Text.fold form.
        return set.filter { it.isNotBlank() }.sortedBy { Text.fold(it) }
    }

    init {
        // Tout ce qui a été vu par le passé s'affiche aussitôt, hors-ligne.
        bg.execute {
            // The cached page's real URL is not stored, so the profile is built from baseUrl.
            File(dir, "home.html").takeIf { it.exists() }?.readText()?.let { h ->
                try { profile = Parsers.profile(h, account.baseUrl) } catch (_: Throwable) {}
                // Whether signing is open is never restored from the cache and starts false until
                // a page or pollEmargement says otherwise.
                emargementOpen = false
            }
            // listFiles returns null if the directory cannot be listed, and then no week is
            // loaded.
            dir.listFiles { f -> f.name.startsWith("week_") }?.forEach { file ->
                try {
                    // A corrupt week file is skipped without stopping the others from loading.
                    for (w in Parsers.weeks(file.readText())) synchronized(weeks) { weeks[w.key] = w }
                } catch (_: Throwable) {}
            }
            File(dir, "assiduite.html").takeIf { it.exists() }?.readText()?.let {
                absences = try { Parsers.absences(it) } catch (_: Throwable) { null }
            }
            File(dir, "charge.html").takeIf { it.exists() }?.readText()?.let {
                try { Parsers.charge(it) } catch (_: Throwable) { null }?.let { p ->
                    charge = p.first; chargeTotal = p.second
                }
            }
            // The flag file holds "1" for empty; any other content reads as not empty.
            File(dir, "releve.flag").takeIf { it.exists() }?.readText()?.let { releveEmpty = it == "1" }
            // One "cache" notification is sent only after every cached file has been tried.
            emit("cache")
        }
    }
}
