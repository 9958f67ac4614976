/*
 * An immutable record of one course session. Its end time, group, teacher and attendance flag are
 * worked out from the stored fields on every read, not stored.
 */
package fr.selbelor.app

import java.time.LocalDate

/** Une séance de cours. */
data class Seance(
    val code: Long,
    val title: String,
    val color: Int,              // couleur de la séance
    val date: LocalDate,
    val startMin: Int,           // minutes depuis minuit
    val duration: Int,           // minutes
    val details: List<String>,   // [0] = groupe, puis formateur…
    val icons: List<String>
) {
    /**
     * For example, startMin 540 (9:00) with duration 90 gives 630 (10:30).
     */
    val endMin get() = startMin + duration

    /** Groupe : premier détail, s'il n'est pas vide. */
    val group get() = details.firstOrNull()?.takeIf { it.isNotBlank() }
    /**
     * Skips the group slot and any blank entries. For example, details ["G1", "", "T"] give
     * teacher "T" and group "G1".
     */
    val teacher get() = details.drop(1).firstOrNull { it.isNotBlank() }
    /** Émargement effectué (une icône contient « émargement effectué », sans casse ni accents). */
    val emarged get() = icons.any { Text.fold(it).contains("emargement effectue") }
}
