/*
 * Holds a titled group of portal links as an immutable value.
 */
package fr.selbelor.app

data class LinkGroup(val title: String, val links: List<PortalLink>)
