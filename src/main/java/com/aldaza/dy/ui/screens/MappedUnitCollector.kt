/*
 * Passes each Unit emission straight to the wrapped collector.
 */
package com.aldaza.dy.ui.screens

import kotlinx.coroutines.flow.FlowCollector

class MappedUnitCollector(private val collector: FlowCollector<Unit>) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = collector.emit(Unit)
}
