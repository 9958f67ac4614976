/*
 * Text helpers for minute-based times and durations (90 gives "1h30", 120 gives "2h"),
 * French-locale day names and numbers, and a colour alpha replacer.
 */
package fr.selbelor.app

import android.graphics.Color
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import kotlin.math.floor

object Fmt {
    fun hm(min: Int) = "%02dh%02d".format(min / 60, min % 60)
    fun range(s: Seance) = "${hm(s.startMin)} – ${hm(s.endMin)}"
    fun dur(min: Int): String {
        val h = min / 60; val m = min % 60
        return if (m == 0) "${h}h" else "${h}h%02d".format(m)
    }
    fun dayLong(d: LocalDate): String =
        d.format(DateTimeFormatter.ofPattern("EEEE d MMMM", FR))
            .replaceFirstChar { it.uppercase(FR) }
    fun dayShort(d: LocalDate): String =
        d.dayOfWeek.getDisplayName(TextStyle.SHORT, FR).trimEnd('.').replaceFirstChar { it.uppercase(FR) }
    /**
     * Whole values print without decimals; others keep two decimals, then lose trailing zeros and
     * a dangling comma, e.g. 2.5 gives "2,5", and 2.999 rounds to "3,00" and ends as "3".
     */
    fun num(v: Double) = if (v == floor(v)) v.toInt().toString()
    else String.format(FR, "%.2f", v).trimEnd('0').trimEnd(',')
    fun avg(v: Double) = String.format(FR, "%.2f", v)

    fun withAlpha(c: Int, a: Int): Int =
        Color.argb(a, Color.red(c), Color.green(c), Color.blue(c))
}
