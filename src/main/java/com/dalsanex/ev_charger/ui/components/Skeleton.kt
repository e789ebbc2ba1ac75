/*
 * Holds shared loading and error visuals. The shimmer modifier measures its own width and moves a
 * gradient across it on an endless animation. SkeletonBox clips to a shape and then applies
 * shimmer. AppLoadingIndicator and FullScreenLoading show the teal spinner, and FullScreenLoading
 * centres it on white. ErrorState stacks an icon, two texts and a retry button, and leaves the
 * action to the caller's callback.
 */
package com.dalsanex.ev_charger.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.StatusOffline
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary

// Neutral gray skeleton.
private val SkeletonBase = Color(0xFFE6EAE8)
/**
 * The sheen is the lighter middle stop of the gradient, between two base-colour stops.
 */
private val SkeletonSheen = Color(0xFFF4F7F6)

/** Animated horizontal highlight sweeping across a gray background. */
fun Modifier.shimmer(): Modifier = composed {
    // Width starts at 0 and is only known after layout, so the first frame draws a solid base
    // colour.
    var widthPx by remember { mutableStateOf(0) }
    // translate runs from -2 to 2 over 1200 ms, linearly, and then jumps back. The gradient spans
    // one width starting at translate × width. With a width of 300 px it starts at -600 to -300
    // and ends at 600 to 900. The sheen's centre is only inside the box while translate is between
    // -0.5 and 0.5, which is about a quarter of each cycle.
    val translate = rememberInfiniteTransition(label = "skeleton").animateFloat(
        initialValue = -2f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "sweep"
    ).value
    // Both ends of the gradient use the base colour, so outside the moving band the box shows
    // plain base gray.
    val brush = if (widthPx == 0) SolidColor(SkeletonBase) else Brush.linearGradient(
        colors = listOf(SkeletonBase, SkeletonSheen, SkeletonBase),
        start = Offset(translate * widthPx, 0f),
        end = Offset(translate * widthPx + widthPx, 0f)
    )
    // Storing the measured width updates state, which recomposes with the real gradient brush.
    onGloballyPositioned { widthPx = it.size.width }.background(brush)
}

/** Rounded gray placeholder block; its size is supplied by the caller via [modifier]. */
@Composable
fun SkeletonBox(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(8.dp)) {
    // Clipping comes before shimmer, so the painted background follows the rounded shape.
    Box(modifier.clip(shape).shimmer())
}

/** The app's spinner: a brand-teal circular progress indicator. */
@Composable
fun AppLoadingIndicator(modifier: Modifier = Modifier) {
    // The 32 dp size and 3 dp stroke are appended after the caller's modifier.
    CircularProgressIndicator(modifier = modifier.size(32.dp), color = BrandTeal, strokeWidth = 3.dp)
}

/** White screen with [AppLoadingIndicator] in its centre, shown while a whole screen waits. */
@Composable
fun FullScreenLoading(modifier: Modifier = Modifier) {
    // fillMaxSize makes the white background cover the whole available area behind the spinner.
    Box(modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        AppLoadingIndicator()
    }
}

/** Centred error: icon, [message], [description] and a Retry button that calls [onRetry]. */
@Composable
fun ErrorState(message: String, description: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null because the message text below already carries the meaning.
        Icon(
            painter = painterResource(R.drawable.ic_error),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = StatusOffline,
        )
        Spacer(Modifier.height(12.dp))
        Text(message, style = PrimaryText, color = TextPrimary, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(description, style = MutedText, color = TextMuted, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // onRetry is passed straight through, so the retry behaviour is entirely up to the caller.
        OutlinedButton(
            onClick = onRetry,
            shape = RoundedCornerShape(100.dp),
            border = BorderStroke(1.dp, BrandTeal),
        ) {
            Text(stringResource(R.string.action_retry), color = BrandTeal)
        }
    }
}
