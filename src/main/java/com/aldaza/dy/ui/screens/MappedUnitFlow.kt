/*
 * Wraps a Unit flow so each collector gets its emissions through MappedUnitCollector, unchanged.
 */
package com.aldaza.dy.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedUnitFlow(private val upstream: Flow<Unit>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) = upstream.collect(MappedUnitCollector(collector))
}
