/*
 * Hosts the home screen for one account. It picks the account from the launch intent or the last
 * used one, builds a Repo for it, and switches bottom-navigation tabs once Portal.setAccount
 * reports the session ready. Repo events reach a single topic listener, which updates the progress
 * bar, opens login or the emargement page, refreshes the header and forwards every topic to tabs
 * that have a view. Tabs are created on first use and kept, then hidden and shown in one fragment
 * transaction. A 60-second poll runs only between onResume and onPause.
 */
package fr.selbelor.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar

/** App shell: account header, bottom navigation, and the per-tab fragments. */
class HomeActivity : AppCompatActivity() {

  lateinit var account: Account
    private set
  // False until onCreate has created the repo (it returns early when no account is available).
  val hasRepo get() = this::repo.isInitialized
  lateinit var repo: Repo
    private set

  /**
   * Fragments keyed by menu id, created on first selection and never removed, so each tab keeps
   * its state while hidden.
   */
  private val tabs = LinkedHashMap<Int, Tab>()
  private var current: Tab? = null
  /**
   * Set only in the Portal.setAccount callback; until then show, the poll and refreshHome calls do
   * nothing, and emargement requests are deferred.
   */
  private var ready = false
  private var loginOpen = false
  private var autoVerified = false
  /**
   * Holds an emargement request that came before the session was ready or before repo reported it
   * open; the "emargement" topic uses it once and clears it.
   */
  private var openEmargementOnReady = false

  private lateinit var title: TextView
  private lateinit var subtitle: TextView
  private lateinit var subtitle2: TextView
  private lateinit var busy: LinearProgressIndicator
  private lateinit var nav: BottomNavigationView
  private val main = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.Theme_SelbeLor)
    super.onCreate(null) // fragments are created in show(); never restore them from savedInstanceState
    val store = AccountStore(this)
    // An unknown or missing account id falls back to the last used account; with neither, the user
    // is sent back to MainActivity.
    val acc = store.get(intent.getStringExtra("account")) ?: store.lastUsed()
    if (acc == null) { startActivity(Intent(this, MainActivity::class.java)); finish(); return }
    account = acc
    // The account is stamped and saved, so a later launch without an account extra selects it
    // through lastUsed.
    acc.lastUsed = System.currentTimeMillis()
    store.upsert(acc)
    openEmargementOnReady = intent.action == ACTION_EMARGER

    setContentView(R.layout.activity_home)
    title = findViewById(R.id.title); subtitle = findViewById(R.id.subtitle)
    subtitle2 = findViewById(R.id.subtitle2); busy = findViewById(R.id.busy); nav = findViewById(R.id.nav)
    Edge.setup(this, findViewById(R.id.topBar))
    Portal.attach(findViewById(R.id.container))

    findViewById<TextView>(R.id.avatar).apply { text = acc.initials; setOnClickListener { nav.selectedItemId = R.id.nav_more } }
    findViewById<ImageButton>(R.id.refresh).setOnClickListener { current?.refresh(true) }

    repo = Repo(this, acc)
    repo.listen(listener)
    updateHeader()

    nav.setOnItemSelectedListener { show(it.itemId); true }
    nav.setOnItemReselectedListener { current?.scrollTop() }

    Portal.setAccount(this, acc) {
      ready = true
      show(R.id.nav_home)
      repo.refreshHome() // hydrate the Home cards as soon as the session is ready
    }

    // Delayed check for app updates.
    main.postDelayed({ if (!isFinishing) Updater.check(this) }, 2_500)

    runCatching { Reminders.schedule(this) } // failures to schedule reminders are ignored
  }

  override fun onResume() {
    super.onResume()
    // Removing first leaves a single poll scheduled even if onResume runs again without an
    // onPause.
    main.removeCallbacks(poll); main.postDelayed(poll, 60_000)
    Updater.resume(this)
  }
  override fun onPause() { main.removeCallbacks(poll); super.onPause() }
  /**
   * hasRepo guards the early-return path in onCreate, where no listener was ever registered.
   */
  override fun onDestroy() { if (hasRepo) repo.unlisten(listener); findViewById<ViewGroup?>(R.id.container)?.let { Portal.detach(it) }; super.onDestroy() }

  private val poll = object : Runnable { override fun run() {
    // The request is skipped while the repo is busy or emargement mode is "off", but the poll
    // always reschedules itself, so it keeps ticking every minute.
    if (ready && !repo.busy && repo.emargMode != "off") repo.pollEmargement()
    main.postDelayed(this, 60_000)
  } }

  private fun show(id: Int) {
    if (!ready) return
    val tx = supportFragmentManager.beginTransaction().setReorderingAllowed(true)
    // A new fragment is added inside the same transaction that shows it, so add, hide and show are
    // applied together.
    val f = tabs.getOrPut(id) {
      val frag: Tab = when (id) {
        R.id.nav_planning -> PlanningTab()
        R.id.nav_notes -> NotesTab()
        R.id.nav_absences -> VieTab()
        R.id.nav_more -> MoreTab()
        else -> HomeTab()
      }
      tx.add(R.id.container, frag, "tab$id"); frag
    }
    // Reference check so that selecting the current tab again does not hide it.
    current?.let { if (it !== f) tx.hide(it) }
    // commitNow applies the change at once, so current and the header match the visible tab when
    // show returns.
    tx.show(f).commitNow()
    current = f
    updateHeader()
  }

  /**
   * "verify" opens login in verify mode only once; autoVerified is reset only after a successful
   * login. An emargement request is served only when repo reports it open.
   */
  private val listener: (topic: String) -> Unit = { topic ->
    when (topic) {
      "busy" -> busy.visibility = if (repo.busy) View.VISIBLE else View.INVISIBLE
      "login" -> if (!loginOpen) openLogin()
      "verify" -> if (!loginOpen && !autoVerified) { autoVerified = true; openLogin(verify = true) }
      "emargement" -> { if (repo.emargementOpen && openEmargementOnReady) { openEmargementOnReady = false; openEmargement() } }
    }
    if (topic == "home" || topic == "cache") updateHeader()
    // Only tabs whose view exists receive the topic.
    tabs.values.forEach { if (it.isAdded && it.view != null) it.onTopic(topic) }
  }

  private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
    loginOpen = false
    if (r.resultCode == RESULT_OK) {
      repo.clearLoginFlag(); autoVerified = false
      // After a successful login every added tab reloads with force, visible or hidden.
      tabs.values.forEach { if (it.isAdded) it.refresh(true) }
    } else Snackbar.make(findViewById(R.id.container), "Non connecté : affichage des dernières données enregistrées", Snackbar.LENGTH_SHORT)
      .setAction("Se connecter") { openLogin() }.show()
  }
  fun openLogin(verify: Boolean = false) {
    // Keeps several "login" or "verify" topics from stacking login screens.
    if (loginOpen) return
    loginOpen = true
    loginLauncher.launch(Intent(this, LoginActivity::class.java).putExtra("account", account.id).putExtra("verify", verify))
  }
  fun openWeb(url: String, title: String) {
    startActivity(Intent(this, WebActivity::class.java).putExtra("account", account.id).putExtra("url", url).putExtra("title", title))
  }
  fun openEmargement() {
    startActivity(Intent(this, WebActivity::class.java).putExtra("account", account.id).putExtra("emargement", true))
  }

  fun updateHeader() {
    val p = repo.profile
    val t = current?.title ?: "Accueil"
    val sub = p?.period?.takeIf { it.isNotBlank() }
    // Returns early when all three texts already match, which skips the posted top-bar relayout.
    if (title.text == t && subtitle.text == account.label && subtitle2.text == (sub ?: "")) return
    title.text = t
    subtitle.text = account.label
    subtitle2.text = sub ?: ""
    subtitle2.visibility = if (sub == null) View.INVISIBLE else View.VISIBLE
    findViewById<View>(R.id.topBar).post { findViewById<View>(R.id.topBar).requestLayout() }
  }

  /** Select a tab through the bottom navigation. */
  fun go(id: Int) { nav.selectedItemId = id }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    val targetId = intent.getStringExtra("account")
    if (targetId != null && targetId != account.id) {
      // Intent for a different account: restart with it, as this activity is bound to one account.
      finish(); startActivity(intent); return
    }
    if (intent.action == ACTION_EMARGER) {
      // Otherwise the request is flagged, Home is selected and refreshed, so the "emargement"
      // topic can open the page once repo reports it open.
      if (ready && repo.emargementOpen) openEmargement()
      else { openEmargementOnReady = true; go(R.id.nav_home); if (ready) repo.refreshHome() }
    }
  }

  /**
   * Reloads Home data each time the activity comes back from being stopped, once the session is
   * ready.
   */
  override fun onRestart() { super.onRestart(); if (ready) repo.refreshHome() }

  companion object { const val ACTION_EMARGER = "fr.selbelor.app.EMARGER" }
}
