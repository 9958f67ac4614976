/*
 * Posts a notification when a class session that is not yet emarged starts, for accounts with
 * reminders on and emargement active. It keeps a single alarm aimed at the earliest pending start.
 * upcoming collects sessions from each account's cached week files, and schedule cancels and
 * re-plans the alarm on the earliest one not in the "done" set. When the alarm goes off, fire
 * notifies every due session, records its key in "done", prunes old keys and calls schedule again.
 * Shared state is the per-account "settings_<id>" preferences and the "reminders" preferences
 * holding "done".
 */
package fr.selbelor.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/**
 * Rappel d'émargement : une notification, au moment où chaque cours commence, pour penser à
 * émarger.
 *
 * Pas d'alarme qui tourne en permanence : on planifie UNE alarme sur la prochaine échéance
 * (jusqu'à 9 jours dans le futur), et [fire] re-planifie juste après chaque déclenchement.
 * Alarme exacte si possible, sinon une alarme fenêtrée, et en dernier repli une alarme inexacte.
 */
object Reminders {

    /**
     * Notification channel id; notify creates the channel the first time it is missing.
     */
    private const val CHANNEL = "emargement"
    /**
     * Action set on the alarm intent; pending must build it the same way every time so cancel
     * matches the planned alarm.
     */
    private const val ACTION_FIRE = "fr.selbelor.app.RAPPEL"

    /**
     * Reminders are off unless "remind_on" has been stored as true.
     */
    fun enabled(ctx: Context, accId: String): Boolean =
        ctx.getSharedPreferences("settings_$accId", Context.MODE_PRIVATE).getBoolean("remind_on", false)

    /** Enable/disable the per-account reminder. Re-plans the next alarm accordingly. */
    fun setEnabled(ctx: Context, accId: String, on: Boolean) {
        // apply updates the in-memory preferences at once, so the schedule call right after
        // already sees the new value.
        ctx.getSharedPreferences("settings_$accId", Context.MODE_PRIVATE).edit().putBoolean("remind_on", on).apply()
        schedule(ctx)
    }

    private fun emargActive(ctx: Context, accId: String): Boolean {
        val s = ctx.getSharedPreferences("settings_$accId", Context.MODE_PRIVATE)
        // "on" and "off" force the result. Any other value, including the default "auto", falls
        // back to "emarg_seen", which defaults to false.
        return when (s.getString("emarg_mode", "auto")) {
            "on" -> true
            "off" -> false
            else -> s.getBoolean("emarg_seen", false)
        }
    }

    /** A class session starting soon (or just now), for an account that has reminders + emargement on. */
    private data class Item(val at: Long, val acc: Account, val s: Seance) {
        /**
         * Identifies a session per account and serves as dedup key, "done" entry and notification
         * id. fire reads the date back as the third colon-separated field.
         */
        val key get() = "${acc.id}:${s.code}:${s.date}:${s.startMin}"
    }

    /** Every not-yet-emarged session start from today up to 9 days ahead, not more than 10 min past,
     *  sorted by time (loads + parses each cached week). */
    private fun upcoming(ctx: Context): List<Item> {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // The day window runs from today through today + 9 inclusive, both in the system default
        // zone.
        val horizon = LocalDate.now().plusDays(9)
        val out = mutableListOf<Item>()
        for (acc in AccountStore(ctx).all()) {
            if (!enabled(ctx, acc.id) || !emargActive(ctx, acc.id)) continue
            val dir = File(ctx.filesDir, "acc_${acc.id}")
            // seen drops a session that appears in more than one week file of the same account.
            val seen = HashSet<String>()
            // listFiles returns null when the folder is missing, so that account is skipped.
            dir.listFiles { f -> f.name.startsWith("week_") }?.forEach { f ->
                val weeks = runCatching { Parsers.weeks(f.readText()) }.getOrNull() ?: return@forEach
                for (wk in weeks) for (s in wk.seances) {
                    if (s.emarged) continue
                    if (s.date.isAfter(horizon) || s.date.isBefore(LocalDate.now())) continue
                    // Start instant is midnight of the session date plus startMin; startMin 510
                    // gives 08:30 local time.
                    val at = s.date.atStartOfDay(zone).plusMinutes(s.startMin.toLong()).toInstant().toEpochMilli()
                    val item = Item(at, acc, s)
                    // skip only clearly-stale ones (>10 min late); one fresh mid-class is still worth showing
                    if (at > now - 600_000 && seen.add(item.key)) out.add(item)
                }
            }
        }
        // Ascending order lets schedule take the earliest eligible item with firstOrNull.
        return out.sortedBy { it.at }
    }

    /** PendingIntent targeting [ReminderReceiver] (same for plan + cancel, so the same alarm is reused). */
    private fun pending(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 7, Intent(ctx, ReminderReceiver::class.java).setAction(ACTION_FIRE),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /** Plan a single alarm on the next upcoming (not-yet-notified) session start, across every account that
     *  has the toggle on. Exact when exact alarms are allowed, and otherwise a WINDOW alarm (~±60 s);
     *  if planning fails, falls back to an inexact one. */
    fun schedule(ctx: Context) {
        val app = ctx.applicationContext
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        // "done" holds keys already notified, so they are never planned again.
        val done = app.getSharedPreferences("reminders", Context.MODE_PRIVATE).getStringSet("done", emptySet()) ?: emptySet()
        val now = System.currentTimeMillis()
        // Only strictly future starts are planned; a session that already began is left to fire's
        // catch-up window.
        val next = upcoming(app).firstOrNull { it.key !in done && it.at > now }              // we only plan the single next one
        am.cancel(pending(app))                                                              // one alarm only: drop any previous plan before re-planning
        // With nothing to plan, the alarm stays cancelled until setEnabled or fire calls schedule
        // again.
        next ?: return
        val pi = pending(app)
        val planned = runCatching {
            // From Android 12, exact alarms need permission; without it a window alarm is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                // The window opens 60 s before the start and lasts 120 s, so a 10:00 class fires
                // between 09:59 and 10:01.
                am.setWindow(AlarmManager.RTC_WAKEUP, next.at - 60_000, 120_000, pi)         // ~±60 s, no special permission
            else
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pi)
        }.isSuccess
        // Reached only if the chosen call threw. A failure of this fallback is also ignored,
        // leaving no alarm planned.
        if (!planned) runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pi) }
    }

    /** Called by [ReminderReceiver] when the alarm fires: notify whatever is due right now, then re-plan. */
    fun fire(ctx: Context) {
        val app = ctx.applicationContext
        val now = System.currentTimeMillis()
        val prefs = app.getSharedPreferences("reminders", Context.MODE_PRIVATE)
        val done = (prefs.getStringSet("done", emptySet()) ?: emptySet()).toMutableSet()
        // Due means starting within 90 s or started less than 15 min ago. An early window alarm at
        // 09:59:10 for 10:00 still qualifies, since the start is 50 s ahead. upcoming already
        // drops starts over 10 min old.
        upcoming(app).filter { it.key !in done && it.at <= now + 90_000 && it.at > now - 900_000 }.forEach {
            // Marking the key before schedule runs stops the same session from being planned
            // again.
            notify(app, it); done.add(it.key)
        }
        // forget keys of days older than 2 days (they won't match anything anymore)
        val today = LocalDate.now()
        // Removes keys dated more than 2 days before today, and any key whose third field does not
        // parse as a date.
        done.removeAll { runCatching { LocalDate.parse(it.split(":")[2]).isBefore(today.minusDays(2)) }.getOrDefault(true) }
        prefs.edit().putStringSet("done", done).apply()
        schedule(app)   // plan the next one
    }

    private fun notify(ctx: Context, it: Item) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so its settings are not overwritten.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Rappel d'émargement", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Une notification au début de chaque cours pour penser à émarger"
                }
            )
        }
        val intent = Intent(ctx, HomeActivity::class.java)
            .setAction("fr.selbelor.app.EMARGER")     // dedicated action for the reminder tap
            .putExtra("account", it.acc.id)            // tap → jump to the right account
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A request code derived from the key gives each session its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not rewrite another session's account extra.
        val pi = PendingIntent.getActivity(
            ctx, it.key.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Formats minutes as hours and minutes; startMin 510 gives "08h30".
        val t = String.format("%02dh%02d", it.s.startMin / 60, it.s.startMin % 60)
        val notif = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_check_white)
            .setColor(0xFF0D91A6.toInt())
            .setContentTitle("✍️ Pense à émarger")
            .setContentText("${it.s.title} commence ($t)")
            .setStyle(NotificationCompat.BigTextStyle().bigText("${it.s.title} commence à $t. Touche pour ouvrir l'émargement."))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)    // alerte (heads-up)
            .setWhen(it.at)                                   // horodaté à l'heure du cours, pas au moment de la notif
            .setShowWhen(true)
            .setAutoCancel(true)
            .setTimeoutAfter(3 * 60 * 60_000L)                // disparaît toute seule ~3 h après : ne reste pas figée dans le tiroir
            .setContentIntent(pi)
            .build()
        // The same session reuses the same id, so a repeat replaces rather than duplicates. Any
        // posting exception is swallowed, so fire still saves "done" and re-plans.
        runCatching { NotificationManagerCompat.from(ctx).notify(it.key.hashCode(), notif) }
    }

    /** Whether the app's notifications are allowed. */
    fun canNotify(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
}
