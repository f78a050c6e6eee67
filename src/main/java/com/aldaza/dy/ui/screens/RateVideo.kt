package com.aldaza.dy.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.aldaza.dy.data.ApiClient
import com.aldaza.dy.data.PlayerPlaylistHolder
import com.aldaza.dy.data.RatePatchBody

// Server PATCH returns the updated video; its rate wins over the requested one.
internal suspend fun rateVideo(
    vid: Int, newRate: Int,
    pagerState: PagerState,
    entryList: SnapshotStateList<PlayerPlaylistHolder.Entry>,
    rateBusy: MutableState<Boolean>,
    videoRateStars: MutableIntState,
    rateMenuOpen: MutableState<Boolean>,
) {
    // Also re-enables the stars after a failed request.
    rateBusy.value = true
    try {
        val dto = ApiClient.api.patchVideo(vid, RatePatchBody(newRate))
        // A null rate falls back to the requested value; any other value is clamped, so 7.0
        // becomes 5.
        val r = dto.rate?.toInt()?.coerceIn(0, 5) ?: newRate
        // The stars show the answer only while the rated video is still on screen.
        if (entryList.getOrNull(pagerState.settledPage)?.id == vid) videoRateStars.intValue = r

        // entryList is a SnapshotStateList, so replacing the entry fires a recompose. The entry is
        // found by id, as the pager may have moved on while the request ran.
        val idx = entryList.indexOfFirst { it.id == vid }
        // With no entry for the video, the list is left unchanged and the menu stays open.
        entryList.getOrNull(idx)?.copy(rate = r.toFloat())?.let {
            entryList[idx] = it
            rateMenuOpen.value = false
        }
    } catch (_: Exception) {
    } finally {
        rateBusy.value = false
    }
}
