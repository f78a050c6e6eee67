/*
 * Turns each emitted token into a logged-in flag held in Compose state.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class LoggedInCollector(
    private val loggedIn: MutableState<Boolean>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null, empty or whitespace-only token means logged out.
        loggedIn.value = !value.isNullOrBlank()
    }
}
