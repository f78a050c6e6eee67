/*
 * Persists the like filter, passing null to the store unchanged.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.TokenStore

internal suspend fun saveVideoQueryIsLike(store: TokenStore, isLike: Boolean?) {
    store.saveVideoQueryIsLike(isLike)
}
