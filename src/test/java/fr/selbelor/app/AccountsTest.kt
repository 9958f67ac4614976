package fr.selbelor.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val store = AccountStore(app)

    private fun save(label: String, lastUsed: Long) = Account(label = label, baseUrl = "https://$label.example/index.php/",
        login = "eleve", passwordEnc = Crypto.encrypt("pw"), lastUsed = lastUsed).also { store.upsert(it) }

    private fun View.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    private fun rows(main: MainActivity): RecyclerView = main.findViewById<RecyclerView>(R.id.accounts).also {
        idle(); it.measure(0, 0); it.layout(0, 0, 480, 800)
    }
    private fun cookiesKept(id: String) = app.getSharedPreferences("cookies", Context.MODE_PRIVATE).contains(id)

    @Test
    fun addsAnAccountFromTheEmptyList() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctl.get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty).visibility)
        main.findViewById<View>(R.id.emptyAdd).performClick()
        val edit = Robolectric.buildActivity(AccountEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val form = edit.window.decorView
        form.type(R.id.url, " "); form.findViewById<View>(R.id.save).performClick()
        for ((layout, error) in listOf(R.id.urlLayout to "Adresse requise", R.id.loginLayout to "Identifiant requis",
                R.id.passLayout to "Mot de passe requis"))
            assertEquals(error, form.findViewById<TextInputLayout>(layout).error)
        assertTrue(store.all().isEmpty())

        form.type(R.id.url, "http://lycee-hugo.example/login"); form.type(R.id.login, " jdoe "); form.type(R.id.password, " s3cret ")
        form.findViewById<View>(R.id.save).performClick()
        assertTrue(edit.isFinishing)
        val a = store.all().single()
        assertEquals(listOf("https://lycee-hugo.example/index.php/", "jdoe", "Lycee hugo", " s3cret "), listOf(a.baseUrl, a.login, a.label, a.password))
        assertFalse(app.getSharedPreferences("accounts", Context.MODE_PRIVATE).getString("list", "")!!.contains("s3cret"))

        ctl.pause().resume()
        val row = rows(main).getChildAt(0)
        assertEquals("LH", row.findViewById<TextView>(R.id.avatar).text)
        assertEquals("Lycee hugo", row.findViewById<TextView>(R.id.name).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun editsThenDeletesFromTheEditScreen() {
        val a = save("ecole", 1)
        app.getSharedPreferences("cookies", Context.MODE_PRIVATE).edit().putString(a.id, "s=1").commit()
        val open = { Robolectric.buildActivity(AccountEditActivity::class.java,
            android.content.Intent(app, AccountEditActivity::class.java).putExtra("account", a.id)).setup().get() }
        var form = open().window.decorView
        assertEquals("pw", form.findViewById<TextView>(R.id.password).text.toString())
        form.type(R.id.label, "Mon lycée"); form.type(R.id.login, "autre"); form.type(R.id.password, "neuf")
        form.findViewById<View>(R.id.save).performClick()
        val b = store.get(a.id)!!
        assertEquals(listOf("Mon lycée", "autre", "neuf"), listOf(b.label, b.login, b.password))

        form = open().window.decorView
        form.findViewById<View>(R.id.delete).performClick()
        confirm()
        assertNull(store.get(a.id))
        assertFalse(cookiesKept(a.id))
    }

    @Test
    fun deletesFromTheListMenu() {
        val a = save("ecole", 1); save("college", 2)
        app.getSharedPreferences("cookies", Context.MODE_PRIVATE).edit().putString(a.id, "s=1").commit()
        PortalFixture.fresh(); Portal.setAccount(app, a) {}
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rows(main).getChildAt(1).findViewById<View>(R.id.more).performClick()
        dialog().listView.performItemClick(null, 2, 2); idle()
        confirm()
        assertEquals(listOf("college"), store.all().map { it.label })
        assertFalse(cookiesKept(a.id))
        assertEquals(1, rows(main).adapter!!.itemCount)
        rows(main).getChildAt(0).performClick()
        Robolectric.buildActivity(HomeActivity::class.java, shadowOf(main).nextStartedActivity).create()
        assertFalse(cookiesKept(a.id))
    }

    @Test
    fun opensTheOnlyAccountOrTheOneTapped() {
        val a = save("ecole", 1)
        var main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(a.id, shadowOf(main).nextStartedActivity.getStringExtra("account"))
        assertTrue(main.isFinishing)

        val b = save("college", 2)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(main).nextStartedActivity)
        rows(main).getChildAt(1).performClick()
        val home = shadowOf(main).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals(a.id, home.getStringExtra("account"))
        assertEquals(b.label, rows(main).getChildAt(0).findViewById<TextView>(R.id.name).text)
    }
}
