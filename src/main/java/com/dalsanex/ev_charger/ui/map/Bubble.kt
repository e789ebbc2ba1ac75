package com.dalsanex.ev_charger.ui.map

/**
 * One cluster bubble, stored as plain floats.
 *
 * - [xFraction]: anchor X position as a fraction of canvas width.
 * - [radius]: half-width of the bubble.
 * - [phase]: per-bubble phase offset.
 * - [group]: cluster index this bubble belongs to.
 * - [wobbleAmp]: wobble amplitude.
 * - [wobbleFreq]: wobble frequency.
 */
internal data class Bubble(
    val xFraction: Float,
    val radius: Float,
    val phase: Float,
    val group: Int,
    val wobbleAmp: Float,
    val wobbleFreq: Float,
)
