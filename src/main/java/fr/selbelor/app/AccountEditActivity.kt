/*
 * Lets the user add or edit an account, chosen by the "account" intent extra, or delete an
 * existing one. Save validates the three required fields, normalizes the address, re-encrypts the
 * password, picks a label, stamps lastUsed, upserts and closes; delete, after confirmation,
 * removes the account and its cookies.
 */
package fr.selbelor.app

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class AccountEditActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_edit)
        Edge.setup(this, findViewById(R.id.toolbar), findViewById(R.id.form), true)
        val store = AccountStore(this)
        // A null result puts the screen in add mode.
        val account = store.get(intent.getStringExtra("account"))

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val urlLayout = findViewById<TextInputLayout>(R.id.urlLayout)
        val loginLayout = findViewById<TextInputLayout>(R.id.loginLayout)
        val passLayout = findViewById<TextInputLayout>(R.id.passLayout)
        val urlIn = findViewById<TextInputEditText>(R.id.url)
        val labelIn = findViewById<TextInputEditText>(R.id.label)
        val loginIn = findViewById<TextInputEditText>(R.id.login)
        val passIn = findViewById<TextInputEditText>(R.id.password)
        val deleteBtn = findViewById<Button>(R.id.delete)

        if (account != null) {
            toolbar.title = "Modifier le compte"
            // Only the host is shown; saving rebuilds the full base URL from it.
            urlIn.setText(account.host)
            // An automatic label shows blank so it keeps following the host unless the user types
            // one.
            labelIn.setText(if (account.autoLabel) "" else account.label)
            loginIn.setText(account.login)
            passIn.setText(account.password)
            deleteBtn.visibility = View.VISIBLE
            deleteBtn.setOnClickListener {
                MaterialAlertDialogBuilder(this)
                    .setTitle("Supprimer ce compte ?")
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Supprimer") { _, _ ->
                        store.delete(account.id)
                        CookieJar.forget(this, account.id)
                        finish()
                    }
                    .show()
            }
        } else {
            toolbar.title = "Ajouter un compte"
            urlIn.setText("school.example")
        }

        findViewById<Button>(R.id.save).setOnClickListener {
            // Clears errors from the previous attempt so only current failures show.
            urlLayout.error = null; loginLayout.error = null; passLayout.error = null
            val url = Account.normalizeUrl(urlIn.text.toString())
            val login = loginIn.text.toString().trim()
            // Unlike the login, the password is not trimmed, so surrounding spaces are kept.
            val pass = passIn.text.toString()
            var ok = true
            // All three checks run before returning, so every missing field is flagged at once.
            if (url.isEmpty()) { urlLayout.error = "Adresse requise"; ok = false }
            if (login.isEmpty()) { loginLayout.error = "Identifiant requis"; ok = false }
            if (pass.isEmpty()) { passLayout.error = "Mot de passe requis"; ok = false }
            if (!ok) return@setOnClickListener

            val userLabel = labelIn.text.toString().trim()
            // Label derived from the host name, used when no label was typed.
            val domainLabel = (Uri.parse(url).host ?: url).substringBefore('.')
                .replace('-', ' ').replaceFirstChar { it.uppercase() }

            // A new account gets a fresh id and empty label and passwordEnc, set below; its
            // baseUrl already equals url, so urlChanged is false.
            val acc = account ?: Account(label = "", baseUrl = url, login = login, passwordEnc = "")
            val urlChanged = acc.baseUrl != url
            acc.baseUrl = url
            acc.login = login
            acc.passwordEnc = Crypto.encrypt(pass)
            // Links from the previous address are dropped when it changes.
            if (urlChanged) acc.links = emptyList()
            // With no else branch, an existing hand-set label survives a blank field when the
            // address is unchanged.
            when {
                userLabel.isNotEmpty() -> { acc.label = userLabel; acc.autoLabel = false }
                // Blank label: use the host-derived label for new accounts, auto-labelled ones
                // or when the address changed.
                account == null || acc.autoLabel || urlChanged -> {
                    acc.label = domainLabel; acc.autoLabel = true
                }
            }
            acc.lastUsed = System.currentTimeMillis()
            // The same call stores both new and edited accounts.
            store.upsert(acc)
            finish()
        }
    }
}
