/*
 * Holds one video grid's loaded rows, scroll position, paging counters, search text and display
 * options as Compose state. Because the state lives outside the screen, a grid that leaves the
 * composition comes back with its list and scroll intact. MainScreen keeps one of these for the
 * Videos tab and a fresh one each time an author is opened.
 */
package com.aldaza.dy.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.aldaza.dy.data.DyVideoDto
import com.aldaza.dy.data.VideoListQueryParams
import kotlinx.coroutines.Job

/** The state of one video grid, hoisted so that it can outlive the screen that shows it. */
@Stable
class VideosFeedHoist {
    val items = mutableStateListOf<DyVideoDto>()
    val gridState = LazyGridState()
    var page by mutableIntStateOf(0)
    var total by mutableIntStateOf(0)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    var showSearchBar by mutableStateOf(false)
    var gridColumns by mutableIntStateOf(2)
    var listRandom by mutableStateOf(false)
    var querySnapshotForLoadedList by mutableStateOf<VideoListQueryParams?>(null)
    /**
     * This is a plain field, not Compose state, so replacing the job causes no redraw.
     */
    var reloadJob: Job? = null
}
