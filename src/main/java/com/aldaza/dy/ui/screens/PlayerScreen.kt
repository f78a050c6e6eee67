/*
 * Plays a swipeable vertical list of videos with one ExoPlayer drawn on a single SurfaceView
 * behind the pager. The playlist is copied once from PlayerPlaylistHolder into a state list. The
 * settled page then decides which source the player loads, whether more rows are fetched through
 * the saved paging cursor, and which star count the rating button shows. A listener holding the
 * play flag, pager, list and end action stays attached while the player lives, and the player is
 * released when the screen leaves composition.
 */
package com.aldaza.dy.ui.screens

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import com.aldaza.dy.data.PlayerPlaylistHolder
import com.aldaza.dy.data.TokenStore
import com.aldaza.dy.data.VideoEndAction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex

/** Plays the playlist of [PlayerPlaylistHolder] a page at a time, from its start index. */
@Composable
fun PlayerScreen(store: TokenStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is a copy, so rows added by paging leave the holder untouched, and the pager's page
    // count follows this list.
    val entryList = remember { PlayerPlaylistHolder.entries.toMutableStateList() }
    // The pager starts on the tapped index, and its count lambda is read again when rows are
    // added.
    val pagerState = rememberPagerState(PlayerPlaylistHolder.startIndex) { entryList.size }
    // One player serves every page; pages draw only titles over the shared surface, so swiping
    // changes the source instead of building a new player.
    val player = remember { ExoPlayer.Builder(context).build() }
    // pointerInput(Unit) keeps its first lambda, so the tap handler reaches the player through
    // this state.
    val currentPlayer = rememberUpdatedState(player)
    val isPlaying = remember { mutableStateOf(false) }
    val endAction = remember { mutableStateOf(VideoEndAction.PLAY_NEXT) }
    val videoRateStars = remember { mutableIntStateOf(0) }
    val rateBusy = remember { mutableStateOf(false) }
    val rateMenuOpen = remember { mutableStateOf(false) }
    // These are Ref holders rather than Compose state, so the paging collector can change them
    // without causing a redraw.
    val exhausted = remember { Ref.BooleanRef() }
    val mutex = remember { Mutex() }
    val cursor = remember {
        Ref.ObjectRef<PlayerPlaylistHolder.PlaylistPagination>().apply { element = PlayerPlaylistHolder.pagination }
    }

    DisposableEffect(player) { PlayerReleaseDisposable(player) }
    DisposableEffect(player) {
        val listener = PlaybackListener(isPlaying, scope, player, entryList, pagerState, endAction)
        player.addListener(listener)
        ListenerDisposable(player, listener)
    }
    LaunchedEffect(store) { store.videoEndActionFlow.collect(EndActionCollector(endAction)) }
    LaunchedEffect(player) {
        // The id and the source are part of the key, so a changed URL on the same page reloads the
        // player, while settling again on the same entry does nothing. Example: a swipe from page
        // 2 to page 3 emits once the scroll settles, not during the drag.
        snapshotFlow {
            val page = pagerState.settledPage
            val entry = entryList.getOrNull(page)
            Triple(page, entry?.id, entry?.playSrc)
        }.distinctUntilChanged().collect(PlaybackSourceCollector(player))
    }
    LaunchedEffect(Unit) {
        // This emits when the settled page or the row count changes; the collector shares the
        // cursor, the mutex and the exhausted flag.
        snapshotFlow { pagerState.settledPage to entryList.size }
            .collect(PlaylistPageCollector(exhausted, mutex, cursor, entryList))
    }
    LaunchedEffect(Unit) {
        snapshotFlow { entryList.getOrNull(pagerState.settledPage)?.rate }
            .collect { videoRateStars.intValue = it?.toInt() ?: 0 }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once and attaches its surface to the player for the whole pager.
        AndroidView({ SurfaceView(it).also(player::setVideoSurfaceView) }, Modifier.fillMaxSize())
        VerticalPager(pagerState, Modifier.fillMaxSize()) { page ->
            Box(Modifier.fillMaxSize().pointerInput(Unit) { togglePlayOnTap(currentPlayer) }) {
                Text(entryList[page].title, Modifier.align(Alignment.BottomStart).padding(16.dp), color = Color.White)
            }
        }
        // This shows whenever the player is not playing, including while a source is still
        // loading.
        if (!isPlaying.value) Text("❚❚", Modifier.align(Alignment.Center), color = Color.White)
        Column(Modifier.align(Alignment.CenterEnd), horizontalAlignment = Alignment.CenterHorizontally) {
            TextButton({ rateMenuOpen.value = !rateMenuOpen.value }) {
                Text("★ ${videoRateStars.intValue}", color = MaterialTheme.colorScheme.primary)
            }
            if (rateMenuOpen.value) RateStarsColumn(pagerState, scope, videoRateStars, rateBusy, entryList, rateMenuOpen)
        }
    }
}
