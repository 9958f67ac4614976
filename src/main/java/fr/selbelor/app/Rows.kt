/*
 * Builds the views and dialogs that the tabs share: a course row, a divider, buttons, a
 * pull-to-refresh scrolling page, a centred message and two dialogs. Every builder takes a Context
 * and returns a new view, except the two dialogs, which show themselves. The course row and the
 * session dialog both read their data from a Seance and its derived fields. The diagnostic dialog
 * needs a HomeActivity, because it reads the repository's diag text and opens the portal through
 * the activity.
 */
package fr.selbelor.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDate
import java.time.LocalTime

/** Lignes et éléments d'interface réutilisés par les onglets. */
object Rows {

    /** Ligne d'un cours. [withDay] affiche « jour date » à gauche. */
    fun course(ctx: Context, s: Seance, onClick: (Seance) -> Unit, withDay: Boolean = false): View {
        // A course counts as done if its date is before today, or if it is today and its end
        // minute is at or before the current minute of the day. For example, endMin 630 checked at
        // 10:30 (630) gives done, so the row is drawn in muted colours.
        val done = s.date.isBefore(LocalDate.now()) ||
            (s.date == LocalDate.now() && s.endMin <= LocalTime.now().let { it.hour * 60 + it.minute })
        return V.hbox(ctx).apply {
            setPadding(ctx.dp(16), ctx.dp(12), ctx.dp(16), ctx.dp(12))
            background = V.ripple(ctx)
            setOnClickListener { onClick(s) }

            addView(V.vbox(ctx).apply {
                // The time column widens from 56 to 74 dp when the day-and-date label is added
                // above the times.
                layoutParams = V.lp(ctx.dp(if (withDay) 74 else 56), ViewGroup.LayoutParams.WRAP_CONTENT)
                if (withDay) addView(V.text(ctx,
                    "${Fmt.dayShort(s.date)} ${s.date.dayOfMonth}", 12f, ctx.col(R.color.ny_teal), true))
                addView(V.text(ctx, Fmt.hm(s.startMin), 15f,
                    ctx.col(if (done) R.color.ny_muted else R.color.ny_ink), true))
                addView(V.text(ctx, Fmt.hm(s.endMin), 13f, ctx.col(R.color.ny_muted)))
            })

            // A done course keeps its own colour, but passed through Fmt.withAlpha with 120
            // instead of the full colour.
            addView(V.bar(ctx, if (done) Fmt.withAlpha(s.color, 120) else s.color).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    height = ctx.dp(42); marginEnd = ctx.dp(12)
                }
            })

            addView(V.vbox(ctx).apply {
                // A width of 0 with weight 1 makes this column take all the space left between the
                // bar and the optional pill.
                layoutParams = V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                addView(V.text(ctx, s.title, 15f, ctx.col(if (done) R.color.ny_muted else R.color.ny_ink),
                    true).apply { maxLines = 2 })
                // listOfNotNull drops a missing teacher, so the subtitle is either "teacher ·
                // duration" or just the duration.
                val sub = listOfNotNull(s.teacher, Fmt.dur(s.duration)).joinToString(" · ")
                addView(V.text(ctx, sub, 13f, ctx.col(R.color.ny_muted)).apply { maxLines = 1 })
            })

            if (s.emarged) addView(V.pill(ctx, "✓ Émargé", 0xFFE9F6D9.toInt(), 0xFF3F7A00.toInt()))
        }
    }

    /**
     * A one-dp line in the line colour, inset 16 dp at the start to match the horizontal padding
     * of the course rows.
     */
    fun divider(ctx: Context) = View(ctx).apply {
        setBackgroundColor(ctx.col(R.color.ny_line))
        layoutParams = V.lp(ViewGroup.LayoutParams.MATCH_PARENT, ctx.dp(1)).apply {
            marginStart = ctx.dp(16)
        }
    }

    /** Détails complets d'une séance dans une boîte de dialogue. */
    fun seanceDialog(ctx: Context, s: Seance) {
        val rows = buildList {
            add("📅  ${Fmt.dayLong(s.date)}")
            add("🕘  ${Fmt.range(s)}  (${Fmt.dur(s.duration)})")
            s.teacher?.let { add("👤  $it") }
            s.group?.let { add("👥  $it") }
            // L'absence d'émargement n'est signalée que si l'émargement peut être affiché
            // (hors HomeActivity, toujours signalée).
            val activity = ctx as? HomeActivity
            // Outside HomeActivity this is always true. Inside it, hasRepo is checked first, so
            // repo is read only when hasRepo is true.
            val emarg = activity == null || (activity.hasRepo && activity.repo.showEmargement)
            // A completed attendance is always listed, whatever emarg is. Only the "not recorded"
            // line depends on emarg.
            if (s.emarged) add("✅  Émargement effectué") else if (emarg)
                add("✍️  Pas d'émargement enregistré")
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle(s.title)
            .setMessage(rows.joinToString("\n\n"))
            .setPositiveButton("OK", null)
            .show()
    }

    /** Bouton arrondi. [filled] = bouton plein ; sinon bouton à contour. */
    fun button(ctx: Context, label: String, filled: Boolean = true, onClick: () -> Unit) =
        MaterialButton(ctx, null,
            if (filled) com.google.android.material.R.attr.materialButtonStyle
            else com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            text = label; isAllCaps = false; cornerRadius = ctx.dp(14)
            setOnClickListener { onClick() }
        }

    /** Conteneur d'onglet : SwipeRefresh + ScrollView + colonne verticale enfant. */
    fun scrollPage(ctx: Context, onRefresh: () -> Unit): Triple<SwipeRefreshLayout, NestedScrollView, LinearLayout> {
        // The 96 dp bottom padding leaves empty space below the last item of the column.
        val col = V.vbox(ctx).apply { setPadding(0, ctx.dp(8), 0, ctx.dp(96)) }
        val scroll = NestedScrollView(ctx).apply {
            addView(col, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Stretches the child column to at least the height of the viewport when its content
            // is shorter.
            isFillViewport = true
        }
        val srl = SwipeRefreshLayout(ctx).apply {
            addView(scroll)
            setColorSchemeColors(ctx.col(R.color.ny_teal), ctx.col(R.color.ny_orange))
            setOnRefreshListener { onRefresh() }
        }
        // The scroll view and the column are returned along with the refresh layout, so callers
        // can add rows to the column and act on the scroll view directly.
        return Triple(srl, scroll, col)
    }

    /**
     * A centred block with a large icon line, a bold title and a muted body. The 24 passed to the
     * vbox applies to the whole block.
     */
    fun message(ctx: Context, icon: String, title: String, body: String): View =
        V.vbox(ctx, 24).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(V.text(ctx, icon, 40f).apply { gravity = Gravity.CENTER })
            addView(V.text(ctx, title, 17f, ctx.col(R.color.ny_ink), true).apply {
                gravity = Gravity.CENTER; setPadding(0, ctx.dp(8), 0, 0)
            })
            addView(V.text(ctx, body, 14f, ctx.col(R.color.ny_muted)).apply {
                gravity = Gravity.CENTER; setPadding(0, ctx.dp(4), 0, 0)
            })
        }

    /** Boîte de diagnostic : affiche l'état du dépôt, avec copie dans le presse-papiers
     *  et lien vers la page du portail. */
    fun diagDialog(home: HomeActivity) {
        // The same diag string is shown in the message and put on the clipboard by the "Copier"
        // button. The added instruction text is not copied.
        val diag = home.repo.diag
        // The neutral button opens the portal's current planning page, built by appending a fixed
        // path to the account's baseUrl.
        MaterialAlertDialogBuilder(home)
            .setTitle("Diagnostic")
            .setMessage(diag + "\n\nFais une capture de cet écran et envoie-la pour corriger le problème.")
            .setPositiveButton("Copier") { _, _ ->
                (home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("Diagnostic SelbeLor", diag))
            }
            .setNeutralButton("Voir la page") { _, _ ->
                home.openWeb(home.account.baseUrl + "apprenant/planning/courant/", "Planning (portail)")
            }
            .setNegativeButton("Fermer", null)
            .show()
    }

}
