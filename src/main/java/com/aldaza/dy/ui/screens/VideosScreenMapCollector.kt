package com.aldaza.dy.ui.screens

import kotlinx.coroutines.flow.FlowCollector

// Maps every upstream value to Unit.
class VideosScreenMapCollector<T : Any?>(private val collector: FlowCollector<Unit>) :
    FlowCollector<T>
{
  /**
   * The value is dropped; only the fact of an emission is forwarded.
   */
  override suspend fun emit(value: T) {
    collector.emit(Unit)
  }
}
