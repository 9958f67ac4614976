/*
 * Holds one absence entry as text: period, duration, reason and detail.
 */
package fr.selbelor.app

data class Absence(val from: String, val to: String, val duration: String, val reason: String, val detail: String)
