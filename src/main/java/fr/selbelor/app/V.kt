/*
 * Builds Android views in code with one shared look: text views, vertical and horizontal linear
 * layouts, bordered cards, section headers, rounded pills and bars, a ripple background and layout
 * params. Each function returns a new view or params object set up inside apply. Callers add it to
 * a parent and may still change its layout params afterwards. Sizes given in dp go through ctx.dp
 * or ctx.dpf before reaching setters that take pixels.
 */
package fr.selbelor.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

/** Small helpers that build styled views. */
object V {

    /**
     * textSize takes sp. Bold switches to a medium sans-serif typeface in bold style; otherwise
     * the default typeface stays.
     */
    fun text(ctx: Context, s: CharSequence = "", sp: Float = 15f, color: Int = col(ctx, R.color.ny_ink), bold: Boolean = false) = TextView(ctx).apply {
        text = s; textSize = sp; setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }

    fun vbox(ctx: Context, padDp: Int = 0) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // Applies the same padding to all four sides, so the default of 0 leaves none.
        setPadding(ctx.dp(padDp), ctx.dp(padDp), ctx.dp(padDp), ctx.dp(padDp))
    }

    fun hbox(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

    fun card(ctx: Context, fill: Int = Color.WHITE) = MaterialCardView(ctx).apply {
        radius = ctx.dpf(20f); cardElevation = 0f; strokeWidth = ctx.dp(1); strokeColor = col(ctx, R.color.ny_line); setCardBackgroundColor(fill)
        // 16dp side margins and 6dp vertical margins.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(ctx.dp(16), ctx.dp(6), ctx.dp(16), ctx.dp(6)) }
    }

    /**
     * Uppercases the label with the FR locale and draws it small, muted and bold.
     */
    fun section(ctx: Context, s: String) = text(ctx, s.uppercase(FR), 12f, col(ctx, R.color.ny_muted), bold = true).apply {
        letterSpacing = 0.08f
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(ctx.dp(24), ctx.dp(18), ctx.dp(24), ctx.dp(4)) }
    }

    fun pill(ctx: Context, s: String, bg: Int, fg: Int) = text(ctx, s, 12f, fg, bold = true).apply {
        background = GradientDrawable().apply { cornerRadius = ctx.dpf(20f); setColor(bg) }
        setPadding(ctx.dp(10), ctx.dp(3), ctx.dp(10), ctx.dp(3))
    }

    fun bar(ctx: Context, color: Int, wDp: Int = 4) = View(ctx).apply {
        background = GradientDrawable().apply { cornerRadius = ctx.dpf(4f); setColor(color) }
        // Height is MATCH_PARENT, so the bar spans its parent unless a caller overrides it.
        layoutParams = LinearLayout.LayoutParams(ctx.dp(wDp), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun ripple(ctx: Context): Drawable? {
        // Resolves the theme's selectableItemBackground and recycles the TypedArray after reading
        // it. The result is null if the theme gives no drawable.
        val ta = ctx.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        val d = ta.getDrawable(0); ta.recycle(); return d
    }

    /**
     * The defaults fill the width and wrap the height. Width 0 with weight 1 takes the space left
     * in a row.
     */
    fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)
}
