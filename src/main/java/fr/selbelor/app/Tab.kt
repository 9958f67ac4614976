/*
 * Base fragment for the tabs. home and repo are looked up on every access, so they only work while
 * the fragment is attached to a HomeActivity.
 */
package fr.selbelor.app

import androidx.fragment.app.Fragment

/** Base d'un onglet : accès au host + rafraîchissement. */
abstract class Tab : Fragment() {
    /**
     * requireActivity throws when the fragment is detached.
     */
    val home: HomeActivity get() = requireActivity() as HomeActivity
    val repo: Repo get() = home.repo

    abstract val title: String

    /** Recharger l'onglet. [force] = true → rechargement forcé. */
    open fun refresh(force: Boolean) {}

    /** Revenir en haut de l'onglet. */
    open fun scrollTop() {}

    /** Réagit à un [topic]. Défaut : rien. */
    open fun onTopic(topic: String) {}
}
