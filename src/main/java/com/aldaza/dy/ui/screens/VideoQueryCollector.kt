/*
 * Copies each emitted video query into Compose state, so readers see the latest parameters.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.runtime.MutableState
import com.aldaza.dy.data.VideoListQueryParams
import kotlinx.coroutines.flow.FlowCollector

internal class VideoQueryCollector(
    private val videoQuery: MutableState<VideoListQueryParams>
) : FlowCollector<VideoListQueryParams> {
    override suspend fun emit(value: VideoListQueryParams) {
        // Each emission replaces the whole value; nothing is merged with the previous query.
        videoQuery.value = value
    }
}
