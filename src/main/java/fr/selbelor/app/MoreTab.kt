/*
 * Builds the "Plus" tab's screen in code and rebuilds its whole column on every change instead of
 * updating views in place. The nullable sub field picks what is drawn: the main menu (profile
 * card, portal entry, settings) or the portal page list. open() sets that field, switches the back
 * callback, re-renders and scrolls to the top. The back callback is enabled only while a
 * sub-screen is open and the tab is visible. The reminder switch asks for the notification
 * permission on API 33+ before storing the flag, and opens the system settings if notifications
 * are still blocked.
 */
package fr.selbelor.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * Onglet "Plus" : réglages globaux + menu des pages du portail. Deux vues internes
 * (profil / portail) : le retour système remonte au menu principal.
 */
class MoreTab : Tab() {

    /**
     * Root view returned from onCreateView; scrollTop() and open() scroll it.
     */
    private lateinit var scroll: NestedScrollView
    /**
     * Cleared and refilled by each render(). It is lateinit, so render() must not run before
     * onCreateView assigns it, which is why onResume checks isInitialized.
     */
    private lateinit var col: LinearLayout
    /**
     * Null means the main menu and SUB_PORTAL means the portal list. Any other value also draws
     * the main menu, because render() tests only for SUB_PORTAL. As a fragment field it survives
     * view recreation, so a rebuilt view reopens on the same screen.
     */
    private var sub: String? = null
    /**
     * Starts disabled so a back press on the main menu reaches the other handlers; open() and
     * onHiddenChanged turn it on only when a sub-screen is showing and the tab is visible.
     */
    private val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = open(null)
    }

    /**
     * Registered as a field initializer, before the fragment starts, as the Activity Result API
     * requires. A grant goes through enableReminder(); a refusal stores nothing and only shows a
     * toast.
     */
    private val askNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) enableReminder()
        else Toast.makeText(requireContext(), "Notifications refusées : le rappel ne peut pas s'afficher", Toast.LENGTH_LONG).show()
    }

    override val title: String get() = "Plus"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // Bottom padding is larger than top padding so the last card and the footer text are not
        // flush with the bottom edge.
        col = V.vbox(ctx).apply { setPadding(0, ctx.dp(8), 0, ctx.dp(32)) }
        scroll = NestedScrollView(ctx).apply { addView(col) }
        // Le retour système remonte du portail au menu "Plus" plutôt que de sortir de l'appli.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, back)
        render()
        return scroll
    }

    override fun onResume() {
        super.onResume()
        // onResume can run before onCreateView has set col. Re-rendering here picks up state
        // changed while away, such as notification access granted in the system settings, which
        // reminderRow reads through Reminders.canNotify.
        if (::col.isInitialized) render()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // While hidden, this tab must not swallow back presses meant for the visible tab. When
        // shown again, the callback comes back on only if a sub-screen is still open.
        back.isEnabled = !hidden && sub != null
    }

    override fun scrollTop() {
        // Inside a sub-screen this acts as "go up" to the main menu; otherwise it scrolls smoothly
        // to the top.
        if (sub != null) open(null) else scroll.smoothScrollTo(0, 0)
    }

    override fun refresh(force: Boolean) {
        // The force flag is ignored.
        repo.refreshHome()
    }

    override fun onTopic(topic: String) {
        // Only these topics trigger a rebuild, and any other topic is ignored. Because render()
        // rebuilds everything, one call covers whatever these topics changed.
        when (topic) {
            "home", "cache", "emargement" -> render()
        }
    }

    private fun open(s: String?) {
        sub = s
        // Same rule as onHiddenChanged, so opening a sub-screen while hidden leaves back disabled.
        back.isEnabled = s != null && !isHidden
        render()
        // Jumps at once, without animation, so the new screen does not keep the previous screen's
        // scroll offset.
        scroll.scrollTo(0, 0)
    }

    private fun render() {
        // Returns early when detached, since render() is also reached from dialog and
        // permission-result callbacks that can arrive after the view is gone.
        val ctx = context ?: return
        col.removeAllViews()
        if (sub == SUB_PORTAL) renderPortal(ctx) else renderMain(ctx)
    }

    private fun renderMain(ctx: Context) {
        val account = repo.account
        val profile = repo.profile

        // --- Carte profil ---
        col.addView(V.card(ctx).also { c ->
            c.addView(V.vbox(ctx, 16).apply {
                addView(V.hbox(ctx).apply {
                    addView(TextView(ctx).apply {
                        text = account.initials
                        textSize = 16f
                        setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(ctx.col(R.color.ny_teal))
                        }
                    }, V.lp(ctx.dp(48), ctx.dp(48)).apply { marginEnd = ctx.dp(14) })
                    addView(V.vbox(ctx).apply {
                        layoutParams = V.lp(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1f)
                        // ifBlank { null } turns a blank full name into null so the elvis falls
                        // back to the account label, as it also does when there is no profile.
                        addView(V.text(ctx, profile?.fullName?.ifBlank { null } ?: account.label,
                            17f, ctx.col(R.color.ny_ink), true))
                        addView(V.text(ctx, "${account.login} · ${account.host}", 13f, ctx.col(R.color.ny_muted)))
                        // The group line is added only when a profile exists and its group is not
                        // blank.
                        if (profile != null && profile.group.isNotBlank())
                            addView(V.text(ctx, profile.group, 13f, ctx.col(R.color.ny_muted)))
                    })
                })
                addView(V.hbox(ctx).apply {
                    setPadding(0, ctx.dp(12), 0, 0)
                    addView(Rows.button(ctx, "Changer de compte", false) {
                        // Starts MainActivity with the "picker" extra and CLEAR_TOP, then finishes
                        // home, so the current screen does not stay behind it.
                        startActivity(Intent(ctx, MainActivity::class.java)
                            .putExtra("picker", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        home.finish()
                    }, V.lp(0, ctx.dp(48), 1f))
                    addView(Rows.button(ctx, "Modifier", false) {
                        startActivity(Intent(ctx, AccountEditActivity::class.java)
                            .putExtra("account", account.id))
                    }, V.lp(0, ctx.dp(48), 1f).apply { marginStart = ctx.dp(8) })
                })
            })
        })

        // --- Menu des pages du portail : point d'entrée, le contenu vit dans le sous-écran ---
        val groups = profile?.links.orEmpty()
        // Counts links across all groups. For example, groups "A" with 3 links and "B" with 4 give
        // "7 pages · A, B". With no profile, groups is empty and total is 0, which picks the
        // first-login text.
        val total = groups.sumOf { it.links.size }
        col.addView(V.section(ctx, "Portail"))
        col.addView(V.card(ctx).also { c ->
            c.addView(V.vbox(ctx).apply {
                addView(navRow(ctx, "🧭", "Pages du portail",
                    if (total == 0) "Disponibles après la première connexion"
                    else "$total pages · ${groups.joinToString(", ") { it.title }}") { open(SUB_PORTAL) })
            })
        })

        // --- Réglages ---
        col.addView(V.section(ctx, "Réglages"))
        col.addView(V.card(ctx).also { c ->
            c.addView(V.vbox(ctx).apply {
                addView(settingRow(ctx, "Bouton d'émargement", emargSummary()) { pickEmargMode() })
                addView(Rows.divider(ctx))
                addView(reminderRow(ctx))
                addView(Rows.divider(ctx))
                addView(settingRow(ctx, "Mises à jour",
                    "Version 2.9 · vérification automatique. Touche pour vérifier maintenant.") {
                    Updater.check(home, true)
                })
                addView(Rows.divider(ctx))
                addView(settingRow(ctx, "Diagnostic de connexion",
                    "Ce que l'appli a reçu du portail en dernier (utile en cas de souci)") { Rows.diagDialog(home) })
            })
        })

        col.addView(V.text(ctx, "SelbeLor 2.9 · application non officielle.\n" +
                "Identifiants chiffrés et notes perso stockés uniquement sur ce téléphone.",
                12f, ctx.col(R.color.ny_muted)).apply {
            gravity = Gravity.CENTER
            setPadding(ctx.dp(24), ctx.dp(20), ctx.dp(24), 0)
        })
    }

    private fun renderPortal(ctx: Context) {
        col.addView(V.hbox(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ctx.dp(8), ctx.dp(4), ctx.dp(16), ctx.dp(4))
            addView(ImageView(ctx).apply {
                setImageResource(R.drawable.ic_back)
                imageTintList = ColorStateList.valueOf(ctx.col(R.color.ny_teal_dark))
                setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
                background = ctx.selectable()
                contentDescription = "Retour"
                setOnClickListener { open(null) }
            }, V.lp(ctx.dp(48), ctx.dp(48)))
            addView(V.text(ctx, "Pages du portail", 18f, ctx.col(R.color.ny_ink), true)
                .apply { setPadding(ctx.dp(4), 0, 0, 0) })
        })

        // Reads the profile again instead of receiving it from renderMain, because render() calls
        // only one of the two.
        val groups = repo.profile?.links.orEmpty()
        // With no groups, only the header row and this message are shown.
        if (groups.isEmpty()) {
            col.addView(Rows.message(ctx, "🧭", "Menu du portail",
                "Il s'affichera ici après la première connexion."))
            return
        }
        groups.forEach { group ->
            col.addView(V.section(ctx, group.title))
            col.addView(V.card(ctx).also { c ->
                c.addView(V.vbox(ctx).apply {
                    group.links.forEachIndexed { i, link ->
                        if (i > 0) addView(Rows.divider(ctx))
                        // Inflated with attachToRoot false so addView attaches it once, under this
                        // vbox's layout params.
                        addView(LayoutInflater.from(ctx).inflate(R.layout.item_link, this, false).apply {
                            findViewById<TextView>(R.id.linkTitle).text = link.title
                            // Only the title is shown; the path view stays hidden.
                            findViewById<TextView>(R.id.linkPath).isVisible = false
                            setOnClickListener { home.openWeb(link.href, link.title) }
                        })
                    }
                })
            })
        }
    }

    // --- Réglages ---

    private fun emargSummary(): String = when (repo.emargMode) {
        "on" -> "Toujours affiché"
        "off" -> "Masqué"
        else -> if (repo.emargementUsed()) "Automatique · affiché (ton école utilise l'émargement)"
        else "Automatique · masqué (aucun cours émargé pour l'instant)"
    }

    /**
     * indexOf returns -1 for a stored mode outside the list, and coerceAtLeast(0) turns that into
     * "auto" as the preselected choice. Choosing an option stores it, closes the dialog and
     * re-renders so the summary shows the new mode.
     */
    private fun pickEmargMode() {
        // values and labels are parallel arrays: index i of one matches index i of the other.
        val values = arrayOf("auto", "on", "off")
        val labels = arrayOf("Automatique (affiché si des cours sont émargés)", "Toujours afficher", "Masquer")
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Bouton d'émargement")
            .setSingleChoiceItems(labels, values.indexOf(repo.emargMode).coerceAtLeast(0)) { d, i ->
                repo.emargMode = values[i]
                d.dismiss()
                render()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * Rappel de début de cours pour les cours pas encore émargés.
     */
    private fun reminderRow(ctx: Context): View {
        // The click handler below keeps these values from the time of rendering. They stay current
        // because every change to them goes through render(), which builds a new row.
        val emarg = repo.showEmargement
        val on = repo.remindOn
        // This local sub shadows the sub-screen field inside this method. The when takes the first
        // branch that matches, in the same order as the click handler below.
        val sub = when {
            !emarg -> "Indisponible tant que le bouton d'émargement est masqué"
            on && !Reminders.canNotify(ctx) ->
                "Activé, mais les notifications de l'appli sont bloquées. Touche pour les autoriser."
            on -> "Une notification au début de chaque cours pas encore émargé"
            else -> "Recevoir une notification au début de chaque cours pour ne pas oublier d'émarger"
        }
        val switch = MaterialSwitch(ctx).apply {
            // Display only: the switch is on only when the reminder flag and the emargement button
            // are both on. Because it is neither clickable nor focusable, taps reach the row's
            // listener.
            isChecked = on && emarg
            isEnabled = emarg
            isClickable = false
            isFocusable = false
        }
        return V.hbox(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(12), ctx.dp(14))
            addView(V.vbox(ctx).apply {
                layoutParams = V.lp(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1f)
                addView(V.text(ctx, "Rappel d'émargement", 15.5f,
                    ctx.col(if (emarg) R.color.ny_ink else R.color.ny_muted), true))
                addView(V.text(ctx, sub, 13f, ctx.col(R.color.ny_muted))
                    .apply { setPadding(0, ctx.dp(2), ctx.dp(8), 0) })
            })
            addView(switch)
            background = ctx.selectable()
            isClickable = true
            // Each branch matches the subtitle chosen above. For example, with the reminder on but
            // notifications blocked, the row reads "Activé" and a tap opens the settings instead
            // of turning the reminder off.
            setOnClickListener {
                when {
                    // Rien à rappeler (et rien qui s'affiche) tant que l'émargement est masqué.
                    !emarg -> Toast.makeText(ctx, "Affiche d'abord le bouton d'émargement (réglage juste au-dessus)",
                        Toast.LENGTH_LONG).show()
                    on && !Reminders.canNotify(ctx) -> openNotifSettings()   // rangée qui affiche "Activé"
                    // Turning the reminder off needs no permission, so it stores the flag and
                    // re-renders right away.
                    on -> { repo.remindOn = false; render() }
                    else -> askThenEnable()
                }
            }
        }
    }

    private fun askThenEnable() {
        val ctx = requireContext()
        // From API 33 (TIRAMISU), POST_NOTIFICATIONS is a runtime permission. Below that it is not
        // requested and the reminder is enabled directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        else enableReminder()
    }

    private fun enableReminder() {
        // The flag is stored and drawn before the check below. If notifications are still blocked,
        // the row then shows the "blocked" subtitle and offers the settings again.
        repo.remindOn = true
        render()
        // render() already handles a null context, but the toast and the settings screen need one,
        // so this returns early.
        val ctx = context ?: return
        if (!Reminders.canNotify(ctx))
            openNotifSettings()    // accordé, mais le réglage système de l'appli reste à off
        else Toast.makeText(ctx, "Rappel activé : notification au début de chaque cours", Toast.LENGTH_SHORT).show()
    }

    private fun openNotifSettings() {
        val ctx = requireContext()
        // runCatching swallows a failed start, for example when no activity handles the action;
        // then the tap has no effect.
        runCatching {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
        }
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a drawable so rows show the
     * standard touch feedback.
     */
    private fun Context.selectable(): Drawable? {
        val tv = TypedValue()
        theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        return ContextCompat.getDrawable(this, tv.resourceId)
    }

    private fun settingRow(ctx: Context, title: String, sub: String, onClick: () -> Unit): View =
        V.vbox(ctx).apply {
            setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(14))
            addView(V.text(ctx, title, 15.5f, ctx.col(R.color.ny_ink), true))
            addView(V.text(ctx, sub, 13f, ctx.col(R.color.ny_muted))
                .apply { setPadding(0, ctx.dp(2), 0, 0) })
            background = ctx.selectable()
            isClickable = true
            setOnClickListener { onClick() }
        }

    /** Rangée de navigation : emoji, titre, résumé sur deux lignes au plus et chevron. */
    private fun navRow(ctx: Context, emoji: String, title: String, sub: String, onClick: () -> Unit): View =
        V.hbox(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(12), ctx.dp(14))
            addView(V.text(ctx, emoji, 22f).apply { setPadding(0, 0, ctx.dp(14), 0) })
            addView(V.vbox(ctx).apply {
                layoutParams = V.lp(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1f)
                addView(V.text(ctx, title, 15.5f, ctx.col(R.color.ny_ink), true))
                addView(V.text(ctx, sub, 13f, ctx.col(R.color.ny_muted)).apply {
                    // Long group-title lists in the portal summary are cut to two lines with an
                    // ellipsis at the end.
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, ctx.dp(2), ctx.dp(8), 0)
                })
            })
            addView(ImageView(ctx).apply {
                setImageResource(R.drawable.ic_chevron)
                imageTintList = ColorStateList.valueOf(ctx.col(R.color.ny_teal))
            }, V.lp(ctx.dp(24), ctx.dp(24)))
            background = ctx.selectable()
            isClickable = true
            setOnClickListener { onClick() }
        }

    companion object {
        /**
         * Value stored in sub while the portal list is open; render() compares against it.
         */
        private const val SUB_PORTAL = "portal"
    }
}
