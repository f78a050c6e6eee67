package com.aldaza.dy.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

// Single tap toggles play/pause.
internal suspend fun PointerInputScope.togglePlayOnTap(
    currentPlayer: State<ExoPlayer>,
) = detectTapGestures(onTap = {
    currentPlayer.value.let { p -> if (p.isPlaying) p.pause() else p.play() }
})
