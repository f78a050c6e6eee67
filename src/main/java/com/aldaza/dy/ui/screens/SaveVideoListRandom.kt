/*
 * Persists the video-list random flag through the token store.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.TokenStore

internal suspend fun saveVideoListRandom(store: TokenStore, random: Boolean) {
    store.saveVideoListRandom(random)
}
