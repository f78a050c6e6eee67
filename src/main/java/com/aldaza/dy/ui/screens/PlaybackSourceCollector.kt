/*
 * Loads each emitted source into the player, replacing the current item, resetting its position,
 * and starting playback once it is ready. The first element of the triple is ignored.
 */
package com.aldaza.dy.ui.screens

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackSourceCollector(
    private val player: ExoPlayer,
) : FlowCollector<Triple<Int?, Int?, String?>> {

    override suspend fun emit(value: Triple<Int?, Int?, String?>) {
        val (_, id, playUrl) = value
        // An emission with a null id or a blank URL leaves the current item untouched.
        if (id != null && !playUrl.isNullOrBlank()) {
            player.setMediaItem(MediaItem.fromUri(playUrl), true)
            player.prepare()
            player.playWhenReady = true
        }
    }

}
