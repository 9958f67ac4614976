/*
 * Holds a fixed French locale and Context helpers for dp sizes and resource colours.
 */
package fr.selbelor.app

import android.content.Context
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.roundToInt

/** Locale française fixe pour le formatage. */
val FR: Locale = Locale.FRANCE

/**
 * Rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 44.
 */
fun Context.dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()
/**
 * Keeps the fractional pixel value with no rounding.
 */
fun Context.dpf(v: Float) = v * resources.displayMetrics.density

fun Context.col(id: Int) = ContextCompat.getColor(this, id)

@JvmName("dpOf") fun dp(ctx: Context, v: Int) = ctx.dp(v)
@JvmName("dpfOf") fun dpf(ctx: Context, v: Float) = ctx.dpf(v)
@JvmName("colOf") fun col(ctx: Context, id: Int) = ctx.col(id)
