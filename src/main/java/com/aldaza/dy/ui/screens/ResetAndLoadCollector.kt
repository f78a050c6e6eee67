/*
 * Runs resetAndLoad with the held scope and list state for each emission, and the emission waits
 * for that call to return.
 */
package com.aldaza.dy.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ResetAndLoadCollector(
    private val scope: CoroutineScope,
    private val state: AuthorsListHoistedState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        resetAndLoad(scope, state)
    }
}
