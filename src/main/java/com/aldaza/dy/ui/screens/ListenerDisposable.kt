/*
 * Removes a playback listener from an ExoPlayer when a Compose disposable effect is disposed.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ListenerDisposable(private val player: ExoPlayer, private val listener: PlaybackListener) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener) }
}
