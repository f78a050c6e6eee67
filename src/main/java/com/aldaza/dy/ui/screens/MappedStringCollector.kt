/*
 * Passes each string on as Unit, dropping the text.
 */
package com.aldaza.dy.ui.screens

import kotlinx.coroutines.flow.FlowCollector

class MappedStringCollector(private val collector: FlowCollector<Unit>) : FlowCollector<String> {
    override suspend fun emit(value: String) = collector.emit(Unit)
}
