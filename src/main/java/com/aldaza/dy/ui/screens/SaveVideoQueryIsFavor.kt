/*
 * Hands the nullable Boolean, null included, unchanged to TokenStore; being suspend, it needs a
 * coroutine caller.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.TokenStore

internal suspend fun saveVideoQueryIsFavor(
    tokenStore: TokenStore,
    value: Boolean?,
) {
    tokenStore.saveVideoQueryIsFavor(value)
}
