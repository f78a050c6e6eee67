/*
 * Checks the login screen against the FakeServer, which gives token "tok" only when the request
 * body carries the password "pw". Launching with no saved token starts the app on that screen;
 * each test then compares what appears with the token left in TokenStore.
 */
package com.aldaza.dy

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    private fun logIn(password: String) {
        launch(token = null)
        waitForText("Log in")
        compose.onNodeWithText("Videos").assertDoesNotExist()
        compose.onNodeWithText("User name").performTextInput("demo")
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Log in").performClick()
    }

    @Test
    fun rightPasswordKeepsTheTokenAndShowsTheFeed() {
        logIn("pw")
        waitForText("desc3")
        assertEquals("tok", runBlocking { store.tokenFlow.first() })
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        logIn("nope")
        waitForText("Wrong user name or password")
        // A 400 answer must leave the store without a token.
        assertEquals(null, runBlocking { store.tokenFlow.first() })
    }
}
