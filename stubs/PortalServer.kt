/*
 * Stand-in for the school portal, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * serves, from its own JSON data file (see portal-data.json), a login form with a session cookie
 * and the pages the app reads, in the shape that Parsers expects.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.IsoFields
import java.util.UUID

class PortalServer(private val data: File, port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val sessions = HashSet<String>()
    val port: Int get() = http.address.port
    /** Address an account points at. */
    val base: String get() = "http://127.0.0.1:$port/index.php/"

    init { http.createContext("/") { runCatching { serve(it) }.onFailure { e -> reply(it, 500, "text/plain", e.toString()) } }; http.start() }

    fun stop() = http.stop(0)

    private fun d() = JSONObject(data.readText())

    private fun reply(x: HttpExchange, code: Int, type: String, body: String) {
        val b = body.toByteArray()
        x.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        x.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        x.responseBody.use { it.write(b) }
    }

    private fun redirect(x: HttpExchange, to: String) { x.responseHeaders.add("Location", to); reply(x, 302, "text/html", "") }

    private fun params(s: String?) = (s ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun serve(x: HttpExchange) {
        val path = x.requestURI.path.removePrefix("/index.php/").trimEnd('/')
        val q = params(x.requestURI.rawQuery)
        val d = d()
        if (path == "login") {
            val f = if (x.requestMethod == "POST") params(x.requestBody.readBytes().decodeToString()) else emptyMap()
            if (f["username"] == d.getString("login") && f["password"] == d.getString("password")) {
                val sid = UUID.randomUUID().toString(); synchronized(sessions) { sessions += sid }
                x.responseHeaders.add("Set-Cookie", "PHPSESSID=$sid; Path=/")
                return redirect(x, "/index.php/apprenant/planning/courant/")
            }
            return reply(x, 200, "text/html", page("Connexion", (if (f.isEmpty()) "" else "<div class=\"alert error\">Identifiant ou mot de passe incorrect</div>") +
                "<form method=\"post\" action=\"/index.php/login\"><input type=\"text\" name=\"username\">" +
                "<input type=\"password\" name=\"password\"><button type=\"submit\">Connexion</button></form>"))
        }
        val sid = x.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("PHPSESSID=") }?.substringAfter('=')
        if (sid == null || synchronized(sessions) { sid !in sessions }) return redirect(x, "/index.php/login")
        val open = d.optBoolean("signing")
        when (path) {
            "", "apprenant/accueil" -> reply(x, 200, "text/html", signed(d, "Accueil",
                if (open) "<a class=\"btn\" href=\"/index.php/emargement/signer/\">Émarger</a>" else "<p>Aucun émargement ouvert</p>"))
            "apprenant/planning/courant" -> reply(x, 200, "text/html", signed(d, "Planning", "<div id=\"planning\"></div>" +
                "<script>var planningJSON = ${planning(d, q)};</script>"))
            "apprenant/assiduite" -> reply(x, 200, "text/html", signed(d, "Assiduité", table(d.optJSONArray("absences"),
                listOf("from", "to", "duration", "reason", "state"))))
            "apprenant/plan-charge" -> reply(x, 200, "text/html", signed(d, "Plan de charge", "<div id=\"plan-charge\">" +
                table(d.optJSONArray("workload"), listOf("subject", "planned", "done", "scheduled", "remaining")).replace("</table>", total(d) + "</table>") + "</div>"))
            "evaluation/releve-notes/apprenant" -> reply(x, 200, "text/html", signed(d, "Relevé de notes",
                if (d.optBoolean("grades")) table(d.optJSONArray("grades_table") ?: JSONArray().put(JSONObject().put("s", "Relevé publié")), listOf("s"))
                else "<div class=\"alert\">Aucun référentiel n'est associé</div>"))
            "emargement/ajax/has-emargement" -> reply(x, 200, "application/json", JSONObject().put("hasEmargement", open).toString())
            "emargement/signer" -> reply(x, 200, "text/html", signed(d, "Émargement",
                if (open) "<form id=\"signature\"><canvas></canvas><button>Signer</button></form>" else "<p>Émargement fermé</p>"))
            else -> reply(x, 404, "text/html", page("Introuvable", "<p>Page introuvable</p>"))
        }
    }

    private fun page(title: String, body: String) = "<!DOCTYPE html><html><head><title>$title</title></head><body>$body</body></html>"

    private fun signed(d: JSONObject, title: String, main: String) = page(title,
        "<header><div class=\"user-info\"><div class=\"user-info-label\">${d.optString("name")} <span>${d.optString("period")}</span></div></div>" +
        "<input type=\"hidden\" name=\"ressources\" value=\"${d.optString("ressources")}\">" +
        "<ul class=\"primary-nav\"><li class=\"primary-nav-item\"><a class=\"dropdown-menu-toggle\" href=\"/index.php/apprenant/accueil/\">Accueil</a></li>" +
        "<li class=\"primary-nav-item\"><a class=\"dropdown-menu-toggle\" href=\"javascript:void(0)\">Scolarité</a><ul>" +
        "<li class=\"menu-item\"><a href=\"/index.php/apprenant/assiduite/\">Assiduité</a></li>" +
        "<li class=\"menu-item\"><a href=\"/index.php/evaluation/releve-notes/apprenant/\">Relevé de notes</a></li></ul></li></ul></header>" +
        "<main>$main</main><script>var isEmargementApprenantOuvert = ${d.optBoolean("signing")};</script>")

    private fun table(rows: JSONArray?, keys: List<String>) = "<table><tbody>" + (0 until (rows?.length() ?: 0)).joinToString("") { i ->
        "<tr>" + keys.joinToString("") { "<td>" + rows!!.getJSONObject(i).optString(it) + "</td>" } + "</tr>"
    } + "</tbody></table>"

    private fun hm(s: String) = Regex("(-?)(\\d+)h(\\d{2})").find(s)?.groupValues?.let { (if (it[1] == "-") -1 else 1) * (it[2].toInt() * 60 + it[3].toInt()) } ?: 0

    private fun total(d: JSONObject): String {
        val w = d.optJSONArray("workload") ?: JSONArray()
        val cells = listOf("planned", "done", "scheduled", "remaining").map { k ->
            val m = (0 until w.length()).sumOf { hm(w.getJSONObject(it).optString(k)) }
            (if (m < 0) "-" else "") + "%dh%02d".format(Math.abs(m) / 60, Math.abs(m) % 60)
        }
        return "<tfoot><tr><td>Total</td>" + cells.joinToString("") { "<td>$it</td>" } + "</tr></tfoot>"
    }

    private fun key(m: LocalDate) = "%d%02d".format(m.get(IsoFields.WEEK_BASED_YEAR), m.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))

    /** planningJSON for the weeks from semaineDebut to semaineFin (ISO "YYYYWW"), the current week by default. */
    private fun planning(d: JSONObject, q: Map<String, String>): String {
        val now = LocalDate.now().let { it.minusDays(it.dayOfWeek.value - 1L) }
        val from = q["semaineDebut"] ?: key(now); val to = q["semaineFin"] ?: from
        val courses = d.optJSONArray("courses") ?: JSONArray()
        val weeks = JSONArray()
        for (w in -60..60) {
            val mon = now.plusWeeks(w.toLong()); val k = key(mon)
            if (k < from || k > to) continue
            val seances = JSONArray()
            for (i in 0 until courses.length()) {
                val c = courses.getJSONObject(i)
                val date = LocalDate.parse(c.getString("date"))
                if (date < mon || date > mon.plusDays(6)) continue
                val t = LocalTime.parse(c.getString("start"))
                seances.put(JSONObject().put("code", i + 1).put("libelle", c.getString("title")).put("couleur", "#0D91A6")
                    .put("numJour", date.dayOfWeek.value % 7).put("minuteDebut", t.hour * 60 + t.minute).put("duree", c.optInt("minutes", 60))
                    .put("detail", JSONArray().put(c.optString("room"))).put("icones", JSONArray().apply { if (c.optBoolean("signed")) put(JSONObject().put("libelle", "Émargement effectué")) }))
            }
            weeks.put(JSONObject().put("dateDebut", mon.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                .put("ressources", JSONArray().put(JSONObject().put("seances", seances))))
        }
        return JSONObject().put("semaines", weeks).toString()
    }
}
