/*
 * Shows a day-by-day timetable as a horizontal pager of weekday pages, with a week header and a
 * five-day strip above it. Page numbers and dates convert through dateOf and pageOf, which count
 * five pages per week from a start 52 weeks back. Pages and the header read week data from
 * repo.week, and a missing week is requested with repo.loadWeek when a page is selected or bound.
 * onTopic turns repo notifications into re-binds of the affected pages and a fresh header; the
 * views must be built by onCreateView before these pager-driven methods do anything.
 */
package fr.selbelor.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

class PlanningTab : Tab() {

    override val title = "Planning"

    companion object {
        private const val WEEKS_BACK = 52        // 1 an dans le passé…
        /**
         * 520 pages are 104 weeks of five days, so with 52 weeks back the current week starts at
         * page 260 and 52 weeks follow from it.
         */
        private const val PAGES = 520            // …et ~52 semaines à venir
    }

    // Page 0 = lundi d'il y a WEEKS_BACK semaines — chaque page = un jour (lundi-vendredi)
    private val base = Weeks.monday(LocalDate.now()).minusWeeks(WEEKS_BACK.toLong())
    /**
     * Weekends have no pages, so page p is week p / 5 and weekday p % 5: page 7 is week 1, index
     * 2, that is base plus 9 days.
     */
    private fun dateOf(p: Int) = base.plusDays(((p / 5) * 7 + p % 5).toLong())
    private fun pageOf(date: LocalDate): Int {
        // Saturday and Sunday (values 6 and 7) snap to the first page of the following week, since
        // they have no page of their own.
        val d = if (date.dayOfWeek.value >= 6) Weeks.monday(date).plusWeeks(1) else date
        // For a Wednesday in the current week this gives 52 * 5 + 2 = 262; dates before base or
        // past the last week are clamped to page 0 or 519.
        return (ChronoUnit.WEEKS.between(base, Weeks.monday(d)).toInt() * 5 + (d.dayOfWeek.value - 1))
            .coerceIn(0, PAGES - 1)
    }
    private val fmtShort = DateTimeFormatter.ofPattern("d MMM", FR)

    /**
     * These views are assigned only in onCreateView, and updateHeader and the listeners below rely
     * on them.
     */
    private lateinit var header: TextView
    private lateinit var strip: LinearLayout
    private lateinit var pager: ViewPager2
    private lateinit var adapter: DayAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        val ctx = requireContext()
        val root = V.vbox(ctx).apply { setBackgroundColor(ctx.col(R.color.ny_bg)) }

        // ── En-tête : ‹ libellé de la semaine › + « Aujourd'hui » ──
        root.addView(V.hbox(ctx).apply {
            setPadding(ctx.dp(8), ctx.dp(8), ctx.dp(8), 0)
            addView(arrow(ctx, 180f, -1))
            header = V.text(ctx, "", 15f, ctx.col(R.color.ny_ink), true).apply {
                gravity = Gravity.CENTER
                layoutParams = V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            addView(header)
            addView(arrow(ctx, 0f, +1))
            addView(V.pill(ctx, "Aujourd'hui", ctx.col(R.color.ny_teal_soft), ctx.col(R.color.ny_teal_dark)).apply {
                setPadding(ctx.dp(12), ctx.dp(6), ctx.dp(12), ctx.dp(6))
                // Going through pageOf means tapping this on a weekend lands on the next Monday's
                // page.
                setOnClickListener { pager.setCurrentItem(pageOf(LocalDate.now()), true) }
                layoutParams = V.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = ctx.dp(4); marginEnd = ctx.dp(4)
                }
            })
        })

        // ── Bandeau des 5 jours de la semaine (tap = aller à ce jour) ──
        strip = V.hbox(ctx).apply { setPadding(ctx.dp(10), ctx.dp(6), ctx.dp(10), ctx.dp(8)) }
        root.addView(strip)
        root.addView(View(ctx).apply { setBackgroundColor(ctx.col(R.color.ny_line)) },
                     V.lp(ViewGroup.LayoutParams.MATCH_PARENT, ctx.dp(1)))

        // ── Pager horizontal : 1 jour par page, charge la semaine si absente ──
        pager = ViewPager2(ctx).apply { offscreenPageLimit = 1 }
        adapter = DayAdapter()
        pager.adapter = adapter
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateHeader(position)
                val key = Weeks.key(dateOf(position))
                // The adapter also requests missing weeks when binding; this covers a selected
                // page whose holder is already bound.
                if (repo.week(key) == null) repo.loadWeek(key)   // pas dans le cache → charge la semaine
            }
        })
        root.addView(pager, V.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        pager.setCurrentItem(pageOf(LocalDate.now()), false)
        // Builds the header and strip right away for the initial page.
        updateHeader(pager.currentItem)
        return root
    }

    private fun arrow(ctx: Context, rotation: Float, dir: Int) = ImageButton(ctx).apply {
        setImageResource(R.drawable.ic_chevron)
        this.rotation = rotation
        setColorFilter(ctx.col(R.color.ny_teal_dark))
        background = V.ripple(ctx)
        layoutParams = V.lp(ctx.dp(44), ctx.dp(44))
        contentDescription = if (dir < 0) "Semaine précédente" else "Semaine suivante"
        // Moves to the first page of the adjacent week: from page 262, 262 / 5 = 52, plus 1, times
        // 5 gives 265.
        setOnClickListener { pager.setCurrentItem((pager.currentItem / 5 + dir) * 5, true) }   // semaine ±1
    }

    /** Libellé « Semaine N · lundi – vendredi · durée » + bandeau Lun–Ven selon le jour courant. */
    private fun updateHeader(p: Int) {
        // Returns when the fragment has no context, since every strip view needs one.
        val ctx = context ?: return
        val date = dateOf(p)
        val monday = Weeks.monday(date)
        val wk = repo.week(Weeks.key(date))
        // The duration total only appears when the week is cached and has at least one session.
        val total = if (wk != null && wk.seances.isNotEmpty()) "  ·  " + Fmt.dur(wk.totalMin) else ""
        header.text = "Semaine ${Weeks.num(date)} · ${monday.format(fmtShort)} – " +
                      "${monday.plusDays(4).format(fmtShort)}$total"

        // The strip is rebuilt from scratch on every call, five cells for the week containing page
        // p.
        strip.removeAllViews()
        val today = LocalDate.now()
        for (i in 0..4) {
            val d = monday.plusDays(i.toLong())
            val selected = d == date
            val isToday = d == today
            // A week that is not loaded yet shows no dots.
            val hasCourse = wk?.on(d)?.isNotEmpty() == true
            // Tapping a cell goes to (p / 5) * 5 + i, the page of that weekday in the same week.
            strip.addView(V.vbox(ctx).apply {
                gravity = Gravity.CENTER
                setPadding(0, ctx.dp(6), 0, ctx.dp(6))
                layoutParams = V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { setMargins(ctx.dp(3), 0, ctx.dp(3), 0) }
                background = GradientDrawable().apply {
                    cornerRadius = ctx.dpf(16f)
                    setColor(if (selected) ctx.col(R.color.ny_teal) else Color.TRANSPARENT)
                }
                val fg = if (selected) Color.WHITE
                         else if (isToday) ctx.col(R.color.ny_teal) else ctx.col(R.color.ny_ink)
                addView(V.text(ctx, Fmt.dayShort(d), 12f,
                    if (selected) 0xD9FFFFFF.toInt() else ctx.col(R.color.ny_muted)).apply { gravity = Gravity.CENTER })
                addView(V.text(ctx, d.dayOfMonth.toString(), 17f, fg, true).apply { gravity = Gravity.CENTER })
                addView(View(ctx).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL; setColor(if (selected) Color.WHITE else ctx.col(R.color.ny_orange))
                    }
                    // INVISIBLE rather than GONE keeps the dot's space, so every cell keeps the
                    // same height.
                    visibility = if (hasCourse) View.VISIBLE else View.INVISIBLE
                    layoutParams = V.lp(ctx.dp(5), ctx.dp(5)).apply { topMargin = ctx.dp(3); gravity = Gravity.CENTER_HORIZONTAL }
                })
            }.also { it.setOnClickListener { pager.setCurrentItem((p / 5) * 5 + i, true) } })
        }
    }

    // ── Une page = un jour ───────────────────────────────────────
    private class DayVH(
        val scroll: NestedScrollView,
        val box: LinearLayout,          // conteneur racine (vbox fixe, jamais vidé)
        val empty: LinearLayout,        // zone « pas de cours / chargement »
        val day: DayView,               // grille du jour (toujours dans l'arbre, cachée si vide)
    ) : RecyclerView.ViewHolder(scroll) {
        /**
         * Holds the date last bound with its grid shown, so the scroll placement in
         * onBindViewHolder runs only when the grid first shows a date; the empty states clear it.
         */
        var boundDate: LocalDate? = null
    }

    private inner class DayAdapter : RecyclerView.Adapter<DayVH>() {
        /**
         * The count is fixed; a page exists for each weekday whether or not its week is loaded.
         */
        override fun getItemCount() = PAGES

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayVH {
            val ctx = parent.context
            // Extra bottom padding lets the last rows scroll clear of anything drawn over the
            // bottom of the page.
            val box = V.vbox(ctx).apply { setPadding(0, 0, 0, ctx.dp(80)) }
            val empty = V.vbox(ctx)
            val day = DayView(ctx).apply {
                onSeanceClick = { Rows.seanceDialog(ctx, it) }
            }
            box.addView(empty, V.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            box.addView(day, V.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return DayVH(NestedScrollView(ctx).apply {
                // ViewPager2 requires each page to match its parent in both directions and throws
                // otherwise.
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                addView(box, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }, box, empty, day)
        }

        override fun onBindViewHolder(h: DayVH, position: Int) {
            val ctx = h.scroll.context
            val date = dateOf(position)
            val wk = repo.week(Weeks.key(date))
            val seances = wk?.on(date).orEmpty()

            // ── état « vide » via la zone dédiée ──
            h.empty.removeAllViews()
            // Order matters: a login prompt wins over an error, the error shows only while repo is
            // not busy, otherwise a missing week counts as loading. Each of these branches hides
            // the grid and returns.
            when {
                wk == null && repo.needLogin -> {
                    h.empty.addView(Rows.message(ctx, "🔒", "Connexion nécessaire",
                        "Reconnecte-toi pour charger cette semaine."))
                    h.empty.addView(Rows.button(ctx, "Se connecter") { home.openLogin() }.apply {
                        layoutParams = V.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .apply { gravity = Gravity.CENTER_HORIZONTAL }
                    })
                    h.day.visibility = View.GONE
                    h.boundDate = null; return
                }
                wk == null && repo.lastError != null && !repo.busy -> {
                    h.empty.addView(Rows.message(ctx, "⚠️", "Planning non chargé",
                        repo.lastError + ". Le portail demande peut-être une vérification (captcha)."))
                    h.empty.addView(Rows.button(ctx, "Afficher la vérification") { home.openLogin(true) }
                        .apply { layoutParams = V.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL } })
                    // Retry passes true to loadWeek for this page's week, as refresh does when
                    // forced.
                    h.empty.addView(Rows.button(ctx, "Réessayer", false) { repo.loadWeek(Weeks.key(date), true) }
                        .apply { layoutParams = V.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = ctx.dp(6) } })
                    h.empty.addView(Rows.button(ctx, "Diagnostic", false) { Rows.diagDialog(home) }
                        .apply { layoutParams = V.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = ctx.dp(6) } })
                    h.day.visibility = View.GONE
                    h.boundDate = null; return
                }
                wk == null -> {
                    h.empty.addView(Rows.message(ctx, "⏳", "Chargement…", Fmt.dayLong(date)))
                    h.day.visibility = View.GONE
                    // Binding a page of a missing week starts its load; the repo's "week:" topic
                    // then re-binds the pages through onTopic.
                    repo.loadWeek(Weeks.key(date))
                    h.boundDate = null; return
                }
                seances.isEmpty() -> {
                    h.empty.addView(Rows.message(ctx, "🌤️", "Pas de cours", Fmt.dayLong(date)))
                    h.day.visibility = View.GONE
                    h.boundDate = null; return
                }
            }
            // Only reached with a loaded week and at least one session on this date.
            h.day.visibility = View.VISIBLE

            // ── date changée → rebinder + positionner la grille ──
            h.day.setDay(date, seances)
            if (h.boundDate != date) {
                // For today the view starts one hour before now: at 10:15, 615 - 60 = 555 minutes.
                // Other days start 30 minutes before the first listed session, e.g. 480 - 30 =
                // 450.
                val scrollMin = if (date == LocalDate.now())            // jour courant → une heure avant maintenant
                    LocalTime.now().let { it.hour * 60 + it.minute - 60 }
                else seances.first().startMin - 30                      // sinon ~30 min avant le 1er cours
                // Posted because the grid's top and row positions are only known after layout;
                // maxOf keeps the offset at 0 or more, e.g. at 00:30 the minute value is -30.
                h.scroll.post { h.scroll.scrollTo(0, maxOf(0, h.day.top + h.day.yOf(scrollMin))) }
                h.boundDate = date
            }
        }
    }

    // ── Cycle de vie ─────────────────────────────────────────────
    override fun refresh(force: Boolean) {
        // refresh can arrive before onCreateView has built the pager, so it returns until then.
        if (!::pager.isInitialized) return
        // Reloads only the week of the page on screen; force is passed through to loadWeek.
        repo.loadWeek(Weeks.key(dateOf(pager.currentItem)), force)
    }

    override fun scrollTop() {
        pager.setCurrentItem(pageOf(LocalDate.now()), true)
    }

    /**
     * Topics come as "week:" plus a week key, "cache", "login", "error" or "busy".
     */
    override fun onTopic(topic: String) {
        if (!::pager.isInitialized) return
        if (topic.startsWith("week:") || topic == "cache") {
            val key = topic.removePrefix("week:")
            val pos = if (topic == "cache") -1
                      else (0..PAGES - 5 step 5).firstOrNull { Weeks.key(dateOf(it)) == key } ?: return
            // A single week re-binds its five pages; "cache" re-binds every page.
            if (pos >= 0) adapter.notifyItemRangeChanged(pos, 5) else adapter.notifyDataSetChanged()
            updateHeader(pager.currentItem)   // le total de la semaine dans l'en-tête
        } else if (topic == "login" || topic == "error" || (topic == "busy" && !repo.busy)) {
            // These topics only change the message zone, so only the visible page is re-bound;
            // "busy" counts only once repo is no longer busy.
            adapter.notifyItemChanged(pager.currentItem)   // message d'erreur / connexion du jour
        }
    }
}
