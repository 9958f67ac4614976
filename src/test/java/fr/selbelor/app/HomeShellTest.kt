package fr.selbelor.app

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeShellTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val account = Account(label = "Lycée Hugo", baseUrl = "https://hugo.invalid/index.php/", login = "eleve",
        passwordEnc = Crypto.encrypt("pw")).also { AccountStore(app).upsert(it) }

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java,
        Intent(app, HomeActivity::class.java).putExtra("account", account.id)).setup().get().also { idle() }
    private fun HomeActivity.titleText() = findViewById<TextView>(R.id.title).text.toString()
    private fun HomeActivity.tab(id: Int) = supportFragmentManager.findFragmentByTag("tab$id") as Tab

    @Test
    fun shellSwitchesTabsAndKeepsThem() {
        val h = home()
        assertEquals(listOf("Accueil", "Lycée Hugo", "LH"), listOf(h.titleText(),
            h.findViewById<TextView>(R.id.subtitle).text.toString(), h.findViewById<TextView>(R.id.avatar).text.toString()))
        for (id in listOf(R.id.nav_planning, R.id.nav_notes, R.id.nav_absences, R.id.nav_more, R.id.nav_home)) {
            h.go(id); assertEquals(h.tab(id).title, h.titleText())
        }
        val notes = h.tab(R.id.nav_notes)
        assertTrue(notes.isHidden)
        h.go(R.id.nav_notes)
        assertSame(notes, h.tab(R.id.nav_notes))
        assertFalse(notes.isHidden)
    }

    private fun addGrade(h: HomeActivity, subject: String, value: String, outOf: String) {
        h.window.decorView.tap("Ajouter une note")
        val sheet = dialogView()
        field(sheet, "Matière").setText(subject)
        field(sheet, "Note").setText(value); field(sheet, "Sur").setText(outOf)
        sheet.tap("Enregistrer")
    }
    private fun field(v: android.view.View, hint: String) =
        views(v).filterIsInstance<TextInputLayout>().first { it.hint == hint }.editText!!
    private fun general(h: HomeActivity) = h.window.decorView.text("MOYENNE GÉNÉRALE").let { head ->
        ((head.parent as android.view.ViewGroup).getChildAt(1) as android.view.ViewGroup).getChildAt(0) as TextView }.text.toString()

    @Test
    fun gradeBookAddsEditsDeletesAndAverages() {
        val h = home(); h.go(R.id.nav_notes)
        addGrade(h, "Maths", "14", "20")
        addGrade(h, "Anglais", "9", "10")
        assertEquals("16,00", general(h))
        h.window.decorView.tap("14/20")
        field(dialogView(), "Note").setText("10"); dialogView().tap("Enregistrer")
        assertEquals("14,00", general(h))
        h.window.decorView.tap("9/10")
        dialogView().tap("Supprimer")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("10,00", general(h))
        assertEquals(listOf("Maths"), GradeStore(app, account.id).all().map { it.subject })

        for (bad in listOf("", "21")) {
            h.window.decorView.tap("Ajouter une note")
            val sheet = dialogView()
            field(sheet, "Note").setText(bad)
            sheet.tap("Enregistrer")
            assertEquals("Note invalide", views(sheet).filterIsInstance<TextInputLayout>().first { it.hint == "Note" }.error)
            ShadowDialog.getLatestDialog().dismiss()
        }
        assertEquals(1, GradeStore(app, account.id).all().size)

        addGrade(h, "maths", "16", "20")
        val shown = h.window.decorView.texts()
        assertTrue(shown.containsAll(listOf("Maths", "10/20", "16/20")))
        assertEquals(2, shown.count { it == "13,00" })
    }

    @Test
    fun moreTabStoresSigningModeShowsDiagnosticAndChangesAccount() {
        val h = home(); h.go(R.id.nav_more)
        h.window.decorView.tap("Bouton d'émargement")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2); idle()
        assertEquals("off", Repo(app, account).emargMode)
        assertTrue(h.window.decorView.texts().contains("Masqué"))

        h.window.decorView.tap("Diagnostic de connexion")
        assertTrue(views(dialogView()).filterIsInstance<TextView>().any { it.text.startsWith(h.repo.diag) })

        ShadowDialog.getLatestDialog().dismiss()
        h.window.decorView.tap("Changer de compte")
        val next = shadowOf(h).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_PICKER, false))
        assertTrue(h.isFinishing)
    }
}
