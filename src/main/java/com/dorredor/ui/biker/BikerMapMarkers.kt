/*
 * Draws map pins into new bitmaps and wraps each one as a drawable for the biker map. Every public
 * builder goes through mapPinDrawable. It sizes the bitmap by focus, paints a coloured teardrop
 * with a white outline, then adds a white glyph picked by MapPinKind: a house for the bakery, a
 * figure for the biker, or the order number for a client. Client pin colours come from
 * bikerMapPinColor. Each call creates its own bitmap, so pins share no drawing state.
 */
package com.dorredor.ui.biker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddInfo
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddWarning

/**
 * Focus overrides status. EN_ROUTE, READY and every other status get PddInfo, so only PICKED_UP
 * and ASSIGNED pins stand out in PddWarning.
 */
fun OrderDto.bikerMapPinColor(focused: Boolean): Color =
    when {
        focused -> PddAuthPrimary
        status == OrderStatus.EN_ROUTE -> PddInfo
        status == OrderStatus.PICKED_UP || status == OrderStatus.ASSIGNED -> PddWarning
        status == OrderStatus.READY -> PddInfo
        else -> PddInfo
    }

/**
 * The bakery pin is always green and drawn at the smaller, unfocused size.
 */
fun bakeryPinDrawable(context: Context): Drawable =
    mapPinDrawable(context, MapPinKind.BAKERY, PddSuccess, label = null, focused = false)

/**
 * The biker's own pin always uses the larger focused size and the thicker outline.
 */
fun bikerYouPinDrawable(context: Context): Drawable =
    mapPinDrawable(context, MapPinKind.BIKER, PddAuthPrimary, label = null, focused = true)

/**
 * The order id becomes the label, so the pin head shows the order number, and the colour follows
 * focus and status.
 */
fun clientOrderPinDrawable(
    context: Context,
    order: OrderDto,
    focused: Boolean,
): Drawable =
    mapPinDrawable(
        context,
        MapPinKind.CLIENT,
        order.bikerMapPinColor(focused),
        label = order.id.toString(),
        focused = focused,
    )

fun mapPinDrawable(
    context: Context,
    kind: MapPinKind,
    color: Color,
    label: String?,
    focused: Boolean,
): Drawable {
    // Focused pins get a 56×68 bitmap and others get 48×58, and all later geometry scales from
    // these sizes.
    val width = if (focused) 56 else 48
    val height = if (focused) 68 else 58
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
        style = Paint.Style.FILL
    }
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = if (focused) 4f else 3f
    }

    val cx = width / 2f
    val topInset = 4f
    // Worked example: an unfocused pin has a head radius of 16.32, a head centre at y 20.32 and
    // its tip at y 54, while a focused pin has radius 19.04, centre 23.04 and tip 64.
    val headRadius = width * 0.34f
    val headCy = topInset + headRadius
    val tipY = height - topInset

    val pinPath = Path().apply {
        addCircle(cx, headCy, headRadius, Path.Direction.CW)
        // The triangle's top corners sit 0.55 of the radius out and down from the centre, about
        // 0.78 of the radius away, so they fall inside the circle and the two shapes join as one
        // teardrop.
        moveTo(cx - headRadius * 0.55f, headCy + headRadius * 0.55f)
        lineTo(cx, tipY)
        lineTo(cx + headRadius * 0.55f, headCy + headRadius * 0.55f)
        close()
    }
    // The fill is painted before the stroke so the white outline lies on top of the colour.
    canvas.drawPath(pinPath, fillPaint)
    canvas.drawPath(pinPath, strokePaint)

    when (kind) {
        MapPinKind.BAKERY -> drawBakeryIcon(canvas, cx, headCy, headRadius)
        MapPinKind.BIKER -> drawBikerIcon(canvas, cx, headCy, headRadius)
        MapPinKind.CLIENT -> {
            // A client pin with a null label, as built by the three-argument overload, shows no
            // glyph.
            if (label != null) {
                drawPinLabel(canvas, cx, headCy, label)
            }
        }
    }

    return BitmapDrawable(context.resources, bitmap)
}

private fun drawBakeryIcon(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
    val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        style = Paint.Style.FILL
    }
    // The house body spans 0.42 of the radius each side of centre, from just above centre to 0.48
    // below, and the roof rises from its top edge to a peak 0.52 above centre.
    val w = radius * 0.42f
    val h = radius * 0.48f
    canvas.drawRect(
        RectF(cx - w, cy - radius * 0.05f, cx + w, cy + h),
        iconPaint,
    )
    val roof = Path().apply {
        moveTo(cx - radius * 0.52f, cy - radius * 0.05f)
        lineTo(cx, cy - radius * 0.52f)
        lineTo(cx + radius * 0.52f, cy - radius * 0.05f)
        close()
    }
    canvas.drawPath(roof, iconPaint)
}

private fun drawBikerIcon(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
    val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        style = Paint.Style.FILL
    }
    // A small head circle above the centre and a rounded body below it together form a person
    // figure.
    canvas.drawCircle(cx, cy - radius * 0.18f, radius * 0.18f, iconPaint)
    canvas.drawRoundRect(
        RectF(cx - radius * 0.24f, cy - radius * 0.02f, cx + radius * 0.24f, cy + radius * 0.42f),
        radius * 0.12f,
        radius * 0.12f,
        iconPaint,
    )
}

private fun drawPinLabel(canvas: Canvas, cx: Float, cy: Float, label: String) {
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // Shorter labels get larger text: one or two characters use 18, three use 14, and four or
        // more use 11.
        textSize = when {
            label.length <= 2 -> 18f
            label.length == 3 -> 14f
            else -> 11f
        }
    }
    // Labels longer than four characters keep only their first three, so id 12345 shows 123, while
    // a four-character id is shown whole.
    val display = if (label.length > 4) label.take(3) else label
    // Ascent is negative, so this lowers the baseline by half the glyph height and centres the
    // text vertically on cy.
    val textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f
    canvas.drawText(display, cx, textY, textPaint)
}

/**
 * Builds an unlabelled client-shaped pin in any colour.
 */
fun mapPinDrawable(context: Context, color: Color, focused: Boolean): Drawable =
    mapPinDrawable(context, MapPinKind.CLIENT, color, label = null, focused = focused)
