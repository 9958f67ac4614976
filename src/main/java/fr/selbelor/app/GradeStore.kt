/*
 * Stores one account's grades as a JSON array string under the key "list" in a private
 * SharedPreferences file, and computes averages over grade lists. all() parses the whole array on
 * every call. upsert and delete read that list, change it in memory and rewrite it whole through
 * save, so each write replaces the full list.
 */
package fr.selbelor.app

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Stockage local (JSON) des notes, par compte. */
class GradeStore(context: Context, accountId: String) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("grades_$accountId", Context.MODE_PRIVATE)

    fun all(): List<Grade> {
        val arr = JSONArray(prefs.getString("list", "[]") ?: "[]")
        // An entry missing a required field (id, subject, value) makes runCatching yield null, and
        // mapNotNull drops it.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // Les entrées illisibles sont ignorées.
            runCatching {
                Grade(
                    id = o.getString("id"),
                    subject = o.getString("subject"),
                    title = o.optString("title"),
                    value = o.getDouble("value"),
                    outOf = o.optDouble("outOf", 20.0),
                    coef = o.optDouble("coef", 1.0),
                    date = LocalDate.parse(o.optString("date", LocalDate.now().toString())),
                    included = o.optBoolean("included", true),
                )
            }.getOrNull()
        }
    }

    private fun save(list: List<Grade>) {
        val arr = JSONArray()
        list.forEach { g ->
            arr.put(
                JSONObject()
                    .put("id", g.id).put("subject", g.subject).put("title", g.title)
                    .put("value", g.value).put("outOf", g.outOf).put("coef", g.coef)
                    .put("date", g.date.toString()).put("included", g.included)
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an all() right after sees the change.
        prefs.edit().putString("list", arr.toString()).apply()
    }

    fun upsert(g: Grade) { val l = all().toMutableList()
        val i = l.indexOfFirst { it.id == g.id }
        // An existing id keeps its position; a new id is appended at the end.
        if (i >= 0) l[i] = g else l.add(g)
        save(l) }

    /**
     * Deleting an unknown id rewrites the list unchanged.
     */
    fun delete(id: String) = save(all().filterNot { it.id == id })

    companion object {
        /** Moyenne pondérée d'une liste de notes (sur 20). */
        fun average(list: List<Grade>): Double? {
            // With 14/20 coef 2 and 9/10 coef 1, on20 gives 14 and 18, so the result is (28 + 18)
            // / 3 ≈ 15.33.
            val active = list.filter { it.included && it.coef > 0 && it.outOf > 0 }
            val sumCoef = active.sumOf { it.coef }
            // Returns null rather than 0 when no grade counts.
            if (sumCoef <= 0) return null
            return active.sumOf { it.on20 * it.coef } / sumCoef
        }

        /**
         * Moyenne générale = moyenne des moyennes PAR MATIÈRE
         * (toutes les matières ont le même poids, indépendamment du nombre de notes).
         * Les noms de matières sont normalisés avant le regroupement.
         */
        fun general(list: List<Grade>): Double? {
            val perSubject = list.groupBy { Text.fold(it.subject.trim()) }.values
                .mapNotNull { average(it) }
            return if (perSubject.isEmpty()) null else perSubject.average()
        }
    }
}
