/*
 * Turns the scroll a list has left over into open and hide calls for a search bar. The list puts
 * this connection on its nested scroll chain, and after each scroll step the connection looks at
 * what the list used and what remained before deciding.
 */
package com.aldaza.dy.ui.gestures

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * A pull down that the list cannot take (it is at its top) opens the search bar where [canOpen]
 * allows it; a scroll up hides the bar while [isVisible]. Nothing is consumed.
 */
@Composable
fun rememberSearchBarSwipeNestedConnection(
    canOpen: () -> Boolean,
    isVisible: () -> Boolean,
    open: () -> Unit,
    hide: () -> Unit,
): NestedScrollConnection = remember(canOpen, isVisible, open, hide) {
    // remember is keyed on the four lambdas, so callers that pass new lambdas on each
    // recomposition get a new connection each time.
    object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // A positive available.y after the list has scrolled is a downward pull the list could
            // not use. Example: consumed.y = -30 with available.y = 0 sums below zero and hides
            // the bar.
            if (available.y > 0f && !isVisible() && canOpen()) open()
            else if (consumed.y + available.y < 0f && isVisible()) hide()
            return Offset.Zero
        }
    }
}
