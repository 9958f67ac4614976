/*
 * Tests the update check end to end under Robolectric. Each test writes latest.json and a small
 * APK into a temporary folder, serves it with UpdateSite on the port of one of Updater.BASES, and
 * builds HomeActivity with one stored account. It then starts a check from the More tab or through
 * Updater.check and polls with PortalFixture.until for the text of the latest dialog or toast. The
 * sites opened during a test are closed after it.
 */
package fr.selbelor.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.security.MessageDigest
import stubs.UpdateSite

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Gives each test a fresh folder, and UpdateSite serves whatever files site() writes into it.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Holds one server per base that has been served, so that stop() can close each of them after
     * the test.
     */
    private val sites = mutableListOf<UpdateSite>()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These bytes are the served APK, and the download test computes its expected SHA-256 from
     * them.
     */
    private val apk = "APK 3.0".toByteArray()
    @After fun stop() = sites.forEach { it.close() }

    /** Serves latest.json (and the APK) on the [i]th base of selbelor.update.bases (surefire's argLine). */
    private fun site(i: Int, code: Int, sha256: String = "") {
        tmp.root.resolve("SelbeLor.apk").writeBytes(apk)
        JSONObject().put("versionCode", code).put("versionName", "3.0").put("apk", "SelbeLor.apk")
            .put("sha256", sha256).put("notes", "Nouveautés").let { tmp.root.resolve("latest.json").writeText(it.toString()) }
        // A second call for a base that is already served only rewrites latest.json in the same
        // folder and opens no second server on that port. The port comes from the URL of base i.
        if (sites.none { it.base == Updater.BASES[i] }) sites += UpdateSite(tmp.root, URL(Updater.BASES[i]).port)
    }

    private fun home(): HomeActivity {
        // Stores one account before the activity is built. No portal server is started at its
        // address in these tests.
        AccountStore(app).upsert(Account(label = "Lycée Test", baseUrl = "http://127.0.0.1:1/index.php/", login = "eleve", passwordEnc = ""))
        // setup() drives the activity to resumed, and idle() then runs the work it posted.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }
    }

    private fun HomeActivity.checkFromMoreTab() {
        findViewById<android.view.View>(R.id.nav_more).performClick(); idle()
        window.decorView.tap("Mises à jour")
    }

    /**
     * Gives false while no dialog has been shown, and otherwise matches a substring of any visible
     * text in the latest dialog.
     */
    private fun shown(text: String) = ShadowDialog.getLatestDialog()?.let { dialogView().texts().any { t -> text in t } } == true

    /** Waits for the offer of a check from the More tab, the installer being allowed. */
    private fun offered(): HomeActivity {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        return home().apply { checkFromMoreTab(); PortalFixture.until { shown("Mise à jour 3.0 disponible") } }
    }

    /** Accepts that offer. */
    private fun acceptOffer(): HomeActivity = offered().apply { dialogView().tap("Mettre à jour") }

    @Test fun upToDate() {
        // The tests treat versionCode 11 as not newer than the app and 12 as newer.
        site(0, 11)
        home().checkFromMoreTab()
        PortalFixture.until { shown("Déjà à jour") }
    }

    @Test fun automaticCheckIsSilentThenWaitsSixHours() {
        site(0, 11)
        val a = home()
        val prefs = app.getSharedPreferences("updates", 0)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))   // HomeActivity checks 2.5 s after start
        // The automatic check writes its time under "last" when it finishes, so the test waits for
        // that key.
        PortalFixture.until { prefs.contains("last") }
        idle()
        // The automatic check that found nothing new showed neither a dialog nor a toast.
        assertNull(ShadowDialog.getLatestDialog()); assertNull(ShadowToast.getTextOfLatestToast())
        site(0, 12)
        Updater.check(a); Thread.sleep(500); idle()   // time enough for a local site to answer
        // The site now offers 12, yet this check within six hours of the last one shows nothing.
        assertNull(ShadowDialog.getLatestDialog())
        // Sets the last check back six hours and one second, so the next check is past the wait.
        prefs.edit().putLong("last", System.currentTimeMillis() - 6 * 3_600_000L - 1000).commit()
        Updater.check(a)
        PortalFixture.until { shown("Mise à jour 3.0 disponible") }
    }

    @Test fun mirror() {
        // Only base 1 serves and base 0 answers nothing, so the offer can only come from the
        // mirror.
        site(1, 12)
        home().checkFromMoreTab()
        PortalFixture.until { shown("Mise à jour 3.0 disponible") && shown("Nouveautés") }
    }

    /**
     * No site is started, so every base fails and the toast reports it.
     */
    @Test fun unreachable() {
        home().checkFromMoreTab()
        PortalFixture.until { ShadowToast.getTextOfLatestToast()?.startsWith("Impossible de joindre") == true }
    }

    @Test fun downloadWithAnotherHashIsRejected() {
        // The published hash is not the APK's, so the download must be refused.
        site(0, 12, sha256 = "0".repeat(64))
        // Rotated while the download runs: the failure reaches a destroyed activity and shows nothing.
        val bg = Updater::class.java.getDeclaredField("bg").apply { isAccessible = true }.get(null) as java.util.concurrent.ExecutorService
        val gate = java.util.concurrent.CountDownLatch(1)
        val rotated = offered()
        // The test relies on this parked task to keep the download from finishing until recreate()
        // has run.
        bg.execute { gate.await() }
        dialogView().tap("Mettre à jour")
        val progress = ShadowDialog.getLatestDialog()
        // submit{}.get() waits for the queued work to end, and idle() then delivers what it posted
        // to the main looper.
        rotated.recreate(); gate.countDown(); bg.submit {}.get(); idle()
        // No new dialog appeared for the destroyed activity, so the latest dialog is still the
        // progress dialog.
        assertTrue(rotated.isDestroyed); assertSame(progress, ShadowDialog.getLatestDialog())

        // A second attempt on a live activity does show the failure.
        acceptOffer()
        PortalFixture.until { shown("Mise à jour impossible") }
        assertTrue(shown("empreinte différente"))
        assertTrue(ShadowDialog.getShownDialogs().any { d ->   // the progress dialog, closed since
            views(d.window!!.decorView).any { it is android.widget.TextView && it.text == "Téléchargement de la 3.0…" } })
    }

    @Test fun downloadGoesToTheInstallerOnlyWhenSignedLikeTheApp() {
        // Lowercase hex digest of the served bytes, two digits per byte, so the hash check passes
        // and only the signature decides the outcome.
        site(0, 12, sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        val pm = shadowOf(app.packageManager)
        // Gives the installed app the signature 0a0b.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        val saved = app.cacheDir.resolve("updates/SelbeLor-3.0.apk").path
        // Sets what the package manager reports for the archive saved at that path.
        fun signed(by: String) = pm.setPackageArchiveInfo(saved, PackageInfo().apply { packageName = app.packageName; signatures = arrayOf(Signature(by)) })

        // A different signer must be refused before any installer is started.
        signed("0c0d")
        acceptOffer()
        PortalFixture.until { shown("non signé par SelbeLor") }

        signed("0a0b")
        val a = acceptOffer()
        // Polls until the installer intent has been started.
        PortalFixture.until { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(a).nextStartedActivity
        // The APK is handed over as a content URI under the app's updates authority with the
        // package-archive MIME type.
        assertEquals(listOf("content", "fr.selbelor.app.updates", "application/vnd.android.package-archive"),
            listOf(install.data!!.scheme, install.data!!.authority, install.type))
        // The installer gets read access to that URI through this flag.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
