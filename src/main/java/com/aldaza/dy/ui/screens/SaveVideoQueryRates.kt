/*
 * Parses the min and max rate drafts and persists both, ordered when both are present.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.runtime.MutableState
import com.aldaza.dy.data.TokenStore

internal suspend fun saveVideoQueryRates(
    store: TokenStore,
    minRateDraft: MutableState<String>,
    maxRateDraft: MutableState<String>
) {
    // Non-integer text becomes null and is still saved, so "abc" clears that bound.
    var min = minRateDraft.value.toIntOrNull()
    var max = maxRateDraft.value.toIntOrNull()
    // Swap so the stored minimum never exceeds the stored maximum
    if (min != null && max != null && min > max) {
        // For example, drafts "5" and "2" save min 2 and max 5; if either one is null, no swap
        // happens.
        val t = min
        min = max
        max = t
    }
    store.saveVideoQueryMinRate(min)
    store.saveVideoQueryMaxRate(max)
}
