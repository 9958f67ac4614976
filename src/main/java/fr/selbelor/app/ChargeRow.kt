/*
 * An immutable value holding one subject's planned, done, scheduled and remaining counts.
 */
package fr.selbelor.app

data class ChargeRow(
    val subject: String,
    val planned: Int,
    val done: Int,
    val scheduled: Int,
    val remaining: Int,
)
