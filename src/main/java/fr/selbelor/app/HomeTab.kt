/*
 * First tab: greets the user by first name, lists today's courses (a tap shows the session dialog)
 * and offers the "Émarger" button while the portal says signing is open. It re-renders on the home,
 * cache, emargement and current-week topics.
 */
package fr.selbelor.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.LocalDate

class HomeTab : Tab() {
    override val title = "Accueil"
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var scroll: NestedScrollView
    private lateinit var col: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        val page = Rows.scrollPage(requireContext()) { refresh(true) }
        swipe = page.first; scroll = page.second; col = page.third
        render()
        return swipe
    }

    override fun refresh(force: Boolean) { repo.refreshHome(); if (!repo.busy) swipe.isRefreshing = false }
    override fun scrollTop() { scroll.smoothScrollTo(0, 0) }

    override fun onTopic(topic: String) {
        if (topic == "busy" && !repo.busy) swipe.isRefreshing = false
        if (topic == "home" || topic == "cache" || topic == "emargement" ||
            topic == "week:" + Weeks.key(LocalDate.now())) render()
    }

    private fun render() {
        val ctx = context ?: return
        col.removeAllViews()
        val name = repo.profile?.firstName
        col.addView(V.text(ctx, if (name != null) "Bonjour $name" else "Bonjour", 22f, col(ctx, R.color.ny_ink), bold = true)
            .apply { setPadding(ctx.dp(20), ctx.dp(16), ctx.dp(20), ctx.dp(8)) })
        if (repo.showEmargement && repo.emargementOpen)
            col.addView(Rows.button(ctx, getString(R.string.emarger)) { home.openEmargement() })
        col.addView(V.section(ctx, "Aujourd'hui"))
        val now = LocalDate.now()
        val today = repo.week(Weeks.key(now))?.on(now)
        col.addView(V.card(ctx).apply { addView(V.vbox(ctx).apply {
            when {
                today == null -> addView(Rows.message(ctx, "⏳", "Chargement…", "Planning du jour"))
                today.isEmpty() -> addView(Rows.message(ctx, "🌤", "Aucun cours aujourd'hui", "Profite de ta journée"))
                else -> today.forEachIndexed { i, s ->
                    if (i > 0) addView(Rows.divider(ctx))
                    addView(Rows.course(ctx, s, { Rows.seanceDialog(ctx, it) }))
                }
            }
        }) })
    }
}
