/*
 * Persists the typed host-and-port text, then points the API client at the derived base URL and
 * shows a saved hint.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.runtime.MutableState
import com.aldaza.dy.data.ApiClient
import com.aldaza.dy.data.TokenStore
import com.aldaza.dy.data.hostPortInputToApiBaseUrl

internal suspend fun saveApiHost(
    store: TokenStore,
    apiHostDraft: MutableState<String>,
    apiSavedHint: MutableState<String?>
) {
    store.saveApiServerHostPort(apiHostDraft.value)
    // The store keeps the raw draft text, while only the client receives the converted URL.
    ApiClient.applyBaseUrlOverride(hostPortInputToApiBaseUrl(apiHostDraft.value))
    apiSavedHint.value = "Saved"
}
