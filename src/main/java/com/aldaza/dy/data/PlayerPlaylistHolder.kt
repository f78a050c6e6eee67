/*
 * Hands data from a tapped grid to the player screen through the process: open stores the
 * converted rows, the tapped index and the paging cursor, and the player reads them when it
 * starts. Only the last open call is kept, because each call replaces all three fields together.
 */
package com.aldaza.dy.data

/** Hands the playlist from the grid that was tapped to the player screen. */
object PlayerPlaylistHolder {
    data class Entry(
        val id: Int,
        val rate: Float,
        val title: String,
        val playSrc: String?,
    )

    /** Where the player's own paging goes on: the next page of the same list request. */
    data class PlaylistPagination(
        val limit: Int,
        val nextPageToLoad: Int,
        val remoteTotal: Int,
        val search: String?,
        val authorId: Int?,
        val useRandomList: Boolean,
        val query: VideoListQueryParams,
    )

    var entries: List<Entry> = emptyList()
        private set
    var startIndex: Int = 0
        private set
    var pagination: PlaylistPagination? = null
        private set

    /**
     * The title prefers a non-blank description, then the name, then "-": for example, a blank
     * desc with name "Cat" gives "Cat". A missing rate becomes 0.
     */
    fun entryFromVideo(video: DyVideoDto): Entry = Entry(
        id = video.id,
        rate = video.rate ?: 0f,
        title = video.desc?.takeIf { it.isNotBlank() } ?: video.name ?: "-",
        playSrc = video.playSrc,
    )

    fun open(videos: List<DyVideoDto>, index: Int, pagination: PlaylistPagination) {
        entries = videos.map(::entryFromVideo)
        startIndex = index
        this.pagination = pagination
    }
}
