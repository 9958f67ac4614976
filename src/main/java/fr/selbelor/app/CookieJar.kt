/*
 * Keeps each account's portal cookies in the app's own preferences: save copies the WebView
 * cookies of an account's portal, restore puts them back in place of the current ones, forget
 * deletes what was kept for an account.
 */
package fr.selbelor.app

import android.content.Context
import android.webkit.CookieManager

object CookieJar {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("cookies", Context.MODE_PRIVATE)

    fun save(ctx: Context, acc: Account) {
        val c = CookieManager.getInstance().getCookie(acc.baseUrl) ?: ""
        prefs(ctx).edit().putString(acc.id, c).apply()
    }

    fun restore(ctx: Context, acc: Account) {
        val cm = CookieManager.getInstance()
        cm.removeAllCookies(null)
        prefs(ctx).getString(acc.id, "")!!.split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { cm.setCookie(acc.baseUrl, it) }
        cm.flush()
    }

    fun forget(ctx: Context, id: String) { prefs(ctx).edit().remove(id).apply() }
}
