/*
 * Shows the user's absences and training-hour progress from repo, rebuilding the whole content
 * column on each render. onCreateView builds a pull-to-refresh scroll page, renders at once, and
 * asks repo for fresh data only the first time. onTopic re-renders on the charge, cache, login and
 * absences topics. It stops the spinner on a busy topic once repo is no longer busy. A null list
 * shows a loading card, so the first render before any data arrives is expected. A final button
 * opens the portal's page in the app's web view.
 */
package fr.selbelor.app

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.progressindicator.LinearProgressIndicator

class VieTab : Tab() {
    override val title = "Vie scolaire"
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var scroll: NestedScrollView
    private lateinit var col: LinearLayout
    /**
     * Lives on the tab object rather than the view, so a recreated view renders from the repo
     * without asking for a new fetch.
     */
    private var asked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        val ctx = requireContext()
        val page = Rows.scrollPage(ctx) { refresh(true) }
        swipe = page.first; scroll = page.second; col = page.third
        render()
        if (!asked) { asked = true; repo.refreshVie() }
        return swipe
    }

    /**
     * Stops the spinner at once if repo is not busy after the call; otherwise the later busy topic
     * stops it in onTopic.
     */
    override fun refresh(force: Boolean) { repo.refreshVie(); if (!repo.busy) swipe.isRefreshing = false }
    override fun scrollTop() { scroll.smoothScrollTo(0, 0) }

    override fun onTopic(topic: String) {
        if (topic == "busy" && !repo.busy) swipe.isRefreshing = false
        if (topic == "charge" || topic == "cache" || topic == "login" || topic == "absences") render()
    }

    private fun render() {
        // render can be called from onTopic while the fragment has no context; it then does
        // nothing.
        val ctx = context ?: return
        // Clears the old content first so repeated renders do not stack duplicate cards.
        col.removeAllViews()
        val absences = repo.absences

        // --- Absences ---
        col.addView(V.section(ctx, "Absences"))
        // null means not loaded yet; an empty list means loaded with no absences.
        when {
            absences == null -> col.addView(V.card(ctx).apply {
                addView(Rows.message(ctx, "⏳", "Chargement…", "Assiduité"))
            })
            // A light green card whose green stroke replaces the default line colour.
            absences.isEmpty() -> col.addView(V.card(ctx, 0xFFF1F9E6.toInt()).apply {
                setStrokeColor(0xFFD5ECB5.toInt())
                addView(V.hbox(ctx).apply {
                    setPadding(ctx.dp(16), ctx.dp(16), ctx.dp(16), ctx.dp(16))
                    addView(V.text(ctx, "👍", 28f, col(ctx, R.color.ny_ink)).apply { setPadding(0, 0, ctx.dp(14), 0) })
                    addView(V.vbox(ctx).apply {
                        addView(V.text(ctx, "Aucune absence constatée", 16f, col(ctx, R.color.ny_ink), bold = true))
                        addView(V.text(ctx, "Continue comme ça !", 13f, col(ctx, R.color.ny_muted)))
                    })
                })
            })
            else -> col.addView(V.card(ctx).apply {
                val inner = V.vbox(ctx)
                // Pluralises the count: 1 gives "1 absence", 3 gives "3 absences".
                inner.addView(V.text(ctx, "${absences.size} absence${if (absences.size > 1) "s" else ""}", 15f, col(ctx, R.color.ny_red), bold = true).apply {
                    setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(4))
                })
                absences.forEachIndexed { i, a ->
                    if (i > 0) inner.addView(Rows.divider(ctx))
                    inner.addView(V.hbox(ctx).apply {
                        setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), ctx.dp(10))
                        addView(V.bar(ctx, col(ctx, R.color.ny_red)).apply {
                            (layoutParams as LinearLayout.LayoutParams).apply { height = ctx.dp(40); marginEnd = ctx.dp(12) }
                        })
                        addView(V.vbox(ctx).apply {
                            layoutParams = V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            // A single-day absence shows one date; otherwise it shows "from → to".
                            val date = if (a.from == a.to) a.from else "${a.from} → ${a.to}"
                            addView(V.text(ctx, date, 14.5f, col(ctx, R.color.ny_ink), bold = true))
                            // Blank fields are dropped. A reason of "Maladie" with an empty detail
                            // shows "Maladie". If both are blank, the fallback text is used.
                            val parts = listOf(a.reason, a.detail).filter { it.isNotBlank() }
                            addView(V.text(ctx, parts.joinToString(" · ").ifBlank { "Motif non renseigné" }, 13f, col(ctx, R.color.ny_muted)))
                        })
                        addView(V.text(ctx, a.duration, 14f, col(ctx, R.color.ny_ink), bold = true))
                    })
                }
                addView(inner)
            })
        }

        // --- Charge ---
        col.addView(V.section(ctx, "Heures de formation"))
        val charge = repo.charge
        val total = repo.chargeTotal
        when {
            charge == null -> col.addView(V.card(ctx).apply {
                addView(Rows.message(ctx, "⏳", "Chargement…", "Plan de charge"))
            })
            else -> {
                // The summary card needs total, but the subject list below still shows whenever
                // charge is loaded.
                if (total != null) col.addView(V.card(ctx).apply {
                    val inner = V.vbox(ctx, 16)
                    inner.addView(V.hbox(ctx).apply {
                        gravity = Gravity.BOTTOM
                        addView(V.text(ctx, Fmt.dur(total.done), 28f, col(ctx, R.color.ny_teal_dark), bold = true))
                        addView(V.text(ctx, "  réalisées sur ${Fmt.dur(total.scheduled)} planifiées", 14f, col(ctx, R.color.ny_muted)).apply {
                            setPadding(0, 0, 0, ctx.dp(5))
                        })
                    })
                    val barTot = progress(ctx, total.done, total.scheduled, col(ctx, R.color.ny_teal))
                    (barTot.layoutParams as LinearLayout.LayoutParams).topMargin = ctx.dp(10)
                    inner.addView(barTot)
                    // Integer percent, truncated: done 250 of scheduled 1000 gives 25, and 999 of
                    // 1000 gives 99. A scheduled value of 0 gives 0 rather than dividing by zero.
                    val pct = if (total.scheduled > 0) total.done * 100 / total.scheduled else 0
                    inner.addView(V.text(ctx, "$pct % de l'année effectuée", 12.5f, col(ctx, R.color.ny_muted)).apply {
                        setPadding(0, ctx.dp(6), 0, 0)
                    })
                    addView(inner)
                })
                // Subjects with the most scheduled hours first.
                col.addView(V.card(ctx).apply {
                    val inner = V.vbox(ctx)
                    // Sorts a copy by scheduled hours, highest first, so the order in repo is
                    // unchanged.
                    charge.sortedByDescending { it.scheduled }.forEachIndexed { i, r ->
                        if (i > 0) inner.addView(Rows.divider(ctx))
                        inner.addView(V.vbox(ctx).apply {
                            setPadding(ctx.dp(16), ctx.dp(12), ctx.dp(16), ctx.dp(12))
                            addView(V.hbox(ctx).apply {
                                addView(V.text(ctx, r.subject, 14f, col(ctx, R.color.ny_ink), bold = true).apply {
                                    layoutParams = V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); maxLines = 2
                                })
                                addView(V.text(ctx, "${Fmt.dur(r.done)} / ${Fmt.dur(r.scheduled)}", 13f, col(ctx, R.color.ny_muted)))
                            })
                            // Needs scheduled > 0, so a subject with nothing scheduled stays
                            // orange even though done >= scheduled.
                            val complete = r.done >= r.scheduled && r.scheduled > 0
                            val bar = progress(ctx, r.done, r.scheduled, col(ctx, if (complete) R.color.ny_green else R.color.ny_orange))
                            (bar.layoutParams as LinearLayout.LayoutParams).topMargin = ctx.dp(8)
                            addView(bar)
                        })
                    }
                    addView(inner)
                })
            }
        }

        col.addView(Rows.button(ctx, "Voir le plan de charge sur le portail", false) {
            // The path is appended directly to the account's baseUrl, with no separator added.
            home.openWeb(repo.account.baseUrl + "apprenant/plan-charge/", "Plan de charge")
        }.apply {
            // Full width at a fixed 52dp height, with no bottom margin.
            layoutParams = V.lp(ViewGroup.LayoutParams.MATCH_PARENT, ctx.dp(52)).apply { setMargins(ctx.dp(16), ctx.dp(10), ctx.dp(16), 0) }
        })
    }

    private fun progress(ctx: Context, v: Int, max: Int, color: Int): LinearProgressIndicator =
        LinearProgressIndicator(ctx).apply {
            // max is at least 1, so the indicator never gets a zero max. progress is clamped into
            // range: 120 of 100 shows full, a negative value shows empty, and 0 of 0 shows empty
            // on a max of 1.
            this.max = kotlin.math.max(1, max)
            progress = v.coerceIn(0, kotlin.math.max(1, max))
            trackThickness = ctx.dp(6); trackCornerRadius = ctx.dp(4)
            // The track colour comes from the same colour through Fmt.withAlpha, so each track
            // matches its bar.
            setIndicatorColor(color); trackColor = Fmt.withAlpha(color, 35)
            layoutParams = V.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
}
