package fr.selbelor.app

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer
import java.io.File
import java.time.LocalDate

/** Starts the portal stand-in on [data] (JSON) and saves an account pointed at it. */
class PortalFixture(data: String, password: String = "secret") {
    val file: File = File.createTempFile("portal", ".json").apply { writeText(data); deleteOnExit() }
    val server = PortalServer(file)
    val account = Account(label = "Campus", baseUrl = server.base, login = "etudiant", passwordEnc = Crypto.encrypt(password))
        .also { AccountStore(RuntimeEnvironment.getApplication()).upsert(it) }

    init { fresh() }

    fun stop() = server.stop()

    companion object {
        /** Data with one course today at [start] and one on each of the next two Mondays, signing [open]. */
        fun data(open: Boolean = true, start: String = "09:00", grades: Boolean = true) = """{"login":"etudiant","password":"secret",
            "name":"Camille MARTIN","period":"BTS 2026","ressources":"/r/1","signing":$open,"grades":$grades,
            "courses":[{"date":"${LocalDate.now()}","start":"$start","minutes":120,"title":"Mathématiques","room":"B12"},
              {"date":"${Weeks.monday(LocalDate.now()).plusWeeks(1)}","start":"10:00","minutes":60,"title":"Anglais","room":"C3"},
              {"date":"${Weeks.monday(LocalDate.now()).plusWeeks(2)}","start":"10:00","minutes":60,"title":"Anglais","room":"C3"}],
            "absences":[{"from":"02/12/2026","to":"02/12/2026","duration":"3h30","reason":"Maladie","state":"Justifiée"}],
            "workload":[{"subject":"Mathématiques","planned":"40h00","done":"12h00","scheduled":"28h00","remaining":"0h00"},
              {"subject":"Anglais","planned":"20h00","done":"6h30","scheduled":"13h30","remaining":"0h00"}]}"""

        /** Portal's state as a new process has it: an earlier test may have left a page load
         *  whose answer its main looper never ran, or a WebView of its own application. */
        fun fresh() {
            for (f in listOf("web", "container", "account", "running")) Portal::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
            for (f in listOf("lent", "paused")) Portal::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(null, false)
            (Portal::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(null) as ArrayDeque<*>).clear()
        }

        /** Runs the main looper until [done] holds (the portal answers on other threads). */
        fun until(secs: Int = 20, done: () -> Boolean) {
            val end = System.currentTimeMillis() + secs * 1000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
            }
        }
    }
}
