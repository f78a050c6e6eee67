/*
 * Shows a star row for rating the video on the pager's settled page. A star tap launches rateVideo
 * in the given scope. rateVideo sets rateBusy while its request runs, which disables the row, and
 * then updates videoRateStars from the server's answer.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldaza.dy.data.PlayerPlaylistHolder
import com.aldaza.dy.ui.components.RateStarsRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RateStarsColumn(pagerState: PagerState, scope: CoroutineScope, videoRateStars: MutableIntState, rateBusy: MutableState<Boolean>, entryList: SnapshotStateList<PlayerPlaylistHolder.Entry>, rateMenuOpen: MutableState<Boolean>) {
    Column(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The lambda is remembered per pager and scope. The video id is read when the tap happens,
        // so the tap rates whichever page has settled by then, not the page shown at composition.
        val onRate: (Int) -> Unit = remember(pagerState, scope) {
            { newRate ->
                val vid = entryList.getOrNull(pagerState.settledPage)?.id
                // If there is no entry at the settled index, for example when the list is empty,
                // the tap does nothing.
                if (vid != null) {
                    scope.launch { rateVideo(vid, newRate, pagerState, entryList, rateBusy, videoRateStars, rateMenuOpen) }
                }
            }
        }
        RateStarsRow(
            stars = videoRateStars.intValue,
            modifier = Modifier.widthIn(max = 200.dp),
            size = 22.dp,
            enabled = !rateBusy.value,
            onRate = onRate,
        )
    }
}
