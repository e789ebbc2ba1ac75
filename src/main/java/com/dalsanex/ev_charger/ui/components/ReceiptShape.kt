/*
 * Builds a receipt outline Shape with quadratic-curve top corners, straight sides and a zigzag
 * bottom edge. The dp inputs are turned into pixels once per set of inputs, using the density read
 * at composition. The GenericShape lambda then reads the actual size on each layout and traces the
 * path clockwise from the top-left corner.
 */
package com.dalsanex.ev_charger.ui.components

import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * Receipt outline: gently rounded top corners and a zigzag-toothed bottom edge.
 */
@Composable
fun rememberReceiptShape(
    topRadius: Dp = 40.dp,
    toothWidth: Dp = 13.dp,
    toothHeight: Dp = 8.dp
): Shape {
    val density = LocalDensity.current
    return remember(topRadius, toothWidth, toothHeight) {
        with(density) {
            val radius = topRadius.toPx()
            val toothHeightPx = toothHeight.toPx()
            val toothWidthPx = toothWidth.toPx()
            GenericShape { size, _ ->
                moveTo(0f, radius)
                quadraticBezierTo(0f, 0f, radius, 0f)
                lineTo(size.width - radius, 0f)
                quadraticBezierTo(size.width, 0f, size.width, radius)
                // Serrated bottom: points alternate between the bottom edge and the tooth base line.
                val baseY = size.height - toothHeightPx
                lineTo(size.width, baseY)
                var x = size.width
                var peak = true
                // Walks from right to left in half-tooth steps, switching between the bottom edge
                // and the base line. The clamp to 0 makes the last point land on the left edge.
                // With a width of 100 px and a 26 px tooth, the points fall at 87, 74, 61, 48, 35,
                // 22, 9 and 0, and the first one is a peak.
                while (x > 0f) {
                    x = max(x - toothWidthPx / 2f, 0f)
                    lineTo(x, if (peak) size.height else baseY)
                    peak = !peak
                }
                // Steps back to the base line on the left, so close() draws the left side straight
                // up to the start point.
                lineTo(0f, baseY)
                close()
            }
        }
    }
}
