/*
 * The start: does the host's part that Android does on a device. It starts the portal stand-in
 * (stubs/portal-data.json) and the update-site stand-in (stubs/update-site, on the first base of
 * selbelor.update.bases), launches the manifest's launcher activity under Robolectric through the
 * launcher intent, prints the texts that the screen shows, top to bottom, and saves a screenshot to
 * target/screen.png.
 * Run it with: mvn test -Dtest=stubs.Start
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val portal = PortalServer(File("stubs/portal-data.json"))
        val updates = UpdateSite(File("stubs/update-site"), java.net.URL(fr.selbelor.app.Updater.BASES[0]).port)
        println("Portal stand-in: ${portal.base} (login etudiant, password secret)")
        println("Update-site stand-in: ${updates.base}")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(Activity::class.java), launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        updates.close(); portal.stop()
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).map { v.getChildAt(it) }.sortedBy { y(it) }.flatMap { texts(it) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun y(v: View) = IntArray(2).also { v.getLocationOnScreen(it) }[1]
}
