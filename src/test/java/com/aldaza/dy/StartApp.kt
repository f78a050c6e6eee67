/*
 * Launches the app under Robolectric against a server given by a system property, then dumps its
 * first screen as text and as a picture. The rule is empty because ActivityScenario starts the
 * activity, and everything is read after Compose reports idle.
 */
package com.aldaza.dy

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.aldaza.dy.data.TokenStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command runs it. Does what the phone does for the app: sets the
 * app's own host setting to -Dapi.host (host:port of the stub server), launches MainActivity, lets
 * it settle, prints the texts on the screen and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val store = TokenStore(ApplicationProvider.getApplicationContext())
        runBlocking { store.saveApiServerHostPort(System.getProperty("api.host", "")) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            val texts = SemanticsMatcher("shows text") {
                // Plain labels carry Text and input fields carry EditableText; a node with both
                // prints its labels first, then its editable content, joined by " | ".
                SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
            }
            compose.onAllNodes(texts).fetchSemanticsNodes().forEach { node ->
                val shown = node.config.getOrElse(SemanticsProperties.Text) { emptyList() } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
                println("screen: " + shown.joinToString(" | "))
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Native graphics mode is what makes drawing the decor view produce real pixels in
                // this bitmap, which is sized to the window.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory; PNG ignores the quality value of
                // 100 since it is lossless.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
