/*
 * Lets an activity draw behind transparent status and navigation bars, then pads two chosen views
 * by the inset sizes. setup disables decor fitting, clears the bar colours and sets the icon
 * appearance. It then attaches listeners: the top view gets left, top and right padding for the
 * system bars and display cutout, and the bottom view gets bottom padding for the navigation bar
 * or keyboard. Finally it requests an inset pass so both listeners run right away.
 */
package fr.selbelor.app

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Gestion bord-à-bord : les barres système sont transparentes, on réserve l'espace
 *  avec les insets. */
object Edge {
    /** @param top vue dont on pousse le padding sous la barre de statut / encoche.
     *  @param bottom vue dont on pousse le padding au-dessus de la barre de gestes / clavier. */
    fun setup(a: Activity, top: View?, bottom: View? = null, ime: Boolean = false) {
        WindowCompat.setDecorFitsSystemWindows(a.window, false)
        a.window.statusBarColor = android.graphics.Color.TRANSPARENT
        a.window.navigationBarColor = android.graphics.Color.TRANSPARENT
        val ctl = WindowCompat.getInsetsController(a.window, a.window.decorView)
        ctl.isAppearanceLightStatusBars = false // icônes claires
        ctl.isAppearanceLightNavigationBars = true

        top?.let {
            // The original paddings are captured once so that repeated inset dispatches add to the
            // base value instead of piling up.
            val t = it.paddingTop; val l = it.paddingLeft; val r = it.paddingRight
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, ins ->
                val b = ins.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                // Leaves the bottom padding untouched, since that edge may belong to the bottom
                // listener.
                v.setPadding(l + b.left, t + b.top, r + b.right, v.paddingBottom)
                // Returning the insets unconsumed lets other views in the hierarchy still receive
                // them.
                ins
            }
        }
        bottom?.let {
            val b0 = it.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, ins ->
                val nav = ins.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                // With ime set, the larger of the two wins, e.g. navigation 48 and keyboard 900
                // give 900; a hidden keyboard reports 0, so the navigation bar applies.
                val inset = if (ime) maxOf(nav, ins.getInsets(WindowInsetsCompat.Type.ime()).bottom) else nav
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, b0 + inset)
                ins
            }
        }
        ViewCompat.requestApplyInsets(a.window.decorView)
    }
}
