package com.lorrilia.core

/** Pure decisions for the "you're behind live" catch-up. The catch-up plays live slightly faster
 * (rate [MAX_RATE]) so it closes the gap without jumping.
 * Thresholds + rate are hidden constants, not user settings. */
object LiveCatchUp {

    /** Catch-up rate while behind live. Small so it closes the gap steadily without a forward seek. */
    const val MAX_RATE = 1.05f

    /** Behind-live beyond which we suggest catching up at all. */
    const val FAR_MS = 30_000L
    /** Behind-live above which catch-up speeds playback up. */
    const val NEAR_MS = 1_500L
    /** How long the try-catch-up suggestion stays on-screen before it hides itself. */
    const val SHOW_MS = 10_000L
    /** Minimum re-prompt gap: the suggestion shows at most once per this. */
    const val GAP_MS = 60_000L

    /** Rate to play at: catch-up only while the setting is on AND we're meaningfully behind live.
     * The threshold keeps small lag at 1× and only nudges when there's real accumulated lag to catch. */
    fun rate(enabled: Boolean, behindMs: Long): Float =
        if (enabled && behindMs > NEAR_MS) MAX_RATE else 1f

    /** Behind-live remaining after [tickMs] of wall-clock playing at [rate] (pure). */
    fun behindAfter(behindMs: Long, rate: Float, tickMs: Long): Long =
        (behindMs - Math.round((rate - 1f) * tickMs)).coerceAtLeast(0L)

    /** Surface the "try catch-up?" suggestion only while the setting is on, the user is
     * more than [FAR_MS] behind, and the last prompt is [GAP_MS]+ old.
     * [lastShownMs] is when it last fired. */
    fun shouldSuggest(enabled: Boolean, behindMs: Long, nowMs: Long, lastShownMs: Long): Boolean =
        enabled && behindMs > FAR_MS && nowMs - lastShownMs >= GAP_MS
}
