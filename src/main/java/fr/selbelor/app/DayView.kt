/*
 * Draws one day's sessions as blocks on a vertical hour grid, with a line for the current time and
 * side-by-side columns for sessions that overlap. setDay stores the date and list and widens the
 * hour range to fit them. onMeasure turns that range into a height. onDraw paints the grid,
 * assigns columns, draws each block and records its rectangle in rects. The tap handler searches
 * rects to report the touched Seance through onSeanceClick. While the view is attached, a ticker
 * redraws it every 30 seconds on the current date so the now line moves.
 */
package fr.selbelor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.max

/**
 * Grille de la journée : axe des heures à gauche, créneaux positionnés en valeur
 * absolue, ligne « maintenant », et répartition en colonnes des cours qui se chevauchent.
 */
class DayView(context: Context) : View(context) {

    /**
     * Compared with the current date on every draw to choose faded styling and whether the now
     * line appears.
     */
    private var date: LocalDate = LocalDate.now()
    private var seances: List<Seance> = emptyList()
    /**
     * The 8 to 18 range is a floor: setDay only ever widens it to fit the sessions, never narrows
     * it.
     */
    private var startHour = 8
    private var endHour = 18
    private val hourH = context.dpf(68f)
    private val gutter = context.dpf(52f)
    private val topPad = context.dpf(12f)

    private val ink = context.col(R.color.ny_ink)
    private val muted = context.col(R.color.ny_muted)
    private val line = context.col(R.color.ny_line)
    private val red = context.col(R.color.ny_red)
    private val green = context.col(R.color.ny_green)

    private val gridPaint = Paint().apply { color = line; strokeWidth = context.dpf(1f) }
    private val hourPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = muted; textSize = context.dpf(12f)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stripe = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titleP = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context.dpf(14.5f); isFakeBoldText = true; color = ink
    }
    private val subP = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context.dpf(12.5f); color = muted
    }
    private val nowP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = red; strokeWidth = context.dpf(2f) }
    private val okP = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context.dpf(11.5f); color = green; isFakeBoldText = true
    }

    /**
     * Rebuilt on every onDraw and read by the tap handler, so a tap before the first draw matches
     * nothing.
     */
    private val rects = ArrayList<Pair<RectF, Seance>>()
    /**
     * Reused for each block's stripe so drawing allocates no extra rectangle for it.
     */
    private val tmp = RectF()

    var onSeanceClick: ((Seance) -> Unit)? = null

    init { setBackgroundColor(Color.TRANSPARENT); isClickable = true }

    fun setDay(d: LocalDate, list: List<Seance>) {
        date = d
        seances = list
        // Truncates the earliest start down to its hour, e.g. 7:30 is 450 min, 450/60 = 7, so
        // startHour becomes 7; an empty list falls back to 8.
        startHour = minOf(8, (list.minOfOrNull { it.startMin } ?: 8 * 60) / 60)
        // Adding 59 rounds the latest end up to a whole hour, e.g. 18:10 is 1090, (1090+59)/60 =
        // 19, while exactly 19:00 gives 1199/60 = 19.
        endHour = maxOf(18, ((list.maxOfOrNull { it.endMin } ?: 18 * 60) + 59) / 60)
        // The height in onMeasure depends on the hour range, so a new layout pass is needed as
        // well as a redraw.
        requestLayout()
        invalidate()
    }

    /**
     * Maps minutes since midnight to a y pixel, e.g. with startHour 8, 9:30 (570) gives topPad +
     * 1.5·hourH, truncated to Int.
     */
    fun yOf(min: Int): Int = (topPad + (min - startHour * 60) / 60f * hourH).toInt()

    private val ticker = object : Runnable {
        override fun run() {
            // Reschedules itself unconditionally, but only invalidates when the shown date is the
            // current date.
            if (date == LocalDate.now()) invalidate()
            postDelayed(this, 30_000)
        }
    }

    /**
     * Starting on attach and removing on detach keeps the 30-second loop limited to the time the
     * view is in a window.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(ticker) }
    override fun onDetachedFromWindow() { removeCallbacks(ticker); super.onDetachedFromWindow() }

    override fun onMeasure(w: Int, h: Int) {
        // Height covers the full hour range plus top and bottom padding; the width simply takes
        // the size offered by the parent.
        val total = (topPad * 2 + (endHour - startHour) * hourH).toInt()
        setMeasuredDimension(MeasureSpec.getSize(w), total)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        // grille horaire
        for (h in startHour..endHour) {
            // The range is inclusive, so endHour − startHour + 1 lines are drawn, closing the last
            // hour.
            val yy = yOf(h * 60).toFloat()
            c.drawLine(gutter, yy, w - context.dpf(12f), yy, gridPaint)
            val label = "%02dh".format(h)
            // Shifting the baseline down by a third of the text size roughly centres the label on
            // its grid line.
            c.drawText(label, context.dpf(14f), yy + hourPaint.textSize / 3f, hourPaint)
        }

        rects.clear()
        val sorted = seances.sortedBy { it.startMin }
        // regroupement par colonnes pour les chevauchements
        val colEnd = ArrayList<Int>()
        val cols = ArrayList<Int>()
        for (s in sorted) {
            // Each session takes the first column whose last end is at or before its start,
            // otherwise a new column; e.g. 8–10, 9–11 and 10–12 go to columns 0, 1, 0.
            var c = colEnd.indexOfFirst { it <= s.startMin }
            if (c < 0) { colEnd.add(s.endMin); c = colEnd.size - 1 } else colEnd[c] = s.endMin
            cols.add(c)
        }
        // Every block uses the day's total column count, not just its own overlap group; max(1)
        // avoids dividing by zero with no sessions.
        val nCols = max(1, colEnd.size)
        val left0 = gutter + context.dpf(6f)
        val colW = (w - left0 - context.dpf(12f)) / nCols

        val now = LocalTime.now()
        val nowMin = now.hour * 60 + now.minute
        val isToday = date == LocalDate.now()

        sorted.forEachIndexed { idx, s ->
            val col = cols[idx]
            val x1 = left0 + col * colW
            val y1 = yOf(s.startMin).toFloat() + context.dpf(2f)
            val x2 = x1 + colW - context.dpf(4f)
            val y2 = yOf(s.endMin).toFloat() - context.dpf(2f)
            val r = RectF(x1, y1, x2, y2)
            rects += r to s

            // && binds tighter than ||, so a session is past if it ended earlier today, or if the
            // whole date lies before today.
            val past = isToday && s.endMin <= nowMin || date.isBefore(LocalDate.now())
            // Past blocks get a fainter fill (alpha 22 instead of 40) and a half-transparent
            // stripe.
            fill.color = Fmt.withAlpha(s.color, if (past) 22 else 40)
            stripe.color = if (past) Fmt.withAlpha(s.color, 140) else s.color

            val radius = context.dpf(12f)
            c.drawRoundRect(r, radius, radius, fill)
            // liseré gauche arrondi
            tmp.set(r.left, r.top, r.left + context.dpf(5f), r.bottom)
            // A 5 dp rounded rectangle gives the stripe its curved left corners; the plain
            // rectangle over its right half straightens the inner edge.
            c.drawRoundRect(tmp, radius, radius, stripe)
            c.drawRect(r.left + context.dpf(2.5f), r.top, r.left + context.dpf(5f), r.bottom, stripe)

            // texte
            val pad = context.dpf(12f)
            // Clamped to at least 1 so StaticLayout always gets a positive width on very narrow
            // blocks.
            val textW = (r.width() - pad - context.dpf(8f)).toInt().coerceAtLeast(1)
            // The title may wrap to two lines only when the block is taller than 100 dp.
            val maxLines = if (r.height() - context.dpf(10f) > context.dpf(90f)) 2 else 1
            var ty = r.top + context.dpf(8f)
            titleP.color = if (past) muted else ink
            val layout = StaticLayout.Builder.obtain(s.title, 0, s.title.length, titleP, textW)
                .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
            // StaticLayout draws from the origin, so the canvas is moved to the text position and
            // then restored for the next block.
            c.save(); c.translate(r.left + pad, ty); layout.draw(c); c.restore()
            ty += layout.height + context.dpf(2f)

            val lines = mutableListOf("${Fmt.range(s)}  ·  ${Fmt.dur(s.duration)}")
            s.teacher?.let { lines += it }
            for (line in lines) {
                // Stops adding lines once the next one would reach within 4 dp of the block's
                // bottom, so short blocks show only the title.
                if (ty + subP.textSize > r.bottom - context.dpf(4f)) break
                c.drawText(TextUtils.ellipsize(line, subP, textW.toFloat(), TextUtils.TruncateAt.END).toString(),
                    r.left + pad, ty + subP.textSize, subP)
                ty += subP.textSize + context.dpf(4f)
            }
            // The check mark is drawn only when the session is marked and space is left under the
            // text lines.
            if (s.emarged && ty + okP.textSize < r.bottom - context.dpf(2f)) {
                c.drawText("✓ Émargé", r.left + pad, ty + okP.textSize, okP)
            }
        }

        // ligne « maintenant »
        if (isToday) {
            // The now line is skipped when the current time falls outside the displayed hour
            // range.
            if (nowMin in (startHour * 60)..(endHour * 60)) {
                val yy = yOf(nowMin).toFloat()
                c.drawCircle(gutter, yy, context.dpf(5f), nowP)
                c.drawLine(gutter, yy, w - context.dpf(12f), yy, nowP)
            }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean = gestures.onTouchEvent(e)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event is what lets the detector receive the rest of the gesture and
        // report the tap.
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // The click sound plays only when a block was hit, but the tap is consumed either way.
            rects.firstOrNull { it.first.contains(e.x, e.y) }?.let {
                onSeanceClick?.invoke(it.second); playSoundEffect(SoundEffectConstants.CLICK)
            }
            return true
        }
    })
}
