/*
 * Persists the chosen video end action through the token store.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.TokenStore
import com.aldaza.dy.data.VideoEndAction

internal suspend fun saveVideoEndAction(store: TokenStore, action: VideoEndAction) {
    store.saveVideoEndAction(action)
}
