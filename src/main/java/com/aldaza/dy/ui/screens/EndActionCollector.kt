/*
 * Collects a stream of video end actions into a Compose state, so each emitted value replaces the
 * one held.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.runtime.MutableState
import com.aldaza.dy.data.VideoEndAction
import kotlinx.coroutines.flow.FlowCollector

internal class EndActionCollector(private val endAction: MutableState<VideoEndAction>) : FlowCollector<VideoEndAction> {
    override suspend fun emit(value: VideoEndAction) { endAction.value = value }
}
