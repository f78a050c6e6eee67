/*
 * Starts the app and picks its first screen. The activity builds one TokenStore and hands it to a
 * composable that first applies the saved server host and token to the shared API client and only
 * then shows anything. After that, the stored token stream decides between the login screen and
 * the main screen for as long as the composition lives.
 */
package com.aldaza.dy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.aldaza.dy.data.ApiClient
import com.aldaza.dy.data.AuthTokenHolder
import com.aldaza.dy.data.TokenStore
import com.aldaza.dy.data.hostPortInputToApiBaseUrl
import com.aldaza.dy.ui.screens.LoggedInCollector
import com.aldaza.dy.ui.screens.LoginScreen
import com.aldaza.dy.ui.screens.MainScreen
import com.aldaza.dy.ui.theme.AldaZaTheme
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = TokenStore(applicationContext)
        setContent { AldaZaTheme { AldaZaApp(store) } }
    }
}

@Composable
private fun AldaZaApp(store: TokenStore) {
    // ready gates the whole surface and turns true only after the saved host and token have been
    // applied.
    val ready = remember { mutableStateOf(false) }
    val loggedIn = remember { mutableStateOf(false) }
    LaunchedEffect(store) {
        // The saved host and token are in force before the first screen sends a request.
        ApiClient.applyBaseUrlOverride(hostPortInputToApiBaseUrl(store.apiHostFlow.first()))
        AuthTokenHolder.token = store.tokenFlow.first()
        ready.value = true
        // collect does not return while the store keeps emitting, so it has to come last in this
        // effect.
        store.tokenFlow.collect(LoggedInCollector(loggedIn))
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Before ready, only the empty background is drawn, so no screen can send a request to the
        // default host or without the token.
        if (!ready.value) return@Surface
        if (loggedIn.value) MainScreen(store, onLoggedOut = { loggedIn.value = false }) else LoginScreen(store)
    }
}
