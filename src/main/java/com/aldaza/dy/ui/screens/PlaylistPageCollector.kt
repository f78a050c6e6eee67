/*
 * Loads further playlist pages from the API as the viewer nears the end of the list, and appends
 * new playable entries. Each emission carries the current index and the list size. The cursor, the
 * exhaustion flag and the mutex are held in shared refs, so every call sees the same paging state.
 * The mutex serializes loads, and exhaustion is checked again inside the lock because another call
 * may have set it while this one waited.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.aldaza.dy.data.ApiClient
import com.aldaza.dy.data.PlayerPlaylistHolder

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PlaylistPageCollector(
    private val exhausted: Ref.BooleanRef,
    private val mutex: Mutex,
    private val cursor: Ref.ObjectRef<PlayerPlaylistHolder.PlaylistPagination>,
    private val entryList: SnapshotStateList<PlayerPlaylistHolder.Entry>,
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        val last = value.first
        val count = value.second
        // An empty list never triggers a load, and once the list is exhausted no further requests
        // are made.
        if (exhausted.element || count == 0) return
        // Only load the next page once the current position is within the last two entries
        if (last < maxOf(0, count - 2)) return
        mutex.withLock {
            if (exhausted.element) return@withLock
            val c = cursor.element
            val rt = c.remoteTotal
            if (rt > 0) {
                // This is ceiling division: a remoteTotal of 45 with a limit of 20 gives lastPage
                // 3, so a request for page 4 marks the list exhausted.
                val lastPage = maxOf(1, (rt + c.limit - 1) / c.limit)
                if (c.nextPageToLoad > lastPage) { exhausted.element = true; return@withLock }
            }
            try {
                val random = if (c.useRandomList) "true" else null
                val q = c.query
                val res = ApiClient.api.listVideos(c.limit, c.nextPageToLoad, c.search, q.rate, q.minRate, q.maxRate, q.isLike, q.isFavor, q.status, c.authorId, random)
                val raw = res.results ?: emptyList()
                // A zero count from the server keeps the previously known total.
                val newTotal = if (res.count > 0) res.count else c.remoteTotal
                if (raw.isEmpty()) {
                    exhausted.element = true
                    cursor.element = c.copy(remoteTotal = newTotal)
                } else {
                    // Skip entries without a playable source and ones already in the list
                    val existing = entryList.map { it.id }.toSet()
                    val appended = raw
                        .filter { !it.playSrc.isNullOrBlank() && it.id !in existing }
                        .map(PlayerPlaylistHolder::entryFromVideo)
                    entryList.addAll(appended)
                    cursor.element = c.copy(nextPageToLoad = c.nextPageToLoad + 1, remoteTotal = newTotal)
                    // A short page that added nothing new counts as the end. A short page that did
                    // add entries still allows another request.
                    if (raw.size < c.limit && appended.isEmpty()) {
                        exhausted.element = true
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

}
