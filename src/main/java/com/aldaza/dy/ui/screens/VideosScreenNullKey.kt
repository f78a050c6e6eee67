/*
 * Key function that ignores its argument and always returns null.
 */
package com.aldaza.dy.ui.screens

object VideosScreenNullKey : Function1<Any?, Nothing?> {
  override fun invoke(p1: Any?): Nothing? = null
}
