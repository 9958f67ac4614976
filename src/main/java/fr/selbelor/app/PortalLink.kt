package fr.selbelor.app

/** Lien du portail (Accueil). */
data class PortalLink(val title: String, val href: String)
