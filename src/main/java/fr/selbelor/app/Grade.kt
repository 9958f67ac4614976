package fr.selbelor.app

import java.time.LocalDate
import java.util.UUID

/** Une note de l'app. */
data class Grade(
    val id: String = UUID.randomUUID().toString(),
    var subject: String,
    var title: String,          // "DS Maths n°2", "Interro HGGSP"…
    var value: Double,          // ex. 14
    var outOf: Double = 20.0,   // sur X
    var coef: Double = 1.0,
    var date: LocalDate = LocalDate.now(),
    var included: Boolean = true,
) {
    /** Note ramenée sur 20 (0 si le barème n'est pas positif). */
    val on20: Double get() = if (outOf > 0) value / outOf * 20.0 else 0.0
}
