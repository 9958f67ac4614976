/*
 * Describes one saved portal account and converts it to and from JSON, with the password kept only
 * encrypted; host, password and initials are recomputed from the stored fields on each read.
 */
package fr.selbelor.app

import android.net.Uri
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class Account(
    val id: String = UUID.randomUUID().toString(),
    var label: String,
    var baseUrl: String,
    var login: String,
    var passwordEnc: String,
    var links: List<PortalLink> = emptyList(),
    var lastUsed: Long = 0L,
    // true when the label was derived automatically from the host name
    var autoLabel: Boolean = false
) {
    /**
     * Falls back to the raw baseUrl when Uri finds no host in it.
     */
    val host: String get() = Uri.parse(baseUrl).host ?: baseUrl

    /**
     * Decrypts passwordEnc on every read, so no plain password is held in a field.
     */
    val password: String get() = Crypto.decrypt(passwordEnc)

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("label", label)
        put("baseUrl", baseUrl)
        put("login", login)
        put("passwordEnc", passwordEnc)
        put("lastUsed", lastUsed)
        put("autoLabel", autoLabel)
        put("links", JSONArray().apply {
            // Links are written under the short keys that fromJson reads back.
            links.forEach { put(JSONObject().put("t", it.title).put("h", it.href)) }
        })
    }

    val initials: String
        get() {
            // Example: "Lycée Victor-Hugo" splits into three parts and gives "LV"; "Ecole" has one
            // part and gives "EC"; a one-letter label gets the fixed fallback.
            val parts = label.split(' ', '-', '_').filter { it.isNotBlank() }
            return when {
                parts.size >= 2 -> "${parts[0][0]}${parts[1][0]}".uppercase()
                label.length >= 2 -> label.substring(0, 2).uppercase()
                else -> "NY"
            }
        }

    companion object {
        fun fromJson(o: JSONObject): Account {
            // Required fields use getString and throw JSONException when absent; a missing links
            // array, lastUsed or autoLabel gives empty, 0 and false.
            val links = o.optJSONArray("links")?.let { a ->
                (0 until a.length()).map {
                    val e = a.getJSONObject(it); PortalLink(e.getString("t"), e.getString("h"))
                }
            } ?: emptyList()
            return Account(
                id = o.getString("id"),
                label = o.getString("label"),
                baseUrl = o.getString("baseUrl"),
                login = o.getString("login"),
                passwordEnc = o.getString("passwordEnc"),
                links = links,
                lastUsed = o.optLong("lastUsed"),
                autoLabel = o.optBoolean("autoLabel")
            )
        }

        /** Accepts a bare host or a full URL and keeps only the host, as "https://<host>/index.php/". */
        fun normalizeUrl(input: String): String {
            var u = input.trim()
            // Blank input comes back as "", which the edit screen reports as a missing address.
            if (u.isEmpty()) return u
            if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
            // A prefixed string with no parsable host is returned unchanged.
            val host = Uri.parse(u).host ?: return u
            return "https://$host/index.php/"
        }
    }
}
