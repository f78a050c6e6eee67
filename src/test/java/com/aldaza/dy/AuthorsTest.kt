/*
 * Exercises the Authors tab against the FakeServer from AppTest: each test opens the tab, then
 * scrolls, searches, rates or taps a row, and checks both the requests the server recorded and the
 * text on screen. The server lists 25 authors, "Author 1" to "Author 25", all rated 1.
 */
package com.aldaza.dy

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthorsTest : AppTest() {
    private fun openAuthors() {
        launch()
        waitForText("Authors")
        compose.onNodeWithText("Authors").performClick()
        waitForText("Author 3")
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        openAuthors()
        val list = compose.onNode(hasScrollToIndexAction())
        // Index 19 is the twentieth row; reaching it must ask for page 2, whose rows bring Author
        // 25 into the list.
        list.performScrollToIndex(19)
        waitForRequest { it.path!!.startsWith("/api/authors?") && it.requestUrl!!.queryParameter("page") == "2" }
        list.performScrollToNode(hasText("Author 25"))
    }

    @Test
    fun aPageOfAuthorsAlreadyListedIsPassedOver() {
        // Copies of authors 1 to 20 follow the originals, so rows 21 to 40 repeat ids already
        // listed and Author 25 is only reached through page 3.
        server.authors.addAll(20, server.authors.take(20))
        openAuthors()
        val list = compose.onNode(hasScrollToIndexAction())
        scrollUntil(list, 19) {
            server.requests.any { it.path!!.startsWith("/api/authors?") && it.requestUrl!!.queryParameter("page") == "3" }
        }
        list.performScrollToNode(hasText("Author 25"))
    }

    @Test
    fun searchSendsItsTextAndShowsTheAnswer() {
        openAuthors()
        // Names containing "2" are Author 2, 12 and 20 to 25, so no node reads exactly "Author 1"
        // once the answer shows.
        compose.onNodeWithText("Search authors").performTextInput("2")
        waitForRequest { it.requestUrl!!.queryParameter("search") == "2" }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Author 1").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Author 2").assertExists()
    }

    @Test
    fun aSearchTypedDuringAReloadReplacesItsAnswer() {
        openAuthors()
        searchAgainDuringAReload("Search authors", "Author 2", "1")
    }

    @Test
    fun starTapSendsTheRateAndShowsTheServersRowOrItsError() {
        openAuthors()
        // The second "Rate 4" star is on Author 2's row.
        compose.onAllNodesWithContentDescription("Rate 4")[1].performClick()
        val patch = waitForRequest { it.method == "PATCH" }
        assertEquals("/api/authors/2 {\"rate\":4}", "${patch.path} ${patch.body.readUtf8()}")
        val fourStars = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "4/5")
        compose.waitUntil(10_000) { compose.onAllNodes(fourStars).fetchSemanticsNodes().size == 1 }

        // Only paths with the trailing slash fail, so the rate PATCH gets a 500 while list
        // requests still succeed.
        server.failPath = "/api/authors/"
        compose.onAllNodesWithContentDescription("Rate 2")[0].performClick()
        waitForText("HTTP 500 Server Error")
    }

    @Test
    fun rowTapOpensTheAuthorsVideosWithTheirCount() {
        openAuthors()
        compose.onNodeWithText("Author 2").performClick()
        waitForRequest { it.requestUrl!!.queryParameter("author") == "2" }
        // The server ignores the author parameter, so the count covers all 45 videos.
        waitForText("Author 2 · 45 videos")
        waitForText("desc3")
    }
}
