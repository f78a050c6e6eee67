/*
 * Serves the app's API from a MockWebServer and gives tests a base class pointed at it. FakeServer
 * records each request, can hold matching requests until released or fail a path prefix with 500,
 * and answers login, token-checked paged lists and rate PATCHes from its mutable lists. AppTest
 * stores the server's address and a token before launching MainActivity, and its helpers poll the
 * recorded requests and the Compose tree for up to 10 seconds.
 */
package com.aldaza.dy

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.aldaza.dy.data.DyAuthorDto
import com.aldaza.dy.data.DyVideoDto
import com.aldaza.dy.data.RatePatchBody
import com.aldaza.dy.data.TokenStore
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule

/**
 * The API of the server on MockWebServer: 45 videos (titles "name1", "-", "desc3"…; video 2 has no
 * playSrc) and 25 authors.
 */
class FakeServer : Dispatcher() {
    private val gson = Gson()
    private val web = MockWebServer().also { it.dispatcher = this; it.start() }
    val hostPort = "${web.hostName}:${web.port}"
    val videos = (1..45).map {
        val playSrc = if (it == 2) null else "http://$hostPort/media/$it.mp4"
        DyVideoDto(it, if (it == 2) null else "name$it", if (it <= 2) "" else "desc$it", null, playSrc, 1f)
    }.toMutableList()
    val authors = (1..25).map { DyAuthorDto(it, "Author $it", 1f) }.toMutableList()
    /**
     * Dispatch runs on the server's threads while tests read this list, hence a thread-safe list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /** Requests whose path starts with this answer 500. */
    @Volatile var failPath: String? = null
    /** Requests that match this are answered only after [release]. */
    @Volatile var hold: (RecordedRequest) -> Boolean = { false }
    /**
     * A single count: after the first release, every later held request passes straight through.
     */
    private val held = CountDownLatch(1)

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        // A held request waits at most 10 seconds, then is answered anyway.
        if (hold(request)) held.await(10, TimeUnit.SECONDS)
        val url = request.requestUrl!!
        val path = url.encodedPath
        // Peeking leaves the body unread, so tests can still read it from the recorded request.
        val body = request.body.peek().readUtf8()
        fun json(value: Any, code: Int = 200) = MockResponse().setResponseCode(code).setBody(gson.toJson(value))
        fun page(rows: List<Any>): MockResponse {
            val limit = url.queryParameter("limit")!!.toInt()
            // Pages start at 1: page 2 with limit 20 returns rows 21 to 40, while count is the
            // size of the whole filtered list.
            val from = (url.queryParameter("page")!!.toInt() - 1) * limit
            return json(mapOf("count" to rows.size, "results" to rows.drop(from).take(limit)))
        }
        val search = url.queryParameter("search") ?: ""
        // "/api/videos" ends in "videos" and gives null, so only item paths with a numeric last
        // segment parse a PATCH body.
        val id = path.substringAfterLast('/').toIntOrNull()
        val rate = if (id != null) gson.fromJson(body, RatePatchBody::class.java).rate.toFloat() else 0f
        return when {
            // Branch order matters: a failing prefix wins even over login, and every path after
            // login needs the token.
            failPath?.let { path.startsWith(it) } == true -> MockResponse().setResponseCode(500)
            path == "/api/login" -> if ("\"password\":\"pw\"" in body) json(mapOf("token" to "tok"))
                else json(mapOf("detail" to "Wrong user name or password"), 400)
            request.getHeader("Authorization") != "Token tok" -> json(mapOf("detail" to "No token"), 401)
            path == "/api/videos" -> page(videos.filter { search in (it.desc ?: "") })
            path == "/api/authors" -> page(authors.filter { search in it.name!! })
            // The changed copy is written back at index id - 1, so later list pages show the new
            // rate.
            path.startsWith("/api/videos/") -> json(videos.first { it.id == id }.copy(rate = rate).also { videos[id!! - 1] = it })
            path.startsWith("/api/authors/") -> json(authors.first { it.id == id }.copy(rate = rate).also { authors[id!! - 1] = it })
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun release() = held.countDown()

    fun stop() {
        // Releasing first lets any request still held return before the server shuts down.
        release()
        web.shutdown()
    }
}

/** Starts MainActivity as the phone does, on a store pointed at a [FakeServer]. */
abstract class AppTest {
    /**
     * An empty rule, since ActivityScenario starts the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val server = FakeServer()
    val store by lazy { TokenStore(ApplicationProvider.getApplicationContext()) }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        scenario?.close()
        server.stop()
    }

    fun launch(token: String? = "tok", setup: suspend TokenStore.() -> Unit = {}) {
        runBlocking {
            store.saveApiServerHostPort(server.hostPort)
            // A null token leaves the token unsaved.
            token?.let { store.saveToken(it) }
            store.setup()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun waitForRequest(match: (RecordedRequest) -> Boolean): RecordedRequest {
        compose.waitUntil(10_000) { server.requests.any(match) }
        // Returns the earliest recorded match, not the latest.
        return server.requests.first(match)
    }

    /** Types [first] into [field], then [more] while the first search is held; its answer must not show. */
    fun searchAgainDuringAReload(field: String, first: String, more: String) {
        server.hold = { it.requestUrl!!.queryParameter("search") == first }
        compose.onNodeWithText(field).performTextInput(first)
        waitForRequest { it.requestUrl!!.queryParameter("search") == first }
        // Input is appended, so the field now reads first + more, e.g. "Author 2" then "Author
        // 21".
        compose.onNodeWithText(field).performTextInput(more)
        // The field and the one row found.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(first + more).fetchSemanticsNodes().size == 2 }
        server.release()
        // Gives the released stale answer time to arrive, so the check below can see whether it
        // replaced the newer one.
        Thread.sleep(500)
        compose.waitForIdle()
        compose.onNodeWithText(first).assertDoesNotExist()
    }

    /** Scrolls [list] to the top and back to [end] until [asked] holds, for 10 s at most. */
    fun scrollUntil(list: SemanticsNodeInteraction, end: Int, asked: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!asked() && System.currentTimeMillis() < deadline) {
            // Each pass scrolls back to the top and down again, so reaching the end is attempted
            // anew until the request shows up.
            list.performScrollToIndex(0)
            list.performScrollToIndex(end)
            Thread.sleep(100)
        }
        assertTrue(asked())
    }

    fun videoRequests(page: Int) = server.requests.filter {
        it.requestUrl!!.encodedPath == "/api/videos" && it.requestUrl!!.queryParameter("page") == "$page"
    }
}
