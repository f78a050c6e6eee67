/*
 * Shows a searchable, paged list of authors with star ratings, keeping its state in a hoisted
 * object so the list survives tab switches. resetAndLoad replaces the list with page 1, and a
 * debounced search edit triggers it again. A watcher of the last visible row and the row count
 * drives the loading of later pages. A star tap sends a rating through a separate update helper.
 * All of this runs in the screen's composition scope, so leaving the screen cancels requests still
 * running while the hoisted rows stay.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldaza.dy.data.ApiClient
import com.aldaza.dy.data.DyAuthorDto
import com.aldaza.dy.ui.components.RateStarsRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** The authors list, kept by the main screen across tab switches. */
@Stable
class AuthorsListHoistedState {
    /**
     * Holds the rows of every loaded page in order; page is the last page fetched and total is the
     * server's count.
     */
    val items = mutableStateListOf<DyAuthorDto>()
    val listState = LazyListState()
    var page by mutableIntStateOf(0)
    var total by mutableIntStateOf(0)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    /**
     * This is the id of the author whose rating is being saved; that row's stars are disabled
     * until it clears.
     */
    var rateSavingId by mutableStateOf<Int?>(null)
    var reloadJob: Job? = null
}

/** Loads page 1 of the authors matching the search, in place of the list. */
internal fun resetAndLoad(scope: CoroutineScope, state: AuthorsListHoistedState) {
    // A newer reload cancels the running one and waits for its end before clearing the list.
    val previous = state.reloadJob
    // The new job is stored before it runs, so a third call made in the meantime cancels this one
    // in turn.
    state.reloadJob = scope.launch {
        previous?.cancelAndJoin()
        state.loading = true
        state.error = null
        state.page = 1
        state.items.clear()
        try {
            // The page size is fixed at 20. A blank search becomes null, and Retrofit leaves a
            // null query value out of the URL.
            val res = ApiClient.api.listAuthors(20, 1, state.search.takeIf { it.isNotBlank() })
            state.total = res.count
            // A null results list counts as an empty page.
            state.items.addAll(res.results.orEmpty())
        } catch (e: Exception) {
            // This uses the exception's own message rather than ApiClient.errorMessage, so a
            // server's detail text is not shown here.
            state.error = e.message
        } finally {
            state.loading = false
        }
    }
}

@Composable
fun AuthorsScreen(state: AuthorsListHoistedState, onAuthorClick: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(state) {
        // A load runs only when the hoisted list is empty, so returning to the tab keeps the
        // existing rows and scroll position.
        if (state.items.isEmpty()) resetAndLoad(scope, state)
        // drop(1) skips the value snapshotFlow emits first, so only edits trigger a reload.
        // debounce waits for 600 ms without typing: for example, typing "abc" quickly causes one
        // reload.
        MappedStringFlow(snapshotFlow { state.search }.drop(1).debounce(600L))
            .collect(ResetAndLoadCollector(scope, state))
    }
    LaunchedEffect(state) {
        snapshotFlow {
            (state.listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to state.items.size
        }.collect(LoadMoreCollector(state))
    }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        OutlinedTextField(state.search, { state.search = it }, Modifier.fillMaxWidth(),
            label = { Text("Search authors") }, singleLine = true)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f), state = state.listState) {
            items(state.items) { author ->
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = AuthorRowClick(onAuthorClick, author)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(author.name ?: "-", Modifier.weight(1f))
                    RateStarsRow(
                        stars = author.rate?.toInt() ?: 0,
                        size = 22.dp,
                        enabled = state.rateSavingId != author.id,
                        onRate = { r -> scope.launch { AuthorRateUpdate(state, author, r).update() } },
                    )
                }
            }
        }
    }
}
