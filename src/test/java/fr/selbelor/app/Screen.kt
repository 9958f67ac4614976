package fr.selbelor.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs what the main looper holds. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Selects the bottom-bar item [id], as a tap on it does. */
fun HomeActivity.go(id: Int) { findViewById<BottomNavigationView>(R.id.nav).selectedItemId = id; idle() }

/** Every view under [root], depth first. */
fun views(root: View): Sequence<View> = sequence {
    yield(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
}

/** The text view under [root] that shows [text], as a user finds it on screen. */
fun View.text(text: String): TextView = views(this).filterIsInstance<TextView>().first { it.text.toString() == text }

/** Taps the view showing [text], or its nearest clickable parent, as a finger does. */
fun View.tap(text: String) {
    var v: View = text(text)
    while (!v.isClickable) v = v.parent as View
    v.performClick(); idle()
}

/** Every text shown under [root], top to bottom. */
fun View.texts(): List<String> = views(this).filter { it.isShown }.filterIsInstance<TextView>()
    .map { it.text.toString() }.filter { it.isNotBlank() }.toList()

/** The window of the dialog shown last. */
fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView
