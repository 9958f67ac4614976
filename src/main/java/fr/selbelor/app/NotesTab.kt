/*
 * Keeps a personal grade book that lives only on the phone: onCreateView builds a pull-to-refresh
 * page with a floating add button and creates the GradeStore for the current account, and render
 * draws a header with the general average, a card on the portal's published-grade status, and one
 * card per subject. The bottom-sheet editor writes through store.upsert or store.delete and then
 * calls render again, which clears and rebuilds the whole column. Portal status comes from repo,
 * where refreshReleve asks for a check and onTopic re-renders on "releve" or "cache" and stops the
 * spinner on "busy". onCreateView must run before render or edit, since both read store.
 */
package fr.selbelor.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Carnet de notes personnel que l'utilisateur saisit lui-même.
 * Les notes restent locales au téléphone.
 */
class NotesTab : Tab() {

    override val title = "Notes"

    /**
     * Created in onCreateView with the current account id; every read and write of grades in this
     * tab goes through it.
     */
    private lateinit var store: GradeStore
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var scroll: NestedScrollView
    private lateinit var col: LinearLayout
    /**
     * Formats dates as day without a leading zero, abbreviated month and four-digit year, in the
     * FR locale; it is shared by the grade rows and the date button.
     */
    private val dFmt = DateTimeFormatter.ofPattern("d MMM yyyy", FR)

    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        val ctx = requireContext()
        store = GradeStore(ctx, repo.account.id)
        // Returns the swipe layout, the scroll view and the content column as a triple; pulling to
        // refresh calls refresh(true).
        val pg = Rows.scrollPage(ctx) { refresh(true) }
        swipe = pg.first
        scroll = pg.second
        col = pg.third
        // The FrameLayout lets the button float over the scrolling page.
        val host = FrameLayout(ctx).apply {
            addView(swipe, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val fab = ExtendedFloatingActionButton(ctx).apply {
            text = "Ajouter une note"
            setIconResource(R.drawable.ic_add)
            setTextColor(Color.WHITE)
            iconTint = ColorStateList.valueOf(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(col(ctx, R.color.ny_teal))
            setOnClickListener { edit(null) }
        }
        host.addView(fab, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(0, 0, dp(ctx, 20), dp(ctx, 20))
        })
        // Drawn before returning so local grades show at once; the portal check runs only while
        // releveEmpty is still null, meaning not yet known.
        render()
        // Vérifie les notes du portail si ce n'est pas encore fait.
        if (repo.releveEmpty == null) repo.refreshReleve()
        return host
    }

    /**
     * force is not used, so every call asks repo again. The spinner stops here only if repo is
     * idle; otherwise the later "busy" topic stops it.
     */
    override fun refresh(force: Boolean) {
        repo.refreshReleve()
        if (!repo.busy) swipe.isRefreshing = false
    }

    override fun scrollTop() { scroll.smoothScrollTo(0, 0) }

    override fun onTopic(topic: String) {
        if (topic == "busy" && !repo.busy) swipe.isRefreshing = false
        if (topic == "releve" || topic == "cache") render()
    }

    /**
     * Colours a score on the /20 scale: 14 and above gets the fixed green, 10 up to 14 dark teal,
     * below 10 red. For example, 12.5 gives dark teal.
     */
    private fun avgColor(ctx: Context, v: Double) = when {
        v >= 14 -> 0xFF3F7A00.toInt()
        v >= 10 -> col(ctx, R.color.ny_teal_dark)
        else -> col(ctx, R.color.ny_red)
    }

    /**
     * Returns without drawing when the fragment has no context. The column is emptied first, so
     * repeated calls never stack duplicate cards.
     */
    private fun render() {
        val ctx = context ?: return
        col.removeAllViews()
        val all = store.all()
        // gen may be null, for example with no counted grades, and the header then shows a dash.
        val gen = GradeStore.general(all)

        // En-tête : moyenne générale perso sur fond dégradé.
        val head = V.card(ctx, col(ctx, R.color.ny_teal_dark))
        head.strokeWidth = 0
        head.setCardBackgroundColor(col(ctx, R.color.ny_teal_dark))
        val hc = V.vbox(ctx, 20).apply { background = ContextCompat.getDrawable(ctx, R.drawable.header_gradient) }
        hc.addView(V.text(ctx, "MOYENNE GÉNÉRALE", 12f, 0xD9FFFFFF.toInt(), true).apply { letterSpacing = 0.08f })
        hc.addView(V.hbox(ctx).apply {
            gravity = Gravity.BOTTOM
            addView(V.text(ctx, gen?.let { Fmt.avg(it) } ?: "—", 40f, Color.WHITE, true))
            addView(V.text(ctx, " / 20", 18f, 0xD9FFFFFF.toInt()).apply { setPadding(0, 0, 0, dp(ctx, 8)) })
        })
        // Counts subjects by their trimmed, folded name; together with all.size it drives the
        // plural endings, e.g. 1 grade reads "1 note" but 3 read "3 notes".
        val nMat = all.map { Text.fold(it.subject.trim()) }.distinct().size
        hc.addView(V.text(ctx, if (all.isEmpty()) "Ajoute tes notes (partiels, contrôles…) avec le bouton en bas."
            else "${all.size} note" + (if (all.size > 1) "s" else "") + " · $nMat matière" +
                (if (nMat > 1) "s" else "") + " · enregistrées sur ce téléphone",
            13f, 0xE6FFFFFF.toInt()))
        head.addView(hc)
        col.addView(head)

        // État des notes du portail, avec un lien vers le relevé.
        val msg = when (repo.releveEmpty) {
            true -> "Le portail n'a encore publié aucune note. Tes notes perso ci-dessous restent uniquement sur ton téléphone."
            false -> "Des notes sont publiées sur le portail."
            null -> "Vérification des notes du portail…"
        }
        val info = V.card(ctx)
        info.addView(V.hbox(ctx).apply {
            setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 8), dp(ctx, 12))
            addView(V.text(ctx, msg, 13.5f, col(ctx, R.color.ny_muted)).apply {
                layoutParams = V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(Rows.button(ctx, "Relevé", false) {
                home.openWeb(repo.account.baseUrl + "evaluation/releve-notes/apprenant/", "Relevé de notes")
            })
        })
        col.addView(info)

        // With no grades the tab stops after the prompt, so no subject cards and no footer are
        // drawn.
        if (all.isEmpty()) {
            col.addView(Rows.message(ctx, "📝", "Aucune note perso",
                "Tes partiels ne sont pas sur NetYParéo ? Ajoute-les ici : la moyenne se calcule toute seule."))
            return
        }

        // Matières : une carte par matière avec sa moyenne et ses notes.
        val bySubject = LinkedHashMap<String, MutableList<Grade>>()
        for (g in all) bySubject.getOrPut(Text.fold(g.subject.trim())) { mutableListOf() }.add(g)
        for (notes in bySubject.toSortedMap().values) {
            val subject = notes.first().subject.trim()
            // average may return null, in which case the subject card has no average pill.
            val m = GradeStore.average(notes)
            val card = V.card(ctx)
            val box = V.vbox(ctx)
            box.addView(V.hbox(ctx).apply {
                setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 8))
                addView(V.text(ctx, subject, 16f, col(ctx, R.color.ny_ink), true).apply {
                    layoutParams = V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                // The pill uses the score colour as text and the same colour with alpha 30 as its
                // background.
                if (m != null) addView(V.pill(ctx, Fmt.avg(m),
                    Fmt.withAlpha(avgColor(ctx, m), 30), avgColor(ctx, m)).apply { textSize = 14f })
            })
            // Grades inside a subject are listed newest first.
            notes.sortedWith(compareByDescending { it.date })
                .forEach { g -> box.addView(gradeRow(ctx, g)) }
            card.addView(box)
            col.addView(card)
        }

        col.addView(V.text(ctx, "Moyenne d'une matière : pondérée par les coefficients, ramenée sur 20." +
            " Moyenne générale : moyenne des matières.", 12f, col(ctx, R.color.ny_muted)).apply {
            setPadding(dp(ctx, 24), dp(ctx, 8), dp(ctx, 24), 0)
        })
    }

    /**
     * One tappable row per grade that reopens the editor on it. The side line shows the date, the
     * coefficient only when it is not 1, and "non comptée" when excluded. Excluded scores turn
     * muted and struck through, while counted ones take avgColor of on20.
     */
    private fun gradeRow(ctx: Context, g: Grade) = V.hbox(ctx).apply {
        setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10))
        background = V.ripple(ctx)
        setOnClickListener { edit(g) }
        addView(V.vbox(ctx).apply {
            layoutParams = V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            addView(V.text(ctx, g.title.ifBlank { "Note" }, 14.5f,
                col(ctx, if (g.included) R.color.ny_ink else R.color.ny_muted)))
            val bits = mutableListOf(g.date.format(dFmt))
            if (g.coef != 1.0) bits.add("coef ${Fmt.num(g.coef)}")
            if (!g.included) bits.add("non comptée")
            addView(V.text(ctx, bits.joinToString(" · "), 12.5f, col(ctx, R.color.ny_muted)))
        })
        addView(V.text(ctx, "${Fmt.num(g.value)}/${Fmt.num(g.outOf)}", 17f,
            if (g.included) avgColor(ctx, g.on20) else col(ctx, R.color.ny_muted), true).apply {
            if (!g.included) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        })
    }

    // ── Dialogue de saisie (l'édition sert aussi à corriger une note) ──
    private fun field(ctx: Context, hint: String, inputType: Int, initial: String):
            Pair<TextInputLayout, TextInputEditText> {
        // The style attribute makes the outlined box; its four corners get a 14 dp radius.
        val til = TextInputLayout(ctx, null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
            this.hint = hint
            setBoxCornerRadii(dpf(ctx, 14f), dpf(ctx, 14f), dpf(ctx, 14f), dpf(ctx, 14f))
        }
        // Built from the layout's context so it takes the outlined theme; it must be added to til
        // to show inside the box.
        val et = TextInputEditText(til.context).apply {
            this.inputType = inputType
            setText(initial)
        }
        til.addView(et)
        return Pair(til, et)
    }

    /**
     * Takes a comma as the decimal mark, so "12,5" gives 12.5; blank or non-numeric text gives
     * null, which the save checks treat as invalid.
     */
    private fun parseNumber(et: TextInputEditText): Double? =
        et.text?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull()

    /**
     * Opens a bottom sheet that serves both to add a grade (existing is null) and to change or
     * delete one; it saves or deletes and then calls render.
     */
    private fun edit(existing: Grade?) {
        val ctx = requireContext()
        val dlg = BottomSheetDialog(ctx)
        val box = V.vbox(ctx, 20)
        box.addView(V.text(ctx, if (existing == null) "Nouvelle note" else "Modifier la note",
            20f, col(ctx, R.color.ny_ink), true))
        box.addView(V.text(ctx, "Enregistrée uniquement sur ce téléphone.", 13f, col(ctx, R.color.ny_muted))
            .apply { setPadding(0, 0, 0, dp(ctx, 8)) })

        // Matière + suggestions (saisies auparavant + matières connues).
        val subjTil = TextInputLayout(ctx, null, com.google.android.material.R.attr.textInputOutlinedExposedDropdownMenuStyle).apply {
            hint = "Matière"
            setBoxCornerRadii(dpf(ctx, 14f), dpf(ctx, 14f), dpf(ctx, 14f), dpf(ctx, 14f))
        }
        val subjEt = MaterialAutoCompleteTextView(subjTil.context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setText(existing?.subject ?: "")
            // Suggestions join the trimmed subjects already saved with repo.knownSubjects, without
            // repeats; threshold 1 shows them after one typed character.
            setSimpleItems(((store.all().map { it.subject.trim() }) + repo.knownSubjects())
                .distinct().toTypedArray())
            threshold = 1
        }
        subjTil.addView(subjEt)
        box.addView(subjTil, V.lp().apply { topMargin = dp(ctx, 8) })

        // New grades start with the title "Partiel".
        val (titleTil, titleEt) = field(ctx, "Intitulé (ex. Partiel, TP noté…)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, existing?.title ?: "Partiel")
        box.addView(titleTil, V.lp().apply { topMargin = dp(ctx, 10) })

        val noteRow = V.hbox(ctx)
        val dec = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // For a new grade the score starts empty, "Sur" starts at 20 and the coefficient at 1.
        val (valTil, valEt) = field(ctx, "Note", dec, existing?.let { Fmt.num(it.value) } ?: "")
        val (outTil, outEt) = field(ctx, "Sur", dec, Fmt.num(existing?.outOf ?: 20.0))
        val (coefTil, coefEt) = field(ctx, "Coef", dec, Fmt.num(existing?.coef ?: 1.0))
        noteRow.addView(valTil, V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f))
        noteRow.addView(outTil, V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(ctx, 8) })
        noteRow.addView(coefTil, V.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(ctx, 8) })
        box.addView(noteRow, V.lp().apply { topMargin = dp(ctx, 10) })

        // Date (sélecteur).
        var date = existing?.date ?: LocalDate.now()
        // Made with an empty action because the real listener must refer to dateBtn itself to
        // update its label.
        val dateBtn = Rows.button(ctx, "📅  " + date.format(dFmt), false) {}
        dateBtn.setOnClickListener {
            // DatePickerDialog counts months from 0 while LocalDate counts from 1, hence the -1
            // going in and +1 coming back.
            DatePickerDialog(ctx, { _, y, m, d ->
                date = LocalDate.of(y, m + 1, d)
                dateBtn.text = "📅  " + date.format(dFmt)
            }, date.year, date.monthValue - 1, date.dayOfMonth).show()
        }
        box.addView(dateBtn, V.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52)).apply { topMargin = dp(ctx, 10) })

        val sw = MaterialSwitch(ctx).apply {
            text = "Compter dans la moyenne"
            isChecked = existing?.included ?: true
            textSize = 15f
        }
        box.addView(sw, V.lp().apply { topMargin = dp(ctx, 6) })

        // Its real listener is attached further down, once every field and the delete button
        // exist.
        val save = Rows.button(ctx, "Enregistrer") {}
        box.addView(save, V.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 56)).apply { topMargin = dp(ctx, 12) })
        // Only an existing grade can be deleted, after a confirmation that removes it by id,
        // closes the sheet and redraws.
        if (existing != null) {
            val del = Rows.button(ctx, "Supprimer", false) {
                MaterialAlertDialogBuilder(ctx)
                    .setTitle("Supprimer cette note ?")
                    .setMessage("${existing.subject} — ${Fmt.num(existing.value)}/${Fmt.num(existing.outOf)}")
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Supprimer") { _, _ ->
                        store.delete(existing.id); dlg.dismiss(); render()
                    }.show()
            }
            del.setTextColor(col(ctx, R.color.ny_red))
            box.addView(del, V.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52)).apply { topMargin = dp(ctx, 6) })
        }

        // Clears old errors, then runs every check so all errors show together: subject not empty,
        // "Sur" above 0, score between 0 and "Sur", coefficient at least 0. For example, 22 on 20
        // marks the score invalid, while a coefficient of 0 is accepted.
        save.setOnClickListener {
            subjTil.error = null; valTil.error = null; outTil.error = null; coefTil.error = null
            val subject = subjEt.text?.toString()?.trim() ?: ""
            val value = parseNumber(valEt); val out = parseNumber(outEt); val coef = parseNumber(coefEt)
            var ok = true
            if (subject.isEmpty()) { subjTil.error = "Indique la matière"; ok = false }
            if (out == null || out <= 0) { outTil.error = "> 0"; ok = false }
            if (value == null || value < 0 || (out != null && value > out)) { valTil.error = "Note invalide"; ok = false }
            if (coef == null || coef < 0) { coefTil.error = "≥ 0"; ok = false }
            if (!ok) return@setOnClickListener
            // An existing grade is changed in place; a new one starts with placeholder values that
            // are overwritten below. The checks above ensure the !! values are non-null here.
            val g = existing ?: Grade(subject = subject, title = "", value = 0.0)
            g.subject = subject
            g.title = titleEt.text?.toString()?.trim() ?: ""
            g.value = value!!; g.outOf = out!!; g.coef = coef!!; g.date = date
            g.included = sw.isChecked
            store.upsert(g)
            dlg.dismiss()
            render()
        }

        // The form sits in a NestedScrollView so it can scroll once the keyboard shrinks the
        // window under SOFT_INPUT_ADJUST_RESIZE.
        dlg.setContentView(
            NestedScrollView(ctx).apply { addView(box) })
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Opens fully expanded, and skipCollapsed makes a downward swipe close the sheet instead
        // of leaving it half open.
        dlg.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dlg.behavior.skipCollapsed = true
        dlg.show()
        // Only a new grade puts the cursor in the subject field at once.
        if (existing == null) subjEt.requestFocus()
    }
}
