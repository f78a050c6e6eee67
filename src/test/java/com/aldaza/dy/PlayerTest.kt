/*
 * Checks the video player against the FakeServer: tapping a feed item opens it, swipes move
 * between videos, and the star picker sends a rate. Playback is seen only through the requests for
 * /media/N.mp4 that the server records.
 */
package com.aldaza.dy

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    private fun openVideo3() {
        launch()
        waitForText("desc3")
        compose.onNodeWithText("desc3").performClick()
        waitForRequest { it.path == "/media/3.mp4" }
    }

    @Test
    fun playsTheTappedVideoThenTheNextAndPagesNearTheEnd() {
        openVideo3()
        compose.onNodeWithText("desc3").assertExists()
        compose.onRoot().performTouchInput { swipeUp() }
        waitForRequest { it.path == "/media/4.mp4" }
        val pager = compose.onNode(hasScrollToIndexAction())
        // The test expects index 20 to be video 22, which holds when video 2, having no playSrc,
        // is left out of the pager; nearing index 18 must ask for page 2.
        pager.performScrollToIndex(18)
        waitForRequest { it.path!!.startsWith("/api/videos?") && it.requestUrl!!.queryParameter("page") == "2" }
        // Scrolling to index 20 fails until page 2's rows are in, so it is retried.
        compose.waitUntil(10_000) { runCatching { pager.performScrollToIndex(20) }.isSuccess }
        waitForText("desc22")
        waitForRequest { it.path == "/media/22.mp4" }
    }

    @Test
    fun starTapSendsTheRateAndShowsTheServersRate() {
        openVideo3()
        compose.onNodeWithText("★ 1").performClick()
        compose.onNodeWithContentDescription("Rate 4").performClick()
        val patch = waitForRequest { it.method == "PATCH" }
        assertEquals("/api/videos/3 {\"rate\":4}", "${patch.path} ${patch.body.readUtf8()}")
        waitForText("★ 4")
    }

    @Test
    fun aRateAnsweredAfterASwipeStaysWithItsVideo() {
        // The PATCH answer is held until the player has moved on to video 4.
        server.hold = { it.method == "PATCH" }
        openVideo3()
        compose.onNodeWithText("★ 1").performClick()
        compose.onNodeWithContentDescription("Rate 4").performClick()
        waitForRequest { it.method == "PATCH" }
        compose.onRoot().performTouchInput { swipeUp() }
        waitForRequest { it.path == "/media/4.mp4" }
        server.release()
        // Once the picker closes, video 4 must still show its own rate of 1, and video 3 must show
        // 4 when swiped back.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Rate 4").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("★ 1").assertExists()
        compose.onRoot().performTouchInput { swipeDown() }
        waitForText("★ 4")
    }
}
