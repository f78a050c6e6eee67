/*
 * Checks the video feed grid against the FakeServer's 45 videos: paging while scrolling, passing
 * over a page of repeats, the pull-down search, stored filters in the query and the error shown on
 * a failed load.
 */
package com.aldaza.dy

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideosFeedTest : AppTest() {
    @Test
    fun firstPageShowsTitlesAndScrollingLoadsTheRest() {
        launch()
        waitForText("desc3")
        compose.onNodeWithText("name1").assertExists()
        // Video 2 has a null name and an empty desc; its tile is expected to read "-".
        compose.onNodeWithText("-").assertExists()
        val grid = compose.onNode(hasScrollToIndexAction())
        grid.performScrollToIndex(19)
        compose.waitUntil(10_000) { videoRequests(2).isNotEmpty() }
        grid.performScrollToNode(hasText("desc21"))
        grid.performScrollToIndex(39)
        compose.waitUntil(10_000) { videoRequests(3).isNotEmpty() }
        grid.performScrollToNode(hasText("desc45"))
        // Each page must be asked for once, and none past the third once all 45 rows are in.
        assertEquals(1, videoRequests(1).size)
        assertEquals(0, videoRequests(4).size)
    }

    @Test
    fun aPageOfVideosAlreadyShownIsPassedOver() {
        // Copies of videos 1 to 20 follow the originals, so rows 21 to 40 repeat ids already shown
        // and the app must still go on to ask for page 3.
        server.videos.addAll(20, server.videos.take(20))
        launch()
        waitForText("desc3")
        scrollUntil(compose.onNode(hasScrollToIndexAction()), 19) { videoRequests(3).isNotEmpty() }
    }

    @Test
    fun pullDownOpensTheSearchBarAndTypingReloads() {
        launch()
        waitForText("desc3")
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        compose.onNodeWithText("搜索").performTextInput("desc4")
        waitForRequest { it.requestUrl!!.queryParameter("search") == "desc4" }
        // Search matches desc, so "desc4" also finds desc40 to desc45.
        waitForText("desc40")
    }

    @Test
    fun aSearchTypedDuringAReloadReplacesItsAnswer() {
        launch()
        waitForText("desc3")
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        searchAgainDuringAReload("搜索", "desc4", "5")
    }

    @Test
    fun storedFiltersAndRandomFlagAreSent() {
        launch {
            saveVideoQueryRate(3); saveVideoQueryMinRate(1); saveVideoQueryMaxRate(4)
            saveVideoQueryIsLike(true); saveVideoQueryIsFavor(false); saveVideoQueryStatus("new")
            saveVideoListRandom(true)
        }
        val url = waitForRequest { it.path!!.startsWith("/api/videos?") }.requestUrl!!
        assertEquals(
            "rate=3&rate__gte=1&rate__lte=4&like=true&favor=false&status=new&random=true",
            url.query!!.substringAfter("page=1&"),
        )
    }

    @Test
    fun serverErrorReplacesTheGrid() {
        // The prefix also covers video PATCH paths; here the first list request already fails.
        server.failPath = "/api/videos"
        launch()
        waitForText("HTTP 500 Server Error")
    }
}
