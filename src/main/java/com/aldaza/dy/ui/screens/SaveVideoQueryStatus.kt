/*
 * Hands the status string unchanged to TokenStore; being suspend, it needs a coroutine caller.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.TokenStore

internal suspend fun saveVideoQueryStatus(
    tokenStore: TokenStore,
    statusValue: String,
) {
    tokenStore.saveVideoQueryStatus(statusValue)
}
