package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.ApiClient
import com.aldaza.dy.data.TokenStore
import com.aldaza.dy.ui.VideosFeedHoist
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the last visible item is near the end of the list.
internal class VideosScreenPairCollector(
  private val feed: VideosFeedHoist,
  private val tokenStore: TokenStore,
  private val authorId: Int?,
) : FlowCollector<Pair<Int, Int>> {
  override suspend fun emit(pair: Pair<Int, Int>) {
    val last = pair.first
    val size = pair.second
    // Skips an empty list and any request while another page is already loading.
    if (size == 0 || feed.loading) return
    // Fetches only near the end, e.g. with size 30 the last visible index must reach 26.
    if (last < size - 4) return
    // Stops once the feed holds as many items as the reported total.
    if (feed.items.size >= feed.total) return
    feed.loading = true
    try {
      val nextPage = feed.page + 1
      val q = tokenStore.readVideoListQueryParams()
      val resp =
        ApiClient.api.listVideos(
          pageSize = 20,
          page = nextPage,
          query = feed.search.ifBlank { null },
          rate = q.rate,
          minRate = q.minRate,
          maxRate = q.maxRate,
          isLike = q.isLike,
          isFavor = q.isFavor,
          status = q.status,
          authorId = authorId,
          random = randomQueryParam(tokenStore),
        )
      val pageItems = resp.results ?: emptyList()
      // Skip videos already present in the feed.
      val added = pageItems.filter { v -> feed.items.none { it.id == v.id } }
      if (added.isNotEmpty()) {
        feed.items.addAll(added)
      }
      // The page advances even when all its items were already listed, so the next load asks for
      // the page after it.
      feed.page = nextPage
    } catch (_: Exception) {
    } finally {
      // Cleared in finally so a failed request does not stop later loads.
      feed.loading = false
    }
  }
}
