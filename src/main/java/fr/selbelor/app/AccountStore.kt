/*
 * Keeps the account list as one JSON array string in private shared preferences, next to a mobile
 * tweaks flag. Each change reads the whole list, edits it in memory and writes all of it back.
 */
package fr.selbelor.app

import android.content.Context

import org.json.JSONArray

/** Persists connected accounts (multi-account) + global settings. */
class AccountStore(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("accounts", Context.MODE_PRIVATE)

    fun all(): List<Account> {
        val arr = JSONArray(prefs.getString("list", "[]") ?: "[]")
        // Accounts are sorted with the most recent lastUsed first, and get and lastUsed both read
        // this list. An empty store gives an empty list.
        return (0 until arr.length()).map { Account.fromJson(arr.getJSONObject(it)) }
            .sortedByDescending { it.lastUsed }
    }

    private fun saveAll(list: List<Account>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs.edit().putString("list", arr.toString()).apply()
    }

    fun get(id: String?): Account? = all().firstOrNull { it.id == id }

    fun lastUsed(): Account? = all().maxByOrNull { it.lastUsed }

    fun upsert(account: Account) {
        val list = all().toMutableList()
        val idx = list.indexOfFirst { it.id == account.id }
        // An account whose id already exists replaces that entry where it stands; any other
        // account is added at the end.
        if (idx >= 0) list[idx] = account else list.add(account)
        saveAll(list)
    }

    fun delete(id: String) = saveAll(all().filterNot { it.id == id })

    /** Mobile layout tweaks toggle (default on). */
    var mobileTweaks: Boolean
        get() = prefs.getBoolean("mobileTweaks", true)
        set(v) = prefs.edit().putBoolean("mobileTweaks", v).apply()
}
