/*
 * Turns a string flow into a Unit flow by wrapping each collector in MappedStringCollector.
 */
package com.aldaza.dy.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedStringFlow(private val upstream: Flow<String>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) = upstream.collect(MappedStringCollector(collector))
}
