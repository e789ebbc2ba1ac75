package com.dalsanex.ev_charger.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

// Neutral gray skeleton.
private val SkeletonBase = Color(0xFFE6EAE8)
private val SkeletonSheen = Color(0xFFF4F7F6)

/** Animated horizontal highlight sweeping across a gray background. */
fun Modifier.shimmer(): Modifier = composed {
    // Width is 0 until the first layout, so a plain fill is drawn until then.
    var widthPx by remember { mutableStateOf(0) }
    // The band is one width wide and starts at translate × width. At -2 it spans -2w to -w, off
    // screen. From 1 to 2 it sits past the right edge, which gives a pause between sweeps. With w
    // = 300 and translate 0, the sheen peaks at x = 150.
    val translate = rememberInfiniteTransition(label = "skeleton").animateFloat(
        initialValue = -2f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "sweep"
    ).value
    val brush = if (widthPx == 0) SolidColor(SkeletonBase) else Brush.linearGradient(
        colors = listOf(SkeletonBase, SkeletonSheen, SkeletonBase),
        start = Offset(translate * widthPx, 0f),
        end = Offset(translate * widthPx + widthPx, 0f)
    )
    // The new width is stored in state, which rebuilds the brush.
    onGloballyPositioned { widthPx = it.size.width }.background(brush)
}

/** Rounded gray placeholder block; its size is supplied by the caller via [modifier]. */
@Composable
fun SkeletonBox(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(8.dp)) {
    // Clipping first keeps the sweep inside the shape.
    Box(modifier.clip(shape).shimmer())
}
