/*
 * Groups one week's sessions under its key and Monday date.
 */
package fr.selbelor.app

import java.time.LocalDate

/** Clé, lundi et séances d'une semaine. */
data class Week(val key: String, val monday: LocalDate, val seances: List<Seance>) {
    /**
     * Sessions on the given day, earliest start first.
     */
    fun on(d: LocalDate) = seances.filter { it.date == d }.sortedBy { it.startMin }
    val totalMin get() = seances.sumOf { it.duration }
}
