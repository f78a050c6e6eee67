/*
 * Clears the persisted and in-memory tokens before running the logged-out callback.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.AuthTokenHolder
import com.aldaza.dy.data.TokenStore

internal suspend fun logOut(store: TokenStore, onLoggedOut: () -> Unit) {
    store.clearToken()
    AuthTokenHolder.token = null
    onLoggedOut()
}
