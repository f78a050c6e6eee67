/*
 * Shows a grid of video cards in one of two modes: the main feed (authorId null), which can reveal
 * a search bar by swiping, or one author's videos. All list state lives in a VideosFeedHoist,
 * which the caller may pass in so it outlives this screen. Effects copy TokenStore settings into
 * that holder and decide whether to load. They restart a first-page load through resetAndLoad
 * whenever settings or the search text change, and resetAndLoad cancels any load still running.
 * Scroll position and item count go as pairs to VideosScreenPairCollector for paging, and taps on
 * a card go through VideosScreenPlayAction.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.aldaza.dy.data.ApiClient
import com.aldaza.dy.data.DyVideoDto
import com.aldaza.dy.data.PlayerPlaylistHolder
import com.aldaza.dy.data.TokenStore
import com.aldaza.dy.ui.VideosFeedHoist
import com.aldaza.dy.ui.gestures.rememberSearchBarSwipeNestedConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * A null authorId selects the main feed with search; a non-null one filters by author and turns
 * off the search bar and the pull gesture. onVideoCountUpdate receives the server's total count
 * after each successful reload.
 */
@Composable
fun VideosScreen(
    modifier: Modifier = Modifier,
    tokenStore: TokenStore,
    authorId: Int? = null,
    mainTabFeed: VideosFeedHoist? = null,
    onVideoClick: (DyVideoDto, List<DyVideoDto>, Int, PlayerPlaylistHolder.PlaylistPagination) -> Unit,
    onVideoCountUpdate: ((Int) -> Unit)? = null,
) {
    // Without a hoisted holder, the state lives only as long as this composition, so the item list
    // starts empty and the first effect below always loads.
    val feed = mainTabFeed ?: remember { VideosFeedHoist() }
    val scope = rememberCoroutineScope()

    /** 使用 [rememberUpdatedState]，让手势回调始终读取最新的 [authorId] */
    val authorIdState = rememberUpdatedState(authorId)

    // These callbacks are remembered so the nested-scroll connection gets stable lambdas. They
    // read authorIdState.value rather than capturing authorId, so a new authorId is seen without
    // rebuilding them. Swiping down is only accepted in the main feed.
    val onTopSearchBarSwipeDown: () -> Boolean = remember(authorIdState) {
        { authorIdState.value == null }
    }
    val isSearchBarVisibleForSwipe: () -> Boolean = remember(feed) {
        { feed.showSearchBar }
    }
    val onVerticalPullEnterSearchBar: () -> Unit = remember(authorIdState, feed) {
        {
            if (authorIdState.value == null) {
                feed.showSearchBar = true
            }
        }
    }
    // Hiding has no mode check, so it also works when the bar was shown some other way.
    val onVerticalPullHideSearchBar: () -> Unit = remember(feed) {
        {
            feed.showSearchBar = false
        }
    }

    // The connection is only attached to the list in the main feed; see listPullNestedModifier.
    val searchSwipeConnection = rememberSearchBarSwipeNestedConnection(
        onTopSearchBarSwipeDown,
        isSearchBarVisibleForSwipe,
        onVerticalPullEnterSearchBar,
        onVerticalPullHideSearchBar,
    )

    // The stored column count is clamped to 2..4, so a stored 5 gives 4 columns and a stored 1
    // gives 2.
    LaunchedEffect(tokenStore) {
        tokenStore.videoGridColumnsFlow.collect { v ->
            feed.gridColumns = v.coerceIn(2, 4)
        }
    }

    LaunchedEffect(tokenStore) {
        tokenStore.videoListRandomFlow.collect { feed.listRandom = it }
    }

    // Restarts, and cancels the previous collection, when authorId or tokenStore changes. In both
    // branches the first load is skipped only if the holder already has items loaded with the same
    // query params. For example, returning to a tab with unchanged filters keeps the list and its
    // scroll position.
    LaunchedEffect(authorId, tokenStore) {
        if (authorId != null) {
            val q = tokenStore.readVideoListQueryParams()
            // 只要 query 与「已成功加载」时一致才跳过首屏拉取，否则必须重新请求
            val needsFreshLoad = feed.items.isEmpty() ||
                feed.querySnapshotForLoadedList != q
            if (needsFreshLoad) {
                resetAndLoad(scope, feed, tokenStore, authorId, onVideoCountUpdate)
            }

            // drop(1) skips the value each flow emits when collection starts, since the first load
            // was just decided above; only later changes reload. map { } turns each emission into
            // Unit so flows of different types can merge.
            merge(
                tokenStore.videoListRandomFlow.drop(1).map { },
                tokenStore.videoListQueryParamsFlow.drop(1).map { },
            ).collect {
                resetAndLoad(scope, feed, tokenStore, authorId, onVideoCountUpdate)
            }
        } else {
            val q = tokenStore.readVideoListQueryParams()
            val needsInitialLoad = feed.items.isEmpty() ||
                feed.querySnapshotForLoadedList != q
            if (needsInitialLoad) {
                resetAndLoad(scope, feed, tokenStore, authorId, onVideoCountUpdate)
            }

            // The main feed also reloads when the search text changes, debounced by 1600 ms so a
            // burst of typing sends one request. drop(1) ignores the text present when collection
            // starts.
            merge(
                tokenStore.videoListRandomFlow.drop(1).map { },
                tokenStore.videoListQueryParamsFlow.drop(1).map { },
                snapshotFlow { feed.search }.drop(1).debounce(1600L).map { },
            ).collect {
                resetAndLoad(scope, feed, tokenStore, authorId, onVideoCountUpdate)
            }
        }
    }

    // Emits a new pair whenever the last visible index or the item count changes; the index is 0
    // when nothing is laid out.
    LaunchedEffect(feed.gridState, authorId, tokenStore) {
        snapshotFlow {
            val lastVisible = feed.gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible to feed.items.size
        }.collect(VideosScreenPairCollector(feed, tokenStore, authorId))
    }

    val listPullNestedModifier = if (authorId == null) {
        Modifier.nestedScroll(searchSwipeConnection)
    } else {
        Modifier
    }

    Box(
        modifier = modifier.fillMaxSize().padding(horizontal = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // An error replaces the whole list. The spinner shows only while the list is empty and
            // loading, which is the case during every reload because resetAndLoad clears the items
            // first. Otherwise the grid shows, empty if the server returned nothing.
            if (feed.error != null) {
                Text(text = feed.error!!, color = MaterialTheme.colorScheme.error)
            } else if (feed.items.isEmpty() && feed.loading) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .then(listPullNestedModifier),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(feed.gridColumns.coerceIn(2, 4)),
                    state = feed.gridState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .then(listPullNestedModifier),
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed by id, so ids must be distinct within the list, as lazy
                    // grids require unique keys.
                    items(feed.items, key = { it.id }) { v ->
                        VideoGridItem(
                            video = v,
                            onOpen = VideosScreenPlayAction(scope, tokenStore, feed, authorId, onVideoClick, v),
                        )
                    }
                }
            }
        }

        // The search bar is drawn over the top of the grid, only in the main feed, fading with
        // showSearchBar.
        if (authorId == null) {
        AnimatedVisibility(
            visible = feed.showSearchBar,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.48f))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                OutlinedTextField(
                    value = feed.search,
                    onValueChange = { feed.search = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall,
                    label = { Text("搜索") },
                    placeholder = { Text("输入关键词") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.58f),
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.42f),
                    ),
                )
            }
        }
        }
    }
}

/**
 * Reads the current random flag once with first(). It yields "true" when the flag is set and null
 * otherwise, and that value is passed as the last listVideos argument.
 */
internal suspend fun randomQueryParam(store: TokenStore): String? =
    if (store.videoListRandomFlow.first()) "true" else null

/**
 * Always requests page 1 with a page size of 20 and resets feed.page to 1, so later paging
 * continues from the first page.
 */
private fun resetAndLoad(
    scope: CoroutineScope,
    feed: VideosFeedHoist,
    tokenStore: TokenStore,
    authorId: Int?,
    onVideoCountUpdate: ((Int) -> Unit)?,
) {
    // Launched in the composition scope, so a reload keeps running even if the effect that asked
    // for it is restarted. A newer reload cancels it and waits for its end before clearing the list.
    val previous = feed.reloadJob
    feed.reloadJob = scope.launch {
        // Code after the join runs only once the previous job has finished, including its finally
        // block that clears loading. Only then are loading set and the list cleared, so an older
        // response cannot add items after the clear.
        previous?.cancelAndJoin()
        feed.loading = true
        feed.error = null
        feed.page = 1
        feed.items.clear()
        try {
            // The query is read again inside the job, so the snapshot saved below matches what was
            // actually requested even if settings changed after the reload was asked for.
            val q = tokenStore.readVideoListQueryParams()
            val res = ApiClient.api.listVideos(
                20,
                1,
                feed.search.takeIf { it.isNotBlank() },
                q.rate,
                q.minRate,
                q.maxRate,
                q.isLike,
                q.isFavor,
                q.status,
                authorId,
                randomQueryParam(tokenStore),
            )
            // `total` drives both the paging cut-off and the playlist's remote total.
            feed.total = res.count
            onVideoCountUpdate?.invoke(res.count)
            // A null result list is treated as empty.
            feed.items.addAll(res.results.orEmpty())
            // The snapshot is saved only on success, so after a failure the next freshness check
            // in the effect sees a mismatch and loads again.
            feed.querySnapshotForLoadedList = q
        } catch (e: Exception) {
            // The message is shown in place of the grid, and the list stays empty.
            feed.error = e.message
        } finally {
            feed.loading = false
        }
    }
}

@Composable
private fun VideoGridItem(
    video: DyVideoDto,
    onOpen: () -> Unit,
) {
    // The title uses desc if it is not blank, then name, then "-". For example, desc "  " with a
    // null name shows "-".
    val title = video.desc?.takeIf { it.isNotBlank() } ?: video.name ?: "-"
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column {
            // The cover is cropped to a width-to-height ratio of 0.72, so a card 180 dp wide gets
            // an image 250 dp tall.
            AsyncImage(
                model = video.coverSrc,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.72f),
                contentScale = ContentScale.Crop,
            )
            Text(
                text = title,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp),
            )
        }
    }
}
