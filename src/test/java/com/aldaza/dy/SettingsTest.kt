/*
 * Checks the Settings tab: a filter change must reach the next feed request, rate bounds are
 * stored in order, and logging out clears the token and returns to login. Each test reaches the
 * tab from a loaded feed.
 */
package com.aldaza.dy

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.aldaza.dy.data.VideoListQueryParams
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private fun openSettings() {
        launch()
        waitForText("desc3")
        compose.onNodeWithText("Settings").performClick()
        waitForText("Log out")
    }

    @Test
    fun aFilterChangeMakesTheFeedAskAgain() {
        openSettings()
        // Several "Yes" buttons exist; the one beside the "Like" label is picked.
        compose.onNode(hasText("Yes") and hasAnySibling(hasText("Like"))).performClick()
        compose.onNodeWithText("Videos").performClick()
        waitForRequest { it.requestUrl!!.queryParameter("like") == "true" }
    }

    @Test
    fun minAboveMaxIsStoredSwapped() {
        openSettings()
        compose.onNodeWithText("Min rate").performScrollTo().performTextInput("5")
        compose.onNodeWithText("Max rate").performTextInput("2")
        // The test takes the second Save as the one for the rate fields.
        compose.onAllNodesWithText("Save")[1].performScrollTo().performClick()
        // The two rates are stored one after the other: wait for the second.
        compose.waitUntil(10_000) { runBlocking { store.readVideoListQueryParams() }.maxRate != null }
        // Entered as min 5 and max 2, the pair must come back as 2 and 5.
        assertEquals(VideoListQueryParams(minRate = 2, maxRate = 5), runBlocking { store.readVideoListQueryParams() })
    }

    @Test
    fun logOutReturnsToTheLoginScreenAndClearsTheToken() {
        openSettings()
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        waitForText("Log in")
        // The token must be gone from the store, not only from the screen.
        assertEquals(null, runBlocking { store.tokenFlow.first() })
    }
}
