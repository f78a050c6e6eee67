/*
 * Signs the user in. The form holds a server host draft, filled once from the store, plus a user
 * name and a password. The button first saves the host, then posts the credentials to the login
 * endpoint. On success the token goes into the in-memory holder that the HTTP client reads and
 * then into the store. On failure the server's detail text or the exception message is shown, and
 * the button stays disabled while a request is running.
 */
package com.aldaza.dy.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.aldaza.dy.R
import com.aldaza.dy.data.ApiClient
import com.aldaza.dy.data.AuthTokenHolder
import com.aldaza.dy.data.LoginBody
import com.aldaza.dy.data.TokenStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(store: TokenStore) {
    val scope = rememberCoroutineScope()
    // These are plain MutableState holders rather than delegated vars, so they can be passed to
    // saveApiHost as holders instead of values.
    val apiHostDraft = remember { mutableStateOf("") }
    val apiSavedHint = remember { mutableStateOf<String?>(null) }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // first() reads the saved host once, so later store emissions never overwrite what the user
    // types.
    LaunchedEffect(store) { apiHostDraft.value = store.apiHostFlow.first() }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(apiHostDraft.value, { apiHostDraft.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Server host:port") }, singleLine = true)
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("User name") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                scope.launch {
                    busy = true
                    error = null
                    try {
                        // This runs before the login call, which reads ApiClient.api at that
                        // moment, so any base URL change made here is already in force for it.
                        saveApiHost(store, apiHostDraft, apiSavedHint)
                        val token = ApiClient.api.login(LoginBody(user, password)).token
                        // The holder is set before saveToken, so anything that reacts to the
                        // stored token finds the header already in place.
                        AuthTokenHolder.token = token
                        // The start screen follows the stored token and shows the main screen.
                        store.saveToken(token)
                    } catch (e: Exception) {
                        // A failure in saveApiHost also lands here, in which case the login
                        // request is never sent.
                        error = ApiClient.errorMessage(e)
                    } finally {
                        // finally re-enables the button after success, failure or cancellation.
                        busy = false
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Log in") }
    }
}
