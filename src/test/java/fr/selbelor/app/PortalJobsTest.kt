package fr.selbelor.app

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import java.time.LocalDate
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class PortalJobsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var fx: PortalFixture
    @After fun end() = fx.stop()

    /** HomeActivity on the portal stand-in, signed in through LoginActivity when it asks for it. */
    private fun signedInHome(open: Boolean = true, start: String = "09:00", action: String? = null,
                             data: String = PortalFixture.data(open, start)): HomeActivity {
        fx = PortalFixture(data)
        return signIn(Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)
            .setAction(action).putExtra("account", fx.account.id)).setup().get())
    }

    /** Waits for [a] to ask for LoginActivity, runs it and hands [a] its result. */
    private fun <A : Activity> signIn(a: A): A {
        PortalFixture.until { shadowOf(a).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        val ask = shadowOf(a).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, ask).setup()
        PortalFixture.until { login.get().isFinishing }
        login.pause().stop().destroy()
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null)
        return a
    }

    private fun Activity.web() = views(window.decorView).filterIsInstance<WebView>().first()

    @Test
    fun homeShowsGreetingTodaysCourseAndSigning() {
        val h = signedInHome(open = true)
        PortalFixture.until { h.window.decorView.texts().containsAll(listOf("Bonjour Camille", "Mathématiques", "Émarger")) }
        h.window.decorView.tap("Émarger")
        val web = shadowOf(h).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertTrue(web.getBooleanExtra("emargement", false))
    }

    @Test
    fun closedSigningShowsNoButton() {
        val h = signedInHome(open = false)
        PortalFixture.until { h.window.decorView.texts().contains("Mathématiques") }
        assertFalse(h.window.decorView.texts().contains("Émarger"))
    }

    @Test
    fun signingShortcutOpensTheSigningPage() {
        val h = signedInHome(open = true, action = HomeActivity.ACTION_EMARGER)
        PortalFixture.until { shadowOf(h).peekNextStartedActivity()?.component?.className == WebActivity::class.java.name }
        assertTrue(shadowOf(h).nextStartedActivity.getBooleanExtra("emargement", false))
    }

    @Test
    fun reminderAlarmFiresANotificationThatOpensSigning() {
        val start = LocalTime.now().plusSeconds(90).withSecond(0)
        val h = signedInHome(open = true, start = "%02d:%02d".format(start.hour, start.minute))
        PortalFixture.until { h.window.decorView.texts().contains("Émarger") }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        h.repo.remindOn = false
        assertEquals(null, alarms.nextScheduledAlarm)
        h.repo.remindOn = true
        val alarm = alarms.nextScheduledAlarm!!
        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val n = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(listOf(HomeActivity::class.java.name, HomeActivity.ACTION_EMARGER, fx.account.id),
            listOf(open.component!!.className, open.action, open.getStringExtra("account")))
    }

    @Test
    fun signedCourseShowsItsPillAndGetsNoReminder() {
        val (signed, unsigned) = LocalTime.now().withSecond(0).withNano(0).let { it.plusMinutes(2) to it.plusMinutes(5) }
        val h = signedInHome(data = PortalFixture.data(open = false, start = "$unsigned").replace("\"courses\":[",
            "\"courses\":[{\"date\":\"${LocalDate.now()}\",\"start\":\"$signed\",\"title\":\"Anglais\",\"signed\":true},"))
        PortalFixture.until { h.window.decorView.texts().containsAll(listOf("Anglais", "Mathématiques")) }
        fun pill(title: String) = (h.window.decorView.text(title).parent.parent as android.view.View).texts().contains("✓ Émargé")
        assertEquals(listOf(true, false), listOf(pill("Anglais"), pill("Mathématiques")))
        h.repo.remindOn = true
        val at = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.triggerAtMs
        assertTrue(at >= LocalDate.now().atTime(unsigned).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() - 60_000)
    }

    @Test
    fun tabsShowThePortalPages() {
        val h = signedInHome()
        val nav = h.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav)
        val shown = listOf<Pair<Int, (String) -> Boolean>>(
            R.id.nav_planning to { it.startsWith("Semaine") && it.endsWith("2h") },   // the week's two-hour course
            R.id.nav_absences to { it == "Maladie · Justifiée" }, R.id.nav_absences to { it == "18h30" },
            R.id.nav_notes to { it == "Des notes sont publiées sur le portail." })
        for ((tab, seen) in shown) {
            nav.selectedItemId = tab
            PortalFixture.until { h.window.decorView.texts().any(seen) }
        }
        PortalFixture.until { !h.repo.busy }
    }

    @Test
    fun planningNextWeekShowsItsCourseAndItsDialog() {
        val h = signedInHome()
        h.go(R.id.nav_planning)
        PortalFixture.until { h.window.decorView.texts().any { Regex("^Semaine .*h$").matches(it) } }
        views(h.window.decorView).first { it.contentDescription == "Semaine suivante" }.performClick()
        PortalFixture.until { h.window.decorView.texts().any { Regex("^Semaine .* 1h$").matches(it) } }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))   // the pager's scroll
        // The page was first bound while its week loaded; once bound with it, it scrolls to the course.
        assertTrue(views(h.window.decorView).filterIsInstance<androidx.core.widget.NestedScrollView>().first { it.isShown }.scrollY > 0)
        // The Monday page draws the course at 10:00; a tap there opens its dialog.
        for (day in views(h.window.decorView).filterIsInstance<DayView>().filter { it.isShown }) {
            day.draw(Canvas(Bitmap.createBitmap(day.width, day.height, Bitmap.Config.ARGB_8888)))
            val t = SystemClock.uptimeMillis(); val y = day.yOf(10 * 60 + 30).toFloat()
            day.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, day.width / 2f, y, 0))
            day.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, day.width / 2f, y, 0))
        }
        idle()
        assertTrue(dialogView().texts().contains("Anglais"))
    }

    @Test
    fun moreTabLinkOpensItsPortalPage() {
        val h = signedInHome()
        h.go(R.id.nav_more)
        PortalFixture.until { h.window.decorView.texts().contains("Pages du portail") }
        h.window.decorView.tap("Pages du portail")
        PortalFixture.until { h.window.decorView.texts().contains("Relevé de notes") }
        h.window.decorView.tap("Relevé de notes")
        val w = Robolectric.buildActivity(WebActivity::class.java, shadowOf(h).nextStartedActivity).setup().get()
        PortalFixture.until { w.web().url == fx.server.base + "evaluation/releve-notes/apprenant/" }
        PortalFixture.until { !h.repo.busy }
    }

    @Test
    fun signedOutSigningPageSignsInThenShowsThePage() {
        fx = PortalFixture(PortalFixture.data(open = true))
        val w = signIn(Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)
            .putExtra("account", fx.account.id).putExtra("emargement", true)).setup().get())
        PortalFixture.until { w.web().url == fx.server.base + "apprenant/accueil/" }
        val shown = w.window.decorView.texts()
        assertTrue(shown[0] == "Émargement" && shown.any { it.startsWith("La fenêtre de signature") })
    }

    @Test
    fun restartWithThePortalDownShowsTheCachedData() {
        val first = signedInHome(open = false)
        PortalFixture.until { first.window.decorView.texts().contains("Mathématiques") && !first.repo.busy }
        first.go(R.id.nav_absences)
        PortalFixture.until { first.window.decorView.texts().contains("Maladie · Justifiée") && !first.repo.busy }
        fx.stop()
        val h = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java).putExtra("account", fx.account.id)).setup().get()
        PortalFixture.until { h.window.decorView.texts().containsAll(listOf("Bonjour Camille", "Mathématiques")) }
        h.go(R.id.nav_absences)
        PortalFixture.until { !h.repo.busy }
        val shown = h.window.decorView.texts()
        assertTrue(shown.contains("Maladie · Justifiée") && shown.none { it.startsWith("Mathématiques →") })
    }
}
