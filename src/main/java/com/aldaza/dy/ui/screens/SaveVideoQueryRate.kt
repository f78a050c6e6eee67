/*
 * Persists a single query rate, which may be null, through the token store.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.TokenStore

internal suspend fun saveVideoQueryRate(store: TokenStore, rate: Int?) {
    store.saveVideoQueryRate(rate)
}
