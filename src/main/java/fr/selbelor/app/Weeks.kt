/*
 * Turns dates into ISO week keys and numbers, and parses day/month/year strings.
 */
package fr.selbelor.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.IsoFields

/** Clé de semaine ISO ("YYYYWW"). */
object Weeks {
    private val DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /**
     * Monday maps to itself; Sunday goes back six days.
     */
    fun monday(d: LocalDate): LocalDate = d.minusDays((d.dayOfWeek.value - 1).toLong())

    fun key(d: LocalDate): String {
        val m = monday(d)
        // Uses the week-based year: Monday 2024-12-30 gives "202501".
        return "%d%02d".format(m.get(IsoFields.WEEK_BASED_YEAR), m.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
    }

    fun num(d: LocalDate): Int = monday(d).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)

    /**
     * Surrounding spaces are trimmed; any bad input gives null.
     */
    fun parseDmy(s: String): LocalDate? = runCatching { LocalDate.parse(s.trim(), DMY) }.getOrNull()
}
