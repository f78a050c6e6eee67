/*
 * Routes between the three tabs, one author's video grid and the full-screen player using plain
 * state. The player and the author view take over the whole screen by returning early, each with a
 * Back handler that clears its flag. The tab row appears only when neither is set. The grid and
 * author list state is remembered here, above the tabs, so switching tabs keeps their rows and
 * scroll.
 */
package com.aldaza.dy.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldaza.dy.data.DyVideoDto
import com.aldaza.dy.data.PlayerPlaylistHolder
import com.aldaza.dy.data.TokenStore
import com.aldaza.dy.ui.VideosFeedHoist

private val TABS = listOf("Videos", "Authors", "Settings")

/** The tabs, an author's videos over them and the player over both; Back closes the top one. */
@Composable
fun MainScreen(store: TokenStore, onLoggedOut: () -> Unit) {
    var tab by remember { mutableIntStateOf(0) }
    val feed = remember { VideosFeedHoist() }
    val authors = remember { AuthorsListHoistedState() }
    var authorId by remember { mutableStateOf<Int?>(null) }
    // Keyed on authorId, so every time an author is opened, even the same one twice, the grid and
    // count start empty, because closing sets the key to null in between.
    val authorFeed = remember(authorId) { VideosFeedHoist() }
    var authorVideoCount by remember(authorId) { mutableStateOf<Int?>(null) }
    var playing by remember { mutableStateOf(false) }
    // The tapped video itself is ignored, because the list and index already locate it.
    val onVideoClick: (DyVideoDto, List<DyVideoDto>, Int, PlayerPlaylistHolder.PlaylistPagination) -> Unit =
        { _, videos, index, pagination ->
            PlayerPlaylistHolder.open(videos, index, pagination)
            playing = true
        }

    // The player check comes first, so the player also covers an open author view, and Back
    // returns to whichever view was underneath.
    if (playing) {
        BackHandler { playing = false }
        PlayerScreen(store)
        // Returning early removes the grids from composition; their hoisted state above keeps the
        // rows for when playing turns false.
        return
    }
    authorId?.let { id ->
        BackHandler { authorId = null }
        Column(Modifier.fillMaxSize()) {
            // The name comes from the loaded authors list, so an author not among its rows shows
            // "-".
            val name = authors.items.firstOrNull { it.id == id }?.name ?: "-"
            Text("$name · ${authorVideoCount ?: "…"} videos", Modifier.padding(12.dp),
                style = MaterialTheme.typography.titleMedium)
            VideosScreen(tokenStore = store, authorId = id, mainTabFeed = authorFeed,
                onVideoClick = onVideoClick, onVideoCountUpdate = { authorVideoCount = it })
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            TABS.forEachIndexed { i, title -> Tab(tab == i, { tab = i }, text = { Text(title) }) }
        }
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> VideosScreen(tokenStore = store, mainTabFeed = feed, onVideoClick = onVideoClick)
                1 -> AuthorsScreen(authors, onAuthorClick = { authorId = it })
                else -> SettingsScreen(store, onLoggedOut)
            }
        }
    }
}
