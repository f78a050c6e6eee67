/*
 * When invoked, it launches a coroutine that reads the stored list query, keeps feed items with a
 * non-blank play source, and passes the clicked video, that list, its index there and paging state
 * to the callback. The next page to load is feed.page plus one, e.g. 4 after page 3.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.DyVideoDto
import com.aldaza.dy.data.PlayerPlaylistHolder.PlaylistPagination
import com.aldaza.dy.data.TokenStore
import com.aldaza.dy.ui.VideosFeedHoist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Opens the clicked video with the playable part of the feed as its playlist.
internal class VideosScreenPlayAction(
  private val scope: CoroutineScope,
  private val tokenStore: TokenStore,
  private val feed: VideosFeedHoist,
  private val authorId: Int?,
  private val onVideoClick: (
    DyVideoDto,
    List<DyVideoDto>,
    Int,
    PlaylistPagination,
  ) -> Unit,
  private val video: DyVideoDto,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      val q = tokenStore.readVideoListQueryParams()
      val playable = feed.items.filter { !it.playSrc.isNullOrBlank() }
      val i = playable.indexOfFirst { it.id == video.id }
      // A video without a play source was filtered out, so i is -1 and no callback runs.
      if (i >= 0) {
        onVideoClick(
          video,
          playable,
          i,
          PlaylistPagination(
            limit = 20,
            nextPageToLoad = feed.page + 1,
            remoteTotal = feed.total,
            search = feed.search.ifBlank { null },
            authorId = authorId,
            useRandomList = feed.listRandom,
            query = q,
          ),
        )
      }
    }
  }
}
