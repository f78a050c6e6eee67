/*
 * Persists the video grid column count, passing n through unchecked.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.TokenStore

internal suspend fun saveVideoGridColumns(store: TokenStore, n: Int) {
    store.saveVideoGridColumns(n)
}
