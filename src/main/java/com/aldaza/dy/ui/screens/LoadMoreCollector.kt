/*
 * Loads the next page of 20 authors when scrolling nears the end of the list, adding only ids not
 * yet listed.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.ApiClient
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val state: AuthorsListHoistedState,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, size) = value
        // Pairs are (last visible index, item count); an empty list or a load already running
        // stops here.
        if (size == 0 || state.loading) return
        // With 20 items, a load starts once index 17 is visible, until the items reach the total.
        if (lastVisible >= size - 3 && state.items.size < state.total) {
            state.loading = true
            try {
                val next = state.page + 1
                val res = ApiClient.api.listAuthors(20, next, state.search.takeIf { it.isNotBlank() })
                val newItems = res.results ?: emptyList()
                // Drop ids already listed; the page advances even if nothing is new.
                val added = newItems.filter { n -> state.items.none { it.id == n.id } }
                if (added.isNotEmpty()) {
                    state.items.addAll(added)
                }
                state.page = next
            } catch (_: Exception) { } finally {
                state.loading = false
            }
        }
    }
}
