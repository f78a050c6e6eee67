/*
 * Re-emits Unit once for each string the source emits, discarding the string itself.
 */
package com.aldaza.dy.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VideosScreenMapFlow(private val source: Flow<String>) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    source.collect(VideosScreenMapCollector<String>(collector))
  }
}
