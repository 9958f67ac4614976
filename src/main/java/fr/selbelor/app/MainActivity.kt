/*
 * Lists the saved accounts from AccountStore and sends the user to one of them. Opening an account
 * starts HomeActivity with the account id and closes this screen, while adding and editing go to
 * AccountEditActivity. The list is rebuilt in onResume, so changes made in the edit screen show up
 * on return. On a fresh start, a single stored account is opened directly unless the picker extra
 * asks for the list. Deletion removes the stored account and calls CookieJar.forget with its id.
 */
package fr.selbelor.app

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.util.Calendar

/**
 * Écran d'accueil : liste tous les COMPTES enregistrés (nom, login, portail).
 * - Un seul compte → on l'ouvre tout de suite.
 * - Plusieurs comptes → on les montre pour choisir le bon portail.
 * - Appui sur une carte : ouvre le compte ; appui long ou bouton « plus » :
 *   menu (Ouvrir / Modifier / Supprimer).
 * - Bouton + : ajouter un compte.
 */
class MainActivity : AppCompatActivity() {
    /**
     * A boolean extra that makes the list show even when only one account exists.
     */
    companion object { const val EXTRA_PICKER = "picker" }

    private lateinit var store: AccountStore
    private lateinit var list: RecyclerView
    private lateinit var empty: View

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the views inflated
        // afterwards.
        setTheme(R.style.Theme_SelbeLor)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Edge.setup(this, findViewById(R.id.header), findViewById(R.id.root))
        store = AccountStore(this)

        findViewById<TextView>(R.id.greeting).text = greeting()
        list = findViewById(R.id.accounts)
        empty = findViewById(R.id.empty)
        list.layoutManager = LinearLayoutManager(this)

        findViewById<ExtendedFloatingActionButton>(R.id.add)
            .setOnClickListener { startActivity(Intent(this, AccountEditActivity::class.java)) }
        findViewById<View>(R.id.emptyAdd)
            .setOnClickListener { startActivity(Intent(this, AccountEditActivity::class.java)) }

        // Un seul compte enregistré → on y va directement (expérience « silencieuse »)
        val bypass = intent.getBooleanExtra(EXTRA_PICKER, false)
        // A null savedInstanceState limits the auto-open to a fresh launch, so a recreated list
        // screen stays on the list.
        if (savedInstanceState == null && !bypass) {
            val accounts = store.all()
            if (accounts.size == 1) open(accounts[0])
        }
    }

    /**
     * Runs on every return to this screen, including after AccountEditActivity closes.
     */
    override fun onResume() { super.onResume(); refresh() }

    private fun refresh() {
        val accounts = store.all()
        empty.visibility = if (accounts.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (accounts.isEmpty()) View.GONE else View.VISIBLE
        // Each refresh builds a new adapter over a fresh store snapshot instead of notifying the
        // old one of changes.
        list.adapter = Adapter(accounts)
    }

    private fun open(a: Account) {
        startActivity(Intent(this, HomeActivity::class.java).putExtra("account", a.id))
        // Finishing removes the list from the back stack, so leaving HomeActivity does not return
        // here.
        finish()
    }

    private fun greeting(): String {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Example: 3 h gives Bonne nuit, 12 h gives Bonjour, and 18 h or later gives Bonsoir.
        return when { h < 5 -> "Bonne nuit"; h < 18 -> "Bonjour"; else -> "Bonsoir" }
    }

    /** Menu d'actions sur un compte (ouvrir / modifier / supprimer). */
    private fun showActions(a: Account) {
        MaterialAlertDialogBuilder(this)
            .setTitle(a.label)
            .setItems(arrayOf("Ouvrir", "Modifier", "Supprimer")) { _, which ->
                when (which) {
                    // The indexes follow the order of the items array: 0 opens, 1 edits, 2
                    // deletes.
                    0 -> open(a)
                    1 -> startActivity(
                        Intent(this, AccountEditActivity::class.java)
                            .putExtra("account", a.id)
                    )
                    // Deletion asks for confirmation first; the store entry is then deleted,
                    // CookieJar.forget is called with the same id, and the list is rebuilt.
                    2 -> MaterialAlertDialogBuilder(this)
                        .setTitle("Supprimer ce compte ?")
                        .setMessage("${a.login} – ${a.host}\nL'identifiant et le mot de passe enregistrés seront effacés du téléphone.")
                        .setNegativeButton("Annuler", null)
                        .setPositiveButton("Supprimer") { _, _ ->
                            store.delete(a.id); CookieJar.forget(this, a.id); refresh()
                        }
                        .show()
                }
            }.show()
    }

    /**
     * Holds the snapshot passed in by refresh; it does not observe later changes to the store.
     */
    private inner class Adapter(val items: List<Account>) :
        RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_account, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val a = items[pos]
            // floorMod keeps the index in 0..3 even when hashCode is negative (for example, -5
            // gives 3), and mutate() keeps the color change from reaching other rows that share
            // the same background drawable.
            h.avatar.text = a.initials
            // Couleur stable par compte (dérivée de son id)
            val colors = intArrayOf(0xFF0D91A6.toInt(), 0xFF6AB902.toInt(), 0xFFFD8419.toInt(), 0xFF115863.toInt())
            (h.avatar.background.mutate() as? GradientDrawable)
                ?.setColor(colors[Math.floorMod(a.id.hashCode(), colors.size)])
            h.name.text = a.label
            h.sub.text = "${a.login} · ${a.host}"
            // Listeners are reassigned on every bind because a recycled view may now show a
            // different account.
            h.itemView.setOnClickListener { open(a) }
            h.itemView.setOnLongClickListener { showActions(a); true }
            h.itemView.findViewById<View>(R.id.more).setOnClickListener { showActions(a) }
        }
        /**
         * Caches the three text views; the more button is looked up on each bind instead.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: TextView = v.findViewById(R.id.avatar)
            val name: TextView = v.findViewById(R.id.name)
            val sub: TextView = v.findViewById(R.id.sub)
        }
    }
}
