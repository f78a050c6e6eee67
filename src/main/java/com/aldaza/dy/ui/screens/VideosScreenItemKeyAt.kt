/*
 * Turns a list index into the key function's result for that item.
 */
package com.aldaza.dy.ui.screens

class VideosScreenItemKeyAt(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
