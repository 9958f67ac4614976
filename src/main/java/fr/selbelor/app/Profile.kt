/*
 * Holds a user's profile fields and grouped links, and derives a first name from the full name by
 * dropping every all-uppercase word, keeping the whole name when nothing remains.
 */
package fr.selbelor.app

/** A link: title + URL. */
data class Link(val title: String, val url: String)

data class Profile(
    val fullName: String,
    val period: String,
    val inscription: String,
    val group: String,
    val ressources: String?,     // path of the apprenant's main folder, or null
    val links: List<LinkGroup>,
) {
    /** The user's first name = the words of the name that are not all uppercase (the surname is written
     *  in uppercase). Falls back to the whole name. */
    val firstName: String
        get() {
            // Keeps non-blank words that change under uppercasing. "Jean DUPONT" gives ["Jean"],
            // while "JEAN DUPONT" gives an empty list.
            val parts = fullName.split(' ').filter { it.isNotBlank() && it != it.uppercase(FR) }
            // An empty result joins to "", which is blank, so the full name is returned unchanged.
            return parts.joinToString(" ").ifBlank { fullName }
        }
}
