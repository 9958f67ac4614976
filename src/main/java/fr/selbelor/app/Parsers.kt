/*
 * Turns intranet pages into typed domain values: HTML is read with Jsoup and JSON with org.json,
 * and no state is kept between calls. For the timetable, jsonVar first cuts the embedded JSON
 * object out of the page, then weeks parses that string into Week values. The charge function
 * builds each row through chargeRow, which converts each duration cell with minutes. When the
 * expected element is missing, the functions return null, an empty list or a default value instead
 * of failing.
 */
package fr.selbelor.app

import android.graphics.Color
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Parsers des pages de l'intranet.
 *
 * Organisés en `object` pur : chaque fonction prend une chaîne HTML (ou JSON) et
 * renvoie du domaine typé.
 */
object Parsers {

    // ---------- EdT : blob JSON `var … = { … }` embarqué dans le HTML ----------
    // Comptage d'accolades qui ignore celles situées dans les chaînes, plus solide qu'un lazy-regex.
    fun jsonVar(html: String, name: String): String? {
        // Only the first occurrence is used, and the object starts at the next opening brace after
        // it, whatever text lies in between.
        val decl = html.indexOf("var $name")
        if (decl < 0) return null
        val start = html.indexOf('{', decl)
        if (start < 0) return null
        // depth counts only braces outside double-quoted strings, and esc skips the character
        // after a backslash. For `var x = {"a":"}\""}`, neither the quoted brace nor the escaped
        // quote changes depth, so the whole object is returned.
        var depth = 0
        var inStr = false
        var esc = false
        for (i in start until html.length) {
            val c = html[i]
            if (inStr) {
                when {
                    esc -> esc = false
                    c == '\\' -> esc = true
                    c == '"' -> inStr = false
                }
            } else when (c) {
                '"' -> inStr = true
                '{' -> depth++
                '}' -> { depth--; if (depth == 0) return html.substring(start, i + 1) }
            }
        }
        // Reached when the braces never balance before the end of the page.
        return null
    }

    /**
     * Returns null when the flag is absent, so callers can tell "not found" apart from false.
     */
    fun emargementOpen(html: String): Boolean? {
        val m = Regex("isEmargementApprenantOuvert\\s*=\\s*(true|false)").find(html)
        return m?.groupValues?.get(1)?.toBoolean()
    }

    /**
     * Parse le blob EdT en [Week], séances dédupliquées par `code` au sein de chaque
     * semaine puis triées par date et heure de début.
     */
    fun weeks(json: String): List<Week> {
        // A malformed string makes the JSONObject constructor throw JSONException, which is not
        // caught here.
        val root = JSONObject(json)
        val semaines = root.optJSONArray("semaines") ?: return emptyList()
        val out = mutableListOf<Week>()
        for (i in 0 until semaines.length()) {
            val sem = semaines.getJSONObject(i)
            // A week whose dateDebut does not parse is skipped entirely, along with its sessions.
            val start = Weeks.parseDmy(sem.optString("dateDebut")) ?: continue
            val items = mutableListOf<Seance>()
            val ressources = sem.optJSONArray("ressources")
            if (ressources != null) for (r in 0 until ressources.length()) {
                val seances = ressources.getJSONObject(r).optJSONArray("seances") ?: continue
                for (s in 0 until seances.length()) {
                    val x = seances.getJSONObject(s)
                    // numJour est 1-based ; 0 donne un décalage de 6 jours.
                    val nj = x.optInt("numJour", 1)
                    // Example: numJour 3 gives offset 2, so the date is dateDebut + 2 days.
                    // numJour 0 gives dateDebut + 6 days.
                    val offset = (if (nj == 0) 6 else nj - 1).toLong()
                    // Missing numbers default to 0 and a missing detail or icon array gives an
                    // empty list. An icon entry that is not an object becomes "". A colour that
                    // fails to parse falls back to the fixed opaque default.
                    items += Seance(
                        code = x.optLong("code"),
                        title = x.optString("libelle").trim(),
                        color = runCatching { Color.parseColor(x.optString("couleur")) }
                            .getOrDefault(0xFF0D91A6.toInt()),
                        date = start.plusDays(offset),
                        startMin = x.optInt("minuteDebut"),
                        duration = x.optInt("duree"),
                        details = x.optJSONArray("detail")?.let { a ->
                            List(a.length()) { a.optString(it).trim() }
                        } ?: emptyList(),
                        icons = x.optJSONArray("icones")?.let { a ->
                            List(a.length()) { a.optJSONObject(it)?.optString("libelle") ?: "" }
                        } ?: emptyList(),
                    )
                }
            }
            // distinctBy keeps the first session for each code, across all ressources of this
            // week. The stable sort then orders sessions by date, then by start minute.
            out += Week(Weeks.key(start), start, items.distinctBy { it.code }
                .sortedWith(compareBy({ it.date }, { it.startMin })))
        }
        return out
    }

    // ---------- Accueil : infos user + groupes de liens du menu principal ----------
    fun profile(html: String, pageUrl: String): Profile {
        // pageUrl is the base URI, so absUrl below turns relative hrefs into absolute ones.
        val doc = Jsoup.parse(html, pageUrl)
        val user = doc.selectFirst(".user-info-label")
        // ownText leaves out child text, so the span child goes to userSub and not into the name.
        val userName = user?.ownText()?.trim().orEmpty()
        val userSub = user?.children()?.firstOrNull { it.tagName() == "span" }?.text()?.trim().orEmpty()
        val resource = doc.selectFirst(".resource-informations-description")
        val resourceName = resource?.selectFirst("span")?.text()?.trim().orEmpty()
        val groupe = resource?.selectFirst(".modal-groupe-lien")?.text()?.trim().orEmpty()
        // Null when the hidden input is missing or blank.
        val ressources = doc.selectFirst("input[name=ressources]")?.attr("value")?.takeIf { it.isNotBlank() }

        val groups = mutableListOf<LinkGroup>()
        for (li in doc.select(".primary-nav .primary-nav-item")) {
            val anchor = li.selectFirst("a.dropdown-menu-toggle") ?: continue
            val group = anchor.text().trim()
            // Links whose href starts with "javascript" are dropped.
            val items = li.select(".menu-item a[href]")
                .filter { !it.attr("href").startsWith("javascript") }
                .map { PortalLink(it.text().trim(), it.absUrl("href")) }
            // A dropdown with real links becomes a group, titled "Liens" if its label is blank.
            // Otherwise the toggle itself becomes a single-link group, titled "Accueil" if blank.
            // Items with neither are left out.
            if (items.isNotEmpty()) {
                groups += LinkGroup(group.ifBlank { "Liens" }, items)
            } else {
                val href = anchor.attr("href")
                if (!href.startsWith("javascript") && href.isNotBlank()) {
                    groups += LinkGroup(group.ifBlank { "Accueil" }, listOf(PortalLink(group.ifBlank { "Accueil" }, anchor.absUrl("href"))))
                }
            }
        }
        return Profile(userName, userSub, resourceName, groupe, ressources, groups)
    }

    // ---------- Absences ----------
    fun absences(html: String): List<Absence> {
        val doc = Jsoup.parse(html)
        val out = mutableListOf<Absence>()
        for (tr in doc.select("main table tbody tr")) {
            val td = tr.select("td")
            // Rows with fewer than five cells are skipped, and extra cells are ignored.
            if (td.size >= 5) out += Absence(
                td[0].text(), td[1].text(), td[2].text(), td[3].text(), td[4].text(),
            )
        }
        return out
    }

    // ---------- Relevé : vide si alerte « aucun referentiel » ou pas de table ----------
    fun releveEmpty(html: String): Boolean {
        val doc = Jsoup.parse(html)
        val txt = Text.fold(doc.select("main .alert").text())
        // The page counts as empty if the folded alert text matches or if main contains no table
        // at all.
        return txt.contains("aucun referentiel") || doc.select("main table").isEmpty()
    }

    // ---------- Charge de travail : table « Plan de charge » ----------
    /** "8h00" / "-2h20" / "0h00" → minutes (signe conservé, 0 si le format n'est pas reconnu). */
    fun minutes(s: String): Int {
        // Example: "-2h20" splits into "-", "2" and "20", giving 140, so the result is -140. The
        // match is unanchored, and minutes need two digits, so "8h5" gives 0.
        val m = Regex("(-?)(\\d+)h(\\d{2})").find(s) ?: return 0
        val v = m.groupValues[2].toInt() * 60 + m.groupValues[3].toInt()
        return if (m.groupValues[1] == "-") -v else v
    }

    fun charge(html: String): Pair<List<ChargeRow>, ChargeRow?> {
        // Without the table, the result is an empty list and a null total.
        val table = Jsoup.parse(html).selectFirst("#plan-charge table") ?: return emptyList<ChargeRow>() to null
        val rows = table.select("tbody tr").mapNotNull { tr ->
            val td = tr.select("td").map { it.text().trim() }
            if (td.size >= 5) chargeRow(td) else null
        }
        // Only the first footer row is used. The total is null when that row is missing or has
        // fewer than five cells.
        val total = table.selectFirst("tfoot tr")?.select("td")?.map { it.text().trim() }
            ?.takeIf { it.size >= 5 }?.let { chargeRow(it) }
        return rows to total
    }

    /**
     * Expects at least five entries: a label, then four durations converted by minutes.
     */
    private fun chargeRow(td: List<String>) =
        ChargeRow(td[0], minutes(td[1]), minutes(td[2]), minutes(td[3]), minutes(td[4]))
}
