/*
 * Sends one author's new rate to the server and puts the returned author into the shared list,
 * marking that author as saving meanwhile.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.ApiClient
import com.aldaza.dy.data.DyAuthorDto
import com.aldaza.dy.data.RatePatchBody

/** Rate selected update handler. */
internal class AuthorRateUpdate(
    private val state: AuthorsListHoistedState,
    private val author: DyAuthorDto,
    private val newRate: Int,
) {
    suspend fun update() {
        state.rateSavingId = author.id
        state.error = null
        try {
            val updated = ApiClient.api.patchAuthor(author.id, RatePatchBody(newRate))
            val idx = state.items.indexOfFirst { it.id == author.id }
            // An author no longer in the list is not added back.
            if (idx >= 0) state.items[idx] = updated
        } catch (e: Exception) {
            state.error = e.message
        } finally {
            state.rateSavingId = null
        }
    }
}
