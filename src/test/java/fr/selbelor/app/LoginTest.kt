package fr.selbelor.app

import android.app.Activity
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private var fx: PortalFixture? = null
    @After fun end() { fx?.stop() }

    private fun login(password: String): LoginActivity {
        val f = PortalFixture(PortalFixture.data(), password).also { fx = it }
        val i = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra("account", f.account.id)
        return Robolectric.buildActivity(LoginActivity::class.java, i).setup().get()
    }

    @Test
    fun goodCredentialsSignIn() {
        val a = login("secret")
        PortalFixture.until { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun wrongPasswordShowsErrorWithoutLoop() {
        val a = login("faux")
        PortalFixture.until { a.window.decorView.texts().any { it.contains("La connexion a échoué") } }
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertFalse(a.isFinishing)
        assertTrue(a.window.decorView.texts().any { it.contains("La connexion a échoué") })
    }
}

