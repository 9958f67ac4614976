/*
 * Lowercases with the root locale, splits accents off with NFD and removes the combining marks, so
 * "Émargé" becomes "emarge".
 */
package fr.selbelor.app

import java.text.Normalizer
import java.util.Locale

object Text {
    /** Minuscules sans accents, pour comparer sans tenir compte de la casse ni des accents. */
    fun fold(s: String): String = Normalizer
        .normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
}
