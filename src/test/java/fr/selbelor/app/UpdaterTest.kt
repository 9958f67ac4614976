package fr.selbelor.app

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import stubs.UpdateSite

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val sites = mutableListOf<UpdateSite>()
    @After fun stop() = sites.forEach { it.close() }

    private fun site(i: Int, code: Int) {
        JSONObject().put("versionCode", code).put("versionName", "3.0").put("apk", "SelbeLor.apk")
            .put("notes", "Nouveautés").let { tmp.root.resolve("latest.json").writeText(it.toString()) }
        sites += UpdateSite(tmp.root, URL(Updater.BASES[i]).port)
    }

    private fun home(): HomeActivity {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        AccountStore(ctx).upsert(Account(label = "Lycée Test", baseUrl = "http://127.0.0.1:1/index.php/", login = "eleve", passwordEnc = ""))
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun HomeActivity.checkFromMoreTab() {
        findViewById<View>(R.id.nav_more).performClick(); shadowOf(Looper.getMainLooper()).idle()
        var v: View = texts(window.decorView).first { it.text == "Mises à jour" }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun Dialog.text() = texts(window!!.decorView).joinToString("\n") { it.text }

    private fun until(ok: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    @Test fun upToDate() {
        site(0, 11)
        val a = home()
        a.checkFromMoreTab()
        until { ShadowDialog.getLatestDialog()?.text()?.contains("Déjà à jour") == true }
    }

    @Test fun unreachable() {
        home().checkFromMoreTab()
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Impossible de joindre") == true }
    }

    @Test fun mirror() {
        site(1, 12)
        home().checkFromMoreTab()
        until { ShadowDialog.getLatestDialog()?.text()?.contains("Mise à jour 3.0 disponible") == true }
    }

    companion object {
        init {
            if (System.getProperty("selbelor.update.bases") == null) System.setProperty("selbelor.update.bases",
                List(2) { "http://127.0.0.1:${ServerSocket(0).use { s -> s.localPort }}/" }.joinToString(","))
        }
    }
}
