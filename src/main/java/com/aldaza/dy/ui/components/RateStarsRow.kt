/*
 * Draws five tappable stars for rating an item from 1 to 5. Stars up to the current value use the
 * primary color and the rest a muted one. A disabled row fades every star and ignores taps. The
 * caller owns the value and learns of a tap only through onRate.
 */
package com.aldaza.dy.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Five stars, the first [stars] lit (told to screen readers as "n/5"); a tap on star n rates n. */
@Composable
fun RateStarsRow(
    stars: Int,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    enabled: Boolean = true,
    onRate: (Int) -> Unit,
) {
    Row(modifier.semantics { stateDescription = "$stars/5" }) {
        for (n in 1..5) {
            Icon(
                Icons.Filled.Star,
                contentDescription = "Rate $n",
                tint = (if (n <= stars) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                    .copy(alpha = if (enabled) 1f else 0.4f),
                modifier = Modifier.size(size).clickable(enabled = enabled) { onRate(n) },
            )
        }
    }
}
