/*
 * Releases an ExoPlayer when a Compose disposable effect is disposed.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() { player.release() }
}
