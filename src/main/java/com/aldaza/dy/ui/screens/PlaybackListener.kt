/*
 * Mirrors ExoPlayer events into Compose state: play and pause changes are copied into a
 * MutableState, and reaching the end of a video runs the selected end action in a coroutine.
 * Replay rewinds and restarts the same item. Advancing scrolls the pager to the following page
 * instead of changing the player's item directly.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.aldaza.dy.data.PlayerPlaylistHolder
import com.aldaza.dy.data.VideoEndAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlaybackListener(
    private val isPlaying: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val entryList: SnapshotStateList<PlayerPlaylistHolder.Entry>,
    private val pagerState: PagerState,
    private val endAction: MutableState<VideoEndAction>,
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state != Player.STATE_ENDED) return
        // A coroutine is needed here because scrollToPage is a suspend function.
        scope.launch {
            when (endAction.value) {
                // After ENDED, prepare() is called again before play() so that playback restarts
                // from position 0.
                VideoEndAction.REPLAY_CURRENT -> { player.seekTo(0); player.prepare(); player.play() }
                VideoEndAction.PLAY_NEXT -> {
                    // With a single entry there is nothing to advance to, so replay it
                    if (entryList.size <= 1) { player.seekTo(0); player.prepare(); player.play(); return@launch }
                    val cur = pagerState.settledPage
                    // The index wraps around: with 3 entries and settled page 2, next is 0.
                    val next = if (cur < entryList.lastIndex) cur + 1 else 0
                    pagerState.scrollToPage(next)
                }
            }
        }
    }

}
